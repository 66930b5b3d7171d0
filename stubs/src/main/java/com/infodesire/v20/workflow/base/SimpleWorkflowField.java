// Stand-in for the host framework's SimpleWorkflowField: written from the callers in both parts.
package com.infodesire.v20.workflow.base;

public class SimpleWorkflowField {

}
