/*
 * Holds the per-application state of the project management layer and loads it at startup. The
 * constructor calls start, which registers this object under the Projectile type, sets up
 * collections, contexts and the directory service, and looks up the current employee. start then
 * calls loadAll to fill the config, currency, exchange-rate, calendar, tax and system caches, and
 * only after that installs access rules and reads the Projectile customization. Callers read those
 * caches through getters, and setConfig runs loadAll again to rebuild them. The remaining methods
 * are services over the application's datastore and access manager: tax choice, project trees,
 * rights-group synchronisation, queries split into packages, job-time bookkeeping in nested
 * hashtables and splitting a date range into periods. Each loading step catches and logs its own
 * exceptions, so startup carries on past a failing step.
 */
package de.norvovex.projectile;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.AccessManagerImpl;
import com.infodesire.v20.access.Directories;
import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.Group;
import com.infodesire.v20.access.RestrictionManager;
import com.infodesire.v20.access.User;
import com.infodesire.v20.access.model.GeneralAccessRights;
import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.access.password.PasswordManager;
import com.infodesire.v20.access.password.PasswordQuality;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Context;
import com.infodesire.v20.application.ContextManager;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.QueryDefaultInputCreator;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.SymbolicNames;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.application.components.ConfigDatastore;
import com.infodesire.v20.application.components.PicoRepositories;
import com.infodesire.v20.application.components.SeparateApplicationAdapter;
import com.infodesire.v20.build.standard.StandardApplicationBuilder;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.PathStep;
import com.infodesire.v20.datastore.CollectionManager;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.DuplicateKeyException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.document.template.TemplateContainer;
import com.infodesire.v20.document.template.impl.DocumentBasedTemplate;
import com.infodesire.v20.gui.MenuEntry;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.cgi.MiniCalendar;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.view.HtmlComponent;
import com.infodesire.v20.intro.consolidate.ConsolidateViewIntroPlugin;
import com.infodesire.v20.intro.my.PluginRegistry;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.userpref.UserPreferences;
import com.infodesire.v20.util.ClassNotifier;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.workflow.eventlog.EventLogTemplates;
import com.infodesire.v20.workflow.osworkflow.WorkflowRegistry;

import de.norvovex.access.JobOwner;
import de.norvovex.access.UnitAccessManager;
import de.norvovex.access.restrictions.AllRestrictions;
import de.norvovex.accounting.view.AccountingSystemManager;
import de.norvovex.build.StandardProjectileBuilder;
import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.charts.pathsteps.PathStep_Absences;
import de.norvovex.charts.pathsteps.PathStep_Project_Budgets_SubProjectsAlso;
import de.norvovex.charts.pathsteps.PathStep_Project_ConfirmationHeader_TopProjectsAlso;
import de.norvovex.charts.pathsteps.PathStep_Project_InvoiceHeader_TopProjectsAlso;
import de.norvovex.charts.pathsteps.PathStep_Project_Job_SubProjectsAlso;
import de.norvovex.charts.pathsteps.PathStep_Project_OfferHeader_TopProjectsAlso;
import de.norvovex.config.ProjectileSettings;
import de.norvovex.figures.ProjectileFigures;
import de.norvovex.intro.plugins.ProjectileIntroPlugins;
import de.norvovex.modules.KHK.KHK;
import de.norvovex.modules.aventis.Aventis;
import de.norvovex.modules.easy.Easy;
import de.norvovex.pmkernel.StandbyMode;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.util.PortfolioUtils;
import de.norvovex.pmkernel.util.WorkingTimeUtils;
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
import de.norvovex.projectWorkflow.TransitionWorkflows;
import de.norvovex.timedAction.ProjectileTimedActionPlugins;
import de.norvovex.tracking_2.TimeTrackerAction;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.config.TTConfigAdapter;
import de.norvovex.tracking_2.config.TTScriptConfig;
import de.norvovex.tracking_2.config.UpdateTimeTrackerConfigs;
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
import org.picocontainer.defaults.CyclicDependencyException;

/**
 *  Projectile main class.<p>
 *
 *  Holds a lot of objects and some methods that are used each time
 *  Projectile is started, like Config data and calendar data
 */
public class ProjectileImpl implements QueryDefaultInputCreator, Projectile, ApplicationComponent {
    
    
    /**
     * Owning application. Queries, logging, component lookups and access-manager calls all go
     * through it.
     */
    private Application application;
    /**
     * Cached Employee document of the logged-in rights user, filled by getUser. It stays null when
     * no Employee document matches. createDefaultInput and the end of start read this field
     * directly, so they see whatever the last getUser call left in it.
     */
    private Document user;
	/**
	 * The single Config document. loadAll reads it from the first result of a Config query,
	 * overwriting whatever setConfig stored.
	 */
	private Document configDocument;
	/**
	 * Currency linked from the Config's Currency field. If that link cannot be followed, the
	 * failure is logged and the field keeps its earlier value.
	 */
	private Document defaultCurrency;
	/**
	 * Currency linked from the Config's ForeignCurrency field, loaded the same way as
	 * defaultCurrency.
	 */
	private Document secondaryCurrency;
	/**
	 * Last loaded currency whose Currency field reads EURO in any letter case. setCurrency sets
	 * it; nothing in this class resets it.
	 */
	private Document euroCurrency;
    /**
     * System document set by loadSystem or setSystemDocument. trackWorktime reads its
     * OptionWorkTime flag.
     */
    private Document systemDocument;
    /**
     * Currency documents keyed by their PrintConstant value. loadCurrencies rebuilds it from
     * scratch, so when two documents share a PrintConstant only the last one loaded is kept.
     */
    private Hashtable allCurrencies;
    /**
     * Rebuilt by loadExchangeRates. Each rate stored through setExchangeRate also adds its inverse
     * under the swapped currency pair.
     */
    private Hashtable exchangeRates;
    /**
     * ValueAddedTax documents grouped first by Country and then by ValueAddedTax type. Each group
     * is held as a CollectionDocument.
     */
    private Hashtable taxes;
    /**
     * Calendar wrappers keyed by the Filiale value of their document. A later document with the
     * same Filiale replaces an earlier one.
     */
    private Hashtable calendars;           
    /**
     * When false, updateAccessGroup returns false at once and changes no rights group.
     */
    private boolean updateProjectGroups        = true;
    /**
     * Link cached by getDefaultOccupation after its first lookup or creation. It is never cleared,
     * so a changed DefaultOccupation setting only takes effect in a new instance.
     */
    private DocumentLink defaultOccupation;

    /**
	 *  Indicates if user is a proper Projectile user.<br>
	 *  This property is set while user document is being created/loaded/updated
	 */
	private boolean isProjectileUser           = false;

	/**
	 * Upper bound on the comparisons per package in getQueryPackages. It is zero until start sets
	 * it to 50 or to the maxExpressionsPerQuery system property, and start does so only after
	 * loadAll has run.
	 */
	private int maxQueryExpressions;

	/**
	 * start overrides this default from RequireChartParameter of the Projectile customization when
	 * that value exists.
	 */
	private boolean requireChartParameter = true;

    /**
     *  flat project access level, set from the FlatProjectAccess value of the Projectile customization
     */
	private byte flatProjectAccess = 0;
    
    /**
     * Customization documents by name, filled by getCustomization and getKHK. A missing
     * customization is stored as null, which a later get cannot tell apart from an absent entry,
     * so it is looked up again on every call. Entries are never evicted.
     */
    private Map customizationCache = new HashMap();
    private ProjectileSettings settings;
    /**
     * Static and shared by all instances. loadAll loads the default chart path steps only while it
     * is true.
     */
    private static boolean loadCharts;
    
    
    /**
     * String values of the PlannableEmployeesTable collection. It stays null unless start finds
     * that value or a caller sets it.
     */
    private Set plannableEmployeeStates;

	/**
	 * Runs once when the class loads, before any instance exists, so the condition repository and
	 * the chart classes are registered even if no instance is ever built.
	 */
	static
	{
		PicoRepositories.registerRepository("projectileConditions", "de.norvovex.conditions");
	

		// initialize global class instances
		try
		{
			// registerChart is called for every chart class in de.norvovex.charts once this
			// class loads. A failure is logged as fatal, but loadCharts is still set to true.
			ClassNotifier.notifyClasses("de.norvovex.charts",
									 AbstractProjectileChart.class,
									 true,
									 "registerChart",
									 Projectile.class);
		}
		catch ( Exception ex )
		{


			Logger.getLogger("bsm").fatal("Error initializing chart class", ex);
		}
        loadCharts = true;
    }


    
    
    
    /**
     * Stores the collaborators and runs start right away, so a constructed instance has already
     * loaded its caches and registered itself. An unchecked exception thrown by start leaves the
     * constructor with it. The two builder components are fetched from the application first, and
     * the values returned are not kept.
     */
    public ProjectileImpl( Application application,
                           ProjectileSettings settings )
        throws LoginException 
    {    
        this.application = application;
        this.settings = settings;
        
        application.getComponentOfType( StandardApplicationBuilder.class );
        application.getComponentOfType( StandardProjectileBuilder.class );
        
        start();
   }



    


	/**
	 * Adds the unit access rule and, when configured, the job-owner rule to the application's
	 * access rules, then registers all restrictions. start calls it after getUser, so
	 * isProjectileUser already tells the catch block whether to log the full exception or only a
	 * level-1 note.
	 */
	private void installAccessRules( Document projectileConfig )
	{
		try
		{
			UnitAccessManager unitAccessManager = new UnitAccessManager(application);
			application.getAccessRules().add(unitAccessManager);			

            // JobOwnerAccess is read as an int and narrowed to a byte, so values above 127 wrap.
            // Example: 7 stays 7 and is clamped to 5 below, while 200 becomes -56, which is not
            // above zero, so no job-owner rule is added. A missing config, a missing value or zero
            // also adds no rule.
            byte jobOwnerAccess = 0;
            if ( (projectileConfig != null)
            &&   (projectileConfig.hasValue("JobOwnerAccess")) )
                jobOwnerAccess = (byte) projectileConfig.intValue("JobOwnerAccess");
            if ( jobOwnerAccess > 0 )
            {
                if ( jobOwnerAccess > 5 )
                    jobOwnerAccess = 5;
                application.getAccessRules().add
                (
                    new JobOwner(application, jobOwnerAccess)
                );
            }

		}
		catch ( Exception ex )
		{
			// don't stop the login procedure, just log the problem
			if(isProjectileUser)
			{
				application.log(ex);
			}
			else
			{
				application.log(1, "An exception occurred while setting up projectile "+
								"with this user: "+application.getUser()+"."+
								" But since this is no Projectile user, we continue.");
			}
		}

        // Restrictions are registered outside the try, so they are set up even when adding the
        // access rules failed. An exception thrown here is not caught and leaves start.
        RestrictionManager restrictionManager = (RestrictionManager)application.getComponentOfType( RestrictionManager.class );               
        AllRestrictions.registerAll( restrictionManager, settings );
    }


	/**
	 *  Returns the maximum number of query expressions to be
	 *  chained to a single query. This value can be changed by
	 *  setting the system property 
	 *  <pre>com.infodesire.v20.sql.maxExpressionsPerQuery</pre>
	 */
	public int getMaxQueryExpressions()
	{
	    return maxQueryExpressions;
	}
	
	
	/**
	 *  Sets the maximum number of query expressions to use in a query.<br>
	 *  Some databases have a limit on how many query expressions can be used
	 *  on a query. <code>max</code> sets the limit to Projectile
	 */
	public void setMaxQueryExpressions(int max)
	{
		maxQueryExpressions = max;
	}
 

 	/**
 	 *  Returns the application.
 	 *  @return Current Projektkernel <code>Application</code> object 
 	 */
	public Application getApplication()
	{
        return application;
	}


	/**
	 *  Returns the current user this Projektkernel object works for
	 *  @return <code>Employee</code> document code of the current user
	 */
	public Document getUser()
	{
		// the Employee document is found by the name of the current rights user
		if( (user == null)
		||	(!user.stringValue("Employee").equals(application.getUser().getName())) )
		{
			// Access control is off, so the Employee document is found regardless of the rules the
			// current user is under. The user is matched by exact Employee name.
			Query query = new Query();
			query.setDocumentType("Employee");
			query.setAccessControl(false);
			query.add
			(
				Query.exp("Employee", "=", new Value(application.getUser().getName()))
			);
			CollectionDocument employees = application.performQuery(query);
			// When no Employee matches, the cached field is left unchanged, so the method returns
			// the earlier document or null. The LoginException is logged only if the user was
			// flagged as a Projectile user, and that flag is cleared at the same time; later
			// misses log only the level-1 note.
			if(employees.getDocumentCount()==0)
			{
				if(isProjectileUser)
				{
					application.log(new LoginException(application.getCaption("Projectile",
														  "NotAProjectileUser: "+application.getUser())));
					isProjectileUser = false;
				}
				else
				{
					application.log(1, "An exception occurred while setting up projectile "+
									"with this user: "+application.getUser()+"."+
									" But since this is no Projectile user, we continue.");
				}
			}
			else
			{
			    // With several matches the first one wins. Finding one marks the user as a
			    // Projectile user, which changes how later failures are logged here and in
			    // installAccessRules.
			    user = employees.getDocument(0);
				isProjectileUser = true;
			}
		}
    		return user;
	}


	/**
	 *  Returns the <code>Calendar</code> document for the given
	 *  <code>Filiale</code>, indicating holidays, workdays and other 
	 *  national and federal peculiarities
	 */
	public de.norvovex.calendar.Calendar getCalendar(String filiale)
	{
		// A null filiale, or one without a calendar, falls back to another calendar. The keys of
		// calendars are collected into a ValueList that carries a Sorting, and the calendar stored
		// under its first entry is returned. A known filiale returns its table entry directly.
		Object calendar = filiale == null ? null : calendars.get(filiale);
		if(calendar==null)
		{
			ValueList names = new ValueListImpl(application);
			Sorting sorting = new Sorting(application);
			names.sort(sorting);
			
			Enumeration e = calendars.keys();
			while(e.hasMoreElements())
			{
				// A key that cannot be added is left out of the fallback choice, and the exception
				// is ignored.
				try
				{
					names.add
					(
						new Value ( (String)e.nextElement())
					);
				}
				catch(Exception ex) {}
			}
			calendar = calendars.get(names.get(0).stringValue());
		}
	 	return (de.norvovex.calendar.Calendar)calendar;
	}



	/**
	 *  Returns the default (national) currency (something like &quot;EURO&quot;)
	 */
	public Document getDefaultCurrency()
	{
 		return defaultCurrency;
	}



	/**
	 *  Returns the secondary (foreign) currency
	 */
	public Document getSecondaryCurrency()
	{
		return secondaryCurrency;
	}



