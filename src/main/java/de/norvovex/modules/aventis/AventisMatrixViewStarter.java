/*
 * Opens an AventisMatrix view on the "TemplateDirectory" set in the Projectile "ProjectCreation"
 * customization; with no such customization or value, perform does nothing.
 */
package de.norvovex.modules.aventis;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.document.Document;

import de.norvovex.projectile.Projectile;

public class AventisMatrixViewStarter extends GeneralAction {

	public void perform ( Object source ) {

		Projectile projectile = ( Projectile ) application
				.getComponentOfType ( Projectile.class );
		Document config = projectile.getCustomization( "ProjectCreation" );
		if ( config != null && config.hasValue( "TemplateDirectory" ) ) {

			try {
				application.showView ( new AventisMatrix ( application,
						config.stringValue( "TemplateDirectory" ) ) );
			} catch ( ApplicationException ex ) {
				// Failures building or showing the view go to the shared handler, not to the
				// caller.
				ExceptionHandler.handle( ex );
			}
		}
	}
}
