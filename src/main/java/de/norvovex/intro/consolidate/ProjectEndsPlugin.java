/*
 * Supplies the consolidation view with the planned ends of projects that the current user manages
 * or is on the team of. getProjects runs two queries, one on ProjectManagers and one on
 * ProjectTeam, with the same window and closed-state filter. putEntry merges their entries into a
 * map ordered by planned end date and keyed within each date by project link, so a project found
 * by both queries appears once. loadEntries then flattens that map into one list in ascending date
 * order.
 */
package de.norvovex.intro.consolidate;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.intro.consolidate.ConsolidatePlugin;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.Project;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ProjectEndsPlugin implements ConsolidatePlugin, ApplicationComponent {

	private Application	application;
	private PMEntityRealm	entityRealm;


	/**
	 * Constructor
	 * 
	 * @param application
	 * @param entityRealm
	 */
	public ProjectEndsPlugin( Application application, PMEntityRealm entityRealm ) {
		this.application = application;
		this.entityRealm = entityRealm;
	}


	/**
	 * @see ConsolidatePlugin#getName()
	 */
	public String getName() {
		return "ProjectEnds";
	}


	/**
	 * @see ConsolidatePlugin#loadEntries(Date, Date, boolean)
	 */
	@SuppressWarnings("unchecked")
	public List loadEntries( Date fromDate, Date tilllDate, boolean showClosed ) {
		Document employeeDoc = getProjectile().getUser();
		if ( employeeDoc == null ) {
			return Collections.EMPTY_LIST;
		}

		// Outer keys are planned end dates in natural ascending order. Each value is a
		// LinkedHashMap from project document link to entry, which keeps entries of the same date
		// in insertion order.
		SortedMap map = new TreeMap();

		getProjectManagers( showClosed, fromDate, tilllDate, employeeDoc, map );
		// Team entries are put after manager entries. A project found by both queries leaves only
		// one entry: the one put last.
		getProjectTeams( showClosed, fromDate, tilllDate, employeeDoc, map );

		List result = new ArrayList();
		// Flattening the TreeMap values yields all entries sorted by date, with managed projects
		// ahead of team-only ones on the same date.
		for ( Iterator it = map.values().iterator(); it.hasNext(); ) {
			result.addAll( ( (Map) it.next() ).values() );
		}

		return result;
	}


	/**
	 * Puts the entries of the projects whose team contains the employee into t, keyed by planned end date.
	 */
	private void getProjectTeams( boolean showClosed, Date fromDate, Date tilllDate, Document employeeDoc, Map t ) {
		CollectionDocument collection = getProjects( "ProjectTeam", showClosed, fromDate, tilllDate, employeeDoc );

		for ( int i = 0; i < collection.getDocumentCount(); ++i ) {
			Document projectDoc = collection.getDocument( i );
			Project project = (Project) entityRealm.create( projectDoc );

			putEntry( t, project.getProjectEndDatePlanning(), projectDoc, ProjectEndsEntry.createEntry( this, project ) );
		}
	}


	private void putEntry( Map t, Object date, Document projectDoc, Object entry ) {
		// Creates the per-date map the first time a date is seen. Re-putting an existing link
		// replaces its entry but not its position, since LinkedHashMap keeps insertion order on
		// replacement.
		Map entries = (Map) t.get( date );
		if ( entries == null ) {
			entries = new LinkedHashMap();
			t.put( date, entries );
		}
		entries.put( projectDoc.createDocumentLink(), entry );
	}


	/**
	 * Puts the entries of the projects managed by the employee into t, keyed by planned end date.
	 */
	private void getProjectManagers( boolean showClosed, Date fromDate, Date tilllDate, Document employeeDoc, Map t ) {
		CollectionDocument collection = getProjects( "ProjectManagers", showClosed, fromDate, tilllDate, employeeDoc );

		for ( int i = 0; i < collection.getDocumentCount(); ++i ) {
			Document projectDoc = collection.getDocument( i );
			Project project = (Project) entityRealm.create( projectDoc );

			putEntry( t, project.getProjectEndDatePlanning(), projectDoc, ProjectEndsEntry.createEntry( this, project ) );
		}
	}


	/**
	 * Loads the projects whose teamOrManagers field contains the employee and whose planned end lies in the range.
	 */
	private CollectionDocument getProjects( String teamOrManagers, boolean showClosed, Date fromDate, Date tilllDate,
			Document employeeDoc ) {

		// Unlike the other plugins, now comes from the application's local time, and it is
		// computed afresh for each of the two queries.
		DateTime now = application.getLocalTime().now();
		now.setMidnight( false );

		// Ohne erledigte Einträge erst ab heute laden
		if ( !showClosed && fromDate.before( now.getTime() ) ) {
			// Only the local parameter changes, so the second query starts again from the caller's
			// fromDate and applies the same floor.
			fromDate = now.getTime();
		}

		Query query = Query.create( true, "Project" );
		query.add( Query.exp( teamOrManagers, "contains", new Value( employeeDoc.createDocumentLink() ) ) );
		query.add( "ProjectEndDatePlanning", ">=", new Value( new DateTime( fromDate ) ) );
		// The range is half-open: a project ending exactly at tilllDate is not loaded.
		query.add( "ProjectEndDatePlanning", "<", new Value( new DateTime( tilllDate ) ) );

		ProjectWorkflowConfig wfc = (ProjectWorkflowConfig) application
				.getComponentOfType( ProjectWorkflowConfig.class );
		// The closed states are read even when showClosed is true, so the ProjectWorkflowConfig
		// component must be present on every call.
		Collection closedStates = wfc.getClosedStates();
		if ( !showClosed ) {
			QueryExpression[] expressions = new QueryExpression[closedStates.size()];
			int i = 0;
			for ( Iterator it = closedStates.iterator(); it.hasNext(); ) {
				// Each closed state must be a Value. Example: two closed states give two
				// expressions, Active != first and Active != second, which are grouped into one
				// QueryExpression below.
				expressions[i] = new QueryExpression( Query.exp( "Active", "!=", (Value) it.next() ) );
				i++;
			}

			query.add( new QueryExpression( true, expressions ) );
		}
		query.sort( "ProjectEndDatePlanning", true );

		CollectionDocument docs = application.perform( query, "Default" );
		return docs;
	}


	@Override
	public void actionPerformed( ActionEvent evt ) throws Exception {
		String id = evt.getActionCommand();
		DocumentLink link = new DocumentLink( ".", "Default", "Project", new Value( id ) );
		try {
			Document doc = application.getDocument( link );
			application.show( doc );
		} catch ( DataNotFoundException ex ) {
			// A project that no longer exists is reported in the current view instead of being
			// thrown.
			application.getCurrentView().show( ex );
		}

	}


	/**
	 * @see ConsolidatePlugin#findEarliestOverdue()
	 */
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
