package de.norvovex.workflow.workflows;

import com.infodesire.v20.workflow.WorkflowClass;
import com.infodesire.v20.workflow.WorkflowProperties;

import de.norvovex.workflow.util.Voters;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the Projectile workflow classes. It holds the voter resolver, the extra actions a voter
 * may perform, the workflow fields shown on ballots and in messages, and the message pattern in
 * which "$name" stands for the workflow variable of that name.
 */
public abstract class AbstractWorkflowClass implements WorkflowClass {

	/** Extra actions offered on a ballot; subclasses add theirs in the constructor. */
	protected List extraActions = new ArrayList();

	/** Workflow fields; subclasses add theirs in the constructor. */
	protected WorkflowProperties workflowProperties = new WorkflowProperties();

	/** Resolves the workflow groups of this workflow into voters. */
	private final Voters voters;

	private String messagePattern;

	public AbstractWorkflowClass( Voters voters ) {
		this.voters = voters;
	}

	/**
	 * The message that tells of the workflow, e.g. "For $employeeLink To $end".
	 */
	public void setMessagePattern( String messagePattern ) {
		this.messagePattern = messagePattern;
	}

	/**
	 * The name of the workflow variable that links the document the workflow is initiated on.
	 */
	protected abstract String getRelatedDocumentFieldName();

}
