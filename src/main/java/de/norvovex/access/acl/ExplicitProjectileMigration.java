package de.norvovex.access.acl;

import com.infodesire.v20.access.acl.AccessControlKey;
import com.infodesire.v20.access.acl.AccessControlList;
import com.infodesire.v20.access.acl.migration.AbstractMigrationPlugin;
import com.infodesire.v20.application.ActionManager;

import de.norvovex.projectCreation.access.ImportOptionAccess;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the old Projectile action names that have no access manager of their own onto their keys:
 * "ProjectCreation_&lt;option&gt;" allowed an option of the project creation.
 */
public class ExplicitProjectileMigration extends AbstractMigrationPlugin {

    /**
     * Old action name to key. Written only in the constructor.
     */
    private final Map<String, AccessControlKey> keys = new HashMap<String, AccessControlKey>();


    public ExplicitProjectileMigration( AccessControlList accessControlList, ActionManager actionManager ) {
        super( accessControlList, actionManager );

        add( "ProjectCreation_Template", new ImportOptionAccess( "Template" ) );
        add( "ProjectCreation_MSProject", new ImportOptionAccess( "MSProject" ) );
        add( "ProjectCreation_Manual", new ImportOptionAccess( "Manual" ) );
    }


    private void add( String actionName, AccessControlKey key ) {
        keys.put( actionName, key );
    }


    public boolean migrate( String actionName ) {

        AccessControlKey key = keys.get( actionName );
        if ( key == null ) {
            // The name is left for other migration plugins.
            return false;
        }
        accessControlList.migrate( actionName, key );
        return true;

    }

}
