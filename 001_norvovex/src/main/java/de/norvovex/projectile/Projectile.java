/*
 * Acts as the per-application hub of the project-management layer. The constructor wires
 * components, access rules, list contexts and query defaults into the Application, then loadAll
 * reads Config, currencies, exchange rates, calendars, taxes, customization documents, the System
 * document and cost collections into in-memory tables. Lookups such as getCurrency, getTax,
 * getCalendar and getCustomization read those tables, so loadAll must have run before them. A
 * class-wide flag lets one instance at a time run autoUpdate, which migrates stored data step by
 * step from the recorded config version up to currentVersion. The remaining methods build grouped
 * queries, maintain access groups and rights, and split date ranges into periods.
 */
package de.norvovex.projectile;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.Directories;
import com.infodesire.v20.access.Group;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ContextManager;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.QueryDefaultInputCreator;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.components.SeparateApplicationAdapter;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.PathStep;
import com.infodesire.v20.datastore.CollectionManager;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.datastore.Transaction;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.Menu;
import com.infodesire.v20.gui.MenuEntry;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.cgi.MiniCalendar;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.infomarket.InfoMarket;
import com.infodesire.v20.infomarket.component.InfoMarketModule;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.ClassNotifier;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.access.JobOwner;
import de.norvovex.access.UnitAccessManager;
import de.norvovex.accounting.view.AccountingSystemManager;
import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.charts.pathsteps.PathStep_Absences;
import de.norvovex.charts.pathsteps.PathStep_Project_Budgets_SubProjectsAlso;
import de.norvovex.charts.pathsteps.PathStep_Project_InvoiceHeader_TopProjectsAlso;
import de.norvovex.charts.pathsteps.PathStep_Project_Job_SubProjectsAlso;
import de.norvovex.charts.pathsteps.PathStep_Project_OfferHeader_TopProjectsAlso;
import de.norvovex.modules.KHK.KHK;
import de.norvovex.modules.aventis.Aventis;
import de.norvovex.modules.easy.Easy;
import de.norvovex.modules.productManagement.TopModulesMenuEntry;
import de.norvovex.modules.webde.WebdeImport;
import de.norvovex.pmkernel.JobEndDeviationMapping;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.project.Budget;
import de.norvovex.project.BudgetLimit;
import de.norvovex.project.Deadline;
import de.norvovex.project.Employee;
import de.norvovex.project.EmployeeContract;
import de.norvovex.project.EmployeeTimeAccountChange;
import de.norvovex.project.Job;
import de.norvovex.project.Milestone;
import de.norvovex.project.Project;
import de.norvovex.project.ProjectTiming;
import de.norvovex.project.State;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.Unit;
import de.norvovex.project.WorkingTime;
import de.norvovex.timedAction.TimedAction2;
import de.norvovex.tracking_2.config.AssessableTimeMode;
import de.norvovex.tracking_2.config.DefaultTTConfig;
import de.norvovex.util.notes.NoteView;
import de.norvovex.util.notes.NotesView;
import de.norvovex.views.CalendarTriggeredActions;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 *  Class a central position of the projectile.
 *  All global data and functions are kept and supplied by this class.
 */
public class Projectile implements QueryDefaultInputCreator,JobEndDeviationMapping
{
	// ########################################################################################
	// ### CONSTANTS
	// ########################################################################################

	// ----------------------------------------------------------------------------------------
	// - FlatProjectAccess Constants
	// ----------------------------------------------------------------------------------------
	public static final byte FLAT_PROJECT_ACCESS_NEVER = 0;
	/**
	 * These three values match the entries 0, 1 and 2 that setupCollections puts into the
	 * FlatProjectAccess choice collection. The constructor copies the configured value into
	 * flatProjectAccess as a byte without checking that it is one of them.
	 */
	public static final byte FLAT_PROJECT_ACCESS_ALWAYS = 1;
	public static final byte FLAT_PROJECT_ACCESS_PROJECTWISE = 2;

	// ########################################################################################
	// ### MEMEBERS
	// ########################################################################################

    protected Application application;
    /**
     * Cached Employee document for the logged-in user. getUser refills it whenever it is null or
     * its Employee field no longer equals the login name. The inner list contexts and
     * createDefaultInput read the field directly, so they see whatever getUser last stored, which
     * may be null.
     */
    private Document user;
    /**
     * config is replaced by the first Config document on every loadAll. The two currency fields
     * are resolved from its Currency and ForeignCurrency links, euroCurrency is set by
     * setCurrency, and systemDocument is set by setSystemDocument.
     */
    protected Document config, defaultCurrency, secondaryCurrency, euroCurrency, systemDocument;
    /**
     * allCurrencies maps PrintConstant to a currency document. exchangeRates maps a from-key to a
     * table of to-key to a collection of rate documents. taxes maps country to tax type to a
     * collection of dated tax documents. customizationValues maps a Config document type to its
     * document. Each table is rebuilt from scratch by its load method, so a lookup before loadAll
     * finds a null table.
     */
    protected Hashtable allCurrencies, exchangeRates, taxes, customizationValues;
    /**
     * Maps each Filiale value to a Calendar wrapper. It is rebuilt by loadCalendars, and a later
     * calendar with the same branch replaces an earlier one.
     */
    protected Hashtable calendars;

    /**
     * When this is false, updateAccessGroup returns false at once and leaves groups untouched;
     * setUpdateGroups switches it.
     */
    protected boolean updateProjectGroups = true;

    /**
     * licences and topProjects stay 0 unless the application data holds Integer values under
     * AmountLicences and AmountTopProjects when the constructor runs.
     */
    protected int licences;
    protected int topProjects;
    protected static final int versionNo = 24;

    /**
     * Filled lazily by getDefaultOccupation and kept for the lifetime of the instance, so later
     * changes to the configuration do not affect the cached link.
     */
    protected DocumentLink defaultOccupation;

    protected String spareTimeCompensation;

    /**
     * Starts false and becomes true on the first successful user lookup. It decides whether setup
     * errors are logged in full or only as a level-1 note.
     */
    private boolean isProjectileUser = false;

    private boolean useNotesExport;

    /**
     * Upper bound on the number of expressions per package in getQueryPackages and
     * getQueryPackagesString. It is 50 unless the system property overrides it.
     */
    private int maxQueryExpressions;
	private boolean requireChartParameter = true;
    private byte flatProjectAccess = FLAT_PROJECT_ACCESS_NEVER;

    /**
     * Static, so it is shared by all instances; loadAll reads config/charts/Default.xml only while
     * it is true.
     */
    static private boolean loadCharts;

    /**
     * Target version for autoUpdate. After the migration steps have run, the Version value of the
     * Projectile customization is overwritten with this number.
     */
    private static final int currentVersion = 13;
    /**
     * Guards autoUpdate across all instances in the JVM. It is checked and set under the
     * Projectile.class lock, and it is cleared in loadAll's finally block by the instance that set
     * it.
     */
    private static boolean autoUpdateRunning;
    
	/**
	 * Holds the states read from the PlannableEmployeesTable collection of the Projectile
	 * customization; it stays null when that value is absent.
	 */
	private Set plannableEmployeeStates;

    // STATIC INITIALIZER
    static 
    {
		// Each AbstractProjectileChart subclass under de.norvovex.charts is loaded and its
		// registerChart is called with this class. A failure is only logged as fatal, so the class
		// still loads and loadCharts is still set to true.
		try
		{
			ClassNotifier.notifyClasses(
				"de.norvovex.charts", // to find subclasses in
				AbstractProjectileChart.class, // subclasses of this are notified
				true, // must be loaded as well
				"registerChart", // method to call
				Projectile.class // parameter
			);
		}
		catch
		    (Exception ex)
		{
			Logger.getLogger("bsm").fatal("Error initializing chart class",ex);
		}
		loadCharts = true;
		autoUpdateRunning = false;
	}




	// ########################################################################################
	// ### CONSTRUCTORS
	// ########################################################################################

    public Projectile(Application application) throws LoginException
    {
    	// The order below matters. setupCollections and getUser run before loadAll. loadAll must
    	// finish before getCustomization is called, because customizationValues is created inside
    	// it. Every later configuration step reads projectileConfig, which comes from that table.
    	this.application = application;
        Server server = Server.getServer();

        // InfoMarketModule present? then logon with user id

        if ( application.getComponentOfType(InfoMarketModule.class) != null)
        {
        	// When the InfoMarketModule component is registered, the InfoMarket component is
        	// looked up and logged on with the user id turned into a string.
        	InfoMarket im = (InfoMarket) application.getComponentOfType(InfoMarket.class);
        	im.logOn(""+application.getUserId());
        }

        application.registerComponentClass(DefaultTTConfig.class);

        // The top-modules menu entry class is registered only for servlet-based applications;
        // other kinds of application skip it.
        if ( application instanceof ServletApplication)
        	application.registerComponentClass(TopModulesMenuEntry.class);

        // USER-INITIALIZATION ---------------------------------------------------------------------

        application.setQueryDefaultInputCreator(this);

        // Seeds the shared choice collections. setupCollections adds entries only to collections
        // that are still empty, so constructing another instance does not duplicate them.
        setupCollections();

        // create Directory dir service
        Directories directories = server.getDirectories();

        // The directory service is registered once per Server under its class name. A later
        // instance finds the key and reuses the first instance's service, which was built with
        // that instance's adapter and access manager.
        if ( !directories.has("de.norvovex.projectile.ProjectileDirectoryService") ) {
			ProjectileDirectoryService directory = new ProjectileDirectoryService
				( (SeparateApplicationAdapter)
				  application.getComponentOfType(SeparateApplicationAdapter.class),
				  (AccessManager)
				  application.getComponentOfType(AccessManager.class)
				  );
			directories.add ("de.norvovex.projectile.ProjectileDirectoryService", directory);
        }

        // Publishes this instance under 'Projectile' in the application data. loadAll later checks
        // the Server, not the application, for the same key before creating timed actions.
        application.putData("Projectile",this);

        // MoneyExchange Service
        application.putData("MoneyExchange", new MoneyExchange(this));

        // ContextManager Initialization
        ContextManager contextManager = application.getContextManager();

        // Adds two list contexts whose queries select the current user's projects, one by
        // membership in Employees and one by TopProjectManager; the inner classes at the end build
        // those queries.
        contextManager.addContext(new ProjektContext("Project"));
        contextManager.addContext(new TopProjektContext("TopProject"));

		// The cast assumes 'SymbolicNames' is already in the application data. Only
		// setSystemDocument creates that table when it is absent, and it runs later inside
		// loadAll, so a missing table here throws a NullPointerException.
		Hashtable symbolicNames = (Hashtable) application.getData("SymbolicNames");
        symbolicNames.put("$charts", application.getSystemProperty("ApplicationPath")+"/charts");
        
        // Fills the user field before loadAll runs. For a user with a Filiale, the first Calendar
        // document of that branch supplies TimeDifference to the application. Without a branch,
        // without a matching calendar, or with an empty TimeDifference, the application's time
        // difference is left unchanged.
        getUser();
        if (user!=null)
        {
	        String branch = "";
	        if (!user.getValue("Filiale").isNull())
	        {
	 	       branch = user.stringValue("Filiale");
	 
	 		   Query calendarQuery = new Query();
	 
	 		   calendarQuery.setDocumentType("Calendar");
	 		   calendarQuery.setAccessControl(false);
	 
	 		   calendarQuery.addQueryExpression(
		 		 		new QueryExpression("Filiale", (byte) 0, new Value(branch))
	 		   );
	 
	 		   CollectionDocument result = application.performQuery(calendarQuery);
	 
	 		   Document calendarDoc = null; // current calendar document for this branch
	 
	 		   if ( result.getDocumentCount()>0 )
	 		   {
	 			    calendarDoc = result.getDocument(0);
	 		   }
	 
	 		   if ( calendarDoc != null )
	 		   {
		   		   int timeDifference = 0;
		   		   if ( calendarDoc.hasValue("TimeDifference") && !calendarDoc.getValue("TimeDifference").isNull() ) {
			   		   timeDifference = calendarDoc.intValue("TimeDifference");
			   		   application.setTimeDifference(timeDifference);
		   		   }
	 		   }
	 	   }
        }
        // USER-INITIALIZATION ---------------------------------------------------------------------

        useNotesExport = false;

        // The reset of useNotesExport just above must come before loadAll, because
        // applyCustomizations inside loadAll sets the flag from the Projectile customization.
        // Swapping the two lines would discard the configured value.
        loadAll();

        // From here on projectileConfig is null when the Config datastore holds no document of
        // type Projectile, which is why every use below checks it first.
        Document projectileConfig = getCustomization("Projectile");

        PathStep.register("Project","InvoiceHeader_TopProjectsAlso",new PathStep_Project_InvoiceHeader_TopProjectsAlso());
        PathStep.register("Project","OfferHeader_TopProjectsAlso",  new PathStep_Project_OfferHeader_TopProjectsAlso());
        PathStep.register("Project","Job_SubProjectsAlso",          new PathStep_Project_Job_SubProjectsAlso());
        PathStep.register("Project","Budget_SubProjectsAlso",       new PathStep_Project_Budgets_SubProjectsAlso());
        PathStep.register("Employee","Absences",						new PathStep_Absences());

		licences  = 0;
		topProjects = 0;

		// The data values must be Integer objects; these casts throw ClassCastException for any
		// other type.
		if (application.getData ("AmountLicences") != null) {
	        licences       = ((Integer) application.getData ("AmountLicences")).intValue();
	    }
		if (application.getData ("AmountTopProjects") != null) {
	        topProjects = ((Integer) application.getData ("AmountTopProjects")).intValue();
	    }

		application.putData("AccountingSystemManager",new AccountingSystemManager(application));

		// add access rules
		try {
            // Everything in this block needs a usable user, since HoursPerDay is taken from the
            // current user's employee calendar. Any exception skips the rest of the block,
            // including the JobOwner rule and RequireChartParameter, and is logged in full only
            // for a known Projectile user.
            UnitAccessManager unitAccessManager = new UnitAccessManager ( application );

            application.addAccessRule(unitAccessManager);

            // set system var "HoursPerDay"
            application.setSystemProperty("HoursPerDay",new Value(new Employee(user).getCalendar().getWorkingHoursDay()));

			// JobOwnerRule active?

			byte jobOwnerAccess = 0; // no job owner access

			if ( projectileConfig != null && projectileConfig.hasValue("JobOwnerAccess") )
				jobOwnerAccess = (byte) projectileConfig.intValue("JobOwnerAccess");

			// The configured number is cast to byte before the test, and values above 5 are
			// capped. For example, 7 becomes 5. Zero, negative values, and a value such as 200
			// (which casts to -56) add no JobOwner rule.
			if ( jobOwnerAccess>0 ) { // exactly only works from 0 to 5!
				if ( jobOwnerAccess > 5 )
					jobOwnerAccess = 5;
				application.addAccessRule(new JobOwner(application,jobOwnerAccess));
			}

			// require chart parameter?
			if (projectileConfig != null && projectileConfig.hasValue("RequireChartParameter"))
			{
				requireChartParameter = projectileConfig.booleanValue("RequireChartParameter");
			}

        } catch ( Exception ex) {
        	if (isProjectileUser)
        		application.log(ex);
        	else
        		application.log(1,
        			"An exception occurred while setting up projectile with this user: " + application.getUser().getDocument() + "." +
		       		" But since this is no Projectile user, we continue.");
        }

        // Maximum number of expressions per query (50 by default)
        maxQueryExpressions = 50;
        // The property overrides the default only when it is present and not null. A value of 20,
        // for example, makes getQueryPackages split 45 links into packages of 20, 20 and 5.
        if (application.hasSystemProperty("com.infodesire.v20.sql.maxExpressionsPerQuery"))
        {
        	Value max = application.getSystemProperty("com.infodesire.v20.sql.maxExpressionsPerQuery");
        	if (!max.isNull())
        	{
        		maxQueryExpressions = max.intValue();
        	}
        }

        // Only the direct children of the root menu are examined, so a MiniCalendar nested deeper
        // does not receive the calendar action listener.
        if ( application instanceof ServletApplication) {

			CalendarTriggeredActions calendarActions = new CalendarTriggeredActions(application);

			Menu menu = application.getMenu();

            MenuEntry root = menu.getRoot();
            Iterator i = root.iterator();
            while ( i != null && i.hasNext() )
            {
	            MenuEntry entry = (MenuEntry) i.next();
	            if ( entry instanceof MiniCalendar ) {
					((MiniCalendar)entry).addActionListener(calendarActions);
                }
			}
		}

		// flat project access mode
		if (  projectileConfig != null && projectileConfig.hasValue("FlatProjectAccess") &&
	        !projectileConfig.getValue("FlatProjectAccess").isNull()
        )
        {
        	// The int is cast to byte with no range check, so any configured number is taken, not
        	// only the three FLAT_PROJECT_ACCESS constants.
        	flatProjectAccess = (byte) projectileConfig.intValue("FlatProjectAccess");
        }

		// Set up states for Plan_Employees
		if (projectileConfig != null && projectileConfig.hasValue("PlannableEmployeesTable"))
		{
			// Each entry's string value is added to a new set. Duplicates collapse into one entry,
			// and an empty table yields an empty set rather than null.
			Collection collection = projectileConfig.collectionValue("PlannableEmployeesTable");
			plannableEmployeeStates = new HashSet();
			for(int i = 0;i<collection.size();i++)
			{
				plannableEmployeeStates.add(collection.get(i).stringValue());
			}
		}

		// show parameter info in charts
		if (projectileConfig != null && projectileConfig.hasValue("ShowParameterInfo"))
		{
			// This is set through a static call, so the value from the most recently constructed
			// instance is the one that takes effect.
			ChartUtils.setShowParameterInfo(projectileConfig.booleanValue("ShowParameterInfo"));
		}
    }


