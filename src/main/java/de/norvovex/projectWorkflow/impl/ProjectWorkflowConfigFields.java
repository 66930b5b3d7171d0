/*
 * Names the data keys of a project workflow configuration as string constants, with each value
 * spelling out its field name in camel case.
 */
package de.norvovex.projectWorkflow.impl;

public interface ProjectWorkflowConfigFields
{
  public static final String FIELD_NAME = "Name";

  /**
   * There is one states key per ProjectMetaStatus value, in the same order: Passive, Design,
   * Active, Closed.
   */
  public static final String FIELD_PASSIVE_STATES = "PassiveStates";

  public static final String FIELD_DESIGN_STATES = "DesignStates";

  public static final String FIELD_ACTIVE_STATES = "ActiveStates";

  public static final String FIELD_CLOSED_STATES = "ClosedStates";

  public static final String FIELD_INFORM_WHEN_RELEASED_TO_PLANNING = "InformWhenReleasedToPlanning";

  public static final String FIELD_INFORM_ON_RESOURCE_CLEARANCE = "InformOnResourceClearance";

  public static final String FIELD_START_WORKFLOW_ON_RESOURCE_CLEARANCE = "StartWorkflowOnResourceClearance";

  public static final String FIELD_RELEVANT_ABSENCES = "RelevantAbsences";

  public static final String FIELD_SHOW_BUTTON_ABSENT_TIMES_SHEET = "ShowButtonAbsentTimesSheet";

  /**
   * Not to be confused with TransitionWorkflows below; the two keys share a prefix but name
   * separate fields.
   */
  public static final String FIELD_TRANSITIONS = "Transitions";

  public static final String FIELD_TRANSITION_WORKFLOWS = "TransitionWorkflows";

  public static final String FIELD_ABSENCE_APPLICATION_IN_PAST = "AbsenceApplicationInPast";

  public static final String FIELD_APPLICATION_EXTRA_FIELD1 = "ApplicationExtraField1";

  public static final String FIELD_APPLICATION_EXTRA_FIELD2 = "ApplicationExtraField2";

  public static final String FIELD_APPLICATION_EXTRA_FIELD3 = "ApplicationExtraField3";
}
