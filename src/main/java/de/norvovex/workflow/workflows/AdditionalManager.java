package de.norvovex.workflow.workflows;

import com.infodesire.v20.application.Action;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.template.impl.SimpleDocumentField;
import com.infodesire.v20.workflow.Ballot;
import com.infodesire.v20.workflow.ContextData;
import com.infodesire.v20.workflow.WorkflowProperties;
import com.infodesire.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.workflow.util.Voters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Workflow to make an employee an additional manager of a project. The project link and the
 * employee are kept as variables and shown read-only; on approval the employee is added to the
 * project's managers.
 */
public class AdditionalManager
	extends AbstractWorkflowClass
	implements ProjectileWorkflowStandards {

	/** Project fields that name additional managers */
	private static final String[] ADDITIONAL_MANAGER_FIELDS = { "APL", "ZPL" };

	public AdditionalManager(Application application) {
		super((Voters)application.getComponentOfType(Voters.class));
		SimpleDocumentField field = new SimpleDocumentField(application.getTemplate("Default","Receipt").getField("Project"));
		field.getPropertiesMap().put("Enabled", new Value(false));
		SimpleWorkflowField workflowField = new SimpleWorkflowField(PROJECT_LINK_VAR, field);
		workflowField.setShowInBallotView(true);
		workflowField.setShowInShortMessage(true);
		workflowField.setShowInLongMessage(true);
		workflowProperties.addField( workflowField );

		field = new SimpleDocumentField(application.getTemplate("Default","Job").getField("Employee"));
		field.getPropertiesMap().put("Enabled", new Value(false));
		workflowField = new SimpleWorkflowField(EMPLOYEE_LINK_VAR, field);
		workflowField.setShowInBallotView(true);
		workflowField.setShowInShortMessage(true);
		workflowField.setShowInLongMessage(true);
		workflowProperties.addField( workflowField );
	}

	public List getActions() {
		return extraActions;
	}

	/**
	 * This workflow registers no extra actions, so there is nothing to perform.
	 */
	public void performExtraAction(Action action, Ballot ballot,
			ContextData contextData) {
	}

	public WorkflowProperties getWorkflowProperties() {
		return workflowProperties;
	}

	public void initActions(ContextData contextData, int step)
		throws WorkflowException {
		if(step == 1){
			contextData.persistVar(PROJECT_LINK_VAR);
			contextData.persistVar(EMPLOYEE_LINK_VAR);
		}
	}

	/**
	 * Adds the employee to the project's managers.
	 */
	public void approvalActions(ContextData contextData)
		throws WorkflowException {
		Application application = contextData.getApplication();
		try{
			Value projectValue = contextData.unpersist(PROJECT_LINK_VAR);
			Value employeeValue = contextData.unpersist(EMPLOYEE_LINK_VAR);
			if (projectValue != null && projectValue.documentLinkValue() != null
					&& employeeValue != null && employeeValue.documentLinkValue() != null) {
				DocumentLink projectLink = projectValue.documentLinkValue();
				projectLink.setAccessControl(false);
				Document projectDocument = application.getDocument(projectLink);
				ValueList managers = projectDocument.collectionValue("ProjectManagers");
				Value manager = new Value(employeeValue.documentLinkValue());
				if (!managers.contains(manager)) {
					managers.add(manager, (byte) 1);
					projectDocument.save(true);
				}
			}
		}
		catch(Exception e){
			throw new WorkflowException(application.getCaption("Workflow","Cannot add additional manager"),e);
		}
	}

	public void rejectionActions(ContextData contextData)
		throws WorkflowException {
	}

	/**
	 * Reports the workflow as started from the project, as a travel confirmation reads its travel:
	 * once the employee is one of the project's managers (what the approval makes him). An error
	 * returns false.
	 */
	public boolean hasStarted(Application application, Map argsMap) {
		try {
			DocumentLink projectLink = (DocumentLink) argsMap.get(PROJECT_LINK_VAR);
			projectLink.setAccessControl(false);
			Document projectDocument = application.getDocument(projectLink);
			return projectDocument.collectionValue("ProjectManagers").contains(new Value((DocumentLink) argsMap.get(EMPLOYEE_LINK_VAR)));
		} catch (Exception e) {
			application.log(e);
			return false;
		}
	}

	@Override
	protected String getRelatedDocumentFieldName() {
		return PROJECT_LINK_VAR;
	}

	/**
	 * Copies the employees named in the project's additional manager fields (APL, ZPL) into its
	 * ProjectManagers, each once. With onlyChanges, an employee the old project already named there
	 * is not copied again, so a manager taken out of ProjectManagers by hand stays out. A project
	 * without these fields is left unchanged.
	 */
	public static void copyAPLZPL(Document project, Document oldProject, boolean onlyChanges) {
		if (!project.hasValue("ProjectManagers")) return;
		ValueList managers = project.collectionValue("ProjectManagers");
		for (int f = 0; f < ADDITIONAL_MANAGER_FIELDS.length; f++) {
			List<Value> oldManagers = onlyChanges && oldProject != null
					? managersOf(oldProject, ADDITIONAL_MANAGER_FIELDS[f]) : new ArrayList<Value>();
			for (Value manager : managersOf(project, ADDITIONAL_MANAGER_FIELDS[f])) {
				if (!oldManagers.contains(manager) && !managers.contains(manager)) {
					managers.add(manager, (byte) 1);
				}
			}
		}
	}

	/** The employee links of a field that holds one link or a list of links. */
	private static List<Value> managersOf(Document project, String field) {
		List<Value> result = new ArrayList<Value>();
		if (project.hasValue(field) && !project.getValue(field).isNull()) {
			Value value = project.getValue(field);
			if (value.getType() == 7) {
				ValueList links = value.collectionValue();
				for (int i = 0; i < links.size(); i++) {
					result.add(new Value(links.get(i).documentLinkValue()));
				}
			} else {
				result.add(new Value(value.documentLinkValue()));
			}
		}
		return result;
	}

}
