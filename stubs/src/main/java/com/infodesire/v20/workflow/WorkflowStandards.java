// Stand-in for the host framework's WorkflowStandards: written from the callers in both parts.
package com.infodesire.v20.workflow;

public interface WorkflowStandards {

}
