/*
 * Holds shared string constants naming the Id, Job, RelativeStart, RelativeEnd and RelativeTime
 * fields.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface ProjectPlanningFields {

	String FIELD_ID = "Id";
	String FIELD_JOB = "Job";
	String FIELD_RELATIVE_START = "RelativeStart";
	String FIELD_RELATIVE_END = "RelativeEnd";
	String FIELD_RELATIVE_TIME = "RelativeTime";

}
