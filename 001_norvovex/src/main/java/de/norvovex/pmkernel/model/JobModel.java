/*
 * Computes a job's scheduling figures from its plannings, time trackings, remaining-time
 * estimations and the employee's calendar: priority, breaks, tracked and remaining time, progress,
 * status, forecast factor, prognosed end and end deviations. The main chain runs
 * findJobEndDeviations → findPrognosedJobEnd → findProgress, and findTrackingForecastFactor
 * reaches findProgress through findRemainingTime. A TimeTrackingCache is threaded through these
 * calls and shared with them. Every cache read and write in it is guarded by a comparison against
 * the TimeTrackingCache.NO_CACHE sentinel, except the tracked-time store in findProgress.
 * Planned-time getters and setters delegate to the project plannings.
 */
package de.norvovex.pmkernel.model;

import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.SimpleCompoundComparable;
import com.infodesire.v20.util.TimePeriods;

import de.norvovex.pmkernel.Calendar;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.JobStatus;
import de.norvovex.pmkernel.PrognosedJobEnd;
import de.norvovex.pmkernel.Progress;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectPlanning;
import de.norvovex.pmkernel.TimeAccountingSystem;
import de.norvovex.pmkernel.TimeTracking;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.data.JobData;
import de.norvovex.pmkernel.info.JobEndDeviations;
import de.norvovex.pmkernel.info.PrognosedJobEndImpl;
import de.norvovex.pmkernel.info.ProgressImpl;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.pmkernel.util.TimeTrackingUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;

import org.apache.log4j.Logger;

/**
 * A job to be performed by an employee, optionally as part of a project.
 */
public abstract class JobModel extends JobData implements Container {
    
    // logging //////////////////////////////////////////////////////////////////

    private static Logger logger = Logger.getLogger( "bsm" );

    // event notification ///////////////////////////////////////////////////////

    public void notifyAdd( EntityList list, int pos, Entity entity ) {
	// processing when other entities are added to this entity
    }


    public void notifyRemove( EntityList list, int pos, Entity entity ) {
	// processing when the entity has been removed from this container
    }
    
    /**
     * A job counts as closed exactly when it has a closing date.
     */
    public boolean isClosed() {
        return getClosed() != null;
    }

    /**
     * Performs domain logic validation.
     */

    public DocumentValidity checkValid() {
        return null;
    }
    
    public double findRemainingTime( Date today, TimeTrackingCache cache ) {
        // The result is never negative, because findProgress clamps time to completion at zero.
        return findProgress( today, cache ).getTimeToCompletion();
    }
    
    public Comparable getAbsolutePriority() {
        // The result orders first by the project's priority and then by the job's own priority.
        // Without a project, the job priority fills both slots, so standalone jobs compare by
        // their own priority alone.
        Comparable result;
        Comparable prio = getPriority();
        Project project = getProject();
        if( project != null )
            result = project.getPriority();
        else
            result = prio;
        return new SimpleCompoundComparable( result, prio );
    }
    
    public double getPlannedTime() {
        // All four planned-time accessors forward to the project plannings. The dated variants
        // pass the computation cache along.
        return getProjectPlannings().getPlannedTime();
    }
    
    public void setPlannedTime( double time ) {
        getProjectPlannings().setPlannedTime( time );
    }
    
    public double getPlannedTime( Date start, Date end, ComputationCache cache ) {
        return getProjectPlannings().getPlannedTime( start, end, cache );
    }
    
    public void setPlannedTime( Date start, Date end, double time, ComputationCache cache ) {
        getProjectPlannings().setPlannedTime( start, end, time, cache );
    }
    
    /**
     * Returns breaks from the job planning, i.e. those days the
     * operator for this job cannot work on the job.
     */
    
    public TimePeriods getBreaks() {
        
        // Collects each planning widened by one day on each side, then inverts the collection. A
        // planning from the 10th to the 12th is added as the 9th to the 13th.
        TimePeriods result = new TimePeriods();
        SortedSet plannings = getProjectPlannings().getPlannings();
        Iterator i = plannings.iterator();
        while( i.hasNext() ) {
            ProjectPlanning planning = (ProjectPlanning)i.next();
            // field 5: day
            DateTime start = new DateTime( planning.getStart() );
            start.add( 5, -1 );
            DateTime end = new DateTime( planning.getEnd() );
            end.add( 5, 1 );
            result.add( start, end );
        }
        // Without plannings, the planning window from begin to end date is used. If the estimated
        // time is also zero, that window is returned uninverted.
        if( result.size() == 0 ) {
            result.add( getBeginDatePlanning(), getEndDatePlanning() );
            if( getEstimatedTime() == 0 )
                return result;
        }
        return result.invert();
    }
    
