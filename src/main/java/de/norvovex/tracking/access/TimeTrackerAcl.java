/*
 * Adds a time tracker branch beneath TRACKING, with child bases for presences, actions and edit
 * actions. It also holds fixed keys for four legacy action names and the name prefixes the
 * migration uses to place other legacy names.
 */
package de.norvovex.tracking.access;

import com.infodesire.v20.access.acl.AccessControlKey;
import com.infodesire.v20.access.acl.base.SimpleKey;
import com.infodesire.v20.locale.LocalizedString;

public interface TimeTrackerAcl extends TrackingAcl {

    AccessControlKey TIMETRACKER =
            new SimpleKey( TRACKING, "timetracker", new LocalizedString( "ACL", "Base for time tracker functionality" ) );

    AccessControlKey TT_PRESENCE =
            new SimpleKey( TIMETRACKER, "presence", new LocalizedString( "ACL", "Base for allowed presences" ) );

    AccessControlKey ACTIONS =
            new SimpleKey( TIMETRACKER, "actions", new LocalizedString( "ACL", "Base for time tracker actions" ) );

    AccessControlKey EDIT_ACTIONS =
            new SimpleKey( TIMETRACKER, "editActions", new LocalizedString( "ACL", "Base for time tracker edit actions" ) );

    // Old actions
    String ACTION_SPARETIME_COMPENSATION_APPLICATION_VIEW = "SparetimeCompensationApplicationView";
    String ACTION_HOLIDAY_APPLICATION_VIEW = "HolidayApplicationView";
    String ACTION_LAST_CALENDAR_MONTH = "LastCalendarMonth";
    String ACTION_ACTUAL_MONTH = "ActualMonth";

    /**
     * Keys built in advance for the four legacy names; TrackingAccessManager maps each name to its
     * key.
     */
    AccessControlKey HOLIDAY_APPLICATION_VIEW = new TTActionKey( ACTION_HOLIDAY_APPLICATION_VIEW );
    AccessControlKey SPARETIME_COMPENSATION_APPLICATION_VIEW = new TTActionKey( ACTION_SPARETIME_COMPENSATION_APPLICATION_VIEW );
    AccessControlKey LAST_CALENDAR_MONTH = new TTActionKey( ACTION_LAST_CALENDAR_MONTH );
    AccessControlKey ACTUAL_MONTH = new TTActionKey( ACTION_ACTUAL_MONTH );

    /**
     * EDIT_ACTION_PREFIX itself starts with ACTION_PREFIX, so any matcher must test the edit
     * prefix first, or edit names fall into the plain action branch.
     */
    String ACTION_PREFIX = "TimeTracker_";
    String EDIT_ACTION_PREFIX = "TimeTracker_Edit_";


}
