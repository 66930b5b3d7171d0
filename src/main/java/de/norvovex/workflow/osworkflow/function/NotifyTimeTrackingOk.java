/*
 * Adapter for the workflow engine. It takes from the workflow context the application, the user
 * named by the "employee" argument, the directory service and the TTConfig component, and passes
 * them to the base notifyTimeTrackingOk. That function sends the mail and logs its own failures,
 * so none surface here.
 */
package de.norvovex.workflow.osworkflow.function;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.workflow.WorkflowUser;
import com.infodesire.v20.workflow.osworkflow.BsmActionContext;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.tracking_2.TTConfig;

import java.util.Map;

public class NotifyTimeTrackingOk extends AbstractFunction {

	public void execute( Map transientVars, Map args, PropertySet ps )
		throws WorkflowException
	{

		//vars
		BsmActionContext ctx
			= (BsmActionContext) transientVars.get( "context" );
		Application app = ctx.getApplication();
		WorkflowUser employee
			= getWorkflowUser( "employee", ctx, args, transientVars );
		DirectoryService directoryService = app.getDirectories();
		// The configuration is looked up by type among the application's components.
		TTConfig ttConfig = (TTConfig) app.getComponentOfType( TTConfig.class );

		//forward to base function
		de.norvovex.workflow.base.function.NotifyTimeTrackingOk.notifyTimeTrackingOk(
			app, employee, directoryService, ttConfig );

	}

}