	// ########################################################################################
	// ### ACCESS METHODS
	// ########################################################################################

	public int getMaxQueryExpressions()
	{
		return maxQueryExpressions;
	}


    /**
     * Changing the limit after construction affects only later calls to getQueryPackages and
     * getQueryPackagesString; packages that were already built keep their size.
     */
    public void setMaxQueryExpressions(int max)
    {
    	maxQueryExpressions = max;
    }


    public Application getApplication() { return application;}

    public Document getUser()
    {
        // Compares the cached Employee field with the current login name on every call, so a
        // change of application user triggers a new query. The query ignores access control.
        if ( user == null || !user.stringValue("Employee").equals(application.getUser().getName()) )
        {
    	    Query query = new Query ();

            query.setDocumentType   ("Employee");
            query.setAccessControl  (false);

            query.add ( Query.exp ("Employee", "=", new Value(application.getUser().getName()))  );

            CollectionDocument employees = null;
            employees = application.performQuery(query);

            // When no Employee matches, the cached user is not cleared, so the method returns the
            // previous document or null. If a user had been found before, a LoginException is
            // logged and the Projectile-user flag is cleared; otherwise only a level-1 note is
            // written.
            if ( employees.getDocumentCount() == 0 )
            {
				if (isProjectileUser)
				{
					application.log(new LoginException(application.getCaption("Projectile","NotAProjectileUser: "+application.getUser())	));
					isProjectileUser = false;
				}
				else
					application.log(1,
				    	"An exception occurred while setting up projectile with this user: " +
				    	application.getUser().getDocument() + "." +
				    	" But since this is no Projectile user, we continue.");
		    }
		    else
		    {
		    	// When several Employee documents match, the first one in query order is used.
		    	user = employees.getDocument(0);
		    	isProjectileUser = true;
		    }
		}
        return user;
    }

    public boolean useNotesExport() { return useNotesExport; }

    public Calendar getCalendar(String filiale) {
        // Returns the Calendar stored for the branch. An unknown branch or a null branch falls
        // back to another loaded calendar.
        Object calendar = calendars.get (filiale);

        if (calendar == null) {
            Collection names = new Collection (application);
            Sorting    sort  = new Sorting    (application);

            names.sort(sort);

            Enumeration enumeration = calendars.keys();

            while ( enumeration.hasMoreElements ()) {
                try {
                    names.add (new Value ((String) enumeration.nextElement()));
                }
                catch ( Exception ex) {}
            }

            // Fallback path: every branch key is collected into names, which was given a Sorting,
            // and the calendar stored under the first entry of names is returned. Keys that fail
            // to convert are skipped without notice.
            calendar = calendars.get (names.get(0).stringValue());
        }

        return (Calendar) calendar;
    }

    public Document getDefaultCurrency () {
        return defaultCurrency;
    }

    public Document getSecondaryCurrency () {
        return secondaryCurrency;
    }

    public Document getEuroCurrency () {
        return euroCurrency;
    }

    public Document getCurrency (String currency) {
        // Keys are PrintConstant values as set by setCurrency, not Currency names; an unknown key
        // returns null.
        return (Document) allCurrencies.get (currency);
    }

    public Vector getCurrencies() {
        // Returns a new Vector holding the PrintConstant keys in Hashtable order, not the currency
        // documents.
        Enumeration currencies = allCurrencies.keys();

		Vector retV = new Vector();
		while(currencies.hasMoreElements()) {
			retV.addElement(currencies.nextElement());
		}
		return retV;
    }

    public void setCurrency (Document currency) {
        // A second currency with the same PrintConstant replaces the first. The euro test
        // upper-cases the Currency field, so 'Euro' and 'euro' both match, and the last matching
        // currency loaded becomes euroCurrency.
        allCurrencies.put (currency.stringValue("PrintConstant"), currency); // put by PrintConstant not euro
        if ( currency.stringValue("Currency").toUpperCase().equals("EURO") )
        {
            this.euroCurrency = currency;
        }
    }

    public void removeCurrency (String currency) {
        allCurrencies.remove (currency);
    }

    public Document getConfig () {
        return config;
    }

    public void setConfig(Document config) {

        // loadAll queries the Config document again and overwrites this field with the first
        // result. It then reloads every table and may run autoUpdate, so the argument survives
        // only if it is that same stored document.
        this.config = config;

        loadAll ();
    }

    public Document getSystemDocument () {
        return systemDocument;
    }

    public void setSystemDocument (Document system, boolean update)
    {
        // Sets the field and publishes InvoicePath as the $invoices symbolic name. When update is
        // true, it also adjusts field visibility in the Employee template and saves the template.
        systemDocument = system;

        Hashtable symbolicNames = (Hashtable) application.getData("SymbolicNames");

        if (symbolicNames==null) {
           	symbolicNames = new Hashtable();
           	application.putData("SymbolicNames", symbolicNames );
        }

        symbolicNames.put ("$invoices", system.stringValue ("InvoicePath"));

        if ( update )
        {
        	// Only the template datastore of the Default datastore is touched, and the query
        	// ignores access control.
        	Datastore datastore = application.getDatastore("Default").getTemplateDatastore().getDatastore();

	        Query q =  new Query();
	        q.setAccessControl(false);
            q.setDocumentType("Employee");
            CollectionDocument temp = datastore.query(q);

            // The template datastore must hold exactly one Employee document. With none or with
            // several, the visibility update is skipped without notice.
            if ( temp.getDocumentCount() != 1 ) return;

            Document employeeDocument = temp.getDocument(0);

            if (employeeDocument.getValue("Employee").isNull())
            	employeeDocument.setValue("Employee", "");

            // The overtime and holiday fields, together with their Topical variants, are shown
            // when OptionWorkTime is true and hidden otherwise. trackWorktime reads the same flag.
            if ( system.booleanValue("OptionWorkTime") ){
            	employeeDocument.setProperty("Overtime", "Visible", new Value (true));
            	employeeDocument.setProperty("OvertimeTopical", "Visible", new Value (true));

            	employeeDocument.setProperty("Holiday", "Visible", new Value (true));
            	employeeDocument.setProperty("HolidayTopical", "Visible", new Value (true));
            } else {
            	employeeDocument.setProperty("Overtime", "Visible", new Value (false));
            	employeeDocument.setProperty("OvertimeTopical", "Visible", new Value (false));

            	employeeDocument.setProperty("Holiday", "Visible", new Value (false));
            	employeeDocument.setProperty("HolidayTopical", "Visible", new Value (false));
            }

            try {
                // Save errors go to the application's exception handler instead of being thrown,
                // so the caller cannot tell whether the template change was stored.
                employeeDocument.save(true);
            }
            catch ( DatastoreException ex) {
                application.handleException(ex);
            }
            catch ( ApplicationException ex) {
                application.handleException(ex);
            }
        }
    }

    public void setSystemDocument(Document system) { setSystemDocument(system,true); }

    public Hashtable getExchangeRates () {
        return exchangeRates;
    }

    public void setExchangeRate (Document exchangeRate) {

        // Files the rate under exchangeRates[from][to] and an inverted copy under
        // exchangeRates[to][from], where from and to are the PrintConstant keys of the linked
        // currencies. Currencies must be loaded first: if either link matches no entry in
        // allCurrencies, the rate is ignored.
        DocumentLink fromCurrencyString = exchangeRate.documentLinkValue("FromCurrency");
        DocumentLink toCurrencyString   = exchangeRate.documentLinkValue("ToCurrency");

        //
        //	----------------------------------------------------
        //	- "FromCurrency" und "ToCurrency" umsetzen in das entsprechendee
        //	- Document.
        //	----------------------------------------------------
        //

        String from = null;
        String to = null;

        // Each search builds a new link to every loaded currency, compares it with the stored
        // link, and stops at the first match.
        Enumeration currencies = allCurrencies.keys();

        while (currencies.hasMoreElements ())
        {
            String key = (String)currencies.nextElement();
            Document temp = getCurrency(key);
            if ( new DocumentLink(temp).equals(fromCurrencyString) )
            {
				from = key;
				break;
            }
        }

        currencies = allCurrencies.keys();

        while (currencies.hasMoreElements ())
        {
            String key = (String)currencies.nextElement();
            Document temp = getCurrency(key);
            if ( new DocumentLink(temp).equals(toCurrencyString) )
            {
            	to = key;
            	break;
            }
        }

        //
        //	----------------------------------------------------
        //	- in HashTable "exchangeRates" eintragen FromCurrency ->ToCurrency
        //	----------------------------------------------------
        //

        if ( from == null || to == null ) return;

        // Missing inner tables and rate collections are created on demand, so the first rate
        // between two currencies builds the whole path.
        Hashtable fromCurrency = (Hashtable)exchangeRates.get(from);

        if ( fromCurrency == null )
        {
            fromCurrency = new Hashtable();
            exchangeRates.put(from, fromCurrency);
        }

        CollectionDocument rates = (CollectionDocument)fromCurrency.get(to);

        if ( rates == null )
        {
        	rates = new CollectionDocumentImpl(application,"");
            fromCurrency.put(to, rates);
        }

        // A rate document that is already present is removed before being added again, so loading
        // the same rate twice leaves a single entry.
        if ( rates.contains(exchangeRate) ) rates.removeDocument(exchangeRate);

        rates.addDocument(exchangeRate);

        //reverse Rate Beziehig sowie gibts nur ein Exchange Rate Dokument fuer beide Seiten!

        fromCurrency = (Hashtable)exchangeRates.get(to);

        if ( fromCurrency == null )
        {
            fromCurrency = new Hashtable();
            exchangeRates.put(to, fromCurrency);
        }

        rates = (CollectionDocument)fromCurrency.get(from);

        if ( rates == null )
        {
        	rates = new CollectionDocumentImpl(application,"");
            fromCurrency.put(from, rates);
        }

        // The reverse rate is an in-memory clone with From and To swapped and Factor set to 1. A
        // reverse rate that the collection already contains is not added a second time.
        Document reverseRate = new DocumentImpl(application);

        reverseRate.cloneFrom(exchangeRate,true,false);

        reverseRate.setValue("FromCurrency",exchangeRate.documentLinkValue("ToCurrency"));
        reverseRate.setValue("ToCurrency",exchangeRate.documentLinkValue("FromCurrency"));

        double factor = exchangeRate.doubleValue("Factor");
        double rate = exchangeRate.doubleValue("Rate");

        reverseRate.getValue("Factor").setValue(1);
        // Worked examples: Rate 1.25 with Factor 1 gives 1/(1.25*1) = 0.8, and Rate 0.5 with
        // Factor 100 gives 1/50 = 0.02. A rate or factor of zero yields infinity, because double
        // division does not throw.
        reverseRate.getValue("Rate").setValue((double)(1.0/(rate*factor)));

        if ( rates.contains(reverseRate) ) return;

        rates.addDocument(reverseRate);
    }

	/**
	 *	Add a tax Rate to the list of all taxes.
	 */

    public void setTax (Document valueAddedTax) {

        // Taxes are grouped first by Country, then by the ValueAddedTax type string. Every call
        // appends, so several dated rates of one type coexist and getTax chooses among them.
        String country = valueAddedTax.stringValue("Country");

        Hashtable countryTable = (Hashtable)taxes.get(country);

        if ( countryTable == null ) {
            countryTable = new Hashtable();
            taxes.put(country, countryTable);
        }

        String taxType = valueAddedTax.stringValue("ValueAddedTax");

        CollectionDocument taxList = (CollectionDocument) countryTable.get(taxType);

        if ( taxList == null ) {
        	taxList = new CollectionDocumentImpl(application, "");
            countryTable.put(taxType, taxList);
        }

        taxList.addDocument(valueAddedTax);
    }

	/**
	 *	Get the valid Tax for the specified date.
	 */

    public Document getTax (String country, DateTime date) {

	    // For the given country, each tax type contributes its rate dated latest before date, and
	    // among those the one with the greatest TaxAmount is returned. An unknown country throws a
	    // NullPointerException with a message; a country with no rate dated before date throws one
	    // with an empty message.
	    Hashtable countryTable = (Hashtable)taxes.get(country);

        if ( countryTable == null ) {
            throw new NullPointerException("no taxes for "+country+" found");
        }

		Enumeration keys = countryTable.keys();
        Hashtable taxes = new Hashtable();

        boolean foundOne = false;
        while ( keys.hasMoreElements() ) {
            String type = (String) keys.nextElement();
            CollectionDocument taxList = (CollectionDocument)countryTable.get(type);

            Document tax = null;
            // For each type, the static getTax below picks the newest rate dated strictly before
            // date. A null result means every rate of that type starts on or after date.
            tax = getTax( taxList, date);

            if ( tax != null ) { // do we have a tax?
                foundOne = true;
                DateTime actualDate = tax.dateTimeValue("Date");
                String name = tax.stringValue("ValueAddedTax");

                Document newest = (Document) taxes.get(name);
                // This local table shadows the field and is keyed by the rate's own ValueAddedTax
                // name. The outer table uses the same field as its key, so each name normally gets
                // a single candidate, and a later candidate replaces it only when its Date is
                // newer.
                if ( newest == null ) taxes.put(name, tax);
                else if ( actualDate.compare(newest.dateTimeValue("Date")) == 1  ) {
                    taxes.put(name, tax);
                }
            }
        }

        if ( !foundOne ) throw new NullPointerException("");

        // find hightest

        keys = taxes.keys();
        Document highestTax = null;

        // Example: if a type at TaxAmount 19 and a type at 7 are both valid, the 19 document is
        // returned. With equal amounts, the first one met in Hashtable order is kept.
        while ( keys.hasMoreElements() ) {
            String name = (String) keys.nextElement();

            Document tax = (Document) taxes.get(name);

            if ( highestTax == null || ( highestTax!= null &&
                        highestTax.doubleValue("TaxAmount") < tax.doubleValue("TaxAmount") ) ) {
               highestTax = tax;
            }
        }

        return highestTax;
    }

