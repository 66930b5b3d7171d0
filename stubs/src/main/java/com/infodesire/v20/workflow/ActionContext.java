// Stand-in for the host framework's ActionContext: who performs a workflow action.
package com.infodesire.v20.workflow;

public interface ActionContext {

  WorkflowUser getCallingUser();

}
