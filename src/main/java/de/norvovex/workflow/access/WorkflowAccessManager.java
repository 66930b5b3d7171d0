/*
 * Migrates the two old holiday workflow action names onto their ACL keys from
 * ProjectileWorkflowAcl; migrate is called with one action name at a time and returns true only
 * when it mapped that name.
 */
package de.norvovex.workflow.access;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.acl.AccessControlList;
import com.infodesire.v20.access.acl.migration.AbstractMigrationPlugin;
import com.infodesire.v20.application.ActionManager;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;

/**
 * Maps the old workflow action names onto workflow ACL keys.
 */
public class WorkflowAccessManager extends AbstractMigrationPlugin implements ProjectileWorkflowAcl {

    public WorkflowAccessManager( AccessControlList accessControlList, ActionManager actionManager ) {
        super( accessControlList, actionManager );
    }

    /**
     * actionName must not be null; the match is exact and case-sensitive, so "removeholiday" is
     * not migrated and returns false.
     */
    public boolean migrate( String actionName ) throws DatastoreException, AccessException, ApplicationException {
        if ( actionName.equals( ACTION_REMOVE_HOLIDAY ) ) {
            accessControlList.migrate( actionName, REMOVE_HOLIDAY );
            return true;
        } else if ( actionName.equals( ACTION_APPLY_REMOVAL_HOLIDAY ) ) {
            // The applying right gets its own key, separate from the removing right.
            accessControlList.migrate( actionName, APPLY_REMOVAL_HOLIDAY );
            return true;
        }
        // The name is left for other migration plugins.
        return false;
    }

}
