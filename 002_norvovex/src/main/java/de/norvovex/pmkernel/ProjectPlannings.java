package de.norvovex.pmkernel;

import java.util.SortedSet;

public interface ProjectPlannings {

	public Job getJob();

	public void setJob(Job job);

	public SortedSet<ProjectPlanning> getPlannings();

	public void setPlannings(SortedSet<ProjectPlanning> plannings);

}

