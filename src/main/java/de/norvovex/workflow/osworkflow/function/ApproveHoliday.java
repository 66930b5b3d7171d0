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
 * A workflow function that approves an employee's holiday for a date range. The context, entity
 * factory, employee and dates are all resolved before the try block, so failures in those steps
 * pass through unwrapped. Only the approval call itself is guarded, and any exception it throws
 * becomes a WorkflowException.
 */
public class ApproveHoliday extends AbstractProjectileFunction {

	/* (non-Javadoc)
	 * @see com.opensymphony.workflow.FunctionProvider#execute( java.util.Map, java.util.Map, com.opensymphony.module.propertyset.PropertySet)
	 */
	public void execute( Map transientVars, Map args, PropertySet ps )
	throws WorkflowException {
		BsmActionContext context = (BsmActionContext) transientVars.get( "context" );
		
	    Application application = context.getApplication();
		// The factory is built on the default datastore before anything else, and
		// Employee.approveHoliday uses it for its changes.
		EntityFactory entityFactory = new DocumentEntityFactory( application.getDefaultDatastore() );
		
		WorkflowUser workflowEmployee =
			getWorkflowUser( "employee", context, args, transientVars );
		Employee employee = getEmployee( workflowEmployee, context );
		
		// The arguments name the transient variables that hold the dates; for example,
		// endDate="to" means the end date is read from transientVars under "to".
		String startDateVar = OsWorkflowUtils.getArg( this, args, "startDate" );
		String endDateVar = OsWorkflowUtils.getArg( this, args, "endDate" );
		Date startDate = (Date) transientVars.get( startDateVar );
		Date endDate = (Date) transientVars.get( endDateVar );
		
		try {
		    employee.approveHoliday( startDate, endDate, entityFactory );
		}
		catch ( Exception ex ) {
			// Catches every exception, including runtime ones, and puts the employee's toString
			// and both dates into the message so the failed request can be identified.
			throw new WorkflowException( "Cannot approve holiday "
				+ employee + " " + startDate + " - " + endDate, ex );
		}
	}

	/**
	 * Does nothing; approval only happens through the map-based execute.
	 */
	public void execute( ContextData contextData ) throws WorkflowException {}

}
