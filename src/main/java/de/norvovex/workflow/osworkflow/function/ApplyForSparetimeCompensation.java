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
 * A workflow function that files an application for spare time compensation over a date range. It
 * resolves the employee from the "employee" key, gets the start and end dates through a two-step
 * lookup (the argument gives a variable name, and the variable holds the Date), and calls
 * Employee.applyForSparetimeCompensation with a factory on the default datastore. Checked
 * application and datastore errors are wrapped in a WorkflowException.
 */
public class ApplyForSparetimeCompensation extends AbstractProjectileFunction {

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
			// The inherited instance getEmployee remaps the user through the application's
			// DirectoryService.
			Employee employee = getEmployee( workflowEmployee, context );
			
			String startDateVar = OsWorkflowUtils.getArg( this, args, "startDate" );
			String endDateVar = OsWorkflowUtils.getArg( this, args, "endDate" );
			// The cast expects a java.util.Date under each named variable; a missing variable
			// gives null, and a value of another type throws ClassCastException, which is not
			// caught here.
			Date startDate = (Date) transientVars.get( startDateVar );
			Date endDate = (Date) transientVars.get( endDateVar );
			
			EntityFactory entityFactory = new DocumentEntityFactory( application.getDefaultDatastore() );
			
			// Execute
			employee.applyForSparetimeCompensation( startDate, endDate, entityFactory );
		}
		catch ( ApplicationException ex ) {
			// The same message is used for both checked exceptions, and the cause is kept for
			// diagnosis.
			throw new WorkflowException( "Cannot apply for spare time compensation", ex );
		}
		catch ( DatastoreException ex ) {
			throw new WorkflowException( "Cannot apply for spare time compensation", ex );
		}
	}

	/**
	 * Does nothing; only the map-based execute is used.
	 */
	public void execute( ContextData contextData ) throws WorkflowException {}
	
}
