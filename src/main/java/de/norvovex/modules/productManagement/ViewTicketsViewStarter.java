/*
 * Opens the ticket view in two ways: the constructor is given the application and user
 * preferences, while perform looks up the UserPreferences component itself. In both, an
 * ApplicationException while creating or showing the view is logged, not thrown.
 */
package de.norvovex.modules.productManagement;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.application.components.InstantiatingComponent;
import com.infodesire.v20.userpref.UserPreferences;

public class ViewTicketsViewStarter
extends GeneralAction
implements ApplicationComponent, InstantiatingComponent {


  public ViewTicketsViewStarter () {

  }
  public ViewTicketsViewStarter (Application application,
      UserPreferences userPreferences) {
    try {
      application.show (new ViewTicketsView (application, userPreferences));
    } catch (ApplicationException ex) {
      application.log (ex);
    }
  }
  
  
	/**
	 * Uses showView, unlike the constructor, which calls show.
	 */
	public void perform (Object source) {
		try {
		  UserPreferences userPreferences=
        (UserPreferences) application.getComponentOfType (UserPreferences.class);
			application.showView (new ViewTicketsView (application, userPreferences));
		} catch (ApplicationException ex) {
			application.log (ex);
		}
	}
}
