/*
 * Keeps the sorted plannings of one job and loads the set through loadPlannings on first access.
 * reload drops only the set, so the next getPlannings or toString loads it afresh while the job
 * reference stays as set.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.ProjectPlanning;
import de.norvovex.pmkernel.ProjectPlannings;

import java.util.SortedSet;

abstract public class ProjectPlanningsData implements ProjectPlannings {

	private Job job;
	private SortedSet<ProjectPlanning> plannings;

	public Job getJob() {
		return this.job;
	}
	public void setJob(Job job) {
		this.job = job;
	}
	public SortedSet<ProjectPlanning> getPlannings() {
		if (this.plannings == null) {
			loadPlannings();
		}
		return this.plannings;
	}
	abstract protected void loadPlannings();
	public void setPlannings(SortedSet<ProjectPlanning> plannings) {
		this.plannings = plannings;
	}

	public String toString() {
		return getPlannings().toString();
	}

	public void reload() {
		this.plannings = null;
	}
}
