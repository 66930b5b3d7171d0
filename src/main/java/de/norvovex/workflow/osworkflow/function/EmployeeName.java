/*
 * Workflow function that looks up the workflow user named by the "user" argument and resolves the
 * matching Employee. It writes that employee's caption into the transient variable named by the
 * "name" argument.
 */
package de.norvovex.workflow.osworkflow.function;

import com.infodesire.v20.workflow.WorkflowUser;
import com.infodesire.v20.workflow.osworkflow.BsmActionContext;
import com.infodesire.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.Employee;

import java.util.Map;

public class EmployeeName extends AbstractFunction {

    public void execute( Map transientVars, Map args, PropertySet ps )
        throws WorkflowException
    {
        // The action context is read from the transient key "context", as every function in this
        // package does.
        BsmActionContext ctx
            = (BsmActionContext) transientVars.get( "context" );
        ctx.getApplication();

        // Get workflow user from transient vars
        WorkflowUser user = getWorkflowUser( "user", ctx, args, transientVars );

        // Get employee
        Employee employee = getEmployee( user, ctx );

        // Put name of employee in transient vars
        transientVars.put( OsWorkflowUtils.getArg( this, args, "name" ),
            employee.getCaption( false ) );
    }
}
