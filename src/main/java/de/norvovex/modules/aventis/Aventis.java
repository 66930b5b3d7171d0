/*
 * Imports records from the configured source datastores into application documents. Occupations
 * come from SkillgroupsRates, employees from Staff, projects from Studies, and time tracking
 * entries from Activitysheets, which are read from the second datastore. Jobs and package
 * subprojects are created on demand. Each lookup tries a per-run Hashtable cache first, then an
 * application query, then the source row, and finally creates a placeholder that is reported
 * through handleException. After the import, generateDownlinks adds jobs and subprojects to their
 * parent projects, and generateAllRights creates rights groups and access rights. importAventis
 * must run first because it creates the caches that every other method reads.
 */
package de.norvovex.modules.aventis;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.datastore.QueryResultIterator;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.projectile.Projectile;

import java.util.Enumeration;
import java.util.Hashtable;

public class Aventis
{
    /**
     * Name that getCustomer searches for in the Customer1 field, or uses to create the customer
     * linked to chargeable projects.
     */
    protected final static String customerName = "Example Customer Inc.";



    /**
     * Source datastore for SkillgroupsRates, Staff, Studies and Packages; its name comes from the
     * config's Datastore value.
     */
    protected Datastore datastore;
    /**
     * Second source datastore, read only for Activitysheets.
     */
    protected Datastore datastore2;
    /**
     * Datastore where createRights creates the Group documents; getRightsUsers builds links into a
     * datastore named Rights, matching the name used here.
     */
    protected Datastore rightsDatastore;
    protected Document config;
    protected Application application;
    /**
     * Progress counter for activity sheets; importAventis never resets it, so a second run on the
     * same instance keeps counting from the previous total.
     */
    protected int counter;
    protected Projectile projectile;
    /**
     * Staff_ID to employee DocumentLink, filled only by getEmployee.
     */
    protected Hashtable employeeTable;
    /**
     * Unit name to Unit link; getUnit fills it with found or created units.
     */
    protected Hashtable unitTable;
    /**
     * Study_ID to top-level project link; generateAllRights walks it to create project rights.
     */
    protected Hashtable projectTable;
    /**
     * Translated skill name to Occupation link; the key is always the output of skillTranslation.
     */
    protected Hashtable occupationTable;
    /**
     * Three levels: Study_ID to a table of employee link to a table of Package_ID to Job document;
     * see putJobToTable and getJobFromTable.
     */
    protected Hashtable jobTable;
    /**
     * Package_ID to Package document, loaded once by getPackages.
     */
    protected Hashtable packages;
    /**
     * Collection name to the Collection document that collectionAdd appends entries to.
     */
    protected Hashtable collections;
    /**
     * Source Function value to Description value, used by skillTranslation.
     */
    protected Hashtable skillTranslations;
    /**
     * Parent project link to a table of activity name to subproject link, filled by
     * getPackageProject.
     */
    protected Hashtable packageProjectTable;
    /**
     * User name to a rights User link, or Boolean.FALSE once that name has failed to resolve.
     */
    protected Hashtable rightsUsers;
    /**
     * Customer link cached by getCustomer; importAventis does not reset it, so every run on this
     * instance reuses it.
     */
    protected DocumentLink customer;
    /**
     * Number of subprojects linked in generateDownlinks; generateAllRights uses it only as the
     * total in its progress output.
     */
    protected int subProjectCount;
    /**
     * Number of jobs linked in generateDownlinks; generateAllRights uses it only as the total in
     * its progress output.
     */
    protected int jobCount;



    /**
     * Resolves both source datastores from the config names and the Rights datastore by its fixed
     * name. The Projectile object is read from the application data and cast, so data of another
     * type makes the constructor throw ClassCastException.
     */
    public Aventis( Application application, Document config )
    {
        this.config = config;
        datastore = application.getDatastore( config.stringValue(
            "Datastore" ) );
        datastore2 = application.getDatastore( config.stringValue(
            "Datastore2" ) );
        this.application = application;
        this.projectile = (Projectile) application.getData( "Projectile" );
        this.rightsDatastore = application.getDatastore( "Rights" );
    }



    /**
     * Runs the whole import. The caches are replaced at the start, so nothing from an earlier run
     * is reused except counter and customer. Packages and skill translations must be loaded before
     * any step that calls getPackage or skillTranslation.
     */
    public void importAventis()
    {
        employeeTable = new Hashtable();
        unitTable = new Hashtable();
        projectTable = new Hashtable();
        packageProjectTable = new Hashtable();
        occupationTable = new Hashtable();
        jobTable = new Hashtable();
        collections = new Hashtable();
        rightsUsers = new Hashtable();

        getPackages();
        getSkillTranslations();

        // One Query object serves all three loops below. Only the document type changes between
        // them; the disabled access control and the SQL_LoadAll flag carry over.
        Query q = new Query();
        q.setAccessControl( false );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

        System.out.println( "import SkillgroupsRates" );
        q.setDocumentType( "SkillgroupsRates" );
        // Occupations go first so that later getOccupation calls from importEmployee find the
        // saved Occupation documents through the application query, instead of falling back to the
        // source table.
        final CollectionDocument occupations = datastore.query( q );
        for ( int i = 0; i < occupations.getDocumentCount(); i++ )
        {
            System.out.println( "@ " + i + " / " + occupations.getDocumentCount() );
            importOccupation( occupations.getDocument( i ) );
        }

        System.out.println( "import Staff" );
        q.setDocumentType( "Staff" );
        // importEmployee does not fill employeeTable; later getEmployee calls find these employees
        // through the PersonalNumber query.
        final CollectionDocument employees = datastore.query( q );
        for ( int i = 0; i < employees.getDocumentCount(); i++ )
        {
            System.out.println( "@ " + i + " / " + employees.getDocumentCount() );
            importEmployee( employees.getDocument( i ) );
        }

        System.out.println( "import Studies" );
        q.setDocumentType( "Studies" );
        // importStudies caches each project in projectTable under its Study_ID, which is the key
        // the activity sheets use.
        final CollectionDocument studies = datastore.query( q );
        for ( int i = 0; i < studies.getDocumentCount(); i++ )
        {
            System.out.println( "@ " + i + " / " + studies.getDocumentCount() );
            importStudies( studies.getDocument( i ) );
        }

        System.out.println( "import Activitysheets" );
        q.setDocumentType( "Activitysheets" );
        // Activity sheets are streamed from the second datastore through a callback rather than
        // loaded as one collection. The callback returns true for every document.
        datastore2.query( q, new QueryResultIterator(
            application, false )
        {
            public boolean iterateImpl( Document document )
            {
                System.out.println( "@ " + counter );

                counter++;
                importTimeTracking( document );
                return true;
            }
        } );

        // Both passes walk the caches built above, so they must come after all activity sheets are
        // read. Rights come last because createRights reads the ProjectTeam collections that
        // generateDownlinks extends.
        generateDownlinks();
        generateAllRights();
    }



