package de.norvovex.workflow.osworkflow.function;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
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
 * A workflow function that files a holiday application for an employee. It resolves the employee
 * through the inherited helpers, reads the period's start and end dates from transient variables,
 * and passes both dates with an entity factory on the default datastore to
 * Employee.applyForHoliday. Both checked failures are turned into a WorkflowException.
 */
public class ApplyForHoliday extends AbstractProjectileFunction {

	/* (non-Javadoc)
	 * @see com.opensymphony.workflow.FunctionProvider#execute(java.util.Map, java.util.Map, com.opensymphony.module.propertyset.PropertySet)
	 */
	public void execute(
		Map transientVars,
		Map args,
		PropertySet ps )
	throws WorkflowException {
		try {
			// Prepare
			BsmActionContext context = (BsmActionContext) transientVars.get( "context" );
			Application application = context.getApplication();
			WorkflowUser workflowEmployee = getWorkflowUser( "employee", context, args, transientVars );
			Employee employee = getEmployee( workflowEmployee, context );
			
			// The arguments hold the names of transient variables rather than the dates
			// themselves. For example, startDate="from" in args means the date is read from
			// transientVars under "from"; when no variable has that name, a null date is passed
			// on.
			String startDateVar = OsWorkflowUtils.getArg( this, args, "startDate" );
			String endDateVar = OsWorkflowUtils.getArg( this, args, "endDate" );
			Date startDate = (Date) transientVars.get( startDateVar );
			Date endDate = (Date) transientVars.get( endDateVar );
			
			// The factory works on the application's default datastore, which is where the
			// employee's change is written.
			EntityFactory entityFactory = new DocumentEntityFactory( application.getDefaultDatastore() );
			
			// Execute
			employee.applyForHoliday( startDate, endDate, entityFactory );
		}
		catch ( ApplicationException ex ) {
			// ApplicationException and DatastoreException are wrapped with the same message;
			// unchecked exceptions are not caught and pass through unchanged.
			throw new WorkflowException( "Cannot apply for holiday", ex );
		}
		catch ( DatastoreException ex ) {
			throw new WorkflowException( "Cannot apply for holiday", ex );
		}
	}

	/**
	 * The ContextData entry point does nothing; all the work is done in the map-based execute.
	 */
	public void execute( ContextData contextData ) throws WorkflowException {}
	
}
