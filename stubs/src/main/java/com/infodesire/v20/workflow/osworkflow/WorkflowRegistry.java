// Stand-in for the host framework's WorkflowRegistry: written from the callers in both parts.
package com.infodesire.v20.workflow.osworkflow;

public class WorkflowRegistry {

}
