// Stand-in for the host framework's WorkflowUser: a user as the workflow engine sees it.
package com.infodesire.v20.workflow;

public interface WorkflowUser extends Voter {

  /** The host's user object behind this workflow user. */
  Object getRealUser();

}
