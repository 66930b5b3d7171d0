// Stand-in for the host framework's BsmUserManager: finds the workflow user behind an id. It knows the
// users the engine has met (callers, initiators, voters).
package com.infodesire.v20.workflow.user;

import com.infodesire.v20.access.User;
import com.infodesire.v20.workflow.UserAndGroupId;
import com.infodesire.v20.workflow.WorkflowException;
import com.infodesire.v20.workflow.WorkflowUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BsmUserManager {

  private final Map<String, WorkflowUser> users = new ConcurrentHashMap<String, WorkflowUser>();

  /** The id under which a host user is known to the workflow engine. */
  public static String idOf( User user ) {
    return user == null ? null : user.getName();
  }

  /** Makes the user known and returns it as a workflow user. */
  public WorkflowUser register( User user ) {
    WorkflowUser workflowUser = new BsmWorkflowUser( user );
    users.put( workflowUser.getId(), workflowUser );
    return workflowUser;
  }

  public WorkflowUser getUser( UserAndGroupId id ) {
    WorkflowUser user = id == null || id.getId() == null ? null : users.get( id.getId() );
    if ( user == null )
      throw new WorkflowException( "Unknown workflow user: " + id );
    return user;
  }

}
