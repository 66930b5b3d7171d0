/*
 * Action that opens a new project creation view in the running application and logs any failure to
 * show it.
 */
package de.norvovex.projectCreation;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.GeneralAction;

public class ProjectCreationViewStarter extends GeneralAction {

  public ProjectCreationViewStarter() {
  }

  public void perform(Object source) {
    try {
      application.showView(new ProjectCreationView(application));
    } catch(ApplicationException e) {
      application.log(e);
    }
  }

}
