// Stand-in for the host framework's WorkflowException: written from the callers in both parts.
package com.infodesire.v20.workflow;

public class WorkflowException extends com.infodesire.v20.util.BaseException {

  public WorkflowException() {
    super();
  }

  public WorkflowException( String message ) {
    super( message );
  }

  public WorkflowException( String message, Throwable cause ) {
    super( message, cause );
  }

  public WorkflowException( Throwable cause ) {
    super( cause );
  }

}
