package de.norvovex.workflow.osworkflow.function;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.workflow.ContextData;
import com.infodesire.v20.workflow.WorkflowUser;
import com.infodesire.v20.workflow.osworkflow.BsmActionContext;
import com.infodesire.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EntityFactory;
import de.norvovex.pmkernel.document.DocumentEntityFactory;

import java.util.Date;
import java.util.Map;

/**
 * A workflow function that approves spare time compensation for an employee over a date range. The
 * context, factory, employee and dates are resolved first and unguarded, following the same
 * pattern as the holiday approval. Only the call to Employee.approveSparetimeCompensation runs
 * inside the try, and any exception it throws is rethrown as a WorkflowException with the employee
 * and the dates in the message.
 */
public class ApproveSparetimeCompensation extends AbstractProjectileFunction {

	/* (non-Javadoc)
	 * @see com.opensymphony.workflow.FunctionProvider#execute( java.util.Map, java.util.Map, com.opensymphony.module.propertyset.PropertySet)
	 */
	public void execute( Map transientVars, Map args, PropertySet ps )
	throws WorkflowException {
		BsmActionContext context = (BsmActionContext) transientVars.get( "context" );
		
	    Application application = context.getApplication();
		// A DocumentEntityFactory on the application's default datastore, which is passed to the
		// approval call.
		EntityFactory entityFactory = new DocumentEntityFactory( application.getDefaultDatastore() );
		
		WorkflowUser workflowEmployee =
			getWorkflowUser( "employee", context, args, transientVars );
		Employee employee = getEmployee( workflowEmployee, context );
		
		// Each argument holds a transient variable name, not a date; the Date is then read from
		// that variable.
		String startDateVar = OsWorkflowUtils.getArg( this, args, "startDate" );
		String endDateVar = OsWorkflowUtils.getArg( this, args, "endDate" );
		Date startDate = (Date) transientVars.get( startDateVar );
		Date endDate = (Date) transientVars.get( endDateVar );
		
		try {
		    employee.approveSparetimeCompensation( startDate, endDate, entityFactory );
		}
		catch ( Exception ex ) {
			// Catching Exception means runtime failures from the approval are wrapped too, unlike
			// the apply functions, which catch only the two checked types.
			throw new WorkflowException( "Cannot approve spare time compensation "
				+ employee + " " + startDate + " - " + endDate, ex );
		}
	}

	/**
	 * Does nothing; only the map-based execute is used.
	 */
	public void execute( ContextData contextData ) throws WorkflowException {}

}
