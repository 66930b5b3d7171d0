// Stand-in for the host framework's LazyWorkflowConfigDatastore: written from the callers in both parts.
package com.infodesire.v20.workflow.base;

public class LazyWorkflowConfigDatastore {

}
