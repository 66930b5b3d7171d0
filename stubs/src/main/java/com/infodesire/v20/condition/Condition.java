// Stand-in for the host framework's Condition: a named check on an item (e.g. a document) in a
// context, answering true, false or undecided.
package com.infodesire.v20.condition;

import com.infodesire.v20.locale.LocalizeableObject;

import java.util.Set;

public interface Condition {

  LocalizeableObject describe( ConditionContext context );

  EvaluationResult evaluate( ConditionContext context );

  /** The fields of the item the condition reads, or null. */
  Set<String> getFieldsInvolved();

}
