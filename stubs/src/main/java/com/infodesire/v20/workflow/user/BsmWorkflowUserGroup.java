// Stand-in for the host framework's BsmWorkflowUserGroup: a host access group as a voter; its users
// come from the access manager (with subgroups when resolved deep).
package com.infodesire.v20.workflow.user;

import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.Group;
import com.infodesire.v20.access.User;
import com.infodesire.v20.workflow.Voter;
import com.infodesire.v20.workflow.WorkflowUser;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class BsmWorkflowUserGroup implements Voter {

  private final Group group;
  private final AccessManager accessManager;
  private final BsmUserManager userManager;
  private final boolean resolveDeep;

  public BsmWorkflowUserGroup( Group group, AccessManager accessManager, BsmUserManager userManager,
      boolean resolveDeep ) {
    this.group = group;
    this.accessManager = accessManager;
    this.userManager = userManager;
    this.resolveDeep = resolveDeep;
  }

  public Set<WorkflowUser> getUsers() {
    Set<WorkflowUser> result = new LinkedHashSet<WorkflowUser>();
    for ( Iterator i = accessManager.getUsers( group, resolveDeep ).iterator(); i.hasNext(); ) {
      User user = (User) i.next();
      result.add( userManager != null ? userManager.register( user ) : new BsmWorkflowUser( user ) );
    }
    return result;
  }

  public String getId() {
    return "group:" + String.valueOf( group );
  }

  public boolean includes( WorkflowUser user ) {
    return getUsers().contains( user );
  }

}