	/**
	 *  Returns the &quot;Euro&quot; currency document
	 */
	public Document getEuroCurrency()
	{
		return euroCurrency;
	}



	/**
	 *  Returns the <code>Currency</code> document for the given ISO code
	 *  @param currency ISO currency code, such as <code>&quot;EUR&quot;</code>
	 *  @return Matching <code>Document</code> document
	 */
	public Document getCurrency(String currency)
        {
 		// Looks up the PrintConstant key that setCurrency uses. An unknown code returns null.
 		return (Document)allCurrencies.get(currency);
	}



	/**
	 *  Returns the list of currencies that this Projektkernel object
	 *  maintains
 	 *
	 *  @return <code>Vector</code> of Strings with the ISO currency codes
	 */
    public Vector getCurrencies()
    {
 	    // Snapshot of the keys in Hashtable enumeration order, which is not sorted. Later
 	    // setCurrency or removeCurrency calls do not change the returned Vector.
 	    Enumeration currencies = allCurrencies.keys();
	    Vector retV = new Vector();
	    while(currencies.hasMoreElements())
	    {
		    retV.addElement(currencies.nextElement());
	    }
	    return retV;
    }



	/**
	 *  Registers a new currency with Projektkernel
 	 *
	 *  @param currency <code>Currency</code> document to be added
	 */
	public void setCurrency(Document currency)
    {
        // A currency whose PrintConstant is already present replaces the stored document. The euro
        // check uses the Currency field, not the key, so a document named euro in any letter case
        // becomes euroCurrency.
        allCurrencies.put(currency.stringValue("PrintConstant"), currency);
        if(currency.stringValue("Currency").toUpperCase().equals("EURO"))
            euroCurrency = currency;
	}



	/**
	 *  De-registers a currency with Projektkernel
	 */
	public void removeCurrency(String currency)
	{
		// Only the currency table changes. Exchange rates already stored under this code stay in
		// exchangeRates, and euroCurrency is not reset.
		allCurrencies.remove(currency);
	}



	/**
	 *  Returns the &quot;Config&quot; document of Projektkernel
 	 *  @return <code>Document</code> document typed &quot;Config&quot;
	 */
	public Document getConfig()
	{
 		return configDocument;
	}


	/**
	 *  Allows to set a new &quot;config&quot; document
 	 */
	public void setConfig(Document config)
	{
		// The given document is stored, but loadAll starts by re-reading the first Config document
		// from the datastore and overwrites configDocument with it. After this call getConfig
		// returns that stored Config, and all caches have been rebuilt.
		configDocument = config;
		loadAll();
	}


    /**
     *  Retrieves the configuration settings.
     */
    public ProjectileSettings getSettings() {
        return settings;
    }
    
    public boolean useNotesExport() {
        return settings.getUseNotesExport();
    }

    public void setSettings( ProjectileSettings settings )
    { this.settings = settings;  }
        
    

	public Document getSystemDocument()
	{
	        return systemDocument;
	}



	/**
	 * Stores the System document and publishes its InvoicePath as the symbolic name $invoices.
	 * With update set, it also shows or hides four time-account fields of the Employee template
	 * document according to OptionWorkTime, then saves that template. loadSystem passes false, so
	 * startup loading does not rewrite the template.
	 */
	public void setSystemDocument(Document system, boolean update)
	{
		this.systemDocument = system;
		SymbolicNames symbolicNames = (SymbolicNames)application.getComponentOfType( SymbolicNames.class );        
                symbolicNames.put("$invoices", system.stringValue("InvoicePath"));
        
                if(update)
                {
                        DocumentBasedTemplate employeeTemplate = (DocumentBasedTemplate)application.getTemplate("Employee");
                        Document templateDocument = employeeTemplate.getDocument();
                        // A null Employee value on the template document is replaced by an empty
                        // string before the save.
                        if(templateDocument.getValue("Employee").isNull())
                                templateDocument.setValue("Employee", "");
                        if(system.booleanValue("OptionWorkTime"))
                        {
                        	templateDocument.setProperty("Overtime", "Visible", new Value(true));
                        	templateDocument.setProperty("OvertimeTopical", "Visible", new Value(true));
                                templateDocument.setProperty("Holiday", "Visible", new Value(true));
                        	templateDocument.setProperty("HolidayTopical", "Visible", new Value(true));
                        }
                        else
                        {
                		templateDocument.setProperty("Overtime", "Visible", new Value(false));
                        	templateDocument.setProperty("OvertimeTopical", "Visible", new Value(false));
                                templateDocument.setProperty("Holiday", "Visible", new Value(false));
                        	templateDocument.setProperty("HolidayTopical", "Visible", new Value(false));
                        }
                        // Save failures are logged and swallowed; the method returns normally
                        // either way.
                        try
                        {
                                templateDocument.save(true);
                        }
                        catch(DatastoreException ex)
                        {
                                application.log(ex);
                        } 
                        catch ( ApplicationException ex )
                        {
                            application.log( ex );
                        }
                }   
	}



        /**
         * Overload that always updates the Employee template.
         */
        public void setSystemDocument(Document system)
        {
                setSystemDocument(system, true);
        }


	/**
	 *  Returns the internal list of exchange rates
	 *  @return <code>Hashtable</code> keyed by the source currency code, holding
	 *  <code>Hashtable</code>s keyed by the target currency code, which hold
	 *  collections of ExchangeRate documents
	 */
	public Hashtable getExchangeRates()
	{
		return exchangeRates;
	}


	/**
	 *  Adds a new <code>ExchangeRate</code> document to the internal list
	 */
	public void setExchangeRate(Document exchangeRate)
	{
		// The rate's currency links are mapped back to PrintConstant keys by comparing them with
		// the link of each known currency. This only works if currencies are already loaded, which
		// is why loadAll runs loadCurrencies before loadExchangeRates. A rate whose source or
		// target currency is unknown is dropped without a log entry.
		DocumentLink fromCurrencyString = exchangeRate.documentLinkValue("FromCurrency");
		DocumentLink toCurrencyString = exchangeRate.documentLinkValue("ToCurrency");
		
		// try to find a matching ISO currency string
		String from = null;
		String to = null;
		Enumeration currencies = allCurrencies.keys();
		while(currencies.hasMoreElements())
		{
			String key = (String)currencies.nextElement();
			Document currency = getCurrency(key);
			if(new DocumentLink(currency).equals(fromCurrencyString))
			{
				from = key;
				break;
			}
		}
		currencies = allCurrencies.keys();
		while(currencies.hasMoreElements())
		{
			String key = (String)currencies.nextElement();
			Document currency = getCurrency(key);
			if(new DocumentLink(currency).equals(toCurrencyString))
			{
				to = key;
				break;
			}
		}		
		if(from == null || to == null)
			return;

		// insert exchange document into currency list
		Hashtable fromCurrency = (Hashtable)exchangeRates.get(from);
		if(fromCurrency==null)
		{
			fromCurrency = new Hashtable();
			exchangeRates.put(from, fromCurrency);
		}
		CollectionDocument rates = (CollectionDocument)fromCurrency.get(to);
		if(rates==null)
		{
			rates =  new CollectionDocumentImpl(application, ""); 
			fromCurrency.put(to, rates);
		}        
		if(rates.getCollection().contains(new Value(exchangeRate.createDocumentLink())))
			rates.removeDocument(exchangeRate);
		rates.addDocument(exchangeRate);

		// insert reverse rate
		fromCurrency = (Hashtable)exchangeRates.get(to);
		if(fromCurrency==null)
		{
			fromCurrency = new Hashtable();
			exchangeRates.put(to, fromCurrency);
		}
		rates = (CollectionDocument)fromCurrency.get(from);
		if(rates==null)
		{
			rates =  new CollectionDocumentImpl(application, ""); 
			fromCurrency.put(from, rates);
		}    
		Document reverseRate = new DocumentImpl(application);
		reverseRate.cloneFrom(exchangeRate, true, false);
		reverseRate.setValue("FromCurrency", exchangeRate.documentLinkValue("ToCurrency"));
		reverseRate.setValue("ToCurrency", exchangeRate.documentLinkValue("FromCurrency"));
		double factor = exchangeRate.doubleValue("Factor");
		double rate = exchangeRate.doubleValue("Rate");
		
		// invert the rate, with factor 1
		
		reverseRate.getValue("Factor").setValue(1);
		reverseRate.getValue("Rate").setValue(
			1.0 / (rate * factor)
		);
		
		// Unlike the forward rate, an inverse whose link is already present is kept, and the new
		// one is discarded.
		if ( rates.getCollection().contains(new Value(reverseRate.createDocumentLink())) )
			return;
		rates.addDocument(reverseRate);
	}



	/**
	 *  Adds a <code>ValueAddedTax</code> document to the dedicated internal list of taxes
	 */
	public void setTax(Document valueAddedTax)
	{
		// Taxes are bucketed by Country, then by ValueAddedTax type. Each call appends to its
		// bucket without checking for an existing entry.
		String country = valueAddedTax.stringValue("Country");
		Hashtable countryTable = (Hashtable)taxes.get(country);
		if(countryTable==null)
		{
			countryTable = new Hashtable();
			taxes.put(country, countryTable);
		}
		String taxType = valueAddedTax.stringValue("ValueAddedTax");
		CollectionDocument taxList = (CollectionDocument)countryTable.get(taxType);
		if(taxList==null)
		{
			taxList = new CollectionDocumentImpl(application, "");
			countryTable.put(taxType, taxList);
		}
		taxList.addDocument(valueAddedTax);
	}
	

	
	/**
	 *  Returns the appropriate <code>ValueAddedTax</code> document for the given country and date
	 */
    public Document getTax(String country, DateTime date)
    {
        // Passes no reference document, so the highest rate among the candidates wins, unless the
        // Config names a fixed ValueAddedTax.
        return getTax(country, date, (Document) null);
    }


	/**
	 *  Returns the appropriate <code>ValueAddedTax</code> document for the given data
	 */
    public Document getTax
    (
	String country,
	DateTime date,
	Document document
    )
    {
		// A country without any loaded tax raises NullPointerException with a message instead of
		// returning null.
		Hashtable countryTable = (Hashtable)taxes.get(country);
		if(countryTable==null)
			{ throw new NullPointerException("no taxes for "+country+" found"); }
		
		Document config = getConfig();
		Document vatDoc = null;
    	// A ValueAddedTax link on the Config overrides everything below: it is returned for every
    	// date, and the country check above is the only one applied. A DatastoreException while
    	// following the link is logged, an AccessException is ignored, and either way the method
    	// falls through to the date-based choice.
    	if ( (config != null) && (config.hasValue("ValueAddedTax")) && (!config.getValue("ValueAddedTax").isNull()) )
    	{
    		try
    		{
    			vatDoc = config.followLink("ValueAddedTax", false);
    		}
    		catch(DatastoreException ex)
    		{
    		    application.log(ex);
    		}
    		catch(AccessException f)
    		{   ; }
    	}
		
    	
		if(vatDoc!=null)
		    return vatDoc;
		
		// else: determine vat
	    Enumeration keys = countryTable.keys();
	    // This local table hides the taxes field. It holds, for each tax name, the candidate
	    // chosen for the date.
	    Hashtable taxes = new Hashtable();
	    boolean foundOne = false;
	    while(keys.hasMoreElements())
	    {
			String type = (String)keys.nextElement();
			CollectionDocument taxList = (CollectionDocument)countryTable.get(type);
			
			Document tax = null;
			// For each type, the static getTax picks the newest document dated strictly before the
			// date. Types with no such document are skipped.
			tax = getTax(taxList, date);
			if(tax!=null)
			{
		        foundOne = true;
		        DateTime actualDate = tax.dateTimeValue("Date");
		        String name = tax.stringValue("ValueAddedTax");
		        Document newest = (Document)taxes.get(name);
		        if(newest==null)
		        	taxes.put(name, tax);
		        else if(actualDate.compare(newest.dateTimeValue("Date"))==1)
		            	taxes.put(name, tax);
	        }
	    }
	    // If no type has a tax dated before the date, a NullPointerException with an empty message
	    // is thrown.
	    if(!foundOne)
	    	throw new NullPointerException("");
	    
	    keys = taxes.keys();
	    boolean takeHighestTax = true;
	    // The reference document's LowestTax property on its ValueAddedTax field selects the
	    // minimum; without that property the maximum TaxAmount wins. Example: candidates with
	    // TaxAmount 7 and 19 give 19 by default and 7 when LowestTax is true. On equal amounts the
	    // first one enumerated is kept, because both comparisons are strict.
	    if ( (document != null) && (document.hasValue("ValueAddedTax"))
	    &&   (document.getProperty("ValueAddedTax", "LowestTax") != null) )
	    takeHighestTax = !document.getProperty("ValueAddedTax", "LowestTax").booleanValue();
	    
	    if ( takeHighestTax )
	    {
	        Document highestTax = null;
	    	while(keys.hasMoreElements())
	    	{
	    	    String name = (String)keys.nextElement();
 	    	    Document tax = (Document)taxes.get(name);
	    	    if(highestTax==null)
			    	highestTax = tax;
			    else
	    	    	if(highestTax.doubleValue("TaxAmount") < tax.doubleValue("TaxAmount"))
	    	    	    highestTax = tax;
	    	}
	    	return highestTax;
	    }

	    Document lowestTax = null;
	    while(keys.hasMoreElements())
	    {
	        String name = (String)keys.nextElement();
		    Document tax = (Document)taxes.get(name);
		    if(lowestTax==null)
		    	lowestTax = tax;
		    else
		       	if(lowestTax.doubleValue("TaxAmount") > tax.doubleValue("TaxAmount"))
		       	    lowestTax = tax;
	    }
	    return lowestTax;
    }



    
	/**
	 * Unlike the in-memory lookup, this queries the datastore directly without access control. It
	 * matches the exact TaxAmount, accepts a Date equal to the given date, and returns the first
	 * document of the result sorted on Date. It returns null when nothing matches.
	 */
	public Document getTax
	(
	    String country,
	    DateTime date,
	    double vatAmount
	)
	{
	    Document vatDoc = null;
	    			
	    Query query = new Query();
		query.setDocumentType("ValueAddedTax");
		query.setAccessControl(false);
		query.add
		(
			Query.exp("Country", "=", new Value(country))
		);
		query.add
		(
			Query.exp("Date", "<=", new Value(date))
		);
		query.add
		(
			Query.exp("TaxAmount", "=", new Value(vatAmount))
		);
		Sorting sorting = new Sorting(application);
		sorting.sort("Date", false);
		query.setSorting(sorting);
		CollectionDocument vats = application.performQuery(query);

		if ( vats.getDocumentCount() > 0 )
		vatDoc = vats.getDocument(0);	   	
	    return vatDoc;
	}
	
	

	
	
