/*
 * Holds the critical-path figures for one project: earliest and latest start and end per job and
 * milestone, plus total and free buffer per job. calculate splits the flattened project into fixed
 * and plannable jobs and milestones and hands them to a ProjectPlannerImpl. It then runs the
 * planner twice on the same instance: forward from dateStart to fill the earliest maps, and
 * backward from dateEnd to fill the latest maps. Buffers are derived last from those four maps,
 * counted in employee working days. The getters only read the maps, so calculate must run first.
 */
package de.norvovex.pmkernel.computation;

import com.infodesire.v20.util.ComparableUtils;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.MultiCache;
import com.infodesire.v20.util.collections.StrictHashMap;
import com.infodesire.v20.util.collections.StrictMap;
import com.infodesire.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.Calendar;
import de.norvovex.pmkernel.CriticalPathPlan;
import de.norvovex.pmkernel.DayMode;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.FlatListConfiguration;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Linkable;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Process;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectPlanner;
import de.norvovex.pmkernel.ProjectPlanningStrategy;
import de.norvovex.pmkernel.ProjectTiming;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.EntityUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CriticalPathPlanImpl implements CriticalPathPlan {
	
		/**
		 * Keyed by jobs and milestones; all maps are null until calculate runs and are replaced on
		 * every call.
		 */
		private StrictMap< Entity, PersonDayTime > earliestStarts;
		private StrictMap< Entity, PersonDayTime > latestStarts;
		private StrictMap< Entity, PersonDayTime > earliestEnds;
		private StrictMap< Entity, PersonDayTime > latestEnds;
		/**
		 * Buffers are in working days of the job's employee, as returned by getWorkingDays; fixed
		 * jobs always get 0.
		 */
		private StrictMap< Job, Double > freeBufferTimes;
		private StrictMap< Job, Double > totalBufferTimes;
		
		
	public CriticalPathPlanImpl() {
		super();
	}
	
	public void calculate( 
			Project project, Date dateStart, Date dateEnd, 
			ProjectPlanningStrategy strategy, boolean bPlanPassiveEmps, double hoursPerDay ) {
		
		// Fallback times for entities the planner leaves undated: person time 0 is the very start
		// of dateStart and 1 the very end of dateEnd, matching how getWorkingDays reads
		// getPersonTime as a share of the day.
		final PersonDayTime pdtStart = new PersonDayTime( dateStart, 0. );
		final PersonDayTime pdtEnd = new PersonDayTime( dateEnd, 1. );
		
		this.earliestStarts = new StrictHashMap< Entity, PersonDayTime >();
		this.latestStarts = new StrictHashMap< Entity, PersonDayTime >();
		this.earliestEnds = new StrictHashMap< Entity, PersonDayTime >();
		this.latestEnds = new StrictHashMap< Entity, PersonDayTime >();
		this.freeBufferTimes = new StrictHashMap< Job, Double >();
		this.totalBufferTimes = new StrictHashMap< Job, Double >();
		
		Set< Employee > relevantEmployees = new HashSet< Employee >();
		
		Set< Job > plannableJobs = new HashSet< Job >();
		Set< Milestone > plannableMilestones = new HashSet< Milestone >();
		Set< Milestone > fixedMilestones = new HashSet< Milestone >();
		
		Set< Job > fixedJobs = new HashSet< Job >();;
		
		// Only jobs and milestones are acted on by the loop below; any other entity type the
		// flattening yields is skipped.
		FlatListConfiguration cfgFlatList = new FlatListConfiguration();
		cfgFlatList.addJobs();
		cfgFlatList.addMilestones();
		cfgFlatList.setIncludeDeadlines( false );
		cfgFlatList.addProjects();
		cfgFlatList.setIncludeProjects( false );
		
		List entityList = project.flatten( cfgFlatList );
		Iterator iterEntities = entityList.iterator();
		while( iterEntities.hasNext() ) {
			Entity entity = (Entity)iterEntities.next();
			if( entity.getEntityType() == EntityType.JOB ) {
				Job job = (Job)entity;
				// A fixed job takes all four timepoints from itself and zero buffers; none of the
				// later passes overwrite these entries.
				if( job.getFixed() ) {
					fixedJobs.add( job );
					
					this.earliestStarts.put( job, job.getStartTimepoint() );
					this.latestStarts.put( job, job.getStartTimepoint() );
					this.earliestEnds.put( job, job.getEndTimepoint() );
					this.latestEnds.put( job, job.getEndTimepoint() );
					this.freeBufferTimes.put( job, new Double( 0. ) );
					this.totalBufferTimes.put( job, new Double( 0. ) );
				} else {
					plannableJobs.add( job );
				}
				// Employees are collected for fixed and plannable jobs alike, since both feed the
				// restriction step below.
				relevantEmployees.add( job.getEmployee() );
			} else if( entity.getEntityType() == EntityType.MILESTONE ) {
				final Milestone milestone = (Milestone)entity;
				if( milestone.getFixed() )
					fixedMilestones.add( milestone );
				else
					plannableMilestones.add( milestone );
			}
		}
		
		// With restrictions on, every other job of a relevant employee that is not plannable here
		// is handed to the planner as fixed, even one outside this project. Such jobs get no
		// entries in the result maps.
		if( strategy.getApplyEmployeeRestrictions() ) {
			final Iterator iterEmployees = relevantEmployees.iterator();
			while( iterEmployees.hasNext() ) {
				final Employee employee = (Employee)iterEmployees.next();
				final Set jobs = employee.getJobs();
				final Iterator iterJobs = jobs.iterator();
				while( iterJobs.hasNext() ) {
					final Job job = (Job)iterJobs.next();
					if( ! plannableJobs.contains( job ) )
						fixedJobs.add( job );
				}
			}
		}
		
		ProjectPlanner plan = new ProjectPlannerImpl( hoursPerDay );
		plan.setStrategy( strategy );
		
		Set< Process > processes = new HashSet< Process >();
		
		{
			// Each fixed job widens its process's planning window: begin becomes the earlier of
			// the job's and the process's begin, end the later.
			final Iterator iterFixedJobs = fixedJobs.iterator();
			while( iterFixedJobs.hasNext() ) {
				final Job job = (Job)iterFixedJobs.next();
				plan.addFixedJob( job );
				final Process process = job.getProcess();
				process.setBeginDatePlanning( DateUtils.getMin( job.getBeginDatePlanning(), 
						process.getBeginDatePlanning() ) );
				process.setEndDatePlanning( DateUtils.getMax( job.getEndDatePlanning(), 
						process.getEndDatePlanning() ) );
				processes.add( process );
			}
		}
		{
			final Iterator iterPlannableJobs = plannableJobs.iterator();
			while( iterPlannableJobs.hasNext() ) {
				final Job job = (Job)iterPlannableJobs.next();
				plan.addPlannableJob( job );
				processes.add( job.getProcess() );
			}
		}
		{
			final Iterator iterPlannableMilestones = plannableMilestones.iterator();
			while( iterPlannableMilestones.hasNext() ) plan.addPlannableMilestone( 
					(Milestone)iterPlannableMilestones.next() );
		}
		{
			final Iterator iterFixedMilestones = fixedMilestones.iterator();
			while( iterFixedMilestones.hasNext() ) plan.addFixedMilestone( 
					(Milestone)iterFixedMilestones.next() );
		}
		
		final Iterator iterProcesses = processes.iterator();
		while( iterProcesses.hasNext() ) {
			final Process process = (Process)iterProcesses.next();
			boolean bHasStart = false;
			boolean bHasEnd = false;
			final EntityList jobs = process.getJobs();
			for( int i = 0; i < jobs.size(); i++ ) {
				if( bHasStart && bHasEnd )
					break;
				final Job job = (Job)jobs.getEntity( i );
				if( job.getBeginDatePlanning() != null )
					bHasStart = true;
				if( job.getEndDatePlanning() != null )
					bHasEnd = true;
			}
		}
		
		// One MultiCache is shared by the forward and the backward pass.
		final MultiCache cch = new MultiCache();
		
		final ComputationCache cache = ComputationCache.getInstance( 
				EntityUtils.getApplication( project ) );
		
		// EARLIEST START/END DATE
		plan.calculatePlan( dateStart, true, cch, null, cache, bPlanPassiveEmps );
		
		// Forward-pass results are read before the next calculatePlan call on the same planner; an
		// undated job falls back to the very start of dateStart.
		final Iterator iterPlannableJobs = plannableJobs.iterator();
		while( iterPlannableJobs.hasNext() ) {
			final Job job = (Job)iterPlannableJobs.next();
			PersonDayTime pdt = plan.getFirst( job );
			if( pdt == null )
				pdt = pdtStart;
			this.earliestStarts.put( job, pdt );
			pdt = plan.getLast( job );
			if( pdt == null )
				pdt = pdtStart;
			this.earliestEnds.put( job, pdt );
		}
		
		final Iterator iterPlannableMilestones = plannableMilestones.iterator();
		while( iterPlannableMilestones.hasNext() ) {
			final Milestone milestone = (Milestone)iterPlannableMilestones.next();
			PersonDayTime pdt = plan.getMilestoneDate( milestone );
			if( pdt == null )
				pdt = pdtStart;
			this.earliestStarts.put( milestone, pdt );
			this.earliestEnds.put( milestone, pdt );
		}
		
		// A fixed milestone gets all four values from its forward-pass date; the backward pass
		// below does not revisit fixed milestones.
		final Iterator iterFixedMilestones2 = fixedMilestones.iterator();
		while( iterFixedMilestones2.hasNext() ) {
			final Milestone milestone = (Milestone)iterFixedMilestones2.next();
			PersonDayTime pdt = plan.getMilestoneDate( milestone );
			if( pdt == null )
				pdt = pdtStart;
			this.earliestStarts.put( milestone, pdt );
			this.latestStarts.put( milestone, pdt );
			this.earliestEnds.put( milestone, pdt );
			this.latestEnds.put( milestone, pdt );
		}
		
		// LATEST START/END DATE
		plan.calculatePlan( dateEnd, false, cch, null, cache, bPlanPassiveEmps );
		
		// Backward-pass results; an undated job or milestone falls back to the very end of
		// dateEnd.
		final Iterator iterPlannableJobs2 = plannableJobs.iterator();
		while( iterPlannableJobs2.hasNext() ) {
			final Job job = (Job)iterPlannableJobs2.next();
			PersonDayTime pdt = plan.getFirst( job );
			if( pdt == null )
				pdt = pdtEnd;
			this.latestStarts.put( job, pdt );
			pdt = plan.getLast( job );
			if( pdt == null )
				pdt = pdtEnd;
			this.latestEnds.put( job, pdt );
		}
		
		final Iterator iterPlannableMilestones2 = plannableMilestones.iterator();
		while( iterPlannableMilestones2.hasNext() ) {
			final Milestone milestone = (Milestone)iterPlannableMilestones2.next();
			PersonDayTime pdt = plan.getMilestoneDate( milestone );
			if( pdt == null )
				pdt = pdtEnd;
			this.latestStarts.put( milestone, pdt );
			this.latestEnds.put( milestone, pdt );
		}
		
		
		
		// Total and Free Buffer Times
		PersonDayTime latestEnd = null;
		// latestEnd is the maximum of all earliest ends, fixed entities included, and serves as
		// the successor date for a job with no successors.
		final Iterator iterEnds = this.earliestEnds.values().iterator();
		while( iterEnds.hasNext() ) {
			final PersonDayTime pdtEnd2 = (PersonDayTime)iterEnds.next();
			latestEnd = (PersonDayTime)ComparableUtils.getMax( latestEnd, pdtEnd2 );
		}
		final Iterator iterJobs2 = plannableJobs.iterator();
		while( iterJobs2.hasNext() ) {
			final Job job = (Job)iterJobs2.next();
			final Employee employee = job.getEmployee();
			
			final PersonDayTime pdtEarliestStart = getEarliestStart( job );
			final PersonDayTime pdtLatestStart = getLatestStart( job );
			// Total buffer is the larger of the start slack and the end slack, e.g. 1.5 working
			// days at the start and 2.0 at the end give 2.0. It comes out negative when the latest
			// date lies before the earliest.
			final double dStart = this.getWorkingDays( employee, pdtEarliestStart, pdtLatestStart );
			final PersonDayTime pdtEarliestEnd = getEarliestEnd( job );
			final PersonDayTime pdtLatestEnd = getLatestEnd( job );
			final double dEnd = this.getWorkingDays( employee, pdtEarliestEnd, pdtLatestEnd );
			this.totalBufferTimes.put( job, new Double( Math.max( dStart, dEnd ) ) );
			
			// Free buffer runs from this job's earliest end to the earliest start among its
			// successors.
			final Set successors = getSuccessors( job );
			PersonDayTime pdtEarliestSuccessor = null;
			final Iterator iterSuccessors = successors.iterator();
			while( iterSuccessors.hasNext() ) {
				final Entity successor = (Entity)iterSuccessors.next();
				pdtEarliestSuccessor = (PersonDayTime)ComparableUtils.getMin( 
						pdtEarliestSuccessor, getEarliestStart( successor ) );
			}
			if( pdtEarliestSuccessor == null )
				pdtEarliestSuccessor = latestEnd;
			
			// A job with no successors measures its free buffer to latestEnd instead.
			final double fb = this.getWorkingDays( employee, pdtEarliestEnd, pdtEarliestSuccessor );
			this.freeBufferTimes.put( job, new Double( fb ) );
		}
		
	}
	
	/**
	 * Plain lookups into the maps filled by calculate.
	 */
	public PersonDayTime getEarliestStart( Entity entity ) {
		return this.earliestStarts.get( entity );
	}
	
	public PersonDayTime getLatestStart( Entity entity ) {
		return this.latestStarts.get( entity );
	}
	
	public PersonDayTime getEarliestEnd( Entity entity ) {
		return this.earliestEnds.get( entity );
	}
	
	public PersonDayTime getLatestEnd( Entity entity ) {
		return this.latestEnds.get( entity );
	}
	
	public double getFreeBufferTime( Job entity ) {
		return this.freeBufferTimes.get( entity ).doubleValue();
	}
	
	public double getTotalBufferTime( Job entity ) {
		return this.totalBufferTimes.get( entity ).doubleValue();
	}
	
	/**
	 * Counts working days between two person-day times using the employee's calendar. Each date
	 * yielded by the iterator adds the working share of its DayMode divided by 100, cut down on
	 * the first and last day by the person time. The order is normalised first and the sign
	 * restored at the end.
	 */
	private double getWorkingDays( 
			Employee employee, PersonDayTime start, PersonDayTime end ) {
		
		// If end is before start, the two are swapped and the result negated, so reversed input
		// gives a negative count of the same size.
		boolean bNegative = end.before( start );
		if( bNegative ) {
			PersonDayTime temp = start;
			start = end;
			end = temp;
		}
		final Calendar cal = employee.getCalendar();
		
		double dReturn = 0.;
		Date date = start.getDay();
		Iterator iterDays = DateUtils.iterator( start.getDay(), end.getDay(), 
			5, 1 );
		while( iterDays.hasNext() ) {
			date = (Date)iterDays.next();
			
			DayMode dayMode = cal.getDayMode( date );
			double dPctWorking = DayMode.getWorkingTime( dayMode ) / 100.;
			
			// On the start day only the part after start's person time counts, and on the end day
			// only the part before end's. A date that is both keeps the difference: a full working
			// day from 0.25 to 0.75 gives 0.5, and a 50% day from 0.2 to 0.6 gives 0.2.
			if( start == null || ! date.equals( start.getDay() ) ) {
				if( end == null || ! date.equals( end.getDay() ) ) {
					// full day
				} else {
					dPctWorking *= end.getPersonTime();
				}
			} else {
				if( end == null || ! date.equals( end.getDay() ) ) {
					dPctWorking *= ( 1. - start.getPersonTime() );
				} else {
					dPctWorking *= ( end.getPersonTime() - start.getPersonTime() );
				}
			}
			
			dReturn += dPctWorking;
		}
		
		if( bNegative )
			dReturn = -dReturn;
		
		return dReturn;
	}
	
	/**
	 * Successors come from the outgoing timings of the job's process: a process target contributes
	 * all its jobs, a milestone target the milestone itself, and other target types nothing. The
	 * set drops duplicates when several timings reach the same entity.
	 */
	private Set getSuccessors( Job job ) {
		Set set = new HashSet();
		final Process process = job.getProcess();
		final EntityList timings = process.getOutgoingTimings();
		for( int j = 0; j < timings.size(); j++ ) {
			final ProjectTiming timing = (ProjectTiming)timings.getEntity( j );
			final Linkable targetLinkable = timing.getTarget();
			if( targetLinkable.getEntityType() == EntityType.PROCESS ) {
				final Process target = (Process)targetLinkable;
				final EntityList targetJobs = target.getJobs();
				for( int k = 0; k < targetJobs.size(); k++ ) {
					final Entity targetJob = targetJobs.getEntity( k );
					set.add( targetJob );
				}
			} else if( targetLinkable.getEntityType() == EntityType.MILESTONE ) {
				set.add( targetLinkable );
			}
		}
		return set;
	}
	
	/**
	 * One line per job entry, sorted by toString, giving earliest start, latest start, earliest end,
	 * latest end, free buffer and total buffer. Entries with the same toString collapse into one
	 * line.
	 */
	public String debug() {
		final StringBuffer sb = new StringBuffer();
		final SortedMap smAll = new TreeMap();
		// Keys of earliestStarts include fixed and plannable jobs, both of which also have buffer
		// entries; milestones are skipped.
		Iterator iter = this.earliestStarts.keySet().iterator();
		while( iter.hasNext() ) {
			final Entity entity = (Entity)iter.next();
			if( entity.getEntityType() != EntityType.JOB ) {
				continue;
			}
			final Job job = (Job)entity;
			smAll.put( job.toString(), job );
		}
		iter = smAll.values().iterator();
		while( iter.hasNext() ) {
			final Job job = (Job)iter.next();
			sb.append( job.toString() );
			sb.append( " faz/saz/fez/sez/fp/gp=" );
			sb.append( " " + this.getEarliestStart( job ) );
			sb.append( " " + this.getLatestStart( job ) );
			sb.append( " " + this.getEarliestEnd( job ) );
			sb.append( " " + this.getLatestEnd( job ) );
			sb.append( " " + this.getFreeBufferTime( job ) );
			sb.append( " " + this.getTotalBufferTime( job ) );
			sb.append( '\n' );
		}
		return sb.toString();
	}
	
}
