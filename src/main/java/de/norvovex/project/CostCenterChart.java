/*
 * Collects Project, Employee, Job and Unit documents, plus TimeTracking and WorkingTime documents,
 * from a parameters document holding an "Inputdata" list of document links and optional filter
 * fields. Each getter starts from the links of its type in "Inputdata", then builds a datastore
 * Query that has "SQL_LoadAll" set and one OR group per filter field, and runs it. Results chain
 * together: getUnits feeds getEmployees, getProjects and getEmployees feed getJobs, getJobs feeds
 * getTimeTrackings, and employees feed both working-time getters. A null result from an earlier
 * step means "no restriction" to the later ones, not "nothing found".
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.projectile.Projectile;

import java.util.Vector;

public class CostCenterChart {
    
    
    
    /**
     * Adds one condition on field per linked document in values: a single condition for one link,
     * or an OR of all of them for several (e.g. three cost centers give three expressions in one
     * OR). Null or empty values leave q unchanged, so callers may pass empty sets to mean "no
     * filter".
     */
    public static void addExpression ( Query q, String field, byte compare, CollectionDocument values ) {
        if ( values == null ) return;
        if ( values.getDocumentCount() == 0 ) return;
        if ( values.getDocumentCount() == 1 ) {
            q.add( new QueryExpression( field, compare, new Value(values.getDocumentLink(0)) ) );
        } else {
            // The array is sized from getDocumentCount once per link, so each slot is filled by
            // the loop before Query.or sees it.
            QueryExpression[] exps = new QueryExpression[values.getDocumentCount()];
            for ( int i = 0; i < values.getDocumentCount(); i++ ) {
                exps[i] = new QueryExpression(field, compare, new Value(values.getDocumentLink(i)));
            } // f-o-r
            q.add( Query.or(exps) );
        } // if
    } // addExpression
    
    /**
     * Same as the CollectionDocument variant, but each list entry is used as the compared value
     * directly instead of being wrapped as a document link.
     */
    public static void addExpression ( Query q, String field, byte compare, ValueList values ) {
        if ( values == null ) return;
        if ( values.size() == 0 ) return;
        if ( values.size() == 1 ) {
            q.add( new QueryExpression( field, compare, values.get(0) ) );
        } else {
            QueryExpression[] exps = new QueryExpression[values.size()];
            for ( int i = 0; i < values.size(); i++ ) {
                exps[i] = new QueryExpression(field, compare, values.get(i));
            } // f-o-r
            q.add( Query.or(exps) );
        } // if
    }  // addExpression
    
    /**
     * Returns the projects picked in "Inputdata" combined with those matching the filter fields;
     * filterCostCenter lets a caller ignore the CostCenter field.
     */
    public static CollectionDocument getProjects ( Application application, Document parameters, boolean filterCostCenter ) {
        // Holds only links, not loaded documents, for projects named directly in "Inputdata".
        CollectionDocument projects = new CollectionDocumentImpl( application, "" );
        Collection parameterDocs = parameters.collectionValue("Inputdata");
        for ( int i = 0; i < parameterDocs.size(); i++ ) {
            DocumentLink link = parameterDocs.get(i).documentLinkValue();
            if ( link.getType().equals("Project")) projects.addDocumentLink(link);
        } // f-o-r
        
        // Query Database
        Query q = new Query();
        q.setDocumentType("Project");
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        // Each filter field is applied only when present and non-empty, so an absent field and an
        // empty selection both leave that field unrestricted.
        if ( parameters.hasValue("Activity") ) {
            Collection active = parameters.collectionValue( "Activity" );
            if ( active.size() > 0 ) addExpression( q, "Active", (byte) 0, active );
        } // if
        if ( parameters.hasValue("CategoryProject") ) {
            Collection category = parameters.collectionValue( "CategoryProject" );
            if ( category.size() > 0 ) addExpression( q, "Category", (byte) 0, category );
        } // if
        if ( parameters.hasValue("Priority") ) {
            Collection priority = parameters.collectionValue( "Priority" );
            if ( priority.size() > 0 ) addExpression( q, "Priority", (byte) 0, priority );
        } //if
        if ( parameters.hasValue("External") ) {
            Collection external = parameters.collectionValue( "External" );
            if ( external.size() > 0 ) addExpression( q, "External", (byte) 0, external );
        } //if
        if ( parameters.hasValue("Category2") ) {
            Collection category2 = parameters.collectionValue( "Category2" );
            if ( category2.size() > 0 ) addExpression( q, "Category2", (byte) 0, category2 );
        } //if
        if ( parameters.hasValue("Category3") ) {
            Collection category3 = parameters.collectionValue( "Category3" );
            if ( category3.size() > 0 ) addExpression( q, "Category3", (byte) 0, category3 );
        } //if
        if ( parameters.hasValue("Category4") ) {
            Collection category4 = parameters.collectionValue( "Category4" );
            if ( category4.size() > 0 ) addExpression( q, "Category4", (byte) 0, category4 );
        } //if
        if ( parameters.hasValue("Category5") ) {
            Collection category5 = parameters.collectionValue( "Category5" );
            if ( category5.size() > 0 ) addExpression( q, "Category5", (byte) 0, category5 );
        } //if
        if ( parameters.hasValue("CostCenter") ) {
            Collection costCenters = parameters.collectionValue( "CostCenter" );
            // With filterCostCenter false the selected cost centers are ignored here even when
            // present.
            if ( costCenters.size() > 0 && filterCostCenter ) addExpression( q, "CostCenter", (byte) 0, costCenters );
        } //if        
        // No picked projects and no filter conditions gives null, which getJobs reads as "no
        // project restriction".
        if ( q.size() == 0 && projects.getDocumentCount() < 1  ) return null;
        // Filters but no picked projects: the query result alone is returned.
        if ( projects.getDocumentCount() < 1  ) return application.perform(q);
        // Picked projects but no filters: only those links are returned, with no database query.
        if ( q.size() == 0  ) return projects;
        // Both present: e.g. 2 picked projects plus 10 query matches are combined into one result
        // by the add call below.
        CollectionDocument filteredDocuments = application.perform(q);
        filteredDocuments.add(projects, false, (byte) 1);
        return filteredDocuments;
    } // getProjects
    
    /**
     * Returns picked employees combined with those whose Unit relates to units or whose CostCenter
     * matches, or null when units, cost centers and picked employees are all empty.
     */
    public static CollectionDocument getEmployees ( Application application, Document parameters, CollectionDocument units, boolean filterCostCenter ) {
        // Filter Employees
        CollectionDocument employees = new CollectionDocumentImpl( application, "" );
        Collection parameterDocs = parameters.collectionValue("Inputdata");
        for ( int i = 0; i < parameterDocs.size(); i++ ) {
            DocumentLink link = parameterDocs.get(i).documentLinkValue();
            if ( link.getType().equals("Employee"))
                try {
                employees.addDocument( application.getDocument(link) );
            } catch (DatastoreException ex) {
                application.log(ex);
            } catch (AccessException ex) { }
        } // f-o-r        
        // Query Database
        Query q = new Query();
        q.setDocumentType("Employee");
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        Collection costCenters = parameters.collectionValue( "CostCenter" );
        // Nothing to select by and nothing picked gives null, which later steps read as "no
        // employee restriction".
        if ( units.getDocumentCount() < 1 && costCenters.size() < 1 && employees.getDocumentCount() < 1 ) return null;
        // Only picked employees and no unit or cost center to filter by: they are returned without
        // a query.
        if ( units.getDocumentCount() < 1 && costCenters.size() < 1 && employees.getDocumentCount() > 0 ) return employees;
        
        // Units uses comparison code 8, unlike the 0 used for the other fields; an empty units set
        // adds no condition.
        addExpression( q, "Unit", (byte) 8, units );
        // When filterCostCenter is false and units is empty, the query carries no field condition
        // at all and returns every Employee.
        if ( filterCostCenter ) addExpression( q, "CostCenter", (byte) 0, costCenters );
        CollectionDocument filteredDocuments = application.perform(q);
        filteredDocuments.add(employees, false, (byte) 1);
        return filteredDocuments;
    } // getEmployees
    
    /**
     * Null projects or employees mean "not restricted by that dimension"; empty collections are
     * still used as filters.
     */
    public static CollectionDocument getJobs ( Application application, Document parameters, CollectionDocument projects, CollectionDocument employees ) {
        CollectionDocument jobs = new CollectionDocumentImpl( application, "" );
        Collection parameterDocs = parameters.collectionValue("Inputdata");
        for ( int i = 0; i < parameterDocs.size(); i++ ) {
            DocumentLink link = parameterDocs.get(i).documentLinkValue();
            if ( link.getType().equals("Job")) jobs.addDocumentLink(link);
        } // f-o-r
        // Neither restriction given and no picked jobs gives null.
        if ( employees == null && projects == null && jobs.getDocumentCount() < 1  ) return null;
        // Neither restriction given but jobs picked: only those jobs are returned, without a
        // query.
        if ( employees == null && projects == null && jobs.getDocumentCount() > 0  ) return jobs;
        Query q = new Query();
        q.setDocumentType("Job");
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        // The employee restriction goes into the query itself, while the project restriction is
        // passed separately to bulkLoad below.
        if ( employees != null ) addExpression( q, "Employee", (byte) 0, employees );
        CollectionDocument filteredJobs = new CollectionDocumentImpl(application, "" );
        if ( projects == null ) {
           filteredJobs = application.perform(q);
        } else { 
           // Project links are copied into a Vector because getQueryPackages takes the links in
           // that form.
           Vector projectLinks = new Vector();
           for ( int i = 0; i < projects.getDocumentCount(); i++ ) {
               projectLinks.addElement( projects.getDocumentLink(i) );
           } // f-o-r
           // The "Projectile" object must be stored in the application data under that name, or
           // the cast and the calls fail.
           Projectile projectile = (Projectile)application.getData("Projectile");
           filteredJobs = projectile.bulkLoad( q, projectile.getQueryPackages("Project", "=", projectLinks) );
        }
        // Picked jobs are added to the result whichever path was taken.
        filteredJobs.add(jobs, false, (byte) 1);
        return filteredJobs;
    } // getJobs
    
    /**
     * Never returns null; with no Unit links in "Inputdata" the result is empty, and getEmployees
     * relies on that.
     */
    public static CollectionDocument getUnits ( Application application, Document parameters ) {
        CollectionDocument units = new CollectionDocumentImpl( application, "" );
        Collection parameterDocs = parameters.collectionValue("Inputdata");
        for ( int i = 0; i < parameterDocs.size(); i++ ) {
            DocumentLink link = parameterDocs.get(i).documentLinkValue();
            if ( link.getType().equals("Unit")) units.addDocumentLink(link);
        } // f-o-r
        return units;
    }
    
    /**
     * Loads time trackings with positive Time within the optional Start and End dates, limited to
     * the given jobs unless jobs is null.
     */
    public static CollectionDocument getTimeTrackings(Application application,Document parameters, CollectionDocument jobs ){
        Query q = new Query();        
        q.setDocumentType("TimeTracking");
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        //add parameters
        if ( parameters.dateTimeValue("Start") != null ) q.add( "Date", ">=", parameters.getValue("Start") );
        if ( parameters.dateTimeValue("End") != null ) q.add( "Date", "<=", parameters.getValue("End") );
        q.add( Query.exp( "Time", ">", new Value( 0d ) ) );
        // do the query
        if ( jobs != null  ) {
            Vector jobVector = new Vector();
            for (int i = 0; i < jobs.getDocumentCount(); i++ ) {
                // Jobs are matched by the first key of each link, as strings through
                // getQueryPackagesString, while the employee filters below pass whole links.
                jobVector.addElement( jobs.getDocumentLink(i).getKey(0) );
            } // f-o-r
            Projectile projectile = (Projectile)application.getData("Projectile");
            return projectile.bulkLoad( q, projectile.getQueryPackagesString("Job", "=", jobVector) );
        } else {
            return application.perform( q );
        }
    } // getTimeTrackings
    
    /**
     * Loads working times with positive Duration within the optional date range whose Presence is
     * not "Present", limited to the given employees unless employees is null.
     */
    public static CollectionDocument getWorkingTimes(Application application, Document parameters, CollectionDocument employees ){
        Query q = new Query();        
        q.setDocumentType("WorkingTime");
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        //add parameters
        if ( parameters.dateTimeValue("Start") != null ) q.add( "Date", ">=", parameters.getValue("Start") );
        if ( parameters.dateTimeValue("End") != null ) q.add( "Date", "<=", parameters.getValue("End") );
        q.add( Query.exp( "Duration", ">", new Value( 00d ) ) );
        // This excludes "Present" entries, which is the only query difference from
        // getAllWorkingTimes.
        q.add( Query.exp( "Presence", "!=", new Value( "Present" ) ) );        
        q.add( Query.exp( "Duration", ">", new Value( 0d ) ) );
        // do the query
        if ( employees != null  ) {
            Vector employeeVector = new Vector();
            for (int i = 0; i < employees.getDocumentCount(); i++ ) {
                employeeVector.addElement( employees.getDocumentLink(i) );
            } // f-o-r
            Projectile projectile = (Projectile)application.getData("Projectile");
            return projectile.bulkLoad( q, projectile.getQueryPackages("Employee", "=", employeeVector) );
        } else {            
            return application.performQuery( q );
        } //if
    } // getWorkingTimes 
    
    
    /**
     * Same query as getWorkingTimes but with no Presence condition, so "Present" entries are
     * included.
     */
    public static CollectionDocument getAllWorkingTimes(Application application, Document parameters, CollectionDocument employees ){
        Query q = new Query();        
        q.setDocumentType("WorkingTime");
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        //add parameters
        if ( parameters.dateTimeValue("Start") != null ) q.add( "Date", ">=", parameters.getValue("Start") );
        if ( parameters.dateTimeValue("End") != null ) q.add( "Date", "<=", parameters.getValue("End") );
        // Only the Duration and optional date conditions restrict the rows; any employee limit
        // comes through bulkLoad below.
        q.add( Query.exp( "Duration", ">", new Value( 00d ) ) );
        // do the query
        if ( employees != null  ) {
            Vector employeeVector = new Vector();
            for (int i = 0; i < employees.getDocumentCount(); i++ ) {
                employeeVector.addElement( employees.getDocumentLink(i) );
            } // f-o-r
            Projectile projectile = (Projectile)application.getData("Projectile");
            return projectile.bulkLoad( q, projectile.getQueryPackages("Employee", "=", employeeVector) );
        } else {
            return application.performQuery( q );
        } //if
    } // getAllWorkingTimes

    
} // CostCenterChart