    static protected Document getTax (CollectionDocument allTax, DateTime date)
    {
        // Scans every entry once and keeps the latest Date that is still strictly before date.
        // Example: rates dated D1 and D2 with D1 before D2, queried at D2, give the D1 rate,
        // because a rate starting on the query date does not count. An empty collection returns
        // null.
        DateTime next = null; // current taxrate
        Document tax = null;

        for (int i=0;i<allTax.getDocumentCount();i++){
           	DateTime actual = allTax.getDocument(i).dateTimeValue("Date");
            if ( actual.compare(date) == -1 && (next == null ||
                    actual.compare(next) == 1) ) {
                next = actual;
                tax = allTax.getDocument(i);
            }
        }
		return tax;
    }

	/**
	 *	Load configuration, system, exchange rate, user document(?) and
	 *	one document type specific 'loadXxx ()' function
	 */

    protected void loadAll() {

        // Each section has its own try block, so a failure is handed to the exception handler and
        // the next section still runs with whatever tables were built. The order matters:
        // currencies before exchange rates, customizations before every later call to
        // getCustomization, and the System document after the customizations.
        Server server = Server.getServer();

        try {
            Query query = new Query();

            query.setAccessControl  (false);
            query.setDocumentType   ("Config");

            // Without any Config document the failure lands in the outer catch, and both currency
            // fields keep their previous values for this run.
            CollectionDocument configs = application.performQuery(query);

            // configuration is mandatory, there can be only one


            config = configs.getDocument(0);

            // The links are read without access control, so the currencies resolve for every user.
            // A missing or inaccessible document is reported, and the field keeps its previous
            // value.
            DocumentLink currencyLink = config.documentLinkValue("Currency");;
            currencyLink.setAccessControl(false);

            try
            {
            	defaultCurrency = application.getDocument (currencyLink);
         	}
         	catch ( AccessException ex)
         	{
                 application.handleException(ex);
	 	    }
	 	    catch (DataNotFoundException ex)
	 	    {
                 application.handleException(ex);
	 	    }

            currencyLink = config.documentLinkValue("ForeignCurrency");
            currencyLink.setAccessControl(false);

            try
            {
            	secondaryCurrency = application.getDocument (currencyLink);
         	}
         	catch ( AccessException ex)
         	{
                application.handleException(ex);
	 	    }
	 	    catch (DataNotFoundException ex)
	 	    {
                application.handleException(ex);
	 	    }
        }
        catch ( Exception ex) {
            application.handleException(ex);
        }

        // -------------------------------------------------------------------------------------
        // CURRENCIES
        // -------------------------------------------------------------------------------------

        try {
                // Must run before loadExchangeRates, which resolves the currencies of each rate
                // against allCurrencies.
                loadCurrencies ();
        }
        catch ( Exception ex) {
                application.handleException(ex);
       }

        // -------------------------------------------------------------------------------------
        // EXCHANGE RATES
        // -------------------------------------------------------------------------------------

        try {
                loadExchangeRates ();
        }
        catch ( Exception ex) {
                application.handleException(ex);
        }

        // -------------------------------------------------------------------------------------
        // CALENDARS
        // -------------------------------------------------------------------------------------

        try {
                loadCalendars ();
        }
        catch ( Exception ex) {
                application.handleException(ex);
        }

        // -------------------------------------------------------------------------------------
        // TAXES
        // -------------------------------------------------------------------------------------

         try {
                 loadTaxes ();
         }
         catch ( Exception ex) {
                 application.handleException(ex);
         }

    	 // -------------------------------------------------------------------------------------
         // CUSTOMIZATION
         // -------------------------------------------------------------------------------------

  	       try {

           	    // Builds customizationValues and starts the configured feature modules. The
           	    // sections below and the constructor read that table through getCustomization.
           	    this.loadCustomization ();
    	   }
           catch ( Exception ex) {
               application.handleException(ex);
           }

        // -------------------------------------------------------------------------------------
        // SYSTEM
        // -------------------------------------------------------------------------------------

        application.log(1,"loading system");
        try {
                // loadSystem throws a NullPointerException when no System document exists, and
                // here that is only reported. It calls setSystemDocument with update set to false,
                // so the Employee template is not modified at load time.
                this.loadSystem ();
        }
        catch ( Exception ex) {
                application.handleException(ex);
        }
        application.log(1,"done");

        // -------------------------------------------------------------------------------------
        // Charts
        // -------------------------------------------------------------------------------------

        if (loadCharts)
        {
	        try
        	{
                // Chart path definitions are read from config/charts/Default.xml under the
                // application path. Errors are logged and loading continues.
                PathStep.load(application.fullname("config/charts/Default.xml"));
            }
            catch (Exception ex)
            {
                application.log(ex);
            }
        }

        application.log(1,"charts done");

        // -------------------------------------------------------------------------------------
        // PROJECT COSTS
        // -------------------------------------------------------------------------------------
        CollectionManager collectionManager = application.getCollectionManager ();

        try
        {
            Query q = new Query ();

            // Each Cost document is filed by its Cost name into application data and named
            // collections. Names other than the five handled below are ignored.
            q.setSpecialProperty    ("SQL_LoadAll",new Value(true)); // ensures that everybody is loaded
            q.setAccessControl      (false);
            q.setDocumentType       ("Cost");

            CollectionDocument allCost = null;

            allCost = application.performQuery (q);

            for (int i=0;i<allCost.getDocumentCount();i++)
            {
                de.norvovex.project.Cost thisCost = null;
                thisCost = new de.norvovex.project.Cost(allCost.getDocument(i));

                // For the project-cost root, three subset collections gather the subcosts flagged
                // BelongsToDrive, BelongsToReceipt or BelongsToTravel. Each subset is registered
                // under its name, with the root link first, as soon as a flagged subcost appears.
                // A subset name therefore keeps its previous registration when no subcost carries
                // its flag.
                if (allCost.getDocument(i).stringValue("Cost").equals("Projektkosten"))
                {
	                application.putData("ProjectCost",allCost.getDocument(i));

                    Collection projectCosts = thisCost.getSubcosts(false, true); // sub total costs
                    projectCosts.sort ();

                    Collection costs = new Collection (application);
                    Collection costsDrive = new Collection (application);
                    Collection costsReceipt = new Collection (application);
                    Collection costsTravel = new Collection (application);

                    for (int subIndex=0; subIndex < projectCosts.size(); subIndex++){

                    	Document subCostDoc = application.getDocument (projectCosts.get(subIndex).documentLinkValue());

                    	if (  subCostDoc.hasValue("BelongsToDrive") &&
					        subCostDoc.booleanValue("BelongsToDrive") == true
						)
						{
							costsDrive.add(new Value (new DocumentLink(allCost.getDocument(i))), (byte) 1);
	                    	costsDrive.add(new Value (projectCosts.get(subIndex)),(byte) 1);
	                    	collectionManager.setCollection ("ProjectCostsDrive",costsDrive);
	                    }

                    	if (  subCostDoc.hasValue("BelongsToReceipt") &&
					  	    subCostDoc.booleanValue("BelongsToReceipt") == true
						)
						{
	                    	costsReceipt.add(new Value (new DocumentLink(allCost.getDocument(i))), (byte) 1);
	                    	costsReceipt.add(new Value (projectCosts.get(subIndex)),(byte) 1);
	                    	collectionManager.setCollection ("ProjectCostsReceipt",costsReceipt);
	                    }

	                    if (  subCostDoc.hasValue("BelongsToTravel") &&
				          	subCostDoc.booleanValue("BelongsToTravel") == true
						)
						{
	                    	costsTravel.add(new Value (new DocumentLink(allCost.getDocument(i))), (byte) 1);
	                    	costsTravel.add(new Value (projectCosts.get(subIndex)),(byte) 1);
	                    	collectionManager.setCollection ("ProjectCostsTravel",costsTravel);
	                    }
	                }

					// ProjectCosts holds the root link followed by all of its sorted subcosts,
					// whatever their flags.
					costs.add(new Value (new DocumentLink(allCost.getDocument(i))), (byte) 1);
                    costs.add(projectCosts,false,(byte) 1);
                    collectionManager.setCollection ("ProjectCosts",costs);
                }
                else if (allCost.getDocument(i).stringValue("Cost").equals("Gemeinkosten"))
                {
                    application.putData("VariousCost",allCost.getDocument(i));

                    Collection variousCosts = thisCost.getSubcosts(false, true);
                    variousCosts.sort();

                    Collection costs = new Collection (application);
					costs.add(new Value (new DocumentLink(allCost.getDocument(i))), (byte) 1);
                    costs.add(variousCosts,false,(byte) 1);
                    collectionManager.setCollection ("VariousCosts",costs);
                }
                else if (allCost.getDocument(i).stringValue("Cost").equals("DirectCosts"))
                {
                    application.putData("DirectCosts",allCost.getDocument(i));

                    // DirectCosts and PeriodCosts are registered exactly as getSubcosts returns
                    // them, without the root link and without sorting.
                    Collection directCosts = thisCost.getSubcosts(true, true);

                    collectionManager.setCollection ("DirectCosts",directCosts);
                }
                else if (allCost.getDocument(i).stringValue("Cost").equals("PeriodCosts"))
                {
                    application.putData("PeriodCosts",allCost.getDocument(i));

                    Collection periodCosts = thisCost.getSubcosts(true, true);

                    collectionManager.setCollection ("PeriodCosts",periodCosts);
                }
                else if (allCost.getDocument(i).stringValue("Cost").equals("Reisekosten"))
                {
                    application.putData("TravelCost",allCost.getDocument(i));
                }
            }
        }
        catch (Exception ex)
        {
            application.handleException(ex);
        }

		// Funding costs are gathered only when the Funding customization supplies a non-empty
		// FoerderKostenPrefix; otherwise the FundingCosts collection keeps its previous
		// registration.
		String prefix = "";

		Document configFunding = getCustomization("Funding");

		if ( configFunding != null &&
    	    configFunding.hasValue("FoerderKostenPrefix") )
			prefix = configFunding.stringValue("FoerderKostenPrefix");

    	if ( prefix != null && !prefix.equals("") )
    	{
	    	try
            {
                Query q = new Query ();
                q.setSpecialProperty    ("SQL_LoadAll",new Value(true));
                q.setAccessControl      (false);
                q.setDocumentType       ("Cost");

		            // The prefix is the comparison value against each Cost name, and every
		            // matching Cost document becomes one link in FundingCosts.
		            q.addQueryExpression(new QueryExpression("Cost",
		            (byte) 6,new Value(prefix)));

                CollectionDocument costs = null;
                costs = application.performQuery (q);

                Collection fundingCosts = new Collection (application);

                for (int i=0;i<costs.getDocumentCount();i++)
                	fundingCosts.add(new Value (new DocumentLink(costs.getDocument(i))));

                collectionManager.setCollection ("FundingCosts",fundingCosts);

            }
            catch (Exception ex)
            {
                application.handleException(ex);
            }
        }

        try {
            // Timed actions are created once per Server, and only when the Server holds data under
            // 'Projectile' and no timed actions are set yet.
            if (server.getData("Projectile")!=null && server.getTimedActionManager().getTimedActions() == null)
            {
        	    TimedAction2 ta = new TimedAction2(server);
                server.getTimedActionManager().setTimedActions (ta);
			    application.log(1,"TimedActions initialized");
			}
        }
        catch ( Exception ex)
        {
            application.handleException(ex);
 		}

        application.log(1,"projectile startup loading complete");

        Job.setPlannableEmployeesQuery(application);

        // History recording in the Default datastore is switched off for the migration. The
        // finally block restores its earlier setting even when autoUpdate fails or is skipped.
        boolean historyOn = application.getDatastore("Default").getHistoryOn();

        application.getDatastore("Default").setHistoryOn(false);

        boolean autoUpdateStarted = false;
        try
        {
	        // Only the check-and-set runs under the class lock; autoUpdate itself runs outside it.
	        // An instance that finds another migration running skips autoUpdate instead of
	        // waiting, and only the instance that set the flag clears it.
	        synchronized (Projectile.class)
	        {
	        	if (!autoUpdateRunning)
	        	{
	        		autoUpdateRunning = true;
	        		autoUpdateStarted = true;
	        	}
	        }
	        if (autoUpdateStarted)
	        {
	        	autoUpdate();
	        }
        }
        catch ( ApplicationException ex )
        {
			application.log(ex);
        }
        catch ( DatastoreException ex)
		{
			application.log(ex);
		}
		catch (Exception ex)
		{
			application.log(ex);
		}
		finally
		{
			if (autoUpdateStarted)
			{
				synchronized (Projectile.class)
				{
					autoUpdateRunning = false;
				}
			}
			application.getDatastore("Default").setHistoryOn(historyOn);
		}
    }

    public void loadCalendars() {
        // load all calendars
        calendars = new Hashtable ();
        // Rebuilds the branch table from all Calendar documents, ignoring access control;
        // getCalendar depends on it.
        Query q = new Query ();

        q.setSpecialProperty    ("SQL_LoadAll",new Value(true)); // ensures that all calendars are loaded
        q.setAccessControl      (false);
        q.setDocumentType       ("Calendar");

        CollectionDocument allCalendars = null;

        allCalendars = application.performQuery(q);

        for (int i=0; i < allCalendars.getDocumentCount(); i++) {
            Document calendar = allCalendars.getDocument(i);
            // A calendar whose Filiale matches an earlier one replaces it in the table.
            calendars.put (calendar.stringValue("Filiale"), new Calendar (calendar));
        }
    }

	/**
	 * Load All Currencies
	 */

    protected void loadCurrencies() {

        // load all currencies
        allCurrencies = new Hashtable ();
        // Each currency goes through setCurrency, so PrintConstant keys and euroCurrency are set
        // the same way as for later single updates.
        Query q = new Query ();

        q.setAccessControl  (false);
        q.setDocumentType   ("Currency");
        q.setSpecialProperty("SQL_LoadAll",new Value(true)); // ensures that all currencies are loaded

        CollectionDocument currencies = null;
        currencies = application.performQuery(q);

        for (int i=0;i < currencies.getDocumentCount() ;i++) {
            Document currency = currencies.getDocument(i);
            setCurrency(currency);
        }
    }

	/**
	 * Load the Systemdocument
	 */

    protected void loadSystem() {

        // load system document
        Query q = new Query ();

        // Only the first System document found is used.
        q.setAccessControl  (false);
        q.setDocumentType   ("System");

        CollectionDocument allCalendars = null;
        allCalendars = application.performQuery(q);

        if (allCalendars.getDocumentCount()==0)
        	throw (new NullPointerException("Cannot load System document!"));

        setSystemDocument(allCalendars.getDocument(0), false);
    }

	/**
	 * Load all ExchangeRates
	 */

    protected void loadExchangeRates() {
        // load all Exchange rates
        exchangeRates = new Hashtable ();
        // A new empty table replaces the old one before any rate is added, and each rate then adds
        // itself and its inverse through setExchangeRate.
        Query q = new Query ();

        q.setDocumentType   ("ExchangeRate");
        q.setSpecialProperty("SQL_LoadAll",new Value(true)); // ensures that all rates are loaded
        q.setAccessControl  (false);

        CollectionDocument allRates = null;
        allRates = application.performQuery(q);

        for (int i=0;i < allRates.getDocumentCount() ;i++) {
                Document exchangeRate = allRates.getDocument(i);
                setExchangeRate(exchangeRate);
        }
    }


	/**
	 * Load all tax rates
	 */

    protected void loadTaxes() {
        // A new table replaces the old one, so tax documents deleted from the store disappear on
        // reload.
        taxes = new Hashtable();
        Query q = new Query();

        q.setSpecialProperty("SQL_LoadAll",new Value(true)); // ensures that all taxes are loaded
        q.setAccessControl(false);
        q.setDocumentType("ValueAddedTax");

        CollectionDocument allRates = null;
        allRates = application.performQuery(q);

        for (int i=0;i<allRates.getDocumentCount();i++) {
            Document valueAddedTax = allRates.getDocument(i);
            setTax(valueAddedTax);
        }
    }

