package de.norvovex.pmkernel;

import de.norvovex.pmkernel.cache.ComputationCache;
import java.util.Map;
import java.util.SortedMap;

/**
 * Distributes one day's hours of an employee among the jobs that may run on it.
 */
public interface DayPlan {

	public ProjectPlanningStrategy getStrategy();

	public void setStrategy(ProjectPlanningStrategy strategy);

	public SortedMap<Job, Double> plan(Map< Job, Double > mapJobRemaining, Map< Job, Double > mapJobForward, double dHoursRemaining, ComputationCache cache, boolean bForward, double hoursPerDay);

	public Comparable calculatePriority(Job job, Double dHours, Map mapCache);

}
