/*
 * Starts the time-tracking confirmation workflow for an employee, then closes the time tracker.
 * perform picks the application to run in, creating a separate one for a different user. It
 * resolves the employee document, computes the period end date, lets the subclass fill arguments
 * through setArgs, then adds employeeLink and end, starts the workflow, closes every
 * TimeTrackerView and shows a message.
 */
package de.norvovex.tracking_2.util;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.impl.ApplicationFactory;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.workflow.WorkflowConfig;
import com.infodesire.v20.workflow.WorkflowConfigRealm;
import com.infodesire.v20.workflow.WorkflowConfigRealmType;
import com.infodesire.v20.workflow.WorkflowStarting;

import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.TimeTrackerView;
import de.norvovex.workflow.constants.ProjectileWorkflow;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public abstract class WorkflowStarter
{


	public void perform(User workflowUser,
						ServletApplication application)
	{

		Application workflowApplication = application;

		// Another user gets a separate application instance, in which the workflow is started.
		if(workflowUser != null && !workflowUser.equals(application.getUser()))
		{
			ApplicationFactory applicationFactory = (ApplicationFactory) application.getComponentOfType(ApplicationFactory.class);
			workflowApplication = applicationFactory.create(workflowUser);
		}


		Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
		DirectoryService directoryService = (DirectoryService) application.getComponentOfType(DirectoryService.class);

		// The current Projectile user is the default employee. When a workflow user is given, it
		// is remapped to its directory document instead.
		Document employeeDocument = projectile.getUser(); 
		if(workflowUser != null)
			employeeDocument = directoryService.remapUser(workflowUser);
		

		// set end date
		DateTime end = new DateTime();
		end.setMidnight(false);
		// Day 1 minus one day gives the last day of the previous month. For example, 15 March
		// becomes 1 March and then 28 or 29 February.
		end.set(Calendar.DAY_OF_MONTH, 1);
		end.add(Calendar.DAY_OF_MONTH, -1);
		// ActualMonth moves that date one month forward, to the last day of the current month.
		if(this instanceof ActualMonth)
		{
			// Continuing the example: 28 February plus one month is 28 March, and setting the
			// month's actual maximum gives 31 March.
			end.add(Calendar.MONTH, +1);
			end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
		}

		Map args = new HashMap();
		// setArgs runs first, so employeeLink and end overwrite any subclass entries with those
		// keys.
		setArgs(args);
		args.put("employeeLink", employeeDocument.createDocumentLink());
		args.put("end", end);
		

		WorkflowStarting workflowStarting = (WorkflowStarting) workflowApplication.getComponentOfType(WorkflowStarting.class);

		WorkflowConfigRealm workflowConfigRealm = (WorkflowConfigRealm) workflowApplication.getComponentOfType(WorkflowConfigRealm.class);

		WorkflowConfig workflowConfig = (WorkflowConfig) workflowConfigRealm.find(WorkflowConfigRealmType.WORKFLOW_CONFIG,
				ProjectileWorkflow.TIMETRACKING_CONFIRMATION.getName());

		workflowStarting.startWorkflow((ServletApplication) workflowApplication, workflowConfig, args);

		// close time tracker view
		View ttView = application.getGuiHistoryManager().getView(TimeTrackerView.class);
		// getView returns one view at a time, so views are closed until none is left.
		while (ttView != null)
		{
			application.close(ttView);
			ttView = application.getGuiHistoryManager().getView(TimeTrackerView.class);
		}

		application.showMessage(new LocalizedString("TimeTracker", "Confirmation of times will be requested. Tracking for this time period is now disabled. Time tracker will be closed."));
	}


	/**
	 * Subclasses add their own workflow arguments to the given map before perform adds
	 * employeeLink and end.
	 */
	protected abstract void setArgs(Map args);

}