	/**
	 *  Returns the tax of the given list with the latest date before the given date
	 *
	 *  @param allTax Value added taxes of one type
	 *  @param date Date of transaction
	 *  @return Suitable <code>ValueAddedTax</code> document, or null
	 */
	protected static Document getTax
	(
		CollectionDocument allTax,
		DateTime date
	)
	{
		// Example: documents dated in months 1, 4 and 9 and a date in month 6 give the month-4
		// document. A document dated exactly on the given date is excluded, because compare must
		// return -1. An empty list, or one with only later documents, gives null.
		DateTime next = null;
		Document tax = null;
		for(int i=0; i<allTax.getDocumentCount(); i++)
		{
			DateTime actual = allTax.getDocument(i).dateTimeValue("Date");
			if( (actual.compare(date)==-1) //tax is valid before the given date
			&&	((next == null)||(actual.compare(next)==1))) //actual uses newer tax than found before
			{
				next = actual;
				tax = allTax.getDocument(i);
			}
		}
		return tax;
	}
	
        /**
         *   Cares for reloading all documents who are only loaded via constructor
         *   e.g. Currency
         */

	protected void loadAll()
	{     
		// Order matters: the Config and currencies come first because exchange rates resolve their
		// currencies through allCurrencies. Each loader sits in its own try, so a failing step is
		// logged and the rest still run. start and setConfig call this method.
		Server server = Server.getServer();
                
                DirectoryService directoryService = (DirectoryService)application.getComponentOfType( DirectoryService.class );        
                                                
                try
                {
                        Query query = new Query();
                        query.setAccessControl(false);
                        query.setDocumentType("Config");
                        CollectionDocument configs = application.performQuery(query);
                        this.configDocument = configs.getDocument(0);
                
                        DocumentLink currencyLink = configDocument.documentLinkValue("Currency");
                        // Currency links are followed with access control off, so the currencies
                        // load regardless of what the logged-in user may see.
                        currencyLink.setAccessControl(false);
                        try
                        {
                                defaultCurrency = application.getDocument(currencyLink);
                        }
                        catch(AccessException ex)
                        {
                                application.log(ex);
                        }
                        catch(DataNotFoundException ex)
                        {
                                application.log(ex);
                        }
                        currencyLink = configDocument.documentLinkValue("ForeignCurrency");
                        currencyLink.setAccessControl(false);
                        try
                        {
                                secondaryCurrency = application.getDocument(currencyLink);
                        }
                        catch(AccessException ex)
                        {
                                application.log(ex);
                        }
                        catch(DataNotFoundException ex)
                        {       
                                application.log(ex);
                        }
                }
                catch(Exception ex)
                {
                        application.log(ex);
                }
                
                try
                {
                        loadCurrencies();
                }
                catch(Exception ex)
                {
                        application.log(ex);
                }

                try
                {
                        loadExchangeRates();
                }
                catch(Exception ex)
                {
                        application.log(ex);
                }

                try
                {
                        loadCalendars();
                }
                catch(Exception ex)
                {
                        application.log(ex);
                }

                try
                {
                        loadTaxes();
                }
                catch(Exception ex)
                {
                        application.log(ex);
                }

                
                // system document
                application.log(1, "loading system");
    		try
    		{
	    		loadSystem();
    		}
    		catch(Exception ex)
    		{
    			application.log(ex);
    		}
                application.log(1, "done");

                // Chart path steps are read from config/charts/Default.xml in the server
                // configuration, and only while the static loadCharts flag is set.
                if(loadCharts)
    		try
    		{
	    		PathStep.load(application.getServerConfig().fullname("config/charts/Default.xml"));
    		}
    		catch(Exception ex)
    		{
    			application.log(ex);
    		}
    		application.log(1, "charts done");


		/* LOAD COSTS AND KEEP THEIR SUBCOSTS IN MEMORY AS VALUELISTS */

		CollectionManager collectionManager = application.getCollectionManager();


		// Every Cost document is loaded without access control. The top costs recognised by their
		// exact Cost name are published as application data and as named collections; other Cost
		// documents are passed over here.
		try
		{
			Query q = new Query();
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
			q.setAccessControl(false);
			q.setDocumentType("Cost");

			CollectionDocument allCost = application.performQuery(q);
			for ( int i=0; i < allCost.getDocumentCount(); i++ )
			{
				de.norvovex.project.Cost thisCost = new de.norvovex.project.Cost(allCost.getDocument(i));
				if ( allCost.getDocument(i).stringValue("Cost").equals("Projektkosten") )
				{
					application.putData("ProjectCost", allCost.getDocument(i));

					// Handling for Projektkosten:
					ValueList projectCosts = thisCost.getSubcosts(false, true);
					projectCosts.sort();

					ValueList costs = new ValueListImpl(application);
					ValueList costsDrive = new ValueListImpl(application);
					ValueList costsReceipt = new ValueListImpl(application);
					ValueList costsTravel = new ValueListImpl(application);

					for ( int subIndex = 0; subIndex < projectCosts.size(); subIndex++ )
					{
						Document subCostDoc = application.getDocument(projectCosts.get(subIndex).documentLinkValue());
						if ( (subCostDoc.hasValue("BelongsToDrive")) && (subCostDoc.booleanValue("BelongsToDrive")) )
						{
							// Each flagged subcost adds the top cost link and the subcost, and the
							// collection is registered again after every match. A collection is
							// registered only if at least one subcost carries its flag, so
							// otherwise an existing ProjectCostsDrive, ProjectCostsReceipt or
							// ProjectCostsTravel collection is not replaced.
							costsDrive.add(new Value(new DocumentLink(allCost.getDocument(i))), (byte) 1);
							costsDrive.add(new Value(projectCosts.get(subIndex)), (byte) 1);
							collectionManager.setCollection("ProjectCostsDrive", costsDrive);
						}
						if ( (subCostDoc.hasValue("BelongsToReceipt")) && (subCostDoc.booleanValue("BelongsToReceipt")) )
						{
							costsReceipt.add(new Value(new DocumentLink(allCost.getDocument(i))), (byte) 1);
							costsReceipt.add(new Value(projectCosts.get(subIndex)), (byte) 1);
							collectionManager.setCollection("ProjectCostsReceipt", costsReceipt);
						}
						if ( (subCostDoc.hasValue("BelongsToTravel")) && (subCostDoc.booleanValue("BelongsToTravel")) )
						{
							costsTravel.add(new Value(new DocumentLink(allCost.getDocument(i))), (byte) 1);
							costsTravel.add(new Value(projectCosts.get(subIndex)), (byte) 1);
							collectionManager.setCollection("ProjectCostsTravel", costsTravel);
						}
					}

					// ProjectCosts holds the top cost followed by all of its sorted subcosts.
					costs.add(new Value(new DocumentLink(allCost.getDocument(i))), (byte) 1); // Cost itself...
					costs.add(projectCosts, false, (byte) 1); // and its subcosts
					collectionManager.setCollection("ProjectCosts", costs);
				}
				else if ( allCost.getDocument(i).stringValue("Cost").equals("Gemeinkosten") )
				{
					// Gemeinkosten is published as VariousCost data, and VariousCosts holds it
					// followed by its sorted subcosts.
					application.putData("VariousCost", allCost.getDocument(i));

					// Handling for Gemeinkosten:
					ValueList variousCosts = thisCost.getSubcosts(false, true);
					variousCosts.sort();

					ValueList costs = new ValueListImpl(application);
					costs.add(new Value(new DocumentLink(allCost.getDocument(i))), (byte) 1); // VariousCost itself...
					costs.add(variousCosts, false, (byte) 1); // and its subcosts
					collectionManager.setCollection("VariousCosts", costs);
				}
				else if ( allCost.getDocument(i).stringValue("Cost").equals("DirectCosts") )
				{
					application.putData("DirectCosts", allCost.getDocument(i));

					// Handling for Einzelkosten:
					ValueList directCosts = thisCost.getSubcosts(true, true);

					// Here and for PeriodCosts, the list from getSubcosts(true, true) is
					// registered as returned, with no sorting and no extra entry for the top cost.
					collectionManager.setCollection("DirectCosts", directCosts);
				}
				else if ( allCost.getDocument(i).stringValue("Cost").equals("PeriodCosts") )
				{
					application.putData("PeriodCosts", allCost.getDocument(i));

					// Handling for Periodenkosten:
					ValueList periodCosts = thisCost.getSubcosts(true, true);

					collectionManager.setCollection("PeriodCosts", periodCosts);
				}
				else if ( allCost.getDocument(i).stringValue("Cost").equals("Reisekosten") )
				{
					// Reisekosten is stored only as TravelCost data; no collection is built for
					// it.
					application.putData("TravelCost", allCost.getDocument(i));
				}
			}
		}
		catch ( Exception ex )
		{
			application.log (ex); // LOG Exception and continue
		}

		// funding costs are the costs whose name contains the configured prefix
		String prefix = "";
		Document configFunding = getCustomization("Funding");
		if ( (configFunding != null) && (configFunding.hasValue("FoerderKostenPrefix")) )
			prefix = configFunding.stringValue("FoerderKostenPrefix");

		// With no Funding customization, or an empty prefix, FundingCosts is not built, and any
		// earlier collection of that name stays as it was.
		if ( (prefix != null) && (!prefix.equals("")) ) // Stop if no prefix
		{
			try
			{
				Query q = new Query();
				q.setSpecialProperty("SQL_LoadAll", new Value(true));
				q.setAccessControl(false);
				q.setDocumentType("Cost");

				q.addQueryExpression(new QueryExpression("Cost", (byte) 6, new Value(prefix)));

				CollectionDocument costs = application.performQuery(q);
				ValueList fundingCosts = new ValueListImpl(application);

				for ( int i = 0; i < costs.getDocumentCount(); i++ )
				{
					fundingCosts.add(new Value(new DocumentLink(costs.getDocument(i))));
				}

				collectionManager.setCollection("FundingCosts", fundingCosts);
			}
			catch ( Exception ex )
			{
				application.log (ex); // LOG Exception and continue
			}
		}

		try
		{
			// CONFIGURE TIMEDACTIONS
			if ( (server.getData("Projectile") != null) 
			&&   (server.getTimedActionManager().getTimedActions() == null) )
			{
				ProjectileTimedActionPlugins ta = new ProjectileTimedActionPlugins(server, directoryService);
				server.getTimedActionManager().setTimedActions(ta);
				application.log(1, "TimedActions initialized");
			}
		}
		catch ( Exception ex )
		{
			application.log (ex);
		}

		application.log(1, "projectile startup loading complete");
		
		Job.setPlannableEmployeesQuery(application);

		// History recording of the Default datastore is switched off while AutoUpdate runs. The
		// finally block restores its earlier state even when the update throws.
		boolean historyOn = application.getDatastore("Default").getHistoryOn();
		application.getDatastore("Default").setHistoryOn(false);
		
		try {
		    AutoUpdate autoUpdate = new AutoUpdate(application,this);
		    autoUpdate.autoUpdate();		    
		} catch (ApplicationException e) {

		    application.log(e);
		    
		} catch (DatastoreException e) {

		    application.log(e);
		    
		} catch (Exception e) {
		    
		    application.log(e);
		    
		} finally { 
		    application.getDatastore("Default").setHistoryOn(historyOn);
		}
	}


	public void loadCalendars()
	{
	    // The table is replaced before the query runs, so a failing query leaves calendars empty
	    // rather than holding the previous entries.
	    calendars = new Hashtable();
	    Query q = new Query();
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		q.setAccessControl(false);
		q.setDocumentType("Calendar");
        CollectionDocument allCalendars = application.performQuery(q);
		for(int i=0; i<allCalendars.getDocumentCount(); i++)
		{
		    Document calendar = allCalendars.getDocument(i);
	  	    calendars.put(
	  	    	      calendar.stringValue("Filiale"),
	  	    	      new de.norvovex.calendar.Calendar(calendar)
	  	    	    );
		}
	}



        protected void loadCurrencies()
        {
                // Same pattern as the other loaders: the table is replaced, then every Currency
                // document goes through setCurrency, which also picks euroCurrency.
                allCurrencies = new Hashtable();
                Query q = new Query();
                q.setAccessControl(false);
                q.setDocumentType("Currency");
                q.setSpecialProperty("SQL_LoadAll", new Value(true));
                CollectionDocument currencies = application.performQuery(q);
                for(int i=0; i<currencies.getDocumentCount(); i++)
                {
                        Document currency = currencies.getDocument(i);
                        setCurrency(currency);
                }
        }



        protected void loadSystem()
        {
                Query q = new Query();
        	q.setAccessControl(false);
                q.setDocumentType("System");
                // Only the first System document is used. An empty result throws
                // NullPointerException, which loadAll catches and logs. update is false, so the
                // Employee template is left alone while loading.
                CollectionDocument allCalendars = application.performQuery(q);
		if(allCalendars.getDocumentCount()==0)
			throw new NullPointerException("Cannot load System document!");
		setSystemDocument(allCalendars.getDocument(0), false);
        }



	protected void loadExchangeRates()
	{
		// Relies on allCurrencies being filled first; setExchangeRate skips rates whose currencies
		// are unknown at this point.
		exchangeRates = new Hashtable();
		Query q = new Query();
		q.setDocumentType("ExchangeRate");
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		q.setAccessControl(false);
		CollectionDocument allRates = application.performQuery(q);
		for(int i=0; i<allRates.getDocumentCount(); i++)
		{
			Document exchangeRate = allRates.getDocument(i);
			setExchangeRate(exchangeRate);
		}
	}



	protected void loadTaxes()
	{
		// The table is rebuilt from every ValueAddedTax document. The choice by country and date
		// happens later, in getTax.
		taxes = new Hashtable();
		Query q = new Query();
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		q.setAccessControl(false);
		q.setDocumentType("ValueAddedTax");
		CollectionDocument allRates = application.performQuery(q);
		for(int i=0; i<allRates.getDocumentCount(); i++)
		{
			Document valueAddedTax = allRates.getDocument(i);
			setTax(valueAddedTax);
		}
	}



    public int getAmountLicenses() {
        return application.getAccessManager().getAmountLicenses();
    }

    
	public int getAmountTopProjects()
	{
		// Licence count for the TopProjects licence kind, as reported by the access manager.
		return application.getAccessManager().getAmountLicenses("TopProjects");
	}


	/**
	 *  Activates the given user
	 */
	public void enableUser(Document user)
	{
		// The rights user is found through the document's Employee field within the current
		// client. A datastore failure is only logged.
		String userName = user.stringValue("Employee");
		
                AccessManager accessManager = application.getAccessManager();
		String clientId = application.getClientId();
		try
		{
			accessManager.setUserActive(clientId, userName, true);
		}
		catch ( DatastoreException e )
		{
			application.log( e );
		}
	}




