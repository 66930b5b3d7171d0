/*
 * Wraps a TimeEntry as a consolidate entry with a start and an end time. createEntry flags a clock
 * time when either end has a non-zero hour or minute, uses the entry name as caption, and marks
 * the entry closed when it starts before today. Only remove touches stored data, deleting the kept
 * TimeEntry; close and reopen do nothing.
 */
package de.norvovex.intro.consolidate;

import com.infodesire.v20.application.Action;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.intro.consolidate.AbstractConsolidateEntry;
import com.infodesire.v20.intro.consolidate.ConsolidatePlugin;
import com.infodesire.v20.intro.consolidate.EntryPriority;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel2.entities.TimeEntry;

import java.util.Calendar;

public class DatesEntry extends AbstractConsolidateEntry {

	/** The time entry. */
	private TimeEntry timeEntry;


	public DatesEntry( TimeEntry timeEntry,
					   ConsolidatePlugin plugin,
					   java.util.Date time, java.util.Date endTime,
					   boolean hasTime,
					   Action action,
					   EntryPriority priority,
					   boolean closed ) {

		// The first two trailing flags are false, while the last two come from the entry's remove
		// and read permissions.
		super( plugin, time, endTime, hasTime, action, priority, closed, false, false, timeEntry.getRemoveAllowed(), timeEntry.getReadAllowed() );

		this.timeEntry = timeEntry;

	}


	public static DatesEntry createEntry( ConsolidatePlugin plugin,
										  TimeEntry timeEntry,
										  java.util.Date today ) {


		java.util.Date time = timeEntry.getDate();
		java.util.Date timeEnd = timeEntry.getDateEnd();

		DateTime dateTime = new DateTime( time );
		DateTime dateTimeEnd = new DateTime( timeEnd );

		// Either end counts: 09:00 to 00:00 gives true, and 00:00 to 00:00 gives false, which is
		// the case for entries DatesPlugin.createNew makes from a midnight date.
		boolean hasTime = dateTime.get( Calendar.HOUR_OF_DAY ) != 0
		               || dateTime.get( Calendar.MINUTE ) != 0
		               || dateTimeEnd.get( Calendar.HOUR_OF_DAY ) != 0
		               || dateTimeEnd.get( Calendar.MINUTE ) != 0;

		// The caption is the plain name with no localization key.
		LocalizedString caption = new LocalizedString( null, timeEntry.getName() );

		Action action =  new Action( timeEntry.getId(),
									 caption,
									 timeEntry.getId(),
								 	 true,
									 true,
									 null,
									 null,
									 null,
									 null,
									 "calendar_i1_16.gif",
									 null,
								 	 (byte) 5 );

		// closed is true only when the start is strictly before today; the end time plays no part.
		return new DatesEntry( timeEntry, plugin, time, timeEnd, hasTime,
							   action, EntryPriority.PRIORITY_DEFAULT, time.before( today ) );

	}


	public void close() {
	}


	public void reopen() {
	}


	public void remove() throws ApplicationException, DatastoreException {
		this.timeEntry.remove();
	}


}
