package de.norvovex.tracking_2;

import de.norvovex.projectile.TimeTracker;

/**
 * Package-level name for the TimeTracker configuration. It adds no members.
 */
public interface TTConfig extends TimeTracker {
}
