// Stand-in for the host framework's AbstractFunction: base of osworkflow functions that work on
// ContextData; also resolves workflow users named by transient variables.
package com.infodesire.v20.workflow.functions;

import com.infodesire.v20.workflow.ContextData;
import com.infodesire.v20.workflow.UserAndGroupId;
import com.infodesire.v20.workflow.WorkflowUser;
import com.infodesire.v20.workflow.osworkflow.AdapterWorkflowException;
import com.infodesire.v20.workflow.osworkflow.BsmActionContext;
import com.infodesire.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public abstract class AbstractFunction implements FunctionProvider {

  public void execute( Map transientVars, Map args, PropertySet ps ) throws WorkflowException {
    execute( new ContextData( transientVars, args, ps ) );
  }

  public abstract void execute( ContextData contextData ) throws WorkflowException;

  /**
   * The argument variableName names a transient variable that holds the user id; the user comes from
   * the context's user manager.
   */
  public WorkflowUser getWorkflowUser( String variableName, BsmActionContext context, Map args,
      Map transientVars ) throws WorkflowException {
    String userVar = OsWorkflowUtils.getArg( this, args, variableName );
    Object id = transientVars.get( userVar );
    try {
      return context.getUserManager().getUser( new UserAndGroupId( id == null ? null : id.toString() ) );
    } catch ( com.infodesire.v20.workflow.WorkflowException ex ) {
      throw new AdapterWorkflowException( ex );
    }
  }

}
