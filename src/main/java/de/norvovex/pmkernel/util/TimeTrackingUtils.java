package de.norvovex.pmkernel.util;

import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.TimeTracking;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.TimeTrackingDocument;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sums over time trackings, and filling a TimeTrackingCache for many jobs with one query.
 */
public class TimeTrackingUtils {

  /**
   * The hours booked in the given time trackings.
   */
  public static double sumTime( List timeTrackings ) {
    double result = 0.0;
    for ( int i = 0; i < timeTrackings.size(); i++ ) {
      result += ( (TimeTracking) timeTrackings.get( i ) ).getTime();
    }
    return result;
  }

  /**
   * Reads the time trackings up to the date (inclusive) of all given jobs (job id to Job) with one
   * query and stores in the cache, for each job: the time tracked up to the date, its last
   * estimation up to the date (null if none), and, if there is one, the time tracked after it.
   */
  public static void preCacheTimeTrackings( Datastore datastore, TimeTrackingCache cache,
      Map jobsById, Date date ) {

    Query query = Query.create( false, "TimeTracking" );
    query.ascend( "Date" );
    if ( date != null ) {
      query.add( Query.exp( "Date", "<=", Value.create( new DateTime( date ) ) ) );
    }
    CollectionDocument documents = datastore.query( query );

    Map trackedTimes = new java.util.HashMap();
    Map lastEstimations = new java.util.HashMap();
    Map timesAfterLastEstimation = new java.util.HashMap();

    // ascending by date, so a later estimation replaces an earlier one and restarts the time
    // tracked after it; only days after the estimation's day count as after it
    for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
      Document document = documents.getDocument( i );
      Job job = (Job) jobsById.get( document.stringValue( "Job" ) );
      if ( job == null ) {
        continue;
      }
      TimeTracking timeTracking = new TimeTrackingDocument( document );
      double time = timeTracking.getTime();
      trackedTimes.put( job, new Double( time + doubleOf( trackedTimes.get( job ) ) ) );
      if ( timeTracking.hasEstimatedRemainingTime() ) {
        lastEstimations.put( job, timeTracking );
        timesAfterLastEstimation.put( job, new Double( 0.0 ) );
      } else if ( lastEstimations.containsKey( job ) && timeTracking.getDate()
          .after( ( (TimeTracking) lastEstimations.get( job ) ).getDate() ) ) {
        timesAfterLastEstimation.put( job,
            new Double( time + doubleOf( timesAfterLastEstimation.get( job ) ) ) );
      }
    }

    for ( Iterator i = jobsById.values().iterator(); i.hasNext(); ) {
      Job job = (Job) i.next();
      cache.putTrackedTime( job, doubleOf( trackedTimes.get( job ) ) );
      cache.putLastEstimation( job, (TimeTracking) lastEstimations.get( job ) );
      if ( lastEstimations.containsKey( job ) ) {
        cache.putTimeAfterLastEstimation( job, doubleOf( timesAfterLastEstimation.get( job ) ) );
      }
    }
  }

  private static double doubleOf( Object value ) {
    return value == null ? 0.0 : ( (Double) value ).doubleValue();
  }

}
