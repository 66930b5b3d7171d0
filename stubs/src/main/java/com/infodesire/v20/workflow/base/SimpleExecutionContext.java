// Stand-in for the host framework's SimpleExecutionContext: written from the callers in both parts.
package com.infodesire.v20.workflow.base;

public class SimpleExecutionContext {

}
