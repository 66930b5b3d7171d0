// Stand-in for the host framework's WorkflowStarting: starts a configured workflow for the user of the
// application (the engine is the WorkflowRegistry).
package com.infodesire.v20.workflow;

import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.workflow.osworkflow.WorkflowRegistry;

import java.util.Map;

public class WorkflowStarting {

  private final WorkflowRegistry registry;

  public WorkflowStarting( WorkflowRegistry registry ) {
    this.registry = registry;
  }

  /** Returns the id of the started workflow. */
  public long startWorkflow( ServletApplication application, WorkflowConfig workflowConfig, Map args ) {
    try {
      return registry.start( application, workflowConfig, args );
    } catch ( com.opensymphony.workflow.WorkflowException ex ) {
      throw new WorkflowException( "Cannot start workflow " + workflowConfig + ": " + ex.getMessage(), ex );
    }
  }

}
