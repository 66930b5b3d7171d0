// Stand-in for the host framework's workflow class: the program's part of a workflow, called by the
// engine as the workflow moves (the program's workflow classes implement it through AbstractWorkflowClass).
package com.infodesire.v20.workflow;

import com.infodesire.v20.application.Action;
import com.infodesire.v20.application.Application;

import java.util.List;
import java.util.Map;

public interface WorkflowClass {

  /** Extra actions a voter may perform on a ballot. */
  List getActions();

  void performExtraAction( Action action, Ballot ballot, ContextData contextData );

  WorkflowProperties getWorkflowProperties();

  /** Called once for each run level as the workflow starts; run level 1 is the start itself. */
  void initActions( ContextData contextData, int runlevel ) throws com.opensymphony.workflow.WorkflowException;

  void approvalActions( ContextData contextData ) throws com.opensymphony.workflow.WorkflowException;

  void rejectionActions( ContextData contextData ) throws com.opensymphony.workflow.WorkflowException;

  /** True if a workflow for these start arguments is already running. */
  boolean hasStarted( Application application, Map argsMap );

}