	/**
	 * Return the number of licenses
	 */

    public int getAmountLicenses() { return licences;}

    /**
     * Return the max count of top projects
     */

    public int getAmountTopProjects()
    {
        return topProjects;
    }

    /**
     * Enables a user
     */

    public void enableUser(Document user) {
        // The login name is taken from the Employee field of the passed document. A datastore
        // error goes to the exception handler and is not rethrown; disableUser below behaves the
        // same way.
        String userName = user.stringValue("Employee");
        AccessManager accessManager = application.getAccessManager();

        try {
            accessManager.setUserActive(userName, true);
        }
        catch ( DatastoreException e) {
            application.handleException(e);
        }
    }

    /**
     * Disables a user
     */

    public void disableUser(Document user) {
        String userName = user.stringValue("Employee");
        AccessManager accessManager = application.getAccessManager();

        try {
            accessManager.setUserActive(userName, false);
        }
        catch( DatastoreException e ) {
            application.handleException(e);
        }
    }

	/**
	 * Removes a user
	 */

    public void removeUser(Document user) {

        // Removal runs in three independent steps: the clipboard document, then the rights groups,
        // then the access user. Each failure is handled and the next step still runs, so a partial
        // removal is possible.
        AccessManager accessManager = application.getAccessManager();

        String userName = user.stringValue("Employee");

        // remove clipboard of user
        try {
            // The clipboard is found through the access user's document. A null link skips
            // deletion, and access control on the link is switched off before it is resolved.
            User accessUser = accessManager.getUserByName(userName);

            DocumentLink clipboardLink = accessUser.getDocument().documentLinkValue("Clipboard");
            if ( clipboardLink != null ) {
	            clipboardLink.setAccessControl(false);
                Document clipboard = null;
                try
           	    {
                    clipboard = application.getDocument(clipboardLink);

	            	try {
                		clipboard.delete();
	            	}
    	            catch ( NullPointerException ex) {
        	            application.handleException(ex);
            	    }
                	catch ( ApplicationException ex) {
                	    application.handleException(ex);
                	}
				}

	        	catch ( Exception ex )
	        	{
	        		application.handleException(ex);
	         	}
	      }
        }
        catch (Exception e) {
            application.handleException(e);
        }

        try {
            Employee.removeRightsGroups(user);
        }
        catch ( DatastoreException e) {
        	ExceptionHandler.handle(e);
        }

        try {
	        accessManager.deleteUser(userName);
        }
        catch ( DatastoreException e) {
            ExceptionHandler.handle(e);
        }
    }

	public void setPassword(String name, String passwd, boolean digest)
	{
        // Unknown users and datastore errors are ignored without any log entry, so the caller gets
        // no sign that the password was not set.
        AccessManager accessManager = application.getAccessManager();

        User rightUser=null;
        try
        {
        	rightUser = accessManager.getUserByName(name);

        	if (rightUser != null)
        		accessManager.setPassword(rightUser, passwd, digest);
        }
        catch ( DatastoreException ex )
        {
		};
	}

	/**
	 * Get all topProjects from a collection of projects
	 */

    public CollectionDocument getTopProjects(CollectionDocument projects) {
        // A project is kept when none of its ancestors along ParentProject is in the input.
        // Example: for input {A, B}, where B's parent is C and C's parent is A, only A is kept.
        // Unreadable projects are skipped, and if an ancestor cannot be read the walk stops and
        // the project is kept.
        CollectionDocument topProjects = new CollectionDocumentImpl(application, "topProjects");

        Collection projectCollection = projects.getCollection();

        for (int i=0; i < projects.getDocumentCount(); i++) {

			Document document = null;

        	try
        	{
            	DocumentLink link = projects.getDocumentLink(i);

            	if ( link == null ) continue;

       	    	document = application.getDocument(link);
        	}
        	catch ( AccessException ex)
        	{
                application.handleException(ex);
           	    continue;
	 	    }
	 	    catch (DataNotFoundException ex)
	 	    {
                application.handleException(ex);
           	    continue;
	 	    }


            Value parentValue = new Value(document.getValue("ParentProject"));

 		    DocumentLink parentLink = null;

      	    boolean haveParent = false;

 		    while ( !parentValue.isNull() )
 		    {
 		    	parentLink = parentValue.documentLinkValue ();

 		    	Document parent = null;

            	try
            	{
            		parent = application.getDocument(parentLink);
         		}
         		catch ( AccessException ex)
         		{
                  	application.handleException(ex);
                    break;
 		        }
 	        	catch (DataNotFoundException ex)
 		        {
                  	application.handleException(ex);
                 	break;
 	    	     }

				// The parent document is fetched before the membership test, so an unreadable
				// parent ends the walk even when that parent is itself in the input.
				if ( projectCollection.contains(parentValue) )
				{
				  	haveParent = true;
					break;
				}

    	    	parentValue = new Value(parent.getValue("ParentProject"));

	    	} // end while

     	    if (!haveParent)
     	    {
        	    topProjects.addDocument (document, (byte) 1);
     	    }

		} // end for (all collection documents)

        return topProjects;
    }

	/**
	 * Add the subprojects to a collection of projects
	 */

    public CollectionDocument addSubProjects(CollectionDocument topProjects)
    {
        // Each top project is added first, followed by its subprojects as returned by
        // getSubprojects(true, false).
        CollectionDocument temp = new CollectionDocumentImpl(application, "");

        for (int i=0; i < topProjects.getDocumentCount(); i++)
        {
            Document project = topProjects.getDocument(i);
            temp.addDocument(project);
            Project projectUtil = createProject(project);
            temp.add(projectUtil.getSubprojects(true, false), false, (byte) 1);
        }

        return temp;
    }

	/**
	 * Get the subprojects of a project (recursive)
	 */

    public CollectionDocument getSubProjectsFromCollection
    	(Document topProject, CollectionDocument projects)
	{
        // When a projects collection is given, the subproject list is narrowed to the documents
        // also in it; with null, all subprojects are returned.
        Project projectUtil = createProject(topProject);
        CollectionDocument subProjects = projectUtil.getSubprojects(true);

	    if ( projects != null )
    	    subProjects.shrinkTo(projects);

        return subProjects;
    }

	/**
	 * Creates an Project instance ()
	 */

    public Project createProject(Document document) {
        return new Project(document);
    }

	/**
	 * Creates an Employee instance ()
	 */

    public Employee createEmployee(Document document) {
        return new Employee(document);
    }

	/**
	 * Activates/deactivates the project groups update
	 */

    public void setUpdateGroups ( boolean updateProjectGroups ) {
        this.updateProjectGroups = updateProjectGroups;
    }

	/**
	 * Update access on all projectile specific datastructes
	 */

    public void updateAccess() throws DatastoreException {
        // Full run: checkUsers 0 updates the rights user of every employee, and every other
        // section is enabled.
        updateAccess(0,true,true,true,true,true,true,true,true,true,true,true,true,true);
    }

	/**
	 * Update access on all projectile specific datastructes
	 */

    public void updateAccess (int checkUsers, boolean checkUnits, boolean checkEmployees, boolean checkWorkingTimes,
    	boolean checkTimeTracker, boolean checkProjects, boolean checkBudgets, boolean checkJobs,
    	boolean checkStates, boolean checkMilestones, boolean checkProjectTimings, boolean checkDeadLines,
		boolean checkEmployeeContracts, boolean checkEmployeeTimeAccountChanges)
		throws DatastoreException
    {
        // Datastore actions stay off for the whole run and are switched back on in the finally
        // block, even after a failure, so the writes to rights do not trigger document actions.
        application.log(0,"Projectile update Access: start");
        application.getCurrentDatastore().activateActions(false);
        try {
       	Query query = new Query();
        query.setAccessControl(false);
        query.setSpecialProperty    ("SQL_LoadAll",new Value(true));

        CollectionDocument documents = null;

        application.log(0,"Projectile update Access: create General Groups");

        // Every name in the Usergroups collection is created as an access group if it is missing,
        // before any per-document rights are built.
        Collection generalGroups = application.getCollectionManager().getCollection("Usergroups");
		AccessManager accessManager = application.getAccessManager();
        for ( int i=0; i < generalGroups.size(); i++ ) {
	        if ( accessManager.getGroupByName(generalGroups.get(i).stringValue()) == null ) {
    	        accessManager.createGroup(generalGroups.get(i).stringValue());
			}
		}
		// checkUsers -1 skips this section, and any other value n skips employees at indexes below
		// n. For example, 120 logs every employee but updates only from the 121st onward. The
		// force flag is always true here.
		if ( checkUsers != -1 ){
            application.log(0,"Projectile update Access: Employee Rights User Documents ");
	    	query.setDocumentType("Employee");
            documents = application.performQuery(query);

            boolean force = true;
            for ( int i=0; i < documents.getDocumentCount(); i++) {
                application.log(0,"employee/user ("
                           +( i+1)+"/"+documents.getDocumentCount()+" "
                           +documents.getDocument(i));
	            if ( i >= checkUsers ) Employee.updateRightsUser(documents.getDocument(i), force);
    	    }
        }
        if ( checkUnits ){
            application.log(0,"Projectile update Access: Unit");
		    query.setDocumentType("Unit");
            documents = application.performQuery(query);

            for ( int i=0; i < documents.getDocumentCount(); i++) {
                application.log(0,"unit ("
                           +( i+1)+"/"+documents.getDocumentCount());
	            Unit.createRights(documents.getDocument(i));
    	    }
    	}
	    if ( checkEmployees ){
            application.log(0,"Projectile update Access: Employee");
	    	query.setDocumentType("Employee");
            documents = application.performQuery(query);
            for ( int i=0; i < documents.getDocumentCount(); i++) {
                application.log(0,"employee ("
                           +( i+1)+"/"+documents.getDocumentCount());
	            Employee.createRights(documents.getDocument(i));
    	    }
    	}
	    if ( checkWorkingTimes ){
            application.log(0,"Projectile update Access: WorkingTime");
        	query.setDocumentType("WorkingTime");
            documents = application.performQuery(query);
            for ( int i=0; i < documents.getDocumentCount(); i++) {
                application.log(0,"working time ("
                           +( i+1)+"/"+documents.getDocumentCount());
	            WorkingTime.createRights(documents.getDocument(i),true);
    	    }
    	}
	    if ( checkTimeTracker ){
            application.log(0,"Projectile update Access: TimeTracking");
	        // Time-tracking rights are built by TimeTracking from this instance, not from one
	        // queried document per loop.
	        TimeTracking.createRights(this);
    	}
	    if ( checkProjects ){
            application.log(0,"Projectile update Access: Project");
	    	query.setDocumentType("Project");
            documents = application.performQuery(query);

            for ( int i=0; i < documents.getDocumentCount(); i++) {
                application.log(0,"project ("
                           +( i+1)+"/"+documents.getDocumentCount());
	            createProject(documents.getDocument(i)).createRights();
    	    }
    	}
	    if ( checkBudgets ){
            application.log(0,"Projectile update Access: Budget");
	    	query.setDocumentType("Budget");
            documents = application.performQuery(query);

            for ( int i=0; i < documents.getDocumentCount(); i++) {
                application.log(0,"budget ("
                           +( i+1)+"/"+documents.getDocumentCount());
            	new Budget(documents.getDocument(i)).createRights();
    	    }

            // BudgetLimit documents are processed only when the application has a BudgetLimit
            // template.
            if ( application.hasTemplate("BudgetLimit") ) {
                application.log(0,"Projectile update Access: BudgetLimit");
                query.setDocumentType("BudgetLimit");
                documents = application.performQuery(query);

                for ( int i=0; i < documents.getDocumentCount(); i++) {
                    application.log(0,"budget ("
                                    +( i+1)+"/"+documents.getDocumentCount());
	                new BudgetLimit(documents.getDocument(i)).createRights();
                }
            }
    	}
	    if ( checkJobs ){
            application.log(0,"Projectile update Access: Job");
    		query.setDocumentType("Job");
            documents = application.performQuery(query);

            for ( int i=0; i < documents.getDocumentCount(); i++) {
                application.log(0,"job ("
                        +( i+1)+"/"+documents.getDocumentCount());
	            new Job(documents.getDocument(i)).createRights();
    	    }
    	}
    	if ( checkStates )
			{
        application.log(0,"Projectile update Access: State");
    		query.setDocumentType("State");
        documents = application.performQuery(query);

        for ( int i=0; i < documents.getDocumentCount(); i++) {
            application.log(0,"state ("
                + (i+1)+"/"+documents.getDocumentCount());
	        new State(documents.getDocument(i)).createRights();
        }
    	}
    	if ( checkMilestones )
			{
        application.log(0,"Projectile update Access: Milestone");
    		query.setDocumentType("Milestone");
        documents = application.performQuery(query);

        for ( int i=0; i < documents.getDocumentCount(); i++) {
            application.log(0,"milestone ("
                + (i+1)+"/"+documents.getDocumentCount());
	        new Milestone(documents.getDocument(i)).createRights();
        }
    	}
    	if ( checkProjectTimings )
			{
        application.log(0,"Projectile update Access: ProjectTiming");
    		query.setDocumentType("ProjectTiming");
        documents = application.performQuery(query);

        for ( int i=0; i < documents.getDocumentCount(); i++) {
            application.log(0,"projectTiming ("
                + (i+1)+"/"+documents.getDocumentCount());
	        new ProjectTiming(documents.getDocument(i)).createRights();
        }
    	}
    	if ( checkDeadLines )
			{
        application.log(0,"Projectile update Access: Deadline");
    		query.setDocumentType("Deadline");
        documents = application.performQuery(query);

        for ( int i=0; i < documents.getDocumentCount(); i++) {
            application.log(0,"deadLine ("
                + (i+1)+"/"+documents.getDocumentCount());
	        new Deadline(documents.getDocument(i)).createRights();
        }
    	}
    	if ( checkEmployeeContracts )
			{
        application.log(0,"Projectile update Access: EmployeeContract");
    		query.setDocumentType("EmployeeContract");
        documents = application.performQuery(query);

        for ( int i=0; i < documents.getDocumentCount(); i++) {
            application.log(0,"employeeContract ("
                + (i+1)+"/"+documents.getDocumentCount());
	        EmployeeContract.createRights(documents.getDocument(i));
        }
    	}
    	if ( checkEmployeeTimeAccountChanges )
			{
        application.log(0,"Projectile update Access: EmployeeTimeAccountChange");
    		query.setDocumentType("EmployeeTimeAccountChange");
        documents = application.performQuery(query);

        for ( int i=0; i < documents.getDocumentCount(); i++) {
            application.log(0,"employeeTimeAccountChange ("
                + (i+1)+"/"+documents.getDocumentCount());
	        EmployeeTimeAccountChange.createRights(documents.getDocument(i));
        }
    	}

        application.log(0,"Projectile update Access: done");
        } finally {
		application.getCurrentDatastore().activateActions(true);
        }
    }

	public void assureGroup ( String groupName ) throws DatastoreException {

        AccessManager accessManager = application.getAccessManager();

        boolean changesMade = false;

        Group group = null;

        // A lookup failure is swallowed and treated like a missing group, so createGroup is tried;
        // a failure in createGroup itself propagates to the caller.
        try {
            group = accessManager.getGroupByName(groupName);
        }
        catch ( DatastoreException ex )
        {
		};

        if ( group == null ) {
            accessManager.createGroup(groupName );
		}
	}

