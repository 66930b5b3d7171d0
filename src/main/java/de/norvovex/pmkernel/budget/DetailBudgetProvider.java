package de.norvovex.pmkernel.budget;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.DetailBudget;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.DetailBudgetDocument;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.Unit;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Provides detail budgets for a given time range related to
 * one or more given project's, employee's, unit's or cost unit's.
 */
public class DetailBudgetProvider {

	/**
	 * Given a time range (begin and end dates), and/or
	 * given projects, employees, units or cost units
	 * as well as their sub-projects and members, this
	 * method returns a list of all detail budgets
	 * in the time range related to one of those items.
	 * The result can be restricted by adding as much parameters
	 * as needed. If all params are <code>null</code>, all
	 * detail budgets of the time range are returned without
	 * any restriction.
	 * @param projects
	 * @param employees
	 * @param units
	 * @param costUnits
	 * @return List of DetailBudget objects
	 */
	public static List findBudgets( Application application, Date start, Date end,
		CollectionDocument projects,
		CollectionDocument employees,
		CollectionDocument units,
		CollectionDocument costUnits ) {

		// Only used for getQueryPackages and bulkLoad; the branch with no filter collections
		// queries the application directly.
		Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );

		List budgets = new ArrayList();

		List queryPackages = new ArrayList();

		Query query = new Query();
		query.setDocumentType( "DetailBudget" );
		// Access control is off, so budgets are returned whatever the caller's rights on them.
		query.setAccessControl( false );
		// Overlap test: a budget matches when it ends on or after start and begins on or before
		// end. A budget that starts before the range and ends inside it still matches. A null
		// bound leaves that side open.
		if( start != null ) query.add( Query.exp( "DateEnd", ">=", new Value( new DateTime( start ) ) ) );
		if( end != null ) query.add( Query.exp( "DateBegin", "<=", new Value( new DateTime( end ) ) ) );

		CollectionDocument result = new CollectionDocumentImpl( application );

		if( projects != null ) {

			// The set drops links given twice, as far as DocumentLink equality goes.
			Set projectsSet = new HashSet();
			for( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ ) {
				Document projectDoc = projects.getDocument( projectIndex, true );
				projectsSet.add( projectDoc.createDocumentLink() );
			}

			Vector projectLinks = new Vector();
			// iterate over a copy, since sub-projects are added to the set
			Iterator iterator = new HashSet( projectsSet ).iterator();
			while( iterator.hasNext() ) {
				DocumentLink link = (DocumentLink)iterator.next();
				projectLinks.add( link );

				// Loading sub-projects ignores the caller's access rights, as the budget query
				// does.
				link.setAccessControl( false );
				try {
					Document projectDoc = application.getDocument( link );
					Project project = new ProjectDocument( projectDoc );
					EntityList subProjects = project.getSubprojects();
					Iterator itProjects = subProjects.iterator();
					while( itProjects.hasNext() ) {
						ProjectDocument subProjectDoc = (ProjectDocument)itProjects.next();
						projectsSet.add( subProjectDoc.getDocument().createDocumentLink() );
					}
				} catch( AccessException ex ) {
				} catch( DatastoreException ex ) {
					application.log( ex );
				}
			}

			projectLinks.clear();
			iterator = projectsSet.iterator();
			while( iterator.hasNext() ) {
				DocumentLink link = (DocumentLink)iterator.next();
				projectLinks.add( link );
			}
			// This assignment replaces the initial empty list. The employee, unit and cost unit
			// branches below append to it, so this branch must stay first.
			queryPackages = projectile.getQueryPackages( "Project", "=", projectLinks );
		}

		if( employees != null ) {
			Set employeesSet = new HashSet();
			for( int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++ ) {
				Document employeeDoc = employees.getDocument( employeeIndex, true );
				employeesSet.add( employeeDoc.createDocumentLink() );
			}

			Vector employeeLinks = new Vector();
			Iterator iterator = employeesSet.iterator();
			while( iterator.hasNext() ) {
				DocumentLink link = (DocumentLink)iterator.next();
				employeeLinks.add( link );
			}
			queryPackages.addAll( projectile.getQueryPackages( "Employee", "=", employeeLinks ) );
		}

		if( units != null ) {
			Set unitSet = new HashSet();
			for( int unitIndex = 0; unitIndex < units.getDocumentCount(); unitIndex++ ) {
				Document unitDoc = units.getDocument( unitIndex, true );
				Unit unitUtil = new Unit( unitDoc );
				// Unit members are matched on the budget's "Employee" field, the same field the
				// employees filter uses.
				CollectionDocument unitMembers = unitUtil.getMembers( true, false );
				for( int empIndex = 0; empIndex < unitMembers.getDocumentCount(); empIndex++ ) {
					unitSet.add( unitMembers.getDocument( empIndex, true ).createDocumentLink() );
				}
			}

			Vector unitLinks = new Vector();
			Iterator iterator = unitSet.iterator();
			while( iterator.hasNext() ) {
				DocumentLink link = (DocumentLink)iterator.next();
				unitLinks.add( link );
			}
			queryPackages.addAll( projectile.getQueryPackages( "Employee", "=", unitLinks ) );
		}

		if( costUnits != null ) {
			Set costUnitSet = new HashSet();
			for( int costUnitIndex = 0; costUnitIndex < costUnits.getDocumentCount(); costUnitIndex++ ) {
				Document costUnitDoc = costUnits.getDocument( costUnitIndex, true );
				costUnitSet.add( costUnitDoc.createDocumentLink() );
			}

			Vector unitLinks = new Vector();
			Iterator iterator = costUnitSet.iterator();
			while( iterator.hasNext() ) {
				DocumentLink link = (DocumentLink)iterator.next();
				unitLinks.add( link );
			}
			queryPackages.addAll( projectile.getQueryPackages( "CostUnit", "=", unitLinks ) );
		}

		// A non-null but empty collection still takes the bulkLoad path, possibly with an empty
		// package list.
		if( projects == null && employees == null && units == null && costUnits == null ) {
			result = application.performQuery( query );
		}
		else {
			result = projectile.bulkLoad( query, queryPackages );
		}

		for( int i = 0; i < result.getDocumentCount(); i++ ) {
			DetailBudget budget = new DetailBudgetDocument( result.getDocument( i ) );
			budgets.add( budget );
		}

		return budgets;
	}
}
