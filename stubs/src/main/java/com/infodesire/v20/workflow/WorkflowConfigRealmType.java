// Stand-in for the host framework's WorkflowConfigRealmType: written from the callers in both parts.
package com.infodesire.v20.workflow;

public class WorkflowConfigRealmType {

}