    /**
     * Loads every Package row into the packages table by Package_ID. When two rows share an ID,
     * the later row replaces the earlier one, as Hashtable.put does.
     */
    protected void getPackages()
    {
        final Query q = new Query();
        q.setAccessControl( false );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        q.setDocumentType( "Packages" );

        final CollectionDocument packageColl = datastore.query( q );
        packages = new Hashtable();
        for ( int i = 0; i < packageColl.getDocumentCount(); i++ )
        {
        	final Document packageDoc = packageColl.getDocument( i );

        	packages.put(
        		packageDoc.stringValue( "Package_ID" ),
        		packageDoc
        	);
        }
    }


    /**
     * Returns null for an unknown ID; getJob uses that null to decide between a placeholder job
     * and importJobs.
     */
    protected Document getPackage( String id )
    {
    	return (Document) packages.get( id );
    }



    /**
     * Turns one activity sheet into a saved TimeTracking document. The sheet's Staff_ID resolves
     * to an employee. Package_ID and Study_ID, together with that employee, select or create the
     * Job, whose Job value and the sheet's date and Actual_h hours are copied over.
     */
    protected void importTimeTracking( Document activity )
    {
        final Document timeTracking = application.createDocument( "TimeTracking" );

        final DocumentLink employee = getEmployee( activity.stringValue( "Staff_ID" ) );

        final Document job = getJob(
        	activity.stringValue( "Package_ID" ),
        	activity.stringValue( "Study_ID" ),
        	employee
        );
        timeTracking.setValue( "Job", job.stringValue( "Job" ) );
        timeTracking.setValue( "Date", activity.dateTimeValue( "Date" ) );
        timeTracking.setValue(
        	"Time",
        	activity.doubleValue( "Actual_h" )
        );

        // Starts from the default AccessRights of the new document and replaces only the owner.
        // The owner is the access-manager user whose name is the first key of the job's Employee
        // link. If parsing or the user lookup throws, the exception is handled and the partly
        // filled format is still written back.
        final String rights = timeTracking.getProperty( "AccessRights" ).stringValue();
        AccessManager accessManager = application.getAccessManager();
        AccessFormat accessFormat = new AccessFormat();
        try
        {
            accessFormat.parse( rights );
            accessFormat.owner = accessManager.getUserByName(
            	job.documentLinkValue( "Employee" ).getKey( 0 )
            ).getId();
        }
        catch ( Exception ex )
        {
            application.handleException( ex );
        }
        timeTracking.getProperty( "AccessRights" ).setValue( accessFormat.toString() );

        // enableActions comes after both catch blocks, so actions are switched back on whether the
        // save succeeds or fails with either caught exception.
        disableActions();
        try
        {
            timeTracking.save( true );
        }
        catch ( DatastoreException ex2 )
        {
            application.handleException( ex2 );
        }
        catch ( ApplicationException ex2 )
        {
            application.handleException( ex2 );
        }
        enableActions();
    }


    /**
     * Resolves a unit name to a Unit link: cache first, then a Unit query on the name. If neither
     * finds one, a new Unit is created with the name as both Unit and Description and the current
     * Projectile user as manager. A failure while adding the manager is ignored and the unit is
     * saved without one.
     */
    protected DocumentLink getUnit( String unitName )
    {
        DocumentLink unitLink = (DocumentLink) unitTable.get( unitName );
        if ( unitLink != null )
        {
            return unitLink;
        }

        final Query unit = new Query();
        unit.setDocumentType( "Unit" );
        unit.setAccessControl( false );
        unit.addQueryExpression( new QueryExpression(
            "Unit",
            (byte) 0,
            new Value( unitName )
        ) );
        final CollectionDocument units = application.performQuery( unit );
        if ( units.getDocumentCount() == 0 )
        {
            Document unitDoc = application.createDocument( "Unit" );
            unitDoc.setValue( "Unit", unitName );
            unitDoc.setValue( "Description", unitName );
            try
            {
                unitDoc.collectionValue( "UnitManagers" ).add(
                    new Value( new DocumentLink( projectile.getUser() ) ),
                    (byte) 1
                );
            }
            catch ( Exception ex )
            {}
            try
            {
                unitDoc.save( true );
            }
            catch ( Exception ex )
            {
                application.handleException( ex );
            }
            unitTable.put( unitName, new DocumentLink( unitDoc ) );
            return new DocumentLink( unitDoc );
        }
        else
        {
            unitTable.put( unitName, units.getDocumentLink( 0 ) );
            return units.getDocumentLink( 0 );
        }
    }