	/**
	 *  De-activates the given user.  This marks a field of the rights
	 *  user object as inactive.  Users marked as &quot;inactive&quot; are
	 *  unable to log in to Projektkernel
	 */
	public void disableUser(Document user)
	{
		// Same lookup as enableUser. The user is marked inactive rather than deleted.
		String userName = user.stringValue("Employee");
		

                AccessManager accessManager = application.getAccessManager();
		String clientId = application.getClientId();
		try
		{
			accessManager.setUserActive(clientId, userName, false);
		}
		catch ( DatastoreException e )
		{
			application.log( e );
		}
	}




	/**
	 *  <b>This method destroys user documents and their user counterpart. 
	 *  CAREFUL:</b>  This will probably damage links to the user's old name.
	 *  Call this only for users who never really made anything useful, 
	 *  such as users created for test and development purposes
	 *  using Projektkernel
	 */
	public void removeUser(Document user)
	{
                // Runs three independent steps in order: delete the clipboard, drop the
                // rights-group memberships, delete the rights user. A failure in one step is
                // logged or handed to ExceptionHandler without stopping the next.
                AccessManager accessManager = application.getAccessManager();
		String clientId = application.getClientId();
		String userName = user.stringValue("Employee");
		
		// delete clipboard
		try
		{
		    User accessUser = accessManager.getUserByName(clientId, userName);
	        DocumentLink clipboardLink = accessUser.getClipboard();
	        if(clipboardLink!=null)
	        {
	            clipboardLink.setAccessControl(false);
	            Document clipboard = null;
                // The clipboard is loaded with access control off and removed through delete with
                // the Shredder argument. An exception from that call is logged here; a failure to
                // load the clipboard is caught by the outer block.
                clipboard = application.getDocument(clipboardLink);
	            // delete completely
	            try
	            {
                        clipboard.delete("Shredder");
	            }
	            catch(NullPointerException ex)
	            {
	                application.log(ex);
	            }
	            catch(ApplicationException ex)
	            {
	                application.log(ex);
	            }
	        }
		}
		catch(Exception e)
		{
	        application.log(e);
		}
		
		// remove user from other groups immediately
		try
		{
			Employee.removeRightsGroups(user);
		} 
		catch ( DatastoreException e ) 
		{
			ExceptionHandler.handle( e );
		}
		
		// delete user
		try
		{
			accessManager.deleteUser(clientId, userName);
		}
		catch ( DatastoreException e )
		{
			ExceptionHandler.handle( e );
		}
	}
        	
        
	/**
	 * Returns false for an unknown name or on a DatastoreException. Otherwise the
	 * PasswordManager's result is returned; it receives the current local time and the list in
	 * which password quality problems are collected.
	 */
	public boolean setPassword(String name, String passwd, List<PasswordQuality> passwordProblems)
	{
		AccessManager accessManager  = application.getAccessManager();
		String clientId = application.getClientId();
        PasswordManager passwordManager = (PasswordManager)application.getComponentOfType( PasswordManager.class );        
		try
		{
			User rightUser = accessManager.getUserByName(clientId, name);
			if(rightUser==null)
				return false;
			return passwordManager.setPassword( rightUser,
                                        passwd,
                                        passwordProblems,
                                        application.getLocalTime().now().getTime() );
		}
		catch(DatastoreException ex)
		{
			return false;
		}        
	}
	


	public void setPassword(String name, String passwd, boolean digest)
	{
		AccessManager accessManager = application.getAccessManager();
		// An unknown name sets nothing.
		User rightUser = accessManager.getUserByName(application.getClientId(), name);
		if (rightUser != null)
			accessManager.setPassword(rightUser, passwd, digest);
	}


	/**
	 *  Returns all projects that are 
	 *  <font color="red">NOT</font> a sub project of one of the given projects<br>
	 *  (which means sub projects of all given projects are shrinked to their top projects
	 *  as well.  Projects which are part of a (logical) tree of projects (ie. sub projects, 
	 *  sub sub projects and so on) are condensed to the topmost of these. <br>
	 *  This is quite simple to accomplish, simply loop through the given
	 *  collection and check for each project if it has a parent project, <b>and if
	 *  this parent project is part of the collection</b>.  All projects
	 *  meeting this criterium are being returned.
	 */
	public CollectionDocument getTopProjects(CollectionDocument projects)
	{
		// The result collection is named topProjects and keeps the order of the input.
		CollectionDocument topProjects = new CollectionDocumentImpl(
			application, "topProjects"
		);
		
		// retrieve project links to compare with
		ValueList projectCollection = projects.getCollection();
		
		// loop through projects and check for each if any mother 
		// project is listed in the collection.  If not, add this
		// project to the top projects collection
		for(int i=0; i<projects.getDocumentCount(); i++)
		{
			Document document = null;			
			try
			{
				// Null links and projects that cannot be loaded, read with access control off, are
				// left out of the result. Their links still count as members of the input when
				// other projects are checked.
				DocumentLink link = projects.getDocumentLink(i);
				if(link==null)
					continue;
				link.setAccessControl(false);
				document = application.getDocument(link);				
			}
			catch(AccessException ex)
			{
				application.log(ex);				
				continue;
			}
			catch(DataNotFoundException ex)
			{
				application.log(ex);				
				continue;			
			}
			// Walks up the ParentProject chain. Each ancestor is loaded before its link is checked
			// against the input, so an ancestor that cannot be loaded ends the walk and the
			// project counts as a top project. Example: input {A, C} with C under B and B under A.
			// C's walk checks B, which is absent, then A, which is present, so C is dropped and
			// only A is returned.
			Value parentValue = new Value(document.getValue("ParentProject"));			
			DocumentLink parentLink = null;
			
			Document parent = null;
			boolean haveParent = false;
			
			// check whether we have a parent project
			while(!parentValue.isNull())
			{
				parentLink = parentValue.documentLinkValue();
				parent = null;
				try
				{
					parent = application.getDocument(parentLink);									
				}
				catch(AccessException ex)
				{
					application.log(ex);				
					break;
				}
				catch(DataNotFoundException ex)
				{
					application.log(ex);				
					break;			
				}
				// have we found any known parent project?
				haveParent = projectCollection.contains(parentValue);
				if(haveParent)
				{
					break;
				}
				// update current parent project
				parentValue = new Value(parent.getValue("ParentProject"));
			}
			if(!haveParent)
			{
				topProjects.addDocument(document, (byte)1);
			}
		}
		return topProjects;
	}
	

	
	/**
	 *  Extends the given collection of projects' sub projects
	 *  to the return value
	 */
	public CollectionDocument addSubProjects(CollectionDocument topProjects)
	{		
		// Each input project is followed by the sub projects that Project.getSubprojects(true,
		// false) returns for it.
		CollectionDocument allProjects = new CollectionDocumentImpl(application, "");
		
		for(int i = 0; i< topProjects.getDocumentCount(); i++)
		{
			Document project = topProjects.getDocument(i);
			allProjects.addDocument(project);
			
			// add the subprojects of the project, if any 
			Project projectUtil = createProject(project);
			allProjects.add
			(
				projectUtil.getSubprojects(true, false),
				false,
				(byte)1
			);
		}
		return allProjects;
	}

	
	/**
	 *  Returns all subprojects of the given project
	 *  @param topProject The top project to take
	 *  @param projects If not null, only sub projects also part of this collection
	 *         will appear in the result 
	 */
	public CollectionDocument getSubProjectsFromCollection
	(
	    Document topProject, 
	    CollectionDocument projects
	)
	{				
		Project projectUtil = new Project(topProject);
		CollectionDocument subProjects = projectUtil.getSubprojects(true);
		if(projects!=null)
		{
			subProjects.shrinkTo(projects);
		}
		return subProjects;
	}
        
        
        /**
         *  Creates a project object and returns it
         */
        public Project createProject(Document document)
        {       
                return new Project(document);  
        }

        /**
         *  Creates an Employee object and returns it
         */
        public Employee createEmployee(Document document)
        {
                return new Employee(document);
        }



	/**
	 *  Enables or disables the update of rights groups
	 *  done by {@link #updateAccessGroup(String, ValueList, ValueList)}
	 */
	public void setUpdateGroups(boolean updateProjectGroups)
	{
		this.updateProjectGroups = updateProjectGroups;
	}


	/**
	 *  Updates the access rights of all Projectile default
	 *  documents such as Employees or Projects
	 */
	public void updateAccess()
		throws DuplicateKeyException,
			DatastoreException,
			ApplicationException
	{
	    // Full run over every object kind, starting the user step at the first employee, index 0.
	    updateAccess
        (
		0,
		true,
		true,
		true,
		true,
		true,
		true,
		true,
		true,
		true,
		true,
		true,
		true,
		true
	    );
	}
	
	
 	/**
 	 *  Updates access control for Projectile objects 
 	 *  (the boolean parameters enable the update of different objects):
 	 *   @param checkUsers Index of the first employee whose rights user is updated,
 	 *          set this to -1 to skip all users (employees)
	 */
	public void updateAccess
	(
		int checkUsers,
		boolean checkUnits,
		boolean checkEmployees,
		boolean checkWorkingTimes,
		boolean checkTimeTracker,
		boolean checkProjects,
		boolean checkBudgets,
		boolean checkJobs,
		boolean checkStates,
		boolean checkMilestones,
		boolean checkProjectTimings,
		boolean checkDeadLines,
		boolean checkEmployeeContracts,
		boolean checkEmployeeTimeAccountChanges
	)
    	throws DuplicateKeyException,
	    	   DatastoreException,
	    	   ApplicationException
	{
		application.log(0, "Projectile update Access: start");

		// Datastore actions are off for the whole run. The finally block turns them on again,
		// always to true, whatever their state was before the call.
		this.application.getCurrentDatastore().activateActions(false);
		try {

		CollectionDocument documents = null;
		// One query object is reused, and only its document type changes between steps. Access
		// control is off, so every document of each type is processed.
		Query query = new Query();
		query.setAccessControl(false);
		query.setSpecialProperty("SQL_LoadAll", new Value(true)); // Access-Control is skipped anyhow


		if ( checkUsers != -1 )
		{
			application.log(0, "Projectile update Access: Employee Rights User Documents ");
			query.setDocumentType("Employee");
			documents = application.performQuery(query);
			boolean force = true;
			for(int i=0; i<documents.getDocumentCount(); i++)
			{
				application.log(0, "employee/user (" + (i+1) + "/" + documents.getDocumentCount() + " " + documents.getDocument(i));
				// checkUsers is a resume index. Example: with 10 employees and checkUsers 3, the
				// first three are only logged and employees 4 to 10 get their rights user updated
				// with force set.
				if ( i >= checkUsers )
				{
					Employee.updateRightsUser(documents.getDocument(i), force);
				}
			}
		}

		if ( checkUnits )
		{
			application.log(0, "Projectile update Access: Unit");
			query.setDocumentType("Unit");
			documents = application.performQuery(query);
			for(int i=0; i<documents.getDocumentCount(); i++)
			{
				application.log(0, "unit (" + (i+1) + "/" + documents.getDocumentCount());
				Unit.createRights(documents.getDocument(i));
			}
		}

		if ( checkEmployees )
		{
			application.log(0, "Projectile update Access: Employee");
			query.setDocumentType("Employee");
			documents = application.performQuery(query);
			for(int i=0; i<documents.getDocumentCount(); i++)
			{
				application.log(0, "employee (" + (i+1) + "/" + documents.getDocumentCount());
				Employee.createRights(documents.getDocument(i));

			}
		}

		if ( checkWorkingTimes )
		{
			application.log(0, "Projectile update Access: WorkingTime");
			query.setDocumentType("WorkingTime");
			documents = application.performQuery(query);
			for(int i=0; i<documents.getDocumentCount(); i++)
			{
				application.log(0, "working time (" + (i+1) + "/" + documents.getDocumentCount());
				WorkingTime.createRights(documents.getDocument(i), true);
			}
		}

		if ( checkTimeTracker )
		{
			application.log(0, "Projectile update Access: TimeTracking");

			// TimeTracking rights are created in one call that receives this object, not once per
			// document.
			TimeTracking.createRights(this);
		}

		if ( checkProjects )
		{
			application.log(0, "Projectile update Access: Project");
			query.setDocumentType("Project");
			documents = application.performQuery(query);
			for(int i=0; i<documents.getDocumentCount(); i++)
			{
				application.log(0, "project (" + (i+1) + "/" + documents.getDocumentCount());
				createProject(documents.getDocument(i)).createRights();
			}
		}

		if ( checkBudgets )
		{
			application.log(0, "Projectile update Access: Budget");
			query.setDocumentType("Budget");
			documents = application.performQuery(query);
			for(int i=0; i<documents.getDocumentCount(); i++)
			{
				application.log(0, "budget (" + (i+1) + "/" + documents.getDocumentCount());
				new Budget(documents.getDocument(i)).createRights(true);
			}

			// BudgetLimit rights are rebuilt only when the application has that template, and only
			// as part of the budget step.
			if ( application.hasTemplate("BudgetLimit") )
			{
					application.log(0, "Projectile update Access: BudgetLimit");
					query.setDocumentType("BudgetLimit");
					documents = application.performQuery(query);
					for(int i=0; i<documents.getDocumentCount(); i++)
					{
						application.log(0, "budget (" + (i+1) + "/" + documents.getDocumentCount());
						new BudgetLimit(documents.getDocument(i)).createRights(true);
					}
			}
		}

		if ( checkJobs )
		{
			application.log(0, "Projectile update Access: Job");
			query.setDocumentType("Job");
			documents = application.performQuery(query);
			for(int i=0; i<documents.getDocumentCount(); i++)
			{
				application.log(0, "job (" + (i+1) + "/" + documents.getDocumentCount());
				new Job(documents.getDocument(i)).createRights(true);
			}
		}

		if ( checkStates )
		{
			application.log(0, "Projectile update Access: State");
			query.setDocumentType("State");
			documents = application.performQuery(query);
			for(int i=0; i<documents.getDocumentCount(); i++)
			{
				application.log(0, "state (" + (i+1) + "/" + documents.getDocumentCount());
				new State(documents.getDocument(i)).createRights(true);
			}
		}

		if ( checkMilestones )
		{
			application.log(0, "Projectile update Access: Milestone");
			query.setDocumentType("Milestone");
			documents = application.performQuery(query);
			for(int i=0; i<documents.getDocumentCount(); i++)
			{
				application.log(0, "milestone (" + (i+1) + "/" + documents.getDocumentCount());
				new Milestone(documents.getDocument(i)).createRights(true);
			}
		}

		if ( checkProjectTimings )
		{
			application.log(0, "Projectile update Access: ProjectTiming");
			query.setDocumentType("ProjectTiming");
			documents = application.performQuery(query);
			for(int i=0; i<documents.getDocumentCount(); i++)
			{
				application.log(0, "projectTiming (" + (i+1) + "/" + documents.getDocumentCount());
				new ProjectTiming(documents.getDocument(i)).createRights(true);
			}
		}

		if ( checkDeadLines )
		{
			application.log(0, "Projectile update Access: Deadline");
			query.setDocumentType("Deadline");
			documents = application.performQuery(query);
			for(int i=0; i<documents.getDocumentCount(); i++)
			{
				application.log(0, "deadLine (" + (i+1) + "/" + documents.getDocumentCount());
				new Deadline(documents.getDocument(i)).createRights(true);
			}
		}

		if ( checkEmployeeContracts )
		{
			application.log(0, "Projectile update Access: EmployeeContract");
			query.setDocumentType("EmployeeContract");
			documents = application.performQuery(query);
			for(int i=0; i<documents.getDocumentCount(); i++)
			{
				application.log(0, "employeeContract (" + (i+1) + "/" + documents.getDocumentCount());
				EmployeeContract.createRights(documents.getDocument(i));
			}
		}

		if ( checkEmployeeTimeAccountChanges )
		{
			application.log(0, "Projectile update Access: EmployeeTimeAccountChange");
			query.setDocumentType("EmployeeTimeAccountChange");
			documents = application.performQuery(query);
			for(int i=0; i<documents.getDocumentCount(); i++)
			{
				application.log(0, "employeeTimeAccountChange (" + (i+1) + "/" + documents.getDocumentCount());
				EmployeeTimeAccountChange.createRights(documents.getDocument(i));
			}
		}

		application.log(0, "Projectile update Access: done");

		} finally {
		this.application.getCurrentDatastore().activateActions(true);
		}
	}
	
	

	
	
