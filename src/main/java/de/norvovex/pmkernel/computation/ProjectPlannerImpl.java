/*
 * Schedules project work day by day. Fixed jobs, freely placeable jobs and milestones are
 * collected through the add methods, and calculatePlan then walks single dates forward or backward
 * from a start date. It records hours per job per day in plan, and start and finish points in
 * started and finished. Each day, fixed jobs first take a share of each employee's day in
 * proportion to that day's planned working time. The rest goes to plannable jobs through a
 * DayPlan, but only once getStartTime finds their timing predecessors far enough along; milestones
 * are placed the same way. The strategy must be set before calculatePlan, and the getters read the
 * state the last calculatePlan left.
 */
package de.norvovex.pmkernel.computation;

import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.log.Log;
import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.util.ComparableUtils;
import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.MathUtils;
import com.infodesire.v20.util.MultiCache;
import com.infodesire.v20.util.StringList;
import com.infodesire.v20.util.collections.StrictHashMap;
import com.infodesire.v20.util.collections.StrictMap;
import com.infodesire.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.DayPlan;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Process;
import de.norvovex.pmkernel.ProjectPlanner;
import de.norvovex.pmkernel.ProjectPlanningStrategy;
import de.norvovex.pmkernel.ProjectTiming;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * One instance holds one plan in its fields. calculatePlan clears plan, started and finished on
 * each call, but it edits the job and milestone lists in place: it moves, drops and filters
 * entries. A second call therefore starts from the lists the first call left, not from what was
 * added.
 */
public class ProjectPlannerImpl implements ProjectPlanner {

    /**
     * Shared by all instances. When true, calculatePlan and getStartTime trace every day, job and
     * timing decision through logger at fatal level, the highest log4j level.
     */
    private static boolean devMode = false;

    /**
     * Tolerance in hours below which a time counts as zero; for example, a remaining time of
     * 0.0000005 hours counts as done and a 0.0000001-hour estimate makes a null job.
     */
    private static double NULL_LIMIT = 0.000001;
    /**
     * Extra days fetched when a date runs past the cached working-time or absence lists; each
     * expansion covers LOOKAHEAD + 1 days next to the list's edge.
     */
    private static int LOOKAHEAD = 100;
    // Debugging
    private static Logger logger =
            Logger.getLogger( "bsm.application.Application" );
    /**
     * Day-level format including the weekday, shared by the localized log messages, the dev-mode
     * trace and debug.
     */
    private static DateFormat logDateFormat =
            new SimpleDateFormat( "dd.MM.yyyy (EE)" );
    /**
     * Formats hour values in log messages with two decimals, for example 3.456 prints as 3.46.
     */
    private static NumberFormat logNumberFormat = new DecimalFormat( "#0.00" );

    // The to be planned Jobs & their time
    private List<Job> fixedJobs = new ArrayList<Job>();
    /**
     * Jobs whose hours calculatePlan distributes itself; calculatePlan removes from this list
     * every job it classes as a null job, so after a run it holds only jobs with hours to place.
     */
    private List<Job> plannableJobs = new ArrayList<Job>();

    // Jobs with time amount 0
    private Set<Job> nullJobs = new HashSet<Job>();

    // The to be planned Milestones
    private List<Milestone> plannableMilestones = new ArrayList<Milestone>();
    /**
     * Milestones with a given timepoint. calculatePlan also moves plannable milestones with no
     * incoming and no outgoing timings here, and seeds started with each entry's timepoint.
     */
    private List<Milestone> fixedMilestones = new ArrayList<Milestone>();

    // The resulting plan
    // <Date, <Job, Plan>>
    private Map<Date, Map<Job, Double>> plan =
            new TreeMap<Date, Map<Job, Double>>();

    // Started Jobs & Milestones (<Entity, date>)
    private StrictMap<Entity, PersonDayTime> started =
            new StrictHashMap<Entity, PersonDayTime>();
    // Finished Jobs & Milestones (<Entity, date>)
    private StrictMap<Entity, PersonDayTime> finished =
            new StrictHashMap<Entity, PersonDayTime>();

    /**
     * Length of a full working day in hours. It converts between hours and the 0-to-1 day fraction
     * that PersonDayTime holds as person time; with 8 hours, 2 hours equal 0.25.
     */
    private double workingDayHours;

    /**
     * Must be set through setStrategy before calculatePlan, which reads its tracked-time and
     * employee-restriction switches and hands it to the DayPlan.
     */
    private ProjectPlanningStrategy strategy;

    /**
     * The working-day length is fixed for the planner's lifetime; the strategy still has to be set
     * separately before planning.
     */
    public ProjectPlannerImpl( double workingDayHours ) {
        super();

        this.workingDayHours = workingDayHours;
    }

    /**
     * Fixed jobs are not placed by dependency: calculatePlan spreads their remaining hours over
     * their planning period, and getFirst and getLast report their own timepoints.
     */
    public void addFixedJob( Job job ) {
        fixedJobs.add( job );
    }

    /**
     * Jobs added here are placed by calculatePlan according to their timings, unless their time
     * turns out to be zero or below, in which case they become null jobs.
     */
    public void addPlannableJob( Job job ) {
        plannableJobs.add( job );
    }

    /**
     * A plannable milestone gets its date from its timings; one without any timing is moved to the
     * fixed list by calculatePlan.
     */
    public void addPlannableMilestone( Milestone m ) {
        plannableMilestones.add( m );
    }

    /**
     * A fixed milestone's timepoint is taken as its date and serves directly as a predecessor
     * point in getStartTime.
     */
    public void addFixedMilestone( Milestone m ) {
        fixedMilestones.add( m );
    }