    /**
     * Resolves a Staff_ID in four steps. It tries the cache, then an Employee whose PersonalNumber
     * equals the ID, then the Staff row imported through importEmployee. As a last resort it saves
     * a placeholder. Example: ID 4711 found nowhere is reported and becomes an Employee named
     * Undefined (4711), with Login and PersonalNumber both 4711. Every path stores the result in
     * employeeTable.
     */
    protected DocumentLink getEmployee( String staffID )
    {
        DocumentLink employeeLink = (DocumentLink) employeeTable.get( staffID );
        if ( employeeLink != null )
        {
            return employeeLink;
        }

        final Query employee = new Query();
        employee.setDocumentType( "Employee" );
        employee.setAccessControl( false );
        employee.addQueryExpression( new QueryExpression(
            "PersonalNumber",
            (byte) 0,
            new Value( staffID )
        ) );
        final CollectionDocument employees = application.performQuery( employee );
        if ( employees.getDocumentCount() == 0 )
        {
            final Query q = new Query();
            q.setDocumentType( "Staff" );
            q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            q.addQueryExpression( new QueryExpression(
                "Staff_ID",
                (byte) 0,
                new Value( staffID )
            ) );

            final CollectionDocument staff = datastore.query( q );
            if ( staff.getDocumentCount() == 0 )
            {
                application.handleException( new NullPointerException(
                    "No Staff member with Staff_ID = \"" + staffID + "\" found" ) );
                Document employeeDoc = application.createDocument( "Employee" );
                employeeDoc.setValue( "Employee", "Undefined (" + staffID + ")" );
                employeeDoc.setValue( "Login", staffID );
                employeeDoc.setValue( "PersonalNumber", staffID );
                employeeDoc.setValue( "Usergroup", "Employee" );

                try
                {
                    employeeDoc.save( true );
                }
                catch ( Exception ex )
                {
                    application.handleException( ex );
                }
                employeeTable.put( staffID, new DocumentLink( employeeDoc ) );
                return new DocumentLink( employeeDoc );
            }
            else
            {
                employeeLink = importEmployee( staff.getDocument( 0 ) );
                employeeTable.put( staffID, employeeLink );
                return employeeLink;
            }
        }
        else
        {
            employeeTable.put( staffID, employees.getDocumentLink( 0 ) );
            return employees.getDocumentLink( 0 );
        }
    }



    /**
     * Builds an Employee from a Staff row. Function is passed through skillTranslation, the
     * display name is last name, a space, then first name, and the matching Occupation is added to
     * Skills, ignoring any failure. The cost center, work center and translated function are also
     * added to the shared collections.
     */
    protected DocumentLink importEmployee( Document staff )
    {
        final Document employee = application.createDocument( "Employee" );
        employee.setValue( "Name", staff.stringValue( "Last_name" ) );
        employee.setValue( "FirstName", staff.stringValue( "First_name" ) );
        employee.setValue( "Usergroup", "Employee" );
        employee.setValue( "Title", staff.stringValue( "Firm" ) );
        employee.setValue( "Function", skillTranslation( staff.stringValue( "Function" ) ) );
        employee.setValue( "Department", staff.stringValue( "Workcenter" ) );
        try
        {
            employee.collectionValue( "Skills" ).add(
                new Value( getOccupation( staff.stringValue( "Function" ) ) ),
                (byte) 1
            );
        }
        catch ( Exception ex )
        {}
        employee.setValue( "Employee", staff.stringValue( "Last_name" ) + " " + staff.stringValue( "First_name" ) );
        employee.setValue( "Active", new Value( true ) );
        employee.setValue( "Note", staff.stringValue( "Comment" ) );
        employee.setValue( "CostCenter", staff.stringValue( "Cost_Center" ) );

        if ( ( staff.stringValue( "Extern_Intern" ) == null )
            || ( staff.stringValue( "Extern_Intern" ).equals( "I" ) ) )
        {
            employee.setValue( "Status", "Fixed" );
        }
        else
        {
            employee.setValue( "Status", "External" );
        }

        employee.setValue( "DateHired", staff.dateTimeValue( "Eintrittsdatum" ) );
        employee.setValue( "DateEntry", application.now() );
        employee.setValue( "PersonalNumber", staff.stringValue( "Staff_ID" ) );
        employee.setValue( "Login", staff.stringValue( "User_ID" ) );

        // The int is turned into a decimal string, so the item is never null and collectionAdd
        // never skips the CostCenter entry.
        collectionAdd( "CostCenter", "" + staff.intValue( "Cost_Center" ) );
        collectionAdd( "Department", staff.stringValue( "Workcenter" ) );
        collectionAdd( "Function", skillTranslation( staff.stringValue( "Function" ) ) );

        // The link is detached from the new document, so getDocument below has to load a stored
        // match instead of returning the unsaved one.
        final DocumentLink link = new DocumentLink( employee );
        link.setDocument( null );

        // the employee is saved only if no stored document matches the link
        try
        {
            application.getDocument( link );
        }
        catch ( DatastoreException ex )
        {
            try
            {
                employee.save( true );
            }
            catch ( DatastoreException ex2 )
            {
                application.handleException( ex2 );
            }
            catch ( ApplicationException ex2 )
            {
                application.handleException( ex2 );
            }

            // The Unit link is added only after the first save and needs a second save. That
            // happens only when the Groupp value is present.
            if ( staff.stringValue( "Groupp" ) != null )
            {
                employee.collectionValue( "Unit" ).add(
                    new Value( getUnit( staff.stringValue( "Groupp" ) ) ),
                    (byte) 1
                );
                try
                {
                    employee.save( true );
                }
                catch ( DatastoreException ex2 )
                {
                    application.handleException( ex2 );
                }
                catch ( ApplicationException ex2 )
                {
                    application.handleException( ex2 );
                }
            }
            // A newly saved employee gets a fresh link. The detached link is returned when a
            // stored match exists or any other exception occurs.
            return new DocumentLink( employee );
        }
        catch ( Exception ex )
        {
            application.handleException( ex );
        }
        return link;
    }


