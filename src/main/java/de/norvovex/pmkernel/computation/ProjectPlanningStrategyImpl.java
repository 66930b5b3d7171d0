/*
 * Mutable settings bean for project planning, read by DayPlanImpl and CriticalPathPlanImpl. It
 * covers the ordered priority modes, the consumption mode with its cooperative limits, and the
 * employee-restriction and tracked-time switches.
 */
package de.norvovex.pmkernel.computation;

import de.norvovex.pmkernel.ConsumptionMode;
import de.norvovex.pmkernel.PriorityMode;
import de.norvovex.pmkernel.ProjectPlanningStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProjectPlanningStrategyImpl 
		implements ProjectPlanningStrategy {
	
	public static final boolean DEFAULT_CONSIDER_TRACKED_TIME = false;
	
	/**
	 * getPriorityModes returns this list itself, so later changes through add or clear are visible
	 * to holders of that collection; order of insertion is the order calculatePriority uses.
	 */
	private List< PriorityMode > priorityModes = new ArrayList< PriorityMode >();
	
	public void clearPriorityModes() {
		priorityModes.clear();
	}
	
	public Collection< PriorityMode > getPriorityModes() {
		return priorityModes;
	}
	
	public void addPriorityMode( PriorityMode priorityMode ) {
		priorityModes.add( priorityMode );
	}
	
	private ConsumptionMode consumptionMode = ConsumptionMode.GREEDY;
	/**
	 * Defaults to 0, which DayPlanImpl treats as no limit on jobs per day.
	 */
	private int maxJobsPerDay;
	/**
	 * Defaults to 0; DayPlanImpl never lets it exceed a job's own maximum for the day.
	 */
	private double minHoursPerJob;
	
	public ConsumptionMode getConsumptionMode() {
		return consumptionMode;
	}
	
	public void setConsumptionMode( ConsumptionMode consumptionMode ) {
		this.consumptionMode = consumptionMode;
	}
	
	public int getMaxJobsPerDay() {
		return maxJobsPerDay;
	}
	
	public void setMaxJobsPerDay( int maxJobsPerDay ) {
		this.maxJobsPerDay = maxJobsPerDay;
	}
	
	public double getMinHoursPerJob() {
		return minHoursPerJob;
	}
	
	public void setMinHoursPerJob( double minHoursPerJob ) {
		this.minHoursPerJob = minHoursPerJob;
	}
	
	/**
	 * Multiplier applied to the cooperative weight at each strictly lower priority step.
	 */
	private double cooperativeDecreaseFactor = 0.75;
	
	public double getCooperativeDecreaseFactor() {
		return cooperativeDecreaseFactor;
	}
	
	public void setCooperativeDecreaseFactor(
			double cooperativeDecreaseFactor ) {
		this.cooperativeDecreaseFactor = cooperativeDecreaseFactor;
	}
	
	/**
	 * Defaults to false; when true, CriticalPathPlanImpl treats other jobs of the involved
	 * employees as fixed.
	 */
	private boolean applyEmployeeRestrictions;

	public boolean getApplyEmployeeRestrictions() {
		return applyEmployeeRestrictions;
	}

	public void setApplyEmployeeRestrictions(
			boolean applyEmployeeRestricions) {
		this.applyEmployeeRestrictions = applyEmployeeRestricions;
	}
	
	private boolean considerTrackedTime = 
			DEFAULT_CONSIDER_TRACKED_TIME;

	public boolean getConsiderTrackedTime() {
		return considerTrackedTime;
	}

	public void setConsiderTrackedTime(boolean considerTrackedTime) {
		this.considerTrackedTime = considerTrackedTime;
	}
	
}
