/*
 * A day-by-day planner. Jobs and milestones are registered as fixed or plannable through the add
 * methods, and calculatePlan runs from a start point in the chosen direction. The result is then
 * queried per date and job through getPlan, getFirst, getLast and getMilestoneDate. The strategy
 * decides how hours are shared out.
 */
package de.norvovex.pmkernel;

import com.infodesire.v20.log.Log;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.MultiCache;
import com.infodesire.v20.util.time.PersonDayTime;
import de.norvovex.pmkernel.cache.ComputationCache;
import java.util.Date;

/**
 * Plans fixed and plannable jobs and milestones day by day from a start point.
 */
public interface ProjectPlanner {

	public void addFixedJob(Job job);

	public void addPlannableJob(Job job);

	public void addPlannableMilestone(Milestone m);

	public void addFixedMilestone(Milestone m);

	/**
	 * Besides the direction, it takes a MultiCache and a ComputationCache, plus a flag for
	 * counting passive employees.
	 */
	public void calculatePlan(Date startPoint, boolean forward, MultiCache cache, Log log, ComputationCache computationCache, boolean usePassiveEmployees);

	/**
	 * Each getPlan form exists for both Date and DateTime, with or without a job.
	 */
	public double getPlan(Date date, Job job);

	public double getPlan(Date date);

	public PersonDayTime getFirst(Job job);

	public PersonDayTime getLast(Job job);

	public PersonDayTime getMilestoneDate(Milestone m);

	public double getPlan(DateTime date, Job job);

	public double getPlan(DateTime date);

	public ProjectPlanningStrategy getStrategy();

	public void setStrategy(ProjectPlanningStrategy strategy);

}
