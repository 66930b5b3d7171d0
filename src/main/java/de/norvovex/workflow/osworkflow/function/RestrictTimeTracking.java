/*
 * Workflow function that resolves the employee named by the "employee" argument and restricts that
 * employee's time tracking, using the Date held in the transient variable named by the "date"
 * argument. It then saves the employee. Application and datastore failures are rethrown as
 * WorkflowException, so the workflow action fails instead of continuing.
 */
package de.norvovex.workflow.osworkflow.function;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.workflow.WorkflowUser;
import com.infodesire.v20.workflow.osworkflow.BsmActionContext;
import com.infodesire.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.Employee;

import java.util.Date;
import java.util.Map;

public class RestrictTimeTracking extends AbstractFunction {

    public void execute( Map transientVars, Map args, PropertySet ps )
        throws WorkflowException
    {
        try {
            BsmActionContext ctx
                = (BsmActionContext) transientVars.get( "context" );

            WorkflowUser workflowEmployee
                = getWorkflowUser( "employee", ctx, args, transientVars );

            Employee employee = getEmployee( workflowEmployee, ctx );

            String dateVar = OsWorkflowUtils.getArg( this, args, "date" );
            // The variable must hold a java.util.Date; any other type fails this cast, and that
            // exception is not caught here.
            Date date = (Date) transientVars.get( dateVar );

            employee.restrictTimeTracking( date );
            // The change is saved right away, within the same try block, so a failing save is
            // reported like a failing restriction.
            employee.save();
        } catch ( ApplicationException ex ) {
            throw new WorkflowException( "Cannot restrict time tracking", ex );
        } catch ( DatastoreException ex ) {
            throw new WorkflowException( "Cannot restrict time tracking", ex );
        }
    }

}
