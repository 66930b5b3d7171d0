/*
 * Runs an approval workflow that clears resources on a job. The constructor registers two
 * capacity-chart actions and adds ballot fields for the time delta, the cleared begin and end
 * dates, and a disabled employee link. Each call to initActions persists the job link, the delta
 * and both dates. On approval, these values are read back and written to the job through
 * setJobData. Rejection and extra actions do nothing, and hasStarted returns false.
 */
package de.norvovex.workflow.workflows;

import com.infodesire.v20.application.Action;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.template.impl.SimpleDocumentField;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.workflow.Ballot;
import com.infodesire.v20.workflow.ContextData;
import com.infodesire.v20.workflow.WorkflowProperties;
import com.infodesire.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.workflow.util.Voters;

import java.util.List;
import java.util.Map;

public class ResourceClearingConfirmation
	extends AbstractWorkflowClass
	implements ProjectileWorkflowStandards {
	
	/**
	 * Names of the two chart actions that are registered in the constructor. performExtraAction
	 * does not react to either of them.
	 */
	public final static String CAPACITY1 = "Capacity1";
	public final static String CAPACITY2 = "Capacity2";
	
	/**
	 * Variable names that are persisted in initActions and read back in approvalActions.
	 */
	public final static String JOBID_VAR = "clearJob";
	public final static String CLEAR_BEGIN_VAR = "clearedBegin";
	public final static String CLEAR_END_VAR = "clearedEnd";
	public final static String TIME_DELTA_VAR = "timeDelta";

	public ResourceClearingConfirmation( Application application ) {
		super((Voters)application.getComponentOfType(Voters.class));
				
		Action action1 = new Action(CAPACITY1, new LocalizedString("Action",
				"PerformCapacityChart"), null, true, true, null, null, null,
				null, null, null, (byte) 5);
		Action action2 = new Action(CAPACITY2, new LocalizedString("Action",
				"PerformDetailedCapacityChart"), null, true, true, null, null,
				null, null, null, null, (byte) 5);
		extraActions.add(action1);
		extraActions.add(action2);
		
		// The delta field is built from scratch rather than from a template, with SubType
		// DURATION.
		SimpleDocumentField documentField = new SimpleDocumentField();
		documentField.setType((byte) 2);
		documentField.setName(TIME_DELTA_VAR);
		documentField.getPropertiesMap().put("SubType",new Value("DURATION"));
		SimpleWorkflowField hoursToClearField = new SimpleWorkflowField(TIME_DELTA_VAR,documentField);
		hoursToClearField.setShowInBallotView(true);
		workflowProperties.addField(hoursToClearField);
		
		// The begin and end fields are built the same way and share one field type.
		documentField = new SimpleDocumentField();
		documentField.setName(CLEAR_BEGIN_VAR);
		documentField.setType((byte) 4);
		hoursToClearField = new SimpleWorkflowField(CLEAR_BEGIN_VAR, documentField);
		hoursToClearField.setShowInBallotView(true);
		workflowProperties.addField(hoursToClearField);
		
		documentField = new SimpleDocumentField();
		documentField.setName(CLEAR_END_VAR);
		documentField.setType((byte) 4);
		hoursToClearField = new SimpleWorkflowField(CLEAR_END_VAR, documentField);
		hoursToClearField.setShowInBallotView(true);
		workflowProperties.addField(hoursToClearField);

		// Copies the Employee field of the Job template and sets its Enabled property to false.
		documentField = new SimpleDocumentField(application.getTemplate("Default","Job").getField("Employee"));
		documentField.getPropertiesMap().put("Enabled", new Value(false));
		SimpleWorkflowField employeeField = new SimpleWorkflowField(EMPLOYEE_LINK_VAR, documentField);
		employeeField.setShowInBallotView(true);
		employeeField.setShowInShortMessage(true);
		employeeField.setShowInLongMessage(true);
		workflowProperties.addField( employeeField );
	}

	public List getActions() {
		return extraActions;
	}

	public void performExtraAction(Action action, Ballot ballot,
			ContextData contextData) {

	}

	public WorkflowProperties getWorkflowProperties() {
		return workflowProperties;
	}

	/**
	 * Has no step check, unlike the other workflows, so all four variables are persisted on every
	 * call, whatever the step.
	 */
	public void initActions(ContextData contextData, int step)
		throws WorkflowException {
		contextData.persistVar(JOB_LINK_VAR);
		contextData.persistVar(TIME_DELTA_VAR);
		contextData.persistVar(CLEAR_BEGIN_VAR);
		contextData.persistVar(CLEAR_END_VAR);
	}

	/**
	 * Clears the job's resources: its timeDelta and both planning dates as the workflow was started
	 * with (setJobData).
	 */
	public void approvalActions(ContextData contextData)
		throws WorkflowException {
		Application application = contextData.getApplication();
		try{
			// A missing persisted value fails here or in the conversions below, and that failure
			// ends in the WorkflowException thrown from the catch.
			DocumentLink jobLink = contextData.unpersist(JOB_LINK_VAR).documentLinkValue();
			jobLink.setAccessControl(false);
			setJobData(application.getDocument(jobLink), contextData.unpersist(TIME_DELTA_VAR).doubleValue(),
					contextData.unpersist(CLEAR_BEGIN_VAR).dateTimeValue(), contextData.unpersist(CLEAR_END_VAR).dateTimeValue());
		}
		catch(Exception e){
			throw new WorkflowException(application.getCaption("Workflow","Cannot clear job resources"),e);
		}
	}

	public void rejectionActions(ContextData contextData)
		throws WorkflowException {
			
	}

	/**
	 * Adds timeDelta to the job's cleared estimated time and replaces both cleared planning dates;
	 * e.g. 10 cleared plus a delta of 2.5 gives 12.5. Datastore actions are switched off for the
	 * save. Errors are logged and rethrown, so the approval fails.
	 */
	private static void setJobData(Document jobDocument, double timeDelta,
			DateTime newBeginDate, DateTime newEndDate) throws ApplicationException, DatastoreException {
		
		Application application = jobDocument.getApplication();
		try {
			
			Job job = new JobDocument(jobDocument);
			// Actions on the "Default" datastore are switched off only for this update. The
			// finally block turns them back on even when save throws.
			application.getDatastore("Default").activateActions(false);
			try {
				job.setClearedEstimatedTime(job.getClearedEstimatedTime()+timeDelta);
				// getTime turns each DateTime into the value that the job's cleared planning dates
				// expect.
				job.setClearedBeginDatePlanning(newBeginDate.getTime());
				job.setClearedEndDatePlanning(newEndDate.getTime());
				job.save();
			} finally {
				application.getDatastore("Default").activateActions(true);
			}
			
		} catch (ApplicationException e) {
			application.log(e);
			throw e;
		} catch (DatastoreException e) {
			application.log(e);
			throw e;
		}
	}


	/**
	 * Always reports that no workflow has started for the given arguments.
	 */
	public boolean hasStarted(Application application, Map argsMap) {
		return false;
	}

	@Override
	protected String getRelatedDocumentFieldName() {
		return JOB_LINK_VAR;
	}

}
