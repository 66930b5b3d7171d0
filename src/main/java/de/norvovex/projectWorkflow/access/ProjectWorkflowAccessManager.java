/*
 * Migrates old action-based access entries for setting project activities to project status keys.
 * migrate handles only action names that begin with the SetProjectActivity_ prefix, builds a
 * ProjectStatusKey from the rest of the name, and passes both to the access control list.
 */
package de.norvovex.projectWorkflow.access;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.acl.AccessControlList;
import com.infodesire.v20.access.acl.migration.AbstractMigrationPlugin;
import com.infodesire.v20.application.ActionManager;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.util.StringUtils;

public class ProjectWorkflowAccessManager extends AbstractMigrationPlugin
    implements ProjectWorkflowAcl
{
    
    
    public ProjectWorkflowAccessManager(AccessControlList accessControlList, 
        ActionManager actionManager)
    {
        super(accessControlList, actionManager);        
    }
     
    
    
    @Override
    public boolean migrate(String actionName)
        throws DatastoreException, AccessException, ApplicationException
    {
        
        
        if (actionName.startsWith(ACTION_SET_PROJECT_ACTIVITY_PREFIX)) {
            // The text after the prefix is the activity, so SetProjectActivity_Active gives Active
            // and a key under SET_STATUS.
            String activity = StringUtils.after(actionName, 
                ACTION_SET_PROJECT_ACTIVITY_PREFIX);
            
            accessControlList.migrate(actionName, new ProjectStatusKey(activity));
            
            return true;            
        }
        
        
        // false reports that this plugin did not handle the action name.
        return false;
        
    }
    
}
