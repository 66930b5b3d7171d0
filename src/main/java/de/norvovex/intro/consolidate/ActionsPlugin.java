/*
 * Supplies the current user's Action records to the consolidate view. Each query method first gets
 * the user from the Projectile component and stops early when there is none. loadEntries and
 * findEarliestOverdue then query the Default store for actions linked to that employee, and
 * entries are built through ActionsEntry. actionPerformed opens an action by the id carried in the
 * event, and createNew prepares an unsaved Action for the user.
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
import de.norvovex.pmkernel2.entities.Action;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActionsPlugin implements ConsolidatePlugin, ApplicationComponent {

	/** The application. */
	private Application application;


	/** The entity realm. */
	private PMEntityRealm entityRealm;


	/**
	 * Both references are stored as given and used by the query and document calls below.
	 */
	public ActionsPlugin( Application application, PMEntityRealm entityRealm ) {
		this.application = application;
		this.entityRealm = entityRealm;
	}


	/** @see com.infodesire.v20.intro.consolidate.ConsolidatePlugin#getName() */
	public String getName() {
		return "Actions";
	}


	/** @see com.infodesire.v20.intro.consolidate.ConsolidatePlugin#loadEntries(java.util.Date, java.util.Date, boolean) */
	public List loadEntries(java.util.Date start, java.util.Date end, boolean loadClosed) {

		Document employeeDocument = getProjectile().getUser();
		if( employeeDocument == null ) {
			// When getUser yields no document, no query is run and the shared immutable empty list
			// is returned.
			return Collections.EMPTY_LIST;
		}

		List result = new ArrayList();

		Query query = Query.create( true, "Action" );
		query.add( Query.exp("Employee", "=", new Value( employeeDocument.createDocumentLink() )) );
		// The range is half-open (Date >= start and Date < end), so an action dated exactly at end
		// belongs to the next range.
		query.add( "Date", ">=", new Value( new DateTime( start ) ) );
		query.add( "Date", "<", new Value( new DateTime( end ) ) );
		// When loadClosed is false, only actions with Checked false are fetched, so closing an
		// ActionsEntry drops it from such loads.
		if( !loadClosed ) {
			query.add( "Checked", "=", new Value( false ) );
		}
		query.sort( "Date", true );

		CollectionDocument documents = application.perform( query, "Default" );

		for( int i = 0; i < documents.getDocumentCount(); i++ ) {

			Document document = documents.getDocument( i );
			Action action = (Action) entityRealm.create( document );
			result.add( ActionsEntry.createEntry( this, action ) );

		}

		return result;

	}


	/** @see com.infodesire.v20.intro.consolidate.ConsolidatePlugin#actionPerformed( ActionEvent ). */
	public void actionPerformed( ActionEvent actionEvent ) throws Exception {

		// The action command is taken as the id of the Action to open.
		String entryId = actionEvent.getActionCommand();

		DocumentLink link = new DocumentLink( ".", "Default", "Action", new Value( entryId ) );

		// If no Action matches the id, the DataNotFoundException is shown in the current view
		// instead of being thrown.
		try {
			application.show( application.getDocument( link ) );
		}
		catch( DataNotFoundException ex ) {
			application.getCurrentView().show( ex );
		}

	}


	/** @see com.infodesire.v20.intro.consolidate.ConsolidatePlugin#findEarliestOverdue() */
	public java.util.Date findEarliestOverdue() {

		Document employeeDocument = getProjectile().getUser();
		if( employeeDocument == null ) {
			return null;
		}

		Query query = Query.create( true, "Action" );
		query.add( Query.exp("Employee", "=", new Value( employeeDocument.createDocumentLink() )) );
		// Overdue means unchecked and dated before the current moment rather than before midnight,
		// so an unchecked action from earlier today already counts.
		query.add( "Date", "<", new Value( application.now() ) );
		query.add( "Checked", "=", new Value( false ) );
		query.sort( "Date", true );
		// At most one row is fetched; with the sort on Date, that row is taken as the earliest.
		query.setSpecialProperty( "MaxResultSize", new Value(1) );

		CollectionDocument documents = application.perform( query, "Default" );

		if( documents.getDocumentCount() == 0 ) {
			return null;
		}

		DateTime result = documents.getDocument( 0 ).dateValue( "Date" );

		// A row without a Date yields null, the same as no row at all.
		return result == null ? null : result.getTime();
	}



	private Projectile getProjectile() {

		// Looked up on each call rather than cached, so the current user is read fresh every time.
		return (Projectile) application.getComponentOfType( Projectile.class );

	}


	/** @see com.infodesire.v20.intro.consolidate.ConsolidatePlugin#getSupportsNewEntry(). */
	public boolean getSupportsNewEntry() {
		return true;
	}


	/** @see com.infodesire.v20.intro.consolidate.ConsolidatePlugin#createNew(DateTime , String ). */
	public void createNew( DateTime date, String text ) {

		// The new Action is prefilled with date, note and the current user if set, then shown. No save is
		// called here.
		Document document = application.create( "Action" );
		document.setValue( "Date", date );
		document.setValue( "Note", text );
		Document employeeDocument = getProjectile().getUser();
		if( employeeDocument != null ) {
			document.setValue( "Employee", employeeDocument.createDocumentLink() );
		}
		document.setProperty( "Customer", "Visible", new Value( true ) );
		document.setProperty( "Contact", "Enabled", new Value( true ) );

		try {
			application.show( document );
		}
		catch( ApplicationException ex ) {
			application.show( ex );
		}

	}


	/** @see com.infodesire.v20.intro.consolidate.ConsolidatePlugin#getSupportsAutoClose(). */
	public boolean getSupportsAutoClose() {
		// Auto close is offered because ActionsEntry.close persists Checked on the entity.
		return true;
	}


}
