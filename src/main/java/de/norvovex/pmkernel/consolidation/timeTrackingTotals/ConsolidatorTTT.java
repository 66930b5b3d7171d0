/*
 * Sets up one consolidation pass over "TimeTracking" documents that sums tracked time per job,
 * under the key "TimeTrackingTotals". The constructor fixes the inclusive period and builds the
 * run, which sorts by Date ascending and loads only the fields the totals read. createResult reads
 * the customization flag "NoAssessableTimeIsZero" each time it builds a result and hands its
 * negation to ResultTTT together with the period.
 */
package de.norvovex.pmkernel.consolidation.timeTrackingTotals;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.consolidator.Run;
import com.infodesire.v20.consolidator.base.AbstractConsolidator;
import com.infodesire.v20.consolidator.base.AbstractResult;
import com.infodesire.v20.consolidator.base.SimpleRun;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.base.SimpleDocumentOrder;

import de.norvovex.projectile.Projectile;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A Consolidator implementation.
 * 
 *
 */
public class ConsolidatorTTT extends AbstractConsolidator {

	private Run run;
	private Date start, end;
	private Application application;

	/**
	 * Constructor
	 * 
	 * @param datastore
	 * @param start inclusive
	 * @param end inclusive
	 */
	public ConsolidatorTTT ( Datastore datastore, Date start, Date end ) {

		this.start = start;
		this.end = end;
		application = datastore.getApplication();
		SimpleDocumentOrder dateAscending = new SimpleDocumentOrder();
		// Ascending date order is required, because TimeTrackingTotals takes the first document it
		// sees as the first tracking and the last one as the latest tracking and estimation.
		dateAscending.addField( "Date", true, false );
		run = new SimpleRun( datastore, "TimeTracking", dateAscending );
		// Only these fields are loaded. Job is the grouping key, Date drives the subrange test,
		// and the rest feed the sums and the estimation values. Any new field read by the totals
		// must be added here.
		Set fields = new HashSet();
		fields.add( "Job" );
		fields.add( "Date" );
		fields.add( "Time" );
		fields.add( "State" );
		fields.add( "TimeToCompletion" );
		fields.add( "AssessableTime" );
		fields.add( "NormalizedTime" );
		run.setLoadedFields( fields );
	}

	public String getKey () {
		return "TimeTrackingTotals";
	}

	public Run getRun () {
		return run;
	}

	protected AbstractResult createResult () {

		// The customization is looked up when the result is created, not in the constructor, so a
		// changed setting takes effect for each new result.
		Document config = ((Projectile)application.getComponentOfType(
			Projectile.class ) ).getCustomization( "Projectile" );
		// The flag is inverted: when NoAssessableTimeIsZero is true, takeTimeAsTracked is false,
		// and the reverse.
		boolean takeTimeAsTracked =
			! config.booleanValue( "NoAssessableTimeIsZero" );

		return new ResultTTT( start, end, takeTimeAsTracked );
	}

}
