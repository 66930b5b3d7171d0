package de.norvovex.pmkernel;

import com.infodesire.v20.util.time.PersonDayTime;
import java.util.Date;

/**
 * The critical path of a project: earliest and latest start and end of each job and milestone,
 * and the buffer times of the jobs.
 */
public interface CriticalPathPlan {

	public void calculate(Project project, Date dateStart, Date dateEnd, ProjectPlanningStrategy strategy, boolean bPlanPassiveEmps, double hoursPerDay);

	public PersonDayTime getEarliestStart(Entity entity);

	public PersonDayTime getLatestStart(Entity entity);

	public PersonDayTime getEarliestEnd(Entity entity);

	public PersonDayTime getLatestEnd(Entity entity);

	public double getFreeBufferTime(Job entity);

	public double getTotalBufferTime(Job entity);

}
