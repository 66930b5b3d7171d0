/*
 * Migrates access rights from old action names to the ACL key tree. migrate builds each expected
 * name from ACTION_PREFIX, moves that action's entries onto the matching key and returns true, or
 * returns false for a name it does not handle.
 */
package de.norvovex.projectPlanning.access;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.acl.AccessControlList;
import com.infodesire.v20.access.acl.migration.AbstractMigrationPlugin;
import com.infodesire.v20.application.ActionManager;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.util.StringUtils;

/**
 * Maps the old project planning action names ("ProjectPlanning_ForwardCalculation",
 * "ProjectPlanning_Chart_<chart>") onto the project planning ACL keys.
 */
public class ProjectPlanningAccessManager extends AbstractMigrationPlugin implements ProjectPlanningAcl {

    public ProjectPlanningAccessManager( AccessControlList accessControlList, ActionManager actionManager ) {
        super( accessControlList, actionManager );
    }

    public boolean migrate( String actionName ) throws DatastoreException, AccessException, ApplicationException {

        // The exact names are tested before the Chart_ prefix. If they were not,
        // "ProjectPlanning_Chart_Gantt" would become a chart key "Gantt" under CHARTS instead of
        // mapping to GANTT.
        if ( actionName.equals( ACTION_PREFIX + "ForwardCalculation" ) ) {
            accessControlList.migrate( actionName, FORWARD_CALCULATION );
            return true;
        } else if ( actionName.equals( ACTION_PREFIX + "BackwardCalculation" ) ) {
            accessControlList.migrate( actionName, BACKWARD_CALCULATION );
            return true;
        } else if ( actionName.equals( ACTION_PREFIX + "Chart_Gantt" ) ) {
            accessControlList.migrate( actionName, GANTT );
            return true;
        } else if ( actionName.startsWith( ACTION_PREFIX + "Chart_" ) ) {
            // e.g. "ProjectPlanning_Chart_CriticalPath" becomes the chart key "CriticalPath"
            String chart = StringUtils.after( actionName, ACTION_PREFIX + "Chart_" );
            accessControlList.migrate( actionName, new ProjectPlanningChartKey( chart ) );
            return true;
        }
        // Any other name, e.g. "ProjectPlanning_Other", is left unmigrated.
        return false;

    }

}