    public boolean updateAccessGroup
        (String name, Collection members, Collection groups) throws DatastoreException {

	    // Makes the named group contain exactly the users in members and the groups in groups,
	    // creating the group if needed, and saves only when something changed. Returns true after
	    // a save, and false when nothing changed or when project-group updates are switched off.
	    if ( !updateProjectGroups ) return false;

        AccessManager accessManager = application.getAccessManager();

        boolean changesMade = false;

        Group group = null;

        try
        {
        	group = accessManager.getGroupByName(name);
        }
        catch ( DatastoreException ex)
        {
		};

		// A failed lookup counts as a missing group. The group is then created and read back, and
		// the creation alone counts as a change, so the new group is saved.
		if (group == null)
        {
	        accessManager.createGroup(name);
    	    group = accessManager.getGroupByName(name);
			changesMade = true;
		}

        // remove all users not in members list

        Vector users = group.getUsers(false);
        for (int i=0;i<users.size();i++)
        {
        	User user = (User) users.get(i);
        	// A null user entry is a broken link. It is logged, with an additional exception
        	// logged at debug level 3 or higher, and it is left in the group.
        	if (user==null)
        	{
				application.log(1,application.getCaption("Error","Group contains broken link:")+name);
				if ( application.debug() >= 3 )
					application.log(
						new DataNotFoundException
						(
							group.getDocument(),
							new LocalizedString("Error","Group '$0' contains broken link",name)
						)
	    	 		);
			}
			else if (!members.contains(new Value (user.getName())))
            {
	            group.removeUser(user);
    	        changesMade = true;
    	    }
        }

        // add all users in members list

        for (int i=0;i<members.size();i++)
        {
            // Members are matched by user name. A name with no access user is logged and skipped,
            // and addUser returning false means the user was already in the group.
            User user = accessManager.getUserByName(members.get(i).stringValue());

            if (user!=null)
            {
	            if (group.addUser(user))
                {
                	changesMade = true;
            	}
	    	}
	    	else
		    	{
				application.log(1,
		    		"Unable to add User '"+members.get(i).stringValue()+"' to Group '"+name+"': User does not exist");
				if ( application.debug() >= 3 )
					application.log(
						new DataNotFoundException
						(
							group.getDocument(),
							new LocalizedString("Error","Unable to add user '$0' to group '$1': user does not exist",members.get(i).stringValue(),name)
						)
			 		);
      		}
        }

        // remove all groups not in groups list

        Vector currentGroups = group.getGroups(false);
        for (int i=0;i<currentGroups.size();i++)
        {
            Group subGroup = (Group) currentGroups.get(i);
            // Subgroups are matched by name against groups. Names with no existing group are
            // logged in the loop below, and addGroup returning false counts as no change.
            if (!groups.contains(new Value (subGroup.getName())))
            {
	            group.removeGroup(subGroup);
    	        changesMade = true;
    	    }
        }

        // add all groups in groups list

        for (int i=0;i<groups.size();i++)
        {
            Group subGroup = accessManager.getGroupByName(groups.get(i).stringValue());

            if (subGroup==null)
            {
				application.log(1,
	            	"Group not found: "+groups.get(i).stringValue()+" when trying to add to "+name);
				if ( application.debug() >= 3 )
					application.log(
						new ApplicationException
						(
							new LocalizedString("Error","Group not found '$0' when trying to add to '$1'",groups.get(i).stringValue(),name)
						)
			 		);
			}
            else if (group.addGroup(subGroup))
            {
                changesMade = true;
            }
        }

        if (changesMade)
        {
	        accessManager.save(group);
		    return true;
        }

		return false;
    }

    public void addGroupToGroup(String groupToAdd, String group) throws DatastoreException {

        AccessManager accessManager = application.getAccessManager();

        Group rightsGroup = accessManager.getGroupByName(group);

        Group rightsGroupToAdd = accessManager.getGroupByName(groupToAdd);

        // The group is saved only when addGroup reports a change; removeGroupFromGroup below works
        // the same way with removeGroup.
        if (rightsGroup.addGroup(rightsGroupToAdd)){
            accessManager.save(rightsGroup);
		}
    }

    public void removeGroupFromGroup(String groupToRemove, String group) throws DatastoreException {

        AccessManager accessManager = application.getAccessManager();

        Group rightsGroup = accessManager.getGroupByName(group);

        Group rightsGroupToRemove = accessManager.getGroupByName(groupToRemove);

        if (rightsGroup.removeGroup(rightsGroupToRemove)){
            accessManager.save(rightsGroup);
		}
    }

    public int[] getAccessIDs (Document document) throws DatastoreException {

        // Returns {manager group id, member group id}. The result is {0, 0} for a null document or
        // any type other than Project, Unit and Employee, and a slot is 0 when its group does not
        // exist.
        int[] access = new int[2];
        access[0] = 0;
        access[1] = 0;

		if ( document == null ) return access;

        // Get Group Relatives/Friends from default GroupName

        if (document.getType().equals("Project")) {
			Project project = new Project (document);
			access[0] = getGroupIdByName(project.getProjectManagerGroupName());
			access[1] = getGroupIdByName(project.getProjectTeamGroupName());
        }
        else if (document.getType().equals("Unit")) {
			DocumentLink link = document.createDocumentLink();
			access[0] = getGroupIdByName(Unit.getManagerGroupName(link));
			access[1] = getGroupIdByName(Unit.getMemberGroupName(link));
        }
        else if (document.getType().equals("Employee")) {
			DocumentLink link = document.createDocumentLink();
			access[0] = getGroupIdByName(Employee.getUnitManagersGroupName(link));
			access[1] = getGroupIdByName(Employee.getUnitMembersGroupName(link));
        }

 		return access;
	}

    protected int getGroupIdByName (String name) throws DatastoreException
    {
        AccessManager accessManager = application.getAccessManager();

        try
        {
        	// A missing group or a datastore error yields id 0 instead of an exception. The
        	// missing case logs a warning, plus an exception at debug level 3 or higher.
        	Group group = accessManager.getGroupByName(name);
        	if (group == null)
        	{
	            application.log(1,"Warning: Group "+name+" does not exist!");
				if ( application.debug() >= 3 )
					application.log(
						new ApplicationException
						(
							new LocalizedString("Error","Group '$0' does not exist!",name)
						)
			 		);
				return 0;
			}

        	return group.getId();
        }
        catch ( DatastoreException ex)
        {
            ExceptionHandler.handle(ex);
		};

		return 0;
    }

    public void removeGroup (String groupName) throws DatastoreException
    {
        AccessManager accessManager = application.getAccessManager();
        accessManager.deleteGroup(groupName);
    }

    public void setGroups
    	(Document document, String relative, String friend)
    	throws
    		DatastoreException,
    		ApplicationException

    {
    	// Reloads the document before reading its rights, so the new relatives and friends ids are
    	// applied on top of the stored rights. Unknown group names give id 0.
    	document.reload(); // just in case ;-)

    	AccessManager accessManager = application.getAccessManager();

        AccessFormat accessFormat = accessManager.getRights(document,true);

        accessFormat.relatives = getGroupIdByName (relative);
        accessFormat.friends = getGroupIdByName (friend);

        document.setAccess(accessFormat);

        // The datastore's action state is saved, actions are switched off for this save, and the
        // earlier state is restored afterwards. An exception from the save skips that restore.
        boolean actions = document.getDatastore().actionsActivated(); // save state

        document.getDatastore().activateActions(false);
        document.save(true); // works locally ;-) and we do not allow action effects burdening the datastore
        document.getDatastore().activateActions(actions); // restore state
    }

	public boolean trackWorktime () {
        // Reads OptionWorkTime from the System document, so it needs loadSystem to have run.
        return systemDocument.booleanValue("OptionWorkTime");
    }

    public boolean occupationChartInTimeTracker ()
    {
        Document config = getCustomization("TimeTracker");

		// Defaults to true; only an explicit false Button_NewChart in the TimeTracker
		// customization turns the chart off.
		if ( config != null &&
			config.hasValue("Button_NewChart") &&
			!config.booleanValue("Button_NewChart") )
			return false;

		return true;
	}

	//##########################################################################
	// ### GROUP RELATED METHODS
	//##########################################################################

    public Collection getUserGroups () {

        AccessManager accessManager = application.getAccessManager();

        return accessManager.getAllGroupNames();
    }

    public Collection getEmployeesOfUserGroup (String groupName) throws DatastoreException {

        AccessManager accessManager = application.getAccessManager();

        // An unknown group gives a new empty collection; otherwise the Users collection of the
        // group document is returned.
        Group group = accessManager.getGroupByName(groupName);

        if ( group == null ) {
            return new Collection(application);
        }
        else
        {
        	return group.getDocument().collectionValue("Users");
        }
    }

	/**
 	 * Load all customization documents.
 	 */

  protected void loadCustomization () {

        // Reads every document in the Config datastore without access control. Documents of type
        // Datastore and System are skipped, and for any other type the last document read wins.
        Datastore configDS = application.getDatastore("Config");

        Query q = new Query ();

        q.setAccessControl      (false);
        q.setSpecialProperty    ("SQL_LoadAll", new Value(true));
        CollectionDocument allConfig = configDS.query(q);

        customizationValues = new Hashtable ();

        for (int i=0;i<allConfig.getDocumentCount();i++) {
            Document document = allConfig.getDocument(i);
            if ( document.getType().equals("Datastore") ) continue;
            if ( document.getType().equals("System") ) continue;
            customizationValues.put ( document.getType(), document );
        }

        applyCustomizations();

  }

	/**
 	 *   Call apply on all registered customizations.
 	 */

    protected void applyCustomizations() {

        // new KHK Module?

        Enumeration customizationNames = customizationValues.keys();
        // Each feature module is built only when its customization has UseFeature true, and it is
        // stored in the application data under the same key. Construction errors of all modules
        // except KHK are handled, and that feature is left out. The Projectile customization then
        // sets spareTimeCompensation and useNotesExport when those values exist.
        Document config =  (Document) customizationValues.get ("KHK");

        if (  config != null && config.hasValue("UseFeature") &&
        	      config.booleanValue("UseFeature") == true
            )
		{
            KHK khk = new KHK(config);
            application.putData ("KHK",khk);
        }

        config =  (Document) customizationValues.get ("Easy");

        if (  config != null && config.hasValue("UseFeature") &&
        	      config.booleanValue("UseFeature") == true
            )
		{

            try
            {
            	Easy easy = new Easy(this,config);
            	application.putData ("Easy",easy);	//SINGLETON
            }
            catch ( Exception ex) {
                application.handleException(ex);
            }
        }

        config =  (Document) customizationValues.get ("Aventis");

        if (  config != null && config.hasValue("UseFeature") &&
        	  config.booleanValue("UseFeature") == true
            )
		{
            try {
        	    Aventis aventis = new Aventis(application,config);
            	application.putData ("Aventis",aventis);
            }
            catch ( Exception ex) {
                application.handleException(ex);
            }
        }

        config =  (Document) customizationValues.get ("WebdeImport");

        if ( config != null && config.hasValue("UseFeature") &&
              config.booleanValue("UseFeature") == true
           )
        {
            try {
                WebdeImport webdeImport = new WebdeImport(application,this,config);
                application.putData ("WebdeImport",webdeImport);
            }
            catch ( Exception ex) {
                application.handleException(ex);
            }
        }

        config =  (Document) customizationValues.get ("Projectile");

        if ( config != null ) {
            if ( config.hasValue("SpareTimeCompensation")) {
                  spareTimeCompensation = config.stringValue("SpareTimeCompensation");
            }
            if ( config.hasValue("UseNotesExport")) {
               	useNotesExport = config.booleanValue("UseNotesExport");
            }
        }
    }

    public String getSpareTimeCompensation() {return spareTimeCompensation;}

	/**
	 *	Returns a customization Document (aka Config Document) specified by Name
	 *	of the Document type.
	 */

	public Document getCustomization(String customizationType) {
        // Returns null for an unknown type. Calling it before loadCustomization has run throws a
        // NullPointerException, because the table does not exist yet.
        return (Document) customizationValues.get(customizationType);
    }

	// -----------------------------------------------------------------------------------------

    public View createViewForHTMLCode (String viewName, String html) {

        // Builds a view holding a single component named Label and sets the given HTML on it as
        // raw HTML.
        View view = application.getViewManager().createView ();

        ViewComponent component = new ViewComponent
            (view, (byte) 1, "Label",0, 0, 1, 1);

        view.install(component);

		view.get("Label").setRawHTML(html);

        return view;
    }

    public String getWeekDay (DateTime date) {

        // Field 7 is the java.util.Calendar day of week, from 1 for Sunday through 7 for Saturday.
        // The English name is used as a caption key in the Document category, and getCaption
        // returns the text stored for that key.
        int day = date.get(7); // day of week
        String dayString = "";

        switch (day) {

            case 1: {
                dayString = "Sunday";
                break;
            }
            case 2: {
                dayString = "Monday";
                break;
            }
            case 3: {
                dayString = "Tuesday";
                break;
            }
            case 4: {
                dayString = "Wednesday";
                break;
            }
            case 5: {
                dayString = "Thursday";
                break;
            }
            case 6: {
                dayString = "Friday";
                break;
            }
            case 7: {
                dayString = "Saturday";
                break;
            }
            default: {
                dayString = "unknown day";
            }
        }

		return application.getCaption("Document", dayString);
    }

    public DocumentLink getDefaultOccupation () {

        // The link is resolved once and then cached. The name comes from DefaultOccupation in the
        // Projectile customization, or from the built-in default when that is absent or empty. An
        // Occupation with that name is created if none exists.
        if ( defaultOccupation == null )
        {

            Document config = getCustomization("Projectile");

        	String defaultOccupationName = null;

	 		if ( config != null && config.hasValue("DefaultOccupation") )
        		defaultOccupationName = config.stringValue("DefaultOccupation");

        	if ( defaultOccupationName == null || defaultOccupationName.equals("") )
        		defaultOccupationName = "Allgemeine T\u00e4tigkeit";

	        Query q = new Query ();

    	    q.setDocumentType("Occupation");
        	q.setAccessControl(false);

        	q.addQueryExpression(new QueryExpression("Occupation",(byte) 0,new Value(defaultOccupationName)));

	        CollectionDocument occupations = application.performQuery(q);

    	    if ( occupations.getDocumentCount() == 0 ) {
        	    Document occupation = application.createDocument ("Occupation");

	            occupation.setValue("Occupation",defaultOccupationName);
                occupation.setValue("Description",defaultOccupationName);

    	        try {
        	        occupation.save(true);
            	}
	            catch ( Exception ex ) {
    	            application.handleException(ex);
        	    }

	       		// If saving the new Occupation fails, the error is handled and the link is still
	       		// built from the unsaved document.
	       		defaultOccupation = new DocumentLink(occupation);
        	}
        	else {
    	        defaultOccupation = occupations.getDocumentLink(0);
        	}
        }

        return defaultOccupation;
    }

    public void setActualJobTime (Document job) throws DatastoreException, ApplicationException
    {

        Job.updateWorkflowInformation(job);

    } // END setActualJobTime()

	/**
 	 *  nutzt keine Joins, ersetzt collection query
 	 *  Vorsicht bei Transaktionen werden nicht genutzt!
 	 */

	public CollectionDocument bulkLoad (Query queryBase, List queryPackages )
	{
		CollectionDocument result = new CollectionDocumentImpl(application, "bulkload");

    	// The HashSet of links removes documents returned by more than one package but loses query
    	// order, so the result is re-sorted when the base query has a sorting.
    	HashSet resultSet = new HashSet ();

    	for ( int i = 0; i < queryPackages.size(); i++ )
    	{
        	// Each package runs as a copy of the base query plus that one expression, which leaves
        	// the base query unchanged.
        	Query q = new Query (queryBase);

        	q.add ( (QueryExpression) queryPackages.get(i) );

        	CollectionDocument localResult = application.performQuery(q);

        	for ( int l=0; l<localResult.getDocumentCount(); l++ ) resultSet.add(localResult.getDocumentLink(l));
    	}

    	Iterator resultIterator = resultSet.iterator();
    	while ( resultIterator.hasNext() ) result.addDocumentLink((DocumentLink)resultIterator.next());

		if ( queryBase.getSorting() != null )
			result.sort(queryBase.getSorting());

		return result;
	}

