// Stand-in for the host framework's OsWorkflowUtils: written from the callers in both parts.
package com.infodesire.v20.workflow.osworkflow.util;

public class OsWorkflowUtils {

}