    /**
     * Builds plan, started and finished by visiting single days from startPoint in the chosen
     * direction. It stops when plannable hours and unplaced milestones are used up, when an
     * employee with open work no longer works beyond the date, or when the date leaves the search
     * range. cache carries per-employee working-time and absence lists under fixed keys and may
     * hold lists from earlier calls; log may be null.
     */
    public void calculatePlan( Date startPoint,
                               boolean forward,
                               MultiCache cache,
                               Log log,
                               ComputationCache computationCache,
                               boolean usePassiveEmployees ) {
        // A single DayPlan is reused for every employee and day; it decides how an employee's free
        // hours are split among that day's runnable jobs.
        DayPlan dayPlan = new DayPlanImpl();
        dayPlan.setStrategy( strategy );

        Set<Job> unchainedJobs = new HashSet<Job>();
        nullJobs.clear();

        // Find all chained null jobs
        for( Job job : plannableJobs ) {
            // A zero-hour job counts as a null job here only if its process is linked by timings.
            // A zero-hour job without timings stays plannable for now and joins nullJobs later if
            // its remaining time comes out at zero or below.
            Process process = job.getProcess();
            if( ( process.getIncomingTimings().size() == 0 )
                && ( process.getOutgoingTimings().size() == 0 ) ) {
                continue;
            }
            if( job.getEstimatedTime() < NULL_LIMIT ) {
                nullJobs.add( job );
            }
        }

        // Move unchained jobs to fixed jobs
        for( Job job : unchainedJobs ) {
            plannableJobs.remove( job );
            fixedJobs.add( job );
        }

        // Remove null jobs
        for( Job job : nullJobs ) {
            // Null jobs leave the plannable list but stay in nullJobs, where the day loop still
            // schedules them with zero hours so their successors can proceed.
            plannableJobs.remove( job );
        }

        // Find all unchained milestones
        Set<Milestone> unchainedMilestones = new HashSet<Milestone>();
        // A plannable milestone without timings in either direction cannot be placed by
        // dependency, so it is treated as fixed at its own timepoint.
        for( Milestone milestone : plannableMilestones ) {
            if( ( milestone.getIncomingTimings().size() == 0 )
                && ( milestone.getOutgoingTimings().size() == 0 ) ) {
                unchainedMilestones.add( milestone );
            }
        }
        // Move unchained milestones to fixed milestones
        for( Milestone milestone : unchainedMilestones ) {
            plannableMilestones.remove( milestone );
            fixedMilestones.add( milestone );
        }

        // Define the start point for pre- and post-processing
        PersonDayTime startTime = new PersonDayTime( startPoint, 0d );
        // earliestStart and latestEnd begin at the start point and widen to cover every kept fixed
        // job; they bound the first fetch of working times and absences per employee.
        PersonDayTime earliestStart = startTime;
        PersonDayTime latestEnd = startTime;

        // Prepare Fixed Jobs
        List<Job> filtered = new ArrayList<Job>();
        for( Job job : fixedJobs ) {
            // Forward planning keeps fixed jobs that end at or after the start point; backward
            // planning keeps those that start at or before it. Jobs entirely on the other side are
            // not planned.
            if( forward ) {
                if( !job.getEndTimepoint().before( startTime ) ) {
                    earliestStart = (PersonDayTime)ComparableUtils.getMin(
                                            earliestStart,
                                            job.getStartTimepoint() );
                    latestEnd = (PersonDayTime)ComparableUtils.getMax( latestEnd,
                                                        job.getEndTimepoint() );
                    filtered.add( job );
                }
            } else {
                if( !job.getStartTimepoint().after( startTime ) ) {
                    earliestStart = (PersonDayTime)ComparableUtils.getMin(
                                            earliestStart,
                                            job.getStartTimepoint() );
                    latestEnd = (PersonDayTime)ComparableUtils.getMax( latestEnd,
                                                        job.getEndTimepoint() );
                    filtered.add( job );
                }
            }
        }
        // The filtered list replaces the field, so dropped fixed jobs also disappear from getPlan,
        // getFirst and getLast, and a later call cannot recover them.
        fixedJobs = filtered;

        // Results of any earlier run are discarded here; the job lists and the cached employee
        // lists are kept.
        plan.clear();
        started.clear();
        finished.clear();

        // Setup Milestones
        for( Milestone m : fixedMilestones ) {
            // Fixed milestones are marked started at their timepoint, so getStartTime treats them
            // as already available and getMilestoneDate returns that timepoint.
            started.put( m, m.getTimepoint() );
        }

        // Calculate remaining times

        // All employees of all jobs (fixed and plannable)
        Set<Employee> employees = new HashSet<Employee>();
        // Total remaining times of plannable and fixed jobs
        double plannableRemaining = 0d;
        // fixedRemaining is only decreased and traced; the day loop is driven by
        // plannableRemaining and the milestone count alone.
        double fixedRemaining = 0d;

        // All jobs with planned time
        Map<Job, Double> remaining = new HashMap<Job, Double>();

        // In forward planning with tracked time considered, a fixed job's remaining hours are what
        // findRemainingTime reports at the start point. Backward planning and strategies that
        // ignore tracked time use the estimate.
        for( Job job : fixedJobs ) {
            double time;
            if( strategy.getConsiderTrackedTime() ) {
                if( forward ) {
                    time = job.findRemainingTime( startPoint,
                                                  TimeTrackingCache.NO_CACHE );
                } else {
                    time = job.getEstimatedTime();
                }
            } else {
                time = job.getEstimatedTime();
            }
            remaining.put( job, new Double( time ) );
            fixedRemaining += time;
            employees.add( job.getEmployee() );
        }
        // Plannable jobs follow the same rule, so a forward plan only distributes hours not yet
        // tracked.
        for( Job job : plannableJobs ) {
            double time;
            if( strategy.getConsiderTrackedTime() ) {
                if( forward ) {
                    time = job.findRemainingTime( startPoint,
                                                  TimeTrackingCache.NO_CACHE );
                } else {
                    time = job.getEstimatedTime();
                }
            } else {
                time = job.getEstimatedTime();
            }
            // Store all Jobs with 0 time as null Jobs
            if( time <= 0d ) {
                // A job whose remaining time is zero or negative joins nullJobs even without
                // timings, so it is scheduled with zero hours instead of being offered to the
                // DayPlan.
                nullJobs.add( job );
            } else {
                remaining.put( job, new Double( time ) );
                plannableRemaining += time;
                employees.add( job.getEmployee() );

                // Planning dates of jobs about to be placed are cleared. Those of fixed jobs are
                // kept, because the fixed-job share below reads them as the job's period.
                job.setBeginDatePlanning( null );
                job.setEndDatePlanning( null );
            }
        }

        // Remove null jobs
        for( Job job : nullJobs ) {
            // Removal runs again because the previous loop may have added jobs to nullJobs.
            plannableJobs.remove( job );
        }
        // Put null jobs to list with time 0
        for( Job job : nullJobs ) {
            // Null jobs get a zero entry so remaining holds a value for every job handled. Their
            // employees are included so that those employees' calendars are loaded too.
            remaining.put( job, new Double( 0d ) );
            employees.add( job.getEmployee() );

            job.setBeginDatePlanning( null );
            job.setEndDatePlanning( null );
        }

        // Setup Employee restrictions (including calendar Working times).
        // The resulting DateLists cannot be unmodifiable since they are
        // eventually modified later on.
        for( Employee employee : employees ) {
            // Each employee's planned working times are cached under fixed keys before the day
            // loop; absences are cached only when restrictions apply. The day loop reads these
            // lists back as present and enlarges them in place.
            if( strategy.getApplyEmployeeRestrictions() ) {
                DateList absences = (DateList)cache
                                              .get( "findAbsences", employee );
                // If the cache already holds a list from an earlier call, that list is used
                // whatever range it covers, and the day loop enlarges it when a date falls
                // outside.
                if( absences == null ) {
                    absences = employee.findAbsences(
                                             getDate( earliestStart ),
                                             getDate( latestEnd ) );
                    cache.put( "findAbsences", employee, absences );
                }

                DateList plans = (DateList)cache.get( "findPlannedWorkingTimes",
                                                      employee );
                if( plans == null ) {
                    plans = employee.findPlannedWorkingTimes(
                                             getDate( earliestStart ),
                                             getDate( latestEnd ),
                                             computationCache,
                                             usePassiveEmployees, true );
                    cache.put( "findPlannedWorkingTimes", employee, plans );
                }
            } else {
                // Just apply calendar working times
                DateList times = (DateList)cache.get( "findPlannedWorkingTimes",
                                                      employee );
                if( times == null ) {
                    // Without restrictions only the calendar's working times count and no absence
                    // list is cached, which is why absences are read and enlarged later only under
                    // the restriction switch.
                    times = employee.getCalendar().findPlannedWorkingTimes(
                                            getDate( earliestStart ),
                                            getDate( latestEnd ) );
                    cache.put( "findPlannedWorkingTimes", employee, times );
                }
            }
        }

        // #Milestones
        int remainingMilestones = plannableMilestones.size();

        // Iterate all days
        outerloop : for( Iterator<Date> dateIterator =
                                       DateUtils.iterator( startPoint,
                                                           null, Calendar.DAY_OF_MONTH,
                                                           forward ? +1 : -1 );
                dateIterator.hasNext(); ) {
            // The date iterator has no end. The loop runs while plannable hours above NULL_LIMIT
            // or unplaced plannable milestones remain, and otherwise ends through the failed
            // postprocessing check, the range limit or the else branch below.
            if( ( plannableRemaining > NULL_LIMIT )
                    || ( remainingMilestones > 0 ) ) {
                // Dates step one calendar day at a time in the planning direction.
                Date date = dateIterator.next();

                // The dev-mode trace prints the day's counters before any planning for that day
                // happens.
                if( devMode ) {
                    logger.fatal( "" );
                    logger.fatal( ">> " + logDateFormat.format( date ) );
                    logger.fatal( "totalPlannableRemainingTime (>0): "
                                  + plannableRemaining );
                    logger.fatal( "totalFixedRemainingTime (>0): "
                                  + fixedRemaining );
                    logger.fatal( "remainingPlannableMilestones (>0): "
                                  + remainingMilestones );
                    logger.fatal( ">> " + logDateFormat.format( date ) );
                }

                // Create the current days plan Map
                Map<Job, Double> day = new HashMap<Job, Double>();
                // Every visited day gets its own map, even if nothing is planned, so getPlan can
                // look up any visited date.
                plan.put( date, day );

                // Find which job should be planned today and how many hours
                // per employee

                // Remaining time not distributed among plannable Jobs
                // Map<Employee, Remaining>
                Map<Employee, Double> employeeRemainings =
                            new HashMap<Employee, Double>();

                // Fixed Jobs
                for( Employee employee : employees ) {
                    // Fixed jobs time
                    double fixedJobsTime = 0d;

                    // Get all days for which the employee has working times
                    DateList<Double> plannedWorkTimes =
                                             (DateList<Double>)cache.get(
                            "findPlannedWorkingTimes", employee );
                    // Get all days for which the employee has absences
                    DateList<WorkingTime> absences =
                                                  (DateList<WorkingTime>)cache
                            .get( "findAbsences", employee );

                    // Ensure that working time and absence lists are large
                    // enough. Add LOOKAHEAD days beyond the end/start of the
                    // working time list
                    if( date.after( plannedWorkTimes.getEnd() )
                            || date.before( plannedWorkTimes.getStart() ) ) {
                        // Only the side the date has left is enlarged, by LOOKAHEAD + 1 days next
                        // to the list's edge. If the list ends on day E, forward fetching covers
                        // E+1 to E+101; if it starts on day S, backward fetching covers S-101 to
                        // S-1.
                        DateTime expandStart = null;
                        DateTime expandEnd = null;
                        if( date.after( plannedWorkTimes.getEnd() ) ) {
                            expandStart = new DateTime(
                                        plannedWorkTimes.getEnd() );
                            expandEnd = new DateTime(
                                        plannedWorkTimes.getEnd() );
                            // Expand forward
                            expandStart.add( Calendar.DAY_OF_MONTH, 1 );
                            expandEnd.add( Calendar.DAY_OF_MONTH,
                                           LOOKAHEAD + 1 );
                        } else {
                            expandStart = new DateTime(
                                        plannedWorkTimes.getStart() );
                            expandEnd = new DateTime(
                                        plannedWorkTimes.getStart() );
                            // Expand backward
                            expandEnd.add( Calendar.DAY_OF_MONTH, -1 );
                            expandStart.add( Calendar.DAY_OF_MONTH,
                                             -( LOOKAHEAD + 1 ) );
                        }
                        // Expand working times
                        DateList<Double> expandWorkTime =
                                      strategy.getApplyEmployeeRestrictions()
                                      ? employee.findPlannedWorkingTimes(
                                expandStart.getTime(),
                                expandEnd.getTime(),
                                computationCache,
                                usePassiveEmployees, true )
                                      : employee.getCalendar().findPlannedWorkingTimes(
                                expandStart.getTime(),
                                expandEnd.getTime() );

                        // The fetched days are added to the cached list object itself, so later
                        // days and later calls see the larger range without another fetch.
                        plannedWorkTimes.addAll( expandWorkTime );

                        if( strategy.getApplyEmployeeRestrictions() ) {
                            // Expand absences list
                            DateList<WorkingTime> expandAbsences =
                                                          employee
                                    .findAbsences(
                                        expandStart.getTime(),
                                        expandEnd.getTime() );

                            // Absences are only enlarged under restrictions, matching the only
                            // case in which they are cached and read.
                            absences.addAll( expandAbsences );
                        }

                    }

                    // Available working time
                    double plannedWorkTime = plannedWorkTimes.get( date );
                    // Absence time
                    double absence = 0d;
                    // Absence hours come off the day's planned working time; for example, 8
                    // planned hours and a 3-hour absence leave 5 available hours. Without
                    // restrictions, absences are ignored.
                    if( strategy.getApplyEmployeeRestrictions() ) {
                        WorkingTime work = (WorkingTime)absences.get( date );
                        if( work != null ) {
                            absence = work.getDuration();
                        }
                    }
                    // Effective working day
                    double availableTime = plannedWorkTime - absence;

                    if( devMode ) {
                        logger.fatal( logDateFormat.format( date )
                                      + " effectiveWorkingTimeDay="
                                      + employee + ": "
                                      + availableTime + " (work/absence:"
                                      + plannedWorkTime + "/"
                                      + absence + ")" );
                    }

                    // Go through each fixed job which matches the current
                    // employee
                    for( Job job : fixedJobs ) {
                        // Skip jobs of other employees and jobs outside of
                        // their planned period
                        if( job.getEmployee().equals( employee ) ) {
                            // A fixed job is spread only over its planning period: forward
                            // planning skips days before its begin date, backward planning skips
                            // days after its end date.
                            if( ( forward
                                        && date.before(
                                                job.getBeginDatePlanning() ) )
                                    || ( !forward
                                            && date.after(
                                                    job.getEndDatePlanning() ) ) ) {
                                continue;
                            }
                        } else {
                            continue;
                        }

                        // Assign a certain percentage of the employee of a fixed
                        // job this day, relative to the fixed jobs
                        // remaining time and the employee remaining work time.
                        double remainingTime = remaining.get( job ).doubleValue();
                        // Once a fixed job's remaining time is at or below NULL_LIMIT, it takes no
                        // more hours.
                        if( remainingTime > NULL_LIMIT ) {
                            // The span runs from today to the job's planned end (forward) or from
                            // its planned begin to today (backward); its total working time is
                            // cached per employee and span.
                            Date start = forward ? date :
                                            job.getBeginDatePlanning();
                            Date end = forward ? job.getEndDatePlanning() :
                                            date;
                            // Get (cached) working time of the employee until
                            // the job ends (backward: since the job begins)
                            Double all = (Double)cache.get(
                                                    "remainingWorkingTime",
                                                    employee,
                                                    start,
                                                    end );
                            if( all == null ) {
                                // The total is summed from the cached planned working times,
                                // without subtracting absences.
                                all = new Double( forward ?
                                                plannedWorkTimes.sum( date,
                                                                      job.getEndDatePlanning() ) :
                                                plannedWorkTimes.sum(
                                                        job.
                                                        getBeginDatePlanning(),
                                                        date ) );
                                cache.put( "remainingWorkingTime",
                                           employee,
                                           start,
                                           end,
                                           all );
                            }

                            // Percentage of the employee ressources used
                            // this day
                            double percentageToday = plannedWorkTime / all;

                            // Percentage of the fixed jobs time
                            double todayTime = percentageToday * remainingTime;
                            // Save to day plan Map
                            day.put( job,
                                     new Double( round( todayTime, 6 ) ) );

                            // Example: 12 hours left, 8 planned hours today and 24 planned hours
                            // until the job ends give 8 / 24 of 12 = 4 hours today, which keeps
                            // the job in step with its remaining period. The unrounded value feeds
                            // the totals; the rounded one only goes into the day map.
                            fixedJobsTime += todayTime;
                            fixedRemaining -= todayTime;

                            // The reduced remaining time feeds tomorrow's share, which is again
                            // scaled by that day's part of the then shorter span.
                            remaining.put( job,
                                           new Double( remainingTime - todayTime ) );

                            // When log is null, nothing is written.
                            if( log != null ) {
                                log.log( Log.INFO,
                                         new LocalizedString(
                                "ProjectPlanning",
                                "fixed job (total - day = remaining) $0 - $1 = $2 at $3"
                                + " for: $4",
                                                 logNumberFormat.format(
                                                         remainingTime ),
                                                 logNumberFormat.format(
                                                         todayTime ),
                                                 logNumberFormat.format(
                                                         remainingTime - todayTime ),
                                                 logDateFormat.format( date ),
                                                 job.getCaption( false ) ) );
                            }

                            if( devMode ) {
                                logger.fatal( "Fixed job   " + job + " -> "
                                              + todayTime
                                              + "h (remaining "
                                              + ( remainingTime - todayTime ) + "h)" );
                            }
                        }
                    }
                    // NOTE: The remaining employee work time hours are decreased
                    //       by the assigned fixed job time not the plannable
                    //       job time.
                    employeeRemainings.put( employee,
                                            new Double( availableTime
                                              - fixedJobsTime ) );
                }

                // All plannable jobs
                // This may be large operations. So doing a shallow copy is
                // worth it to be able to remove jobs from the set without
                // removing them from the plan.
                Set<Job> plannableJobsTmp = new HashSet<Job>();
                // Candidates for the first pass of the loop below. Later passes refill this set
                // with only those entities that became runnable during the previous pass.
                plannableJobsTmp.addAll( plannableJobs );

                // Plannable milestones to check today
                Set<Milestone> autoPlanningMilestones =
                            new HashSet<Milestone>();
                // Every plannable milestone is a candidate in the first pass; milestones already
                // placed are skipped by the started check.
                autoPlanningMilestones.addAll( plannableMilestones );

                // Calc all remaining plannable times
                double employeeRemainingSumPlannableJobs =
                          CollectionUtils.sumDouble( employeeRemainings
                        .values() );
                if( devMode ) {
                    logger.fatal( "RemainingForAllPlannableJobs: "
                                  + employeeRemainingSumPlannableJobs + " h" );
                }

                // Loop until all assigned hours for plannable jobs are
                // distributed or no plannable job with a remaining time is
                // available
                while( ( plannableJobsTmp.size()
                            + autoPlanningMilestones.size() > 0 )
                        && ( ( employeeRemainingSumPlannableJobs
                                       > NULL_LIMIT ) || ( nullJobs
                                .size() > 0 ) ) ) {

                    // Entities waiting for predecessors to start or to end
                    Map<Entity, Set> waitingStart = new HashMap<Entity, Set>();
                    // Filled per pass with blocked entities, mapped to the jobs or milestones they
                    // wait on. waitingStart entries are later rechecked against started, and
                    // waitingEnd entries against finished.
                    Map<Entity, Set> waitingEnd = new HashMap<Entity, Set>();

                    // Each pass lets every employee plan their runnable jobs with the hours still
                    // free. The loop condition also holds while null jobs exist, since those need
                    // no hours but can unblock successors. It ends when a pass unblocks no entity,
                    // because the candidate sets are then empty.
                    for( Employee employee : employees ) {
                        // Plannable Jobs scheduled at this point in time 
                        Map<Job, Double> todaysPlannableJobs =
                                         new HashMap<Job, Double>();
                        // Plannable Jobs start times
                        Map<Job, Double> plannableJobStartTime =
                                         new HashMap<Job, Double>();

                        // Working time remaining for this employee today
                        double employeeRemainingPlannableJobs =
                                  employeeRemainings.get( employee )
                                          .doubleValue();

                        // Check all plannable jobs to find all possible
                        // assignable jobs and their resulting start times
                        for( Iterator<Job> jobIterator = plannableJobsTmp.iterator();
                                ( employeeRemainingPlannableJobs > NULL_LIMIT )
                                && jobIterator.hasNext(); ) {
                            // This iterator stops as soon as the employee's free hours fall to
                            // NULL_LIMIT or below, so later jobs of that employee are not offered
                            // that pass.
                            Job job = jobIterator.next();

                            // Find the current employees job
                            if( !job.getEmployee().equals( employee ) ) {
                                continue;
                            }

                            Set<Entity> awaitStart = new HashSet<Entity>();
                            Set<Entity> awaitEnd = new HashSet<Entity>();
                            // Get the fractional time in which the jobs
                            // earliest start is possible for the current day

                            PersonDayTime start = getStartTime(
                                                    job,
                                                    date,
                                                    awaitStart,
                                                    awaitEnd,
                                                    forward );

                            double startPersonTime = 0d;
                            // A null start means the job is blocked today. Only jobs naming
                            // awaited predecessors are recorded for a retry within this day; jobs
                            // blocked by a predecessor on a later day wait for a later date.
                            if( start == null ) {
                                if( awaitStart.size() > 0 ) {
                                    waitingStart.put( job, awaitStart );
                                }
                                if( awaitEnd.size() > 0 ) {
                                    waitingEnd.put( job, awaitEnd );
                                }

                                continue;
                            } else {
                                // A forward start at 1 or a backward start at 0 leaves no part of
                                // the day, so the job is skipped. For example, a predecessor
                                // finishing exactly at the end of today pushes the job to
                                // tomorrow, where its start clamps to 0.
                                startPersonTime = start.getPersonTime();
                            }

                            // Check if no scheduling due to no working time
                            // on that day
                            if( ( forward && MathUtils.equal( startPersonTime, 1d,
                                                              1e-6 ) )
                                    || ( !forward
                                            && MathUtils.equal( startPersonTime, 0d,
                                                                1e-6 ) ) ) {
                                // No time left for this job today
                                continue;
                            }

                            double remainingTime = remaining.get( job )
                                    .doubleValue();
                            // Only jobs with hours left are offered to the DayPlan, together with
                            // the day fraction at which each may begin.
                            if( remainingTime > NULL_LIMIT ) {
                                todaysPlannableJobs.put( job,
                                                         new Double( remainingTime )
                                );
                                plannableJobStartTime.put( job,
                                                           startPersonTime );
                            }
                        }

                        // Also consider null jobs
                        for( Iterator<Job> jobIterator = ( new HashSet<Job>(
                                        nullJobs ) )
                                .iterator(); jobIterator.hasNext(); ) {
                            // A copy of nullJobs is iterated. Each null job is handled once per
                            // run: forward until it is finished, backward until it is started.
                            Job job = jobIterator.next();

                            // Find the current employees null job
                            if( !job.getEmployee().equals( employee ) ) {
                                continue;
                            }

                            if( ( forward && !finished.containsKey( job ) )
                                    || ( !forward && !started
                                            .containsKey( job ) ) ) {
                                Set<Entity> awaitStart = new HashSet<Entity>();
                                Set<Entity> awaitEnd = new HashSet<Entity>();
                                // Get the fractional time in which the jobs
                                // earliest start is possible for the current day

                                PersonDayTime start = getStartTime(
                                                        job,
                                                        date,
                                                        awaitStart,
                                                        awaitEnd,
                                                        forward );

                                double startPersonTime = 0d;
                                if( start == null ) {
                                    if( awaitStart.size() > 0 ) {
                                        waitingStart.put( job, awaitStart );
                                    }
                                    if( awaitEnd.size() > 0 ) {
                                        waitingEnd.put( job, awaitEnd );
                                    }

                                    continue;
                                } else {
                                    startPersonTime = start.getPersonTime();
                                }

                                // Null jobs require no time today.
                                // Save to day plan Map
                                todaysPlannableJobs.put( job,
                                                         new Double( 0d ) );
                                plannableJobStartTime.put( job,
                                                           startPersonTime );

                                // Null jobs finish (forward) or start
                                // (backward) at their start time
                                if( forward ) {
                                    // A null job takes no hours, so it starts and finishes at the
                                    // same point. Forward planning sets its finish here and its
                                    // start only if missing; backward planning does the reverse.
                                    finished.put( job, start );
                                } else {
                                    started.put( job, start );
                                }

                                // Null jobs also start and finish at the
                                // same time
                                if( forward ) {
                                    if( !started.containsKey( job ) ) {
                                        started.put( job, start );
                                    }
                                } else {
                                    if( !finished.containsKey( job ) ) {
                                        finished.put( job, start );
                                    }
                                }

                            }
                        }

                        // Plan the day for this employee
                        SortedMap<Job, Double> plannableJobs = dayPlan.plan(
                                                        todaysPlannableJobs,
                                                        plannableJobStartTime,
                                                        employeeRemainingPlannableJobs,
                                                        computationCache,
                                                        forward,
                                                        workingDayHours );

                        // Apply the planned times of today to the jobs of
                        // this employee and mark jobs as finished (forward)
                        // or started (backward) when no time remains
                        Iterator<Job> jobIterator = plannableJobs.keySet()
                                .iterator();
                        // The local plannableJobs hides the field inside this employee block and
                        // holds the DayPlan's hours per job. Its iteration order decides the
                        // sequence in which jobs fill the day, because each job's position is
                        // derived from the hours already used by the jobs before it.
                        while( jobIterator.hasNext() ) {
                            Job job = jobIterator.next();

                            // Double-check employee
                            if( !job.getEmployee().equals( employee ) ) {
                                continue;
                            }

                            // Get the remaining hours of this job
                            double remainingTime = remaining.get( job )
                                    .doubleValue();

                            // Get the hours (today) this job gets assigned
                            double todayTime = (plannableJobs.get( job ))
                                    .doubleValue();

                            // Start time of the job today as fraction of the
                            // day; the job can not start before its earliest
                            // possible start time, which delays its end
                            double forwardStartTime = (workingDayHours
                                                       - employeeRemainingPlannableJobs)
                                                      / workingDayHours;
                            // Forward example with an 8-hour day and 6 hours still free: the used
                            // part of the day ends at 0.25. A job that may only begin at 0.5 gets
                            // a delay of 0.25, and its start becomes 0.5.
                            double forwardDelay = plannableJobStartTime.get( job )
                                    .doubleValue() - forwardStartTime;
                            if( forwardDelay < 0d ) {
                                forwardDelay = 0d;
                            }
                            forwardStartTime = Math.max(
                                    plannableJobStartTime.get( job ).doubleValue(),
                                    forwardStartTime );

                            // Backward planning mirrors this from the day's end. Here
                            // backwardStartTime is the point where the job's work ends. With 6
                            // free hours, the free part reaches 0.75, so a job that must end by
                            // 0.5 gets a 0.25 delay and ends at 0.5.
                            double backwardStartTime = employeeRemainingPlannableJobs
                                                       / workingDayHours;
                            double backwardDelay = backwardStartTime
                                                   - plannableJobStartTime.get( job )
                                                           .doubleValue();
                            if( backwardDelay < 0d ) {
                                backwardDelay = 0d;
                            }
                            backwardStartTime = Math.min(
                                    plannableJobStartTime.get( job ).doubleValue(),
                                    backwardStartTime );

                            // Use up the assigned time
                            employeeRemainingPlannableJobs -= todayTime;
                            employeeRemainingSumPlannableJobs -= todayTime;
                            plannableRemaining -= todayTime;

                            // Continuing the example, assigning 2 hours leaves 4 free. The forward
                            // job then ends at (8 - 4) / 8 + 0.25 = 0.75, and the backward job
                            // begins at 4 / 8 - 0.25 = 0.25.
                            double forwardEndTime = (workingDayHours
                                                     - employeeRemainingPlannableJobs)
                                                    / workingDayHours
                                                    + forwardDelay;
                            double backwardEndTime = employeeRemainingPlannableJobs
                                                     / workingDayHours
                                                     - backwardDelay;

                            // Save to day plan Map
                            day.put( job, new Double( round( todayTime, 6 )
                            ) );

                            // Adjust remaining time
                            remainingTime -= todayTime;
                            remaining
                                    .put( job, new Double( remainingTime ) );

                            if( log != null ) {
                                log.log( Log.INFO,
                                         new LocalizedString(
                                "ProjectPlanning",
                                "planned job (total - day = remaining) $0 - $1 = $2 at $3"
                                        + " for: $4",
                                                 logNumberFormat.format(
                                                 remainingTime + todayTime ),
                                                 logNumberFormat.format(
                                                 todayTime ),
                                                 logNumberFormat.format(
                                                 remainingTime ),
                                                 logDateFormat.format( date ),
                                                 job.getCaption( false ) ) );
                            }

                            if( devMode ) {
                                logger.fatal( "Planned job " + job + " -> "
                                              + todayTime
                                              + "h (remaining "
                                              + remainingTime + "h)" );
                            }

                            // A job whose remaining time drops below NULL_LIMIT is complete in the
                            // planning direction: forward planning records its finish, backward
                            // planning its start, both at the computed point of today.
                            if( remainingTime < NULL_LIMIT ) {
                                if( forward ) {
                                    finished
                                            .put( job, new PersonDayTime(
                                                            date,
                                                            forwardEndTime ) );
                                } else {
                                    PersonDayTime pdt = new PersonDayTime(
                                                    date, backwardEndTime );
                                    started.put( job, pdt );
                                }
                            }

                            // Ensure started jobs are saved once
                            if( todayTime > NULL_LIMIT ) {
                                // The first day with real hours records the other end. Later days
                                // leave it alone because of the containsKey check, so it marks the
                                // job's first day in the planning direction.
                                if( forward ) {
                                    if( !started.containsKey( job ) ) {
                                        started.put( job,
                                                     new PersonDayTime( date,
                                                                        forwardStartTime ) );
                                    }
                                } else {
                                    if( !finished.containsKey( job ) ) {
                                        finished.put( job,
                                                      new PersonDayTime( date,
                                                                         backwardStartTime ) );
                                    }
                                }
                            }
                        }

                        // Save remaining ressources
                        employeeRemainings.put( employee,
                                                new Double(
                                                  employeeRemainingPlannableJobs ) );

                        // Milestones
                        // Now check which milestones can be scheduled
                        for( Iterator<Milestone> iterator = autoPlanningMilestones
                                .iterator(); iterator.hasNext(); ) {
                            // Milestones are checked inside each employee's pass. A milestone can
                            // therefore be placed as soon as the jobs planned earlier in this pass
                            // satisfy its timings.
                            Milestone milestone = iterator.next();
                            // Have started check for consistency
                            if( !started.containsKey( milestone ) ) {
                                // Get the fractional time in which the milestone is possible
                                // for the current day
                                Set<Entity> awaitStart = new HashSet<Entity>();
                                Set<Entity> awaitEnd = new HashSet<Entity>();
                                PersonDayTime start = getStartTime( milestone,
                                                                    date,
                                                                    awaitStart,
                                                                    awaitEnd,
                                                                    forward );

                                // Blocked milestones are recorded for a retry in the same way as
                                // jobs.
                                if( start == null ) {
                                    if( awaitStart.size() > 0 ) {
                                        waitingStart.put( milestone,
                                                          awaitStart );
                                    }
                                    if( awaitEnd.size() > 0 ) {
                                        waitingEnd.put( milestone,
                                                        awaitEnd );
                                    }

                                    continue;
                                }

                                // Save milestone date information
                                started.put( milestone, start );
                                // A milestone has no duration, so the same point is both its start
                                // and its finish. remainingMilestones counts down toward the day
                                // loop's stop.
                                finished.put( milestone, start );
                                // Take the just scheduled milestone into account
                                remainingMilestones--;

                                if( devMode ) {
                                    logger.fatal( "Planned milestone "
                                                  + milestone );
                                }

                                // Remove from wait lists
                                waitingStart.remove( milestone );
                                // An earlier employee's pass may already have recorded this
                                // milestone as waiting, so it is removed from both wait maps once
                                // placed.
                                waitingEnd.remove( milestone );
                            }
                        }
                    }

                    // Retry entities whose awaited predecessors have
                    // started or finished
                    plannableJobsTmp.clear();
                    // The next pass retries only waiting entities; if none qualify, the while loop
                    // ends.
                    autoPlanningMilestones.clear();

                    for( Iterator< ? > iterator = waitingStart.keySet()
                            .iterator(); iterator.hasNext(); ) {
                        Entity entity = (Entity)iterator.next();
                        Set< ? > awaitStart = (Set< ? >)waitingStart
                                .get( entity );
                        // An entity comes back when every entity it awaits to start is in started.
                        // For example, a job waiting on both jobs of a predecessor process returns
                        // only after both have started.
                        boolean all = true;
                        for( Iterator< ? > it = awaitStart.iterator();
                                it.hasNext(); ) {
                            Entity otherEntity = (Entity)it.next();
                            if( !started.containsKey( otherEntity ) ) {
                                all = false;
                                break;
                            }
                        }
                        if( all ) {
                            // Entities are sorted back by type; anything that is not a job is
                            // taken to be a milestone.
                            if( entity.getEntityType() == EntityType.JOB ) {
                                plannableJobsTmp.add( (Job)entity );
                            } else {
                                autoPlanningMilestones
                                        .add( (Milestone)entity );
                            }
                        }
                    }
                    for( Iterator< ? > iterator = waitingEnd.keySet()
                            .iterator(); iterator.hasNext(); ) {
                        Entity entity = (Entity)iterator.next();
                        Set< ? > awaitEnd = (Set< ? >)waitingEnd
                                .get( entity );
                        // This repeats the check against finished for awaited ends. An entity in
                        // both maps comes back if either check passes, and getStartTime then
                        // rechecks all of its timings.
                        boolean all = true;
                        for( Iterator< ? > it = awaitEnd.iterator();
                                it.hasNext(); ) {
                            Entity otherEntity = (Entity)it.next();
                            if( !finished.containsKey( otherEntity ) ) {
                                all = false;
                                break;
                            }
                        }
                        if( all ) {
                            if( entity.getEntityType() == EntityType.JOB ) {
                                plannableJobsTmp.add( (Job)entity );
                            } else {
                                autoPlanningMilestones
                                        .add( (Milestone)entity );
                            }
                        }
                    }
                }

                // Postprocessing
                // Check if each job still running is planable by the employee
                boolean stop = false;
                // After the day's passes, each plannable job with hours left needs an employee who
                // still works beyond this date in the planning direction. Otherwise the remaining
                // hours could never be placed, and the whole loop stops.
                for( Iterator<Job> iterator = plannableJobs.iterator(); iterator
                        .hasNext(); ) {
                    Job job = iterator.next();

                    double rT = remaining.get( job ).doubleValue();
                    if( rT > NULL_LIMIT ) {
                        Employee employee = job.getEmployee();
                        // A passive employee should not be required for the
                        // whole project planning process.
                        boolean isWorkingAfter = true;
                        boolean isWorkingBefore = true;
                        // With usePassiveEmployees set, inactive employees skip this check and
                        // count as still working in both directions.
                        if( !usePassiveEmployees || employee.getActive() ) {
                            isWorkingAfter = employee.isWorkingAfter( date );
                            isWorkingBefore = employee
                                    .isWorkingBefore( date );
                        }
                        if( ( forward && !isWorkingAfter )
                                || ( !forward && !isWorkingBefore ) ) {
                            stop = true;

                            if( log != null ) {
                                if( forward ) {
                                    log.log( Log.ERROR,
                                             new LocalizedString(
                                    "ProjectPlanning",
                                    "Calculation can not be finished because of Employee $0 not"
                                        + " having any working time after $1",
                                                     employee.getCaption(
                                                     false ),
                                                     logDateFormat.format(
                                                     date ) ) );
                                } else {
                                    log.log( Log.ERROR,
                                             new LocalizedString(
                                "ProjectPlanning",
                                "Calculation can not be finished because of Employee $0 not"
                                        + " having any working time before $1",
                                                     employee.getCaption(
                                                     false ),
                                                     logDateFormat.format(
                                                     date ) ) );
                                }
                            }
                            break;
                        }
                    }
                }
                // Planning failed!
                if( stop ) {
                    // Leaves the day loop and keeps whatever has been planned so far.
                    break;
                }

                // Stop the computation loop when the date is far beyond the
                // current planning scope.
                try {
                    // The forward limit is ten years after the current clock time, not after
                    // startPoint; the backward limit is a fixed parsed day. Passing either returns
                    // from calculatePlan directly, and any exception thrown while building the
                    // limits is ignored.
                    DateTime max = new DateTime();
                    max.add( Calendar.YEAR, 10 );

                    if( ( forward && date.after( max.getTime() ) )
                            || ( !forward && date.before(
                                    new DateTime( "1.1.1990", true ).getTime() ) ) ) {
                        return;
                    }
                } catch( Exception ex ) {
                }
            } else {
                // No plannable hours and no unplaced milestones remain, so the day loop ends.
                break outerloop;
            }
        }
    }

