/*
 * Names the data keys of a project transition entity as constants. Each value equals the literal
 * key ProjectTransitionImpl passes to its data store, so the two must change together.
 */
package de.norvovex.projectWorkflow.impl;

public interface ProjectTransitionFields
{
  /**
   * In ProjectTransitionImpl this field also serves as the identifier.
   */
  public static final String FIELD_NAME = "Name";

  public static final String FIELD_SOURCE_META_STATES = "SourceMetaStates";

  public static final String FIELD_SOURCE_STATES = "SourceStates";

  public static final String FIELD_TARGET_META_STATES = "TargetMetaStates";

  public static final String FIELD_TARGET_STATES = "TargetStates";

  public static final String FIELD_TRANSITION_CONDITION = "TransitionCondition";

  public static final String FIELD_TRANSITION_ALLOWED = "TransitionAllowed";

  public static final String FIELD_LOG_TRANSITION = "LogTransition";

  public static final String FIELD_DENY_REASON = "DenyReason";

  public static final String FIELD_NOTIFICATIONS = "Notifications";
}
