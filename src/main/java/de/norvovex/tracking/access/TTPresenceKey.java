/*
 * Access key for one trackable presence in the time tracker, placed under TT_PRESENCE, with a
 * label localized under Action.
 */
package de.norvovex.tracking.access;

import com.infodesire.v20.access.acl.base.SimpleKey;
import com.infodesire.v20.locale.LocalizedString;

public class TTPresenceKey extends SimpleKey implements TimeTrackerAcl {

    public TTPresenceKey( String actionName ) {
        super( TimeTrackerAcl.TT_PRESENCE, actionName, new LocalizedString( "Action", actionName ) );
    }

}
