/*
 * Condition that tests whether the process behind a Job or Process item has fewer than two jobs.
 * It loads that process from the application's default datastore using the item's ProcessId field.
 * Any other item type, or no item at all, gives UNDECIDED.
 */
package de.norvovex.conditions;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.condition.Condition;
import com.infodesire.v20.condition.ConditionContext;
import com.infodesire.v20.condition.EvaluationResult;
import com.infodesire.v20.condition.constants.ConditionResult;
import com.infodesire.v20.document.DataItem;
import com.infodesire.v20.locale.LocalizeableObject;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.pmkernel.document.ProcessDocument;

import java.util.Set;

public class SingleJobProcess implements Condition {

	public LocalizeableObject describe(ConditionContext context) {
		return new LocalizedString( "Condition", "Process has only one job" );
	}

	public EvaluationResult evaluate(ConditionContext context) {
		ConditionResult result = null;

		DataItem currentItem = context.getItem();
		// A missing item yields UNDECIDED, the same result as an unsupported item type.
		if((currentItem == null)){
			result = ConditionResult.UNDECIDED;
		}
		else if((currentItem.getType().equals("Job") || currentItem.getType().equals("Process"))) {
			Application application = context.getApplication();
			
			String processId = currentItem.get("ProcessId").stringValue();
			ProcessDocument process = new ProcessDocument(application.getDefaultDatastore(), processId);
			// Zero or one job gives TRUE, so a process with no jobs also passes; two or more, for
			// example 2, give FALSE.
			result = (process.getJobs().size() < 2) ? ConditionResult.TRUE : ConditionResult.FALSE ;
		}
		else {
			result = ConditionResult.UNDECIDED;
		}
		return new EvaluationResult(result, null, null);
	}

	public Set<String> getFieldsInvolved() {
		return null;
	}
}