	/**
	 *  Creates or updates a group in the rights module<br>
	 *  The group is used for all sorts of tasks, such as defining the
	 *  &quot;Projektteam&quot; role of a project.<br>
	 *  If there is already such a group by that name, the 
	 *  group members are overwritten.
	 *
	 *  @param name Name of the group to create/edit
	 *  @param members The group members that theis group will contain: usernames
	 *         in this case
	 *  @param groups The other rights groups that will make up the group
	 *  @return <b>true</b> if the group was created or changed
	 */
	public boolean updateAccessGroup(String name, ValueList members, ValueList groups) 
    	throws DuplicateKeyException,
	    	   DatastoreException,
	    	   ApplicationException
	{
		// Synchronises the named group with the given lists. It creates the group if needed,
		// removes users and subgroups that are not listed, adds listed ones, and calls
		// accessManager.update only when something changed.
		if(!updateProjectGroups)
		{
			return false;
		}
		
                AccessManager accessManager = application.getAccessManager();
		String clientId = application.getClientId();
		boolean changesMade = false;
		
		// get group if there is such an animal
		Group group = accessManager.getGroupByName(clientId, name);
		if(group==null)
		{
			// After creation the group is fetched again by name, because createGroup's result is
			// not used.
			accessManager.createGroup(clientId, name);
			group = accessManager.getGroupByName(clientId, name);
			changesMade = true;
		}
		
		// remove members that are not listed
		Set users = accessManager.getUsers( group, false);
		Iterator userIterator = users.iterator();
		while( userIterator.hasNext() )
		{
			User user = (User) userIterator.next();
			// Null entries in the member set are logged, with a full exception at debug level 3 or
			// above, and left in the group.
			if ( user == null )
			{
				application.log( 1, application.getCaption( "Error", "Group contains broken link:" ) + name);
				if ( application.debug() >= 3 )
				{
					application.log( new DataNotFoundException(
					    new LocalizedString("Error", 
							 "Group '$0' contains broken link", 
							 name
						) 
					));
				}
			}
			else
			{
				// Membership is compared by user name wrapped in a Value, so members must hold
				// name strings.
				if(!members.contains(new Value(user.getName())))
				{
                                	group.removeUser(user);
					changesMade = true;
				}
			}
		}

		// add members that have to be in there
        for ( int memberIndex = 0; memberIndex < members.size(); memberIndex++ )
		{
            User user = accessManager.getUserByName(clientId, members.get(memberIndex).stringValue());
			if( user != null )
            {
				// Only a true result from addUser counts as a change.
				if ( group.addUser(user) )
				{
					changesMade = true;
				}
            }
			else
			{
                // Unknown user names are skipped with a log entry and do not count as a change.
                application.log( 1, "Unable to add User '" + members.get(memberIndex).stringValue() + "' to Group '" + name + "': User does not exist");
				if ( application.debug() >= 3 )
				{
					application.log( new DataNotFoundException(
						new LocalizedString("Error", 
								 "Unable to add user '$0' to group '$1': user does not exist", 
								 members.get(memberIndex).stringValue(),
								 name
						)
					));
				}
			}
		}
		
        Set currentGroups = accessManager.getGroups(group, false);
		Iterator groupIterator = currentGroups.iterator();
		while(groupIterator.hasNext())
		{
			Group subGroup = (Group)groupIterator.next();
			// Subgroups are matched by name the same way. A listed subgroup name that cannot be
			// found is logged and skipped.
			if(!groups.contains(new Value(subGroup.getName())))
			{
				group.removeGroup(subGroup);
				changesMade = true;
			} 
		}

		for(int groupIndex = 0; groupIndex < groups.size(); groupIndex++)
		{
                    Group subGroup = accessManager.getGroupByName(clientId, groups.get(groupIndex).stringValue());
			if(subGroup == null)
            {
				application.log( 1, "Group not found: " + groups.get(groupIndex).stringValue() + " when trying to add to " + name);
				if ( application.debug() >= 3 )
				{
					application.log( new ApplicationException(
						new LocalizedString("Error", 
								 "Group not found '$0' when trying to add to '$1'", 
								 groups.get(groupIndex).stringValue(),
								 name
						)
					));
				}
            }
			else if(group.addGroup(subGroup))
			{
				changesMade = true;
			}
		}
		
		if(changesMade)
		{
            accessManager.update(group);
			return true;
		}
		else
		{
			return false;
		}
	}


    
	public void addGroupToGroup(String  groupToAdd, String group) 
		throws DatastoreException
	{		
        // Both groups are looked up by name in the current client. The enclosing group is written
        // back only when addGroup returns true.
        AccessManager accessManager = application.getAccessManager();
		String clientId = application.getClientId();
        Group rightsGroup = accessManager.getGroupByName(clientId, group);
        Group rightsGroupToAdd = accessManager.getGroupByName(clientId, groupToAdd); 
		if( rightsGroup.addGroup(rightsGroupToAdd) )
            accessManager.update(rightsGroup);
	}
        
        

	public void removeGroupFromGroup(String  groupToRemove, String group) 
		throws DatastoreException
	{		
        // Mirrors addGroupToGroup: the enclosing group is written back only when removeGroup
        // returns true.
        AccessManager accessManager = application.getAccessManager();
        String clientId = application.getClientId();

        Group rightsGroup = accessManager.getGroupByName(clientId, group);
        Group rightsGroupToRemove = accessManager.getGroupByName(clientId, groupToRemove); 
		if( rightsGroup.removeGroup(rightsGroupToRemove) )
            accessManager.update(rightsGroup);
	}
	
	
	
	/**
	 *  Returns the rights group for the given document.  
	 *  Rights groups are maintained for projects, organizational units
	 *  and employees
	 *
	 *  @param document A project/unit/employee document
	 *  @return An array of rights group IDs:<br>
	 *          <ol>
	 *            <li>The first element is the group to be added as 
	 *                &quot;relatives&quot; (project manager, unit managers)
	 *            <li>The second element is the group to be added as 
	 *                &quot;friends&quot; (project staff, unit staff)
	 *          </ol>
	 */
	public Integer[] getAccessIDs(Document document)
	    throws DatastoreException
	{
		// Index 0 holds the relatives group and index 1 the friends group. A null document or any
		// type other than Project, Unit or Employee keeps both at Group.NO_GROUP, and a group name
		// that does not exist gives NO_GROUP in its slot.
		Integer[] access = new Integer[2];
		
		// no rights needed by default
		access[0] = Group.NO_GROUP;
		access[1] = Group.NO_GROUP;
		
		// invalid parameters
		if(document==null)
			return access;
		
		// Project group names come from the Project wrapper, while Unit and Employee names are
		// derived from the document's link.
		if(document.getType().equals("Project"))
		{
		    Project project = new Project(document);
			access[0] = getGroupIdByName(project.getProjectManagerGroupName());
			access[1] = getGroupIdByName(project.getProjectTeamGroupName());
		}
		else if(document.getType().equals("Unit"))
		{
        	DocumentLink link = document.createDocumentLink();
			access[0] = getGroupIdByName(Unit.getManagerGroupName(link));
			access[1] = getGroupIdByName(Unit.getMemberGroupName(link));
		}
		else if(document.getType().equals("Employee"))
		{
        	DocumentLink link = document.createDocumentLink();
			access[0] = getGroupIdByName(Employee.getUnitManagersGroupName(link));
			access[1] = getGroupIdByName(Employee.getUnitMembersGroupName(link));
		}
		return access;
	}
	
	
	protected Integer getGroupIdByName(String name)
	    throws DatastoreException
	{
                AccessManager accessManager = application.getAccessManager();
		String clientId = application.getClientId();
        // A missing group is not an error. A level-1 warning is logged, with a full exception only
        // at debug level 3 or above, and NO_GROUP is returned.
        Group group = accessManager.getGroupByName(clientId, name);
        if(group==null)
        {
        	application.log(1, "Warning: Group " +name+ " does not exist!");
			if ( application.debug() >= 3 )
			{
				application.log( new DataNotFoundException(
				    new LocalizedString("Error", 
						 "Group '$0' does not exist!", 
						 name
					) 
				));
			}
        	return Group.NO_GROUP;
        }
        return group.getId();
	}



	/**
	 *  Creates the rights group unless it exists
	 */
	public void assureGroup(String groupName)
	    throws DatastoreException
	{
        AccessManager accessManager = application.getAccessManager();
		String clientId = application.getClientId();

		// Repeated calls create the group at most once.
		if (accessManager.getGroupByName(clientId, groupName) == null)
			accessManager.createGroup(clientId, groupName);
	}


	public void removeGroup(String groupName)
	    throws DatastoreException
	{
        AccessManager accessManager = application.getAccessManager();
	String clientId = application.getClientId();
		
        accessManager.deleteGroup(clientId, groupName);
	}
        
        
        /**
         *  Sets the relative (superior) and friend (subordinate) rights groups
         *
         *  @param document The document to set access groups for
         *  @param relative The name of the relative rights group
         *  @param friend The name of the friend rights group
         */
		public void setGroups(Document document, String relative, String friend) 
			throws DatastoreException, ApplicationException
		{
			// The document is reloaded first, so both the rights object and the fields saved below
			// start from the stored state.
			document.reload();
			IndividualAccessRights accessRights = AccessManagerImpl.getRights(document, true);
			
			accessRights.setRelatives( getGroupIdByName(relative) );
			accessRights.setFriends( getGroupIdByName(friend) );
			
			// Datastore actions are disabled during the save and then restored to their earlier
			// state, unlike updateAccess, which always turns them back on.
			boolean actions = document.getDatastore().actionsActivated();
			document.getDatastore().activateActions(false);
			try {
				document.save(true);
			} finally {
				document.getDatastore().activateActions(actions);
			}
		}

    	
    	public boolean trackWorktime()
    	{
    		// Reads the System document loaded by loadSystem; until it is loaded the field is
    		// null.
    		return systemDocument.booleanValue("OptionWorkTime");
    	}                


    	public boolean occupationChartInTimeTracker()
    	{
		    // Reads the new-chart button flag from the configuration held by the TTConfigAdapter
		    // component.
		    TTConfigAdapter configAdapter = (TTConfigAdapter)application.getComponentOfType( TTConfigAdapter.class);            
			TimeTracker ttConfig = configAdapter.getConfig();
			
			return ttConfig.getButton_NewChart();
    	}                


	/**
	 *  Returns the names of all rights groups
	 */
	public Collection getUserGroups()
	{
		return application.getAccessManager().getAllGroupNames();
	}


	/**
	 *  Returns the set of users in the given user group
	 *
	 *  @throws DatastoreException
	 */
	public Set getEmployeesOfUserGroup(String groupName)
		throws DatastoreException
	{
                AccessManager accessManager = application.getAccessManager();
		String clientId = application.getClientId();
		
		// An unknown group gives a new empty set rather than null; otherwise whatever
		// Group.getUsers returns is passed back.
		Group group = accessManager.getGroupByName(
			clientId, groupName
		);
		if(group == null)
		{
			return new HashSet();
		}
		return group.getUsers();
	}



    /**
     *  Returns the SpareTimeCompensation value of the Projectile customization, or null
     */
    public String getSpareTimeCompensation()
    {
        Document config = getCustomization("Projectile");
        if ( (config == null) || (!config.hasValue("SpareTimeCompensation")) )
            return null;
        return config.stringValue("SpareTimeCompensation");
    }


    /** Whether the customization of that name is there and its UseFeature is set. */
    private boolean useFeature( String customization )
    {
        Document config = getCustomization( customization );
        return config != null && config.hasValue( "UseFeature" ) && config.booleanValue( "UseFeature" );
    }

    /**
     *  Finds customization by name
     */
    public Document getCustomization (String customization)
    {
        // Customizations are read from the ConfigDatastore component under the Default
        // configuration and cached by name for the life of this object. Changes to a customization
        // document after the first read are therefore not seen.
        Document result = (Document)customizationCache.get(customization);
        if (result == null)
        {
            ConfigDatastore configDatastore = (ConfigDatastore)application.getComponentOfType( ConfigDatastore.class);

            result = configDatastore.getConfigDocument(customization, "Default");

            customizationCache.put( customization, result );

            if ( (result != null) && result.hasValue("UseFeature") && result.booleanValue("UseFeature") )
            {
            }
        }
        return result;
    }
    
    
	/**
	 *  Creates an empty view with only a label showing the given html.  
	 *  This view is typically rendered into an entry of the &quot;Views&quot; menu
	 *
	 *  @param viewName View name
	 *  @param html HTML code to show
	 *  @return Scope <i>user</i> view
	 */
	public View createViewForHTMLCode(String viewName, String html)
	{
		View view = application.getViewManager().createView();
		// The cast on the next line relies on the component created here being an HtmlComponent;
		// otherwise it throws ClassCastException.
		view.createViewComponent((byte)14, "Label", 0, 0, 1, 1);
		((HtmlComponent)view.get("Label")).setRawHTML(html);
		return view;
	}
	
