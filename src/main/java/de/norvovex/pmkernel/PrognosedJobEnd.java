package de.norvovex.pmkernel;

import java.util.Date;

/**
 * The prognosed ends of a job: the earliest possible end, and the end by the plannings.
 */
public interface PrognosedJobEnd {

	public Date getEarliestJobEnd();

	public void setEarliestJobEnd(Date earliestJobEnd);

	public Date getPlannedJobEnd();

	public void setPlannedJobEnd(Date plannedJobEnd);

}
