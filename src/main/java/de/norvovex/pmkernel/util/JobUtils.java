package de.norvovex.pmkernel.util;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Process;
import de.norvovex.pmkernel.Progress;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.pricing.JobPricing;

import java.util.Date;
import java.util.List;

/**
 * Progress arithmetic of jobs and processes and their estimated costs. A state is the share done
 * (0 to 1): with T hours tracked up to a date and R hours to completion, the state is T / (T + R),
 * and back, R = T * (1 - state) / state.
 */
public class JobUtils {

  /**
   * The state of the job on the date from its time to completion.
   */
  public static double calculateStateFromTimeToCompletion( Job job, Date date,
      double timeToCompletion, TimeTrackingCache cache ) {
    return stateOf( trackedTime( job, date, cache ), timeToCompletion );
  }

  /**
   * The state of the process on the date from its time to completion; its jobs' tracked time
   * counts.
   */
  public static double calculateStateFromTimeToCompletion( Process process, Date date,
      double timeToCompletion, TimeTrackingCache cache ) {
    return stateOf( trackedTime( process, date, cache ), timeToCompletion );
  }

  /**
   * The time to completion of the job on the date from its state. Without any state the
   * estimated time less the tracked time remains; when done, nothing.
   */
  public static double calculateTimeToCompletionFromState( Job job, Date date, double state,
      TimeTrackingCache cache ) {
    return timeToCompletionOf( trackedTime( job, date, cache ), state, job.getEstimatedTime() );
  }

  /**
   * As for a job, with the tracked and estimated time of the process's jobs.
   */
  public static double calculateTimeToCompletionFromState( Process process, Date date,
      double state, TimeTrackingCache cache ) {
    double estimated = 0.0;
    List jobs = process.getJobs();
    for ( int i = 0; i < jobs.size(); i++ ) {
      estimated += ( (Job) jobs.get( i ) ).getEstimatedTime();
    }
    return timeToCompletionOf( trackedTime( process, date, cache ), state, estimated );
  }

  /**
   * The time to completion as of the last estimation: its time to completion if it gave one, else
   * from its state (in percent) and the time tracked up to it; without an estimation, the
   * estimated time less all tracked time. Time tracked after the estimation is not subtracted
   * here.
   */
  public static double calculateTimeToCompletion( Double estimatedTimeToCompletion,
      Double estimatedState, double trackedUptoLastEstimation, double estimatedJobTime,
      double totalTrackedTime ) {
    if ( estimatedTimeToCompletion != null ) {
      return estimatedTimeToCompletion.doubleValue();
    }
    if ( estimatedState != null ) {
      return timeToCompletionOf( trackedUptoLastEstimation, estimatedState.doubleValue() / 100.0,
          estimatedJobTime );
    }
    return Math.max( estimatedJobTime - totalTrackedTime, 0.0 );
  }

  /**
   * The job's remaining time that falls into the period from begin to end (the period's last day,
   * both inclusive). The remaining time as of today spreads over the job's planned time from today
   * to its end; a period before today gets nothing.
   */
  public static double calculateEstimatedRemainingTime( Job job, Date begin, Date end,
      ComputationCache computationCache, TimeTrackingCache timeTrackingCache,
      boolean considerAbsences ) {
    Date today = new DateTime().getTime();
    Progress progress = job.findProgress( today, timeTrackingCache );
    double remaining = progress.getTimeToCompletion() == null ? 0.0
        : progress.getTimeToCompletion().doubleValue();
    DateTime afterEnd = new DateTime( end );
    afterEnd.add( java.util.Calendar.DAY_OF_MONTH, 1 );
    if ( remaining <= 0.0 || !afterEnd.getTime().after( today ) ) {
      return 0.0;
    }
    Date jobEnd = new DateTime( job.getEndDatePlanning() ).getTime();
    DateTime afterJobEnd = new DateTime( jobEnd );
    afterJobEnd.add( java.util.Calendar.DAY_OF_MONTH, 1 );
    Date from = begin.after( today ) ? begin : today;
    double plannedRest = job.getPlannedTime( today, afterJobEnd.getTime(), computationCache,
        considerAbsences );
    if ( plannedRest <= 0.0 ) {
      // nothing planned from today on: all that remains is due at once
      return begin.after( today ) ? 0.0 : remaining;
    }
    double plannedInPeriod = job.getPlannedTime( from, afterEnd.getTime(), computationCache,
        considerAbsences );
    return remaining * Math.min( plannedInPeriod / plannedRest, 1.0 );
  }