    /**
     * Returns tracked time for this job.
     */
    
    public double findTrackedTime() {
        return getActualTime();
    }
    
    /**
     * Finds tracked time in a given period.
     */
    
    public double findTrackedTime( Date start, Date end, TimeTrackingCache cache ) {
        // With no period bounds the stored actual time is returned directly, and the cache is
        // neither read nor written.
        if( start == null && end == null )
            return getActualTime();
        Double result;
        // The cache is consulted per job, and a hit returns before the trackings are summed.
        if( cache != TimeTrackingCache.NO_CACHE ) {
            result = cache.getTrackedTime( this );
            if( result != null )
                return result.doubleValue();
        }
        // Sums the durations of the trackings found between start and end. The sum is cached
        // unless the sentinel NO_CACHE was passed.
        double time = TimeTrackingUtils.sumTime( findTimeTrackings( start, end ) );
        result = new Double( time );
        if( cache != TimeTrackingCache.NO_CACHE )
            cache.putTrackedTime( this, result.doubleValue() );
        return time;
    }
    
    public double findTrackingForecastFactor( Date today,
        TimeAccountingSystem calendar, ComputationCache cache, 
        boolean considerAbsences, TimeTrackingCache timeTrackingCache )
    {
        // Jobs in a project whose active state is set to anything other than Active, Passive, Open
        // or Advance get factor 0. A null state or no project passes through.
        Project p = this.getProject();
        if( p != null ) {
            String active = p.getActive();
            if( active != null ) {
                if( 
                    !active.equals( "Active" ) &&
                    !active.equals( "Passive" ) &&
                    !active.equals( "Open" ) &&
                    !active.equals( "Advance" )
                ) 
                {
                    return 0;
                }
            }
        }
        
        // Counting starts no earlier than the planned begin date, so a job not yet started is
        // measured over its whole planned window.
        today = DateUtils.getMax( today, getBeginDatePlanning() );
        // Returns remaining hours divided by available working hours up to the planned end. For
        // example, 20 remaining hours over 40 available hours give 0.5.
        double remainingTime = this.findRemainingTime( today, timeTrackingCache );
        Employee employee = getEmployee();
        DateList workingTimes = employee.findPlannedWorkingTimes( today, this.getEndDatePlanning(), cache );
        double workingHours = 
            CollectionUtils.sumDouble( workingTimes.values() );
        if( considerAbsences ) {
            // The absences stored in the cache for this employee are reused. If they do not cover
            // today through the planned end, they are fetched again over the union of both ranges
            // and stored back.
            DateList absences = cache.getAbsences( employee );
            if( absences == null ) {
                absences = employee.findAbsences( today, this.getEndDatePlanning() );
                cache.putAbsences( employee, absences );
            }
            Date employeeTimesStart = DateUtils.getMin( today, absences.getStart() );
            Date employeeTimesEnd = DateUtils.getMax( this.getEndDatePlanning(), absences.getEnd() );
            if( !absences.includes( today, this.getEndDatePlanning() ) ) {
                absences = employee.findAbsences( employeeTimesStart, employeeTimesEnd );
                cache.putAbsences( employee, absences );
            }
            // Cuts the absence list down to exactly today through the planned end, so absences
            // outside the window are not subtracted.
            if( 
                !today.equals( absences.getStart() ) || 
                !this.getEndDatePlanning().equals( absences.getEnd() ) 
            ) {
                absences = absences.getAll( today, this.getEndDatePlanning() );
            }
            Iterator i = absences.values().iterator();
            while( i.hasNext() ) {
                WorkingTime workingTime = (WorkingTime)i.next();
                workingHours -= workingTime.getDuration();
            }
            // Each day with positive planned time also loses that day's holiday hours, as reported
            // by the employee for the given calendar.
            i = workingTimes.keySet().iterator();
            while( i.hasNext() ) {
                Date date = (Date)i.next();
                Double plannedTime = (Double)workingTimes.get( date );
                if( plannedTime.doubleValue() > 0 ) {
                    double daylyHoliday = employee.findDailyHoliday( date, calendar, cache );
                    workingHours -= daylyHoliday;
                }
            }
        }
        // Returning 0 when absences and holidays consume all working hours avoids dividing by zero
        // or by a negative number.
        if( workingHours <= 0 )
            return 0;
        return remainingTime / workingHours;
    }

