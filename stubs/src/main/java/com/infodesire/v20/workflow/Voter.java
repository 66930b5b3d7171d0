// Stand-in for the host framework's Voter: one who may cast a ballot (a workflow user or a group of them).
package com.infodesire.v20.workflow;

public interface Voter {

  /** Id of the voter, unique among the voters of one workflow. */
  String getId();

  /** True if the given user may vote for this voter. */
  boolean includes( WorkflowUser user );

}
