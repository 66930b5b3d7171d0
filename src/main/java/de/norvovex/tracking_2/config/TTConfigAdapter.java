package de.norvovex.tracking_2.config;

import de.norvovex.projectile.TimeTracker;

/**
 * Hands out the time tracker configuration that applies to the current user.
 */
public interface TTConfigAdapter {

    TimeTracker getConfig();

}
