/*
 * Counterpart of RestrictTimeTracking: it resolves the employee named by the "employee" argument,
 * lifts the time tracking restriction and saves the employee. Application or datastore failures
 * are rethrown as WorkflowException. Unlike the restricting function, it reads no date argument.
 */
package de.norvovex.workflow.osworkflow.function;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.workflow.WorkflowUser;
import com.infodesire.v20.workflow.osworkflow.BsmActionContext;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.Employee;

import java.util.Map;

public class UnrestrictTimeTracking extends AbstractFunction {

    public void execute( Map transientVars, Map args, PropertySet ps )
        throws WorkflowException
    {
        try {
            BsmActionContext ctx
                = (BsmActionContext) transientVars.get( "context" );

            WorkflowUser workflowEmployee
                = getWorkflowUser( "employee", ctx, args, transientVars );

            Employee employee = getEmployee( workflowEmployee, ctx );

            employee.unrestrictTimeTracking();
            employee.save();
        } catch ( ApplicationException ex ) {
            throw new WorkflowException( "Cannot unrestrict time tracking", ex );
        } catch ( DatastoreException ex ) {
            throw new WorkflowException( "Cannot unrestrict time tracking", ex );
        }
    }

}
