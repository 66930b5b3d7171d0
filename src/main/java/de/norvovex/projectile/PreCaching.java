/*
 * Scans every TimeTracking document in the current datastore. For each Job id it keeps a
 * TimePeriod spanning the earliest and latest tracked Date in the computation cache. Once the scan
 * finishes, the cache is marked as holding all job tracking periods.
 */
package de.norvovex.projectile;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryResultIterator;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.pmkernel.cache.ComputationCache;

import java.util.Date;

public class PreCaching {
	
	
public static void cacheJobTrackingPeriods(final Application application, final ComputationCache recalculateCache) {
		
		Query query = Query.create( false, "TimeTracking");
		
		application.getCurrentDatastore().query( query, new TimeTrackingIterator(application, recalculateCache) );
		
		// Marked only after the whole query has run, so the flag covers every tracking record.
		recalculateCache.setAllJobTrackingPeriodsCached();

	}
	
	private static class TimeTrackingIterator extends QueryResultIterator {

		private ComputationCache recalculateCache;
		
		public TimeTrackingIterator( Application application, ComputationCache recalculateCache ) {
			
			super( application, false );

			this.recalculateCache = recalculateCache;
		}
		
		public boolean iterateImpl( Document document ) {
			String jobId = document.stringValue("Job");
			Date date = document.dateValue("Date").getTime();
			TimePeriod period = recalculateCache.getTrackingPeriod(jobId);
			// The first record for a job creates a period with the same start and end. Later
			// records widen it in place; dates d2, d1, d3 with d1<d2<d3 give (d2,d2), then
			// (d1,d2), then (d1,d3).
			if (period == null) {
				recalculateCache.putTrackingPeriod(jobId, new TimePeriod(date, date));
			} else {
			
				if (date.before(period.getStart().getTime())) {
					period.setStart(new DateTime(date));
				}
				if (date.after(period.getEnd().getTime())) {
					period.setEnd(new DateTime(date));
				}
			}
			// Always true, so every TimeTracking document is visited.
			return true;
		}

	}

}
