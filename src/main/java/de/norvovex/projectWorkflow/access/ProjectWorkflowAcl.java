/*
 * Declares the access-control keys for the project workflow. PROJECT_WORKFLOW sits under the PM
 * key and SET_STATUS under PROJECT_WORKFLOW, and the string prefix marks action names to migrate.
 */
package de.norvovex.projectWorkflow.access;

import com.infodesire.v20.access.acl.AccessControlKey;
import com.infodesire.v20.access.acl.base.SimpleKey;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.pmkernel2.access.PmAcl;

/**
 * ProjectStatusKey and ProjectWorkflowAccessManager implement this interface and use its constants
 * without qualification.
 */
public interface ProjectWorkflowAcl
   extends PmAcl
{

   /**
    * Project workflow functionality
    */
   public static final AccessControlKey PROJECT_WORKFLOW = 
         new SimpleKey( PM, "projectWorkflow", new LocalizedString(
            "ACL", "Base for project workflow functionality" ) );

   /**
    * Activity actions
    */
   public static final AccessControlKey SET_STATUS = new SimpleKey( PROJECT_WORKFLOW,
      "setStatus", new LocalizedString( "ACL", "Set project status" ) );
   
   /**
    * Strings prefixed with this constant are automatically migrated
    */
   public static final String ACTION_SET_PROJECT_ACTIVITY_PREFIX = "SetProjectActivity_";
   
   
}