  	// builds OR packages of at most getMaxQueryExpressions() expressions

	public Vector getQueryPackages (String field, String compare, List list )
	{
		// Each list entry becomes one field/compare expression. Example with the default limit of
		// 50: 120 entries give packages of 50, 50 and 20, while 101 entries give 50, 50 and the
		// single remaining expression unwrapped. An empty list gives an empty Vector.
		Vector queryPackages = new Vector();

		Vector actualQueryPackage = new Vector();

		int maxPackageSize = getMaxQueryExpressions();

		int documentID;

		for ( documentID = 0; documentID < list.size(); documentID++ )
		{
			Object object = list.get(documentID);

    	    DocumentLink document = null;

			// An entry that is neither a DocumentLink nor a Document leaves document null, and it
			// still produces an expression.
			if ( object instanceof DocumentLink )
        		document = (DocumentLink) object;
    		else if ( object instanceof Document )
        		document = new DocumentLink((Document) object);

			actualQueryPackage.addElement(Query.exp(field,compare,new Value(document)));

			// A package is closed as soon as it reaches the limit, so no package holds more than
			// getMaxQueryExpressions() expressions.
			if ( actualQueryPackage.size() == maxPackageSize )
			{
				QueryExpression[] expressions = new QueryExpression[maxPackageSize];

				int i;

				for ( i=0; i < maxPackageSize; i++ )
				{
					expressions[i] = (QueryExpression) actualQueryPackage.elementAt(i);
				}

				queryPackages.addElement(new QueryExpression(false,expressions));
				actualQueryPackage = new Vector();
			}
		}

		if ( actualQueryPackage.size() != 0 )
		{
			if ( actualQueryPackage.size() == 1 )
			{
				queryPackages.addElement (actualQueryPackage.elementAt(0));
			}
			else
			{
				int i;

				QueryExpression[] expressions = new QueryExpression[actualQueryPackage.size()];

				for ( i=0; i < actualQueryPackage.size(); i++ )
				{
					expressions[i] = (QueryExpression) actualQueryPackage.elementAt(i);
				}

				queryPackages.addElement(new QueryExpression(false,expressions));
			}
		}

		return queryPackages;
	}


	public Vector getQueryPackagesString (String field, String compare, List strings )
	{
		// Packages strings the same way getQueryPackages packages links. Each entry must be a
		// String; any other type throws ClassCastException.
		Vector queryPackages = new Vector();

		Vector actualQueryPackage = new Vector();

		int maxPackageSize = getMaxQueryExpressions();

		int documentID;

		for ( documentID = 0; documentID < strings.size(); documentID++ )
		{
			String string = (String) strings.get(documentID);

			actualQueryPackage.addElement(Query.exp(field,compare,new Value(string)));

			if ( actualQueryPackage.size() == maxPackageSize )
			{
				QueryExpression[] expressions = new QueryExpression[maxPackageSize];

				int i;

				for ( i=0; i < maxPackageSize; i++ )
				{
					expressions[i] = (QueryExpression) actualQueryPackage.elementAt(i);
				}

				queryPackages.addElement(new QueryExpression(false,expressions));
				actualQueryPackage = new Vector();
			}
		}

		if ( actualQueryPackage.size() != 0 )
		{
			if ( actualQueryPackage.size() == 1 )
			{
				queryPackages.addElement (actualQueryPackage.elementAt(0));
			}
			else
			{
				int i;

				QueryExpression[] expressions = new QueryExpression[actualQueryPackage.size()];

				for ( i=0; i < actualQueryPackage.size(); i++ )
				{
					expressions[i] = (QueryExpression) actualQueryPackage.elementAt(i);
				}

				queryPackages.addElement(new QueryExpression(false,expressions));
			}
		}

		return queryPackages;
	}



/**
 * get the time that a person has been working at a specific job from a given date range.
 * In case begin or end is null, the null time will be the lowest time and (0) that can be represented.
 */
	public Double getJobTime(Hashtable jobTimes, DocumentLink job, DateTime begin, DateTime end)
	{
		// Reads jobTimes['Actual'][begin][end][job], returning null when the table, the range or
		// the job entry is missing. A null begin or end is looked up under the DateTime built from
		// -1L, the same key setJobTime uses.
		if ( jobTimes == null ) return null;

		Hashtable actual = (Hashtable) jobTimes.get("Actual");

		if ( actual == null ) return null;

      DateTime a = null;

      if ( begin == null )
         a = new DateTime(-1L);
      else
         a = begin;

      Hashtable beginTable = (Hashtable) actual.get(a);

      if ( beginTable == null ) return null;

      DateTime b = null;

      if ( end == null )
         b = new DateTime(-1L);
      else
         b = end;

      Hashtable endTable = (Hashtable) beginTable.get(b);

      if ( endTable == null ) return null;

      return ((Double) endTable.get(job));
	}


/**
 * Define the worktime a person has been working on a specific job in a specific date range.
 * In case begin or end is null, the null time will be the lowest time and (0) that can be represented.
 */
	public void setJobTime(Hashtable jobTimes, DocumentLink job, DateTime begin, DateTime end, double time)
	{
		// Creates any missing level of the Actual table and overwrites an earlier value for the
		// job in that range. A null jobTimes does nothing.
		if ( jobTimes == null ) return;

		Hashtable actual = (Hashtable) jobTimes.get("Actual");

		if ( actual == null )
		{
			actual = new Hashtable();
			jobTimes.put("Actual", actual);
		}

      DateTime a = null;

      if ( begin == null )
         a = new DateTime(-1L);
      else
         a = begin;

      Hashtable beginTable = (Hashtable) actual.get(a);

      if ( beginTable == null )
      {
         beginTable = new Hashtable();
         actual.put(a, beginTable);
      }

      DateTime b = null;

      if ( end == null )
         b = new DateTime(-1L);
      else
         b = end;

      Hashtable endTable = (Hashtable) beginTable.get(b);

      if ( endTable == null )
      {
         endTable = new Hashtable();
         beginTable.put(b, endTable);
      }

      endTable.put(job, new Double(time));
   }


   /**
    * Adds time to the pending calculation of a job in a specific date range.
    * The result is transferred by applyJobTimes.
    */
   public void addJobTime(Hashtable jobTimes, String job, DateTime begin, DateTime end, double time)
   {
		// Pending sums live under 'Calculation', keyed by begin, end and the job key string.
		// Example: adding 2.5 and then 1.5 for the same job and range stores 4.0.
		if ( jobTimes == null ) return;

		Hashtable calculation = (Hashtable) jobTimes.get("Calculation");

		if ( calculation == null )
		{
			calculation = new Hashtable();
			jobTimes.put("Calculation", calculation);
		}

      DateTime a = null;

      if ( begin == null )
         a = new DateTime(-1L);
      else
         a = begin;

      Hashtable beginTable = (Hashtable) calculation.get(a);

      if ( beginTable == null )
      {
         beginTable = new Hashtable();
         calculation.put(a, beginTable);
      }

      DateTime b = null;

      if ( end == null )
         b = new DateTime(-1L);
      else
         b = end;

      Hashtable endTable = (Hashtable) beginTable.get(b);

      if ( endTable == null )
      {
         endTable = new Hashtable();
         beginTable.put(b, endTable);
      }

	  Double calc = ((Double) endTable.get(job));

		if ( calc == null )
			endTable.put(job, new Double(time));
		else
			endTable.put(job, new Double(time + calc.doubleValue()));
   }


   /**
    * calls setJobTime for each pending calculation and removes the calculation table.
    */
   public void applyJobTimes(Hashtable jobTimes, DateTime begin, DateTime end)
   {
		// Each job key string becomes a link to a Job in the Default datastore and is written into
		// Actual through setJobTime, replacing the previous actual value. Afterwards the whole
		// Calculation table is removed, including sums pending for other ranges.
		if ( jobTimes == null ) return;

		Hashtable calculation = (Hashtable) jobTimes.get("Calculation");

		if ( calculation == null ) return;

      DateTime a = null;

      if ( begin == null )
         a = new DateTime(-1L);
      else
         a = begin;

      Hashtable beginTable = (Hashtable) calculation.get(a);

      if ( beginTable == null ) return;

      DateTime b = null;

      if ( end == null )
         b = new DateTime(-1L);
      else
         b = end;

      Hashtable endTable = (Hashtable) beginTable.get(b);

      if ( endTable == null ) return;

      Enumeration jobs = endTable.keys();

      while ( jobs.hasMoreElements() )
      {
			String jobKey = (String)jobs.nextElement();

	      DocumentLink jobLink = new DocumentLink(".", "Default", "Job", new Value(jobKey));

			setJobTime(jobTimes, jobLink, begin, end, ((Double)endTable.get(jobKey)).doubleValue());
		}

		jobTimes.remove("Calculation");
   }


   /**
    * updates the duration of working times to the working time defined by the
    * employees calendar.
    */
   public void updateWorkingTimes()
   {
   	// Recomputes Duration for the WorkingTime documents that pass the Mode filter, using the
   	// employee's estimated working time on the document's Date. A document is saved only when its
   	// Duration differs, and a failure on one document is logged while the loop goes on.
   	if (!application.getTemplate("WorkingTime").hasValue("Mode")) return; // abbruch

         Query q =  new Query();
         q.setAccessControl(false);
            q.setDocumentType("WorkingTime");
            q.setSpecialProperty("SQL_LoadAll", new Value(true));
      q.add(Query.exp("Mode","!=", new Value(0)));
      q.add(Query.exp("Mode","!=", new Value((byte)1)));
            CollectionDocument workingTimes = null;
            workingTimes = application.performQuery(q);

      for ( int i=0; i<workingTimes.getDocumentCount(); i++)
      {
      	Document wt = workingTimes.getDocument(i);

         DocumentLink employeeLink = wt.documentLinkValue("Employee");
         employeeLink.setAccessControl(false);

            try {
            	Document employee = application.getDocument(employeeLink); // get the employee for this worktime document

            	double time = new Employee(employee).getEstimatedWorkingTime(wt.dateTimeValue("Date")); // get the estimated worktime for the employee

                  // The day counts as half a working day when the employee calendar's isHoliday
                  // returns 1 for that date.
                  boolean halfWorkingDay = new Employee(employee).getCalendar().isHoliday(wt.dateTimeValue("Date")) == 1 ? true : false;

               // Mode 1: on a half working day the full estimate is kept; on other days the
               // estimate is halved. Example: an estimate of 8 hours on a normal day gives 4.
               if (wt.intValue("Mode") == 1)
               {
	              	if ( halfWorkingDay )
	            	{
	            		if (wt.doubleValue("Duration") != time)
		             	{
								application.log("Updated "+wt.getDisplayName()+": duration changed from "+wt.doubleValue("Duration")+" to "+time);
			                     wt.setValue("Duration", time);
			                     wt.save(true);
                        }
				    }
				    else
				    {
	            		time = time/2;
	           		    if ( wt.doubleValue("Duration") != time )
		             	{
								application.log("Updated "+wt.getDisplayName()+": duration changed from "+wt.doubleValue("Duration")+" to "+time);
			                     wt.setValue("Duration", time); // nutzen der EIGENEN workingtime time möglicherweise != duration
			                     wt.save(true);
                        }
    	        	}
      	        }
          	    else
		          if ( halfWorkingDay )
    	          {
	    	        // Other modes: on a half working day the estimate is doubled, so 4 becomes 8;
	    	        // on other days the estimate is used as it is.
	    	        time = time*2;
	            	if ( wt.doubleValue("Duration") != time )
		          	{
				  			application.log("Updated "+wt.getDisplayName()+": duration changed from "+wt.doubleValue("Duration")+" to "+time);

 	   			        	  wt.setValue("Duration", time); // nutzen der EIGENEN workingtime time möglicherweise != duration
			               wt.save(true);
          	       }
            	}
            	else
            	if ( wt.doubleValue("Duration") != time )
          	  	{
			  			application.log("Updated "+wt.getDisplayName()+": duration changed from "+wt.doubleValue("Duration")+" to "+time);

 	   			   	  wt.setValue("Duration", time); // nutzen der EIGENEN workingtime time möglicherweise != duration
					   wt.save(true);
	               }
			}
    	    catch ( Exception ex) {
            	application.log(ex);
            }
        }
    }

    public int unitManagersProjectAccess()
    {
    	// Maps the UnitManagersProjectAccess setting, ignoring case: TEAMACCESS gives 1,
    	// MANAGERACCESS gives 2, and any other value or no setting gives 0.
    	Document config = getCustomization("Projectile");

        if ( config != null && config.hasValue("UnitManagersProjectAccess") )
        {
       		String mode = config.stringValue("UnitManagersProjectAccess");
            if ( mode == null ) return 0;

            if ( mode.toUpperCase().equals("TEAMACCESS") ) return 1;
			else if ( mode.toUpperCase().equals("MANAGERACCESS") ) return 2;
		}

		return 0;
	}

	/**
 	 * Creates a NotesView in the given view
 	 */

	public void createNotesView ( View view ) throws ApplicationException {
		new NotesView(application,view);
	}

	public void showNewNoteView ( Document document, String onInsert_actionEvent, String description ){
		new NoteView(document,onInsert_actionEvent,description);
	}

    public void createNoteView ( View view ){
        new NoteView(view);
    }

    public byte getFlatProjectAccess()
    {
        return flatProjectAccess;
    }

    // period and the set fields are java.util.Calendar field numbers
    static public Vector createPeriodIntervals(DateTime begin, DateTime end, int period, int factor)
    {
		// Splits begin..end into consecutive periods whose inner boundaries are aligned to
		// calendar units. Example with MONTH (2) and factor 1, begin on the 15th of a month and
		// end on the 10th three months later: the intervals are the 15th to the last day of that
		// month, the next two whole months, and the 1st to the 10th of the final month.
		Vector periodIntervals = new Vector();

        DateTime actual = new DateTime(begin);
        // Boundaries are computed from midnight of begin's day, so every computed period edge
        // falls at 00:00.
        actual.set(11,0); // hour of day
        actual.set(12,0); // minute
        actual.set(13,0); // second
        actual.set(14,0); // millisecond

		// advance the first date by one period

		actual.add(period,factor);

		// Week: after advancing, the day of week is set to Monday (2), which moves the date within
		// the calendar's current week.
		if ( period == 3 ) // week
		{
			actual.set(7,2); // monday
		}

		if ( period == 2 && factor == 1 ) // month
		{
			actual.set(5,1);
		}

		// Quarter: months are 0-based, so October to December map to 9, and the boundary becomes
		// the first day of the quarter reached. Example: begin in February plus three months is
		// May (4), which becomes the 1st of April (3).
		if ( period == 2 && factor == 3 ) // 3 month ...
		{
        	int month = actual.get(2);
	        int sixMonth = 0;

        	if ( month >= 9 )
        	{
        	   sixMonth = 9;
        	}
        	else if ( month >= 6 )
        	{
        	   sixMonth = 6;
        	}
        	else if ( month >= 3 )
        	{
        	   sixMonth = 3;
        	}
  	      actual.set(5,1);
        	actual.set(2,sixMonth);
        }

		// Half year: the boundary becomes the 1st of January or the 1st of July, whichever half
		// the advanced date falls in.
		if ( period == 2 && factor == 6 ) // 6 month
		{
 	        int month = actual.get(2);
        	int sixMonth = 0;

        	if ( month >= 6 ) // 2nd. half
        	{
	           sixMonth = 6;
        	}

  	        actual.set(5,1);
        	actual.set(2,sixMonth);
        }

        // Year: the boundary becomes the 1st of January of the advanced year.
        if ( period == 1 ) // year
        {
	        actual.set(5,1);
    	    actual.set(2,0);
    	}

     	// If the aligned boundary is not after begin, one more period is added, so the first
     	// interval ends after begin.
     	if ( actual.compare(begin) != 1 ) actual.add(period,factor);

        // If the first boundary is at or after end, the whole range becomes a single interval from
        // begin to end.
        if ( actual.compare(end) != -1 )
        {
			periodIntervals.add
			(
				new TimePeriod
				(
					new DateTime(begin),
					new DateTime(end)
    		    )
            );

			return periodIntervals;
		}

		// Each interval except the last ends at midnight on the day before the next boundary, by
		// adding -1 to DAY_OF_YEAR.
		DateTime periodEnd = new DateTime(actual);
  		periodEnd.add(6,-1);

		periodIntervals.add
		(
			new TimePeriod
			(
				new DateTime(begin),
		        periodEnd
			)
		);

  		// The final interval runs from the last boundary to end itself, even when end falls
  		// exactly on a boundary.
  		while ( actual.compare(end) < 0 )
  		{
			DateTime last = new DateTime(actual);

        	actual.add(period,factor);

			if ( actual.compare(end) < 0 )
			{
				periodEnd = new DateTime(actual);
		  		periodEnd.add(6,-1);

				periodIntervals.add
				(
					new TimePeriod
					(
						new DateTime(last),
			        	periodEnd
 					)
				);
			}
			else
			{
				periodIntervals.add
				(
					new TimePeriod
					(
						new DateTime(last),
						new DateTime(end)
    		    	)
            	);
			}
  		}

  		return periodIntervals;
	}