    /**
     * Translates the skill first, so the cache key and the Occupation name match what
     * importOccupation stores, as in Function Dev with Description Developer becoming Developer.
     * It then tries the cache, the Occupation query, and a SkillgroupsRates row whose Description
     * equals the translated name. Failing those, it saves a placeholder with all three hourly
     * prices at 0.0.
     */
    protected DocumentLink getOccupation( String skill )
    {
        skill = skillTranslation( skill );

        DocumentLink occupationLink = (DocumentLink) occupationTable.get( skill );
        if ( occupationLink != null )
        {
            return occupationLink;
        }

        final Query occupation = new Query();
        occupation.setDocumentType( "Occupation" );
        occupation.setAccessControl( false );
        occupation.addQueryExpression( new QueryExpression(
            "Occupation",
            (byte) 0,
            new Value( skill )
        ) );
        final CollectionDocument occupations = application.performQuery( occupation );
        if ( occupations.getDocumentCount() == 0 )
        {
            final Query q = new Query();
            q.setDocumentType( "SkillgroupsRates" );
            q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            q.addQueryExpression( new QueryExpression(
                "Description",
                (byte) 0,
                new Value( skill )
            ) );

            final CollectionDocument staff = datastore.query( q );
            if ( staff.getDocumentCount() == 0 )
            {
                application.handleException( new NullPointerException(
                    "No Skillgroup with Function = \"" + skill + "\" found" ) );
                Document occupationDoc = application.createDocument( "Occupation" );
                occupationDoc.setValue( "Occupation", skill );
                occupationDoc.setValue( "Description", "Undefined skill \"" + skill + "\"" );
                occupationDoc.setValue( "HourlyPrice", 0.0 );
                occupationDoc.setValue( "HourlyPriceInternal", 0.0 );
                occupationDoc.setValue( "HourlyPriceProduction", 0.0 );

                try
                {
                    occupationDoc.save( true );
                }
                catch ( Exception ex )
                {
                    application.handleException( ex );
                }
                occupationTable.put( skill, new DocumentLink( occupationDoc ) );
                return new DocumentLink( occupationDoc );
            }
            else
            {
                occupationLink = importOccupation( staff.getDocument( 0 ) );
                occupationTable.put( skill, occupationLink );
                return occupationLink;
            }
        }
        else
        {
            occupationTable.put( skill, occupations.getDocumentLink( 0 ) );
            return occupations.getDocumentLink( 0 );
        }
    }



    /**
     * Maps a SkillgroupsRates row to an Occupation. Description becomes the Occupation name and
     * Function becomes its description, so the name equals the value skillTranslation returns for
     * that Function. Price_h, Cost_h and Direct_costs_h map to the three hourly prices. The result
     * is not put in occupationTable here; getOccupation does that.
     */
    protected DocumentLink importOccupation( Document skill )
    {
        final Document occupation = application.createDocument( "Occupation" );
        occupation.setValue( "Occupation", skill.stringValue( "Description" ) );
        occupation.setValue( "Description", skill.stringValue( "Function" ) );
        occupation.setValue(
        	"HourlyPrice",
        	skill.doubleValue( "Price_h" )
        );

        occupation.setValue(
        	"HourlyPriceInternal",
        	skill.doubleValue( "Cost_h" )
        );

        occupation.setValue( "HourlyPriceProduction", skill.doubleValue( "Direct_costs_h" ) );

        // Detached for the same existence check as in importEmployee. The occupation is saved only
        // when getDocument throws DatastoreException.
        final DocumentLink link = new DocumentLink( occupation );
        link.setDocument( null );

        try
        {
            application.getDocument( link );
        }
        catch ( DatastoreException ex )
        {
            try
            {
                occupation.save( true );
            }
            catch ( DatastoreException ex2 )
            {
                application.handleException( ex2 );
            }
            catch ( ApplicationException ex2 )
            {
                application.handleException( ex2 );
            }
            return new DocumentLink( occupation );
        }
        catch ( Exception ex )
        {
            application.handleException( ex );
        }

        return link;
    }


    /**
     * Stores a job under project, employee and job type, creating the inner tables on first use. A
     * second job for the same triple replaces the first. The local employeeTable shadows the field
     * of the same name.
     */
    protected void putJobToTable(
    	String jobType,
    	String project,
    	DocumentLink employee,
    	Document job
    )
    {
    	Hashtable employeeTable = (Hashtable) jobTable.get( project );
    	if ( employeeTable == null )
    	{
    		employeeTable = new Hashtable();
    		jobTable.put(
    			project,
    			employeeTable
    		);
    	}

    	Hashtable jobTypeTable = (Hashtable) employeeTable.get( employee );
    	if ( jobTypeTable == null )
    	{
    		jobTypeTable = new Hashtable();
    		employeeTable.put(
    			employee,
    			jobTypeTable
    		);
    	}

    	jobTypeTable.put( jobType, job );
    }



    /**
     * Returns null as soon as any level of the nested table is missing.
     */
    protected Document getJobFromTable(
    	String jobType,
    	String project,
    	DocumentLink employee
    )
    {
    	Hashtable employeeTable = (Hashtable) jobTable.get( project );
    	if ( employeeTable == null )
    	{
    		return null;
    	}

    	Hashtable jobTypeTable = (Hashtable) employeeTable.get( employee );
    	if ( jobTypeTable == null )
    	{
    		return null;
    	}

    	return (Document) jobTypeTable.get( jobType );
    }


