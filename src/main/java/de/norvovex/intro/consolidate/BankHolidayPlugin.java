/*
 * Lists the Holyday records of the current user's Filiale in the consolidate view. loadEntries
 * resolves the user through Projectile, reads the Filiale from the Employee entity, and queries
 * Holyday records by DateBegin in the requested range. Each record becomes a BankHolidayEntry
 * built with the same today value. The plugin offers no action handling, no overdue date, no new
 * entries and no auto close.
 */
package de.norvovex.intro.consolidate;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.intro.consolidate.ConsolidatePlugin;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Holyday;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BankHolidayPlugin implements ConsolidatePlugin, ApplicationComponent {

	/** The application. */
	private Application application;


	/** The entity realm. */
	private PMEntityRealm entityRealm;


	public BankHolidayPlugin( Application application, PMEntityRealm entityRealm ) {
		this.application = application;
		this.entityRealm = entityRealm;
	}


	/** @see com.infodesire.v20.intro.consolidate.ConsolidatePlugin#getName() */
	public String getName() {
		return "BankHolidays";
	}


	/** @see com.infodesire.v20.intro.consolidate.ConsolidatePlugin#loadEntries(java.util.Date, java.util.Date, boolean) */
	public List loadEntries(java.util.Date start, java.util.Date end, boolean loadClosed) {

		Document employeeDocument = getProjectile().getUser();
		if( employeeDocument == null ) {
			return Collections.EMPTY_LIST;
		}

		DateTime today = application.now();
		// today is normalized once by setMidnight(false) and reused both to clamp start and to
		// decide each entry's closed flag, so both checks share one day boundary.
		today.setMidnight( false );
		// Without loadClosed, start moves up to today. For a request from the 1st to the 31st made
		// on the 10th, only records from the 10th on are fetched, and none of them is before
		// today, so none loads as closed.
		if( !loadClosed && start.before( today.getTime() ) ) {
			start = today.getTime();
		}


		List result = new ArrayList();

		// The employee document is wrapped as an Employee entity only to read its Filiale.
		Employee employeeEntity = (Employee) entityRealm.create( employeeDocument );

		Query query = Query.create( true, "Holyday" );
		query.add( "Filiale", "=", new Value( employeeEntity.getFiliale() ) );
		query.add( "DateBegin", ">=", new Value( new DateTime( start ) ) );
		query.add( "DateBegin", "<", new Value( new DateTime( end ) ) );
		// The range is half-open on DateBegin, and results are sorted on it.
		query.sort( "DateBegin", true );

		CollectionDocument documents = application.perform( query, "Default" );

		for( int i = 0; i < documents.getDocumentCount(); i++ ) {

			Document document = documents.getDocument( i );

			Holyday entity = (Holyday) entityRealm.create( document );
			result.add( BankHolidayEntry.createEntry( this, entity, today.getTime() ) );

		}

		return result;

	}


	/** @see com.infodesire.v20.intro.consolidate.ConsolidatePlugin#actionPerformed( ActionEvent ). */
	public void actionPerformed( ActionEvent actionEvent ) throws Exception {
	}


	/** @see com.infodesire.v20.intro.consolidate.ConsolidatePlugin#findEarliestOverdue() */
	public java.util.Date findEarliestOverdue() {
		return null;
	}



	private Projectile getProjectile() {

		return (Projectile) application.getComponentOfType( Projectile.class );

	}


	/** @see com.infodesire.v20.intro.consolidate.ConsolidatePlugin#getSupportsNewEntry(). */
	public boolean getSupportsNewEntry() {
		return false;
	}


	/** @see com.infodesire.v20.intro.consolidate.ConsolidatePlugin#createNew(DateTime , String ). */
	public void createNew( DateTime date, String text ) {
	}


	/** @see com.infodesire.v20.intro.consolidate.ConsolidatePlugin#getSupportsAutoClose(). */
	public boolean getSupportsAutoClose() {
		return false;
	}


}
