/*
 * Handles the report dialog's "PrintReport" command: saves the document unless its state is 1,
 * validates it and shows any resulting log, then prints the project status report with the
 * "AareonReports" customization. Printing is skipped only when the save fails; validation problems
 * are shown but don't stop it.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.Log;

import de.norvovex.projectile.Projectile;
import de.norvovex.util.aareon.AareonProjectStatus;

import java.awt.event.ActionEvent;

public class ActionListener_ProjectReportDialog implements ExtendedActionListener {
	
	public void actionPerformed( ActionEvent e ) throws Exception {
		
		View view = (View)e.getSource();				
		Application application = view.getApplication();
		String actionCommand = e.getActionCommand();
		
		
		if ( actionCommand.equals( "PrintReport" ) ) {
			
			Document document = view.getDocument();
			
			boolean saved = true;
			// State 1 skips saving and leaves saved true; any other state triggers a save whose
			// result decides whether printing continues.
			if ( document.getState() != 1 ) {
				saved = document.save( false, true );				
			}
			
			Log log = new Log();
			document.validate();
			DocumentValidity validity = document.getValidity();
			if ( validity != null ) {
				// A validity of zero adds nothing to the log; any other value copies the validity
				// messages into it.
				if ( validity.getValidity() != 0 ) {
					log.logAll( validity.createLog( document ) );
				}
			}			
			if ( log != null ) {
				if ( log.size() > 0 ) {
					view.showLog( log, false );
				}			
			}

			// The early return comes after the log, so the user still sees validation messages
			// when the save failed.
			if ( saved == false ) {
				return;
			}
			
			Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );
			Document AareonReportConfig = projectile.getCustomization( "AareonReports" );
			String SymbolNoPhase = "";			
			String SymbolAvgPhase = "";
			double HoursPerDay = 8;
			String OutputDirectory = "";

			// The customization may be null if none is configured; it is passed through unchecked.
			AareonProjectStatus.printReport( document, AareonReportConfig );
			
		}
	}
}
