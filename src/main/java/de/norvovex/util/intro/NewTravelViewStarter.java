/*
 * Creates a new Travel document through the application and shows it; if creating or showing
 * fails, the ApplicationException is logged instead of thrown.
 */
package de.norvovex.util.intro;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.document.Document;

public class NewTravelViewStarter extends GeneralAction {
	
	
	
	public void perform(Object source) {
		
		try {
			Document travel = application.create( "Travel" );
			application.show(travel);
		} catch ( ApplicationException ex ) {
			application.log( ex );
		}
		
	}
	

}
