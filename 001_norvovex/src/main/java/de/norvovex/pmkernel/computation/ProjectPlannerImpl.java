package de.norvovex.pmkernel.computation;

import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.Log;
import com.infodesire.v20.util.MultiCache;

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
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * 
 * Implementation of a project planner.
 * 
 */
public class ProjectPlannerImpl implements ProjectPlanner  {
  
  
  /**
   * Macro-Developer-Mode.
   */
  private static boolean devMode = false;   
  
  /**
   * Limit of remaining time inexactness, under which 
   * any remaining value is regarded rounding error only
   * and thus as zero.
   */
  private static double NULL_LIMIT = 0.00000001;
  
  /**
   * Number of days by which the cached working time and vacation
   * lists are expanded when the planned date lies outside of them.
   */
  private static int LOOKAHEAD = 100; 
  
  /**
   * Logger instance.
   */
  private static Logger logger = Logger.getLogger( "bsm.application.Application" );
  
  /**
   * Standard formatter for output in logger.
   */
  private static DateFormat logDateFormat = new SimpleDateFormat( "dd.MM.yyyy (EE)" );
  
  /**
   * NumberFormat used for logging.
   */
  private static NumberFormat logNumberFormat = new DecimalFormat( "#0.00" );
  
  /**
   * Fixed jobs. Their time is distributed between their begin and end date
   * for all days of the calculation that lie within that range.
   */
  private List fixedJobs = new ArrayList();
  
  /**
   * Plannable jobs. These are the jobs for which we need to calculate with respect to 
   * plannable work when their incoming jobs are resolved.
   */
  private List plannableJobs = new ArrayList();
  
  /**
   * Jobs with null work on them. These are jobs that need no time, i.e. they
   * are none of interest but need to be scheduled anyways due to their linking
   * with other jobs.   
   */
  private Set nullJobs    = new HashSet();
  
  /**
   * Milestones placed by the calculation once their timings are resolved. Unchained ones are moved
   * to the fixed milestones.
   */
  private List plannableMilestones = new ArrayList();
  
  /**
   * Milestones that keep their own date.
   */
  private List fixedMilestones     = new ArrayList();
  
  /**
   * Plan.  Data about the future: How much work did we plan on a specific day
   * for a specific job? Maps many Date- instances to many Map- instances which,
   * in turn, map Job- instances to Double- instances that represent the
   * amount of time planned for this job on that day.
   */
  private Map plan = new TreeMap();
  
  /**
   * Start time table. Data about the future: Whenever a job or milestone is
   * started during the calculation, we remember its date here.
   */
  private Map started = new HashMap();
  
  /**
   * End time table. Data about the future: Whenever a job is completed during
   * the calculation, we remember this here. This allows us to 
   * see whether a job has already been completed without actually searching
   * for it in the plan.
   */
  private Map finished  = new HashMap();
  
  /**
   * Actual strategy used to determine how to plan.
   */
  private ProjectPlanningStrategy strategy;
  
  
  public void addFixedJob( Job job ) {
    fixedJobs.add( job );
  }


  public void addPlannableJob( Job job ) {
    plannableJobs.add( job );
  }


  public void addPlannableMilestone( Milestone milestone ) {
    plannableMilestones.add( milestone );
  }


  public void addFixedMilestone( Milestone milestone ) {
    fixedMilestones.add( milestone );
  }


