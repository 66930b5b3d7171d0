package de.norvovex.pmkernel;

import java.util.Collection;

/**
 * How the project planner distributes work: the order in which jobs get hours (priority modes)
 * and how a day's hours are shared among them (consumption mode and its limits).
 */
public interface ProjectPlanningStrategy {

	public void clearPriorityModes();

	public Collection< PriorityMode > getPriorityModes();

	public void addPriorityMode(PriorityMode priorityMode);

	public ConsumptionMode getConsumptionMode();

	public int getMaxJobsPerDay();

	public double getMinHoursPerJob();

	public double getCooperativeDecreaseFactor();

	public boolean getApplyEmployeeRestrictions();

	public void setApplyEmployeeRestrictions(boolean applyEmployeeRestrictions);

	/**
	 * Whether forward planning starts from the remaining time (estimate less tracked time)
	 * instead of the estimate. Strategies that do not choose (001's planning configurations)
	 * keep the planner's default, which is off.
	 */
	public default boolean getConsiderTrackedTime() {
		return false;
	}

}
