// Stand-in for the host framework's VoterResolver: turns a workflow group into its voters.
package com.infodesire.v20.workflow;

import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;

import java.util.Set;

public interface VoterResolver {

  Set<Voter> getVoters( WorkflowGroup workflowGroup, Application application, User initiator,
      ExecutionContext context ) throws ClassNotFoundException, com.opensymphony.workflow.WorkflowException;

}
