/*
 * Condition that holds for an item whose Description field starts with "Sample". describe returns
 * a fixed localized text, and evaluate decides from the item alone without loading any other data.
 */
package de.norvovex.conditions;

import com.infodesire.v20.condition.Condition;
import com.infodesire.v20.condition.ConditionContext;
import com.infodesire.v20.condition.EvaluationResult;
import com.infodesire.v20.condition.constants.ConditionResult;
import com.infodesire.v20.locale.LocalizeableObject;
import com.infodesire.v20.locale.LocalizedString;

import java.util.Set;

public class SampleCondition implements Condition {

	public LocalizeableObject describe(ConditionContext context) {
		return new LocalizedString( "Application", "This is an example condition implementation" );
	}

	public EvaluationResult evaluate(ConditionContext context) {
		// A missing field, a null value or any other prefix all give FALSE. The checks
		// short-circuit, so stringValue is read only once the value is known to exist.
		if((!context.getItem().has("Description") || context.getItem().get("Description").isNull()) || !context.getItem().get("Description").stringValue().startsWith("Sample")) {
			return new EvaluationResult(ConditionResult.FALSE, null, null);
		}
		else {
			return new EvaluationResult(ConditionResult.TRUE, null, null);
		}
	}

	public Set<String> getFieldsInvolved() {
		return null;
	}

}
