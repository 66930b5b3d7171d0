/*
 * Supplies the consolidation view with the current user's milestones dated within the requested
 * window, in ascending date order, each wrapped by MilestonesEntry.createEntry. The same adjusted
 * now serves two purposes: it is the window's floor when closed entries are hidden, and it is the
 * reference that decides which entries count as closed. actionPerformed opens a Milestone by the
 * id in the action command, and findEarliestOverdue reports nothing.
 */
package de.norvovex.intro.consolidate;

import com.infodesire.v20.application.Application;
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
import de.norvovex.pmkernel2.entities.Milestone;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MilestonesPlugin implements ConsolidatePlugin, ApplicationComponent {

    private Application application;
    private PMEntityRealm entityRealm;

    public MilestonesPlugin( Application application, PMEntityRealm entityRealm ) {
	this.application = application;
	this.entityRealm = entityRealm;
    }

    @Override
    public String getName() {
	return "Milestones";
    }

    @SuppressWarnings("unchecked")
    @Override
    public List loadEntries( Date fromDate, Date tilllDate, boolean showClosed ) {

	Document employeeDocument = getProjectile().getUser();

	if ( employeeDocument == null ) {
	    return Collections.EMPTY_LIST;
	}

	List result = new ArrayList();

	DateTime now = application.now();
	now.setMidnight( false );

	// Ohne erledigte Einträge erst ab heute laden
	if ( !showClosed && fromDate.before( now.getTime() ) ) {
	    // Only the local parameter changes. Because this floor equals the reference passed to
	    // createEntry, hiding closed entries needs no state filter: every milestone loaded in that
	    // case is dated at or after now and is therefore open.
	    fromDate = now.getTime();
	}

	Query query = Query.create( true, "Milestone" );
	query.add( Query.exp( "Employee", "=", new Value( employeeDocument.createDocumentLink() ) ) );
	query.add( "Date", ">=", new Value( new DateTime( fromDate ) ) );
	// The range is half-open: a milestone dated exactly at tilllDate is left out.
	query.add( "Date", "<", new Value( new DateTime( tilllDate ) ) );
	// No closed filter is added. With showClosed true, past milestones are loaded and createEntry
	// flags them as closed.
	query.sort( "Date", true );

	CollectionDocument collection = application.perform( query, "Default" );

	for ( int i = 0; i < collection.getDocumentCount(); ++i ) {
	    Document doc = collection.getDocument( i );
	    Milestone entity = (Milestone) entityRealm.create( doc );

	    MilestonesEntry entry = MilestonesEntry.createEntry( this, entity, now.getTime() );
	    result.add( entry );
	}
	return result;
    }

    @Override
    public void actionPerformed( ActionEvent evt ) throws Exception {
	String id = evt.getActionCommand();
	DocumentLink link = new DocumentLink( ".", "Default", "Milestone", new Value( id ) );
	try {
	    Document doc = application.getDocument( link );
	    application.show( doc );
	} catch ( DataNotFoundException ex ) {
	    // A milestone that no longer exists is reported in the current view instead of being
	    // thrown.
	    application.getCurrentView().show( ex );
	}

    }

    @Override
    public Date findEarliestOverdue() {
	return null;
    }

    private Projectile getProjectile() {
	return (Projectile) application.getComponentOfType( Projectile.class );
    }

    @Override
    public boolean getSupportsNewEntry() {
	return false;
    }

    @Override
    public boolean getSupportsAutoClose() {
	return true;
    }

    @Override
    public void createNew( DateTime date, String labelHint ) {
    }

}
