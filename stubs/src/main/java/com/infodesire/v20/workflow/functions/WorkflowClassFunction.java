// Stand-in for the host framework's function that hands a workflow's moves to its workflow class
// (argument "call": init, approval or rejection; "runlevel" for init, default 1).
package com.infodesire.v20.workflow.functions;

import com.infodesire.v20.workflow.ContextData;
import com.infodesire.v20.workflow.WorkflowClass;
import com.opensymphony.workflow.WorkflowException;

public class WorkflowClassFunction extends AbstractFunction {

  public void execute( ContextData contextData ) throws WorkflowException {
    WorkflowClass workflowClass = contextData.getInstance().getWorkflowClass();
    Object call = contextData.getArgs().get( "call" );
    if ( "init".equals( call ) ) {
      Object runlevel = contextData.getArgs().get( "runlevel" );
      workflowClass.initActions( contextData, runlevel == null ? 1 : Integer.parseInt( runlevel.toString() ) );
    } else if ( "approval".equals( call ) ) {
      workflowClass.approvalActions( contextData );
    } else if ( "rejection".equals( call ) ) {
      workflowClass.rejectionActions( contextData );
    } else {
      throw new WorkflowException( "Unknown workflow class call: " + call );
    }
  }

}
