package de.norvovex.modules.timesheet;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.util.DateTime;

import de.norvovex.modules.timesheet.model.TimesheetModelImpl;
import de.norvovex.projectile.TimeTracker;

/**
 * One import of timesheet entries: read them from the provider, check them against the time
 * tracking of their employees, save them. Check and save each work on a freshly loaded model; only
 * entries to insert, update, add or delete (processing 1-4) that have no error (status 0) are
 * processed, and each gets the status of its processing.
 */
public class ImportSession implements TimesheetConstants {

	private Application application;
	private DataProvider provider;
	private TimeTracker ttConfig;
	private TimesheetEntry[] items = new TimesheetEntry[ 0 ];

	public ImportSession( Application application, DataProvider provider, TimeTracker ttConfig ) {
		this.application = application;
		this.provider = provider;
		this.ttConfig = ttConfig;
	}

	public void read() throws Exception {
		items = provider.read();
	}

	public TimesheetEntry[] getItems() {
		return items;
	}

	public void check() {
		process();
	}

	public void save() {
		TimesheetModel model = process();
		if( model != null ) {
			model.save();
		}
	}

	private boolean isToProcess( TimesheetEntry entry ) {
		return entry.getProcessing() >= 1 && entry.getProcessing() <= 4 && entry.getStatus() == 0
				&& entry.getEmployee() != null && entry.getDate() != null;
	}

	/** The model the entries were processed in, or null if there was nothing to process. */
	private TimesheetModel process() {
		DateTime start = null;
		DateTime end = null;
		for( int i = 0; i < items.length; i++ ) {
			if( isToProcess( items[ i ] ) ) {
				DateTime date = items[ i ].getDate();
				if( start == null || date.compareTo( start ) < 0 ) {
					start = date;
				}
				if( end == null || date.compareTo( end ) > 0 ) {
					end = date;
				}
			}
		}
		if( start == null ) {
			return null;
		}
		TimesheetModel model = new TimesheetModelImpl( application, ttConfig );
		model.setStart( new DateTime( start ) );
		model.setEnd( new DateTime( end ) );
		for( int i = 0; i < items.length; i++ ) {
			if( isToProcess( items[ i ] ) ) {
				model.addEmployee( items[ i ].getEmployee() );
			}
		}
		for( int i = 0; i < items.length; i++ ) {
			if( isToProcess( items[ i ] ) ) {
				model.processEntry( items[ i ] );
			}
		}
		return model;
	}

}
