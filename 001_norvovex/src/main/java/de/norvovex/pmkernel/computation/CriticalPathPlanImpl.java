/*
 * Computes, for the jobs and milestones of one project, earliest and latest start and end dates
 * plus free and total buffer in working days. calculate flattens the project, sorts the entities
 * into fixed and plannable sets and hands them to a ProjectPlannerImpl. That planner runs twice
 * with shared caches: once from topStart to fill the earliest dates, once from topEnd to fill the
 * latest dates. Buffers are then derived from those dates through the employee calendars. The
 * getters and debug read the six maps filled by the last calculate call, so calculate must run
 * before any of them.
 */
package de.norvovex.pmkernel.computation;

import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.MultiCache;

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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CriticalPathPlanImpl implements CriticalPathPlan {
	
	/**
	 * Prints day, month, year and weekday name; used only by debug.
	 */
	private static DateFormat logDateFormat = new SimpleDateFormat("dd.MM.yyyy (EE)");

	/**
	 * Each call replaces all six result maps, so results of an earlier call are dropped rather
	 * than merged. Fixed jobs keep their own planning dates as both earliest and latest and get
	 * zero buffer. Plannable jobs and milestones take their dates from the two planner runs,
	 * falling back to topStart or topEnd where the planner has no date.
	 */
	public void calculate( Project project, Date topStart, Date topEnd, ProjectPlanningStrategy strategy, boolean usePassiveEmployees ) {
		
		earliestStarts = new HashMap();
		latestStarts = new HashMap();
		earliestEnds = new HashMap();
		latestEnds = new HashMap();
		freeBufferTimes = new HashMap();
		totalBufferTimes = new HashMap();

// create a list of all employees involved in this project
		
		Set employees = new HashSet();
		
// create a list of all jobs and milestones that still have to be planned
		
		Set plannableJobs = new HashSet();
		
		Set plannableMilestones = new HashSet();
		
// create a list of all jobs that have already been fixed and will be inserted into the schedule
		
		Set fixedMilestones = new HashSet();

		Set fixedJobs = new HashSet();
		
// flatten entity list into a single set
		
		FlatListConfiguration cfg = new FlatListConfiguration();
		cfg.addJobs();
		cfg.addMilestones();
		// Deadlines and the project entries themselves are switched off; whatever else the list
		// holds, the loop below picks out only jobs and milestones and ignores other types.
		cfg.setIncludeDeadlines( false );
		cfg.addProjects();
		cfg.setIncludeProjects( false );
		
		List entities = project.flatten( cfg );
		
// split entities into jobs and milestones, both fixed an unfixed
		
		Iterator iterator = entities.iterator();
		while ( iterator.hasNext() ) {
			
			Entity entity = (Entity)iterator.next();
			
			if ( entity.getEntityType() == EntityType.JOB ) {
				
				Job job = (Job)entity;
				
				if ( job.getFixed() ) {
				
					fixedJobs.add( job );
				
				} else {
				
					plannableJobs.add( job );
				}
				
				// Employees are collected from fixed and plannable jobs alike; the set keeps each
				// employee once.
				employees.add( job.getEmployee() );
			
			} else if ( entity.getEntityType() == EntityType.MILESTONE ) {
			
				Milestone milestone = (Milestone)entity;
				if ( milestone.getFixed() ) {
					
					fixedMilestones.add( entity );
				
				} else {
					
					plannableMilestones.add( entity );
				}
			}
		}
		
// put jobs of employees that have been restricted to this project here as well
		
		if ( strategy.getApplyEmployeeRestrictions() ) {
		
			// With restrictions on, every job of an involved employee that is not plannable here,
			// including jobs outside this project, is treated as fixed, so it occupies that
			// employee's time and gets zero buffer below.
			iterator = employees.iterator();
			while ( iterator.hasNext() ) {
				
				Employee employee = (Employee)iterator.next();
				Set jobs = employee.getJobs();
				
				Iterator jobIterator = jobs.iterator();
				while ( jobIterator.hasNext() ) {
					
					Job job = (Job)jobIterator.next();
					if ( ! plannableJobs.contains( job ) ) {
						
						fixedJobs.add( job );
					}
				}
			}
		}
		
// plan
		
		ProjectPlanner plan = new ProjectPlannerImpl();
		plan.setStrategy( strategy );
		
		Set processes = new HashSet();
		
		iterator = fixedJobs.iterator();
		while ( iterator.hasNext() ) {
			
			Job job = (Job)iterator.next();
			
			plan.addFixedJob( job );
			
			Process process = job.getProcess();
			// The process's planning window is widened to cover the fixed job: begin becomes the
			// earlier of the two begin dates, end the later of the two end dates.
			process.setBeginDatePlanning( DateUtils.getMin( job.getBeginDatePlanning(), process.getBeginDatePlanning() ) );
			process.setEndDatePlanning( DateUtils.getMax( job.getEndDatePlanning(), process.getEndDatePlanning() ) );
			processes.add( process );
			
			// A fixed job cannot move, so its earliest and latest dates coincide and both buffers
			// are zero.
			earliestStarts.put( job, job.getBeginDatePlanning() );
			latestStarts.put( job, job.getBeginDatePlanning() );
			
			earliestEnds.put( job, job.getEndDatePlanning() );
			latestEnds.put( job, job.getEndDatePlanning() );
			
			freeBufferTimes.put( job, new Double( 0 ) );
			totalBufferTimes.put( job, new Double( 0 ) );
		}

		iterator = plannableJobs.iterator();
		while ( iterator.hasNext() ) {
			
			Job job = (Job)iterator.next();
			
			plan.addPlannableJob( job );
			
			Process process = job.getProcess();
			// Processes of plannable jobs are collected as well, but their planning dates are not
			// changed here.
			processes.add( process );
		}
		
		iterator = plannableMilestones.iterator();
		while ( iterator.hasNext() ) {
			
			Milestone milestone = (Milestone)iterator.next();
			plan.addPlannableMilestone( milestone );
		}
		
		iterator = fixedMilestones.iterator();
		while ( iterator.hasNext() ) {
			
			Milestone milestone = (Milestone)iterator.next();
			plan.addFixedMilestone( milestone );
		}
		
// check whether the jobs of each process already have begin and end dates (result is not used)
		
		iterator = processes.iterator();
		while ( iterator.hasNext() ) {
			
			Process process = (Process)iterator.next();
			
			boolean started = false;
			boolean ended = false;
			
			EntityList jobList = process.getJobs();
			
			for ( int index = 0; ( ! started || ! ended ) && index < jobList.size(); index++ ) {
				
				Job job = (Job)jobList.get( index );
				
				if ( job.getBeginDatePlanning() != null ) {
					
					started = true;
				}
				
				if ( job.getEndDatePlanning() != null ) {
					
					ended = true;
				}
			}
		}

		// The same MultiCache and ComputationCache are shared by both planner runs below.
		MultiCache cache = new MultiCache();
		ComputationCache computationCache = new ComputationCache();
		
		// The run anchored at topStart with flag true supplies the earliest dates read in the next
		// two loops.
		plan.calculatePlan( topStart, true, cache, null, computationCache, usePassiveEmployees );
		
		iterator = plannableJobs.iterator();
		while ( iterator.hasNext() ) {
			
			Job job = (Job)iterator.next();
			
			Date date = (Date)plan.getFirst( job );
			// Falling back to topStart gives every plannable job an earliest entry, so the
			// working-day counts later never receive null from this map.
			if ( date == null ) {
				
				date = topStart;
			}
			earliestStarts.put( job, date );
		
			date = (Date)plan.getLast( job );
			if ( date == null ) {
				
				date = topStart;
			}
			earliestEnds.put( job, date );
		}

		iterator = plannableMilestones.iterator();
		while ( iterator.hasNext() ) {
			
			Milestone milestone = (Milestone)iterator.next();
			
			Date date = plan.getMilestoneDate( milestone );
			if ( date == null ) {
				
				date = topStart;
			}
			
			earliestStarts.put( milestone, date );
			earliestEnds.put( milestone, date );
		}
		
		// The second run is anchored at topEnd with flag false; the same planner getters are read
		// again after it, so the earliest dates had to be copied out before this call.
		plan.calculatePlan( topEnd, false, cache, null, computationCache, usePassiveEmployees );
		
		iterator = plannableJobs.iterator();
		while ( iterator.hasNext() ) {
			
			Job job = (Job)iterator.next();
			
			Date date = (Date)plan.getFirst( job );
			if ( date == null ) {
				
				date = topEnd;
			}
			latestStarts.put( job, date );
		
			date = (Date)plan.getLast( job );
			if ( date == null ) {
				
				date = topEnd;
			}
			latestEnds.put( job, date );
		}
		
		iterator = plannableMilestones.iterator();
		while ( iterator.hasNext() ) {
			
			Milestone milestone = (Milestone)iterator.next();
			
			Date date = plan.getMilestoneDate( milestone );
			if ( date == null ) {
				
				date = topEnd;
			}
			
			latestStarts.put( milestone, date );
			latestEnds.put( milestone, date );
		}
		
// calculate buffer
		
// find earliest possible end of the entire project
		
		Date earliestEnd = null;
		// The latest of all earliest ends, fixed jobs and milestones included, serves as the
		// project's earliest end for jobs that have no successors.
		iterator = earliestEnds.values().iterator();
		while ( iterator.hasNext() ) {
			
			Date date = (Date)iterator.next();
			earliestEnd = DateUtils.getMax( earliestEnd, date );
		}
		
		// Buffers are computed only for plannable jobs and, above, fixed jobs; milestones get
		// none, so the buffer getters must only be called for jobs stored by calculate.
		iterator = plannableJobs.iterator();
		while ( iterator.hasNext() ) {
			
			Job job = (Job)iterator.next();
			
			Employee employee = job.getEmployee();
			
			Date fazDate = getEarliestStart( job );
			Date lazDate = getLatestStart( job );
			// Counted in the job's own employee calendar; a negative value means the latest date
			// lies before the earliest.
			double days = getWorkingDays( employee, fazDate, lazDate );
			
			Date fezDate = getEarliestEnd( job );
			Date lezDate = getLatestEnd( job );
			double days2 = getWorkingDays( employee, fezDate, lezDate );
			
			// Total buffer is the larger of start slack and end slack; for example 2 working days
			// between the starts and 3 between the ends give 3.0.
			totalBufferTimes.put( job, new Double( Math.max( days, days2 ) ) );

// free buffer: earliest start of all successors
			
			Set successors = getSuccessors( job );
			Date nextEarliestStart = null;
			
			Iterator iterator2 = successors.iterator();
			while ( iterator2.hasNext() ) {
				
				Entity successor = (Entity)iterator2.next();
				nextEarliestStart = DateUtils.getMin( nextEarliestStart, getEarliestStart( successor ) );
			}
			
			if ( nextEarliestStart == null ) {
				
// calculate from earliest end of entire project
				
				nextEarliestStart = earliestEnd;
			}
			
			// Free buffer is the working days from this job's earliest end to the earliest start
			// among its successors, or to the project's earliest end when none was found.
			double freeDays = getWorkingDays( employee, fezDate, nextEarliestStart );
			
			freeBufferTimes.put( job, new Double( freeDays ) );
		}
	}
	
	/**
	 * Keyed by job or milestone and filled only by calculate; these maps are null until the first
	 * call, so a getter used before it throws NullPointerException.
	 */
	private Map earliestStarts;
	private Map latestStarts;
	private Map earliestEnds;
	private Map latestEnds;
	
	/**
	 * Values are Double working days; only jobs have entries.
	 */
	private Map freeBufferTimes;
	private Map totalBufferTimes;
	
	public Date getEarliestStart( Entity entity ) {
		
		return (Date)earliestStarts.get( entity );
	}
	
	public Date getLatestStart( Entity entity ) {
		
		return (Date)latestStarts.get( entity );
	}
	
	public Date getEarliestEnd( Entity entity ) {
		
		return (Date)earliestEnds.get( entity );
	}
	
	public Date getLatestEnd( Entity entity ) {
		
		return (Date)latestEnds.get( entity );
	}
	
	/**
	 * The stored Double is unboxed on return, so an entity without an entry raises
	 * NullPointerException rather than returning 0.
	 */
	public double getFreeBufferTime( Entity entity ) {
		
		return (Double)freeBufferTimes.get( entity );
	}
	
	public double getTotalBufferTime( Entity entity ) {
		
		return (Double)totalBufferTimes.get( entity );
	}
	
	/**
	 * Sums the working share of each day stepped through from the earlier to the later date and
	 * negates the sum when date2 lies before date1; equal dates give 0.0 because the loop
	 * condition fails at once.
	 */
	private double getWorkingDays( Employee employee, Date date1, Date date2 ) {
		
		boolean negate = date2.before( date1 );
		
		if ( negate ) {
			
			Date tmp = date1;
			date1 = date2;
			date2 = tmp;
		}
		
		Calendar calendar = employee.getCalendar();
		
		double days = 0.0;
		
		Date date = date1;
		
		// Steps one calendar day at a time; the before-check ends the sum once a stepped date
		// reaches date2, even if the iterator has more dates.
		Iterator i = DateUtils.iterator( date1, date2, java.util.Calendar.DAY_OF_MONTH, 1 ); 
		while ( date.before( date2 ) && i.hasNext() ) {
			
			date = (Date)i.next();
			
			DayMode mode = calendar.getDayMode( date );
			// Working time is divided by 100, so a mode worth 100 adds 1.0 day and a mode worth 50
			// adds 0.5.
			days += ( (double)DayMode.getWorkingTime( mode ) ) / 100;
		}
		
		if ( negate ) {
			
			return - days;
		}
		
		return days;
	}
	
	/**
	 * Follows the outgoing timings of the job's process: a target process contributes every one of
	 * its jobs, a target milestone contributes itself, other target types are skipped, and the set
	 * drops duplicates.
	 */
	private Set getSuccessors( Job job ) {
		
		Set result = new HashSet();
		
		Process process = job.getProcess();
		
		EntityList list = process.getOutgoingTimings();
		
		for ( int index = 0; index < list.size(); index++ ) {
			
			ProjectTiming timing = (ProjectTiming)list.get( index );
			Linkable linkable = (Linkable)timing.getTarget();
			
			if ( linkable.getEntityType() == EntityType.PROCESS ) {
				
				Process process2 = (Process)linkable;
				
				EntityList members = process2.getJobs();
				
				for ( int index2 = 0; index2 < members.size(); index2++ ) {
					
					result.add( members.get( index2 ) );
				}
				
			} else if ( linkable.getEntityType() == EntityType.MILESTONE ) {
				
				result.add( linkable );
			}
		}
		
		return result;
	}
	
	/**
	 * Writes one line per job entry, sorted by toString. The columns are earliest start, latest start,
	 * earliest end, latest end, free buffer and total buffer.
	 */
	public String debug() {
		
		StringBuffer buffer = new StringBuffer();
		
// sort jobs by name
		
		SortedMap sortedMap = new TreeMap();
		
		// Keys cover fixed jobs, plannable jobs and milestones; milestones are skipped here.
		Iterator i = earliestStarts.keySet().iterator();
		while ( i.hasNext() ) {
			
			Entity entity = (Entity)i.next();
			if ( entity.getEntityType() != EntityType.JOB ) {
				
				continue;
			}
			Job job = (Job)entity;
			// Jobs with equal toString share one key, so only the last one put appears in the
			// output.
			sortedMap.put( job.toString(), job );
		}
		
		i = sortedMap.values().iterator();
		while ( i.hasNext() ) {

			Job job = (Job)i.next();
			
			buffer.append( job.toString() );
			buffer.append( " faz/saz/fez/sez/fp/gp=" );
			buffer.append( " " + logDateFormat.format( getEarliestStart( job ) ) );
			buffer.append( " " + logDateFormat.format( getLatestStart( job ) ) );
			buffer.append( " " + logDateFormat.format( getEarliestEnd( job ) ) );
			buffer.append( " " + logDateFormat.format( getLatestEnd( job ) ) );
			buffer.append( " " + getFreeBufferTime( job ) );
			buffer.append( " " + getTotalBufferTime( job ) );
			buffer.append( '\n' );
		}
		
		return buffer.toString();
	}

}
