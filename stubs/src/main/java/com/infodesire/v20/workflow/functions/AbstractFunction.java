// Stand-in for the host framework's AbstractFunction: written from the callers in both parts.
package com.infodesire.v20.workflow.functions;

public class AbstractFunction {

}
