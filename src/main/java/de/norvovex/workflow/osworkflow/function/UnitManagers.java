/*
 * Workflow function that asks the base UnitManagers for the unit managers of the user named by the
 * "employee" argument. It stores the result in the transient variable named by the "variable"
 * argument.
 */
package de.norvovex.workflow.osworkflow.function;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.workflow.WorkflowUser;
import com.infodesire.v20.workflow.osworkflow.BsmActionContext;
import com.infodesire.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;
import java.util.Set;

public class UnitManagers extends AbstractFunction {

	public void execute( Map transientVars, Map args, PropertySet ps )
		throws WorkflowException
	{
		//vars
		BsmActionContext ctx
			= (BsmActionContext) transientVars.get( "context" );
		Application app = ctx.getApplication();
		WorkflowUser caller =
			getWorkflowUser( "employee", ctx, args, transientVars );

		//unit managers
		Set result = de.norvovex.workflow.base.function.UnitManagers.getUnitManagers(
			caller, app.getAccessManager(), app.getDirectories() );

		//result
		String variable = OsWorkflowUtils.getArg( this, args, "variable" );
		// When the managers group cannot be loaded, the base returns null and that null is stored
		// as the variable's value.
		transientVars.put( variable, result );
	}

}
