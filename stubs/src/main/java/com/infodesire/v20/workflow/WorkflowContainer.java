// Stand-in for the host framework's WorkflowContainer: written from the callers in both parts.
package com.infodesire.v20.workflow;

public class WorkflowContainer {

}