	public boolean getRequireChartParameter()
	{
		return requireChartParameter;
	}

	public void setRequireChartParameter(boolean requireChartParameter)
	{
		this.requireChartParameter = requireChartParameter;
	}

	public static boolean getLoadCharts()
	{
		return loadCharts;
	}

	public static void setLoadCharts(boolean loadCharts)
	{
		Projectile.loadCharts = loadCharts;
	}

	private void autoUpdate() throws ApplicationException, DatastoreException
	{
		// Skips every migration step when the server's checkTables property is set to true.
		if (
			Server.getServer().hasServerProperty("com.infodesire.sql.checkTables") &&
			Server.getServer().getServerProperty("com.infodesire.sql.checkTables").booleanValue()
		)
		{
			return; // do nothing
		}

		// Needs a Projectile customization. Without one, the resulting NullPointerException ends
		// autoUpdate and loadAll only logs it.
		Document config = getCustomization("Projectile");

		// A configuration without Version gets a hidden Version of 1, saved with datastore actions
		// off when they were on, so all steps from 2 upward then run.
		if (!config.hasValue("Version"))
		{
			try
			{
				config.addValue("Version", new Value(1), false);
				config.setProperty("Version", "Enabled", new Value(false));
			}
			catch (DuplicateValueException ex)
			{
				// should not occur here, earlier value has been tested upon
			}

			if (config.getDatastore().actionsActivated())
			{
				config.getDatastore().activateActions(false);
				config.save(true);
				config.getDatastore().activateActions(true);
			}
			else
			{
				config.save(true);
			}
		}

		// The steps are cumulative: a stored version v runs every block whose threshold exceeds v,
		// in ascending order. For example, version 9 runs steps 10, 11, 12 and 13. A version above
		// currentVersion runs no step but is still rewritten to currentVersion at the end.
		int version = config.intValue("Version");
		if (version != currentVersion)
		{
			application.log(application+" Projectile.autoUpdate system version="+version+" current version="+currentVersion);
		}

		// Step 2 refreshes each employee's rights user without the force flag, unlike
		// updateAccess.
		if (version < 2)
		{
			// 2

			application.log(application+" Projectile.autoUpdate up to 2");

			Query query = Query.create(false,"Employee");

			CollectionDocument employees = application.perform(query);

			for (int i = 0; i < employees.getDocumentCount(); i++)
			{
				Employee.updateRightsUser(employees.getDocument(i), false);
			}
		}

		// Step 3 sets each selected project's top project to the root reached by following parent
		// projects. Actions are off around every save, and a failed save is logged while the loop
		// continues.
		if (version < 3)
		{
			// 3

			application.log(application+" Projectile.autoUpdate up to 3");

 	       // The factory is constructed for the Default datastore before
 	       // DocumentEntityFactory.create is used below.
 	       new DocumentEntityFactory(application.getDatastore("Default"));

 	       Query query = Query.create(false,"Project");

 	       query.add(Query.exp("TopProject","=",new Value((byte) 8)));

 	       CollectionDocument fixedProjects = application.perform(query);

 	       for (int i = 0; i < fixedProjects.getDocumentCount(); i++)
 	       {
 	       	   Document projectDocument = fixedProjects.getDocument(i);

 	       	   de.norvovex.pmkernel.Project project = (de.norvovex.pmkernel.Project) DocumentEntityFactory.create(projectDocument);

 	       	   de.norvovex.pmkernel.Project currentProject = project;

 	       	   while (currentProject.getParentProject()!=null)
 	       	   {
					currentProject = currentProject.getParentProject();
				}

				application.getDatastore("Default").activateActions(false);

				project.setTopProject(currentProject);

				try
				{
					project.save();
				}
				catch (BaseException ex)
				{
					application.log(ex);
				}

				application.getDatastore("Default").activateActions(true);

 	       }

		   // Jobs that have a process number but no process id get one. The first job of each
		   // process number draws a new id by autoNumber, and later jobs with the same number
		   // reuse it from the map.
		   Map processIdsByProcessNumbers = new HashMap();

 	       query = Query.create(false,"Job");

 	       query.add(Query.exp("ProcessNumber","!=",new Value((byte) 0)));
 	       query.add(Query.exp("ProcessId","=",new Value((byte) 0)));

 	       CollectionDocument fixedJobs = application.perform(query);

 	       for (int i = 0; i < fixedJobs.getDocumentCount(); i++)
 	       {
 	       	   Document jobDocument = fixedJobs.getDocument(i);

 	       	   de.norvovex.pmkernel.Job job = (de.norvovex.pmkernel.Job) DocumentEntityFactory.create(jobDocument);

				application.getDatastore("Default").activateActions(false);

				try
				{
 	       	   		String processId = (String) processIdsByProcessNumbers.get(job.getProcessNumber());

	 	       	   	if (processId == null)
 	       	   		{
 	       	   			jobDocument.autoNumber("ProcessId");
 	       	   			processIdsByProcessNumbers.put(job.getProcessNumber(),job.getProcessId());
 	       	   		}
 	       	   		else
 	       	   		{
 	       	   			job.setProcessId(processId);
			   		}

					job.save();
			   	}
				catch (Exception ex)
				{
					application.log(ex);
				}

				application.getDatastore("Default").activateActions(true);

 	       }
		}

		// Step 4 copies AutoReleaseForTT into AutomatedReleaseForTimeTracker when it is set, or
		// else fills a null AutomatedReleaseForTimeTracker with true. It saves every job with
		// actions off in both the Default datastore and its template datastore.
		if (version < 4)
		{
			// 4

			application.log(application+" Projectile.autoUpdate up to 4");

            application.getDatastore("Default").activateActions(false);
            application.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(false);

			Query jobQuery = new Query();
			jobQuery.setAccessControl(false);
			jobQuery.setDocumentType("Job");

			CollectionDocument allJobs = application.performQuery(jobQuery);

			for (int i = 0; i < allJobs.getDocumentCount(); i++)
			{
        		Document jobDoc = allJobs.getDocument(i);

        		if (jobDoc.hasValue("AutoReleaseForTT") && !jobDoc.getValue("AutoReleaseForTT").isNull())
        		{
					jobDoc.setValue("AutomatedReleaseForTimeTracker", jobDoc.getValue("AutoReleaseForTT"));
        		}
        		else if (jobDoc.getValue("AutomatedReleaseForTimeTracker").isNull())
        		{
        			jobDoc.setValue("AutomatedReleaseForTimeTracker", true);
        		}

				jobDoc.save(true);
			}

            application.getDatastore("Default").activateActions(true);
            application.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(true);
		}

		// Step 5 runs only when the Job template has Successors and the Milestone template has
		// Predecessors. For each ProjectTiming, JobB is appended to the Successors of a Job A, and
		// JobA is appended to the Predecessors of a Milestone B. Access errors are ignored without
		// notice and datastore errors are logged.
		if (version < 5)
		{
			// 5

			application.log(application+" Projectile.autoUpdate up to 5");

            application.getDatastore("Default").activateActions(false);
            application.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(false);

            Document jobTemplate = application.getTemplate("Job");
            Document milestoneTemplate = application.getTemplate("Milestone");

            if (jobTemplate.hasValue("Successors") && milestoneTemplate.hasValue("Predecessors"))
            {
	         	Query query = new Query();
               	query.setDocumentType("ProjectTiming");
    	        query.setAccessControl(false);

            	CollectionDocument result = application.performQuery(query);

            	for (int i = 0; i < result.getDocumentCount(); i++)
            	{
            		Document projectTimingDoc = result.getDocument(i);

            		DocumentLink linkA = projectTimingDoc.documentLinkValue("JobA");
            		linkA.setAccessControl(false);

            		DocumentLink linkB = projectTimingDoc.documentLinkValue("JobB");
            		linkB.setAccessControl(false);

            		if (linkA.getType().equals("Job"))
            		{
	            		Document jobA = null;
                    	try
            			{
							jobA = application.getDocument(linkA);
            			}
            			catch (AccessException ex)
            			{
            			}
						catch (DatastoreException ex)
						{
							application.log(ex);
						}

						if (jobA != null)
						{
	            			jobA.collectionValue("Successors").add(new Value(linkB), (byte) 1);
							try
							{
								jobA.save(true);
							}
							catch (DatastoreException ex)
							{
								application.log(ex);
							}
	            		}
            		}

            		if (linkB.getType().equals("Milestone"))
            		{
	            		Document msB = null;
    	                try
            			{
							msB = application.getDocument(linkB);
            			}
            			catch (AccessException ex)
            			{
            			}
						catch (DatastoreException ex)
						{
							application.log(ex);
						}

						if (msB != null)
						{
							msB.collectionValue("Predecessors").add(new Value(linkA), (byte) 1);
							try
							{
								msB.save(true);
							}
							catch (DatastoreException ex)
							{
								application.log(ex);
							}
	            		}
            		}
            	}
            }

             application.getDatastore("Default").activateActions(true);
             application.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(true);
		}

		// Step 6 resets jobs whose State equals 2 to State 0.
		if (version < 6)
		{
			// 6

			application.log(application+" Projectile.autoUpdate up to 6");

            application.getDatastore("Default").activateActions(false);
            application.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(false);

         	Query query = new Query();
           	query.setDocumentType("Job");
			query.add(Query.exp("State", "=",new Value((byte)2)));
 	        query.setAccessControl(false);

        	CollectionDocument result = application.performQuery(query);

        	for(int i = 0; i<result.getDocumentCount(); i++)
        	{
        		Document jobDoc = result.getDocument(i);
            	jobDoc.setValue("State", (double)0);

            	try
            	{
            		jobDoc.save(true);
            	}
            	catch (DatastoreException ex)
            	{
            		application.log(ex);
            	}
            }
            application.getDatastore("Default").activateActions(true);
            application.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(true);
		}

		// Step 7 fills AmountNet for matching credit notes from the linked invoice's tax as net =
		// gross * 100 / (100 + TaxAmount), rounded to 6 places; Amount 119 with TaxAmount 19 gives
		// 100. Credit notes without an invoice, or whose invoice has no tax, are left unchanged,
		// and an unreadable tax document counts as 0 percent.
		if (version < 7)
		{
			// 7

			application.log(application+" Projectile.autoUpdate up to 7");

            application.getDatastore("Default").activateActions(false);
            application.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(false);

         	Query query = new Query();
           	query.setDocumentType("CreditNote");
			query.add(Query.exp("AmountNet", "=",new Value((byte)2)));
 	        query.setAccessControl(false);

        	CollectionDocument result = application.performQuery(query);

        	DocumentLink invLink;

        	for(int i = 0; i<result.getDocumentCount(); i++)
        	{
        		Document creditDoc = result.getDocument(i);
        		Document invoiceHeaderDoc = null;

            	if (!creditDoc.getValue("Invoice").isNull())
            	{
	            	invLink = creditDoc.documentLinkValue("Invoice");
    	        	invLink.setAccessControl(false);
					try
					{
						invoiceHeaderDoc = application.getDocument(invLink);
					}
					catch (AccessException ex)
					{
					}
					catch (DatastoreException ex)
					{
						application.log(ex);
					}

					if (invoiceHeaderDoc != null && !invoiceHeaderDoc.getValue("ValueAddedTax").isNull())
					{
						creditDoc.setValue("ValueAddedTax", invoiceHeaderDoc.getValue("ValueAddedTax"));
						double vatAmount = 0.0;
						DocumentLink vatLink = invoiceHeaderDoc.documentLinkValue("ValueAddedTax");
						vatLink.setAccessControl(false);
						try
						{
							Document vatDocument = application.getDocument(vatLink);
							if (vatDocument!=null)
							{
								vatAmount = vatDocument.doubleValue("TaxAmount");
							}
						}
						catch (AccessException ex)
						{
						}
						catch (DatastoreException ex)
						{
							application.log(ex);
						}
						double gros = creditDoc.doubleValue("Amount");
						Value value = new Value((gros * 100) / (100 + vatAmount));
						value.round(6);
						creditDoc.setValue("AmountNet",value);
						try
						{
							creditDoc.save(true);
						}
						catch (DatastoreException ex)
						{
							application.log(ex);
						}
					}
				}
        	}
            application.getDatastore("Default").activateActions(true);
            application.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(true);
		}

		// Step 8 marks every Projektkosten root and all of its subcosts as BelongsToDrive,
		// BelongsToReceipt and BelongsToTravel, so the three subset collections built in loadAll
		// start out holding every subcost.
		if (version < 8)
		{
			// 8

			application.log(application+" Projectile.autoUpdate up to 8");

            application.getDatastore("Default").activateActions(false);
            application.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(false);

			Query query = new Query ();
    		query.setDocumentType("Cost");
 	        query.setAccessControl(false);

			CollectionDocument allCost = application.performQuery (query);

			for (int i=0;i<allCost.getDocumentCount();i++)
			{
				de.norvovex.project.Cost thisCost = new de.norvovex.project.Cost( allCost.getDocument(i));
				if (allCost.getDocument(i).stringValue("Cost").equals("Projektkosten"))
	    		{
					Document allCostDoc = null;
					allCostDoc = allCost.getDocument(i);

					Collection projectCosts = thisCost.getSubcosts(false, true); // sub total costs
					projectCosts.sort ();

					for (int subIndex=0; subIndex < projectCosts.size(); subIndex++)
					{
                    	Document subCostDoc = null;
                    	try
                    	{
	                    	subCostDoc = application.getDocument (projectCosts.get(subIndex).documentLinkValue());
        	            	subCostDoc.setValue("BelongsToDrive", new Value(true));
     	                	subCostDoc.setValue("BelongsToReceipt", new Value(true));
      	             		subCostDoc.setValue("BelongsToTravel", new Value(true));
      	             		subCostDoc.save(true);
	                    }
	                    catch (AccessException ex)
	                    {
	                    	application.log(ex);
	                    }
	                    catch (DatastoreException ex)
	                    {
	                    	application.log(ex);
	                    }
		            }

	                allCostDoc.setValue("BelongsToDrive", new Value(true));
	                allCostDoc.setValue("BelongsToReceipt", new Value(true));
	                allCostDoc.setValue("BelongsToTravel", new Value(true));
	                try
	                {
						allCostDoc.save(true);
	                }
	                catch (DatastoreException ex)
	                {
	                  	application.log(ex);
	                }
				}
			}
            application.getDatastore("Default").activateActions(true);
            application.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(true);
		}

		// Step 9 stamps the current time into LastActivityChange of every project where that field
		// is null.
		if (version < 9)
		{
			// 9

			application.log(application+" Projectile.autoUpdate up to 9");

            application.getDatastore("Default").activateActions(false);
            application.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(false);

			Query query = new Query();
			query.setDocumentType("Project");
			query.setAccessControl(false);

			CollectionDocument fillProjects = application.performQuery(query);
			DateTime now = application.now();
			for (int i=0; i < fillProjects.getDocumentCount(); i++)
			{
				Document projectDoc = fillProjects.getDocument(i);
				if (projectDoc.getValue("LastActivityChange").isNull())
				{
					projectDoc.setValue("LastActivityChange", now);
					projectDoc.save(true);
				}
			}

            application.getDatastore("Default").activateActions(true);
            application.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(true);
		}

		// Step 10 runs only when the Ticket template has NameLong, and copies Name into NameLong
		// where NameLong is empty.
		if (version < 10)
		{
			// 10

			application.log(application+" Projectile.autoUpdate up to 10");

            application.getDatastore("Default").activateActions(false);
            application.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(false);

			Document ticketTemplate = null;

			ticketTemplate = application.getTemplate("Ticket");

			if ( ticketTemplate != null && ticketTemplate.hasValue("NameLong") )
			{
 	            Query query = new Query();
           	    query.setDocumentType("Ticket");
               	query.setAccessControl(false);

    	        CollectionDocument result = application.performQuery(query);

        	    for(int i = 0; i<result.getDocumentCount(); i++)
            	{
            		Document ticketDoc = result.getDocument(i);

            		if ( !ticketDoc.getValue("Name").isNull() && ticketDoc.getValue("NameLong").isNull() )
            		{
	            		ticketDoc.setValue("NameLong", ticketDoc.getValue("Name"));
						ticketDoc.save(true);
	            	}
    	        }
			}

            application.getDatastore("Default").activateActions(true);
            application.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(true);
		}

		if (version < 11)
		{
			// 11

			application.log(application+" Projectile.autoUpdate up to 11");

            application.getDatastore("Default").activateActions(false);
            application.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(false);

			Document travelTemplate = null;

			travelTemplate = application.getTemplate("Travel");

			if ( travelTemplate != null && travelTemplate.hasValue("ReimbursementAmount") && travelTemplate.hasValue("TravelAdvanceAmount") )
			{
 	            Query query = new Query();
	           	query.setDocumentType("Travel");
    	        query.setAccessControl(false);

        	    CollectionDocument result = application.performQuery(query);
        	    for(int i = 0; i<result.getDocumentCount(); i++)
            	{
            		Document travelDoc = result.getDocument(i);
					// Step 11 recomputes ReimbursementAmount as Sum minus TravelAdvanceAmount for
					// every Travel. For example, 500 and 200 give 300, and an advance larger than
					// the sum gives a negative amount.
					travelDoc.setValue("ReimbursementAmount", travelDoc.doubleValue("Sum") - travelDoc.doubleValue("TravelAdvanceAmount"));
	               	travelDoc.save(true);
	       	    }
			}

            application.getDatastore("Default").activateActions(true);
            application.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(true);
		}

		// Step 12 stores each project's depth in ProjectLevel when the template has that field: a
		// project without a parent gets 1, its child gets 2 and a grandchild gets 3.
		if (version < 12)
		{
			// 12

			application.log(application+" Projectile.autoUpdate up to 12");

            application.getDatastore("Default").activateActions(false);
            application.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(false);

			Document projectTemplate = null;

			projectTemplate = application.getTemplate("Project");

			if ( projectTemplate != null && projectTemplate.hasValue("ProjectLevel") )
			{
  	            Query query = new Query();
	           	query.setDocumentType("Project");
	           	query.setSpecialProperty("SQL_FieldRequired_1", new Value("Project"));
	           	query.setSpecialProperty("SQL_FieldRequired_2", new Value("ParentProject"));
	           	query.setAccessControl(false);
	           	CollectionDocument allProjects = application.performQuery(query);

				// The parent map holds only projects with a non-null ParentProject, so
				// getProjectHierarchyLevel stops at the first project missing from it.
				Map parentMap = new HashMap();

	           	for (int i = 0; i < allProjects.getDocumentCount(); i++)
	           	{
	           		Document project = allProjects.getDocument(i);

					if ( !project.getValue("ParentProject").isNull() )
					{
						DocumentLink parentLink = project.documentLinkValue("ParentProject");

						parentMap.put(new DocumentLink(project), parentLink);
					}
	           	}

	           	for (int i = 0; i < allProjects.getDocumentCount(); i++)
	           	{
	           		Document project = allProjects.getDocument(i);
	           		DocumentLink projectLink = new DocumentLink(project);

	           		Set loopDetectionSet = new HashSet();

	           		// A new loop-detection set for each project keeps one chain's visited parents
	           		// from affecting the next chain.
	           		int level = this.getProjectHierarchyLevel(1, projectLink, parentMap, loopDetectionSet);

	           		project.setValue("ProjectLevel", level);
    	            project.save(true);
    			}

			}

            application.getDatastore("Default").activateActions(true);
            application.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(true);
		}

		// Step 13 acts only when the TimeTracker customization has UseAssessableTimeInternal but
		// not yet AssessableTimeMode. It hides the old field, adds AssessableTimeMode as a string
		// choice over the AssessableTimeMode collection and saves, then sets the value and saves
		// again, with Config actions off.
		if (version < 13) {
			Document timeTrackerDefault = getCustomization ("TimeTracker");
			if (timeTrackerDefault.hasValue("UseAssessableTimeInternal")) {
				boolean useAssessableTime = timeTrackerDefault.booleanValue("UseAssessableTime");
				boolean useAssessableTimeInternal = timeTrackerDefault.booleanValue("UseAssessableTimeInternal");
				if (!timeTrackerDefault.hasValue("AssessableTimeMode")) {
					application.getDatastore ("Config").activateActions(false);
					// hide the old field
					timeTrackerDefault.setProperty("UseAssessableTimeInternal", "Visible", new Value("0"));
					
					// add new field
					timeTrackerDefault.addValue ("AssessableTimeMode", new Value ((byte) 0), false);
					timeTrackerDefault.setProperty  ("AssessableTimeMode", "Type", new Value ("STRING"));
					timeTrackerDefault.setProperty  ("AssessableTimeMode", "Collection", new Value ("AssessableTimeMode"));
					timeTrackerDefault.setProperty  ("AssessableTimeMode", "Tab", new Value ("Optionen"));
					timeTrackerDefault.setProperty  ("AssessableTimeMode", "CaptionsCategory", new Value ("AssessableTimeMode"));
					timeTrackerDefault.moveField    ("AssessableTimeMode","UseAssessableTime");
					timeTrackerDefault.setNotifyOn(false);
					timeTrackerDefault.save(true);
					
					
					// migrate
					try {
						// Migration rule: NONE when both old flags are false, and ALL when either
						// is true. The EXTERNAL_JOB and EXTERNAL_PROJECT values seeded by
						// setupCollections are not produced here.
						if (!useAssessableTime && !useAssessableTimeInternal) {
							timeTrackerDefault.setValue("AssessableTimeMode", new Value(AssessableTimeMode.forName("NONE").toString()));
						}
						else {
							timeTrackerDefault.setValue("AssessableTimeMode", new Value(AssessableTimeMode.forName("ALL").toString()));
						}
					
					} catch (ClassNotFoundException ex) {
						// shouln't happen since we just entered the right enum value
				
					}
					timeTrackerDefault.save(true);
					application.getDatastore("Config").activateActions(true);
				}

			}
		}
		
		
		// The new version is saved with datastore actions off when they were on, and the previous
		// action state is then restored.
		if (version != currentVersion)
		{
			application.log(application+" Projectile.autoUpdated up to "+currentVersion);

			config.setValue("Version", currentVersion);

			if (config.getDatastore().actionsActivated())
			{
				config.getDatastore().activateActions(false);
				config.save(true);
				config.getDatastore().activateActions(true);
			}
			else
			{
				config.save(true);
			}
			application.log(application+" Projectile.autoUpdate finished");
		}
	}