  /**
   * The cost of the estimated hours of the job at its employee's hourly rate, planned for the
   * begin of the period (today without a begin): the salary rate or the full cost rate.
   */
  public static double getEstimatedCost( Document job, DateTime begin, DateTime end,
      double estimatedTime, boolean salary, ComputationCache computationCache )
      throws DatastoreException {
    if ( estimatedTime == 0.0 || job.documentLinkValue( "Employee" ) == null ) {
      return 0.0;
    }
    DateTime date = begin == null ? new DateTime() : begin;
    Value price = JobPricing.getHourlyPrice( job.getApplication(), job, date, salary,
        computationCache, true );
    return price == null || price.isNull() ? 0.0 : estimatedTime * price.doubleValue();
  }

  /**
   * The normalized time booked on the job from begin to end (both inclusive, each optional) and
   * its cost, each booking priced at the employee's full cost rate of its day.
   *
   * @return { normalized time, normalized cost }
   */
  public static double[] getNormalizedCosts( Document job, DateTime begin, DateTime end )
      throws DatastoreException {
    Application application = job.getApplication();
    ComputationCache computationCache = ComputationCache.getInstance( application );
    Query query = Query.create( false, "TimeTracking" );
    query.add( Query.exp( "Job", "=", job.getValue( "Job" ) ) );
    if ( begin != null ) {
      query.add( Query.exp( "Date", ">=", Value.create( begin ) ) );
    }
    if ( end != null ) {
      query.add( Query.exp( "Date", "<=", Value.create( end ) ) );
    }
    CollectionDocument timeTrackings = application.performQuery( query );
    double[] result = new double[ 2 ];
    for ( int i = 0; i < timeTrackings.getDocumentCount(); i++ ) {
      Document timeTracking = timeTrackings.getDocument( i );
      double time = new TimeTracking( timeTracking ).getNormalizedTime();
      result[ 0 ] += time;
      if ( time != 0.0 && job.documentLinkValue( "Employee" ) != null ) {
        Value price = JobPricing.getHourlyPrice( application, job,
            timeTracking.dateTimeValue( "Date" ), false, computationCache, false );
        if ( price != null && !price.isNull() ) {
          result[ 1 ] += time * price.doubleValue();
        }
      }
    }
    return result;
  }

  // helpers //////////////////////////////////////////////////////////////////

  private static double stateOf( double tracked, double timeToCompletion ) {
    if ( timeToCompletion <= 0.0 ) {
      return tracked > 0.0 || timeToCompletion == 0.0 ? 1.0 : 0.0;
    }
    return tracked / ( tracked + timeToCompletion );
  }

  private static double timeToCompletionOf( double tracked, double state, double estimated ) {
    if ( state >= 1.0 ) {
      return 0.0;
    }
    if ( state <= 0.0 || tracked <= 0.0 ) {
      return Math.max( estimated - tracked, 0.0 );
    }
    return tracked * ( 1.0 - state ) / state;
  }

  /**
   * The time tracked on the job up to the date (inclusive), from the cache where it holds it.
   */
  private static double trackedTime( Job job, Date date, TimeTrackingCache cache ) {
    if ( cache != null && cache != TimeTrackingCache.NO_CACHE ) {
      Double cached = cache.getTrackedTime( job );
      if ( cached != null ) {
        return cached.doubleValue();
      }
    }
    return TimeTrackingUtils.sumTime( job.findTimeTrackings( null, date ) );
  }

  private static double trackedTime( Process process, Date date, TimeTrackingCache cache ) {
    double result = 0.0;
    List jobs = process.getJobs();
    for ( int i = 0; i < jobs.size(); i++ ) {
      result += trackedTime( (Job) jobs.get( i ), date, cache );
    }
    return result;
  }

}
