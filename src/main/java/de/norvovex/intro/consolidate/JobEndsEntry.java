/*
 * Wraps one Job as a read-only consolidation entry placed at the job's planned end date.
 * createEntry builds a localized caption from the Job and EndDatePlanning labels plus the job's
 * own caption. close, reopen and remove do nothing.
 */
package de.norvovex.intro.consolidate;

import com.infodesire.v20.application.Action;
import com.infodesire.v20.intro.consolidate.AbstractConsolidateEntry;
import com.infodesire.v20.intro.consolidate.ConsolidatePlugin;
import com.infodesire.v20.intro.consolidate.EntryPriority;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel2.entities.Job;

import java.util.Calendar;
import java.util.Date;

public class JobEndsEntry extends AbstractConsolidateEntry {

    private JobEndsEntry( Job entity, ConsolidatePlugin plugin, Date time, Date endTime,
	    boolean hasTime, Action action, EntryPriority priority, boolean closed ) {
	// Only the read permission comes from the job; the other three permission flags are always
	// false.
	super( plugin, time, endTime, hasTime, action, priority, closed, false, false, false, entity.getReadAllowed() );
    }

    public static JobEndsEntry createEntry( ConsolidatePlugin plugin, Job entity ) {

	Date time = entity.getEndDatePlanning();
	DateTime dateTime = new DateTime( time );
	// A planned end at exactly 00:00 counts as date-only; seconds are not checked.
	boolean hasTime = ( dateTime.get( Calendar.HOUR_OF_DAY ) != 0 )
		|| ( dateTime.get( Calendar.MINUTE ) != 0 );

	LocalizedString caption = new LocalizedString( "Document", "Job" );
	caption.append( new LocalizedString( null, " - " ) );
	caption.append( new LocalizedString( "Document", "EndDatePlanning" ) );
	caption.append( new LocalizedString( null, ": " ) );
	caption.append( new LocalizedString( null, entity.getCaption( false ) ) );

	Action action = new Action( entity.getId(), caption, entity.getId(), true, true, null, null,
		null, null, "job_i1_16.gif", null, (byte) 5 );

	JobEndsEntry newEntry = new JobEndsEntry( entity, plugin, time, null, hasTime, action,
		EntryPriority.PRIORITY_DEFAULT, !entity.getNull_Closed() );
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