	public Set getPlannableEmployeeStates()
	{
		return plannableEmployeeStates;
	}

	public void setPlannableEmployeeStates(Set plannableEmployeeStates)
	{
		this.plannableEmployeeStates = plannableEmployeeStates;
	}

	/**
	 * The keys today and now are always present. The user keys are added only when getUser has
	 * already cached an Employee document; otherwise the map has just those two entries.
	 */
	public Map createDefaultInput()
	{
		Map result = new HashMap();
    	result.put ("today",new DateTime().getDateString());
    	result.put ("now",new DateTime().getDateTimeString());
    	if (user != null)
    	{
    	result.put ("user",new DocumentLink(user).toString());
    	result.put ("username",user.stringValue("Employee"));
    	result.put ("userfirstname",user.stringValue("FirstName"));
    	result.put ("userlastname",user.stringValue("Name"));
    	}
		return result;
	}

	public double getAheadThreshold()
	{
		Document projectileConfig = getCustomization("Projectile");

		// The thresholds fall back to 10, 10 and 20 when the value is missing or null. These
		// getters expect a Projectile customization and throw a NullPointerException without one.
		if ( projectileConfig.hasValue("AheadThreshold") && !projectileConfig.getValue("AheadThreshold").isNull() )
		{
			return projectileConfig.doubleValue("AheadThreshold");
		}
		return 10.0;
	}

	public double getOnTimeThreshold()
	{
		Document projectileConfig = getCustomization("Projectile");

		if ( projectileConfig.hasValue("OnTimeThreshold") && !projectileConfig.getValue("OnTimeThreshold").isNull() )
		{
			return projectileConfig.doubleValue("OnTimeThreshold");
		}
		return 10.0;
	}

	public double getDangerThreshold()
	{
		Document projectileConfig = getCustomization("Projectile");

		if ( projectileConfig.hasValue("DangerThreshold") && !projectileConfig.getValue("DangerThreshold").isNull() )
		{
			return projectileConfig.doubleValue("DangerThreshold");
		}
		return 20.0;
	}

	public void setAheadThreshold(double d)
	{	}

	public void setOnTimeThreshold(double d)
	{	}

	public void setDangerThreshold(double d)
	{	}

	private void setupCollections()
	{
	    // Every collection is seeded only while it is empty, so values already present are kept
	    // and constructing another instance adds nothing.
	    CollectionManager collectionManager = application.getCollectionManager();

	    // FlatProjectAccess
	    Collection collection = collectionManager.getCollection("FlatProjectAccess");
	    if (collection.size() == 0)
	    {
	    	collection.add(new Value (0));
	    	collection.add(new Value (1));
	    	collection.add(new Value (2));
		}

		// Duration formats
		collection = collectionManager.getCollection("DurationFormats");
        if (collection.size() == 0)
        {
        	collection.add(Value.create(0));
        	collection.add(Value.create(1));
			collection.add(Value.create(2));
			collection.add(Value.create(3));
		}

        // Progress Calculation
		collection = collectionManager.getCollection("ProgressCalculation");

        if (collection.size() == 0)
        {
    		collection.add(Value.create(0));
    		collection.add(Value.create(1));
		}

		// RightsGroupsTimeTrackerMail
		collection = collectionManager.getCollection("RightsGroupsTimeTrackerMail");

        // The mail-groups list is seeded with links to every Group document in the Rights
        // datastore, read without access control.
        if (collection.size() == 0)
        {
            Query query = new Query();

            query.setDocumentType   ("Group");
            query.setAccessControl  (false);

            CollectionDocument rightsGroups = application.perform(query,"Rights");

			int r;
		    for ( r = 0; r < rightsGroups.getDocumentCount(); r++)
		    {
	    		collection.add(new Value(new DocumentLink(rightsGroups.getDocument(r))));
	    	}
	    }

	    collection = collectionManager.getCollection("AssessableTimeMode");

        if (collection.size() == 0)
        {     	
        	collection.add(Value.create("NONE"));
			collection.add(Value.create("EXTERNAL_JOB"));
			collection.add(Value.create("EXTERNAL_PROJECT"));
			collection.add(Value.create("ALL"));
		}
		
	}

	public  RecalculateCache getRecalculateCache()
	{
		// Keeps one cache per transaction and Projectile instance. The cache is stored in the
		// current transaction under this object and the key RecalculateCache; it is created on
		// first use and returned again by later calls within that transaction.
		Transaction transaction = application.currentTransaction();

		RecalculateCache recalculateCache = (RecalculateCache) transaction.get(this,"RecalculateCache");

		if ( recalculateCache == null )
		{
			recalculateCache = new RecalculateCache();

			transaction.put(this,"RecalculateCache",recalculateCache);
		}

		return recalculateCache;
	}

	protected int getProjectHierarchyLevel(int level, DocumentLink projectLink, Map parentMap, Set loopDetectionSet)
	{
		// Adds one level per parent step until it reaches a project that is not in parentMap; for
		// example, A without a parent gives 1 and B under A gives 2. For a cycle A to B to A
		// starting at A, B and then A enter the set, and reaching B again returns 4 after the
		// circular reference is logged.
		if (!parentMap.containsKey(projectLink))
		{
			return level;
		}
		else
		{
			level = level + 1;

			DocumentLink parentLink = (DocumentLink) parentMap.get(projectLink);

			if (loopDetectionSet.contains(parentLink))
			{
				application.log("######################################################\n\n");
				application.log(application + " A circular reference was detected in project " +
				application.getCaption(parentLink, false) + "\r");
				application.log(application + ". This urgently needs to be removed to avoid infinite loops.\n\n");
				application.log("######################################################\n");
            	return level;
            }

			loopDetectionSet.add(parentLink);

			return getProjectHierarchyLevel(level, parentLink, parentMap, loopDetectionSet);
		}
	}

	// ########################################################################################
	// ### INNER CLASSES
	// ########################################################################################

	class ProjektContext extends AbstractListContext
	{
		/**
		 * List context for projects whose Employees collection contains the current user. The
		 * query is built on each call from the user field, ignores queryId and skips access
		 * control.
		 */
		public ProjektContext ( String documentType )
		{
			super(application, documentType);
		}

        protected Click getClick()
            { return new Click(Click.ACTION_CHANGE_CONTEXT,"myProjects"); }
													  
		protected String getMessage()	{ return ""; }

		protected String getStatusLine () { return ""; }

		protected Vector addStandardQueries ( Vector standardQueries )
		{
			return standardQueries;
		}

		protected Query getQuery(int queryId)
		{
            Query query = new Query ();

            query.setAccessControl  (false);
            query.setDocumentType   ("Project");

            query.setInContext(false);
            query.setSelectOnly(true);

            query.add ( Query.exp ( "Employees",
						Query.EXPRESSION_TYPE_COLLECTION_CONTAINS,
						new Value( new DocumentLink ( user )) ) );

        	// The selection caption comes from the Query_SelectionCaption system property; the
        	// top-project context below uses the same property.
        	query.setString (application.getSystemProperty("Query_SelectionCaption"));

        	return query;
        }
    }

    class TopProjektContext extends AbstractListContext
	{
		/**
		 * List context for projects whose TopProjectManager is the current user. Apart from that
		 * expression, it builds its query the same way as ProjektContext.
		 */
		public TopProjektContext ( String documentType )
		{
			super(application, documentType);
		}

        protected Click getClick()
          { return new Click(Click.ACTION_CHANGE_CONTEXT,"myTopProjects"); }

		protected String getMessage()	{ return ""; }

		protected String getStatusLine () { return ""; }

		protected Vector addStandardQueries ( Vector standardQueries )
		{
			return standardQueries;
		}

		protected Query getQuery(int queryId)
		{
            Query query = new Query ();

            query.setAccessControl  (false);
            query.setDocumentType   ("Project");

            query.setInContext(false);
            query.setSelectOnly(true);

            query.add ( Query.exp ( "TopProjectManager",
						"=",
						new Value( new DocumentLink ( user )) ) );

        	query.setString (application.getSystemProperty("Query_SelectionCaption"));

        	return query;
        }
    }
}