  public void calculatePlan( 
      Date startPoint, 
      boolean forward, 
      MultiCache cache, 
      Log log, 
      ComputationCache computationCache, 
      boolean usePassiveEmployees ) {

    DayPlan dayPlan = new DayPlanImpl();
    dayPlan.setStrategy( strategy );
    
    // Null jobs are cleared on each call, but the fixed and plannable lists keep the changes made
    // below.
    Set unchainedJobs = new HashSet();
    nullJobs.clear(); 
    
    // Jobs whose process has neither incoming nor outgoing timings
    // are not chained and will be treated as fixed jobs.
    for ( Iterator it = plannableJobs.iterator(); it.hasNext(); ) {
      Job job = (Job)it.next();
      Process process = job.getProcess();
      if ( process.getIncomingTimings().size()==0 && 
           process.getOutgoingTimings().size()==0    ) {
        unchainedJobs.add( job );
      } else {
        // Only chained jobs can become null jobs. Unchained ones are moved to the fixed jobs
        // whatever their estimate.
        if ( job.getEstimatedTime() < NULL_LIMIT ) {
          // jobs with no work on them are tracked as null jobs.
          nullJobs.add( job );
        }
      }
    }
    
    // move unchained jobs from plannable to fixed: 
    for ( Iterator it = unchainedJobs.iterator(); it.hasNext(); ) {
      Job job = (Job)it.next();
      // This changes the lists held by the planner, so the move stays in effect for later calls
      // and for getPlan(Date).
      plannableJobs.remove( job );
      fixedJobs.add( job );
    }
    
    // un-plannable null estimated jobs:
    for ( Iterator it = nullJobs.iterator(); it.hasNext(); ) {
      Job job = (Job)it.next();
      plannableJobs.remove( job );
    }
    
    // move unchained milestones from plannable to fixed:
    Set unchainedMilestones = new HashSet();
    for ( Iterator it = plannableMilestones.iterator(); it.hasNext(); ) {
      Milestone milestone = (Milestone)it.next();
      if ( milestone.getIncomingTimings().size()==0 && 
           milestone.getOutgoingTimings().size()==0 ) {
        unchainedMilestones.add( milestone );
      }
    }
    for ( Iterator it = unchainedMilestones.iterator(); it.hasNext(); ) {
      Milestone milestone = (Milestone)it.next();
      plannableMilestones.remove( milestone );
      fixedMilestones.add( milestone );
    }
    
    
    // drop fixed jobs that lie entirely before (forward) or after (backward) the start point.
    // these are not planned, NOR are they counted in totalFixedRemainingTime.
    Date ealiestStart = startPoint;
    Date latestEnd = startPoint;
    {
      List filtered = new ArrayList();
      for ( Iterator it = fixedJobs.iterator(); it.hasNext(); ) {
        Job job = (Job)it.next();
        // Forward keeps fixed jobs that end on or after the start point; backward keeps those that
        // begin on or before it. The kept jobs widen the range used to build the initial
        // working-time lists.
        if ( ( forward && !job.getEndDatePlanning().before( startPoint ) ) ||
             (!forward && !job.getBeginDatePlanning().after( startPoint ) )     ) {
          ealiestStart = DateUtils.getMin( ealiestStart, job.getBeginDatePlanning() );
          latestEnd = DateUtils.getMax( latestEnd, job.getEndDatePlanning() );
          filtered.add( job );
        }
      }
      fixedJobs = filtered;
    }
    
    // start from scratch/initialization:
    plan.clear();
    started.clear();
    finished.clear();
    
    // register fixed milestones by their date:
    for ( Iterator it = fixedMilestones.iterator(); it.hasNext(); ) {
      Milestone milestone = (Milestone)it.next();
      started.put( milestone, milestone.getDate() );
    }
    
    Set employees = new HashSet();
    
    double totalPlannableRemainingTime = 0;
    double totalFixedRemainingTime = 0;
    Map remainingTimes = new HashMap();   // remaining time per job

    // collect fixed jobs:
    for ( Iterator it = fixedJobs.iterator(); it.hasNext(); ) {
      Job job = (Job)it.next();
      // Forward counts what is still open at the start point; backward plans the full estimate.
      double remainingTime = forward ? job.findRemainingTime( startPoint, TimeTrackingCache.NO_CACHE ) : job.getEstimatedTime();
      remainingTimes.put( job, new Double( remainingTime ) );
      totalFixedRemainingTime += remainingTime;
      employees.add( job.getEmployee() );
    }
    
    // collect plannable jobs:
    for ( Iterator it = plannableJobs.iterator(); it.hasNext(); ) {
      Job job = (Job)it.next();
      double remainingTime = forward ? job.findRemainingTime( startPoint, TimeTrackingCache.NO_CACHE ) : job.getEstimatedTime();
      // A chained job with no remaining time at the start point becomes a null job. It is
      // scheduled because of its links but gets zero hours.
      if ( remainingTime > 0 ) {  // jobs without remaining time are tracked as null jobs
        remainingTimes.put( job, new Double( remainingTime ) );
        totalPlannableRemainingTime += remainingTime;
        employees.add( job.getEmployee() );
        // Planning dates of plannable jobs are cleared. During the run, isRunnable reads their
        // dates from the started and finished tables instead.
        job.setBeginDatePlanning( null );
        job.setEndDatePlanning( null );
      } else {
        // we need to track this jobs, but not plan it otherwise:
        nullJobs.add( job );
      }
    }
    
    // remove null jobs from plannable jobs:
    for ( Iterator it=nullJobs.iterator(); it.hasNext(); ) {
      Job job = (Job)it.next();
      plannableJobs.remove( job );
    }
    
    for ( Iterator it = nullJobs.iterator(); it.hasNext(); ) {
      Job job = (Job)it.next();
      // Null jobs carry zero remaining time, so they can still be looked up in remainingTimes.
      remainingTimes.put( job, new Double( 0 ) );
      employees.add( job.getEmployee() );
      job.setBeginDatePlanning( null );
      job.setEndDatePlanning( null );
    }
    
    for ( Iterator it = employees.iterator(); it.hasNext(); ) {
      Employee employee = (Employee)it.next();
      
      if ( strategy.getApplyEmployeeRestrictions() ) {
      
        // Lists are cached per employee under a fixed key, so a list already in the cache is
        // reused whatever range it was built for. Dates outside that range are covered by the
        // expansion in the day loop.
        DateList vacations = (DateList)cache.get( "findVacations", employee );
        if ( vacations==null ) {
          vacations = employee.findVacations( ealiestStart, latestEnd );
          cache.put( "findVacations", employee, vacations );
        }
        DateList dailyPlannedWorkingTimes = (DateList)cache.get( "findPlannedWorkingTimes", employee );
        if ( dailyPlannedWorkingTimes==null ) {
          dailyPlannedWorkingTimes = employee.findPlannedWorkingTimes( ealiestStart, latestEnd, computationCache, usePassiveEmployees );
          cache.put( "findPlannedWorkingTimes", employee, dailyPlannedWorkingTimes );
        }
      
      } else {
        
        DateList dailyPlannedWorkingTimes = (DateList)cache.get( "findPlannedWorkingTimes", employee );
        if ( dailyPlannedWorkingTimes==null ) {
          dailyPlannedWorkingTimes = employee.getCalendar().findPlannedWorkingTimes( ealiestStart, latestEnd );
          cache.put( "findPlannedWorkingTimes", employee, dailyPlannedWorkingTimes );
        }
        
      }
    }
    
    int remainingPlannableMilestones = plannableMilestones.size();
    
    // each iteration means one day ahead:
    for ( Iterator it = DateUtils.iterator( startPoint, null, Calendar.DATE, forward ? 1 : -1 ); it.hasNext() && (totalPlannableRemainingTime > NULL_LIMIT || remainingPlannableMilestones>0 );  ) {
      Date date = (Date)it.next();
      
      if ( devMode ) {
        logger.fatal( "" );
        logger.fatal( ">> "+logDateFormat.format( date ) );
        logger.fatal( "totalPlannableRemainingTime (>0): "+totalPlannableRemainingTime );
        logger.fatal( "totalFixedRemainingTime (>0): "+totalFixedRemainingTime );
        logger.fatal( "remainingPlannableMilestones (>0): "+remainingPlannableMilestones );
        logger.fatal( ">> "+logDateFormat.format( date ) );
      }
      
      /*
       * Time planned for each job on this day.
       */
      Map day = new HashMap();
      // Every visited day gets a map, even an empty one, so getPlan can look up any visited date.
      plan.put( date, day );
      
      /**
       * Working time planning for fixed jobs:
       */
      Map remainingForPlannableJobsByEmployee = new HashMap();  
      for ( Iterator it2 = employees.iterator(); it2.hasNext(); ) {
        Employee employee = (Employee)it2.next();
        double allFixedJobsTime = 0;
        
        // get working time and vacation lists for this day:
        DateList dailyPlannedWorkingTimes = (DateList)cache.get( "findPlannedWorkingTimes", employee );
        DateList vacations = (DateList)cache.get( "findVacations", employee );
        
        // The cached working-time list must cover this date, since the value for the date is
        // unboxed below. Days advance one at a time, so one expansion of LOOKAHEAD days beyond the
        // current edge brings the date back inside.
        if (    date.after( dailyPlannedWorkingTimes.getEnd() )
             || date.before( dailyPlannedWorkingTimes.getStart() ) ) {
          
          // date is after or before the bounds of the planned working time & vacation lists.
          // this means these lists need to be expanded:
          DateTime expandStart = null;
          DateTime expandEnd = null;
          if ( date.after( dailyPlannedWorkingTimes.getEnd() ) ) {
            // date is after end:
            expandStart = new DateTime( dailyPlannedWorkingTimes.getEnd() );
            expandEnd = new DateTime( dailyPlannedWorkingTimes.getEnd() );
            expandStart.add( Calendar.DATE, 1 );
            // With LOOKAHEAD at 100, a list ending on the 10th is extended from the 11th through
            // the 10th plus 101 days. Backward mirrors this before the start.
            expandEnd.add( Calendar.DATE, LOOKAHEAD+1 );   // take an extra day
          } else {
            // date is before start:
            expandStart = new DateTime( dailyPlannedWorkingTimes.getStart() );
            expandEnd = new DateTime( dailyPlannedWorkingTimes.getStart() );
            expandEnd.add( Calendar.DATE, -1 );
            expandStart.add( Calendar.DATE, - (LOOKAHEAD+1) );   // take an extra day
          }
          
          // The new entries are added into the list obtained from the cache; no put follows.
          // Vacations are touched only when employee restrictions apply, because only then was a
          // vacation list cached.
          DateList expandWorkingTimes = strategy.getApplyEmployeeRestrictions()
              ? employee.findPlannedWorkingTimes( expandStart.getTime(), expandEnd.getTime(), computationCache, usePassiveEmployees )
              : employee.getCalendar().findPlannedWorkingTimes( expandStart.getTime(), expandEnd.getTime() );
          
          // add the new stuff to lists:
          dailyPlannedWorkingTimes.addAll( expandWorkingTimes );
          
          if ( strategy.getApplyEmployeeRestrictions() ) {
            
            DateList expandVacations = employee.findVacations( expandStart.getTime(), expandEnd.getTime() );
            vacations.addAll( expandVacations );
            
          }
          
        }
        
        // start with full time for every day:
        double plannedWorkingTimeDay = (Double)dailyPlannedWorkingTimes.get( date );
        
        double vacationTime = 0;
        if ( strategy.getApplyEmployeeRestrictions() ) {
          // find vacation for this day:
          WorkingTime vacation = (WorkingTime)vacations.get( date );
          if ( vacation!=null ) {
            vacationTime = vacation.getDuration();
          }
        }
        
        
        // available working time for this day:
        double effectiveWorkingTimeDay = plannedWorkingTimeDay - vacationTime;
        if ( devMode ) {
          logger.fatal( 
              logDateFormat.format( date )+" "+
              "effectiveWorkingTimeDay="+employee+": "+
              effectiveWorkingTimeDay+" "+
              "(work/vacation:"+plannedWorkingTimeDay+
              "/"+vacationTime+")" );
        }
      
        // calculate fixed jobs:
        for ( Iterator it3 = fixedJobs.iterator(); it3.hasNext(); ) {
          Job job = (Job)it3.next();
          
          // Fixed time is booked per employee, and only from the job's begin date on (forward) or
          // up to its end date (backward).
          if ( !job.getEmployee().equals( employee ) ) {
            continue;
          }
          if (   ( forward && date.before( job.getBeginDatePlanning() ) ) ||
                 (!forward && date.after( job.getEndDatePlanning() ) )       ) {
            continue;
          }
          
          double remainingTime = (Double)remainingTimes.get( job );
          
          if ( remainingTime > NULL_LIMIT ) {
            
            Date startDate = forward ? date : job.getBeginDatePlanning();
            Date endDate = forward ? job.getEndDatePlanning() : date;
            
            
            // get/calculate remaining working time for this job from date to endDate: 
            
            Double remainingWorkingTime = (Double)cache.get( "remainingWorkingTime", employee, startDate, endDate );
            // Cached by employee and range across calls sharing the cache. Forward, the range runs
            // from today to the end date; backward, from the begin date to today.
            if ( remainingWorkingTime==null ) {
              remainingWorkingTime = new Double( 
                  forward 
                      ? dailyPlannedWorkingTimes.sum( date, job.getEndDatePlanning() )
                      : dailyPlannedWorkingTimes.sum( job.getBeginDatePlanning(), date )
              );
              
              cache.put( "remainingWorkingTime", employee, startDate, endDate, remainingWorkingTime );
            }
            
            //
            // The remaining time of a fixed job is distributed
            // over the remaining working time up to its end date
            // (forward) or from its begin date (backward).
            // Dividing planned working time of this day by remaining 
            // working time yields percentage of work.
            //
            double percentageToday = plannedWorkingTimeDay / remainingWorkingTime.doubleValue();
            
            // A fixed job gets a share of its remaining time each day: today's planned hours
            // divided by the planned hours left in its range. Example: 8h today, 40h planned from
            // today to the end date and 10h remaining give 8/40*10 = 2h. The next day gives 8/32*8
            // = 2h. On the last day the factor is 1, so all remaining time is booked by the end
            // date.
            double jobTime = percentageToday * remainingTime;
            day.put( job, new Double( round( jobTime, 6 ) ) );
            allFixedJobsTime += jobTime;
            totalFixedRemainingTime -= jobTime;
            
            remainingTimes.put( 
              job, 
              new Double( remainingTime - jobTime ) 
            );
            
            if ( log!=null ) {
              log.log( 
                  (byte) 0, 
                  new LocalizedString( 
                      "ProjectPlanning", 
                      "fixed job (total - day = remaining) $0 - $1 = $2 at $3 for: $4",
                      logNumberFormat.format( remainingTime ),
                      logNumberFormat.format( jobTime ),
                      logNumberFormat.format( remainingTime - jobTime ),
                      logDateFormat.format( date ),
                      job.getCaption( false )
                  )
              );
            }
            
            if ( devMode ) {
              logger.fatal( "Fixed job   "+job+" -> "+jobTime+"h (remaining "+(remainingTime - jobTime)+"h)" );
            }
          }
        }
        
        // What is left after vacation and fixed jobs is this employee's capacity for plannable
        // jobs today. It goes negative when fixed work exceeds the day, which leaves nothing for
        // plannable jobs.
        remainingForPlannableJobsByEmployee.put( 
            employee, 
            new Double( 
                effectiveWorkingTimeDay - allFixedJobsTime 
            ) 
        );
      }
 
      
      // work on plannable tasks:
      
      Set currentPlannableJobs = new HashSet();
      currentPlannableJobs.addAll( plannableJobs );
      
      Set currentPlannableMilestones = new HashSet();
      currentPlannableMilestones.addAll( plannableMilestones );
      
      // Summed over all employees; the passes continue while any employee has capacity.
      double remainingForAllPlannableJobs = CollectionUtils.sumDouble( remainingForPlannableJobsByEmployee.values() );
      
      if ( devMode ) {
        logger.fatal( "RemainingForAllPlannableJobs: "+remainingForAllPlannableJobs+" h" );
      }
      
      // Several passes run within one day. Each pass plans what is runnable. The next pass retries
      // only entities that waited on something started or finished in the pass before. This lets
      // chains of dependent work move forward on the same day while capacity remains or null jobs
      // exist.
      while ( 
           ( currentPlannableJobs.size() + currentPlannableMilestones.size() )>0 &&
           ( remainingForAllPlannableJobs>NULL_LIMIT || nullJobs.size()>0 )
      ) {
        
        // Rebuilt on each pass; each entry maps an entity to the entities it still awaits.
        Map waitingStart = new HashMap();   // Jobs/milestones that await a job/milestone to be STARTed before running
        Map waitingEnd   = new HashMap();   // ... ie to be finished  
        
        for ( Iterator it2 = employees.iterator(); it2.hasNext(); ) {
          Employee employee = (Employee)it2.next();
          
          Map dayPlannableJobs = new HashMap();
          
          // Jobs are offered only while this employee has capacity left. Once it falls to
          // NULL_LIMIT, this employee's other jobs are neither planned nor recorded as waiting in
          // this pass.
          double remainingForPlannableJobs = ((Double)remainingForPlannableJobsByEmployee.get( employee )).doubleValue();
          
          // find runnable jobs:
          for ( Iterator it3 = currentPlannableJobs.iterator(); remainingForPlannableJobs>NULL_LIMIT && it3.hasNext(); ) {   
            Job plannableJob = (Job)it3.next();
            if ( !plannableJob.getEmployee().equals( employee ) ) {
              continue;
            }
            Set awaitStart = new HashSet();
            Set awaitEnd = new HashSet();
            if ( isRunnable( plannableJob, date, awaitStart, awaitEnd, forward ) ) {
              double remainingTime = ((Double)remainingTimes.get( plannableJob )).doubleValue();
              if ( remainingTime > NULL_LIMIT ) {
                dayPlannableJobs.put( plannableJob, new Double( remainingTime ) );
              }
            } else {
              if ( awaitStart.size()>0 ) {
                waitingStart.put( plannableJob, awaitStart );
              }
              if ( awaitEnd.size()>0 ) {
                waitingEnd.put( plannableJob, awaitEnd );
              }
            }
          }
          
          // find runnable null jobs:
          Set currentNullJobs = new HashSet();
          currentNullJobs.addAll( nullJobs );
          for ( Iterator it3 = currentNullJobs.iterator(); it3.hasNext(); ) {   
            Job nullJob = (Job)it3.next();
            if ( !nullJob.getEmployee().equals( employee ) ) {
              continue;
            }
            // skip if job was finished previously:
            if ( ( forward && finished.containsKey( nullJob ) ) ||
                 (!forward &&  started.containsKey( nullJob ) )    ) {
              continue;
            }
            Set awaitStart = new HashSet();
            Set awaitEnd = new HashSet();
            // A runnable null job is placed with zero time and is started and finished on the same
            // day. The finished or started check above keeps it from being placed twice.
            if ( isRunnable( nullJob, date, awaitStart, awaitEnd, forward ) ) {
              dayPlannableJobs.put( nullJob, new Double( 0 ) );            
              if ( forward ) {
                finished.put( nullJob, date );
              } else {
                started.put( nullJob, date );
              }
              
              if ( forward ) {
                if ( !started.containsKey( nullJob ) ) {
                  started.put( nullJob, date );
                }
              } else {
                if ( !finished.containsKey( nullJob ) ) {
                  finished.put( nullJob, date );
                }
              }
            } else {
              if ( awaitStart.size()>0 ) {
                waitingStart.put( nullJob, awaitStart );
              }
              if ( awaitEnd.size()>0 ) {
                waitingEnd.put( nullJob, awaitEnd );
              }
            }
          }
          
          // create plan for runnable jobs:
          
          Map dayPlannningResult = dayPlan.plan( 
            dayPlannableJobs, 
            remainingForPlannableJobs,
            computationCache
          );
          // distribute jobs according to dayPlannningResult:
          for ( Iterator it3 = dayPlannningResult.keySet().iterator(); it3.hasNext(); ) { 
            
            Job plannableJob = (Job)it3.next();
            if ( plannableJob.getEmployee().equals( employee ) ) {    // needed? employees are separated anyway
              
              double remainingTime = ((Double)remainingTimes.get( plannableJob )).doubleValue();
              double jobTime = ((Double)dayPlannningResult.get( plannableJob )).doubleValue();
              
              remainingForPlannableJobs -= jobTime;
              remainingForAllPlannableJobs -= jobTime;
              totalPlannableRemainingTime -= jobTime;
              
              day.put( plannableJob, new Double( round( jobTime, 6 ) ) ); 
              
              remainingTime -= jobTime;
              remainingTimes.put( 
                  plannableJob, 
                  new Double( remainingTime ) 
              );
              
              if ( log!=null ) {
                log.log( 
                    (byte) 0, 
                    new LocalizedString( 
                        "ProjectPlanning", 
                        "planned job (total - day = remaining) $0 - $1 = $2 at $3 for: $4",
                        logNumberFormat.format( remainingTime + jobTime ),
                        logNumberFormat.format( jobTime ),
                        logNumberFormat.format( remainingTime ),
                        logDateFormat.format( date ),
                        plannableJob.getCaption( false )
                    )
                );
              }
              
              if ( devMode ) {
                logger.fatal( "Planned job "+plannableJob+" -> "+jobTime+"h (remaining "+remainingTime+"h)" );
              }
              
              // A job whose remaining time drops below NULL_LIMIT ends here. Forward it finishes
              // today; backward it starts today, since that calculation runs from the end towards
              // the beginning.
              if ( remainingTime < NULL_LIMIT ) {
                if ( forward ) {
                  finished.put( plannableJob, date );
                } else {
                  started.put( plannableJob, date );
                }
              }
              
              // The first day a job gets time marks its start forward, or its finish backward.
              if ( forward ) {
                if ( !started.containsKey( plannableJob ) ) {
                  started.put( plannableJob, date );
                }
              } else {
                if ( !finished.containsKey( plannableJob ) ) {
                  finished.put( plannableJob, date );
                }
              }
            }
          }
          
          // Stored so the next pass of the same day continues from what is left.
          remainingForPlannableJobsByEmployee.put( employee, new Double( remainingForPlannableJobs ) );
          
          // find runnable milestones:
          for ( Iterator it3 = currentPlannableMilestones.iterator(); it3.hasNext(); ) {
            Milestone milestone = (Milestone)it3.next();
            // Milestones are checked once per employee within a pass, and this check keeps one
            // from being counted twice. A reached milestone starts and finishes on the same date.
            if ( !started.containsKey( milestone ) ) {
              
              Set awaitStart = new HashSet();
              Set awaitEnd = new HashSet();
              if ( isRunnable( milestone, date, awaitStart, awaitEnd, forward ) ) {
                started.put( milestone, date );
                finished.put( milestone, date );
                remainingPlannableMilestones--;
                if ( devMode ) {
                  logger.fatal( "Planned milestone "+milestone );
                }
                waitingStart.remove( milestone );
                waitingEnd.remove( milestone );
              } else {
                if ( awaitStart.size()>0 ) {
                  waitingStart.put( milestone, awaitStart );
                }
                if ( awaitEnd.size()>0 ) {
                  waitingEnd.put( milestone, awaitEnd );
                }
              }
            }
          }
          
        }
        
        // processing next round ahead:
        
        currentPlannableJobs.clear();
        currentPlannableMilestones.clear();
        
        // now try to advance "waiting" jobs:
        for ( Iterator it3 = waitingStart.keySet().iterator(); it3.hasNext(); ) {
          // An entity waiting on starts is retried once all of them are in the started table. One
          // waiting on ends is retried once all of them are in the finished table.
          Entity entity = (Entity)it3.next();
          Set awaitStart = (Set)waitingStart.get( entity );
          boolean allStarted = true;
          for ( Iterator it4 = awaitStart.iterator(); it4.hasNext(); ) {
            Entity startable = (Entity)it4.next();
            if ( !started.containsKey( startable ) ) {
              allStarted = false;   // too early
              break;
            }
          }
          if ( allStarted ) {
            if ( entity.getEntityType() == EntityType.JOB ) {
              currentPlannableJobs.add( entity );
            } else {
              currentPlannableMilestones.add( entity );
            }
          }
        }
        
        for ( Iterator it3 = waitingEnd.keySet().iterator(); it3.hasNext(); ) {
          Entity entity = (Entity)it3.next();
          Set awaitEnd = (Set)waitingEnd.get( entity );
          boolean allEnded = true;
          for ( Iterator it4 = awaitEnd.iterator(); it4.hasNext(); ) {
            Entity endable = (Entity)it4.next();
            if ( !finished.containsKey( endable ) ) {
              allEnded = false; // too early
              break;
            }
          }
          if ( allEnded ) {
            if ( entity.getEntityType() == EntityType.JOB ) {
              currentPlannableJobs.add( entity );
            } else {
              currentPlannableMilestones.add( entity );
            }
          }
        }
      }
      
      // stop if an employee with remaining work has no more working time:
      
      boolean cannotFinish = false; 
      for ( Iterator it2 = plannableJobs.iterator(); it2.hasNext(); ) {
        Job job = (Job)it2.next();
        double remainingTime = ((Double)remainingTimes.get( job )).doubleValue();
        if ( !(remainingTime>NULL_LIMIT) ) {
          continue;
        }
        Employee employee = job.getEmployee();
        
        boolean isWorkingAfter = true;
        boolean isWorkingBefore = true;
        
        // When passive employees are used, a passive employee counts as working on both sides of
        // the date.
        if ( !usePassiveEmployees || employee.getActive() ) {
          isWorkingAfter = employee.isWorkingAfter( date );
          isWorkingBefore = employee.isWorkingBefore( date );
        }

        if ( forward && !isWorkingAfter ) {
          
          if ( log!=null ) {
            log.log( 
                (byte) 2, 
                new LocalizedString( 
                    "ProjectPlanning", 
                    "Calculation can not be finished because of Employee $0 not having any working time after $1",
                    employee.getCaption( false ),
                    logDateFormat.format( date )
                )
            );
          }
          cannotFinish = true;
          break;
        }
        if ( !forward && !isWorkingBefore ) {
          
          if ( log!=null ) {
            log.log( 
                (byte) 2, 
                new LocalizedString( 
                    "ProjectPlanning", 
                    "Calculation can not be finished because of Employee $0 not having any working time before $1",
                    employee.getCaption( false ),
                    logDateFormat.format( date )
                )
            );
          }
          
          cannotFinish = true;
          break;
        }
      }
      try {
        // Returning ends the calculation when an employee with remaining work has no working time
        // left in the direction of travel, or when the date passes the bounds below (ten years
        // from now forward, a fixed date backward). Otherwise the open-ended day loop would not stop.
        DateTime max = new DateTime();
        max.add( Calendar.YEAR, 10 );
        if (   cannotFinish
            || (  forward && date.after(  max.getTime() ) ) 
            || ( !forward && date.before( new DateTime("1.1.1990").getTime() ) )   ) {
          
          return;
        }
      } catch ( Exception ex ) {
        // do nothing
      }
    }
  }


