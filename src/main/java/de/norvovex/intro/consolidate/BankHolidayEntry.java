/*
 * Builds a read-only consolidate entry for one Holyday record. The caption is the localized
 * document label plus the description, the date is DateBegin, and close, reopen and remove change
 * nothing.
 */
package de.norvovex.intro.consolidate;

import com.infodesire.v20.application.Action;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.intro.consolidate.AbstractConsolidateEntry;
import com.infodesire.v20.intro.consolidate.ConsolidatePlugin;
import com.infodesire.v20.intro.consolidate.EntryPriority;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.pmkernel2.entities.Holyday;

public class BankHolidayEntry extends AbstractConsolidateEntry {

	public BankHolidayEntry( Holyday entity,
						     ConsolidatePlugin plugin,
						     java.util.Date time, java.util.Date endTime,
						     boolean hasTime,
						     Action action,
						     EntryPriority priority,
						     boolean closed ) {

		// All four trailing flags are false, as for the absence and holiday entries.
		super( plugin, time, endTime, hasTime, action, priority, closed, false, false, false, false );

	}


	public static BankHolidayEntry createEntry( ConsolidatePlugin plugin,
										        Holyday entity,
										        java.util.Date today ) {


		// Only the begin date is used and endTime is passed as null, so the entry carries a single
		// day with no clock time.
		java.util.Date time = entity.getDateBegin();
		boolean hasTime = false;

		LocalizedString caption = new LocalizedString( "Document", "Holyday" );
		// The description follows the localized Holyday label after one space.
		caption.append( new LocalizedString( null, " " + entity.getDescription() ) );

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

		// closed comes only from the date: a Holyday beginning before today is closed, and one
		// beginning at today or later is open.
		return new BankHolidayEntry( entity, plugin,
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
