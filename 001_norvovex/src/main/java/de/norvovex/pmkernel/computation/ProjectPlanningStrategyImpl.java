/*
 * Holds the settings that steer planning: the ordered priority modes, the consumption mode, the
 * job limit per day, the minimum hours per job, the cooperative decrease factor and whether
 * employee restrictions apply. Defaults are GREEDY, a factor of 0.75, zero for both limits and
 * restrictions off.
 */
package de.norvovex.pmkernel.computation;

import de.norvovex.pmkernel.ConsumptionMode;
import de.norvovex.pmkernel.PriorityMode;
import de.norvovex.pmkernel.ProjectPlanningStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProjectPlanningStrategyImpl implements ProjectPlanningStrategy {
	
	private List priorityModes = new ArrayList();
	
	public void clearPriorityModes() {
		
		priorityModes.clear();
	}
	
	/**
	 * Returns the internal list itself, so later add or clear calls show through to any caller
	 * holding it.
	 */
	public Collection getPriorityModes() {
		
		return priorityModes;
	}
	
	/**
	 * Insertion order is the order in which DayPlanImpl.calculatePriority builds priority
	 * components; adding a mode twice keeps both entries.
	 */
	public void addPriorityMode( PriorityMode priorityMode ) {
		
		priorityModes.add( priorityMode );
	}

	private ConsumptionMode consumptionMode = ConsumptionMode.GREEDY;
	private int maxJobsPerDay;
	private double minHoursPerJob;
	
	public ConsumptionMode getConsumptionMode() {
		return consumptionMode;
	}

	public void setConsumptionMode(ConsumptionMode consumptionMode) {
		this.consumptionMode = consumptionMode;
	}

	public int getMaxJobsPerDay() {
		return maxJobsPerDay;
	}

	public void setMaxJobsPerDay(int maxJobs) {
		this.maxJobsPerDay = maxJobs;
	}

	public double getMinHoursPerJob() {
		return minHoursPerJob;
	}

	public void setMinHoursPerJob(double minSizeOfJobs) {
		this.minHoursPerJob = minSizeOfJobs;
	}

	/**
	 * Multiplied into the cooperative weight at each drop in priority; 0.75 turns 100 into 75,
	 * then 56.25.
	 */
	private double cooperativeDecreaseFactor = 0.75;
	private boolean applyEmployeeRestrictions;
	
	public double getCooperativeDecreaseFactor(){
		return cooperativeDecreaseFactor;
	}

	public void setCooperativeDecreaseFactor(double qualityFactor){
		this.cooperativeDecreaseFactor = qualityFactor;
	}

	public boolean getApplyEmployeeRestrictions() {
		return applyEmployeeRestrictions;
	}

	public void setApplyEmployeeRestrictions(boolean limitJobsToCurrentProject) {
		this.applyEmployeeRestrictions = limitJobsToCurrentProject;
	}
}