       /**
         *  returns the name of the weekday as part of an date
         */
	public String getWeekDay (DateTime dateTime)
    {
	    // 7: day of week field
	    int day = dateTime.get(java.util.Calendar.DAY_OF_WEEK);
    		// The English day name is only a caption key. The returned text is the Document
    		// caption for it, so a Monday gives the localised caption for Monday. A field value
    		// outside the seven constants gives the caption for unknown day.
    		String dayString = "";
	    switch (day){
	        case java.util.Calendar.SUNDAY:
	            dayString = "Sunday";
	            break;
	        case java.util.Calendar.MONDAY:
	            dayString = "Monday";
	            break;
	        case java.util.Calendar.TUESDAY:
	            dayString = "Tuesday";
	            break;
	        case java.util.Calendar.WEDNESDAY:
	            dayString = "Wednesday";
	            break;
	        case java.util.Calendar.THURSDAY:
	            dayString = "Thursday";
	            break;
	        case java.util.Calendar.FRIDAY:
	            dayString = "Friday";
	            break;
	        case java.util.Calendar.SATURDAY:
	            dayString = "Saturday";
	            break;
	        default:
	            dayString = "unknown day";
	            break;
	    }
	    return application.getCaption("Document", dayString);
    }

	/**
	 *  Returns wether we have offers and invoices or not 
	 */
	public boolean hasOffersAndInvoices ()
	{
	    DocumentTemplate offerTemplate = (DocumentTemplate) application.getTemplate("OfferHeader");
	    DocumentTemplate invoiceTemplate = (DocumentTemplate) application.getTemplate("InvoiceHeader");
	    
	    // A missing OfferHeader or InvoiceHeader template means false. Otherwise the answer is
	    // true as soon as any of the four general access levels, relative or friend on either
	    // template, is non-zero.
	    if ( (offerTemplate == null) || (invoiceTemplate == null) ) {
	        return false;
	    }
	    
	    GeneralAccessRights generalAccessRightsOffer = offerTemplate.getGeneralAccessRights();
	    GeneralAccessRights generalAccessRightsInvoice = invoiceTemplate.getGeneralAccessRights();

	    if ( (generalAccessRightsOffer.getRelativeAccess() == 0) &&
	         (generalAccessRightsOffer.getFriendAccess()   == 0) &&
	         (generalAccessRightsInvoice.getRelativeAccess() == 0) &&
	         (generalAccessRightsInvoice.getFriendAccess()   == 0) )
	         {
	            return false;
	         }
	    else 
	    {
	        return true;
	    }
	}
	
	
	/**
	 *  Returns the standard occupation
	 */
	public DocumentLink getDefaultOccupation()
	{
	    // Computed once and cached. The name comes from DefaultOccupation of the Projectile
	    // customization, with the built-in name used when that value is missing or empty.
	    if (defaultOccupation == null)
	    {
		    Document config = getCustomization("Projectile");
		    
		    String defaultOccupationName = null;
		    if ((config != null) && (config.hasValue("DefaultOccupation")))
		        defaultOccupationName = config.stringValue("DefaultOccupation");
		    if (defaultOccupationName == null || defaultOccupationName.equals(""))
		        defaultOccupationName = "Allgemeine T\u00e4tigkeit";
		        
	        Query q = new Query();
	        q.setDocumentType( "Occupation" );
	        q.setAccessControl( false );
	        q.addQueryExpression( new QueryExpression("Occupation", (byte) 0, new Value( defaultOccupationName )) );
	        
	        CollectionDocument occupations = application.performQuery( q );
	    	// With no match, a new Occupation is created with that name as both Occupation and
	    	// Description. A failed save is only logged, and the link is still built from the new
	    	// document. With several matches the first is used.
	    	if (occupations.getDocumentCount() == 0)
	    	{
				Document occupation = application.createDocument("Occupation");
				occupation.setValue("Occupation", defaultOccupationName);
				occupation.setValue("Description", defaultOccupationName);
				try {
				    occupation.save(true);
				} 
				catch (Exception ex) 
				{
				    application.log( ex );
				}
				defaultOccupation = new DocumentLink( occupation );
	    	} 
	    	else 
	    	{
				defaultOccupation = occupations.getDocumentLink(0);
	    	}
	    }
	    return defaultOccupation;
	}
	

    /**
     *  Updates the workflow information of the given job
     */
    public void setActualJobTime( Document job )
    	throws DatastoreException, ApplicationException
    {
		Job.updateWorkflowInformation(job);
    }




    
    public CollectionDocument bulkLoad( Query queryBase, List queryPackages )
    {
        // Runs one query per package, each a copy of queryBase plus that package's expression,
        // with the base's access-control setting. Links are merged through a HashSet, so a
        // document matched by several packages appears once. HashSet order is arbitrary, so the
        // result is sorted only when queryBase has a sorting; without one the order is
        // unspecified.
        CollectionDocument result = new CollectionDocumentImpl( application, "bulkload" );
        HashSet resultSet = new HashSet();
        
        for (int i=0; i<queryPackages.size(); i++)
        {
            Query q = new Query( queryBase );
            q.add( (QueryExpression) queryPackages.get(i) );
            q.setAccessControl( queryBase.getAccessControl() );
            CollectionDocument localResult = application.performQuery( q );
            for (int l=0; l<localResult.getDocumentCount(); l++)
                resultSet.add( localResult.getDocumentLink(l) );
        }
        // collect the unique links and sort them
        Iterator resultIterator = resultSet.iterator();
        while (resultIterator.hasNext())
            result.addDocumentLink( (DocumentLink) resultIterator.next() );
        if (queryBase.getSorting() != null)
        {
            result.sort( queryBase.getSorting() );
        }
        return result;
    }    
    
    
    /** 
      *  changes a list of documents into a vector of query expressions, each
      *  combining at most getMaxQueryExpressions() comparisons
      */
    public Vector getQueryPackages( final String field,
                                    final String compare,
                                    final List   list )
    {
        Vector queryPackages = new Vector();
        Vector actualQueryPackage = new Vector();
        
        // Example with the limit of 50 and 120 links: two packages of 50 comparisons are built
        // inside the loop, and the 20 left over form a third. If exactly one comparison is left
        // over, it is added as it is, without a wrapping expression.
        int maxPackageSize = getMaxQueryExpressions();
        for (int documentID=0; documentID<list.size(); documentID++)
        {
            Object object = list.get(documentID);
            DocumentLink document = null;
            // Elements may be links or documents; documents are turned into links first.
            if (object instanceof DocumentLink)
                document = (DocumentLink) object;
            else if (object instanceof Document)
                document = new DocumentLink( (Document) object );
            actualQueryPackage.addElement(Query.exp( field, compare, new Value( document )));            
            // Before start has set the limit it is 0. This check then never matches, and all
            // comparisons end up in the one final package.
            if (actualQueryPackage.size() == maxPackageSize)
            {
                // The package is copied into an array and a fresh Vector is started, so each
                // emitted QueryExpression holds only its own comparisons.
                QueryExpression[] expressions = new QueryExpression[ maxPackageSize ];
                for ( int i=0; i<maxPackageSize; i++ )
                    expressions[i] = (QueryExpression) actualQueryPackage.elementAt(i);
                queryPackages.addElement(new QueryExpression( false, expressions ) );
                actualQueryPackage = new Vector();
            }
        }
        if (actualQueryPackage.size() != 0)
        {
            if (actualQueryPackage.size() == 1)
            {
                queryPackages.addElement(actualQueryPackage.elementAt(0));
            }
            else
            {
                QueryExpression[] expressions = new QueryExpression[ actualQueryPackage.size() ];
                for ( int i=0; i<actualQueryPackage.size(); i++ )
                    expressions[i] = (QueryExpression) actualQueryPackage.elementAt(i);
                queryPackages.addElement(new QueryExpression( false, expressions ) );
            }
        }
        return queryPackages;
    }
    
    
    /** 
      *  changes a list of strings into a vector of query expressions, each
      *  combining at most getMaxQueryExpressions() comparisons
      */
    public Vector getQueryPackagesString( final String field,
                                    final String compare,
                                    final List   strings )
    {
        Vector queryPackages = new Vector();
        Vector actualQueryPackage = new Vector();
        
        // Same packaging as getQueryPackages, for string values. Each list element must be a
        // String, or the cast throws ClassCastException.
        int maxPackageSize = getMaxQueryExpressions();
        for (int documentID=0; documentID<strings.size(); documentID++)
        {
            String string = (String) strings.get(documentID);
            actualQueryPackage.addElement(Query.exp( field, compare, new Value( string )));            
            if (actualQueryPackage.size() == maxPackageSize)
            {
                QueryExpression[] expressions = new QueryExpression[ maxPackageSize ];
                for ( int i=0; i<maxPackageSize; i++ )
                    expressions[i] = (QueryExpression) actualQueryPackage.elementAt(i);
                queryPackages.addElement(new QueryExpression( false, expressions ) );
                actualQueryPackage = new Vector();
            }
        }
        if (actualQueryPackage.size() != 0)
        {
            if (actualQueryPackage.size() == 1)
            {
                queryPackages.addElement(actualQueryPackage.elementAt(0));
            }
            else
            {
                QueryExpression[] expressions = new QueryExpression[ actualQueryPackage.size() ];
                for ( int i=0; i<actualQueryPackage.size(); i++ )
                    expressions[i] = (QueryExpression) actualQueryPackage.elementAt(i);
                queryPackages.addElement(new QueryExpression( false, expressions ) );
            }
        }
        return queryPackages;
    }
    
    

    public Double getJobTime( Hashtable jobTimes, 
                              DocumentLink job,
                              DateTime     begin, 
                              DateTime     end )
    {
        // jobTimes has two parts. Under Actual, results are keyed by begin, then end, then job
        // link; under Calculation, pending sums are keyed the same way but by job key string. A
        // missing level at any depth gives null.
        if (jobTimes == null) return null;
        Hashtable actual = (Hashtable) jobTimes.get("Actual");
        if (actual == null) 
            return null;
        DateTime a = null;
        // A null bound is replaced by DateTime(-1L), because a Hashtable rejects null keys.
        // setJobTime, addJobTime and applyJobTimes use the same substitution, so lookups and
        // stores agree.
        if (begin == null)
            a = new DateTime(-1L);
        else
            a = begin;
        Hashtable beginTable = (Hashtable) actual.get(a);
        if (beginTable == null) return null;
        DateTime b = null;
        if (end == null)
            b = new DateTime(-1L);
        else
            b = end;
        Hashtable endTable = (Hashtable) beginTable.get(b);
        if (endTable == null) return null;
        return (Double) endTable.get(job);
    }
    
    
    
    
    public void setJobTime( Hashtable jobTimes,
                            DocumentLink job,
                            DateTime     begin,
                            DateTime     end,
                            double       time )
    {
        // Creates missing levels on the way down and overwrites any earlier value for the job. A
        // null jobTimes makes the call do nothing.
        if (jobTimes == null) return;
        Hashtable actual = (Hashtable) jobTimes.get("Actual");
        if (actual == null) 
        {
            actual =  new Hashtable();
            jobTimes.put("Actual", actual);
        } 
        DateTime a = null;
        if (begin == null)
            a = new DateTime(-1L);
        else
            a = begin;
        Hashtable beginTable = (Hashtable) actual.get(a);
        if (beginTable == null) 
        {
            beginTable =  new Hashtable();
            actual.put(a, beginTable);
        } 
        DateTime b = null;
        if (end == null)
            b = new DateTime(-1L);
        else
            b = end;
        Hashtable endTable = (Hashtable) beginTable.get(b);
        if (endTable == null) 
        {
            endTable = new Hashtable();
            beginTable.put(b, endTable);
        }
        endTable.put(job, new Double(time));
    }
    
    /**
     * Adds time to the pending calculation of a job (by its key) in a specific date range.
     * The result is transferred by applyJobTimes.
     */
    public void addJobTime( Hashtable jobTimes,
                            String       job,
                            DateTime     begin,
                            DateTime     end,
                            double       time )
    {
        // The job is keyed by its key string here; applyJobTimes later turns that into a Job link.
        if (jobTimes == null) return;
        Hashtable calculation = (Hashtable) jobTimes.get("Calculation");
        if (calculation == null)
        {
            calculation = new Hashtable();
            jobTimes.put("Calculation", calculation);
        }
        DateTime a = null;
        if (begin == null)
            a = new DateTime(-1L);
        else
            a = begin;
        Hashtable beginTable = (Hashtable) calculation.get(a);
        if (beginTable == null)
        {
            beginTable = new Hashtable();
            calculation.put(a, beginTable);
        }
        DateTime b = null;
        if (end == null)
            b = new DateTime(-1L);
        else
            b = end;
        Hashtable endTable = (Hashtable) beginTable.get(b);
        if (endTable == null)
        {
            endTable = new Hashtable();
            beginTable.put(b, endTable);
        }
        // Repeated calls for the same job and range add up until applyJobTimes moves them over.
        Double calc = (Double) endTable.get(job);
        // Example: adding 2.5 and then 1.5 for the same job and range leaves 4.0 pending.
        if (calc == null)
            endTable.put(job, new Double(time));
        else
            endTable.put(job, new Double(time + calc.doubleValue()));
    }