  public double getPlan( Date date, Job job ) {
    
    // The date must be one the calculation visited; other dates have no day map.
    Map day = (Map)plan.get( date );
    Double time = (Double)day.get( job );
    if ( time!=null ) {
      return time.doubleValue();
    } else {
      return 0.0;
    }
  }


  public double getPlan( Date date ) {
    
    double result = 0.0;
    
    for ( Iterator it = fixedJobs.iterator(); it.hasNext(); ) {
      result += getPlan( date, (Job)it.next() );
    }
    
    for ( Iterator it = plannableJobs.iterator(); it.hasNext(); ) {
      result += getPlan( date, (Job)it.next() );
    }

    return result;
  }


  public Date getFirst( Job job ) {
   
    // Null jobs get no time in the plan, so their dates come from the start and finish tables.
    if ( nullJobs.contains( job ) ) {
      
      return (Date)started.get( job );
      
    } else {
      
      // The plan is a TreeMap, so days are scanned in ascending order whatever the direction of
      // the calculation. A job with a zero estimate counts on any day that has an entry for it.
      for ( Iterator it = plan.keySet().iterator(); it.hasNext(); ) {
        Date date = (Date)it.next();
        Map day = (Map)plan.get( date );
        Double time = (Double)day.get( job );
        if ( time!=null && ( time.doubleValue()>0 || job.getEstimatedTime() < NULL_LIMIT ) ) {
  
          return date;
        }
      }
      return null;
    }
  }