    /**
     * Finds the Job for one package, study and employee. It tries the cache, then a Job whose Note
     * is the Package_ID and whose Employee and Project match. If the Package_ID is unknown, it
     * saves a mismatch placeholder directly on the study project. Otherwise importJobs creates the
     * job under a per-activity subproject. Every path caches the result, so a later sheet with the
     * same triple skips all queries.
     */
    protected Document getJob( String jobType, String project, DocumentLink employee )
    {
    	Document job = getJobFromTable( jobType, project, employee );
    	if ( job != null )
    	{
    		return job;
    	}

        // getProject creates the study project when it is missing, so projectDoc refers to an
        // existing or newly saved project before any Job query.
        final DocumentLink projectDoc = getProject( project );

        final Query topProjectQuery = new Query();
        topProjectQuery.setDocumentType( "Job" );
        topProjectQuery.setAccessControl( false );
        topProjectQuery.addQueryExpression( new QueryExpression(
            "Note",
            (byte) 0,
            new Value( jobType )
        ) );
        topProjectQuery.addQueryExpression( new QueryExpression(
            "Employee",
            (byte) 0,
            new Value( employee )
        ) );
        topProjectQuery.addQueryExpression( new QueryExpression(
            "Project",
            (byte) 0,
            new Value( projectDoc )
        ) );
        final CollectionDocument topProjects = application.performQuery( topProjectQuery );
        if ( topProjects.getDocumentCount() == 0 )
        {
	    	final Document packageDoc = getPackage( jobType );
	    	if ( packageDoc == null )
	    	{
	            application.handleException( new NullPointerException(
	                "No Package with ID = \"" + jobType + "\" found" ) );
	            Document occupationDoc = application.createDocument( "Job" );
	            occupationDoc.setValue( "Project", projectDoc );
	            occupationDoc.setValue(
	                "Description",
	                "DB Import - " + jobType + " - mismatch" );
	            occupationDoc.setValue( "BeginDatePlanning", application.now() );
	            occupationDoc.setValue( "EndDatePlanning", "31.12.2002" );
	            occupationDoc.setValue( "Employee", employee );
	            occupationDoc.setValue( "Note", jobType );
	            try
	            {
	                // Uses the employee's first Skills entry as the occupation. If that throws for
	                // any reason, the exception is reported and the Projectile default occupation
	                // is used instead.
	                occupationDoc.setValue(
	                	"Occupation",
	                	employee.getDocument().collectionValue( "Skills" ).get( 0 )
	                );
	            }
	            catch ( Exception ex )
	            {
	                application.handleException( ex );
	                occupationDoc.setValue( "Occupation", projectile.getDefaultOccupation() );
	            }
	            disableActions();
	            try
	            {
	                occupationDoc.save( true );
	            }
	            catch ( Exception ex )
	            {
	                application.handleException( ex );
	            }
	            enableActions();

	            putJobToTable(
	            	jobType,
	            	project,
	            	employee,
	            	occupationDoc
	            );

	            return occupationDoc;
	        }
	        else
	        {
	            job = importJobs( packageDoc, projectDoc, employee );

	            putJobToTable(
	            	jobType,
	            	project,
	            	employee,
	            	job
	            );

	            return job;
	        }
        }
        else
        {
        		putJobToTable(
        			jobType,
        			project,
        			employee,
        			topProjects.getDocument( 0 )
        		);
        		return topProjects.getDocument( 0 );
        }
    }


    /**
     * projectTable keys are Study_ID values, the same strings that appear in the Note of a
     * top-level project.
     */
    protected void putProjectToTable( String projectName, DocumentLink project )
    {
    	projectTable.put( projectName, project );
    }


    protected DocumentLink getProjectFromTable( String projectName )
    {
    	return (DocumentLink) projectTable.get( projectName );
    }


    /**
     * Lookup that may create the project; only importStudies asks for the non-creating variant.
     */
    protected DocumentLink getProject( String projectName )
    {
    		return getProject( projectName, true );
    }



    /**
     * Looks up a top-level project whose Note equals the study ID, using the cache first. When
     * create is false and nothing is found, it returns null before touching the Studies table;
     * this is what stops getProject and importStudies from calling each other endlessly. Otherwise
     * the Studies row goes through importStudies, and a missing row yields a saved mismatch
     * project.
     */
    protected DocumentLink getProject( String projectName, boolean create )
    {
        DocumentLink projectLink = getProjectFromTable( projectName );
        if ( projectLink != null )
        {
            return projectLink;
        }

        final Query topProjectQuery = new Query();
        topProjectQuery.setDocumentType( "Project" );
        topProjectQuery.setAccessControl( false );
        topProjectQuery.addQueryExpression( new QueryExpression(
            "Note",
            (byte) 0,
            projectName
        ) );
        topProjectQuery.addQueryExpression( new QueryExpression(
            "ParentProject",
            (byte) 0,
            new Value( (byte) 8 )
        ) );
        final CollectionDocument topProjects = application.performQuery( topProjectQuery );
        if ( topProjects.getDocumentCount() == 0 )
        {
        		if ( ! create )
        		{
        			return null;
        		}

            final Query q = new Query();
            q.setDocumentType( "Studies" );
            q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            q.addQueryExpression( new QueryExpression(
                "Study_ID",
                (byte) 0,
                new Value( projectName )
            ) );

            final CollectionDocument staff = datastore.query( q );
            if ( staff.getDocumentCount() == 0 )
            {
                application.handleException( new NullPointerException(
                    "No Project with ID = \"" + projectName + "\" found" ) );
                Document occupationDoc = application.createDocument( "Project" );
                occupationDoc.setValue( "Note", projectName );
                occupationDoc.setValue( "Description", "DB Import - Project_ID mismatch" );
                occupationDoc.setValue( "ProjectBeginDatePlanning", "1.1.2000" );
                occupationDoc.setValue( "ProjectEndDatePlanning", "31.12.2002" );
                occupationDoc.setValue( "External", false );
                occupationDoc.setValue( "Active", "Active" );

                disableActions();
                try
                {
                    occupationDoc.save( true );
                }
                catch ( DatastoreException ex2 )
                {
                    application.handleException( ex2 );
                }
                catch ( ApplicationException ex2 )
                {
                    application.handleException( ex2 );
                }
                enableActions();

                putProjectToTable( projectName, new DocumentLink( occupationDoc ) );
                return new DocumentLink( occupationDoc );
            }
            else
            {
                // importStudies calls getProject with create set to false, finds nothing, and
                // creates the project.
                projectLink = importStudies( staff.getDocument( 0 ) );
                putProjectToTable( projectName, projectLink );
                return projectLink;
            }
        }
        else
        {
            putProjectToTable( projectName, topProjects.getDocumentLink( 0 ) );
            return topProjects.getDocumentLink( 0 );
        }
    }


    /**
     * Turns a Studies row into a top-level Project with the Study_ID as Note and the study name as
     * Description. A chargeable study becomes External and is linked to the shared customer.
     */
    protected DocumentLink importStudies( Document study )
    {
    		// reuse a project already known for this study
    		final DocumentLink projectLink = getProject(
    			study.stringValue( "Study_ID" ),
    			false
    		);

        if ( projectLink != null )
        {
        		return projectLink;
        }

        final Document project = application.createDocument( "Project" );
        project.setValue( "Description", study.stringValue( "Study" ) );
        project.setValue( "Note", study.stringValue( "Study_ID" ) );
        project.setValue( "ProjectBeginDatePlanning", "1.1.2000" );
        project.setValue( "ProjectEndDatePlanning", "31.12.2002" );
        project.setValue( "Active", "Active" );
        if ( study.booleanValue( "Chargeability" ) )
        {
            project.setValue( "External", true );
            project.setValue( "Customer", getCustomer() );
        }
        else
        {
            project.setValue( "External", false );
        }

        // Detached for the existence check. A project already stored under the same link is not
        // saved again and is cached under the detached link.
        final DocumentLink link = new DocumentLink( project );
        link.setDocument( null );

        try
        {
            application.getDocument( link );
        }
        catch ( DatastoreException ex )
        {
            disableActions();
            try
            {
                project.save( true );
            }
            catch ( DatastoreException ex2 )
            {
                application.handleException( ex2 );
            }
            catch ( ApplicationException ex2 )
            {
                application.handleException( ex2 );
            }
            enableActions();

            DocumentLink newProjectLink = new DocumentLink( project );
            putProjectToTable( study.stringValue( "Study_ID" ), newProjectLink );
            return newProjectLink;
        }
        catch ( Exception ex )
        {
            application.handleException( ex );
        }

        System.out.println( "Import study exists!" );
        putProjectToTable( study.stringValue( "Study_ID" ), link );
        return link;
    }


