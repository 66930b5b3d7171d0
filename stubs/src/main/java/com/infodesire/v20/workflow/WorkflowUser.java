// Stand-in for the host framework's WorkflowUser: written from the callers in both parts.
package com.infodesire.v20.workflow;

public class WorkflowUser {

}
