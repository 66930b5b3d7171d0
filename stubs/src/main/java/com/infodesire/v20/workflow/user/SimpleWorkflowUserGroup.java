// Stand-in for the host framework's SimpleWorkflowUserGroup: a named set of workflow users voting as one.
package com.infodesire.v20.workflow.user;

import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.workflow.Voter;
import com.infodesire.v20.workflow.WorkflowUser;

import java.util.LinkedHashSet;
import java.util.Set;

public class SimpleWorkflowUserGroup implements Voter {

  private final String id;
  private final LocalizedString caption;
  private final Set<WorkflowUser> users = new LinkedHashSet<WorkflowUser>();

  public SimpleWorkflowUserGroup( String id ) {
    this( id, null );
  }

  public SimpleWorkflowUserGroup( String id, LocalizedString caption ) {
    this.id = id;
    this.caption = caption;
  }

  public void add( WorkflowUser user ) {
    users.add( user );
  }

  public Set<WorkflowUser> getUsers() {
    return users;
  }

  public LocalizedString getCaption() {
    return caption;
  }

  public String getId() {
    return id;
  }

  public boolean includes( WorkflowUser user ) {
    return users.contains( user );
  }

  public String toString() {
    return "Group " + id + users;
  }

}
