/*
 * Opens the absence application view for the logged-in user. It reads the current user from the
 * Projectile component, wraps it as an EmployeeDocument, fetches the CurrentEmployeeAdapter
 * component and constructs an AbsenceApplicationView with the servlet application. When no user is
 * set nothing happens, and a BaseException during setup is only logged.
 */
package de.norvovex.util.intro;

import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.BaseException;

import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.projectile.CurrentEmployeeAdapter;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking.absence.application.AbsenceApplicationView;

public class HolidayApplicationStarter extends GeneralAction {
	

	public void perform(Object source) {
		
		EmployeeDocument employee = null;
		
		Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
		Document user = projectile.getUser();
		if ( user != null ) {
			try {
				employee = new EmployeeDocument(user);
				CurrentEmployeeAdapter ttEmployeeAdapter = (CurrentEmployeeAdapter) application.getComponentOfType( CurrentEmployeeAdapter.class );
				new AbsenceApplicationView( (ServletApplication) application, ttEmployeeAdapter, employee );
			}
			catch( BaseException ex ) {
				application.log( ex );
			}
		}
		
	}

}