    /**
     * Returns the subproject for one activity under a parent project, creating and saving it on
     * first request. The packageProjectTable cache is the only lookup and no datastore query is
     * made, so the cache resets in importAventis decide how often a subproject is created.
     */
    protected DocumentLink getPackageProject( DocumentLink parentProject, String packageName )
    {
    		Hashtable subTable = (Hashtable) packageProjectTable.get( parentProject );
    		if ( subTable == null )
    		{
    			subTable = new Hashtable();
    			packageProjectTable.put( parentProject, subTable );
    		}

    		DocumentLink project = (DocumentLink) subTable.get( packageName );
    		if ( project == null )
    		{
    			Document projectDoc = application.createDocument( "Project" );
    			projectDoc.setValue(
    				"ParentProject",
    				parentProject
    			);
    			projectDoc.setValue(
    				"ProjectBeginDatePlanning",
    				"01.01.2000"
    			);
    			projectDoc.setValue(
    				"ProjectEndDatePlanning",
    				"31.12.2002"
    			);
    			projectDoc.setValue(
    				"Description",
    				packageName
    			);
    			projectDoc.setValue(
    				"Active",
    				"Active"
    			);

        	    disableActions();
        	    try
	            {
                    projectDoc.save( true );
	            }
    	        catch ( Exception ex )
	            {
    	            application.handleException( ex );
	            }
	            enableActions();

	            project = new DocumentLink( projectDoc );
    	        subTable.put( packageName, project );
    		}

    		return project;
    }



    /**
     * Creates the Job for one package under the activity's subproject. Its Note is the Package_ID,
     * the same value the Job query in getJob matches on. The description combines the activity
     * with the occupation's description. Example: activity Testing and an occupation described as
     * Quality assurance give Testing (Quality assurance).
     */
    protected Document importJobs(
    	Document aventisPackage,
    	DocumentLink parentProject,
    	DocumentLink employee
    )
    {
    	final DocumentLink project = getPackageProject(
    		parentProject,
    		aventisPackage.stringValue( "Activity" )
    	);

        final Document job = application.createDocument( "Job" );
        job.setValue( "Employee", employee );
        job.setValue( "Project", project );
        job.setValue( "BeginDatePlanning", "01.01.2000" );
        job.setValue( "EndDatePlanning", "31.12.2002" );
        job.setValue(
        	"Note",
        	aventisPackage.stringValue( "Package_ID" )
        );
        job.setValue(
        	"EstimatedTime",
        	0.0
        );
        try
        {
            job.setValue(
                "Occupation",
                employee.getDocument().collectionValue( "Skills" ).get( 0 )
            );
        }
        catch ( Exception ex )
        {
            application.handleException( ex );
            job.setValue( "Occupation", projectile.getDefaultOccupation() );
        }
        job.setValue(
            "Description",
            aventisPackage.stringValue( "Activity" ) +
            " (" +
            getOccupation(
	            job.documentLinkValue( "Occupation" ).getKey( 0 )
	        ).getDocument().stringValue( "Description" ) +
            ")"
        );

        final DocumentLink link = new DocumentLink( job );
        link.setDocument( null );

        // Returns an already stored job when the detached link resolves. Otherwise the new job is
        // saved with actions disabled.
        try
        {
            return application.getDocument( link );
        }
        catch ( DatastoreException ex )
        {
            try
            {
                disableActions();
                job.save( true );
                enableActions();
                return job;
            }
            catch ( DatastoreException ex2 )
            {
                application.handleException( ex2 );
            }
            catch ( ApplicationException ex2 )
            {
                application.handleException( ex2 );
            }

            // Reached only when the save threw; it restores actions that the skipped enableActions
            // inside the try left disabled.
            enableActions();
        }
        catch ( Exception ex )
        {
            application.handleException( ex );
        }



        return job;
    }


    /**
     * Appends an item to a named Collection document and saves it at once. Null items are ignored.
     * The Collection document is searched by Name in the Collections datastore and cached by name.
     * When it is missing, a message is printed and nothing is cached, so the next call queries
     * again. The local collections result shadows the field, which is why the cache is reached
     * through this.
     */
    protected void collectionAdd( String collectionName, String item )
    {
        if ( item == null )
        {
            return;
        }

        Document collectionDocument = (Document) collections.get( collectionName );

        if ( collectionDocument == null )
        {
            final Query q = new Query();
            q.setDocumentType( "Collection" );
            q.addQueryExpression( new QueryExpression(
                "Name",
                (byte) 0,
                new Value( collectionName )
            ) );
            Datastore ds = application.getDatastore( "Collections" );
            final CollectionDocument collections = ds.query( q );
            if ( collections.getDocumentCount() == 0 )
            {
                System.out.println( "Unable to find Collection " + collectionName );
                return;
            }
            collectionDocument = collections.getDocument( 0 );

            this.collections.put( collectionName, collectionDocument );
        }

        try
        {
            final Collection collection = collectionDocument.collectionValue( "Entries" );
            collection.add(
                new Value( item ),
                (byte) 1
            );
            System.out.println(
                "added \"" + item + "\" to " + collectionName
            );
            collectionDocument.save( true );
        }
        catch ( Exception ex )
        {
            application.handleException( ex );
        }
    }

