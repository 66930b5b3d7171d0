/*
 * Wraps a stored Action entity as a consolidate entry that, unlike the absence and holiday
 * entries, can change its source. createEntry derives the time flag, caption and closed state from
 * the entity. close, reopen and remove write back through the kept entity, so Checked is both the
 * closed state shown and the field ActionsPlugin filters on.
 */
package de.norvovex.intro.consolidate;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.intro.consolidate.AbstractConsolidateEntry;
import com.infodesire.v20.intro.consolidate.ConsolidatePlugin;
import com.infodesire.v20.intro.consolidate.EntryPriority;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel2.entities.Action;
import de.norvovex.pmkernel2.entities.Contact;

import java.util.Calendar;

public class ActionsEntry extends AbstractConsolidateEntry {

	/**
	 * Kept so that close, reopen and remove act on the same record the entry was built from.
	 */
	private Action entity;

	public ActionsEntry( Action entity,
						  ConsolidatePlugin plugin,
						  java.util.Date time, java.util.Date endTime,
						  boolean hasTime,
						  com.infodesire.v20.application.Action action,
						  EntryPriority priority,
						  boolean closed ) {

		// The entity's update permission is passed twice, followed by its remove and read
		// permissions.
		super( plugin, time, endTime, hasTime, action, priority, closed, entity.getUpdateAllowed(), entity.getUpdateAllowed(), entity.getRemoveAllowed(), entity.getReadAllowed() );

		this.entity = entity;

	}


	public static ActionsEntry createEntry( ConsolidatePlugin plugin,
										    Action entity ) {


		java.util.Date time = entity.getDate();
		DateTime dateTime = new DateTime( time );
		// Only hour and minute are tested: 14:30 gives true, 00:00 gives false, and 00:00:45 also
		// gives false because seconds are ignored.
		boolean hasTime = dateTime.get( Calendar.HOUR_OF_DAY ) != 0
		               || dateTime.get( Calendar.MINUTE ) != 0;

		String contactName = "";
		// A contact that cannot be found is tolerated: the DataNotFoundException leaves
		// contactName empty and the caption is still built.
		try {
			Contact contact = entity.getContact();
			if( contact != null ) {
				contactName = contact.getCaption( false );
			}
		}
		catch( DataNotFoundException ex ) { /* nop */ }

		LocalizedString caption = new LocalizedString( "Value.ToDo", entity.getToDo() );
		caption.append( new LocalizedString( null, " " + contactName + " " + entity.getNote() ) );

		com.infodesire.v20.application.Action action = new com.infodesire.v20.application.Action(
									entity.getId(),
									caption,
									entity.getId(),
									true,
									true,
									null,
									null,
									null,
									null,
									"phone_i1_16.gif",
									null,
									(byte) 5 );

		return new ActionsEntry( entity, plugin,
								 time, null,
								 hasTime,
								 action,
								 EntryPriority.PRIORITY_DEFAULT,
								 entity.getChecked() );
	}


	/** Closes the entry. */
	public void close() throws ApplicationException, DatastoreException {
		// Checked is saved at once; ActionsPlugin loads only unchecked actions when closed ones
		// are not requested.
		entity.setChecked(true);
		entity.save();
	}


	/** Reopens the entry. */
	public void reopen() throws ApplicationException, DatastoreException {
		entity.setChecked( false );
		entity.save();
	}


	/** Removes the entry. */
	public void remove() throws ApplicationException, DatastoreException {
		entity.remove();
	}


}
