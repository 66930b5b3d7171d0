/*
 * Records a come event for the current user through the inherited constructor.
 */
package de.norvovex.tracking_2;

import de.norvovex.projectile.Projectile;

public class Come extends AbstractComeLeave {
    public Come(TimeTrackerAction timeTrackerAction, Projectile projectile) {
        super(timeTrackerAction, projectile, true);
    }
}
