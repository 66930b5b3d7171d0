// Stand-in for the host framework's AdapterWorkflowException: a host workflow error wrapped as the
// osworkflow exception that FunctionProvider.execute may throw.
package com.infodesire.v20.workflow.osworkflow;

public class AdapterWorkflowException extends com.opensymphony.workflow.WorkflowException {

  public AdapterWorkflowException( String message ) {
    super( message );
  }

  public AdapterWorkflowException( Throwable cause ) {
    super( cause );
  }

}