    public JobStatus getStatus( Date date ) {
        // Closed jobs are judged by their closing date, and open jobs by the given date. Both are
        // compared against the planned end. Tracked time above zero marks an open job as in
        // process rather than planned. For example, a job closed a day after its planned end is
        // FINISHED_LATE.
        JobStatus result = JobStatus.PLANNED;
        
        if( isClosed() ) {
            if( getClosed().after( getEndDatePlanning() ) )
                result = JobStatus.FINISHED_LATE;
            else
                result = JobStatus.FINISHED;
        } else if( getActualTime() > 0 ) {
            if( date.after( getEndDatePlanning() ) )
                result = JobStatus.IN_PROCESS_LATE;
            else
                result = JobStatus.IN_PROCESS;
        } else {
            if( date.after( getEndDatePlanning() ) )
                result = JobStatus.PLANNED_LATE;
            else
                result = JobStatus.PLANNED;
        }
        
        return result;
    }
    
    public Progress findProgress(
        Date today, TimeTrackingCache timeTrackingCache ) 
    {
        // When an estimation exists, remaining time is that estimate minus the hours tracked after
        // it. For example, 10 h estimated on Monday with 3 h tracked Tuesday to today gives 7 h.
        TimeTracking lastEstimation = findLastEstimation( today, timeTrackingCache );
        double timeToCompletion = 0;
        double state = 0;
        if( lastEstimation != null ) {
            Double actualTime = null;
            if( timeTrackingCache != TimeTrackingCache.NO_CACHE )
                actualTime = timeTrackingCache.getTimeAfterLastEstimation( this );
            if( actualTime == null ) {

                DateTime dt = new DateTime( lastEstimation.getDate() );
                // Trackings start the day after the estimation date, so hours logged on the
                // estimation day itself are not subtracted from the estimate.
                dt.add( 5, 1 );
                EntityList entries = findTimeTrackings( dt.getTime(), today );
                actualTime = new Double( TimeTrackingUtils.sumTime( entries ) );
                if( timeTrackingCache != TimeTrackingCache.NO_CACHE )
                    timeTrackingCache.putTimeAfterLastEstimation( this, actualTime.doubleValue() );
            }
                
            timeToCompletion = lastEstimation.getEstimatedRemainingTime( timeTrackingCache ) - actualTime;
            // The stored state is used only when the estimation is from today and carries a state.
            // Otherwise the state is derived from the computed time to completion.
            if(
                !lastEstimation.getDate().equals( today ) ||
                !lastEstimation.getHasState()
            ) 
            {
                state = JobUtils.calculateStateFromTimeToCompletion( this, today, timeToCompletion, timeTrackingCache );
            }
            else {
                // The stored state is a percentage, so 40 becomes 0.4.
                state = lastEstimation.getState() / 100d;
            }
        } else {
            Double trackedTime = null;
            
            if( timeTrackingCache != TimeTrackingCache.NO_CACHE )
                trackedTime = timeTrackingCache.getTrackedTime( this );
                
            if( trackedTime == null ) {
                // Without an estimation, all trackings up to today are subtracted from the job's
                // estimated time.
                EntityList entries = findTimeTrackings( null, today );
                trackedTime = new Double( TimeTrackingUtils.sumTime( entries ) );
                timeTrackingCache.putTrackedTime( this, trackedTime );
            }
            timeToCompletion = getEstimatedTime() - trackedTime;
            state = JobUtils.calculateStateFromTimeToCompletion( this, today, timeToCompletion, timeTrackingCache );
        }
        // Overrun, where tracked time exceeds the estimate, is reported as zero remaining time,
        // not as a negative value.
        if( timeToCompletion < 0 )
            timeToCompletion = 0;
        return new ProgressImpl( new Double( state ), new Double( timeToCompletion ) );
    }
    
    /**
     * Prognoses end date for this job:<ul>
     * <li>if job is closed - closing date</li>
     * <li>calculates earliest end and planned end date</li>
     * <li>uses time tracking and estimation</li>
     * </ul>    
     */
    
