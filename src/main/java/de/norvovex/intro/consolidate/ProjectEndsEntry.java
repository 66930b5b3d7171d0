/*
 * Wraps one Project as a read-only consolidation entry placed at the project's planned end date.
 * createEntry captions it with the localized Project and ProjectEndDatePlanning labels followed by
 * the project's caption. The closed flag comes from the project's activity state. close, reopen
 * and remove do nothing.
 */
package de.norvovex.intro.consolidate;

import com.infodesire.v20.application.Action;
import com.infodesire.v20.intro.consolidate.AbstractConsolidateEntry;
import com.infodesire.v20.intro.consolidate.ConsolidatePlugin;
import com.infodesire.v20.intro.consolidate.EntryPriority;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel2.entities.Project;

import java.util.Calendar;
import java.util.Date;

public class ProjectEndsEntry extends AbstractConsolidateEntry {

    private ProjectEndsEntry( Project entity, ConsolidatePlugin plugin, Date time, Date endTime,
	    boolean hasTime, Action action, EntryPriority priority, boolean closed ) {
	// Only the read permission comes from the project; the other three permission flags are false.
	super( plugin, time, endTime, hasTime, action, priority, closed, false, false, false, entity.getReadAllowed() );
    }

    public static ProjectEndsEntry createEntry( ConsolidatePlugin plugin, Project entity ) {

	Date time = entity.getProjectEndDatePlanning();
	DateTime dateTime = new DateTime( time );
	// Only hour and minute decide: an end planned for 00:00 is shown as a date only.
	boolean hasTime = ( dateTime.get( Calendar.HOUR_OF_DAY ) != 0 )
		|| ( dateTime.get( Calendar.MINUTE ) != 0 );

	LocalizedString caption = new LocalizedString( "Document", "Project" );
	caption.append( new LocalizedString( null, " - " ) );
	caption.append( new LocalizedString( "Document", "ProjectEndDatePlanning" ) );
	caption.append( new LocalizedString( null, ": " ) );
	caption.append( new LocalizedString( null, entity.getCaption( false ) ) );

	Action action = new Action( entity.getId(), caption, entity.getId(), true, true, null, null,
		null, null, "project_i1_16.gif", null, (byte) 5 );

	// The Active value is mapped to a ProjectActivity, whose isClosed sets the flag, so closedness
	// follows the activity state rather than the end date.
	ProjectActivity activity = ProjectActivity.forName( entity.getActive() );
	ProjectEndsEntry newEntry = new ProjectEndsEntry( entity, plugin, time, null, hasTime, action,
		EntryPriority.PRIORITY_DEFAULT, activity.isClosed() );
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
