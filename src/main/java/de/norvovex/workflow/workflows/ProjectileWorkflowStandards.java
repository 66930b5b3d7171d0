/*
 * Defines the names of the workflow variables that the implementing workflows persist and
 * unpersist. TRAVEL_LINK_VAR and PROJECT_LINK_VAR share the value "travel", so they refer to the
 * same variable.
 */
package de.norvovex.workflow.workflows;

public interface ProjectileWorkflowStandards {

	public static final String START_DATE_VAR = "startDate";
	public static final String END_DATE_VAR = "endDate";
	public static final String END_VAR = "end";
	public static final String ABSENCE_TYPE_VAR = "absenceType";
	public static final String EMPLOYEE_LINK_VAR = "employeeLink";
	public static final String JOB_LINK_VAR = "jobLink";
	public static final String TRAVEL_LINK_VAR = "travel";
	public static final String PROJECT_LINK_VAR = "travel";
	public static final String SOURCE_STATE = "sourceState";
	public static final String TARGET_STATE = "targetState";
	public static final String OFFER_LINK_VAR = "offer";
	public static final String EXTRA_FIELD1 = "EF1";
	public static final String EXTRA_FIELD2 = "EF2";
	public static final String EXTRA_FIELD3 = "EF3";
}
