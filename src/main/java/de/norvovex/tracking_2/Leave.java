/*
 * Subclass of AbstractComeLeave that passes false as its flag; all of its behaviour is inherited.
 */
package de.norvovex.tracking_2;

import de.norvovex.projectile.Projectile;

public class Leave extends AbstractComeLeave {
    
    public Leave( TimeTrackerAction baseAction, Projectile client ) {
        super( baseAction, client, false );
    }
    
}
