// Stand-in for the host framework's ActionContext: written from the callers in both parts.
package com.infodesire.v20.workflow;

public class ActionContext {

}
