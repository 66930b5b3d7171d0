// Stand-in for the host framework's AdapterWorkflowException: written from the callers in both parts.
package com.infodesire.v20.workflow.osworkflow;

public class AdapterWorkflowException extends com.infodesire.v20.util.BaseException {

  public AdapterWorkflowException() {
    super();
  }

  public AdapterWorkflowException( String message ) {
    super( message );
  }

  public AdapterWorkflowException( String message, Throwable cause ) {
    super( message, cause );
  }

  public AdapterWorkflowException( Throwable cause ) {
    super( cause );
  }

}
