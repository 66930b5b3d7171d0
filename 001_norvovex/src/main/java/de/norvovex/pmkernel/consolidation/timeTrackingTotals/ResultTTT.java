/*
 * Groups time-tracking documents by their "Job" value into one TimeTrackingTotals per job id, and
 * passes each one the same start/end window. finish closes every per-job total before the base
 * class finishes. Lookups for a job that had no documents return 0 rather than failing.
 */
package de.norvovex.pmkernel.consolidation.timeTrackingTotals;

import com.infodesire.v20.consolidator.base.AbstractResult;
import com.infodesire.v20.document.Document;

import de.norvovex.pmkernel.document.TimeTrackingDocument;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ResultTTT
    extends AbstractResult {

  private Map totalsByJobId = new HashMap();
  private Date start;
  private Date end;

  public ResultTTT( Date start, Date end ) {
    this.start = start;
    this.end = end;
  }
  
  /**
   * The first document for a job creates that job's total, and later documents add to it. If
   * stringValue yields null, HashMap accepts null as a key, so all such documents share one total.
   */
  public void iterate( Document document ) {
    String jobId = document.stringValue( "Job" );
    TimeTrackingTotals totals = (TimeTrackingTotals) totalsByJobId.get( jobId );
    if( totals == null ) {
      totals = new TimeTrackingTotals();
      totalsByJobId.put( jobId, totals );
    }
    totals.iterate( new TimeTrackingDocument( document ), start, end );
  }
  
  public void finish() {
    Iterator i = totalsByJobId.values().iterator();
    while( i.hasNext() ) {
      ((TimeTrackingTotals) i.next()).finish();
    }
    super.finish();
  }
  
  public String toString() {
    return totalsByJobId.toString();
  }

  public double getTime( String jobId ) {
    TimeTrackingTotals totals = (TimeTrackingTotals) totalsByJobId.get( jobId );
    if( totals == null ) {
      return 0;
    } else {
      return totals.getTime();
    }
  }
  
  public double getTimeSubrange( String jobId ) {
    TimeTrackingTotals totals = (TimeTrackingTotals) totalsByJobId.get( jobId );
    if( totals == null ) {
      return 0;
    } else {
      return totals.getTimeSubrange();
    }
  }

}