  public Date getLast( Job job ) {
    
    if ( nullJobs.contains( job ) ) {
      
      return (Date)finished.get( job );
      
    } else {
      
      Date result = null;
      for ( Iterator it = plan.keySet().iterator(); it.hasNext(); ) {
        Date date = (Date)it.next();
        Map day = (Map)plan.get( date );
        Double time = (Double)day.get( job );
        if ( time!=null && ( time.doubleValue()>0 || job.getEstimatedTime() < NULL_LIMIT ) ) {
          result = DateUtils.getMax( result, date );
        }
      }
      return result;
    }
  }


  public Date getMilestoneDate( Milestone milestone ) {

    return (Date)started.get( milestone );
  }


  public String debug() {
    StringBuffer result = new StringBuffer();
    
    for ( Iterator it = plan.keySet().iterator(); it.hasNext(); ) {
      Date date = (Date)it.next();
      result.append( logDateFormat.format( date )+"\n" );
      
      result.append( "  " + plan.get( date ) + "\n" );
      
      // Only plannable milestones are listed.
      for ( Iterator it2 = plannableMilestones.iterator(); it2.hasNext(); ) {
        Milestone milestone = (Milestone)it2.next();
        Date milestoneDate = getMilestoneDate( milestone );
        if ( milestoneDate!=null ) {
          if ( milestoneDate.equals( date ) ) {
            result.append( "  " + milestone + "\n" );
          }
        }
      }
    }
    
    return result.toString();
  }