    /**
     * Reduces a person time to its day, passing null through so an unset bound stays null.
     */
    private Date getDate( PersonDayTime personDayTime ) {
        return personDayTime == null ? null : personDayTime.getDay();
    }

    /**
     * Returns the hours planned for a job on one date, or 0 when the job got nothing that day. The
     * date must be one the last calculatePlan visited, since only those dates have a day map.
     */
    public double getPlan( Date date, Job job ) {
        Map<Job, Double> m = plan.get( date );
        Double value = m.get( job );
        if( value != null ) {
            return value.doubleValue();
        }

        return 0d;
    }

    /**
     * Adds the planned hours of all fixed and plannable jobs for one day. Null jobs and dropped
     * fixed jobs are not in these lists; null jobs only ever hold 0 hours.
     */
    public double getPlan( Date date ) {
        double plan = 0d;

        for( Job job : fixedJobs ) {
            plan += getPlan( date, job );
        }

        for( Job job : plannableJobs ) {
            plan += getPlan( date, job );
        }

        return plan;
    }

    /**
     * Fixed jobs report their own start timepoint; any other job reports the start point recorded
     * in started by the last calculatePlan.
     */
    public PersonDayTime getFirst( Job job ) {
        if( fixedJobs.contains( job ) ) {
            return job.getStartTimepoint();
        }

        return started.get( job );
    }

