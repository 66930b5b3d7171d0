// Stand-in for the host framework's Ballot: one voter's vote in a running workflow.
package com.infodesire.v20.workflow;

public class Ballot {

  public static final int OPEN = 0;
  public static final int APPROVED = 1;
  public static final int REJECTED = 2;

  private final long workflowId;
  private final int stage;
  private final Voter voter;
  private int state = OPEN;
  private WorkflowUser votedBy;
  private String comment;

  public Ballot( long workflowId, int stage, Voter voter ) {
    this.workflowId = workflowId;
    this.stage = stage;
    this.voter = voter;
  }

  public long getWorkflowId() {
    return workflowId;
  }

  public int getStage() {
    return stage;
  }

  public Voter getVoter() {
    return voter;
  }

  public int getState() {
    return state;
  }

  public WorkflowUser getVotedBy() {
    return votedBy;
  }

  public String getComment() {
    return comment;
  }

  public void vote( WorkflowUser user, boolean approve, String comment ) {
    this.votedBy = user;
    this.state = approve ? APPROVED : REJECTED;
    this.comment = comment;
  }

  public String toString() {
    return "Ballot[" + workflowId + "/" + stage + " " + voter.getId() + " "
        + ( state == OPEN ? "open" : state == APPROVED ? "approved" : "rejected" ) + "]";
  }

}
