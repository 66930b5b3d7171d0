/*
 * Migrates legacy action permission names into the access control key tree. migrate first rewrites
 * two older naming styles, then tests the name against fixed patterns in a set order. On a match
 * it builds the key, hands it to accessControlList.migrate, and returns true. A name that matches
 * nothing returns false and no migration is recorded for it.
 */
package de.norvovex.tracking.access;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.acl.AccessControlKey;
import com.infodesire.v20.access.acl.AccessControlList;
import com.infodesire.v20.access.acl.migration.AbstractMigrationPlugin;
import com.infodesire.v20.application.ActionManager;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class TrackingAccessManager extends AbstractMigrationPlugin implements TrackingAcl, TimeTrackerAcl {


    /**
     * Maps each legacy action name to its prebuilt key. It is filled once in the static block and
     * only read afterwards by migrate.
     */
    private final static Map ttActions = new HashMap();

    static {
        ttActions.put( ACTION_HOLIDAY_APPLICATION_VIEW, HOLIDAY_APPLICATION_VIEW );
        ttActions.put( ACTION_SPARETIME_COMPENSATION_APPLICATION_VIEW, SPARETIME_COMPENSATION_APPLICATION_VIEW );
        ttActions.put( ACTION_LAST_CALENDAR_MONTH, LAST_CALENDAR_MONTH );
        ttActions.put( ACTION_ACTUAL_MONTH, ACTUAL_MONTH );
    }


    public TrackingAccessManager( AccessControlList accessControlList, ActionManager actionManager ) {
        super( accessControlList, actionManager );
    }


    public boolean migrate( String actionName ) throws DatastoreException, AccessException, ApplicationException {

        // Both rewrites run before the checks below, which test only the WorkingTime_Dialog_ and
        // ACTION_PREFIX forms.
        actionName = fixForRemigration( actionName, "documentActions.WorkingTime.Dialog_", "WorkingTime_Dialog_" );
        actionName = fixForRemigration( actionName, "timetracker.", ACTION_PREFIX );

        if ( actionName.startsWith( "WorkingTime_Dialog_" ) ) {

            // The text after the prefix becomes the presence id. For example,
            // WorkingTime_Dialog_Home yields a DialogPresenceKey with id Home.
            AccessControlKey key = new DialogPresenceKey( StringUtils.after( actionName, "WorkingTime_Dialog_" ) );
            accessControlList.migrate( actionName, key );
            return true;

        } else if ( actionName.equals( ACTION_ALLOW_GENERAL_TIME_ACCOUNT_BOOKING ) ) {

            accessControlList.migrate( actionName, ALLOW_GENERAL_TIME_ACCOUNT_BOOKING );
            return true;

        } else if ( actionName.startsWith( ACTION_PREFIX + "AllowTrackingOf_" ) ) {

            // Tested ahead of the generic ACTION_PREFIX branch because
            // TimeTracker_AllowTrackingOf_ names also start with TimeTracker_.
            String presence = StringUtils.after( actionName, ACTION_PREFIX + "AllowTrackingOf_" );
            accessControlList.migrate( actionName, new TTPresenceKey( presence )  );
            return true;

        } else if ( ttActions.containsKey( actionName ) ) {

            // The four legacy names do not start with ACTION_PREFIX, so they map to their prebuilt
            // keys instead of new TTActionKey objects.
            accessControlList.migrate( actionName, (AccessControlKey) ttActions.get( actionName ) );
            return true;

        } else if ( actionName.startsWith( EDIT_ACTION_PREFIX ) ) {

            // Must come before the plain prefix branch. For example, TimeTracker_Edit_Comment
            // yields a TTEditActionKey with id Comment.
            String field = StringUtils.after( actionName, EDIT_ACTION_PREFIX );
            accessControlList.migrate( actionName, new TTEditActionKey( field ) );
            return true;

        } else if ( actionName.startsWith( ACTION_PREFIX ) ) {

            // Fallback for every other TimeTracker_ name: the text after the prefix becomes the
            // action id.
            String action = StringUtils.after( actionName, ACTION_PREFIX );
            accessControlList.migrate( actionName, new TTActionKey( action ) );
            return true;

        } else {
            return false;
        }

    }


}
