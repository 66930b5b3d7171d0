/*
 * Splits one day's working hours among competing jobs. plan ranks every job by a compound key of
 * its absolute priority, a strategic priority that calculatePriority builds from the strategy's
 * priority modes, and an insertion counter, then walks the ranking from highest to lowest. In
 * GREEDY mode each job takes what it still needs until the day runs out. In COOPERATIVE mode the
 * jobs become weighted buckets of a LimitedProportionalDistribution, and the weight shrinks by the
 * strategy's decrease factor at each drop in priority. The strategy must be set before plan is
 * called.
 */
package de.norvovex.pmkernel.computation;

import com.infodesire.v20.util.LimitedProportionalDistribution;
import com.infodesire.v20.util.SimpleCompoundComparable;
import com.infodesire.v20.util.WrappedComparable;

import de.norvovex.pmkernel.ConsumptionMode;
import de.norvovex.pmkernel.DayPlan;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.PriorityMode;
import de.norvovex.pmkernel.ProjectPlanningStrategy;
import de.norvovex.pmkernel.cache.ComputationCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class DayPlanImpl implements DayPlan {

	/**
	 * Static, so switching it affects every instance; when true each assignment is also logged at
	 * fatal level.
	 */
	private static boolean devMode = false;
	private static Logger logger = Logger.getLogger( "bsm.application.Application" );
	
	private ProjectPlanningStrategy strategy;
	
	public ProjectPlanningStrategy getStrategy() {
		return strategy;
	}

	public void setStrategy(ProjectPlanningStrategy strategy) {
		this.strategy = strategy;
	}

	/**
	 * jobs maps each Job to its remaining hours as a Double; the result maps jobs to the hours
	 * assigned for this day.
	 */
	public Map plan( Map jobs, double workingHoursToDistribute, ComputationCache computationCache ) {
		
		// Reverse order makes iteration start at the highest priority.
		SortedMap priorities = new TreeMap( Collections.reverseOrder() );
		
		Iterator i = jobs.keySet().iterator();
		while ( i.hasNext() ) {
			
			Job job = (Job)i.next();
			
			Double remainingTime = (Double)jobs.get( job );
			
			Comparable absolutePriority = job.getAbsolutePriority();
			Comparable strategicPriority = calculatePriority( job, remainingTime, computationCache.getWaitingMilestonesCache() );
			
			// Two jobs can have the same absolute and strategic priority.
			// => Add a third, less important component to ensure that each job gets its own key
			
			Comparable priority = new SimpleCompoundComparable( absolutePriority, strategicPriority, new Integer( priorities.size() ) );
			priorities.put( priority, job );
		}
		
		Map result = new HashMap();
		
		if ( strategy.getConsumptionMode() == ConsumptionMode.GREEDY ) {
			
			i = priorities.keySet().iterator();
			// The small threshold ends the loop once only rounding leftovers remain; jobs not
			// reached get no entry in the result at all.
			while ( workingHoursToDistribute > 1e-7 && i.hasNext() ) {
				
				Comparable priority = (Comparable)i.next();
				Job job = (Job)priorities.get( priority );
	            
	            double consumed = (Double)jobs.get( job );
					
				// A job takes its whole remaining time if the day has more left, otherwise only
				// what is left; 8 hours for A needing 5 and then B needing 6 give A 5.0, B 3.0 and
				// nothing to later jobs.
				if ( workingHoursToDistribute > consumed ) {
					
					workingHoursToDistribute -= consumed;
					
	            } else {
	            	
	            	consumed = workingHoursToDistribute;
	            	workingHoursToDistribute = 0.0;
	            }
	            
                result.put( job, new Double( round( consumed, 6 ) ) );
                
                logger.debug( "GREEDY: Set '" + job + "' to: " + result.get( job ) + ". Remaining time for day: " + workingHoursToDistribute );
                if ( devMode ) {
                	
                	logger.fatal( "GREEDY: Set '" + job + "' to: " + result.get( job ) + ". Remaining time for day: " + workingHoursToDistribute );
                }
			}
		
		} else if ( strategy.getConsumptionMode() == ConsumptionMode.COOPERATIVE ) {

// Cooperative
			
			int maxJobsPerDay = strategy.getMaxJobsPerDay();
			if ( maxJobsPerDay <= 0 ) {
			
				maxJobsPerDay = Integer.MAX_VALUE;
			}
			
			// Weight of the top priority group. It is multiplied by the decrease factor each time
			// the priority, ignoring the counter, falls, and it stays the same for ties. With 0.75
			// and priorities P1 > P2 = P2 > P3 the weights are 100, 75, 75, 56.25.
			double factor = 100.0;
			Comparable oldPriority = null;
			
			LimitedProportionalDistribution distribution = new LimitedProportionalDistribution();
			
			i = priorities.keySet().iterator();
			while ( i.hasNext() ) {
				
				SimpleCompoundComparable priority = (SimpleCompoundComparable)i.next();
				Job job = (Job)priorities.get( priority );
				
				// Components 0 and 1 are the absolute and strategic priority; the counter at index
				// 2 is left out so that jobs differing only by insertion order compare as equal.
				Comparable prioritiesWithoutConstantComponent1 = priority.getComparable( 0 );
				Comparable prioritiesWithoutConstantComponent2 = priority.getComparable( 1 );
				Comparable prioritiesWithoutConstantComponent = new SimpleCompoundComparable( prioritiesWithoutConstantComponent1, prioritiesWithoutConstantComponent2 );
				
				// Iteration runs in descending order, so the comparison can only be zero or
				// negative here; zero means a tie with the previous job.
				if ( oldPriority == null || prioritiesWithoutConstantComponent.compareTo( oldPriority ) >= 0 ) {
					
// if priority is the same as the previous priority, they keep the same factor

				} else {
					
// if priority has decreased, the factor decreases
					
					factor *= strategy.getCooperativeDecreaseFactor();
				}
				
				double hoursDesired = (Double)jobs.get( job );
				
				// Each bucket gets the job's weight, its remaining hours as desired amount and the
				// strategy's minimum hours per job.
				distribution.addBucket( job, factor, hoursDesired, strategy.getMinHoursPerJob() );
				
				oldPriority = prioritiesWithoutConstantComponent;
			}
			
			distribution.setMaxResultSize( strategy.getMaxJobsPerDay() );
			distribution.distribute( workingHoursToDistribute );
			
			// Unlike GREEDY, every input job receives an entry, read back from its bucket.
			i = jobs.keySet().iterator();
			while ( i.hasNext() ) {
				
				Job job = (Job)i.next();
				result.put( job, new Double( distribution.getBucket( job ) ) );
				
				logger.debug( "COOPERATIVE: Set '" + job + "' to: " + result.get( job ) );
				if ( devMode ) {
					
					logger.fatal( "COOPERATIVE: Set '" + job + "' to: " + result.get( job ) );
				}
			}
			
		} else {

			// Any other mode, null included, stops planning with an exception.
			throw new RuntimeException( "Unknonw consumption mode in strategy: " + strategy.getConsumptionMode() );
		}
		
		return result;
	}
	
	/**
	 * Adds one component per recognised mode, in the strategy's order. Each pair of opposite modes
	 * computes the same value and differs only in the reverse flag passed to WrappedComparable.
	 */
	public Comparable calculatePriority( Job job, Double remainingTime, Map waitingMilestonesCache ) {
		
		SimpleCompoundComparable result = new SimpleCompoundComparable();
		
		Iterator i = strategy.getPriorityModes().iterator();
		while ( i.hasNext() ) {
			
			PriorityMode mode = (PriorityMode)i.next();
			
			Comparable part = null;
			boolean reverse = false;
			
			if ( mode == PriorityMode.MORE_ADVANCED_FIRST ) {
			
// more advanced jobs first: 0% advanced -> priority 0, 100% advanced -> priority = 1

				double estimatedTime = job.getEstimatedTime();
				// Progress fraction: 10 estimated hours with 4 remaining give (10 - 4) / 10 = 0.6.
				part = new Double( ( estimatedTime - remainingTime.doubleValue() ) / estimatedTime );
				reverse = false;

			} else if ( mode == PriorityMode.LESS_ADVANCED_FIRST ) {
			
// less advanced jobs first: 0% advanced -> priority 1, 100% advanced -> priority = 0
				
				double estimatedTime = job.getEstimatedTime();
				part = new Double( ( estimatedTime - remainingTime.doubleValue() ) / estimatedTime );
				reverse = true;

			} else if ( mode == PriorityMode.BIGGER_FIRST ) {
				
				part = new Double( job.getEstimatedTime() );
				reverse = false;

			} else if ( mode == PriorityMode.SMALLER_FIRST ) {
				
				part = new Double( job.getEstimatedTime() );
				reverse = true;

			} else if ( mode == PriorityMode.HIGH_MILESTONE_DEPENDENCY_FIRST ) {

				// Count of waiting milestones for the job's process, with the computation cache's
				// map passed along for reuse.
				part = new Double( job.getProcess().findNumberOfWaitingMilestones( waitingMilestonesCache ) );
				reverse = false;

			} else if ( mode == PriorityMode.LOW_MILESTONE_DEPENDENCY_FIRST ) {

				part = new Double( job.getProcess().findNumberOfWaitingMilestones( waitingMilestonesCache ) );
				reverse = true;
			}
			
// unknown modes add no component
			
			if ( part != null ) {
				
				result.add( new WrappedComparable( part, reverse ) );
			}
		}
		
		return result;
	}
	
	/**
	 * Scales by 10^n, rounds to a whole number and scales back: round(2.3333337, 6) gives
	 * 2333333.7, then 2333334, then 2.333334.
	 */
	private static double round( double d, int n ) {
	   
		double nhi = Math.pow( 10.0, n );
		double znam = d * nhi;

		znam = Math.round( znam );
		znam /= nhi;
		return znam;
	}
    
	public static boolean getDevMode() {
		return devMode;
	}

	public static void setDevMode(boolean devMode) {
		DayPlanImpl.devMode = devMode;
	}
}
