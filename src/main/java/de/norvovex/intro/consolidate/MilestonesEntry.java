/*
 * Wraps one Milestone as a read-only consolidation entry at the milestone's date, captioned with
 * its description. Whether it is closed is decided by comparing that date with a reference time
 * the caller passes in, not by any stored state.
 */
package de.norvovex.intro.consolidate;

import com.infodesire.v20.application.Action;
import com.infodesire.v20.intro.consolidate.AbstractConsolidateEntry;
import com.infodesire.v20.intro.consolidate.ConsolidatePlugin;
import com.infodesire.v20.intro.consolidate.EntryPriority;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel2.entities.Milestone;

import java.util.Calendar;
import java.util.Date;

public class MilestonesEntry extends AbstractConsolidateEntry {

    public MilestonesEntry( Milestone entity, ConsolidatePlugin plugin, Date time, Date endTime,
	    boolean hasTime, Action action, EntryPriority priority, boolean closed ) {
	// Only the read permission comes from the milestone; the other three permission flags are
	// false.
	super( plugin, time, endTime, hasTime, action, priority, closed, false, false, false, entity.getReadAllowed() );
    }

    public static MilestonesEntry createEntry( ConsolidatePlugin plugin, Milestone entity, Date today ) {

	Date time = entity.getDate();
	DateTime dateTime = new DateTime( time );
	boolean hasTime = ( dateTime.get( Calendar.HOUR_OF_DAY ) != 0 )
		|| ( dateTime.get( Calendar.MINUTE ) != 0 );

	LocalizedString caption = new LocalizedString( null, entity.getDescription() );

	Action action = new Action( entity.getId(), caption, entity.getId(), true, true, null, null,
		null, null, "milestone_i1_16.gif", null, (byte) 5 );

	MilestonesEntry newEntry = new MilestonesEntry( entity, plugin, time, null, hasTime, action,
		EntryPriority.PRIORITY_DEFAULT, time.before( today ) );
	return newEntry;
    }

    @Override
    public void close() {
    }

    @Override
    public void reopen() {
    }

    @Override
    public void remove() {
    }

}
