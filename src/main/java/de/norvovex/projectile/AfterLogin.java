/*
 * Action run after login that builds a ProjectileImpl from the application and its
 * ProjectileSettings component, handing any LoginException to the exception handler rather than
 * throwing it.
 */
package de.norvovex.projectile;

import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.GeneralAction;

import de.norvovex.config.ProjectileSettings;

public class AfterLogin extends GeneralAction {

  
    @Override
    public void perform( Object source ) {
        
        try {
            new ProjectileImpl( application, application.getComponentOfType( ProjectileSettings.class ) );
        } catch( LoginException ex ) {
            ExceptionHandler.handle( ex );
        }
    }

    
    
    
    
}