    /**
     * Sets a plain on/off flag on the current datastore, not a counter. Any enableActions
     * therefore switches actions back on, however many disableActions calls came before it.
     */
    protected void disableActions()
    {
        application.getCurrentDatastore().activateActions( false );
    }


    protected void enableActions()
    {
        application.getCurrentDatastore().activateActions( true );
    }



    /**
     * Completes the parent side of the links created during the import. Each cached job is added
     * to the Jobs of its Project, and its Employee is added to that project's ProjectTeam. An
     * AccessException is ignored without handling. Nothing is saved in this method.
     */
    protected void generateDownlinks()
    {
	    disableActions();
	    final Enumeration jobs = jobTable.keys();
	    jobCount = 0;
	    while ( jobs.hasMoreElements() )
	    {
	    	final Hashtable employeeTable = (Hashtable) jobTable.get( jobs.nextElement() );
	    	final Enumeration employees = employeeTable.keys();

	    	while ( employees.hasMoreElements() )
	    	{
	    		final Hashtable jobTypeTable = (Hashtable) employeeTable.get(
	    			employees.nextElement()
	    		);
	    		final Enumeration jobsForType = jobTypeTable.keys();

	    		while ( jobsForType.hasMoreElements() )
	    		{
	    			final Document document = (Document) jobTypeTable.get(
	    				jobsForType.nextElement()
	    			);

            try
            {
                final DocumentLink link = document.documentLinkValue( "Project" );
                final Document project = application.getDocument( link );
                project.collectionValue( "Jobs" ).add(
                    new Value( new DocumentLink( document ) ),
                    (byte) 1 );
            	project.collectionValue( "ProjectTeam" ).add(
            		document.getValue( "Employee" ),
            		(byte) 1
            	);
                // Counts only jobs whose project was updated without an exception.
                jobCount++;
            }
            catch ( AccessException ex )
            {}
            catch ( DatastoreException ex )
            {
                application.handleException( ex );
            }
	    		}
	    	}
	    }



	   // Second pass: each cached subproject is added to its parent's Subprojects, and the
	   // subproject's ProjectTeam entries are added to the parent's ProjectTeam.
	   final Enumeration packageProjects = packageProjectTable.keys();
	   subProjectCount = 0;
	   while ( packageProjects.hasMoreElements() )
	   {
	   	final Hashtable projectsTable = (Hashtable) packageProjectTable.get( packageProjects.nextElement() );
	   	final Enumeration projects = projectsTable.keys();

	   	while ( projects.hasMoreElements() )
	   	{

	   		final Document document = ( (DocumentLink) projectsTable.get(
	   			projects.nextElement()
	   		) ).getDocument();

            try
            {
                final DocumentLink link = document.documentLinkValue( "ParentProject" );
                final Document project = application.getDocument( link );
                project.collectionValue( "Subprojects" ).add(
                    new Value( new DocumentLink( document ) ),
                    (byte) 1 );
                project.collectionValue( "ProjectTeam" ).add(
                    document.collectionValue( "ProjectTeam" ),
                    false,
                    (byte) 1 );
                subProjectCount++;
            }
            catch ( Exception ex )
            {
                application.handleException( ex );
            }
	   	}
	   }
	   enableActions();
    }


    /**
     * Creates access rights in a fixed order: subprojects, then top-level projects, then jobs. The
     * access manager is reloaded between the project and job passes, so job rights are computed
     * after the project groups have been saved. The progress counters start at 0, so the last line
     * printed shows one less than the total.
     */
    protected void generateAllRights()
    {
    		int actualSubProject = 0;
    		int actualJob = 0;
	   final Enumeration packageProjects = packageProjectTable.keys();
	   while ( packageProjects.hasMoreElements() )
	   {
	   	final Hashtable projectsTable = (Hashtable) packageProjectTable.get( packageProjects.nextElement() );
	   	final Enumeration projects = projectsTable.keys();

	   	while ( projects.hasMoreElements() )
	   	{

	   		final Document document = ( (DocumentLink) projectsTable.get(
	   			projects.nextElement()
	   		) ).getDocument();
	   		System.out.println( "final save ( subproject " + actualSubProject + " / " + subProjectCount + " ) :" + document );
	   		actualSubProject++;

	   		createRights( document );
	   	}
	   }

	   int actualProject = 0;
	   final int projectCount = projectTable.size();
	   final Enumeration projects = projectTable.keys();
	   while ( projects.hasMoreElements() )
	   {
	   	final Document document = ( (DocumentLink) projectTable.get(
	   		projects.nextElement()
	   	) ).getDocument();
	   	System.out.println( "final save ( project " + actualProject + " / " + projectCount + " ) :" + document );
	   	actualProject++;

	   	createRights( document );
	   }

	   application.getAccessManager().reload();


	   final Enumeration jobs = jobTable.keys();
	   while ( jobs.hasMoreElements() )
	   {
	   	final Hashtable employeeTable = (Hashtable) jobTable.get( jobs.nextElement() );
	   	final Enumeration employees = employeeTable.keys();

	   	while ( employees.hasMoreElements() )
	   	{
	   		final Hashtable jobTypeTable = (Hashtable) employeeTable.get(
	   			employees.nextElement()
	   		);
	   		final Enumeration jobsForType = jobTypeTable.keys();

	   		while ( jobsForType.hasMoreElements() )
	   		{
	   			final Document document = (Document) jobTypeTable.get(
	   				jobsForType.nextElement()
	   			);
			    System.out.println( "final save ( job " + actualJob + " / " + jobCount + " ) :" + document );
			    actualJob++;

			    createRights( document );
	   		}
	   	}
	   }
    }




