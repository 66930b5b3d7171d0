/*
 * Supplies the consolidation view with the current user's jobs whose planned end date falls in the
 * requested window, each wrapped by JobEndsEntry.createEntry in ascending end-date order. When
 * closed entries are hidden, the window's start is moved up to now as adjusted by setMidnight, and
 * a Closed-field filter is added. actionPerformed opens a Job by the id in the action command, and
 * findEarliestOverdue reports nothing.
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
import de.norvovex.pmkernel2.entities.Job;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class JobEndsPlugin implements ConsolidatePlugin, ApplicationComponent {

    private Application application;
    private PMEntityRealm entityRealm;

    public JobEndsPlugin( Application application, PMEntityRealm entityRealm ) {
	this.application = application;
	this.entityRealm = entityRealm;
    }

    @Override
    public String getName() {
	return "JobEnds";
    }

    @SuppressWarnings("unchecked")
    @Override
    public List loadEntries( Date fromDate, Date tilllDate, boolean showClosed ) {

	Document employeeDoc = getProjectile().getUser();

	if ( employeeDoc == null ) {
	    return Collections.EMPTY_LIST;
	}

	List result = new ArrayList();

	DateTime now = application.now();
	// now is adjusted by setMidnight(false) before use, so the floor below is that adjusted time,
	// not the raw clock reading.
	now.setMidnight( false );

	// Ohne erledigte Einträge erst ab heute laden
	if ( !showClosed && fromDate.before( now.getTime() ) ) {
	    // Only the local parameter changes; the caller's Date object is left as it was. Example: a
	    // window starting last week becomes one starting at the adjusted now, while a window
	    // starting next week is untouched.
	    fromDate = now.getTime();
	}

	Query query = Query.create( true, "Job" );
	query.add( Query.exp( "Employee", "=", new Value( employeeDoc.createDocumentLink() ) ) );
	query.add( "EndDatePlanning", ">=", new Value( new DateTime( fromDate ) ) );
	// The range is half-open: a job ending exactly at tilllDate is not loaded.
	query.add( "EndDatePlanning", "<", new Value( new DateTime( tilllDate ) ) );
	if ( !showClosed ) {
	    query.add( "Closed", "=", new Value( (byte) 0x04 ) );
	}
	query.sort( "EndDatePlanning", true );

	CollectionDocument collection = application.perform( query, "Default" );

	for ( int i = 0; i < collection.getDocumentCount(); ++i ) {
	    Document jobDoc = collection.getDocument( i );
	    Job job = (Job) entityRealm.create( jobDoc );

	    result.add( JobEndsEntry.createEntry( this, job ) );
	}
	return result;
    }

    @Override
    public void actionPerformed( ActionEvent evt ) throws Exception {
	String id = evt.getActionCommand();
	DocumentLink link = new DocumentLink( ".", "Default", "Job", new Value( id ) );
	try {
	    Document doc = application.getDocument( link );
	    application.show( doc );
	} catch ( DataNotFoundException ex ) {
	    // A job that no longer exists is reported in the current view instead of being thrown.
	    application.getCurrentView().show( ex );
	}

    }

    @Override
    public Date findEarliestOverdue() {
	// This plugin never reports an overdue date.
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
