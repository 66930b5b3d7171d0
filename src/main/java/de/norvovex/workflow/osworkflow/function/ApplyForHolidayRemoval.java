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
 * A workflow function that files an application to remove a holiday for an employee. It reads the
 * employee and the two dates in the same way as the holiday application, using the "employee" key
 * and date variables named in the arguments, and then calls Employee.applyForHolidayRemoval with
 * an entity factory on the default datastore. Checked application and datastore failures become a
 * WorkflowException.
 */
public class ApplyForHolidayRemoval extends AbstractProjectileFunction {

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
			// The "employee" key picks the workflow user, which getEmployee then turns into an
			// Employee entity through the directory service.
			WorkflowUser workflowEmployee = getWorkflowUser( "employee", context, args, transientVars );
			Employee employee = getEmployee( workflowEmployee, context );
			
			// These calls return variable names, and the Date values are looked up under those
			// names; a name with no variable behind it gives a null date.
			String startDateVar = OsWorkflowUtils.getArg( this, args, "startDate" );
			String endDateVar = OsWorkflowUtils.getArg( this, args, "endDate" );
			Date startDate = (Date) transientVars.get( startDateVar );
			Date endDate = (Date) transientVars.get( endDateVar );
			
			EntityFactory entityFactory = new DocumentEntityFactory( application.getDefaultDatastore() );
			
			// Execute
			employee.applyForHolidayRemoval( startDate, endDate, entityFactory );
		}
		catch ( ApplicationException ex ) {
			// Both checked failure types share this message; runtime exceptions from the calls
			// above are not wrapped.
			throw new WorkflowException( "Cannot apply for holiday removal", ex );
		}
		catch ( DatastoreException ex ) {
			throw new WorkflowException( "Cannot apply for holiday removal", ex );
		}
	}

	/**
	 * Does nothing; this function only acts through the map-based execute.
	 */
	public void execute( ContextData contextData ) throws WorkflowException {}

}