    /**
     * Sets access rights for one document, depending on its type. A Project gets two new rights
     * groups: project managers and project team. Its relatives and friends entries then point at
     * those group IDs, and the project is saved. A Job takes the same two entries from the access
     * IDs Projectile reports for its project. Any other type is left unchanged, though actions are
     * still switched off and on again.
     */
    protected void createRights( Document document )
    {
		disableActions();
		if ( document.getType().equals( "Project" ) )
		{
			try
			{
				try
				{
					// Managers are merged into the team first, so the team group created below
					// includes them too.
					document.collectionValue( "ProjectTeam" ).add(
						document.collectionValue( "ProjectManagers" ),
						false,
						(byte) 1
					);
				}
				catch ( Exception ex )
				{
					application.handleException( ex );
				}

				final Document leaderGroup = application.createDocument(
					rightsDatastore,
					"Group"
				);
				// Group names follow the Project value. For example, a project P-12 gets groups
				// P-12_ProjectManagers and P-12_ProjectTeam.
				leaderGroup.setValue(
					"Name",
					document.stringValue( "Project" ) + "_ProjectManagers"
				);
				leaderGroup.setValue(
					"Users",
					getRightsUsers(
						document.collectionValue( "ProjectManagers" )
					)
				);
				try
				{
					leaderGroup.save( true );
				}
				catch ( Exception ex )
				{
					application.handleException( ex );
				}

				final Document memberGroup = application.createDocument(
					rightsDatastore,
					"Group"
				);
				memberGroup.setValue(
					"Name",
					document.stringValue( "Project" ) + "_ProjectTeam"
				);
				memberGroup.setValue(
					"Users",
					getRightsUsers(
						document.collectionValue( "ProjectTeam" )
					)
				);
				try
				{
					memberGroup.save( true );
				}
				catch ( Exception ex )
				{
					application.handleException( ex );
				}

				final String rights = document.getProperty( "AccessRights" ).stringValue();
				application.getAccessManager();
				AccessFormat accessFormat = new AccessFormat();

				try
				{
					// A parse failure is ignored; relatives and friends are still set on the
					// format before it is written back.
					accessFormat.parse( rights );
				}
				catch ( Exception ex )
				{
				}

				// Group IDs are read after the saves above, which run even when a save reported an
				// exception.
				accessFormat.relatives = leaderGroup.intValue( "Id" );
				accessFormat.friends = memberGroup.intValue( "Id" );

				document.getProperty( "AccessRights" ).setValue( accessFormat.toString() );
				document.save( true );
			}
			catch ( Exception ex )
			{
				application.handleException( ex );
			}

		}
		else if ( document.getType().equals( "Job" ) )
		{
			try
			{
				final Document projectDocument = application.getDocument( document.documentLinkValue( "Project" ) );
				AccessManager accessManager = application.getAccessManager();
				AccessFormat accessFormat = accessManager.getRights( document, true );
				// The first two entries of the returned array become the job's relatives and
				// friends, in that order.
				Integer[] access = projectile.getAccessIDs( projectDocument );
				accessFormat.relatives = access[ 0 ];
				accessFormat.friends = access[ 1 ];
				document.setAccess( accessFormat );

				document.save( true );
			}
			catch ( Exception ex )
			{
				application.handleException( ex );
			}
		}
		enableActions();
	}


    /**
     * Maps every SkillgroupsRates Function to its Description. This is the same pairing
     * importOccupation uses for the Occupation name, so a translated skill is always an Occupation
     * name.
     */
    protected void getSkillTranslations()
    {
        skillTranslations = new Hashtable();

        final Query q = new Query();
        q.setDocumentType( "SkillgroupsRates" );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        final CollectionDocument skills = datastore.query(q);
        for ( int i = 0; i < skills.getDocumentCount(); i++ )
        {
            final Document skill = skills.getDocument( i );
            skillTranslations.put(
            	skill.stringValue( "Function" ),
            	skill.stringValue( "Description" )
            );
        }
    }



    /**
     * A skill without a translation is returned unchanged. A null skill makes Hashtable.get throw
     * NullPointerException.
     */
    protected String skillTranslation( String skill )
    {
        final String translation = (String) skillTranslations.get( skill );
        if ( translation == null )
        {
            return skill;
        }
        return translation;
    }


    /**
     * Finds the customer whose Customer1 matches customerName, or creates and saves one, and keeps
     * the link for every later chargeable study.
     */
    protected DocumentLink getCustomer()
    {
        if ( customer != null)
        {
            return customer;
        }

        final Query q = new Query();
        q.setAccessControl( false );
        q.setDocumentType( "Customer" );
        q.addQueryExpression( new QueryExpression(
            "Customer1",
            (byte) 0,
            new Value( customerName )
        ) );
        final CollectionDocument customers = application.performQuery( q );
        if ( customers.getDocumentCount() == 0 )
        {
            Document document = application.createDocument( "Customer" );
            document.setValue( "Customer1", customerName );
            document.setValue( "Category", "Customer" );
            try
            {
                document.save( true );
            }
            catch ( Exception ex )
            {
                application.handleException( ex );
            }
            customer = new DocumentLink( document );
        }
        else
        {
            customer = customers.getDocumentLink( 0 );
        }

        return customer;
    }



    /**
     * Builds a collection of rights User links for the given users. The first key of each user
     * link is the user name, and the name is turned into a link whose key is that user's
     * access-manager ID. Results are cached per name. A name whose lookup throws
     * DatastoreException is marked Boolean.FALSE and skipped from then on without another lookup.
     * Failures while adding to the result are ignored.
     */
    protected Collection getRightsUsers(
    	Collection users
    )
    {
        final Collection ru = new Collection( application );
        for ( int i = 0; i < users.size(); i++ )
        {
            final String name = users.get( i ).documentLinkValue().getKey( 0 );
            // An identity check is enough because the only Boolean ever stored in rightsUsers is
            // the Boolean.FALSE constant.
            if ( rightsUsers.get( name ) == Boolean.FALSE )
            {
                continue;
            }
            DocumentLink id = (DocumentLink) rightsUsers.get( name );
            if ( id == null )
            {
                try
				{
                    id = new DocumentLink();
					id.setServer( "." );
					id.setDatastore( "Rights" );
					id.setDocumentType( "User" );
					id.setKey( 0, "" + application.getAccessManager().getUserByName( name ).getId(), false );
					rightsUsers.put( name, id );
                }
                catch ( DatastoreException ex )
                {
                    application.handleException( ex );
                    rightsUsers.put( name, Boolean.FALSE );
                    continue;
                }
            }
            try
            {
                ru.add( new Value( id ) );
            }
            catch ( Exception ex )
            {}
        }


        return ru;
    }
}