    /**
     * Fixed jobs report their own end timepoint; any other job reports the finish point recorded
     * in finished.
     */
    public PersonDayTime getLast( Job job ) {
        if( fixedJobs.contains( job ) ) {
            return job.getEndTimepoint();
        }

        return finished.get( job );
    }

    /**
     * Fixed milestones were seeded with their timepoint; plannable ones hold the point their
     * timings allowed.
     */
    public PersonDayTime getMilestoneDate( Milestone m ) {
        return started.get( m );
    }

    /**
     * Lists each planned day with every job's hours. A START or END line follows when that job's
     * first or last point falls on the day, converted to hours by workingDayHours; a start at 0.25
     * of an 8-hour day prints 2.0h. Placed plannable milestones follow with their time of day.
     */
    public String debug() {
        StringList result = new StringList( "\n" );

        for( Iterator<Date> iterator = plan.keySet().iterator();
                iterator.hasNext(); ) {
            Date date = iterator.next();
            result.add( logDateFormat.format( date ) );

            Map<Job, Double> dayPlan = plan.get( date );
            for( Iterator<Job> it = dayPlan.keySet().iterator();
                    it.hasNext(); ) {
                Job job = it.next();
                result.add( "  " + job + " " + dayPlan.get( job )
                            + "h" );

                PersonDayTime start = getFirst( job );
                if( start.getDay().equals( date ) ) {
                    result.add( "    START: " +
                                ( start.getPersonTime() * workingDayHours )
                                                 + "h" );
                }

                PersonDayTime end = getLast( job );
                if( end.getDay().equals( date ) ) {
                    result.add( "    END: " + ( end.getPersonTime()
                                                 * workingDayHours ) + "h" );
                }

            }

            // Show plannable milestones
            for( Iterator<Milestone> milestoneIterator = plannableMilestones
                    .iterator(); milestoneIterator.hasNext(); ) {
                Milestone milestone = milestoneIterator.next();
                PersonDayTime pdt = getMilestoneDate( milestone );
                if( ( pdt != null ) && pdt.getDay().equals( date ) ) {
                    result.add( "  " + milestone + " "
                                + ( pdt.getPersonTime() * workingDayHours )
                                + "h" );
                }
            }
        }

        return result.toString();
    }
    
