package de.norvovex.projectile;

import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.GeneralAction;

public class AfterLogin extends GeneralAction {

  
    /**
     * Constructing Projectile is the whole action. A LoginException goes to ExceptionHandler and
     * is not rethrown.
     */
    @Override
    public void perform( Object source ) {
        
        try {
            new Projectile( application );
        } catch( LoginException ex ) {
            ExceptionHandler.handle( ex );
        }
    }

    
    
    
    
}