    /**
      *  puts the values of the jobTimes from the "Calculation" hashtable
      *  to the "Actual" hashtable, keyed by job links instead of job keys,
      *  and removes the "Calculation" part
      */
    public void applyJobTimes( Hashtable jobTimes,
                               DateTime     begin,
                               DateTime     end )
    {
        if (jobTimes == null) return;
        Hashtable calculation = (Hashtable) jobTimes.get("Calculation");
        if (calculation == null) 
            return;
        DateTime a = null;
        if (begin == null)
            a = new DateTime(-1L);
        else
            a = begin;
        Hashtable beginTable = (Hashtable) calculation.get(a);
        if (beginTable == null) 
            return;
        DateTime b = null;
        if (end == null)
            b = new DateTime(-1L);
        else
            b = end;
        Hashtable endTable = (Hashtable) beginTable.get(b);
        if (endTable == null) 
            return;
        // Each pending sum is written with setJobTime under a link built from the Default
        // datastore, the Job type and the key. This overwrites any Actual value for the same range
        // and job.
        Enumeration jobs = endTable.keys();
        while (jobs.hasMoreElements())
        {
            String jobKey = (String) jobs.nextElement();
            DocumentLink jobLink = new DocumentLink(".", "Default", "Job", new Value( jobKey ) );
            setJobTime( jobTimes, jobLink, begin, end, ((Double)endTable.get(jobKey)).doubleValue() );
        }
        // The whole Calculation table is removed, including pending sums for other begin/end
        // ranges, which are discarded without being applied.
        jobTimes.remove("Calculation");
    }
    
    
    /**
      *  Recomputes the duration of all working times whose mode
      *  is neither 0 nor 1 from the employee's estimated working time
      *  and updates them
      */
    public void updateWorkingTimes()
    {
        // Returns at once when the WorkingTime template has no Mode field. Each changed working
        // time is saved on its own, and a failure for one is logged without stopping the rest.
        if (!application.getTemplate("WorkingTime").hasValue("Mode")) return;
        Query q = new Query();
        q.setAccessControl( false );
        q.setDocumentType( "WorkingTime" );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ));
        q.add( Query.exp( "Mode", "!=", new Value( 0) ) );
        q.add( Query.exp( "Mode", "!=", new Value( (byte) 1) ) );
        CollectionDocument workingTimes = application.performQuery(q);
        for (int i=0; i<workingTimes.getDocumentCount(); i++)
        {
            Document wt = workingTimes.getDocument(i);
            DocumentLink employeeLink = wt.documentLinkValue("Employee");
            employeeLink.setAccessControl(false);
            try 
            {
                Document employee = (Document) application.getDocument( employeeLink );
                // The target duration starts as the employee's estimated working time for that
                // Date. It is then adjusted by mode and by whether the employee's calendar marks
                // the day as a half working day.
                double time = new de.norvovex.project.Employee(employee).getEstimatedWorkingTime(
                    wt.dateTimeValue( "Date" ) );
                // holiday state 1 marks a half working day
                boolean halfWorkingDay = new de.norvovex.project.Employee(employee).getCalendar().isHoliday(
                    wt.dateTimeValue("Date" ) ) == 1;
                if (wt.intValue("Mode") == 1)
                {
                    if (halfWorkingDay)
                    {
                        if (wt.doubleValue("Duration") != time)
                        {
                            application.log(
                                "Updated " + wt.getDisplayName() + ": duration changed from " +
                                wt.doubleValue("Duration") + " to " + time );
		                    wt.setValue( "Duration", time );
    			            wt.save(true);
                        }
                    }
                    else 
                    {
                        // In mode 1, a half working day keeps the estimate and any other day takes
                        // half of it, so an estimate of 8 gives 4.
                        time = time / 2;
                        if (wt.doubleValue("Duration") != time)
                        {
                            application.log(
                                "Updated " + wt.getDisplayName() + ": duration changed from " +
                                wt.doubleValue("Duration") + " to " + time );
		                    wt.setValue( "Duration", time );
    			            wt.save(true);
                        }
                    }
                } else {
                    if (halfWorkingDay) 
                    {
                        // In the other modes, a half working day doubles the estimate, so 4
                        // becomes 8, and any other day keeps it. Only a differing Duration is
                        // logged and saved.
                        time = time * 2;
                        if (wt.doubleValue("Duration") != time)
                        {
                            application.log(
                                "Updated " + wt.getDisplayName() + ": duration changed from " +
                                wt.doubleValue("Duration") + " to " + time );
		                    wt.setValue( "Duration", time );        				
			                wt.save(true);
        			    }
        			} else {
        			    if (wt.doubleValue("Duration") != time)
        			    {
                            application.log(
                                "Updated " + wt.getDisplayName() + ": duration changed from " +
                                wt.doubleValue("Duration") + " to " + time );
    		                wt.setValue( "Duration", time );
    			            wt.save(true);
    			        }
        			}                    
                }   
            } 
            catch ( Exception ex ) 
            {
                application.log( ex );
            }        
        }
    }

	/**
	 *  Returns the access rights for unit managers concerning their projects
	 *  (0: none, 1: team access, 2: manager access)
	 */
	public int unitManagersProjectAccess()
	{
	    Document config = getCustomization( "Projectile" );
	    if ( (config == null) || (!config.hasValue("UnitManagersProjectAccess")) )
	        return 0;
	    // Matching ignores case, so teamAccess gives 1 and ManagerAccess gives 2. Any other text,
	    // a null or a missing value gives 0.
	    String mode = config.stringValue("UnitManagersProjectAccess");
	    if (mode == null)
	        return 0;
	    else if (mode.toUpperCase().equals("TEAMACCESS"))
	        return 1;
	    else if (mode.toUpperCase().equals("MANAGERACCESS"))
	        return 2;
	    else
	        return 0;
	}
	
	/**
	 *  Opens a view to show all notes for this application's
	 *  user
	 */
	public void createNotesView (View view) throws ApplicationException 
	{
	    // The NotesView is built on the given view; the created object is not kept here.
	    new NotesView(application, view);
	}

	/**
	 *  Opens a view to show a single new note
	 */
	public void showNewNoteView (Document document, 
								 String onInsert_actionEvent,
	                             String description)
	{
	    new NoteView(document, onInsert_actionEvent, description);
	}

	/**
	 *  Opens a view to show a single new note
	 */
	public void createNoteView(View view)
	{
	    new NoteView(view);
	}

    /**
     *  Returns flat project access, as set by the FlatProjectAccess
     *  value of the Projectile customization
     */
    public byte getFlatProjectAccess ()
    {
        // start sets it from FlatProjectAccess, narrowed to a byte. It stays 0 when that value is
        // missing or null.
        return flatProjectAccess;    
    }
    
    
    /**
     *  Creates and returns vector of time periods according to the input
     */
	public static Vector createPeriodIntervals(DateTime begin, DateTime end, int period, int factor)
	{		
		// Works on a copy of begin with the time of day cleared, then moves it to the first period
		// boundary after begin. period is a java.util.Calendar field constant, and factor is the
		// number of such units in one interval.
		Vector periodIntervals = new Vector();
		DateTime actual = new DateTime(begin);
		// clear hour of day (11), minute (12), second (13) and millisecond (14)
		actual.set(java.util.Calendar.HOUR_OF_DAY, 0);
		actual.set(java.util.Calendar.MINUTE, 0);
		actual.set(java.util.Calendar.SECOND, 0);
		actual.set(java.util.Calendar.MILLISECOND, 0);
		
		/** direkt zum nächsten Durchgang, sonst
		 *	1. Period doppelt 
		 */
		actual.add(period, factor);
		// bei Wochen (3) auf den Montag der Woche setzen
		if (period == java.util.Calendar.WEEK_OF_YEAR)
			actual.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY);

		// bei Monaten (2) auf den Ersten des Monats (5), akt Quartal
		if (period == java.util.Calendar.MONTH && factor == 1)
			actual.set(java.util.Calendar.DATE, 1);
		// Quarters: the month index of begin is rounded down to 0, 3, 6 or 9, and the boundary is
		// set to the first day of that month in begin's year. Example: begin in month index 4
		// gives index 3. That is not after begin, so the check below adds three months, and the
		// first boundary is the first day of month index 6.
		if (period == java.util.Calendar.MONTH && factor == 3)
		{
			int monthNumber = begin.get(java.util.Calendar.MONTH);
			int startMonth = 0;
			if (monthNumber >= 9)
				startMonth = 9;
			else if (monthNumber >= 6)
				startMonth = 6;
			else if (monthNumber >= 3)
				startMonth = 3;

			actual.set(java.util.Calendar.YEAR, begin.get(java.util.Calendar.YEAR));
			actual.set(java.util.Calendar.DATE, 1);
			actual.set(java.util.Calendar.MONTH, startMonth);
		}

		// bei Monaten auf den Ersten des Monats, akt Halbjahr
		if (period == java.util.Calendar.MONTH && factor == 6)
		{
			// Half years work the same way with start months 0 and 6. Example: begin in month
			// index 8 snaps to month 6, which is before begin, so six months are added and the
			// boundary becomes the first day of the next year.
			int monthNumber = begin.get(java.util.Calendar.MONTH);
			int startMonth = 0;
			if (monthNumber >= 6)
				startMonth = 6;

			actual.set(java.util.Calendar.YEAR, begin.get(java.util.Calendar.YEAR));
			actual.set(java.util.Calendar.DATE, 1);
			actual.set(java.util.Calendar.MONTH, startMonth);
		}

		// bei Jahren (1) auf den Ersten des Monats und des Jahrs
		if (period == java.util.Calendar.YEAR)
		{
			// The year was already advanced above, so this snaps to the first of January of the
			// year after begin.
			actual.set(java.util.Calendar.DATE, 1);
			actual.set(java.util.Calendar.MONTH, java.util.Calendar.JANUARY);
		}
		
		// Snapping can move the boundary back to or before begin, as with quarters and half years;
		// one more step then moves it forward.
		if (actual.compare(begin) != 1)
			actual.add(period, factor);
		// If the first boundary is not before end, a single interval from begin to end is
		// returned.
		if (actual.compare(end) != -1)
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
    	// Each interval ends on the day before the next boundary, so neighbouring intervals do not
    	// share a day. Example for months, from mid month index 0 to mid month index 2: begin to
    	// the last day of index 0, the first to the last day of index 1, then the first of index 2
    	// to end.
    	DateTime periodEnd = new DateTime(actual);
		DateTime last;
		//subtract one day (6: day of year) for not having two daypoints
    	periodEnd.add(java.util.Calendar.DAY_OF_YEAR, -1);
    	periodIntervals.add
		(
			new TimePeriod
			(
			    new DateTime(begin),
			    periodEnd
			)
		);		
    	while(actual.compare(end)<0)
    	{
    		// The loop ends only through the else branch, so the last interval always ends at end
    		// itself.
    		last= new DateTime(actual);
    		actual.add(period, factor);
    		if (actual.compare(end) < 0)
    		{
				periodEnd = new DateTime(actual);
				//subtract one day for not having two daypoints
				periodEnd.add(java.util.Calendar.DAY_OF_YEAR, -1);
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
    
    /**
     *  Checks, if a click on a chart should show the popup
     *  or go directly to the chart with the first parameter
     *  already set.
     *  @return true, if parameter is to be handled manually
     */
	public boolean getRequireChartParameter()
	{
		return requireChartParameter;
	}


	/**
	 *  Sets if parameter is required or chart would use first input
	 */
	public void setRequireChartParameter(boolean requireChartParameter)
	{
		this.requireChartParameter = requireChartParameter;
	}

    /**
     *  returns whether charts should be loaded
     */
    public static boolean getLoadCharts ()
    {
        return loadCharts;
    }
    
    
    public static void setLoadCharts (boolean loadCharts)
    {
        // Static, so it affects every instance; loadAll checks it before loading the chart path
        // steps.
        ProjectileImpl.loadCharts = loadCharts;
    }
    
    
    public Set getPlannableEmployeeStates ()
    {
        return plannableEmployeeStates;
    }
    
    
    public void setPlannableEmployeeStates (Set plannableEmployeeStates)
    {
        this.plannableEmployeeStates = plannableEmployeeStates;
    }
    

    /**
     * Returns default query parameters.
     */
    public Map<String, String> createDefaultInput() {
        // Supplies default values for query parameters: today and now from fresh DateTime objects,
        // and the user entries from the cached user field, not from getUser. The name entries are
        // added only when that field is set.
        Map<String, String> result = new HashMap<String, String>();
        result.put("today", new DateTime().getDateString());
        result.put("now", new DateTime().getDateTimeString());
        result.put("user", new DocumentLink(user).toString());
        if (user != null) {
            result.put("username", user.stringValue("Employee"));
            result.put("userfirstname", user.stringValue("FirstName"));
            result.put("userlastname", user.stringValue("Name"));
        }
        return result;
    }
    
    /**
     *  Returns the ahead threshold from the Projectile customization,
     *  10 by default
     */
	public double getAheadThreshold()
	{
        Document projectileConfig = getCustomization( "Projectile" );
        // Read on every call from the cached Projectile customization. A missing or null value
        // gives the default of 10; the on-time and danger thresholds below follow the same
        // pattern.
        if (projectileConfig.hasValue("AheadThreshold") &&
            !projectileConfig.getValue("AheadThreshold").isNull())
        {
            return projectileConfig.doubleValue( "AheadThreshold" );
        }
        return 10;    
	}

    /**
     *  Returns the on time threshold from the Projectile customization,
     *  10 by default
     */
	public double getOnTimeThreshold()
	{
        Document projectileConfig = getCustomization( "Projectile" );
        if (projectileConfig.hasValue("OnTimeThreshold") &&
            !projectileConfig.getValue("OnTimeThreshold").isNull())
        {
            return projectileConfig.doubleValue( "OnTimeThreshold" );
        }
        return 10;    
	}


    /**
     *  Returns the danger threshold from the Projectile customization,
     *  20 by default
     */
	public double getDangerThreshold()
	{
        Document projectileConfig = getCustomization( "Projectile" );
        if (projectileConfig.hasValue("DangerThreshold") &&
            !projectileConfig.getValue("DangerThreshold").isNull())
        {
            return projectileConfig.doubleValue( "DangerThreshold" );
        }
        return 20;    
	}

    /**
     *  Has no effect, the threshold is read from the Projectile customization
     */
	public void setAheadThreshold(double days)
	{
	    
	}


    /**
     *  Has no effect, the threshold is read from the Projectile customization
     */
	public void setOnTimeThreshold(double days)
	{
	    
	}

    /**
     *  Has no effect, the threshold is read from the Projectile customization
     */
	public void setDangerThreshold(double days)
	{
	    
	}
	
	/**
	 *  Returns configuration for khk function, or null if there is none
	 */
	public KHK getKHK ()
	{
	    final String customization = "KHK";
        // Shares customizationCache with getCustomization. Any non-null KHK customization gives a
        // new KHK wrapper on each call, whether or not UseFeature is set; start stores it as data
        // only when useFeature is true. A missing customization gives null.
        Document result = (Document)customizationCache.get(customization);
        if (result == null)
        {
            ConfigDatastore configDatastore =
                (ConfigDatastore)application.getComponentOfType( ConfigDatastore.class);

            result = configDatastore.getConfigDocument(customization, "Default");

            customizationCache.put( customization, result );

            if ( (result != null) && result.hasValue("UseFeature") && result.booleanValue("UseFeature") )
                return new KHK(result);
        }  
        if ( result != null )
            return new KHK(result);
                
	    return null;
	}
	
	
	/**
	 *  Sets all collection definitions
	 */
	private void setupCollections()
	{
		// ApplicationTemplates and AdminApplicationTemplates are rebuilt on every call. The other
		// lists are filled only while empty, so values already present are kept.
		CollectionManager collectionManager = application.getCollectionManager();

		ValueList collection = collectionManager.getCollection("ApplicationTemplates");
		collection.clear();
		TemplateContainer templateContainer = application.getDefaultDatastore().getTemplateContainer();
		if (templateContainer != null)
		{
			Iterator i = templateContainer.getTemplates().iterator();
			while (i.hasNext())
			{
				DocumentTemplate template = (DocumentTemplate) i.next();
				collection.add(new Value(template.getType()));
			}
		}
		
		// AdminApplicationTemplates starts from the application template types, then adds those of
		// the Rights datastore and of the event log templates.
		ValueList applicationTemplates = collection;
		collection = collectionManager.getCollection("AdminApplicationTemplates");
		collection.clear();
		collection.addAll (applicationTemplates);
		
		// rights templates
		addDocumentTypesFromDatastore
		(
			collection, application.getDatastore("Rights").getTemplateContainer()
		);
		
		// event-templates
		EventLogTemplates eventTemplates = (EventLogTemplates)application.getComponentOfType( EventLogTemplates.class );
		addDocumentTypesFromDatastore
		(
			collection, eventTemplates
		);
		
		collection = collectionManager.getCollection("FlatProjectAccess");
		if ( collection.size() == 0 )
		{
			collection.add(new Value(0));
			collection.add(new Value(1));
			collection.add(new Value(2));
		}

		collection = collectionManager.getCollection("DurationFormats");
		if ( collection.size() == 0 )
		{
			collection.add(Value.create(0));
			collection.add(Value.create(1));
			collection.add(Value.create(2));
			collection.add(Value.create(3));
		}

		collection = collectionManager.getCollection("ProgressCalculation");
		if ( collection.size() == 0 )
		{
		    collection.add(Value.create(0));
		    collection.add(Value.create(1));
		}

		// With the Workflow module, the RightsGroupsTimeTrackerMail list lives in the server-wide
		// collection manager, per client. It is created when absent, and filled only while empty
		// with links to all rights groups, read from the Rights datastore without access control.
		if ( application.hasModule("Workflow") )
		{
	        collection = Server.getServerCollectionManager().getCollection(application.getClientId(),
	                                                                       "RightsGroupsTimeTrackerMail");
	        if(collection==null)
	        {
	            collection = new ValueListImpl();
	            Server.getServerCollectionManager().setCollection(application.getClientId(),
	                                                              "RightsGroupsTimeTrackerMail",
	                                                              collection);
	        }
	        // add rights groups
	        if(collection.size()==0)
	        {
	    	    Query query = new Query();
	    	    query.setDocumentType("Group");
	    	    query.setAccessControl(false);
	    	    CollectionDocument rightsGroups = application.perform(query, "Rights");
	    	    for(int r = 0; r < rightsGroups.getDocumentCount(); r++)
	    	    {
	    		    collection.add(new Value(new DocumentLink(rightsGroups.getDocument(r))));
	    	    }
	        }
		}
		
		collection = collectionManager.getCollection("AssessableTimeMode");
		if (collection.size() == 0)
		{
			collection.add ( Value.create ( "NONE" ) );
			collection.add ( Value.create ( "EXTERNAL_JOB" ) );
			collection.add ( Value.create ( "EXTERNAL_PROJECT" ) );
			collection.add ( Value.create ( "ALL" ) );
			
		}
		
		collection = collectionManager.getCollection("StandbyModes");
		if (collection.size() == 0)
		{
			collection.add( new Value (StandbyMode.NONE.toString()));
			collection.add( new Value (StandbyMode.STANDBY.toString()));
			collection.add( new Value (StandbyMode.STANDBY_ACTION.toString()));
		}
		
		PortfolioUtils.setupCollections( application );
        
		// TransitionWorkflows is requested from the container last, and the returned instance is
		// not kept.
		application.getComponentOfType( TransitionWorkflows.class );
	}
	
	
	private void addDocumentTypesFromDatastore(ValueList collection, TemplateContainer templates)
	{
		// A null template container adds nothing. Otherwise each template contributes its document
		// type name.
		if (templates != null)
		{
			Iterator i = templates.getTemplates().iterator();
			while (i.hasNext())
			{
				DocumentTemplate template = (DocumentTemplate) i.next();
				collection.add(new Value(template.getType()));
			}
		}
	}
	


  
    public TimeTrackerBase createTimeTrackerBase (Document employee,
        				                          DateTime begin, DateTime end, boolean useAccess) 
    {    	
        // The time tracker is wired to its two configuration components from the container and to
        // this object.
        TTScriptConfig ttScriptConfig = (TTScriptConfig)application.getComponentOfType( TTScriptConfig.class);        
    	return new TimeTrackerBase(application, employee, begin, end, useAccess,                                   
    	                             (TTConfigAdapter)application.getComponentOfType( TTConfigAdapter.class), this, ttScriptConfig);
    }
    
    
    public de.norvovex.pmkernel.Employee getEmployeeForUser( User user )
    {
        // Maps a rights user to its directory document through DirectoryService.remapUser. A null
        // user, or no mapped document, gives null.
        if ( user != null )
        {
            DirectoryService directoryService = (DirectoryService)application.getComponentOfType( DirectoryService.class );
            Document document = directoryService.remapUser(user);
            
            if ( document != null )
                return new EmployeeDocument(document);
        }
        return null;        
    }


    public de.norvovex.pmkernel.Employee getCurrentEmployee() {
        // Wraps whatever getUser returns, which may be null for a user without an Employee
        // document.
        return new EmployeeDocument( getUser() ); 
    }


    public ProjectileVersion getVersion() {
        return projectileVersion;
    }
    
    
    /**
     * One version object shared by all instances, created when the class loads.
     */
    private static final ProjectileVersion projectileVersion;
    
    static {
        projectileVersion = new ProjectileVersion();
    }
    

    public void start() {
        // Registers this object under the Projectile type before anything else in start runs.
        application.registerComponentInstance( Projectile.class, this );

        application.getComponentOfType( UpdateTimeTrackerConfigs.class );
        
        // Duplicate System or Config documents only produce a warning; loadSystem and loadAll go
        // on using the first one returned.
        Query query = Query.create( false, "System" );
        if ( application.perform( query ).getDocumentCount() > 1 ) {
            application.log( "WARNING: more than one system document found, please fix" );
        }
        
        query = Query.create( false, "Config" );
        if ( application.perform( query ).getDocumentCount() > 1 ) {
            application.log( "WARNING: more than one config document found, please fix" );
        }

        // Without the Appointments module, the consolidate intro plugin is removed from the plugin
        // registry.
        if ( ! application.hasModule( "Appointments" ) ) {
            PluginRegistry bsmPlugins = (PluginRegistry) application.getComponentOfType( PluginRegistry.class );
            bsmPlugins.remove( ConsolidateViewIntroPlugin.class );
        }
        
        application.getComponentOfType( ProjectileIntroPlugins.class );
        
        application.setQueryDefaultInputCreator( this );
        setupCollections();

        Directories directories = (Directories)application.getComponentOfType( Directories.class );
        // The directory service is added only once per Directories component, guarded by its
        // registered name.
        if ( ! directories.has( "de.norvovex.projectile.ProjectileDirectoryService" ) ) {
            ProjectileDirectoryService directory = new ProjectileDirectoryService(
                (SeparateApplicationAdapter)application.getComponentOfType( SeparateApplicationAdapter.class ),
                (AccessManager)application.getComponentOfType( AccessManager.class ) );
            directories.add( "de.norvovex.projectile.ProjectileDirectoryService", directory );
        }

        // Publishes this object as Projectile data, along with a MoneyExchange built on it. Both
        // are in place before loadAll fills the currency and rate caches further down.
        application.putData("Projectile", this);
        application.putData("MoneyExchange", new MoneyExchange(this));
        // The modules of the customizations whose feature is used, as session data by name.
        if ( useFeature( "KHK" ) ) application.putData( "KHK", getKHK() );
        // Easy and Aventis are constructed only when their customization's UseFeature is set. Both
        // share one try, so an exception from Easy also skips Aventis; it goes to handleException
        // and start carries on.
        try {
            if ( useFeature( "Easy" ) ) application.putData( "Easy", new Easy( this, getCustomization( "Easy" ) ) );
            if ( useFeature( "Aventis" ) ) application.putData( "Aventis", new Aventis( application, getCustomization( "Aventis" ) ) );
        }
        catch ( Exception ex ) {
            application.handleException( ex );
        }
        
        // setup contexts
        ContextManager contextManager = application.getContextManager();        
        // The Project context holds while the current document is a Project. TopProject also
        // requires a ParentProject field that is present and null.
        contextManager.addContext(new Context("Project")
        {
            @SuppressWarnings("hiding")
            public boolean evaluate(Application application)
            {
                return (application.getCurrentDocument() != null)
                    && (application.getCurrentDocument().getType().equals("Project"));
            }
        });
        contextManager.addContext(new Context("TopProject")
        {
            @SuppressWarnings("hiding")
            public boolean evaluate(Application application)
            {
                Document document = application.getCurrentDocument();
                if (document == null)
                    return false;
                if (!document.getType().equals("Project"))
                    return false;
                return document.hasValue("ParentProject") &&
                       document.getValue("ParentProject").isNull();
            }
        });

        SymbolicNames symbolicNames = (SymbolicNames)application.getComponentOfType( SymbolicNames.class);        
        symbolicNames.put("$charts", application.getSystemProperty("ApplicationPath") + "/charts");

        // set the time difference (offset to GMT) from the calendar of the user's branch
        getUser();
        if ( user != null ) {
            String branch = "";
    		if (!user.getValue("Filiale").isNull()) 
            {
                branch = user.stringValue("Filiale");
		        // The branch calendar is queried directly instead of through getCalendar, because
		        // calendars are loaded only by loadAll below. Its TimeDifference is applied only
		        // when present and non-null.
		        Query calendarQuery = new Query();
    		    calendarQuery.setDocumentType("Calendar");
			    calendarQuery.setAccessControl(false); 
			    calendarQuery.addQueryExpression
			    (
				    new QueryExpression("Filiale", (byte) 0, new Value(branch))
			    );
                CollectionDocument result = application.performQuery(calendarQuery);
                Document calendarDoc = null;
                if ( result.getDocumentCount() > 0 )
                    calendarDoc = result.getDocument(0);
                if (calendarDoc != null)
                {
                    int timeDifference = 0;
                    if  (calendarDoc.hasValue("TimeDifference") &&
                         !calendarDoc.getValue("TimeDifference").isNull())
                    {
                        timeDifference = calendarDoc.intValue("TimeDifference");
                        application.setTimeDifference( timeDifference );
                    }
                }
		    }
        }
        
        // Caches are loaded only now, after the contexts, collections and user lookup are in
        // place.
        loadAll ();

        Document projectileConfig = getCustomization( "Projectile" );

        // register path steps
        PathStep.register( "Project", "InvoiceHeader_TopProjectsAlso", new PathStep_Project_InvoiceHeader_TopProjectsAlso() );
        PathStep.register( "Project", "ConfirmationHeader_TopProjectsAlso", new PathStep_Project_ConfirmationHeader_TopProjectsAlso() );
        PathStep.register( "Project", "OfferHeader_TopProjectsAlso", new PathStep_Project_OfferHeader_TopProjectsAlso() );
        PathStep.register( "Project", "Job_SubProjectsAlso", new PathStep_Project_Job_SubProjectsAlso() );
        PathStep.register( "Project", "Budget_SubProjectsAlso", new PathStep_Project_Budgets_SubProjectsAlso() );
        PathStep.register( "Employee", "Absences", new PathStep_Absences() );

        // register projectile specific data
        application.putData( "AccountingSystemManager", new AccountingSystemManager(application) );

    
    	// register hours per day
    	if ( user != null )
    		application.setSystemProperty( "HoursPerDay", new Value( (new Employee( user ).getCalendar().getWorkingHoursDay()) ) );

        // HoursPerDay above is set only for a user with an Employee document.
        // RequireChartParameter overrides the default of true only when the customization holds
        // that value.
        if ( (projectileConfig != null) && (projectileConfig.hasValue("RequireChartParameter")) )
        		requireChartParameter  = projectileConfig.booleanValue("RequireChartParameter");

        // Runs after getUser, so its error handling knows whether this is a proper Projectile
        // user.
        installAccessRules( projectileConfig );

        // The limit is set after loadAll, so getQueryPackages called during loading sees the
        // previous value, which is 0 on the first start. A non-null maxExpressionsPerQuery system
        // property overrides the default of 50.
        maxQueryExpressions = 50;
        if ( application.hasSystemProperty( "com.infodesire.v20.sql.maxExpressionsPerQuery" ))
        {
            Value max = application.getSystemProperty( "com.infodesire.v20.sql.maxExpressionsPerQuery" );
            if (!max.isNull())
                maxQueryExpressions = max.intValue();
        }
        
        // calendar handling
        if ( application instanceof ServletApplication ) {
            CalendarTriggeredActions calendarActions =
                new CalendarTriggeredActions( application );
            MenuEntry root = application.getMenu().getRoot();
            Iterator i = root.iterator();
            while ( (i != null) && i.hasNext() )
            {
               MenuEntry entry = (MenuEntry)i.next();
               if ( entry instanceof MiniCalendar )
               {
                  ((MiniCalendar)entry).addActionListener(calendarActions);
               }
            }
        }

        if ( projectileConfig != null && projectileConfig.hasValue("FlatProjectAccess") && ! projectileConfig.getValue("FlatProjectAccess").isNull() ) {
            flatProjectAccess = (byte)projectileConfig.intValue("FlatProjectAccess");
        }

        // Each PlannableEmployeesTable entry is stored by its string value. Without that value the
        // field keeps what it held before, which is null on the first start.
        if (projectileConfig != null && projectileConfig.hasValue("PlannableEmployeesTable")) {
            ValueList collection = (ValueList)projectileConfig.collectionValue("PlannableEmployeesTable");
            plannableEmployeeStates = new HashSet();
            for ( int i = 0; i < collection.size(); i++ ) {
                plannableEmployeeStates.add( collection.get(i).stringValue() );
            }
        }

        if ( projectileConfig != null && projectileConfig.hasValue( "ShowParameterInfo" ) )
            ChartUtils.setShowParameterInfo( projectileConfig.booleanValue( "ShowParameterInfo" ) );

        application.getComponentOfType( WorkflowRegistry.class );        
        // A CyclicDependencyException from PicoContainer while resolving ProjectileFigures is
        // ignored, so start completes without that component.
        try {
            application.getComponentOfType( ProjectileFigures.class );
        } catch ( CyclicDependencyException ex ) {
        }

        // For servlet applications, a true projectile.autostart.timeTracker preference adds the
        // time tracker action as an auto-start action. WorkingTimeUtils.deletePlannedPresences is
        // then called with the cached user, which may be null.
        if ( application instanceof ServletApplication ) {
            UserPreferences userPreferences = (UserPreferences)application.getComponentOfType( UserPreferences.class );
            if ( userPreferences.has( "projectile.autostart.timeTracker" ) ) {
                boolean autoStartTT = userPreferences.get( "projectile.autostart.timeTracker" ).booleanValue();
                if ( autoStartTT ) {
                    TimeTrackerAction timeTrackerAction = (TimeTrackerAction)application.getComponentOfType( TimeTrackerAction.class );                
                    application.addAutoStartAction( timeTrackerAction );
                }
             }
             
            WorkingTimeUtils.deletePlannedPresences( this.user );
        }
    }




    /**
     * Fetched from ComputationCache.getInstance on each call; getRecalculateCache returns the same
     * result.
     */
    public ComputationCache getComputationCache() {
        return ComputationCache.getInstance(application);
    }

    
    public ComputationCache getRecalculateCache() {
        return getComputationCache();
    }

}
