// Stand-in for the host framework's OsWorkflowUtils: reads the arguments of osworkflow functions.
package com.infodesire.v20.workflow.osworkflow.util;

import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class OsWorkflowUtils {

  /** The argument of that name; a missing argument is an error of the workflow descriptor. */
  public static String getArg( Object function, Map args, String name ) throws WorkflowException {
    Object value = args == null ? null : args.get( name );
    if ( value == null )
      throw new WorkflowException( "Missing argument '" + name + "' of workflow function "
          + ( function == null ? "?" : function.getClass().getName() ) );
    return value.toString();
  }

}
