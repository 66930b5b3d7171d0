/*
 * Access key for one time tracker action, placed under ACTIONS, with the action name as id and a
 * label localized under Action.
 */
package de.norvovex.tracking.access;

import com.infodesire.v20.access.acl.base.SimpleKey;
import com.infodesire.v20.locale.LocalizedString;

public class TTActionKey extends SimpleKey implements TimeTrackerAcl {

    public TTActionKey( String actionName ) {
        super( TimeTrackerAcl.ACTIONS, actionName, new LocalizedString( "Action", actionName ) );
    }

}
