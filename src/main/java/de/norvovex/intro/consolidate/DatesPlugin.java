/*
 * Shows the TimeEntry records whose Users collection contains the current user. loadEntries clamps
 * the start to today unless closed entries are wanted, queries the Default store on Date and
 * builds a DatesEntry per document. actionPerformed opens a TimeEntry by the id in the event, and
 * createNew prepares an unsaved one for the user. No overdue date is ever reported.
 */
package de.norvovex.intro.consolidate;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.intro.consolidate.ConsolidatePlugin;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.TimeEntry;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatesPlugin implements ConsolidatePlugin, ApplicationComponent {

	/** The application. */
	private Application application;


	/** The entity realm. */
	private PMEntityRealm entityRealm;


	public DatesPlugin( Application application, PMEntityRealm entityRealm ) {
		this.application = application;
		this.entityRealm = entityRealm;
	}


	/** @see com.infodesire.v20.intro.consolidate.ConsolidatePlugin#getName() */
	public String getName() {
		return "Dates";
	}


	/** @see com.infodesire.v20.intro.consolidate.ConsolidatePlugin#loadEntries(java.util.Date, java.util.Date, boolean) */
	public List loadEntries(java.util.Date start, java.util.Date end, boolean loadClosed) {

		Document employeeDocument = getProjectile().getUser();
		if( employeeDocument == null ) {
			return Collections.EMPTY_LIST;
		}

		DateTime today = application.now();
		today.setMidnight( false );
		// Without loadClosed, start moves up to today; since the same today decides each entry's
		// closed flag, every entry loaded this way is open.
		if( !loadClosed && start.before( today.getTime() ) ) {
			start = today.getTime();
		}

		List result = new ArrayList();

		Query query = Query.create( true, "TimeEntry" );
		// Matches entries where the user is one member of Users, not a single Employee field as
		// for actions.
		query.add( Query.exp("Users", "contains", new Value( employeeDocument.createDocumentLink() )) );
		query.add( "Date", ">=", new Value( new DateTime( start ) ) );
		// Only the start Date is queried, half-open: an entry starting before start but ending
		// inside the range is not loaded.
		query.add( "Date", "<", new Value( new DateTime( end ) ) );
		query.sort( "Date", true );

		CollectionDocument documents = application.perform( query, "Default" );

		for( int i = 0; i < documents.getDocumentCount(); i++ ) {

			Document document = documents.getDocument( i );

			TimeEntry timeEntry = (TimeEntry) entityRealm.create( document );
			result.add( DatesEntry.createEntry( this, timeEntry, today.getTime() ) );

		}

		return result;

	}


	/** @see com.infodesire.v20.intro.consolidate.ConsolidatePlugin#actionPerformed( ActionEvent ). */
	public void actionPerformed( ActionEvent actionEvent ) throws Exception {

		String entryId = actionEvent.getActionCommand();

		// The action command is taken as the TimeEntry id; a missing document is reported in the
		// current view.
		DocumentLink link = new DocumentLink( ".", "Default", "TimeEntry", new Value( entryId ) );

		try {
			application.show( application.getDocument( link ) );
		}
		catch( DataNotFoundException ex ) {
			application.getCurrentView().show( ex );
		}

	}


	/** @see com.infodesire.v20.intro.consolidate.ConsolidatePlugin#findEarliestOverdue() */
	public java.util.Date findEarliestOverdue() {
		// Dates never count as overdue, so this plugin adds nothing to the earliest overdue date.
		return null;
	}



	private Projectile getProjectile() {

		return (Projectile) application.getComponentOfType( Projectile.class );

	}

	/** @see com.infodesire.v20.intro.consolidate.ConsolidatePlugin#getSupportsNewEntry(). */
	public boolean getSupportsNewEntry() {
		return true;
	}


	/** @see com.infodesire.v20.intro.consolidate.ConsolidatePlugin#createNew(DateTime , String ). */
	public void createNew( DateTime date, String text ) {

		Document document = application.create( "TimeEntry" );
		document.setValue( "Date", date );
		// Date and DateEnd both get the given date, so the new entry starts with zero length.
		document.setValue( "DateEnd", date );
		document.setValue( "Name", text );
		// Adds the current user, if set, to Users so the entry matches this user's "contains" query.
		Document employeeDocument = getProjectile().getUser();
		if( employeeDocument != null ) {
			document.collectionValue( "Users" ).add( new Value( employeeDocument.createDocumentLink() ) );
		}

		try {
			// The document is only shown, not saved, here; a failure to show it is displayed
			// rather than thrown.
			application.show( document );
		}
		catch( ApplicationException ex ) {
			application.show( ex );
		}

	}


	/** @see com.infodesire.v20.intro.consolidate.ConsolidatePlugin#getSupportsAutoClose(). */
	public boolean getSupportsAutoClose() {
		return true;
	}


}
