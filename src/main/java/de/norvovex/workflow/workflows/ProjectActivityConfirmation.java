/*
 * Runs an approval workflow for changing a project's Active state. The constructor registers three
 * disabled fields: the project link, the old state and the requested new state. Step 1 of
 * initActions persists all three. On approval, the new state is applied only if the project's
 * current Active value still matches the persisted source state. If it does not, the code sends
 * notifications and writes a log entry describing the conflict, then turns off the standard
 * approval notifications. Rejection and extra actions do nothing, and hasStarted returns false.
 */
package de.norvovex.workflow.workflows;

import com.infodesire.v20.application.Action;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.BsmLogger;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.template.impl.SimpleDocumentField;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.workflow.Ballot;
import com.infodesire.v20.workflow.ContextData;
import com.infodesire.v20.workflow.WorkflowConfig;
import com.infodesire.v20.workflow.WorkflowProperties;
import com.infodesire.v20.workflow.base.SimpleWorkflowField;
import com.infodesire.v20.workflow.standard.BallotsAndMail;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.workflow.util.Voters;

import java.util.List;
import java.util.Map;

public class ProjectActivityConfirmation
	extends AbstractWorkflowClass
	implements ProjectileWorkflowStandards {

	public ProjectActivityConfirmation(Application application) {
		super((Voters)application.getComponentOfType(Voters.class));
		// The project link field is copied from the Receipt template's Project field and stored
		// under TRAVEL_LINK_VAR, whose value "travel" is also the value of PROJECT_LINK_VAR.
		SimpleDocumentField field = new SimpleDocumentField(application.getTemplate("Default","Receipt").getField("Project"));
		field.getPropertiesMap().put("Enabled", new Value(false));
		SimpleWorkflowField projectField = new SimpleWorkflowField(TRAVEL_LINK_VAR, field);
		projectField.setShowInBallotView(true);
		projectField.setShowInShortMessage(true);
		projectField.setShowInLongMessage(true);
		workflowProperties.addField( projectField );
		
		// The old-state field reuses Project.Active with its own caption and takes its value
		// captions from the Value.Active category.
		field = new SimpleDocumentField(application.getTemplate("Default","Project").getField("Active"));
		field.setCaption(new LocalizedString("Document","Active state old"));
		field.getPropertiesMap().put("Enabled", new Value(false));
		field.setCaptionsCategory("Value.Active");
		projectField = new SimpleWorkflowField(SOURCE_STATE, field );
		projectField.setShowInBallotView(true);
		projectField.setShowInShortMessage(true);
		projectField.setShowInLongMessage(true);
		workflowProperties.addField( projectField );
		
		// The new-state field comes from the ProjectIdea template's Active2 field. Unlike the
		// old-state field, it also sets Visible to "1".
		field = new SimpleDocumentField(application.getTemplate("Default","ProjectIdea").getField("Active2"));
		field.getPropertiesMap().put("Enabled", new Value(false));
		field.getPropertiesMap().put("Visible", new Value("1"));
		field.setCaption(new LocalizedString("Document","Active state new"));
		field.setCaptionsCategory("Value.Active");
		projectField = new SimpleWorkflowField(TARGET_STATE, field);
		projectField.setShowInBallotView(true);
		projectField.setShowInShortMessage(true);
		projectField.setShowInLongMessage(true);
		workflowProperties.addField(projectField);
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

	public void initActions(ContextData contextData, int step)
		throws WorkflowException {
		if(step == 1){	
			// All three values are persisted once, at step 1, so that approvalActions can
			// unpersist them later.
			contextData.persistVar(TRAVEL_LINK_VAR);
			contextData.persistVar(SOURCE_STATE);
			contextData.persistVar(TARGET_STATE);
		}
	}

	/**
	 * Does nothing when no project link was persisted. Any exception, including the rethrown
	 * reload failure, becomes a WorkflowException with the localized "Cannot approve" caption.
	 */
	public void approvalActions(ContextData contextData)
		throws WorkflowException {
		Application application = contextData.getApplication();
		String errorMessage = application.getCaption("Workflow","Cannot approve project activity state change");
		try{
			Value projectValue = contextData.unpersist(TRAVEL_LINK_VAR);
			Value sourceValue = contextData.unpersist(SOURCE_STATE);
			Value targetValue = contextData.unpersist(TARGET_STATE);
			if (projectValue != null && projectValue.documentLinkValue() != null) {
				DocumentLink projectLink = projectValue.documentLinkValue();
				projectLink.setAccessControl(false);
				Document projectDocument = application.getDocument(projectLink);
				Value oldValue = projectDocument.getValue("Active");
				// to be sure that source state was not altered in between initiation and performing activity workflow
				if(oldValue.compareTo((byte)0, sourceValue)){
					projectDocument.setValue("Active",targetValue);
					// create copy of old project document to determine which values have changed
					Document oldProjectDocument = new DocumentImpl(projectDocument,true,false);
					oldProjectDocument.setNotifyOn(false);
					try{
						oldProjectDocument.reload();
					}
					catch(DatastoreException e){
						application.log(e);
						// Rethrown after logging, so the approval fails through the catch below
						// instead of running stateChange against a copy that did not reload.
						throw e;
					}
					ProjectUtils.stateChange(oldProjectDocument, projectDocument, null);
				}
				else{
					WorkflowConfig config = contextData.getWorkflowConfig();
					String loc = "Project activity change requested cannot be performed. Original activity $0 has been altered to $1 since workflow has been started";
					// $0 and $1 are filled with the localized captions of the persisted source
					// state and of the project's current state.
					String logEntry = new LocalizedString("Workflow",loc,application.getCaption("Value.Active",sourceValue.stringValue()),application.getCaption("Value.Active",oldValue.stringValue())).toString(application);
					try {
						// Notification failures are only logged, so the log entry below is still
						// attempted.
						BallotsAndMail.sendApprovalRejectionNotifications(contextData, config.getNotificationsOnApproval(), logEntry);
					} catch (Exception e) {
						BsmLogger.logger.error("Error while notifying",e);
					}
					if(config.getLogOnApproval()){
						try{
							String location = "error";
							String description = "";
							BallotsAndMail.workflowLogEntry(location, description, logEntry,contextData);
						} catch (Exception e) {
							BsmLogger.logger.error("Error while notifying",e);
						}
					}
					// Turns off the standard approval notifications, leaving only the conflict
					// message sent above.
					contextData.setStandardApprovalRejectionNotifications(false);
				}
			}
		}
		catch(Exception e){
			throw new WorkflowException(errorMessage,e);
		}
	}

	public void rejectionActions(ContextData contextData)
		throws WorkflowException {
	}

	/**
	 * Always reports that no workflow has started for the given arguments.
	 */
	public boolean hasStarted(Application application, Map argsMap) {
		
		return false;
	}

	@Override
	protected String getRelatedDocumentFieldName() {
		return TRAVEL_LINK_VAR;
	}

}
