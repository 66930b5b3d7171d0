/*
 * Queries TimeTracking documents in the current datastore and records, for each job id, the span
 * from its earliest to its latest tracking date as a TimePeriod in the RecalculateCache. Once the
 * query call returns, it marks all job tracking periods as cached.
 */
package de.norvovex.projectile;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryResultIterator;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;

import java.util.Date;

public class PreCaching
{
	public static void cacheJobTrackingPeriods( Application application, RecalculateCache recalculateCache )
	{
		Query query = Query.create( false, "TimeTracking" );
		application.getCurrentDatastore().query( query, new TimeTrackingIterator( application, recalculateCache ) );
		recalculateCache.setAllJobTrackingPeriodsCached();
	}
	
	private static class TimeTrackingIterator extends QueryResultIterator
	{
		private RecalculateCache	recalculateCache;
		
		public TimeTrackingIterator( Application application, RecalculateCache recalculateCache )
		{
			super( application, false );
			this.recalculateCache = recalculateCache;
		}

		public boolean iterateImpl( Document document )
		{
			String jobId = document.stringValue( "Job" );
			Date date = document.dateValue( "Date" ).getTime();
			// The first entry for a job creates a period that starts and ends on its date. Later
			// entries widen the cached period object in place, moving the start earlier or the end
			// later; for example, dates on days 5, 2 and 9 give a period from day 2 to day 9.
			TimePeriod period = recalculateCache.getTrackingPeriod( jobId );
			if ( period == null )
			{
				recalculateCache.putTrackingPeriod( jobId, new TimePeriod( date, date ) );
			}
			else
			{
				if ( date.before( period.getStart().getTime() ) ) period.setStart( new DateTime( date ) );
				if ( date.after( period.getEnd().getTime() ) ) period.setEnd( new DateTime( date ) );
			}
			return true;
		}
	}
}
