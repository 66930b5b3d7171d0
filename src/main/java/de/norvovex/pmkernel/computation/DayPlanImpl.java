/*
 * Splits one day's available hours among a set of jobs according to a ProjectPlanningStrategy.
 * plan orders the jobs by a JobOrder comparator, highest priority first. In GREEDY mode it then
 * fills jobs one after another; in COOPERATIVE mode it hands weighted buckets to a
 * LimitedProportionalDistribution. Priorities combine the job's absolute priority, a strategic
 * part built by calculatePriority from the strategy's priority modes, and a caption/hash fallback.
 * setStrategy must be called before plan or calculatePriority.
 */
package de.norvovex.pmkernel.computation;

import com.infodesire.v20.util.CompoundComparable;
import com.infodesire.v20.util.LimitedProportionalDistribution;
import com.infodesire.v20.util.ReverseComparable;
import com.infodesire.v20.util.SimpleCompoundComparable;
import com.infodesire.v20.util.WrappedComparable;

import de.norvovex.pmkernel.ConsumptionMode;
import de.norvovex.pmkernel.DayPlan;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.PriorityMode;
import de.norvovex.pmkernel.ProjectPlanningStrategy;
import de.norvovex.pmkernel.cache.ComputationCache;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class DayPlanImpl implements DayPlan {
	
	/**
	 * Shared by all instances; when true, each allocation message is also written at fatal level.
	 */
	private static boolean devMode = false;
	private static Logger logger = Logger.getLogger( "bsm.application.Application" );

	private ProjectPlanningStrategy strategy;

	public DayPlanImpl() {
		super();
	}

	public ProjectPlanningStrategy getStrategy() {
		return strategy;
	}

	public void setStrategy( ProjectPlanningStrategy strategy ) {
		this.strategy = strategy;
	}

	/**
	 * Returns hours per job for one day, using the job's remaining hours, its already-used share
	 * of the day in mapJobForward and the day's remaining hours.
	 */
	public SortedMap<Job, Double> plan( Map< Job, Double > mapJobRemaining, 
			Map< Job, Double > mapJobForward, double dHoursRemaining, ComputationCache cache,
			boolean bForward, double hoursPerDay ) {
		
		final JobOrder jobOrder = new JobOrder( mapJobRemaining, cache );
		
		// Jobs the comparator finds equal would collapse into one entry; the fallback in getPrio
		// makes such ties depend on caption and hashCode alike.
		final SortedSet jobs = new TreeSet( jobOrder );
		jobs.addAll( mapJobRemaining.keySet() );
		
		SortedMap< Job, Double > smResult = new TreeMap< Job, Double >( jobOrder );
		
		// Greedy: jobs are walked in priority order. Each takes the smallest of its remaining
		// hours, the day's remaining hours and its restriction, until the day is used up or the
		// jobs run out. Jobs not reached get no entry in the result.
		if( this.strategy.getConsumptionMode() == ConsumptionMode.GREEDY ) {
			final Iterator<Job> iterSorted = jobs.iterator();
			
			// The small threshold stops the loop on leftover rounding noise instead of handing out
			// near-zero slices.
			while( dHoursRemaining > 0.0000001 && iterSorted.hasNext() ) {
				final Job job = iterSorted.next();
				double dHours = mapJobRemaining.get(job).doubleValue();
				if( dHours > dHoursRemaining )
					dHours = dHoursRemaining;
				// Example with hoursPerDay 8 and a forward share of 0.25: allowed is 2 hours, so a
				// forward pass may still assign 6 hours and a backward pass 2.
				final double dHoursAllowedThisJob = mapJobForward.get( job ).doubleValue() 
					* hoursPerDay;
				double dHoursRestrictedThisJob = bForward ? ( hoursPerDay - dHoursAllowedThisJob )
					: dHoursAllowedThisJob;
				if( dHours > dHoursRestrictedThisJob )
					dHours = dHoursRestrictedThisJob;
				
				// The unrounded hours are subtracted, so rounding the stored value does not drift
				// the day's remainder.
				dHoursRemaining -= dHours;
				
				smResult.put( job, new Double( round( dHours, 6 ) ) );
				
				logger.debug( "GREEDY: Set '"+job+"' to: " + smResult.get(job) 
						 + ". Remaining time for day: " + dHoursRemaining );
				if (devMode) {
					logger.fatal( "GREEDY: Set '"+job+"' to: " + smResult.get(job) 
							 + ". Remaining time for day: " + dHoursRemaining );
				}
			}
		} else if( this.strategy.getConsumptionMode() == ConsumptionMode.COOPERATIVE ) {
			// Cooperative: a maxJobsPerDay of zero or less means no limit on how many jobs may
			// receive hours.
			int maxPerDay = this.strategy.getMaxJobsPerDay();
			if( maxPerDay <= 0 )
				maxPerDay = Integer.MAX_VALUE;
			
			// Jobs sharing the first two priority parts share a weight. Each strictly lower step
			// multiplies it by the decrease factor, e.g. 100, 75, 56.25 with factor 0.75.
			double dCoopFactor = 100.;
			CompoundComparable lastKey = null;
			
			final LimitedProportionalDistribution out = new LimitedProportionalDistribution();
			final Iterator iterPrioritized = jobs.iterator();
			
			while( iterPrioritized.hasNext() ) {
				final Job job = (Job)iterPrioritized.next();
				var allPrio = jobOrder.getPrio( job );
				
				var absolutePrio = allPrio.getComparable( 0 );
				var strategicPrio = allPrio.getComparable( 1 );
				
				SimpleCompoundComparable prioComp = new SimpleCompoundComparable( absolutePrio, strategicPrio );
				
				if( lastKey != null ) {
					if( prioComp.compareTo( lastKey ) < 0 )
						dCoopFactor *= this.strategy.getCooperativeDecreaseFactor();
				}
				// Each bucket's maximum is capped the same way as in greedy mode, and the minimum
				// can never exceed that maximum.
				double dMaxJob = mapJobRemaining.get(job).doubleValue();
				double dAllowedThisJob = mapJobForward.get(job).doubleValue()
						* hoursPerDay;
				double dRestrictedThisJob = bForward ? ( hoursPerDay - dAllowedThisJob )
						: dAllowedThisJob;
				if( dMaxJob > dRestrictedThisJob )
					dMaxJob = dRestrictedThisJob;
				double dMinJob = this.strategy.getMinHoursPerJob();
				if( dMinJob > dMaxJob )
					dMinJob = dMaxJob;
				out.addBucket( job, dCoopFactor, dMaxJob, dMinJob );
				lastKey = prioComp;
			}
			out.setMaxResultSize( maxPerDay );
			out.distribute( dHoursRemaining );
			
			// Unlike greedy mode, every job gets an entry, taken from its bucket after
			// distribution.
			final Iterator iterAssociate = mapJobRemaining.keySet().iterator();
			while( iterAssociate.hasNext() ) {
				final Job job = (Job)iterAssociate.next();
				smResult.put( job, new Double( out.getBucket( job ) ) );
				
				logger.debug( "COOPERATIVE: Set '"+job+"' to: " + smResult.get(job) );
				
				if (devMode) {
					logger.fatal( "COOPERATIVE: Set '"+job+"' to: " + smResult.get(job) );
				}
			}
			
		} else
			throw new RuntimeException( "Unknonw consumption mode in strategy: " +
					this.strategy.getConsumptionMode() );
		
		return smResult;
	}
	
	/**
	 * Builds a compound comparable with one element per recognised priority mode, in the
	 * strategy's order, each wrapped with its reverse flag.
	 */
	public Comparable calculatePriority( Job job, Double dHours, Map mapCache ) {
		final SimpleCompoundComparable cc = new SimpleCompoundComparable();
		final Iterator iter = this.strategy.getPriorityModes().iterator();
		while( iter.hasNext() ) {
			final PriorityMode mode = (PriorityMode)iter.next();
			Comparable comp = null;
			boolean bReverse = false;
			// Share already done, e.g. estimated 10 hours with 4 remaining gives (10 - 4) / 10 =
			// 0.6.
			if( mode == PriorityMode.MORE_ADVANCED_FIRST ) {
				final double dEstimated = job.getEstimatedTime();
				comp = new Double( ( dEstimated - dHours.doubleValue() ) / dEstimated );
				bReverse = false;
				
			} else if( mode == PriorityMode.LESS_ADVANCED_FIRST ) {
				final double dEstimated = job.getEstimatedTime();
				comp = new Double( ( dEstimated - dHours.doubleValue() ) / dEstimated );
				bReverse = true;
				
			} else if( mode == PriorityMode.BIGGER_FIRST ) {
				comp = new Double( job.getEstimatedTime() );
				bReverse = false;
				
			} else if( mode == PriorityMode.SMALLER_FIRST ) {
				comp = new Double( job.getEstimatedTime() );
				bReverse = true;
				
			} else if( mode == PriorityMode.HIGH_MILESTONE_DEPENDENCY_FIRST ) {
				comp = new Double( job.getProcess().findNumberOfWaitingMilestones( mapCache ) );
				bReverse = false;
				
			} else if( mode == PriorityMode.LOW_MILESTONE_DEPENDENCY_FIRST ) {
				comp = new Double( job.getProcess().findNumberOfWaitingMilestones( mapCache ) );
				bReverse = true;
			}
			
			// unknown modes contribute nothing
			if( comp != null ) {
				WrappedComparable wc = new WrappedComparable( comp, bReverse );
				cc.add( wc );
			}
		}
		return cc;
	}

	/**
	 * rounds the value to precision places after the decimal
	 * point.
	 */
	private static double round( double dValue, int nPrecision ) {
		// Example: round(1.23456789, 6) scales to 1234567.89, rounds to 1234568 and scales back to
		// 1.234568.
		dValue = dValue * Math.pow( 10, nPrecision );
		dValue = Math.round( dValue );
		dValue = dValue / Math.pow( 10, nPrecision );
		return dValue;
	}
	
	/**
	 * Orders jobs by their compound priority and caches each job's priority for the lifetime of
	 * this comparator, which plan creates anew on every call.
	 */
	private class JobOrder implements Comparator<Job> {

		private Map<Job, Double> jobs;
		private ComputationCache computationCache;
		
		private Map mapCache = new HashMap();
		
		public JobOrder(Map< Job, Double > jobs, ComputationCache cache) {
			this.jobs = jobs;
			this.computationCache = cache;
		}

		public int compare(Job o1, Job o2) {
			CompoundComparable prio1 = getPrio(o1);
			CompoundComparable prio2 = getPrio(o2);
			
			// Negated so that higher priorities sort first.
			return prio1.compareTo(prio2) * -1;
		}
		
		public CompoundComparable getPrio( final Job job ) {
			// The priority is computed once per job and reused, so it reflects the remaining hours
			// as they were in the map passed to the constructor.
			CompoundComparable prio = (CompoundComparable)this.mapCache.get( job );
			if( prio == null ) {
				var remaining = this.jobs.get( job );
				var absolutePriority = job.getAbsolutePriority();
				var strategicPriority = calculatePriority( job, remaining, 
						this.computationCache.getWaitingMilestonesCache() );
				
				// Final tie-break on caption and then hashCode, reversed, so jobs with equal
				// absolute and strategic priority still get a fixed order.
				var fallback = new ReverseComparable( 
						new SimpleCompoundComparable( 
								job.getCaption( false ), new Integer( job.hashCode() ) 
						) 
				);
				
				prio = new SimpleCompoundComparable( 
						absolutePriority, strategicPriority, fallback 
				);
				
				this.mapCache.put( job, prio );
			}
			return prio;
		}
	}

	public static boolean getDevMode() {
		return devMode;
	}

	public static void setDevMode( boolean devMode ) {
		DayPlanImpl.devMode = devMode;
	}
}
