/*
 * Wraps one Issue as a consolidation entry that the intro view can show and act on. createEntry
 * takes the issue's deadline as the planned date and its state as the closed flag. close, reopen
 * and remove change the issue itself and then save or delete it.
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
import com.infodesire.v20.util.StringUtils;

import de.norvovex.modules.callCenter.IssueState;
import de.norvovex.pmkernel2.entities.Issue;

import java.util.Calendar;
import java.util.Date;

public class IssueEntry extends AbstractConsolidateEntry {

   private Issue issue;

    private IssueEntry( Issue _issue, ConsolidatePlugin plugin, Date plannedDate, Date actualDate,
	    boolean withTime, Action action, EntryPriority priority, boolean closed ) {
	// The issue's update permission fills two of the base class's permission flags, followed by
	// its remove and read permissions.
	super( plugin, plannedDate, actualDate, withTime, action, priority, closed,
		_issue.getUpdateAllowed(), _issue.getUpdateAllowed(), _issue.getRemoveAllowed(), _issue.getReadAllowed() );
	issue = _issue;
    }

    public void close() throws ApplicationException, DatastoreException {
	issue.setState( IssueState.CLOSED.getName() );
	issue.save();
    }

    public static IssueEntry createEntry( ConsolidatePlugin plugin, Issue issue ) {

	Date plannedDate = issue.getDeadline();
	DateTime deadline = new DateTime( plannedDate );
	// Only hour and minute are checked: a deadline at 14:30 gives true, while one at 00:00 gives
	// false and is shown as a date only.
	boolean withTime = ( deadline.get( Calendar.HOUR_OF_DAY ) != 0 )
		|| ( deadline.get( Calendar.MINUTE ) != 0 );

	LocalizedString caption = new LocalizedString( null, issue.getName() );

	Action action = new Action( issue.getId(), caption, issue.getId(), true,
		true, null, null, null, null, "blocks_i1_16.gif", //$NON-NLS-1$
		null, (byte) 0x05 );
	IssueEntry entry = new IssueEntry( issue, plugin, plannedDate, null, withTime, action,
		EntryPriority.PRIORITY_DEFAULT,
		StringUtils.equal( issue.getState(), IssueState.CLOSED.getName(), true, true, false ) );
	return entry;
    }

    @Override
    public void reopen() throws ApplicationException, DatastoreException {
	// Reopening always sets PROCESSING, whatever state the issue had before it was closed.
	issue.setState( IssueState.PROCESSING.getName() );
	issue.save();
    }

    @Override
    public void remove() throws ApplicationException, DatastoreException {
	issue.remove();
    }

}
