/*
 * Opens an AventisMatrix view built from the template directory in the Projectile
 * "ProjectCreation" customization.
 */
package de.norvovex.modules.aventis;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.document.Document;

import de.norvovex.projectile.Projectile;

public class AventisMatrixViewStarter
  extends GeneralAction
{

  public void perform( Object source )
  {
    Projectile pp = (Projectile) application.getData( "Projectile" );
    Document config = pp.getCustomization( "ProjectCreation" );

    // Without that customization or its TemplateDirectory value, the action silently does nothing.
    if ( config != null && config.hasValue( "TemplateDirectory" ) ) {
      try {
        application.showView(
            new AventisMatrix( application, config.stringValue(
                "TemplateDirectory" ) ) );
      } catch ( ApplicationException ex ) {
        // Errors from building or showing the view go to the shared exception handler instead of
        // reaching the caller.
        ExceptionHandler.handle( ex );
      }
    }
  }
}