  private static double round( double value, int precision ) {
    
    // Rounds half up at the given decimal place. For example, round(1.23456789, 6) is 1.234568.
    double rounded = value * Math.pow( 10, precision );
    rounded = Math.round( rounded );
    rounded = rounded / Math.pow( 10, precision );
    return rounded;
  }


  /**
   * This method examines the events before the entity
   * to be started, i.e. it evaluates the (incoming)
   * timings of the event. It then returns whether the
   * event can be started on the current date.
   * @param forward If true, the calculation is done forward, considering incoming timings. Otherwise 
   *                outgoing timings are considered.
   */
  private boolean isRunnable( Entity entity, Date date, Set awaitStart, Set awaitEnd, boolean forward ) {

    // An entity already recorded as started needs no further check, so a job keeps being planned
    // on the days after its first.
    if ( started.containsKey( entity ) ) {
      return true;
    }
    
    EntityList timings = null;
    if ( entity.getEntityType() == EntityType.JOB ) {
      if ( forward ) {
        timings = ((Job)entity).getProcess().getIncomingTimings();
      } else {
        timings = ((Job)entity).getProcess().getOutgoingTimings();
      }
    } else {
      if ( forward ) {
        timings = ((Milestone)entity).getIncomingTimings();
      } else {
        timings = ((Milestone)entity).getOutgoingTimings();
      }
    }

    boolean ok = true;
    
    for ( int i = 0; i < (timings).size(); i++ ) {
      ProjectTiming timing = (ProjectTiming)(timings).get( i );
      // Forward uses incoming timings and their source; backward uses outgoing timings and their
      // target. Here the predecessor is the entity that must come first in the direction of the
      // calculation.
      Entity predecessor = forward ? timing.getSource() : timing.getTarget();
      String projectOrder = timing.getProjectOrder();
      
      Date predecessorDate = null;
      boolean noDate = false;
      
      if ( predecessor.getEntityType() == EntityType.MILESTONE ) {

        Milestone milestone = (Milestone)predecessor;
          
        // A plannable milestone has a date only once it has been reached in this run. Other
        // milestones supply their own date.
        if ( plannableMilestones.contains( milestone ) ) {
          predecessorDate = (Date)started.get( milestone );
        } else {
          predecessorDate = milestone.getDate();
        }
      } else {
      
        Process process = (Process)predecessor;
      
        EntityList jobs = (process).getJobs();
        
        for ( int j = 0; j < jobs.size(); j++ ) {
        
          Job job = (Job)jobs.get( j );
         
          // Jobs planned in this run take their dates from the started and finished tables, and a
          // missing date marks the timing as unresolved. Other jobs take their planning begin and
          // end dates. Forward keeps the latest date across the process, backward the earliest.
          if ( plannableJobs.contains( job ) || nullJobs.contains( job ) ) {
            
            if ( forward ) {
              
              if ( projectOrder.equals( "StartStart" ) ) {
                
                Date startedDate = (Date)started.get( job );
                predecessorDate = DateUtils.getMax( predecessorDate, startedDate );
                
                if ( startedDate==null ) {
                  noDate = true;
                }
              }
              if ( projectOrder.equals( "EndStart" ) ) {
                
                Date finishedDate = (Date)finished.get( job );
                predecessorDate = DateUtils.getMax( predecessorDate, finishedDate );
                
                if ( finishedDate==null ) {
                  noDate = true;
                }
              }
            } else {
              // for backward calculation
              
              if ( projectOrder.equals( "StartStart" ) ) {
                
                // Backward, StartStart is checked against the predecessor's finish and EndStart
                // against its start, because dates run in reverse.
                Date finishedDate = (Date)finished.get( job );
                predecessorDate = DateUtils.getMin( predecessorDate, finishedDate );
                
                if ( finishedDate==null ) {
                  noDate = true;
                }
              }
              if ( projectOrder.equals( "EndStart" ) ) {
                
                Date startedDate = (Date)started.get( job );
                predecessorDate = DateUtils.getMin( predecessorDate, startedDate );
                
                if ( startedDate==null ) {
                  noDate = true;
                }
              }
            }
          
          } else {
            
            if ( forward ) {
            
              if ( projectOrder.equals( "StartStart" ) ) {
                predecessorDate = DateUtils.getMax( predecessorDate, job.getBeginDatePlanning() );
              }
              if ( projectOrder.equals( "EndStart" ) ) {
                predecessorDate = DateUtils.getMax( predecessorDate, job.getEndDatePlanning() );
              }
            } else {
            
              if ( projectOrder.equals( "StartStart" ) ) {
                predecessorDate = DateUtils.getMin( predecessorDate, job.getEndDatePlanning() );
              }
              if ( projectOrder.equals( "EndStart" ) ) {
                predecessorDate = DateUtils.getMin( predecessorDate, job.getBeginDatePlanning() );
              }
            }
          }
        }
      }

      
      // A predecessor without a date yet does not block by date. Instead, every job of its
      // process, or the milestone itself, goes into an await set so the caller can retry once
      // those have started or finished. Forward, StartStart waits on starts and EndStart on
      // finishes; backward, the two sets swap.
      if ( predecessorDate==null || noDate ) {
        if ( projectOrder.equals( "StartStart" ) ) {
          
          Set await = forward ? awaitStart : awaitEnd;
          
          if ( predecessor.getEntityType() == EntityType.PROCESS ) {
            Process process = (Process)predecessor;
            EntityList jobs = (process).getJobs();
            for ( int j = 0; j < jobs.size(); j++ ) {
              await.add( jobs.get( j ) );
            }
          } else {
            // e.g. milestone:
            await.add( predecessor );
          }
          
        } else if ( projectOrder.equals( "EndStart" ) ) {
          
          Set await = forward ? awaitEnd : awaitStart;
          
          if ( predecessor.getEntityType() == EntityType.PROCESS ) {
            Process process = (Process)predecessor;
            EntityList jobs = (process).getJobs();
            for ( int j = 0; j < jobs.size(); j++ ) {
              await.add( jobs.get( j ) );
            }
          } else {
            // e.g. milestone:
            await.add( predecessor );
          }
          
        } // else not a timing for plannables
      
        if ( devMode ) {
          logger.fatal( entity+" is not runnable at '"+logDateFormat.format( date )+"' because"+
                        " one of its predecessors in timing '"+timing+"' has not yet started or finished" );
        }
        continue;
      }
      
      // The timing's minimum buffer shifts the predecessor date. Forward, the day must not lie
      // before it; backward, it must not lie after it.
      predecessorDate = timing.applyMinBufferTime( predecessorDate, forward );
      
      if ( forward ) {
        if ( date.before( predecessorDate ) ) {
          ok = false;
          if ( devMode ) {
            logger.fatal( entity+" is not runnable at '"+logDateFormat.format( date )+"' because"+
                          " one of its predecessors in timing '"+timing+"' will only be finished at '"+logDateFormat.format( predecessorDate )+"'" );
          }
        }
      } else {
        if ( date.after( predecessorDate ) ) {
          ok = false;
          if ( devMode ) {
            logger.fatal( entity+" is not runnable at '"+logDateFormat.format( date )+"' because"+
                          " one of its successors in timing '"+timing+"' will only be started at '"+logDateFormat.format( predecessorDate )+"'" );
          }
        }
      }
    }
    
    // The entity is runnable only if no timing found the day too early and nothing is awaited.
    // Callers pass fresh empty sets, so any entry here comes from this call.
    if ( ok && awaitStart.size() + awaitEnd.size() <= 0 ) {
      
      if ( devMode ) {
        if ( timings.size()==0 ) {
          
          logger.fatal( entity+" is runnable at '"+logDateFormat.format( date )+"'. Reason: no timings." );
        } else {
          logger.fatal( entity+" is runnable at '"+logDateFormat.format( date )+"'. Reason: all "+timings.size()+" timings are resolved:"+timings );
        }
      }
      
      return true;
    } else {
      return false;
    }
  }

  
  /**
   * Returns the strategy used to determine how to plan.
   */
  public ProjectPlanningStrategy getStrategy() {
    return strategy;
  }


  /**
   * Sets the strategy used to determine how to plan.
   */
  public void setStrategy( ProjectPlanningStrategy strategy ) {
    this.strategy = strategy;
  }


  /**
   * Returns whether developer mode messages shall be shown.
   */ 
  public static boolean getDevMode() {
    
    return devMode;
  }
  
  
  /**
   * Sets whether developer mode messages shall be shown, also for the day planner.
   */ 
  public static void setDevMode( boolean devMode ) {
    
    // The flag is static, so it affects every planner and the day planner too.
    ProjectPlannerImpl.devMode = devMode;
    
    DayPlanImpl.setDevMode( devMode );
  }
}
