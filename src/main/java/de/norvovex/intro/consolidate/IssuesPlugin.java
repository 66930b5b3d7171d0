/*
 * Supplies the consolidation view with the current user's issues, read from the Default datastore
 * as Issue entities and wrapped by IssueEntry.createEntry. loadEntries returns the issues whose
 * deadline falls in the requested window. findEarliestOverdue returns the deadline of the oldest
 * open overdue issue. actionPerformed opens an issue by the id carried in the action command. The
 * Projectile component, looked up on each call, supplies the user; without one, loadEntries
 * returns an empty list and findEarliestOverdue returns null.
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

import de.norvovex.modules.callCenter.IssueState;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.Issue;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class IssuesPlugin implements ConsolidatePlugin, ApplicationComponent {

    private Application application;
    private PMEntityRealm entityRealm;

    public IssuesPlugin( Application application, PMEntityRealm entityRealm ) {
	this.application = application;
	this.entityRealm = entityRealm;
    }

    @Override
    public String getName() {
	return "Issues";
    }

    @SuppressWarnings("unchecked")
    @Override
    public List loadEntries( Date fromDate, Date tilllDate, boolean showClosed ) {

	Document myEmployeeDocument = getProjectile().getUser();
	// No entries are returned when Projectile reports no user or the application has no Issue
	// template.
	if ( myEmployeeDocument == null || application.getTemplate( "Issue" ) == null ) { //$NON-NLS-1$
	    return Collections.EMPTY_LIST;
	}

	List result = new ArrayList();
	Query query = Query.create( true, "Issue" ); //$NON-NLS-1$
	query.add( Query.exp( "Responsible", "=", new Value( myEmployeeDocument.createDocumentLink() ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
	// The window is half-open: an issue due exactly at fromDate is included, while one due exactly
	// at tilllDate is left for the next window.
	query.add( "Deadline", ">=", new Value( new DateTime( fromDate ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
	query.add( "Deadline", "<", new Value( new DateTime( tilllDate ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
	if ( !showClosed ) {
	    query.add( "State", "!=", new Value( IssueState.CLOSED.getName() ) ); //$NON-NLS-1$ //$NON-NLS-2$
	}
	// Ascending deadline order carries over to the returned list, since entries are added in query
	// order.
	query.sort( "Deadline", true );
	CollectionDocument docs = application.perform( query, "Default" ); //$NON-NLS-1$

	for ( int i = 0; i < docs.getDocumentCount(); ++i ) {
	    Issue issue = (Issue) entityRealm.create( docs.getDocument( i ) );

	    result.add( IssueEntry.createEntry( this, issue ) );
	}
	return result;
    }

    @Override
    public void actionPerformed( ActionEvent evt ) throws Exception {
	String id = evt.getActionCommand();
	DocumentLink link = new DocumentLink( ".", "Default", "Issue", new Value( id ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	try {
	    Document doc = application.getDocument( link );
	    application.show( doc );
	} catch ( DataNotFoundException ex ) {
	    application.getCurrentView().show( ex );
	}

    }

    @Override
    public Date findEarliestOverdue() {
	Document myEmployeeDocument = getProjectile().getUser();

	if ( myEmployeeDocument == null ) {
	    return null;
	}

	String modePrefix = "Deadline"; //$NON-NLS-1$

	Query query = Query.create( true, "Issue" ); //$NON-NLS-1$
	query.add( Query.exp( "Responsible", "=", new Value( myEmployeeDocument.createDocumentLink() ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
	query.add( modePrefix, "<", new Value( application.now() ) ); //$NON-NLS-1$
	query.add( "State", "!=", new Value( IssueState.CLOSED.getName() ) ); //$NON-NLS-1$ //$NON-NLS-2$
	query.sort( modePrefix, true );
	// Open issues due strictly before now are sorted ascending and capped at one result, so the
	// one returned is the earliest.
	query.setSpecialProperty( "MaxResultSize", new Value( 1 ) ); //$NON-NLS-1$
	CollectionDocument docs = application.perform( query, "Default" ); //$NON-NLS-1$

	if ( docs.getDocumentCount() == 0 ) {
	    return null;
	}

	DateTime dt = docs.getDocument( 0 ).dateValue( modePrefix );

	// A stored issue without a deadline yields null, the same as when nothing is overdue.
	return ( dt == null ) ? null : dt.getTime();
    }

    private Projectile getProjectile() {
	// Returns whatever Projectile component the application holds. loadEntries and
	// findEarliestOverdue treat a null user from it as no data.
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