    public PrognosedJobEnd findPrognosedJobEnd( Date date, TimeTrackingCache timeTrackingCache ) {
        // For a closed job, both prognosed ends are the closing date. Otherwise the earliest end
        // comes from remaining work against the calendar, and the planned end from tracked
        // velocity or idle days.
        PrognosedJobEnd result = new PrognosedJobEndImpl();
        
        String description = getDescription();      
        Date jobClosed = this.getClosed();
        if( jobClosed != null ) {
            result.setEarliestJobEnd( jobClosed );
            result.setPlannedJobEnd( jobClosed );
            return result;
        }
        Progress progress = findProgress( date, timeTrackingCache );
        double remainingTime = progress.getTimeToCompletion();
        Employee employee = this.getEmployee();
        Calendar calendar = employee.getCalendar();
        double ttc = remainingTime;
        // The walk starts at the current time, not at the date argument. Each day's planned hours
        // are subtracted, and the day on which the remainder reaches zero or below is the earliest
        // end. For example, 20 h at 8 h/day gives 12, then 4, then −4, so the earliest end is two
        // days ahead.
        DateTime dt = new DateTime();
        while( ttc > 0 ) {
            double workTimeThisDay = calendar.findPlannedWorkingTime( dt.getTime() );
            ttc -= workTimeThisDay;
            if( ttc > 0 )
                dt.add( 5, 1 );
        }
        
        result.setEarliestJobEnd( dt.getTime() );
                
        Date beginDatePlanned = this.getBeginDatePlanning();
        double workingHours = calendar.getWorkingHoursDay();
        // A calendar without positive daily hours falls back to 8 hours per day for converting
        // hours into workdays.
        if( workingHours <= 0 )
            workingHours = 8;
            
        Date now = new DateTime().getTime();
        DateList workTimes = calendar.findPlannedWorkingTimes( beginDatePlanned, now );
        // Planned working hours from the planned begin date up to now, expressed in workdays. For
        // example, 40 h at 8 h/day is 5 days.
        double workDaysSpent =
            workTimes.sum( beginDatePlanned, now ) /
            workingHours;
        
        double actualTime = findTrackedTime();
        // With tracked time, velocity is tracked hours per workday spent, and the remaining hours
        // divided by it are rounded up to whole days from now. For example, 10 h over 5 days is 2
        // h/day, so 7 h remaining gives 3.5, rounded up to 4 days.
        if( actualTime > 0 ) {
            double progressPerDay = 0;
            if( workDaysSpent > 0 ) {
                progressPerDay = actualTime / workDaysSpent;
                double futureDays = remainingTime / progressPerDay;
                int intDays = new Value( futureDays ).intValue();
                if( futureDays - intDays > 0 )
                    intDays ++;
                DateTime dttemp = new DateTime();
                dttemp.add( 5, intDays );
                result.setPlannedJobEnd( dttemp.getTime() );
            }
            else {
                // With no workdays spent yet, velocity cannot be computed, so the planned end
                // equals the earliest end.
                result.setPlannedJobEnd( result.getEarliestJobEnd() );
            }
        }
        else {
            // With no tracked time at all, each day since the planned begin with positive planned
            // hours counts as idle. The planned end date is pushed back by that many calendar
            // days.
            int idleWorkDays = 0;
            Number tod;
            Iterator i;
            i = workTimes.values().iterator();
            while( i.hasNext() ) {
                tod = (Number)i.next();
                if( tod != null && tod.doubleValue() > 0 )
                    idleWorkDays ++;
            }
            DateTime plannedEnd = new DateTime( getEndDatePlanning() );
            plannedEnd.add( 5, idleWorkDays );
            result.setPlannedJobEnd( plannedEnd.getTime() );
        }
        
        return result;
    }
    
    /**
     * Calculates deviations in percent compared to planned duration.
     */
    
    public JobEndDeviations findJobEndDeviations( 
        Date date, TimeTrackingCache timeTrackingCache ) 
    {
        // Each deviation is the span from the planned begin to the prognosed end, divided by the
        // planned span from begin to end, expressed as a percentage. For example, a 12-day
        // prognosis against a 10-day plan gives 120. A non-positive planned span leaves both
        // deviations at 100.
        JobEndDeviations result = new JobEndDeviations();
        PrognosedJobEnd prognosedJobEnd = findPrognosedJobEnd( date, timeTrackingCache );
        Date prognosedEarliest = prognosedJobEnd.getEarliestJobEnd();
        Date prognosedPlanned = prognosedJobEnd.getPlannedJobEnd();
        Date begin = this.getBeginDatePlanning();
        Date planned = this.getEndDatePlanning();
        long beginToPlanned = planned.getTime() - begin.getTime();
        long beginToPrognosedEarliest = prognosedEarliest.getTime() - begin.getTime();
        long beginToPrognosedPlanned = prognosedPlanned.getTime() - begin.getTime();
        double earliestDeviationFactor = 1d;
        double plannedDeviationFactor = 1d;
        if( beginToPlanned > 0 ) {
            earliestDeviationFactor = 1d * beginToPrognosedEarliest / (beginToPlanned * 1d);
            plannedDeviationFactor = 1d * beginToPrognosedPlanned / (beginToPlanned * 1d);
        }
        result.setEarliestDeviation( earliestDeviationFactor * 100d );
        result.setPlannedDeviation( plannedDeviationFactor * 100d );
        result.setEarliestEnd( prognosedEarliest );
        result.setPlannedEnd( prognosedPlanned );
        return result;
    }

}
