/*
 * Groups time-tracking documents by their Job value and keeps one TimeTrackingTotals per job. Each
 * document passed to iterate is wrapped as a TimeTrackingDocument and added to its job's totals,
 * together with the inclusive period and the assessable-time flag. finish closes every per-job
 * total before the base class finishes. The per-job getters return 0 for a job that was never
 * seen, while getResult returns null for such a job.
 */
package de.norvovex.pmkernel.consolidation.timeTrackingTotals;

import com.infodesire.v20.consolidator.base.AbstractResult;
import com.infodesire.v20.document.Document;

import de.norvovex.pmkernel.document.TimeTrackingDocument;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A Result implementation.
 * 
 *
 */
public class ResultTTT extends AbstractResult {

	/**
	 * Maps the job id string from each document's "Job" field to its TimeTrackingTotals; entries
	 * are created on demand in iterate.
	 */
	private Map totalsByJobId = new HashMap();
	private Date start, end;
	private boolean takeTimeAsTracked;

	/**
	 * Constructor
	 * 
	 * @param start The beginning date of the aggregation period (inclusive)
	 * @param end The ending date of the aggregation period (inclusive)
	 * @param takeTimeAsTracked
	 */
	public ResultTTT ( Date start, Date end, boolean takeTimeAsTracked ) {

		this.start = start;
		this.end = end;
		this.takeTimeAsTracked = takeTimeAsTracked;
	}
	
	public void iterate ( Document document ) {
		
		String jobId = document.stringValue( "Job" );
		TimeTrackingTotals totals = ( TimeTrackingTotals )
			totalsByJobId.get( jobId );
		// The first document of a job creates its totals, so later documents of the same job add
		// to the same object.
		if ( totals == null ) {
			totals = new TimeTrackingTotals();
			totalsByJobId.put( jobId, totals );
		}
		totals.iterate( new TimeTrackingDocument( document ), start, end,
			takeTimeAsTracked );
	}

	/**
	 * Implementation
	 */
	public void finish () {

		// Each job's totals must be finished before super.finish so that jobs without any
		// estimation report zero time after last estimation.
		Iterator i = totalsByJobId.values().iterator();
		while ( i.hasNext() ) {

			( ( TimeTrackingTotals )i.next() ).finish();
		}
		super.finish();		
	}
	
	public String toString () {
		
		return totalsByJobId.toString();
	}
	
	public double getTime ( String jobId ) {
		
		TimeTrackingTotals totals = ( TimeTrackingTotals )
			totalsByJobId.get( jobId );
		if ( totals == null ) {

			// An unknown job yields 0 rather than an error, so callers cannot tell "no documents"
			// from "zero hours".
			return 0;
		}
		return totals.getTime();
	}
	
	public double getAssessableTime ( String jobId ) {
		
		TimeTrackingTotals totals = ( TimeTrackingTotals )
			totalsByJobId.get( jobId );
		if ( totals == null ) {

			return 0;
		}
		return totals.getAssessableTime();
	}
	
	public double getTimeSubrange ( String jobId ) {
		
		TimeTrackingTotals totals = ( TimeTrackingTotals )
			totalsByJobId.get( jobId );
		if ( totals == null ) {

			return 0;
		}
		return totals.getTimeSubrange();
	}
	
	/**
	 * Returns null for a job that had no documents, unlike the numeric getters.
	 */
	public TimeTrackingTotals getResult ( String jobId ) {
		
		return ( TimeTrackingTotals )
			totalsByJobId.get( jobId );
	}
}
