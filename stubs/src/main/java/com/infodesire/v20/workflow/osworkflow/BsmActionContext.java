// Stand-in for the host framework's BsmActionContext: written from the callers in both parts.
package com.infodesire.v20.workflow.osworkflow;

public class BsmActionContext {

}
