/*
 * Contract for a presence access level and a per-name presence tracking check.
 */
package de.norvovex.tracking_2;

public interface PresenceAccessProvider {
    public int getPresenceAccess();
    public boolean checkAllowTrackingOfPresence( String name );
}
