/*
 * Turns one WorkingTime record used by HolidaysPlugin into a read-only consolidate entry.
 * createEntry builds the same caption as AbsencesEntry from the presence, optional times and
 * optional note, and sets the closed flag from the date. The entity is not kept, and close, reopen
 * and remove leave the data untouched.
 */
package de.norvovex.intro.consolidate;

import com.infodesire.v20.application.Action;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.intro.consolidate.AbstractConsolidateEntry;
import com.infodesire.v20.intro.consolidate.ConsolidatePlugin;
import com.infodesire.v20.intro.consolidate.EntryPriority;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.pmkernel2.entities.WorkingTime;

public class HolidaysEntry extends AbstractConsolidateEntry {

	public HolidaysEntry( WorkingTime entity,
						  ConsolidatePlugin plugin,
						  java.util.Date time, java.util.Date endTime,
						  boolean hasTime,
						  Action action,
						  EntryPriority priority,
						  boolean closed ) {

		super( plugin, time, endTime, hasTime, action, priority, closed, false, false, false, false );

	}


	public static HolidaysEntry createEntry( ConsolidatePlugin plugin,
										    WorkingTime entity,
										    java.util.Date today ) {


		java.util.Date time = entity.getDate();
		// hasTime is always false, so these entries show without a clock time.
		boolean hasTime = false;

		LocalizedString caption = new LocalizedString( "Value.Presence", entity.getPresence() );
		// Times and note are each appended with a leading space only when not null; with both
		// null, the caption is the presence text alone.
		if( ! entity.getNull_Times() ) {
			caption.append( new LocalizedString( null, " " + entity.getTimes() ) );
		}
		if( ! entity.getNull_Note() ) {
			caption.append( new LocalizedString( null, " " + entity.getNote() ) );
		}

		Action action = new Action( entity.getId(),
									caption,
									entity.getId(),
									true,
									true,
									null,
									null,
									null,
									null,
									"windmill_i1_16.gif",
									null,
									(byte) 5 );

		// closed only when the date is strictly before today.
		return new HolidaysEntry( entity, plugin,
								 time, null,
								 hasTime,
								 action,
								 EntryPriority.PRIORITY_DEFAULT,
								 time.before( today ) );
	}


	/** Closes the entry. */
	public void close() throws ApplicationException, DatastoreException {
	}


	/** Reopens the entry. */
	public void reopen() throws ApplicationException, DatastoreException {
	}


	/** Removes the entry. */
	public void remove() throws ApplicationException, DatastoreException {
	}


}
