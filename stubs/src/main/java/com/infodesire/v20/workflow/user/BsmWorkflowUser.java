// Stand-in for the host framework's BsmWorkflowUser: a host user as a workflow user; equal when the users are equal.
package com.infodesire.v20.workflow.user;

import com.infodesire.v20.access.User;
import com.infodesire.v20.workflow.WorkflowUser;

public class BsmWorkflowUser implements WorkflowUser {

  private final User user;

  public BsmWorkflowUser( User user ) {
    this.user = user;
  }

  public Object getRealUser() {
    return user;
  }

  public String getId() {
    return BsmUserManager.idOf( user );
  }

  public boolean includes( WorkflowUser other ) {
    return equals( other );
  }

  public boolean equals( Object o ) {
    if ( !( o instanceof BsmWorkflowUser ) )
      return false;
    User other = ( (BsmWorkflowUser) o ).user;
    return user == null ? other == null : user.equals( other );
  }

  public int hashCode() {
    return user == null ? 0 : user.hashCode();
  }

  public String toString() {
    return String.valueOf( user );
  }

}