    /**
     * These DateTime overloads pass the underlying Date to the Date versions.
     */
    public double getPlan( DateTime date, Job job) { 
        return getPlan(date.getTime(), job);
    }
    public double getPlan( DateTime date ) {
        return getPlan(date.getTime());
    }

    /**
     * The dev mode is a single static switch shared by all planners.
     */
    public static boolean getDevMode() {
        return ProjectPlannerImpl.devMode;
    }

    /**
     * Applies to all instances and switches DayPlanImpl's trace output as well.
     */
    public static void setDevMode( boolean mode ) {
        ProjectPlannerImpl.devMode = mode;
        DayPlanImpl.setDevMode( mode );
    }

    /**
     * Rounds half up to the given number of decimals by scaling. For example, round(4.0000006, 6)
     * scales to 4000000.6, rounds to 4000001 and returns 4.000001.
     */
    private static double round( double num, int decimal ) {
        double tmp = num * Math.pow( 10, decimal );
        tmp = Math.round( tmp );
        tmp = tmp / Math.pow( 10, decimal );

        return tmp;
    }

    /***
     * Returns the earliest possible start (forward) or the latest possible
     * end (backward) of an entity at the given date, or null if the entity
     * is not schedulable at the given date. Predecessors which are still
     * awaited are added to awaitStart and awaitEnd.
     */
    private PersonDayTime getStartTime( Entity entity,
                                        Date date,
                                        Set<Entity> awaitStart,
                                        Set<Entity> awaitEnd,
                                        boolean forward ) {
        // Entities that have already started can continue at the given date
        if( started.containsKey( entity ) ) {
            // An entity already in started is runnable from the day's edge without checking its
            // timings again: 0 forward, 1 backward.
            return new PersonDayTime( date, forward ? 0d : 1d );
        }

        // Find incoming (forward) or outgoing (backward) timings
        PersonDayTime startTime = null;
        EntityList<ProjectTiming> timings = null;
        // Forward, predecessors come from incoming timings as their sources. Backward, they come
        // from outgoing timings as their targets, so backward planning waits on successors.
        if( entity.getEntityType() == EntityType.JOB ) {
            if( forward ) {
                timings = ( (Job)entity ).getProcess()
                                .getIncomingTimings();
            } else {
                timings = ( (Job)entity ).getProcess()
                                .getOutgoingTimings();
            }
        } else {
            if( forward ) {
                timings = ( (Milestone)entity ).getIncomingTimings();
            } else {
                timings = ( (Milestone)entity ).getOutgoingTimings();
            }
        }

        // Check if all are satisfied, store max time for start offset
        boolean satisfied = true;
        // The loop stops at the first timing whose predecessor point lies beyond the given date;
        // awaited entities are collected only from the timings checked until then.
        for( Iterator<ProjectTiming> timingIterator = timings.iterator();
                satisfied && timingIterator.hasNext(); ) {
            ProjectTiming timing = timingIterator.next();
            // Get the neccessary data
            Entity predecessor = forward ?
                                 (Entity)timing.getSource() :
                                 (Entity)timing.getTarget();
            // projectOrder is compared only against StartStart and EndStart below.
            String projectOrder = timing.getProjectOrder();

            PersonDayTime predecessorTime = null;
            boolean missingTimeInformation = false;
            if( predecessor.getEntityType() == EntityType.MILESTONE ) {
                // Test the milestone
                Milestone milestone = (Milestone)predecessor;
                // A plannable milestone gives its placed date, or nothing yet; a milestone outside
                // the plannable list gives its own timepoint.
                if( plannableMilestones.contains( milestone ) ) {
                    predecessorTime = started.get( milestone );
                } else {
                    // Just retrieve the date
                    predecessorTime = milestone.getTimepoint();
                }
            } else {
                // For a process predecessor, every job of the process is combined: forward into
                // the latest relevant point, backward into the earliest.
                Process process = (Process)predecessor;
                // Prepare process scheduling
                for( Iterator<Job> jobIterator = process.getJobs().iterator();
                        jobIterator.hasNext(); ) {
                    Job job = jobIterator.next();

                    // Jobs outside plannableJobs and nullJobs count by their own timepoints; this
                    // includes fixed jobs and jobs never handed to this planner.
                    if( !plannableJobs.contains( job )
                        && !nullJobs.contains( job ) ) {
                        // Fixed jobs: use their time points
                        if( forward ) {
                            // StartStart looks at each job's start, EndStart at its end. Backward
                            // planning swaps the roles, using the end for StartStart and the start
                            // for EndStart.
                            if( projectOrder.equals( "StartStart" ) ) {
                                predecessorTime = (PersonDayTime)ComparableUtils
                                        .getMax(
                                          predecessorTime,
                                          job.getStartTimepoint() );
                            }
                            if( projectOrder.equals( "EndStart" ) ) {
                                predecessorTime = (PersonDayTime)ComparableUtils.getMax(
                                                        predecessorTime,
                                                        job
                                                                .getEndTimepoint() );
                            }
                        } else {
                            if( projectOrder.equals( "StartStart" ) ) {
                                predecessorTime = (PersonDayTime)ComparableUtils.getMin(
                                                        predecessorTime,
                                                        job
                                                                .getEndTimepoint() );
                            }
                            if( projectOrder.equals( "EndStart" ) ) {
                                predecessorTime = (PersonDayTime)ComparableUtils.getMin(
                                                        predecessorTime,
                                                        job
                                                                .getStartTimepoint() );
                            }
                        }
                    } else {
                        // Jobs being planned use what this run has recorded. A single job without
                        // the needed record marks the whole predecessor as not yet known, even if
                        // other jobs already have points.
                        if( forward ) {
                            if( projectOrder.equals( "StartStart" ) ) {
                                PersonDayTime startedDate =
                                                      started.get( job );
                                predecessorTime =
                                                (PersonDayTime)ComparableUtils.getMax(
                                                        predecessorTime,
                                                        startedDate );
                                // You can't start yet
                                if( startedDate == null ) {
                                    missingTimeInformation = true;
                                }
                            }

                            if( projectOrder.equals( "EndStart" ) ) {
                                PersonDayTime finishedDate =
                                                       finished.get( job );
                                predecessorTime =
                                                (PersonDayTime)ComparableUtils.getMax(
                                                        predecessorTime,
                                                        finishedDate );
                                // You can't start yet
                                if( finishedDate == null ) {
                                    missingTimeInformation = true;
                                }
                            }
                        } else {
                            // Backward, StartStart looks at finished and EndStart at started,
                            // mirroring the forward case.
                            if( projectOrder.equals( "StartStart" ) ) {
                                PersonDayTime finishedDate =
                                                       finished.get( job );
                                predecessorTime =
                                                (PersonDayTime)ComparableUtils.getMin(
                                                        predecessorTime,
                                                        finishedDate );
                                // You can't start yet
                                if( finishedDate == null ) {
                                    missingTimeInformation = true;
                                }
                            }

                            if( projectOrder.equals( "EndStart" ) ) {
                                PersonDayTime startedDate =
                                                      started.get( job );
                                predecessorTime =
                                                (PersonDayTime)ComparableUtils.getMin(
                                                        predecessorTime,
                                                        startedDate );
                                // You can't start yet
                                if( startedDate == null ) {
                                    missingTimeInformation = true;
                                }
                            }
                        }
                    }
                }
            }
            // Predecessor is missing information
            if( ( predecessorTime == null ) || missingTimeInformation ) {
                // Save the predecessors we wait on
                if( projectOrder.equals( "StartStart" ) ) {
                    // Forward, StartStart waits for starts and EndStart for finishes; backward
                    // planning swaps these. A process adds all of its jobs to the wait set, so the
                    // retry needs each of them.
                    Set<Entity> awaitPredecessor = forward ?
                                                     awaitStart : awaitEnd;
                    if( predecessor.getEntityType()
                                == EntityType.PROCESS ) {
                        Process process = (Process)predecessor;
                        for( Iterator<Job> jobs = process.getJobs().iterator();
                                jobs.hasNext(); ) {
                            Job job = jobs.next();
                            awaitPredecessor.add( job );
                        }
                    } else {
                        awaitPredecessor.add( predecessor );
                    }
                } else if( projectOrder.equals( "EndStart" ) ) {
                    Set<Entity> awaitPredecessor = forward ?
                                                     awaitEnd : awaitStart;
                    if( predecessor.getEntityType()
                                == EntityType.PROCESS ) {
                        Process process = (Process)predecessor;
                        for( Iterator<Job> jobs = process.getJobs().iterator();
                                jobs.hasNext(); ) {
                            Job job = jobs.next();
                            awaitPredecessor.add( job );
                        }
                    } else {
                        awaitPredecessor.add( predecessor );
                    }
                }

                if( devMode ) {
                    logger.fatal( entity + " is not runnable at '"
                                  + date + "' because"
                                  + " one of its predecessors in timing '"
                                  + timing
                                  + "' has not yet started or finished" );
                }
            }
            // All predeccessors are done, start at latest date
            else {
                // Apply buffer time (positive/negative)
                predecessorTime = timing.applyMinBufferTime(
                                           predecessorTime,
                                           forward );
                // An entity can not start before/end after its predecessor has 
                // finished or started regardless of constraint type.
                if( forward && date.before( predecessorTime.getDay() ) ) {
                    // The entity may not start at the given date
                    satisfied = false;
                    if( devMode ) {
                        logger.fatal( entity + " is not runnable at '"
                                      + date + "' because"
                                      + " one of its predecessors in timing '"
                                      + timing
                                      + "' will only be finished at '"
                                      + predecessorTime + "'" );
                    }
                } else if( ( !forward )
                             && date.after( predecessorTime.getDay() ) ) {
                    // The entity may not start at the given date
                    satisfied = false;
                    if( devMode ) {
                        logger.fatal( entity + " is not runnable at '"
                                      + date + "' because"
                                      + " one of its successors in timing '"
                                      + timing
                                      + "' will only be started at '"
                                      + predecessorTime + "'" );
                    }
                }

                // The buffer shifts the predecessor point first. A shifted point on a later day
                // (forward) or an earlier day (backward) blocks this date without recording a
                // wait. startTime keeps the latest point forward and the earliest backward, so the
                // most restrictive timing wins.
                if( forward ) {
                    startTime = (PersonDayTime)ComparableUtils
                                        .getMax(
                                                startTime,
                                                predecessorTime );
                } else {
                    startTime = (PersonDayTime)ComparableUtils.getMin(
                                            startTime,
                                            predecessorTime );
                }
            }
        }

        // The entity can only be considered runnable if all timings are
        // resolved and no predecessor is awaited
        if( satisfied && ( awaitStart.size() + awaitEnd.size() <= 0 ) ) {
            if( devMode ) {
                if( timings.size() == 0 ) {
                    logger.fatal( entity + " is runnable at '" + date
                                  + "'. Reason: no timings." );
                } else {
                    logger.fatal( entity + " is runnable at '" + date
                                  + "'. Reason: all " + timings.size()
                                  + " timings are resolved:" + timings );
                }
            }
            // Without restricting timings start at the beginning (forward)
            // or end (backward) of the given date
            if( startTime == null ) {
                // With no point set by any timing, the entity may use the whole day: forward from
                // 0, backward up to 1.
                startTime = new PersonDayTime( date, forward ? 0d : 1d );
            }
            // Keep the start time within the given date
            if( forward && startTime.getDay().before( date ) ) {
                // A predecessor point on an earlier day does not restrict today, so the start
                // moves to the day's beginning. A point on the same day keeps its fraction; for
                // example, a predecessor ending at 0.5 today lets the job begin at 0.5.
                startTime = new PersonDayTime( date, 0d );
            } else if( !forward && startTime.getDay().after( date ) ) {
                // Backward, a point on a later day lets the entity run up to the end of the given
                // date.
                startTime = new PersonDayTime( date, 1d );
            }
            return startTime;
        }

        // Not runnable at the given date
        return null;
    }

    public ProjectPlanningStrategy getStrategy() {
        return strategy;
    }

    /**
     * Must be called before calculatePlan, which reads the strategy's switches and passes it on to
     * the DayPlan.
     */
    public void setStrategy( ProjectPlanningStrategy strategy ) {
        this.strategy = strategy;
    }

}
