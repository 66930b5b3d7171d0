/*
 * Holds one employee's time-tracking session over a range of days and routes every edit to it. The
 * constructor reads the "TimeTracker" and "Projectile" customizations and a configuration script
 * to build restrictions, attributes, table templates and colorization. It then calls reload, which
 * loads the employee's jobs and creates one Day per date from begin to end. Callers add, update,
 * start and stop entries through methods that run access checks and restriction trimming here and
 * then delegate to the Day. Changed entries are queued with scheduleForSave and written by save.
 * Access levels, job filters and the cached job lists are shared state that reload and
 * setAllJobsForEmployee rebuild, and most changes end by notifying the model event listeners.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.Group;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.CollectionManager;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CircleException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DoubleHashtable;
import com.infodesire.v20.util.EventSender;
import com.infodesire.v20.util.Log;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimePeriods;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.Customer;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.config.AssessableTimeMode;
import de.norvovex.tracking_2.config.SimpleConfig;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Each instance serves one employee; changing the date range goes through setTime, which rebuilds
 * the days.
 */
public class TimeTrackerBase implements TimeTrackerConstants
{
	/**
	 * The model.
	 */
	private TimeTrackerModelImpl model = new TimeTrackerModelImpl();

	/**
	 * The application.
	 */
	private Application application;

	/**
	 * Taken from the application's data under the key "Projectile" in the constructor; supplies
	 * customizations, the logged-in user, calendars and the system document.
	 */
	private Projectile projectile;
	/**
	 * The calendar.
	 */
	private Calendar calendar;

	/**
	 * Set from outside through setTimeTrackerView; checkDayChange dereferences it, so it must be
	 * set before that call.
	 */
	private TimeTrackerView timeTrackerView;

	/**
	 * Scheduled entries for saving.
	 */
	@SuppressWarnings("rawtypes")
	private Map scheduledForSave = new HashMap();

	/**
	 * Gathers messages from addMessage until getMessages hands them over; null means nothing is
	 * pending, and getMessages resets it to null.
	 */
	private Log messages; 

	/**
	 * The employee.
	 */
	private Document employee;
	/**
	 * Jobs the employee may track under the current filters, built by setAllJobsForEmployee;
	 * positions in it are the indices stored in jobIndices and used by getJob and jobCount.
	 */
	protected CollectionDocument jobsForEmployee;
	/**
	 * Every job of the employee not marked Free, unfiltered and sorted by job; jobIndicesInternal
	 * maps job ids to positions here, and lookups that must also see jobs hidden by filters use
	 * this list.
	 */
	protected CollectionDocument allJobsForEmployee;
	/**
	 * When true, only jobs of projects in state "Active" or "Advance" are listed and project
	 * timing is checked; setActiveOnly changes it and reloads.
	 */
	protected boolean activeOnly = true;

	/**
	 * The first day.
	 */
	protected DateTime begin;
	/**
	 * The last day.
	 */
	protected DateTime end;

	/**
	 * Days.
	 */
	protected Vector days;

	/**
	 * Table attributes.
	 */
	@SuppressWarnings("rawtypes")
	protected Hashtable attributes;

	/**
	 * Restrictions.
	 */
	protected DoubleHashtable restrictions;

	/**
	 * The current day.
	 */
	protected int currentDay;

	/**
	 * Notified after saves, reloads, filter changes and day switches so that listeners can
	 * refresh.
	 */
	private EventSender modelEventSender;

	/**
	 * Hashtable that saves how many hours were worked on a certain job.
	 * Maps from job name to a Double value
	 */
	protected Hashtable workingTimeJob;

	/**
	 * Names offered besides jobs: each presence from the "Presence" collection and, unless breaks
	 * are suppressed, "Break"; "Present" is removed again at the end of the constructor.
	 */
	protected Collection otherNames;

	/**
	 * Today's date at midnight, taken once in the constructor; start, stop and the running checks
	 * act only on the day equal to it. The local variables of the same name in setTime and reload
	 * shadow it and leave it unchanged.
	 */
	protected DateTime actualDay;

	/**
	 * Access rights in jobs.
	 */
	protected int accessJob = 9, accessPresence = 9, accessProject = 4;
	/**
	 * The logged-in user, set by setAccessMode. The three access levels above keep their defaults
	 * of 9, 9 and 4 unless setAccessMode runs, which the constructor does only when useAccess is
	 * true.
	 */
	protected Document projectileUser;

	/**
	 * True only when the TimeTracking template has an "AssessableTime" field and the
	 * "UseAssessableTime" customization, if present, does not turn it off.
	 */
	protected boolean showAssessableTimeField;
	/**
	 * Taken from the TTConfig; addPeriod uses it to derive an assessable time for job entries
	 * added without one.
	 */
	protected AssessableTimeMode assessableTimeMode;

	/**
	 * Read from the "ProjectTimeIsWorkingTime" entry of the Projectile customization; false when
	 * the entry or the customization is absent.
	 */
	protected boolean projectTimeIsWorkingTime;
	/**
	 * When true, checkAllowTrackingOfPresence accepts every presence name; set through
	 * setTrackEmployeePresencesView.
	 */
	protected boolean overrideAllowPresenceTracking;

	
	/**
	 * Reset to an empty vector each time setAllJobsForEmployee runs.
	 */
	@SuppressWarnings("rawtypes")
	protected Vector topProjectForJob;
	/**
	 * Cached result of the query for jobs flagged "Free"; getFreeJobs fills it on first use and
	 * reload clears it.
	 */
	protected CollectionDocument freeJobs;
	
	/**
	 * Maps from job id to an Integer value for the index
	 */
	@SuppressWarnings("rawtypes")
	protected Hashtable jobIndices;
	/**
	 * Maps from job id to an Integer value for the index
	 * Same as jobIndices but not filtered if not active
	 */
	@SuppressWarnings("rawtypes")
	protected Hashtable jobIndicesInternal;
	/**
	 * With true, the project filter matches only a job's direct project; with false,
	 * checkFilterProject also walks up through parent projects. It stays false whenever
	 * Filter_Project_Hierarchy2 is on.
	 */
	protected boolean filter_withSubProjects;
	/**
	 * When true, the project choice list offers each job's top project instead of its direct
	 * project.
	 */
	protected boolean filter_project_hierarchy2;
	/**
	 * Value read from Filter_Project_Hierarchy1; null means it is not used, as
	 * useFilterProjectHierarchy1 reports.
	 */
	protected String filter_project_hierarchy1;
	/**
	 * Defaults to true when the customization does not set Filter_FilterCustomers.
	 */
	protected boolean filter_filterCustomers;
	/**
	 * Selected customer filter; setting it clears filterProject and rebuilds the project choice
	 * list and the job lists.
	 */
	protected Document filterCustomer;
	/**
	 * Selected project filter, applied by checkFilterProject whenever the job lists are rebuilt.
	 */
	protected Document filterProject;
	/**
	 * Suppresses the warnings of checkProjectTime when the customization sets
	 * NoWarningProjectTimes.
	 */
	protected boolean noWarningProjectTimes;
	
	@SuppressWarnings("rawtypes")
	protected Hashtable asgConfig;


	
	/**
	 * A null useAccess is treated as true before delegating to the main constructor.
	 */
	public TimeTrackerBase(
		Application application, Document employee,
		DateTime begin, DateTime end, Boolean useAccess, TTConfig config)
	{
		this(application, employee, begin, end, useAccess == null ? true : useAccess.booleanValue(), config);
	}
	/**
	 * The order of steps matters: config is assigned first because later steps read it, the
	 * employee defaults to the logged-in user before access mode and the calendar read it, and the
	 * configuration script runs before the range is clamped and reload builds the days. Names are
	 * registered with the model only after reload has filled jobsForEmployee. Missing
	 * configuration throws a RuntimeException.
	 */
	public TimeTrackerBase(
		Application application, Document employee,
		DateTime begin, DateTime end, boolean useAccess, TTConfig config)
	{
		this.application = application;
		this.employee = employee;
		this.begin = new DateTime(begin);
		this.end = new DateTime(end);
		this.config = config;

		// Cast without a check, so the application must hold a Projectile object under this key.
		projectile = (Projectile)application.getData("Projectile");
		currentDay = 0;
		modelEventSender = new EventSender();
		otherNames  = new Collection( application );

		// The "TimeTracker" customization is mandatory; construction fails at once without it.
		Document configDocument = projectile.getCustomization("TimeTracker");
		if( configDocument == null )
			throw new RuntimeException("Missing configuration document for time tracker: config/TimeTracker_Default.xml");

		Document config_Projectile = projectile.getCustomization("Projectile");
		projectTimeIsWorkingTime = false;
		if (config_Projectile != null)
		{
			if (config_Projectile.hasValue("ProjectTimeIsWorkingTime"))
				projectTimeIsWorkingTime = config_Projectile.booleanValue("ProjectTimeIsWorkingTime");
		}

		// A null employee means the logged-in user tracks their own time; this must come before
		// setAccessMode and the calendar lookup, which both read the employee.
		if( this.employee == null )
			this.employee = projectile.getUser();

		// setAccessMode first lowers every level to -1 and then raises them from group and
		// project-manager rules; without it job and presence access stay at 9.
		if (useAccess)
			setAccessMode();

		// The calendar is chosen by the employee's "Filiale" value.
		this.calendar = projectile.getCalendar(this.employee.stringValue("Filiale"));


		if( configDocument.hasValue("ConfigurationScript") )
		{
			String fileName = configDocument.stringValue("ConfigurationScript");
			// The script path is resolved through application.fullname before checking that the
			// file exists.
			File configScriptFile = new File(application.fullname(fileName));

			if( !configScriptFile.exists() )
				throw new RuntimeException(
					"Missing time tracker configuration, file name = '" + fileName + "'");

			try
			{
				// The script yields one document whose Tables, Restrictions, Attributes and Colors
				// collections feed the four builders below, in that order.
				TimeTrackerScriptConfigurator ttsc =
					new TimeTrackerScriptConfigurator(
						application, configScriptFile, calendar);

				Document configuration = ttsc.getConfiguration();
				if( configuration == null )
					throw new RuntimeException(
						"Time tracker configuration script '" + fileName + "' failed");

				Collection tables = configuration.collectionValue("Tables");
				Collection restrictions = configuration.collectionValue("Restrictions");
				Collection attributes = configuration.collectionValue("Attributes");
				Collection colors = configuration.collectionValue("Colors");

				createRestrictions(restrictions);
				createAttributes(attributes);
				model.createTemplates(application, tables);
				createColorization( colors );
			}
			catch( Exception e )
			{
				// Any failure in the script, including the null configuration above, is logged and
				// rethrown as a RuntimeException carrying only the message.
				application.log(
					"Error in time tracker configuration script: " + e);
				application.log( e );
				throw new RuntimeException(
					"Error in time tracker configuration script: " + e.getMessage());
			}
		}
		else
		{
			throw new RuntimeException(
				"Missing definition of 'ConfigurationScript' in config/TimeTracker_Default.xml");
		}

		// Both ends are set to midnight before comparing with today, so a range ending later today
		// is not clamped.
		this.begin.setMidnight(false);
		this.end.setMidnight(false);
		actualDay = new DateTime();
		actualDay.setMidnight(false);
		// Without future tracking both ends are clamped to today: a range from the 10th to the
		// 20th opened on the 15th becomes the 10th to the 15th, and a range starting on the 18th
		// collapses to the 15th alone.
		if( ! config.getAllowFutureTracking() )
		{
			if( this.begin.compare(actualDay) > 0 )
				this.begin = new DateTime(actualDay);
			if( this.end.compare(actualDay) > 0 )
				this.end = new DateTime(actualDay);
		}
		// Keeps begin from lying after end, so reload always creates at least one day.
		if( this.begin.compare(this.end) > 0 )
			this.begin = new DateTime(this.end);


		showAssessableTimeField = false;
		// The assessable-time field can only be shown when the TimeTracking template defines it;
		// the customization may then turn it off but cannot turn it on otherwise.
		if( application.getTemplate("TimeTracking").hasValue("AssessableTime") )
		{
			showAssessableTimeField = true;
			if (configDocument.hasValue("UseAssessableTime"))
				showAssessableTimeField = configDocument.booleanValue("UseAssessableTime");
		}
		
		assessableTimeMode = config.getAssessableTimeMode();

		filter_project_hierarchy2 = false;
		if (configDocument.hasValue("Filter_Project_Hierarchy2"))
			filter_project_hierarchy2 = configDocument.booleanValue("Filter_Project_Hierarchy2");

		filter_withSubProjects = false;
		// Sub-project filtering is read only when hierarchy-2 filtering is off, which is why that
		// flag is read first.
		if (configDocument.hasValue("Filter_WithSubProjects") && ! useFilterProjectHierarchy2())
			filter_withSubProjects = configDocument.booleanValue("Filter_WithSubProjects");
		
		filter_filterCustomers = true;
		if (configDocument.hasValue("Filter_FilterCustomers"))
			filter_filterCustomers = configDocument.booleanValue("Filter_FilterCustomers");
		
		filter_project_hierarchy1 = null;
		if (configDocument.hasValue("Filter_Project_Hierarchy1"))
			filter_project_hierarchy1 = configDocument.stringValue("Filter_Project_Hierarchy1");

		noWarningProjectTimes = false;
		if (configDocument.hasValue("NoWarningProjectTimes"))
			noWarningProjectTimes = configDocument.booleanValue("NoWarningProjectTimes");

		// reload loads the job lists and builds the days; the job loop below reads the
		// jobsForEmployee it fills.
		reload();

		// Presence names are registered only when some table template accepts the PRESENCE type.
		if( model.getAllDefinedTypes().contains(
			TTType.PRESENCE) )
		{
			CollectionManager cm = application.getCollectionManager();
			Collection presences = cm.getCollection("Presence");
			for( int i=0; i < presences.size(); ++i )
			{
				String item = presences.get(i).stringValue();
				model.addName( application, item, TTType.PRESENCE );
				otherNames.add(new Value(item), (byte)1);
			}
		}
		// "Break" is always registered with the model as a CUSTOM name, even when the config keeps
		// it out of otherNames.
		model.addName( application, "Break", TTType.CUSTOM );
		if ( ! config.getSuppressBreaks())
			otherNames.add(new Value("Break"), (byte)1);

		// Registers only the filtered jobs; jobs hidden by the filters at this point are not added
		// to the model here.
		for( int i=0; i < jobsForEmployee.getDocumentCount(); ++i )
		{
			Document job = jobsForEmployee.getDocument(i);
			model.addName(application, job.stringValue("Job"), TTType.JOB);
		}

		// Runs after the presence loop, so "Present" stays registered in the model but is not
		// offered in otherNames.
		int index =otherNames.getIndex(new Value("Present"));
		if( index != -1 )
			otherNames.remove(index);
	}

	/**
	 * Finds the index of the loaded day whose date compares equal and queues the name there; a
	 * date outside the range queues nothing.
	 */
	public void scheduleForSave(DateTime day, TTType type, String name)
	{
		for( int i=0; i < getDayCount(); ++i )
			if( getDay(i).getDay().compare(day) == 0 )
			{
				scheduleForSave( i, type, name );
				break;
			}
	}

	/**
	 * Records in a map from day index to a map from type to a set of names; repeated calls with
	 * the same arguments leave a single entry. The index is not checked here, so an index outside
	 * 0 to getDayCount()-1 makes save throw when it calls getDay.
	 */
	@SuppressWarnings("unchecked")
	public void scheduleForSave(int day, TTType type, String name)
	{
		// get day
		Map types = (Map)scheduledForSave.get(new Integer(day));
		if( types == null )
		{
			types = new HashMap();
			scheduledForSave.put( new Integer(day), types );
		}
		// get type
		Set names = (Set)types.get( type );
		if( names == null )
		{
			names = new HashSet();
			types.put( type, names );
		}
		// add name
		if( ! names.contains(name) )
			names.add(name);
	}

	/**
	 * With showOnly nothing is written and listeners are always notified. Otherwise each queued
	 * day's Day.save receives its type-to-names map, the queue is cleared, and listeners are
	 * notified only if something was queued. If one Day.save throws, the clear is skipped, so
	 * every queued day, written or not, stays queued.
	 */
	@SuppressWarnings("unchecked")
	public void save(boolean showOnly)
		throws DatastoreException,
			ApplicationException
	{
		if( showOnly )
		{
			modelEventSender.notifyListeners();
			return;
		}

		boolean changed = false;

		// store every modified day
		for( Iterator i = scheduledForSave.keySet().iterator();
			i.hasNext(); )
		{
			Integer day = (Integer)i.next();
			getDay(day.intValue()).save( (Map)scheduledForSave.get(day) );
			changed = true;
		}
		scheduledForSave.clear();

		if( changed )
			modelEventSender.notifyListeners();
	}

	/**
	 * Adds a presence with no period or time, bypassing the access checks of addPeriod while still
	 * passing true for useAccess to Day.add.
	 */
	public byte addPresence(
		int day, String presence, byte restriction)
	{
		return getDay(day).add(
			TTType.PRESENCE, presence, null, null, null, null, null, null, null, null, null, restriction, true);
	}
	
	/**
	 * With useAccess, a job whose access level is not 9 returns 4 and a presence without level 9
	 * returns 5, each after an error message; otherwise the result comes from Day.add.
	 */
	public byte addPeriod(
		int day, TTType type, String name, String note, String internalNote, Value assessableTime, Value normalizedTime, 
		TimePeriod period, Double time, DocumentLink customer, DocumentLink occupation,
		String subPresence,
		byte restriction, boolean useAccess)
	{
		if (useAccess)
		{
			if( type == TTType.JOB &&
					getJobAccess(name) != 9 )
				{
					addMessage(day, (byte) 2,
						new LocalizedString("TimeTracker", "You don't have the permission to add a Timeperiod for $0", name));
					return 4;
				}
			else if (type == TTType.PRESENCE &&
					getPresenceAccess() != 9)
				{
					addMessage(day, (byte) 2,
						new LocalizedString("TimeTracker", "You don't have the permission to add a Timeperiod for a Presence"));
					return 5;
				}
		}

		// Adding time to a job first reactivates its project chain through activateJob.
		if( type == TTType.JOB )
		{
		    activateJob(name);

		    // An assessable time is derived only when none is given: in EXTERNAL_JOB mode from an
		    // external job, in EXTERNAL_PROJECT mode from a job whose project is marked External.
		    // It equals the period's hours when a period exists, otherwise time, so one of them
		    // must be non-null; a 9:00 to 11:30 period gives 2.5.
		    if (assessableTime == null)
		    {
				// Looked up in the unfiltered list, so a job hidden by filters still resolves.
				Document job = getJobInternal(getJobIndexInternal(name));
				if (assessableTimeMode != AssessableTimeMode.NONE)
				{
					if ( assessableTimeMode == AssessableTimeMode.EXTERNAL_JOB
							 && new de.norvovex.project.Job(job).isExternal() )
					{
						if (period != null)
							assessableTime = new Value(period.getHours());
						else
							assessableTime = new Value(time.doubleValue());
					}

					if ( assessableTimeMode == AssessableTimeMode.EXTERNAL_PROJECT )
					{
						de.norvovex.project.Job jobUtil = new de.norvovex.project.Job(job);
						Document project = jobUtil.getProject(false);
						if (project != null && project.booleanValue("External"))
						{
							if (period != null)
								assessableTime = new Value(period.getHours());
							else
								assessableTime = new Value(time.doubleValue());
						}
					}
				}
		    }
		}

		return getDay(day).add(type, name, note, internalNote, assessableTime, normalizedTime, period, time, customer, occupation, subPresence, restriction, useAccess);
	}

	/**
	 * Adds a "Present" presence for each job period of the current day, so presence covers every
	 * stretch of job time; each add goes through addPeriod with access checks on.
	 */
	public void comeAndGo()
	{
		TimePeriods periodsDuringWork = getPeriods(currentDay, TTType.JOB);
		if (periodsDuringWork.periodCount() > 0)
		{
			for (int i=0; i<periodsDuringWork.periodCount();i++)
			{
				TimePeriod periodDuringWork = periodsDuringWork.getPeriod(i);
				TimePeriod wholePeriodDuringWork = new TimePeriod(periodDuringWork.getStart(), periodDuringWork.getEnd());
				addPeriod(currentDay, TTType.PRESENCE, "Present",
					null, null, null, null, periodDuringWork, null, null, null, null, (byte) 0, true);
			}
		}
	}

	/**
	 * Returns the given day.
	 *
	 * @param day  zero-based (0 .. number of days - 1)
	 * @return The requested day.
	 */
	public Day getDay( int day )
	{
		return (Day)days.get(day);
	}

	/**
	 * Returns the day for the given date.
	 * @param date  Project time for this date is returned.
	 * @return The requested day.
	 */
	public Day getDay(DateTime date)
	{
		// A date outside the loaded range makes getDayIndex return -1, and the Vector lookup then
		// throws.
		return (Day) days.get( getDayIndex(date) );
	}

	/**
	 * Returns the index for the day for the given date.
	 * @param date  Project time for this date is returned.
	 * @return The index for the requested day or -1.
	 */
	public int getDayIndex(DateTime date)
	{
		// A linear search using equals on each day's date, so its cost grows with the number of
		// loaded days.
		for (int i = 0; i < days.size(); i++)
		{
			if (((Day)days.get(i)).getDay().equals(date))
				return i;
		}
		return -1;
	}

	/**
	 * @return Returns the projectile.
	 */
	public Projectile getProjectile()
	{
		return projectile;
	}

	/**
	 * Shortens a time period if it is outside of allowed limits.
	 * @param period  The time period to restrict.
	 */
	public void restrictHoursPeriod(DependentTimePeriod period)
	{
		// The index is the number of days from begin to the period's date, so that date must lie
		// inside the loaded range.
		DateTime day = period.getDay();
		Day dependent = getDay((int)begin.daysTill(day));
		restrictHoursPeriod( period, dependent, day );
	}

	/**
	 * Shortens a time period if it is outside of allowed limits.
	 * @param period  The time period to restrict.
	 * @param dependent  The day for this time period.
	 * @param day The date of the day.
	 */
	public void restrictHoursPeriod(DependentTimePeriod period, Day dependent, DateTime day)
	{
		// Trims the period only when a Restriction exists for its type and name, in three stages:
		// to the time the restriction allows that day minus time already held by the tables
		// accepting this entry, then to each table's MaxTime minus that table's current total, and
		// finally, for a nonzero mode, to zero if any trimming happened. Each trim adds a message.
		double time = period.getHours();
		Restriction r = (Restriction)restrictions.get(period.getType(), period.getName());
		if( r != null )
		{
			// Restriction - limit to allowed time
			List tables = model.findTables( period.getType(), period.getName() );
			TimePeriods tp = new TimePeriods();
			for (int i = 0; i < tables.size(); i++)
			{
				tp.add( dependent.getPeriodsOfTable( (String)tables.get(i) ) );
			}
			// The reference window starts at the day's date; the restriction then cuts it down to
			// the times it allows.
			TimePeriods reference = new TimePeriods();
			DateTime refStart = new DateTime( day );
			DateTime refEnd = new DateTime( refStart );
			refEnd.add(5, 1);
			reference.add(
				new TimePeriod( refStart, refEnd ) );
			reference = r.restrict( reference, dependent, period.getType(), period.getName(), false );
			// Let other tables have priority
			reference.cutOut(tp);
			// result is what remains allowed: if the restriction allows 8:00 to 18:00, that is 10
			// h, and other tables already hold 4 h inside it, result is 6 h and a 7 h entry is cut
			// to 6 h.
			double result = reference.getTimeInHours();
			//Does it fit?
			if (time > result)
			{
				period.setTimeInHours(result);
				addMessage(period.getDay(), (byte) 1,
					new LocalizedString( null, application.getCaption("Value.Presence", period.getName())
						+ ": " + application.getCaption("TimeTracker", "Only") + " " + result + "h " +
						application.getCaption("TimeTracker", "of") + " " + time + "h " +
						application.getCaption("TimeTracker", "were allowed due to overlapping time")
						+ " " ));
			}

			// Restriction 2 - limit by table maximum times
			for (int i = 0; i < tables.size(); i++)
			{
				String tableName = (String)tables.get(i);
				// A MaxTime that parses to 0 sets no limit, -1 uses the employee's estimated
				// working time for the day, and any other value is taken as hours; with MaxTime 8
				// and 5 h already used, result drops to 3 if it was larger.
				String maxTimeString = model.getTableAttribute(tableName, "MaxTime");
				double maxTime = new Value(maxTimeString).doubleValue();
				if (maxTime != 0.0)
				{
					if (maxTime == -1.0)
					{
						maxTime = getWorkingTimeDay(day);
					}
					double alreadyUsed = dependent.getTableTotal(tableName);
					if (maxTime - alreadyUsed < result)
					{
						result = maxTime - alreadyUsed;
					}
				}
			}			
			//Does it fit?
			if (period.getHours() > result)
			{
				period.setTimeInHours(result);
				addMessage(period.getDay(), (byte) 1,
					new LocalizedString( null, application.getCaption("Value.Presence", period.getName())
						+ ": " + application.getCaption("TimeTracker", "Only") + " " + result + "h " +
						application.getCaption("TimeTracker", "of") + " " + time + "h " +
						application.getCaption("TimeTracker", "were allowed due to maximum time of the tables")
						+ " " ));
			}			
			
			// For a nonzero mode a partial fit is not accepted: any shortening drops the period to
			// zero hours and reports an error.
			if (period.getMode() != 0)
			{
				if (time != period.getHours())
				{   
				    period.setTimeInHours(0.0);
					addMessage(period.getDay(), (byte) 2,
						new LocalizedString( null, application.getCaption("Value.Presence", period.getName())
							+ ": " + application.getCaption("TimeTracker", "Could not add entry: not enougth free time on day available")
							));
				}
			}
		}
	}

	/**
	 * Checks whether adding the given period breaches the daily limits for
	 * project time, working time and total time.
	 * Exceeding 24 hours is an error, exceeding the advised maximum of the
	 * configuration is a warning.
	 *
	 * @param period The time period to be added.
	 * @param dependent The corresponding day.
	 * @param date The date of the day.
	 * @return 35 if a limit of 24 hours is exceeded, otherwise 0.
	 */
	public byte checkHoursPeriod(DependentTimePeriod period, Day dependent, DateTime date)
	{
		byte status = 0;
		double time = period.getHours();

		// Project time
		TTType type = period.getType();
		// Totals are taken from the day found by date; each sums the day's fixed periods and
		// unfixed time, and the new hours count only toward the kind the entry belongs to.
		Day day = getDay(date);
		TimePeriods oldProjecttime = day.getPeriods(TTType.JOB);
		double oldPseudotime = day.getUnfixedTime(TTType.JOB);
		double projecttime =  oldProjecttime.getTimeInHours() + oldPseudotime;
		if (period.getType() == TTType.JOB)
			projecttime += time;

		// Work time
		TimePeriods oldWorktime = day.getPeriods(TTType.PRESENCE);
		double oldPseudotime2 = day.getUnfixedTime(TTType.PRESENCE);
		double worktime =  oldWorktime.getTimeInHours() + oldPseudotime2;
		if (period.getType() == TTType.PRESENCE)
			worktime += time;

		// Total time 
		TimePeriods totaltime = new TimePeriods(oldProjecttime);
		totaltime.add(oldWorktime);
		double totaltime2 = totaltime.getTimeInHours() + oldPseudotime + oldPseudotime2;
		if (type == TTType.JOB || type == TTType.PRESENCE)
			totaltime2 += time;
		
		//
		// 1.) Check if maximumAdvisedDailyProjecttime will be breached:
		if (projecttime > 24.0)
		{
			addMessage(date, (byte) 2,
				new LocalizedString( null,
					date.getDateString() + ", " + application.getCaption("TimeTracker", "Project time") + " > 24h"));
			status = 35;
		}
		else if (projecttime > config.getMaximumAdvisedDailyProjecttime())
		{
			addMessage(date, (byte) 1,
				new LocalizedString( null,
					date.getDateString() + ", " + application.getCaption("TimeTracker", "tracked time exceeds advised daily projecttime of") 
						+ " " + config.getMaximumAdvisedDailyProjecttime() + " h"));
		}

		//
		// 2.) Check if maximumAdvisedDailyWorktime will be breached:
		if (worktime > 24.0)
		{
			addMessage(date, (byte) 2,
				new LocalizedString( null,
					date.getDateString() + ", " + application.getCaption("TimeTracker", "Working time") + " > 24h"));
			status = 35;
		}
		else if (worktime > config.getMaximumAdvisedDailyWorktime())
		{
			addMessage(date, (byte) 1,
				new LocalizedString( null,
					date.getDateString() + ", " + application.getCaption("TimeTracker", "tracked time exceeds advised daily worktime of") 
						+ " " + config.getMaximumAdvisedDailyWorktime() + " h"));
		}

		//
		// 3.) Check if maximumAdvisedDailyTotaltime will be breached:
		if (totaltime2 > 24.0)
		{
			addMessage(date, (byte) 2,
				new LocalizedString( null,
					date.getDateString() + ", " + application.getCaption("TimeTracker", "Total time") + " > 24h"));
			status = 35;
		}
		else if (totaltime2 > config.getMaximumAdvisedDailyTotaltime())
		{
			addMessage(date, (byte) 1,
				new LocalizedString( null,
					date.getDateString() + ", " + application.getCaption("TimeTracker", "tracked time exceeds advised daily totaltime of") 
						+ " " + config.getMaximumAdvisedDailyTotaltime() + " h"));
		}

		return status;
	}

	/**
	 * @return Returns the calendar.
	 */
	public Calendar getCalendar()
	{
		return calendar;
	}

	public TimeTrackerView getTimeTrackerView()
	{
		return timeTrackerView;
	}

	public void setTimeTrackerView(TimeTrackerView value)
	{
		this.timeTrackerView = value;
	}

	/**
	 * Requires setTimeTrackerView to have been called first.
	 */
	public boolean checkDayChange(ActionEvent event, boolean fromJobBar)
    	throws DatastoreException,
    		IOException,
    		ApplicationException
	{
		return timeTrackerView.dayChange(event, fromJobBar);
	}

	/**
	 * Hands over the pending log and clears it, so each message is returned once; null when
	 * nothing was logged since the last call.
	 */
	public Log getMessages()
	{
		Log res = messages;
		messages = null;
		return res;
	}

	/**
	 * The date prefix is added only when a date is given and the loaded range is not exactly one
	 * day; otherwise the message is logged as it is.
	 */
	public void addMessage(DateTime date, byte level, LocalizedString message)
	{
		if( messages == null )
			messages = new Log();
		
		if (date != null && getDayCount() != 1)
		{
			LocalizedString dateMessage  = new LocalizedString(null, date.getDateString() + ": ");
			dateMessage.append(message);
			messages.log( level, dateMessage );
		}
		else
		{
			messages.log( level, message );
		}
	}

	/**
	 * Day -1 means no date and so no prefix; any other index must be a loaded day.
	 */
	public void addMessage(int day, byte level, LocalizedString message)
	{
		DateTime date = day == -1 ? null : getDate(day);
		addMessage(date, level, message);
	}

	/**
	 * ANY_DAY always matches, ACTUAL_DAY compares fields 6 and 1 with the current time, WORK_DAY
	 * and HOLIDAY ask the calendar, and the weekday types compare field 7 with Sunday as 1 through
	 * Saturday as 7. A type matching none of these gives false.
	 */
	public boolean isDayType(DateTime date, DayType type)
	{
		boolean result = false;
		if( type == DayType.ANY_DAY )
			result = true;
		else if( type == DayType.ACTUAL_DAY )
		{
			DateTime now = new DateTime();
			if(    date.get(6) == now.get(6)
				&& date.get(1) == now.get(1) )
				result = true;
			else
				result = false;
		}
		else if( type == DayType.WORK_DAY )
			result = calendar.isWorkingDay(date) != 2;
		else if( type == DayType.HOLIDAY )
			result = calendar.isHoliday(date) == 2;
		else if( type == DayType.MONDAY )
			result = date.get(7) == 2;
		else if( type == DayType.TUESDAY )
			result = date.get(7) == 3;
		else if( type == DayType.WEDNESDAY )
			result = date.get(7) == 4;
		else if( type == DayType.THURSDAY )
			result = date.get(7) == 5;
		else if( type == DayType.FRIDAY )
			result = date.get(7) == 6;
		else if( type == DayType.SATURDAY )
			result = date.get(7) == 7;
		else if( type == DayType.SUNDAY )
			result = date.get(7) == 1;

		return result;
	}

	/**
	 * Builds the restriction table keyed by type and item name, one entry per linked definition
	 * document; a definition that raises ClassNotFoundException is logged and skipped.
	 */
	@SuppressWarnings("rawtypes")
	private void createRestrictions(Collection allRestrictions)
	{
		restrictions = new DoubleHashtable();

		for( int i=0; i < allRestrictions.size(); ++i )
		{
			DocumentLink link = allRestrictions.get(i).documentLinkValue();
			if( link != null )
			{
				link.setAccessControl( false );
				Document data = null;
				data = link.getDocument();
				try
				{
					addRestriction(data);
				}
				catch( ClassNotFoundException e )
				{
					application.log(
						e, "Problem in restriction definition: " + data.debug());
				}
			}
		}
	}

	/**
	 * A ClassNotFoundException from building the type or the restriction propagates to
	 * createRestrictions.
	 */
	private void addRestriction(Document data)
		throws ClassNotFoundException
	{
		String name = data.stringValue("Item");
		TTType type = TTType.forName(
			data.stringValue("Type") );
		restrictions.put( type, name, createRestriction(data) );
	}

	/**
	 * Builds a Restriction from three collections: optional Special names, then Allow and Deny
	 * entries, each with a day type and Periods holding Begin and End times. Each period is added
	 * to allow or deny for its day type; a period that fails to build is logged and skipped. The
	 * day-type lookup sits outside the try blocks, so an exception there leaves the method.
	 */
	@SuppressWarnings("rawtypes")
	protected Restriction createRestriction(Document data)
		throws ClassNotFoundException
	{
		// Allow and Deny, and each entry's Periods, are used without null checks, so they must
		// exist; Special alone is optional.
		Collection allows = data.collectionValue( "Allow" );
		Collection denies = data.collectionValue( "Deny" );

		Restriction result = new Restriction(this);

		Collection Special = data.collectionValue( "Special" );
		if (Special != null)
		{
			for( int i=0; i < Special.size(); ++i )
			{
				result.setSpecial(Special.get(i).stringValue());
			}
		}

		for( int i=0; i < allows.size(); ++i )
		{
			DocumentLink link = allows.get(i).documentLinkValue();
			if( link != null )
			{
				link.setAccessControl( false );
				Document entry = link.getDocument();
				DayType dayType = DayType.forName(
					entry.stringValue("Type"));

				// Times
				Collection allowed = entry.collectionValue( "Periods" );
				for( int j=0; j < allowed.size(); ++j )
				{
					DocumentLink timeLink = allowed.get(j).documentLinkValue();
					if( timeLink != null )
					{
						timeLink.setAccessControl( false );
						Document time = timeLink.getDocument();
						String start = time.stringValue("Begin");
						String end = time.stringValue("End");

						try
						{
							DateTime from = new DateTime();
							from.setTime( start );

							DateTime to = new DateTime();
							to.setTime( end );

							result.allow(
								dayType, new TimePeriod(from, to));
						}
						catch( Exception e )
						{
							application.log(e);
						}
					}
				}
			}
		}

		for( int i=0; i < denies.size(); ++i )
		{
			DocumentLink link = denies.get(i).documentLinkValue();
			if( link != null )
			{
				link.setAccessControl( false );
				Document entry = link.getDocument();
				DayType dayType = DayType.forName(
					entry.stringValue("Type"));

				// Times
				Collection denied = entry.collectionValue( "Periods" );
				for( int j=0; j < denied.size(); ++j )
				{
					DocumentLink timeLink = denied.get(j).documentLinkValue();
					if( timeLink != null )
					{
						timeLink.setAccessControl( false );
						Document time = timeLink.getDocument();
						String start = time.stringValue("Begin");
						String end = time.stringValue("End");

						try
						{
							DateTime from = new DateTime();
							from.setTime( start );

							DateTime to = new DateTime();
							to.setTime( end );

							result.deny(
								dayType, new TimePeriod(from, to));
						}
						catch( Exception e )
						{
							application.log(e);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Builds a three-level table: type, then item name, then attribute name to Value. Every field
	 * of a definition except Type and Item becomes an attribute, and getAttribute reads this table
	 * with fallbacks. A definition whose type raises ClassNotFoundException is logged and skipped.
	 */
	@SuppressWarnings("rawtypes")
	private void createAttributes(Collection allAttributes)
	{
		attributes = new Hashtable();

		for (int i = 0; i < allAttributes.size(); ++i )
		{
			DocumentLink link = allAttributes.get(i).documentLinkValue();
			if (link != null)
			{
				link.setAccessControl( false );
				Document data = link.getDocument();
				String itemName = data.stringValue("Item");

				try
				{
					// Type to document
					TTType type = TTType.forName(data.stringValue("Type"));
					Hashtable sublevel = (Hashtable)attributes.get(type);
					if (sublevel == null)
					{
						sublevel = new Hashtable();
						attributes.put(type, sublevel);
					}
					for (int j = 0; j < data.size(); j++)
					{
						String attributeName = data.getName(j);
						if( attributeName.equals("Type") )
							continue;
						if( attributeName.equals("Item") )
							continue;
						Value value = data.getValue(j);
						// Table to name
						Hashtable sublevel2 = (Hashtable)sublevel.get(itemName);
						if (sublevel2 == null)
						{
							sublevel2 = new Hashtable();
							sublevel.put(itemName, sublevel2);
						}
						sublevel2.put(attributeName, value);
					}
				}
				catch (ClassNotFoundException ex)
				{
					application.log(
						ex, "Problem in attribute definition: " + data.debug());
				}
			}
		}
	}

	/**
	 * Uses the config's future-tracking flag.
	 */
	public void setTime(DateTime begin, DateTime end)
	{
		setTime(begin, end, config.getAllowFutureTracking());
	}

	/**
	 * Normalises both ends with round(5, true) instead of setMidnight, clamps to today and to
	 * begin not after end as the constructor does, resets to the first day, and calls
	 * reload(true), which rebuilds the days without reloading the employee or the job lists.
	 */
	public void setTime(DateTime begin, DateTime end, boolean allowFutureTracking)
	{
		this.begin = new DateTime(begin);
		this.end = new DateTime(end);
		this.begin.round(5, true);
		this.end.round(5, true);
		DateTime actualDay = new DateTime();
		actualDay.round(5, true);

		if( ! allowFutureTracking  )
		{
			if( this.begin.compare(actualDay) > 0 )
				this.begin = new DateTime(actualDay);
			if( this.end.compare(actualDay) > 0 )
				this.end = new DateTime(actualDay);
		}
		if( this.begin.compare(this.end) > 0 )
			this.begin = new DateTime(this.end);

		currentDay = 0;
		reload(true);
	}

	/**
	 * Check for wrong entries avoiding that the user saves data
	 * corrupting the database.
	 * @return <code>true</code> if saving is allowed.
	 */
	public boolean plausibilityCheck()
	{
		// Does not stop at the first failing day; every day's check runs.
		boolean saveAllowed = true;
		for( int i = 0; i < getDayCount(); i++ )
			if( !getDay(i).plausibilityCheck() )
				saveAllowed = false;
		return saveAllowed;
	}

	/**
	 * Returns the estimated working time
	 */
	public double getWorkingTimeDay(DateTime date)
	{
		// A datastore failure is logged and gives 0, so a table with MaxTime -1 then allows no
		// further time in restrictHoursPeriod.
		try
		{
			return new Employee(getEmployee()).getEstimatedWorkingTime(date);
		}
		catch (DatastoreException ex)
		{
			application.log(ex);
			return 0.0;
		}
	}

	/**
	 * Returns the JobDL for PerDiem
	 */
	public DocumentLink getPerDiemJob(int day)
	{
		return getDay(day).getPerDiemJob();
	}

	/**
	 * Returns whether the PerDiem is fixed
	 */
	public boolean isPerDiemFixed(int day)
	{
		return getDay(day).isPerDiemFixed();
	}

	/**
	 * Sets the JobDL for PerDiem
	 */
	public void setPerDiem(int day, DocumentLink jobdl)
		throws DatastoreException, ApplicationException
	{
		 getDay(day).setPerDiem(jobdl);
	}

	/**
	 * Returns the collection of free jobs
	 */
	public Collection getFreeJobs(boolean filterWorkshifts, boolean filterUnits)
	{
		// Free
		if (freeJobs == null)
		{
			// Runs the query for free jobs once and caches it until reload; without a "Free" field
			// on the Job template an empty collection is returned and nothing is cached. The
			// cached jobs then pass up to three filters in turn: project state, the employee's
			// units, and the employee's skills.
			if( ! application.getTemplate("Job").hasValue("Free") )
				return new Collection( application );
			
			Query query = new Query();
			query.setAccessControl(false);
			query.setSpecialProperty(
				"SQL_LoadAll", new Value(true));
			query.setDocumentType("Job");
			query.add( Query.exp("Free", "=", new Value(true)));
			freeJobs = application.performQuery(query);
		}
		
		Collection free = new Collection(freeJobs.getCollection());

		// Active
		Collection active = new Collection(application);
		// A job stays when it has no project or its project is Active or Advance; if the project
		// cannot be loaded the error is logged and the job stays.
		for (int i = 0; i < free.size(); i++)
		{
			Document job = free.get(i).documentLinkValue().getDocument();
			if (job.documentLinkValue("Project") == null)
			{
				active.add(new Value(new DocumentLink(job)));
			}
			else
			{
				DocumentLink projectLink = job.documentLinkValue("Project");
				projectLink.setAccessControl( false );
				try
				{
					Document project = application.getDocument(projectLink);
					if (project.stringValue("Active").equals("Active") || project.stringValue("Active").equals("Advance"))
						active.add(new Value(new DocumentLink(job)));	
				}
				catch (Exception ex)
				{
					application.log( ex );
					active.add(new Value(new DocumentLink(job)));				}
			}
		}
		free = active;

		// Units
		if (filterUnits)
		{
			// The employee's units are expanded recursively through Subunits; with no units at all
			// the result is empty.
			Collection userUnits = getEmployee().collectionValue("Unit");
			Collection allUnits = new Collection(application);
			for (int i = 0; i < userUnits.size(); i++)
				addUnit(userUnits.get(i).documentLinkValue(), allUnits);
			if (allUnits.size() == 0)
				return new Collection(application);
			Collection jobs = new Collection(application);
			for (int i = 0; i < free.size(); i++)
			{
				Document job = free.get(i).documentLinkValue().getDocument();
				if (job.documentLinkValue("Project") != null)
				{
					DocumentLink projectLink = job.documentLinkValue("Project");
					projectLink.setAccessControl( false );
					// Walks from the job's project up through ParentProject until a project whose
					// Unit is among the collected units keeps the job. An access or datastore
					// error ends the walk and the job is not kept.
					while( projectLink != null )
					{
						try
						{
							Document project = application.getDocument(projectLink);
							projectLink = project.documentLinkValue("ParentProject");
							if( project.documentLinkValue("Unit") != null )
								if( allUnits.contains(project.getValue("Unit")) )
								{	jobs.add(new Value(new DocumentLink(job)));
									break;
								}
						}
						catch (AccessException ex) {
							break;
						}
						catch (DatastoreException ex) {
							application.log(ex);
							break;
						}
					}
				}
			}
			free = jobs;
			
			// Skills
			if (filterWorkshifts)
			{
				// Builds one Occupation expression per skill and per nested sub-occupation; a
				// single expression is added alone, several are combined into one QueryExpression.
				// The free jobs are then filtered in memory through a CollectionDocumentImpl. An
				// employee without skills gets an empty result.
				Query query = new Query();
				Collection userSkills = getEmployee().collectionValue("Skills");
				if (userSkills.size() == 0)
					return new Collection(application);
				Vector expressions = new Vector();
				for (int i = 0; i < userSkills.size(); i++)
					addExpressionsForSkill(userSkills.get(i).documentLinkValue(), expressions);
				if (expressions.size() == 1)
					query.add((QueryExpression)expressions.elementAt(0));
				else
				{
					QueryExpression expressions2[] = new QueryExpression[expressions.size()];
					for (int i = 0; i < expressions.size(); i++)
						expressions2[i] = (QueryExpression) expressions.elementAt(i);
					query.add( new QueryExpression(false, expressions2));
				}
				
				CollectionDocument tmp = new CollectionDocumentImpl(application, "", free);
				free = tmp.filterDocuments(query).getCollection();
			}
		}
		else if (filterWorkshifts)
		{
			// The same skill filter as above, applied when unit filtering is off.
			Query query = new Query();
			Collection userSkills = getEmployee().collectionValue("Skills");
			if (userSkills.size() == 0)
				return new Collection(application);
			Vector expressions = new Vector();
			for (int i = 0; i < userSkills.size(); i++)
				addExpressionsForSkill(userSkills.get(i).documentLinkValue(), expressions);
			if (expressions.size() == 1)
				query.add((QueryExpression)expressions.elementAt(0));
			else
			{
				QueryExpression expressions2[] = new QueryExpression[expressions.size()];
				for (int i = 0; i < expressions.size(); i++)
					expressions2[i] = (QueryExpression) expressions.elementAt(i);
				query.add( new QueryExpression(false, expressions2));
			}
			
			CollectionDocument tmp = new CollectionDocumentImpl(application, "", free);
			free = tmp.filterDocuments(query).getCollection();
		}

		return free;
	}

	/**
	 * Adds an Occupation expression for the workshift, then recurses into its SubOccupations; a
	 * load failure is logged after the workshift's own expression was added.
	 */
	@SuppressWarnings("unchecked")
	private void addExpressionsForSkill(DocumentLink workshiftDL, Vector expressions)
	{
		if( workshiftDL != null )
		{
			expressions.add(new QueryExpression("Occupation", (byte) 0, new Value(workshiftDL)));
			
			workshiftDL.setAccessControl( false );
			try
			{
				Document workshift = application.getDocument(workshiftDL);
				if (workshift.hasValue("SubOccupations"))
				{
					Collection workshifts = workshift.collectionValue("SubOccupations");
					for (int i = 0; i < workshifts.size(); i++)
						addExpressionsForSkill(workshifts.get(i).documentLinkValue(), expressions);
				}
			}
			catch( Exception e )
			{
				application.log(e);
			}
		}
	}

	/**
	 * Adds the unit and, recursively, all its Subunits to tree; a load failure is logged after the
	 * unit itself was added.
	 */
	@SuppressWarnings("unchecked")
	private void addUnit(DocumentLink unitLink, Collection tree)
	{
		if( unitLink != null )
		{
			tree.add(new Value(unitLink), (byte)1);
			
			unitLink.setAccessControl( false );
			try
			{
				Document unit = application.getDocument(unitLink);
				if (unit.hasValue("Subunits"))
				{
					Collection units = unit.collectionValue("Subunits");
					for (int i = 0; i < units.size(); i++)
						addUnit(units.get(i).documentLinkValue(), tree);
				}
			}
			catch( Exception e )
			{
				application.log(e);
			}
		}
	}
	
	public Document getFilterCustomer()
	{
		return filterCustomer;
	}
	
	public Document getFilterProject()
	{
		return filterProject;
	}
	
	/**
	 * A null link clears the customer filter; a link that fails to load is logged and leaves the
	 * filter unchanged.
	 */
	public void setFilterCustomer(DocumentLink customerDL)
	{
		if (customerDL == null)
		{
			setFilterCustomer( (Document)null );
			return;
		}

		customerDL.setAccessControl( false );
		try
		{
			setFilterCustomer(application.getDocument(customerDL));
		}
		catch( Exception e )
		{
			application.log(e);
		}
	}
	
	/**
	 * A null link clears the project filter; a link that fails to load is logged and leaves the
	 * filter unchanged.
	 */
	public void setFilterProject(DocumentLink projectDL)
	{
		if (projectDL == null)
		{
			setFilterProject( (Document)null );
			return;
		}

		projectDL.setAccessControl( false );
		try
		{
			setFilterProject(application.getDocument(projectDL));
		}
		catch( Exception e )
		{
			application.log(e);
		}
	}

	/**
	 * Rebuilds the job lists under the new project filter and notifies listeners.
	 */
	private void setFilterProject(Document filter)
	{
		filterProject = filter;
		setAllJobsForEmployee();
		modelEventSender.notifyListeners();
	}
	
	/**
	 * A new customer invalidates the chosen project, so the project filter is cleared and the
	 * project choice list rebuilt before the job lists.
	 */
	private void setFilterCustomer(Document filter)
	{
		filterCustomer = filter;
		filterProject = null;
		createFilterProjectQuery();
		setAllJobsForEmployee();
		modelEventSender.notifyListeners();
	}
	
	/**
	 * Registers a named query for customers reached from the employee's jobs through their
	 * projects, restricted by two alternative conditions on Job.Closed and to projects that are
	 * Active or Advance. It then refills the shared "TimeTracker_FilterCustomers" collection with
	 * the sorted result.
	 */
	public void createFilterCustomerQuery()
	{
		Query query = new Query("TimeTracker_FilterCustomers");
		query.setDocumentType("Customer");
		query.setAccessControl(false);
		query.add(Query.exp("Job.Project", "->", "Project"));
		query.add(Query.exp("Job.Employee", "=", new Value(new DocumentLink(getEmployee()))));
		query.addQueryExpression(new QueryExpression(false,
			new QueryExpression("Job.Closed", (byte) 0, new Value((byte) 4)), 
			new QueryExpression("Job.Closed", (byte) 5, new Value(begin))));
		query.addQueryExpression(new QueryExpression(false,
				new QueryExpression("Project.Active", (byte) 0, new Value("Active")), 
				new QueryExpression("Project.Active", (byte) 0, new Value("Advance"))));
		query.add(Query.exp("Project.Customer", "->", "Customer"));
		application.getQueryManager().addQuery(query);
		Collection filterCustomer = application.getCollectionManager().getCollection("TimeTracker_FilterCustomers");
		filterCustomer.clear();
		filterCustomer.add(application.getQueryManager().getQueryResult(
			application, "TimeTracker_FilterCustomers", true).getCollection(), false, (byte)1);
		filterCustomer.sort(application);
	}
				
	/**
	 * Refills the shared "TimeTracker_FilterProjects" collection from allJobsForEmployee, which
	 * must already be loaded. A job counts if it is released for tracking or has no such field,
	 * has no Closed date and has a project that is Active or Advance, or also Open or Passive when
	 * activeOnly is off. With a customer filter set, projects are screened against it first. The
	 * project itself, or its TopProject under hierarchy-2 filtering, is added.
	 */
	@SuppressWarnings("unchecked")
	public void createFilterProjectQuery()
	{
		Collection filterProject = application.getCollectionManager().getCollection("TimeTracker_FilterProjects");
		filterProject.clear();

		for(int i = 0, jobCount = allJobsForEmployee.getDocumentCount(); i < jobCount; i++)
		{
			Document job = allJobsForEmployee.getDocument(i);
			// hasValue is checked on the job here, whereas setAllJobsForEmployee checks the Job
			// template.
			if (!job.hasValue("AutomatedReleaseForTimeTracker") || job.booleanValue("AutomatedReleaseForTimeTracker"))
			{
				DateTime closed = job.dateTimeValue("Closed");
				if( closed == null &&
					! job.getValue("Project").isNull() )
				{
					DocumentLink projectDL = job.documentLinkValue("Project");
					projectDL.setAccessControl(false);
					Document project = null;
					try
					{
						// An access error leaves project null and drops the job silently; a
						// datastore error is logged and also drops it.
						project = application.getDocument(projectDL);
					}
					catch (AccessException e)
					{
					}
					catch (DatastoreException e)
					{
						application.log(e);
					}
					// Access control on the link is switched back on after loading.
					projectDL.setAccessControl(true);
	
					String active = project != null ? project.stringValue("Active") : null;
					if (active != null && (   activeOnly() ? active.equals("Active") || active.equals("Advance") :
						/* else */                            active.equals("Active") || active.equals("Advance") ||
						                                     active.equals("Open")   || active.equals("Passive")))
					{
						if (filterCustomer != null)
						{
							Value filterCustomerValue = new Value(new DocumentLink(filterCustomer));
							if (project.getValue("Customer").compareTo((byte)1, filterCustomerValue))
								continue;
						}
						if (! filter_project_hierarchy2)
							filterProject.add(job.getValue("Project"), (byte)1);
						else if (! project.getValue("TopProject").isNull())
							filterProject.add(project.getValue("TopProject"), (byte)1);
					}
				}
			}
		}
		filterProject.sort(application);
	}
	
	/**
	 * A job passes only when the project filter, the customer filter and, if given, the
	 * most-recent filter all accept it.
	 */
	private boolean checkFilter(Document job, MostRecentFilter mostRecentFilter)
	{
		if (! checkFilterProject(job))
			return false;

		if (! checkFilterCustomer(job))
			return false;
	
		if (mostRecentFilter != null && ! mostRecentFilter.contains(job))
			return false;

		return true;
	}

	/**
	 * Without a project filter every job passes. Otherwise the job's project must equal the
	 * filter; unless filter_withSubProjects is set, the search continues through ParentProject, so
	 * a job in any sub-project of the filter also matches. A project that fails to load is logged
	 * and fails the job.
	 */
	private boolean checkFilterProject(Document job)
	{
		if (filterProject != null)
		{
			DocumentLink filterDocumentLink = new DocumentLink(filterProject);
			DocumentLink jobProjectDL = job.documentLinkValue("Project");
			Document project;
			while (jobProjectDL != null) {
				if (filterDocumentLink.equals(jobProjectDL))
					return true;
				if (filter_withSubProjects)
					break;
				/* else ... */
				jobProjectDL.setAccessControl(false);
				project = null;
				try
				{
					project = application.getDocument(jobProjectDL);
				}
				catch (Exception e)
				{
					application.log(e);
					return false;
				}
				jobProjectDL = project.documentLinkValue("ParentProject");
			}
			return false;
		}
		return true;
	}
	
	/**
	 * With a customer filter, a job passes only when its project's Customer link equals the
	 * filter; a job without a project fails.
	 */
	private boolean checkFilterCustomer(Document job)
	{
		if (filterCustomer != null)
		{
			DocumentLink filterDocumentLink = new DocumentLink(filterCustomer);
			DocumentLink jobProjectDL = job.documentLinkValue("Project");
			if (jobProjectDL != null)
			{
				jobProjectDL.setAccessControl(false);
				Document project = null;
				try
				{
					project = application.getDocument(jobProjectDL);
				}
				catch (Exception e)
				{
					application.log(e);
					return false;
				}
				if (filterDocumentLink.equals(project.documentLinkValue("Customer")))
						return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Get access for Job.
	 * Get access from AccessRights in Job 
	 * 
	 * @param job The name of the job (Value)
	 * @return The access for this job
	 */
    public int getJobAccess( String job )
	{
		return getJobAccess(getJobInternal(getJobIndexInternal(job)));
	}
        
	/**
	 * Get access for Job.
	 * Get access from AccessRights in Job 
	 * 
	 * @param job the Job-Document
	 * @return The access for this job
	 */
    public int getJobAccess( Document job )
	{
        // Evaluates the job level and the project level through getJobAccessInternal and returns
        // the larger, with a job result of 9 returned at once. With accessJob 7 and accessProject
        // 4, a manager of the job's project gets the larger of 7 and 9, which is 9, and anyone
        // else 7.
        int accessJobResult = getJobAccessInternal(job, accessJob);
        if (accessJobResult == 9)
        	return 9;
        int accessProjectResult = getJobAccessInternal(job, accessProject);
        return  (accessJobResult > accessProjectResult ?
        			   accessJobResult : accessProjectResult);
	}
    
	/**
	 * Get access for Job.
	 * Get access from AccessRights in Job 
	 * 
	 * @param job the Job-Document
	 * @return The access for this job
	 */
    private int getJobAccessInternal( Document job, int accessJob)
	{
		// The parameter shadows the field accessJob, while accessProject is read from the field.
		// The first switch settles -1, 7 and 8 early unless accessProject is at least 2, at least
		// 3 or exactly 4 respectively, and 9 always passes. Without project-manager rights on the
		// job, -1, 7 and 8 are returned as they are and anything else becomes 7; for a project
		// manager, 4, 3 and 2 map to 9, 8 and 7.
		switch ( accessJob )
		{
		case -1:
			if( accessProject < 2 )
				return -1;
			break;
		case 7:
			if( accessProject < 3 )
				return 7;
			break;
		case 8:
			if( accessProject != 4 )
				return 8;
			break;
		case 9:
			return 9;
		default:
			break;
		}

		if( !isProjectManager(job))
		{
	        switch ( accessJob )
			{
			case 8:
			case 7:
			case -1:
				return accessJob;
			default:
				return 7;
			}
		}
		
		switch( accessJob )
		{
		case 4:
			return 9;
		case 3:
			return 8;
		case 2:
			return 7;		
		default:
			switch ( accessJob )
			{
			case 8:
			case 7:
			case -1:
				return accessJob;
			default:
				return 7;
			}			
		}
	}

	/**
	 * Levels 9, 8 and -1 pass through; any other level is reported as 7.
	 */
	public int getPresenceAccess()
	{
		if (accessPresence == 9 || accessPresence == 8 || accessPresence == -1)
			return accessPresence;
		else
			return 7;
	}

	/**
	 * Starts every level at -1 and builds upward, since increaseAccess only raises values.
	 * Tracking one's own time grants job and presence level 9 at once, leaving project at -1. For
	 * another employee, levels come from GeneralGroupTrackingAccess entries for every usergroup
	 * containing the user, from GroupTrackingAccess entries for groups the user is in, and from
	 * ProjectManagerTrackingAccess if the user manages the project of any of the employee's jobs.
	 */
	protected void setAccessMode()
	{
		accessJob = -1;
		accessPresence = -1;
		accessProject = -1;

		projectileUser = projectile.getUser();
		if( projectileUser == null )
			throw new NullPointerException("Not a Projectile User");
		// Matches by the Employee field, so the logged-in user and the employee are the same
		// person when both carry the same value.
		if (projectileUser.stringValue("Employee").equals(employee.stringValue("Employee")))
		{
			accessJob = 9;
			accessPresence = 9;
			return;
		}
		Document config = projectile.getCustomization("TimeTracker");
		
		AccessManager accessManager = application.getAccessManager();
		Collection generalAccess = config.collectionValue("GeneralGroupTrackingAccess");
		if (generalAccess.size() != 0)
		{
			String username = projectileUser.stringValue("Employee");
			Collection allGroups = application.getCollectionManager().getCollection("Usergroups");
			// Collects every usergroup that contains the user, checking membership with hasUser(u,
			// true); a lookup failure for one group is logged and skipped.
			Vector possibleGroups = new Vector();
			for (int i = 0; i < allGroups.size(); i++)
			{
				try
				{
					Group g = accessManager.getGroupByName(allGroups.get(i).stringValue());
					User u = accessManager.getUserByName(username);
					if (g != null && u != null)
						if (g.hasUser(u, true))
							possibleGroups.addElement(g.getName());
				}
				catch (DatastoreException e)
				{
					application.log(e);
				}
			}

			for (int i = 0; i < possibleGroups.size(); i++)
			{
				String groupName = (String)possibleGroups.elementAt(i);
				// Entries have the form group=levels; appending "=" keeps a group name from
				// matching a longer name that begins with it, so "Dev=" does not match
				// "Developers=7,9".
				groupName += "=";
				for (int j = 0; j < generalAccess.size(); j++)
				{
					String access = generalAccess.get(j).stringValue();
					if(access.startsWith(groupName))
						increaseAccess(access.substring(access.indexOf("=") + 1));
				}
			}
		}
		
		Collection groupAccess = config.collectionValue("GroupTrackingAccess");
		for( int i=0; i < groupAccess.size(); ++i )
		{
			String groupName = groupAccess.get(i).stringValue();
			// Each entry has the form group=levels; the part before "=" is the group and the part
			// after goes to increaseAccess.
			String access = groupName.substring(groupName.indexOf("=") +1 );
			groupName = groupName.substring(0, groupName.indexOf("="));
			try
			{
				if( accessManager.isUserInGroup( projectileUser.stringValue("Employee") , groupName ) )
					increaseAccess(access);
			}
			catch( Exception e )
			{
				application.log(e);
			}
		}

		// The job lists are loaded here since the constructor calls setAccessMode before reload
		// has built them; only the first managed job counts, so the project-manager access is
		// applied once.
		setAllJobsForEmployee();
		for (int i= 0; i < jobCountInternal(); i++)
		{
			Document job = getJobInternal(i);
			if (isProjectManager(job))
			{
				increaseAccess(
					config.stringValue("ProjectManagerTrackingAccess"));
				break;
			}
		}
	}

	/**
	 * Parses "job,presence" or "job,presence,project" and raises each level only when the parsed
	 * number is higher; a value without a comma is ignored. For example "7,9,4" raises accessJob
	 * to at least 7, accessPresence to at least 9 and accessProject to at least 4, while "8,8"
	 * leaves accessProject as it is.
	 */
	protected void increaseAccess(String value)
	{
		if( value == null )
			return;
		if( value.indexOf(",") == -1 )
			return;
		String job = value.substring(0, value.indexOf(","));
		value = value.substring(
			value.indexOf(",") + 1);
		if( value.indexOf(",") != -1 )
		{
			String project = value.substring(
				value.indexOf(",") + 1 );
			value = value.substring(0, value.indexOf(",") );
			int intValue = new Value( project ).intValue();
			if( intValue > accessProject )
			{
				accessProject = intValue;
			}
		}
		int intValue = new Value( job ).intValue();
		if( intValue > accessJob )
			accessJob = intValue;
		intValue = new Value( value ).intValue();
		if( intValue > accessPresence )
			accessPresence = intValue;
	}

	/**
	 * Looks the job up in the filtered list, unlike most access code, which uses the unfiltered
	 * one.
	 */
	protected boolean isProjectManager(String job)
	{
		return isProjectManager(getJob(getJobIndex(job)));
	}
	
	/**
	 * True when the job's project lists the logged-in user among its ProjectManagers; a job
	 * without a project, or a project that fails to load, gives false.
	 */
	protected boolean isProjectManager(Document job)
	{
		DocumentLink projectLink = job.documentLinkValue("Project");

		if( projectLink != null )
		{
			projectLink.setAccessControl(false);

            Document project = null;
            try { project = application.getDocument(projectLink); }
            catch (Exception e) {
                application.log(e);
                return false;
            }

			Collection projectLeaders = project.collectionValue("ProjectManagers");
			DocumentLink projectLeaderLink = new DocumentLink(projectile.getUser());
			for (int j=0;j<projectLeaders.size();j++)
				if (projectLeaders.get(j).documentLinkValue().equals(projectLeaderLink))
					return true;
		}

		return false;
	}
	public TimePeriods getPeriods(int day, TTType type)
	{
		return getDay(day).getPeriods(type);
	}

	public TimePeriods getPeriods(int day, TTType type, String name)
	{
		return getDay(day).getPeriods(type, name);
	}

	public double getUnfixedTime(int day, TTType type, String name)
	{
		return getDay(day).getUnfixedTime(type, name);
	}

	public double getUnfixedTime(int day, TTType type)
	{
		return getDay(day).getUnfixedTime(type);
	}

	/**
	 * Asks Projectile for the employee's work-begin time; the int overload moves it onto a given
	 * date.
	 */
	public DateTime getDefaultStartTime()
	{
		return projectile.createEmployee(getEmployee()).getWorkBegin(); 
	}

	public Collection getOtherNames()
	{
		return otherNames;
	}

	/**
	 * Looks the calendar up again by Filiale instead of using the calendar field.
	 */
	public double getWorkingHoursDay () {
		return projectile.getCalendar (employee.stringValue("Filiale")).getWorkingHoursDay ();
	}

	public EventSender getModelEventSender()
	{
		return modelEventSender;
	}
	/**
	 * Any non-empty Closed value counts as closed, whatever its date.
	 */
	public boolean isJobClosed(String job)
	{
	    Document jobTemp = getJobInternal(getJobIndexInternal(job));
		Value closed = jobTemp.getValue("Closed");
		if (closed == null || closed.isNull() || closed.stringValue().equals(""))
		    return false;
		return true;
	}
	/**
	 * The job counts as closed only when its Closed date compares as -1 against the day; equal
	 * dates and every other result count as open.
	 */
	public boolean isJobClosed(String job, DateTime day)
	{
	    Document jobTemp = getJobInternal(getJobIndexInternal(job));
		Value closed = jobTemp.getValue("Closed");
		if (closed == null || closed.isNull() || closed.dateTimeValue().compare(day) != -1)
		    return false;
		return true;
	}

	/**
	 * Only today's entries can be running; on any other current day this is false without asking
	 * the Day.
	 */
	public boolean isRunning(TTType type, String job)
	{
		if( getDate(getCurrentDay()).compare(actualDay) != 0 )
			return false;
		return getDay(getCurrentDay()).isRunning(type, job);
	}
	public boolean isRunning(int day,TTType type, String job)
	{
		if( getDate(day).compare(actualDay) != 0 )
			return false;
		return getDay(day).isRunning(type, job);
	}

	/**
	 * When the Job template has ActualTime, the job's stored ActualTime is returned, after one
	 * reload if the filtered lookup gives null, falling back to the loaded days' sum if it is
	 * still null. Otherwise the result is the workingTimeJob value plus the time in the loaded
	 * days: 12 h stored and 3 h loaded gives 15 h.
	 */
	public double getWorkingTimeJob(String job)
	{
		if( application.getTemplate("Job").hasValue("ActualTime") )
		{
			Document jobDL = getJob(getJobIndex( job ));
			if (jobDL == null)
			{
				reload();
				jobDL = getJob(getJobIndex( job ));
				if (jobDL == null)
				{
					application.log(new Exception("No time for job " + job));
					return getWorkingTimeJobInternal(job);
				}
			}
			return jobDL.doubleValue("ActualTime");
		}

		Double temp = (Double)workingTimeJob.get( job );
		if( temp != null )
		{
			return temp.doubleValue() + getWorkingTimeJobInternal(job);
		}
		else
		{
			// A missing entry triggers a full reload, which rebuilds workingTimeJob and the days;
			// if it is still missing, this is logged and only the loaded days' time is returned.
			reload();
			temp = (Double)workingTimeJob.get( job );
			if( temp != null )
				return temp.doubleValue() + getWorkingTimeJobInternal(job);
			else
				application.log(new Exception("No time for job " + job));
		}
		// worst case
		return getWorkingTimeJobInternal(job);
	}

	/**
	 * Sums fixed periods and unfixed time for the job over every loaded day.
	 */
	public double getWorkingTimeJobInternal(String job)
	{
		double time = 0;
		for( int i=0; i < getDayCount(); ++i )
		{
			time += getPeriods(i, TTType.JOB, job).getTimeInHours();
			time += getUnfixedTime(i, TTType.JOB, job);
		}
		return time;
	}

	/**
	 * Counts only the filtered, trackable jobs.
	 */
	public int jobCount()
	{
		return jobsForEmployee.getDocumentCount();
	}

	public Document getJob(int i)
	{
		return jobsForEmployee.getDocument(i);
	}

	/**
	 * Index i refers to the filtered list, and the state is read from the current day.
	 */
	public Value getJobState(int i)
	{
		String job = getJob(i).getValue("Job").stringValue();
		Value temp = getDay(currentDay).getState(job);
		if( temp == null )
			return new Value((byte)2);
		return new Value( temp, (byte)2 );
	}

	public Value getJobTimeToCompletion(int i)
	{
		String job = getJob(i).getValue("Job").stringValue();
		Value temp = getDay(currentDay).getTimeToCompletion(job);
		if( temp == null )
			return new Value((byte)2);
		return new Value( temp, (byte)2 );
	}

	public double getProcessCurrentTime(String job)
	{
		return getDay(currentDay).getProcessCurrentTime(job);
	}

	/**
	 * Returns -1 for jobs not in the filtered list.
	 */
	public int getJobIndex(String job)
	{
        if (jobIndices.get(job) == null)
            return -1;
        return ((Integer)jobIndices.get(job)).intValue();
	}

	public int getCurrentDay()
	{
		return currentDay;
	}

	/**
	 * The first day is built from begin by reload.
	 */
	public DateTime getStartDay()
	{
		return getDay(0).getDay();
	}

	public DateTime getDate(int day)
	{
		return getDay(day).getDay();
	}

	/**
	 * Returns the running entries of the day equal to today, or an empty vector when today lies
	 * outside the loaded range.
	 */
	public Vector getRunningEntries()
	{
		for (int i = 0; i < days.size(); i++)
		{
			Day d = (Day)days.elementAt(i);
			if (d.getDay().compare(actualDay) ==  0)
				return d.getRunningEntries();
		}
		return new Vector();
	}

	public boolean isRunning()
	{
		if( getDate(getCurrentDay()).compare(actualDay) != 0 )
			return false;
		return getDay(getCurrentDay()).isRunning();
	}

	public boolean validate()
	{
		return true;
    }

	/**
	 * Index i refers to the filtered list; the state is set on the current day and
	 * calculateJobTime is handed on to Day.setState.
	 */
	public void setJobState(int i, Value state, boolean calculateJobTime)
	{
		String job = getJob(i).getValue("Job").stringValue();
		getDay(currentDay).setState(job, state, calculateJobTime);
	}

	public AssessableTimeMode getAssessableTimeMode()
    {
        return assessableTimeMode;
    }

	public boolean showAssessableTimeField()
    {
        return showAssessableTimeField;
    }

	public void setJobTimeToCompletion(int i, Value ttc, boolean calculateState)
	{
		String job = getJob(i).getValue("Job").stringValue();
		getDay(currentDay).setTimeToCompletion(job, ttc, calculateState);
	}

	/**
	 * Reloads fully, because the filtered job list depends on this flag.
	 */
	public void setActiveOnly(boolean b)
	{
		activeOnly = b;
		reload();
	}

	/**
	 * Apart from the presence "Present", stopping acts only on today and only on a running entry;
	 * "Present" is stopped on the current day without these checks. When the config stops running
	 * jobs on leave, stopping "Present" then stops every running entry of today, each with a new
	 * DateTime built from now.
	 */
	public void stop(TTType type, String job, DateTime now)
	{
		if (type != TTType.PRESENCE || !job.equals("Present"))
		{
			if (getDay(getCurrentDay()).getDay().compare(actualDay) != 0)
				return;
	
			if( !isRunning(type, job) )
				return;
		}
		getDay(getCurrentDay()).stop(type, job, now);

		if (config.getStopRunningJobsOnLeave())
		{
			if (type == TTType.PRESENCE && job.equals("Present"))
			{
				Vector v = getRunningEntries();
				for (int i = 0; i < v.size(); ++i)
				{
					DependentTimePeriod p = (DependentTimePeriod) v.elementAt(i);
					stop(p.getType(), p.getName(), new DateTime(now));
				}
			}
		}
	}

	/**
	 * The same checks as the current-day form, but for a given day index and without the
	 * stop-on-leave cascade.
	 */
	public void stop(int day, TTType type, String job, DateTime now)
	{
		if (type != TTType.PRESENCE || !"Present".equals(job))
		{
			if( getDay(day).getDay().compare(actualDay) != 0 )
				return;
			if( !isRunning(day, type, job) )
				return;
		}
		getDay(day).stop( type, job, now );
	}

	/**
	 * Apart from "Present", starting works only on today, and an entry of the same type and name
	 * is first stopped at the start time; "Present" is started without these steps.
	 */
	public void start(TTType type, String job, DateTime time)
	{
		if (type != TTType.PRESENCE || !"Present".equals(job))
		{
			if( getDay(getCurrentDay()).getDay().compare(actualDay) != 0 )
				return;
	
			stop( type, job, new DateTime(time) );
		}
		getDay(getCurrentDay()).start(type, job, time);
	}

	public void start (int day, TTType type, String job, DateTime time)
	{
		if (type != TTType.PRESENCE || !"Present".equals(job))
		{
			if( getDay(day).getDay().compare(actualDay) != 0 )
				return;
			
			stop( day, type, job, new DateTime(time) );
		}
		getDay(day).start( type, job, time );
	}

	/**
	 * A date outside the loaded range leaves the current day unchanged and notifies nobody.
	 */
	public void setCurrentDay(DateTime date)
	{
		for( int i= 0; i < getDayCount(); ++i )
			if( date.compare(getDay(i).getDay()) == 0 )
			{
				setCurrentDay(i);
				break;
			}
	}

	/**
	 * Accepts any index without checking it; listeners are notified on every call.
	 */
	public void setCurrentDay( int index )
	{
		currentDay = index;
		modelEventSender.notifyListeners();
    }

	/**
	 * Reads the OptionWorkTime flag from the system document on every call.
	 */
	public boolean trackWorktime()
	{
		return projectile.getSystemDocument().booleanValue("OptionWorkTime");
	}

	public int getPeriodIndex( int d, DependentTimePeriod period )
	{
		return getDay(d).getPeriodIndex(period);
	}

	/**
	 * For each day with a "Present" presence, reports job time that falls outside those presence
	 * periods as an error; NoWarningProjectTimes turns the check off.
	 */
	public void checkProjectTime()
	{
		if (noWarningProjectTimes)
			return;

		for( int i= 0; i < getDayCount(); ++i )	
		{
			TimePeriods present = getPeriods(i, TTType.PRESENCE, "Present");
			if (present.periodCount() > 0)
			{
				TimePeriods jobtimes = getPeriods(i, TTType.JOB);
				TimePeriods diff = jobtimes.cutOut(present);
				if (diff.periodCount() > 0)
				{
				    addMessage(i, (byte) 2, new LocalizedString( 
				    		"TimeTracker", 
							"JobTimes not during Presence: $0", 
							diff));
					}
			}
		}
	}

	/**
	 * Counts all jobs of the employee, filtered or not.
	 */
	public int jobCountInternal()
	{
		return allJobsForEmployee.getDocumentCount();
	}
	/**
	 * Indexes the unfiltered job list using positions from jobIndicesInternal.
	 */
	protected Document getJobInternal(int i)
	{
    return allJobsForEmployee.getDocument(i);
	}
	/**
	 * Returns -1 for names not among the employee's jobs.
	 */
	protected int getJobIndexInternal( String job )
	{
        if (jobIndicesInternal.get(job) == null)
            return -1;
        return ((Integer)jobIndicesInternal.get(job)).intValue();
	}
	public Document getTopProject(String job)
	{
		return getTopProject( getJobIndexInternal(job) );
    }
	/**
	 * Follows Project and then TopProject; a job without a project gives null, and a failure to
	 * follow a link is logged and gives null.
	 */
	public Document getTopProject(int job)
	{
		Document result = null;
		try
		{
			Document jobDoc = getJobInternal(job);

			if ( jobDoc.getValue("Project").isNull())
				return null;
			Document project = jobDoc.followLink("Project", false);
			
			result = project.followLink("TopProject", false);
		}
		catch( BaseException e )
		{
			application.log( e );
		}
		return result;
	}
	/**
	 * A job without a project gives null, and a failure to follow the link is logged and gives
	 * null.
	 */
	public Document getProject(String job)
	{
		Document result = null;
		try
		{
			Document jobDoc = getJobInternal(getJobIndexInternal(job));
			if ( jobDoc.getValue("Project").isNull())
				return null;
			Document project = jobDoc.followLink("Project", false);
			result = project;
		}
		catch( BaseException e )
		{
			application.log( e );
		}
		return result;
	}

	public void reload()
	{
		reload( false );
	}

	/**
	 * Clears the free-jobs cache and, unless onlyPeriods is set, reloads the employee and rebuilds
	 * the job lists. It then creates one Day per date from begin to end inclusive, fills
	 * workingTimeJob, marks each day set up, discards queued saves and notifies listeners, so
	 * queued but unsaved changes are dropped. Begin on the 3rd and end on the 5th gives three
	 * days, indices 0 to 2.
	 */
	public void reload(boolean onlyPeriods)
	{
		freeJobs = null;
		if (!onlyPeriods)
		{
			try {
				employee.reload();
			}
			catch (DatastoreException e)
			{
				application.log(e);
			}
			setAllJobsForEmployee();
		}
		days = new Vector();
		DateTime actualDay = new DateTime( begin );
		// The loop ends when the running date compares as 1 against end, so the date equal to end
		// still gets a Day.
		while( actualDay.compare(end) != 1  )
		{
			Day d = new Day( this, actualDay );
			days.addElement( d );
    
			actualDay.add(6, 1);
		}
		// Working times need the new days, because they subtract the loaded days' time per job.
		setWorkingTimesInternal();
		for( int i = 0; i < days.size(); i++ )
			((Day)days.elementAt(i)).setupComplete();
		scheduledForSave.clear();
		modelEventSender.notifyListeners();
	}

	/**
	 * Keeps the time of day from the employee's work-begin and moves it onto the given day by
	 * copying fields 6 and 1 from that day's date.
	 */
	public DateTime getDefaultStartTime(int day)
	{
		DateTime result = getDefaultStartTime();
		result.set(6, getDate(day).get(6));
		result.set(1, getDate(day).get(1));
		return result;
	}

	/**
	 * Falls back to the default start time when the day reports no first time.
	 */
	public DateTime firstTime(int d)
	{
		DateTime res = getDay(d).getFirstTime();
		if(  res != null )
			return res;
		else
			return getDefaultStartTime(d);
	}

	/**
	 * Also falls back to the default start time, not an end time, when the day reports no last
	 * time.
	 */
	public DateTime lastTime( int d )
	{
		DateTime res = getDay(d).getLastTime();
		if(  res != null )
			return res;
		else
			return getDefaultStartTime(d);
	}

	/**
	 * Tries the entry's own start, then the day's first time, then the default start.
	 */
	public DateTime getStartTime(int day, TTType type, String name)
	{
		DateTime result = getDay(day).getStartTime( type, name );
		if( result != null )
			return result;
            
		result = getDay(day).getFirstTime();
        if( result != null )
			return result;
                
		return getDefaultStartTime(day);
	}

	/**
	 * Tries the entry's own end, then the day's last time, then the default start time.
	 */
	public DateTime getEndTime(int day, TTType type, String name)
	{
		DateTime result = getDay(day).getEndTime( type, name );
		if( result != null )
			return result;
                
		result = getDay(day).getLastTime();
                if( result != null )
    			return result;
                    
		return getDefaultStartTime(day);        
	}

	public int getDayCount()
	{
		return days.size();
	}

	/**
	 * Returns the application
	 */
	public Application getApplication()
	{
		return application;
	}

	public Document getEmployee()
	{
		return employee;
	}

	/**
	 * Wraps the filtered list in a new CollectionDocumentImpl, or returns null before the lists
	 * are built.
	 */
	public CollectionDocument getJobsForEmployee()
	{
		if( jobsForEmployee == null )
			return null;
		else
			return new CollectionDocumentImpl(jobsForEmployee);
	}

	public CollectionDocument getAllJobsForEmployee()
	{
		if (allJobsForEmployee == null)
			return null;
		else
			return new CollectionDocumentImpl(allJobsForEmployee);
	}

	/**
	 * Queries every job of the employee, sorted by Job, with access control off and excluding jobs
	 * marked Free when that field exists, into allJobsForEmployee. jobsForEmployee then receives
	 * the jobs that are released for tracking, not closed before begin and pass the filters; a job
	 * with a project must also have a project state fitting activeOnly and, in active-only mode, a
	 * process that allows a start unless project timings are ignored. Both index maps are rebuilt
	 * to match.
	 */
	@SuppressWarnings("unchecked")
	public void setAllJobsForEmployee()
	{
		jobIndices = new Hashtable();
		jobIndicesInternal = new Hashtable();
		topProjectForJob = new Vector();
		Sorting s = new Sorting(application);
		s.sort("Job", true);
		Document template = application.getTemplate("Job");
		Query q_jobs = new Query();
		// Asks the query to load every template field whose value type is not 7, one special
		// property per field index.
		for (int i = 0; i < template.size(); i++)
		{
			Value v = template.getValue(i);
			if( v.getType() != 7 )
				q_jobs.setSpecialProperty( "SQL_FieldRequired_" + i, new Value(template.getName(i)) );
		}
		q_jobs.setDocumentType("Job");
		q_jobs.setAccessControl(false);
		q_jobs.addQueryExpression(new QueryExpression("Employee", (byte) 0, 
				new Value(new DocumentLink(employee))));
		if (template.hasValue("Free"))
			q_jobs.add(new QueryExpression(false,
				Query.exp("Free", "=", new Value(false)),
				Query.exp("Free", "=", new Value(""))));
		q_jobs.setSorting(s);
		allJobsForEmployee = application.performQuery(q_jobs);
	
		jobsForEmployee = new CollectionDocumentImpl(application, "");

		// Caches the start-allowed answer per process, so jobs sharing a process are checked once
		// per rebuild.
		Map fulfilledCache = new HashMap();	

		// A positive MostRecent setting adds a filter built from the full list and that count;
		// zero or less disables it.
		MostRecentFilter mostRecentFilter = 
			config.getMostRecent() > 0 ? 
				new MostRecentFilter( allJobsForEmployee, config.getMostRecent() ) : null;
		
		for( int i = 0; i < allJobsForEmployee.getDocumentCount(); i++)
		{
			Document job = allJobsForEmployee.getDocument(i);
	
			// update mapping job id to int position
			jobIndicesInternal.put(job.stringValue("Job"), new Integer(i));

			// get project
			DocumentLink projectDL = job.documentLinkValue("Project");
		
			// filter
			if (!template.hasValue("AutomatedReleaseForTimeTracker") ||
				job.booleanValue("AutomatedReleaseForTimeTracker"))
			{
				DateTime closed = job.dateTimeValue("Closed");
				// A job is dropped only when its Closed date compares as -1 against begin, so jobs
				// closed during the range stay trackable.
				if (closed == null || closed.compare(begin) != -1)
				{
					if( checkFilter(job, mostRecentFilter) )
					{
						// jobs without projects are always displayed
						if( projectDL == null )
						{
							jobsForEmployee.addDocument(job);
							jobIndices.put(job.stringValue("Job"), new Integer(jobsForEmployee.getDocumentCount()-1));
						}
						else
						{	if( activeOnly() && ! config.getIgnoreProjectTimings() && ! isJobTimingFulfilled(job, fulfilledCache) )
								continue;
							  
							try
							{
								Document project = application.getDocument(projectDL);
								String active = project.stringValue("Active");
			
								// for active only, project has to be "Active" 
								// or "Advance"
								if (active != null)
								{
									if (activeOnly() && (active.equals("Active") || active.equals("Advance")))
									{
										jobsForEmployee.addDocument(job);
										jobIndices.put(job.stringValue("Job"), new Integer(jobsForEmployee.getDocumentCount()-1));

									}
									
									// otherwise "Open" and "Passive" projects
									// are allowed as well
									else if (!activeOnly() && (   active.equals("Active") || active.equals("Advance")
  														                 || active.equals("Open")  || active.equals("Passive")))
									{
										jobsForEmployee.addDocument(job);
										jobIndices.put(job.stringValue("Job"), new Integer(jobsForEmployee.getDocumentCount()-1));
	
									}
								}
							}
							catch (Exception e)
							{
								// If the project cannot be loaded, the job is still listed.
								jobsForEmployee.addDocument(job);
								jobIndices.put(job.stringValue("Job"), new Integer(jobsForEmployee.getDocumentCount()-1));
							}
						}
					}
				}
			}
		}
	}

	public boolean activeOnly()
	{
		return activeOnly;
	}

	public void removePeriod(int day, int period)
	{
		getDay(day).remove(period);
	}

	public int periodCount( int day, int periodType, boolean onlyFixed, boolean includeUnfixed )
	{
		return getDay(day).periodCount(periodType, onlyFixed, includeUnfixed);
	}

	public DependentTimePeriod getPeriod(
		int day, int i,
		int periodType, boolean onlyFixed,
		boolean includeUnfixedTimes)
	{
		return getDay(day).getPeriod(
					i, periodType, onlyFixed, includeUnfixedTimes );
	}

	public DependentTimePeriod getWholePeriod(
		int day, DependentTimePeriod period )
	{
		return getDay(day).getWholePeriod(period);
	}

	/**
	 * Returns false without a message for names unknown to the employee. For a known job, reloads
	 * its document with access control off; if that gives null or throws, an error naming the job
	 * is logged without a date and the whole tracker reloads, which rebuilds the indices and
	 * cached lists.
	 */
	protected boolean jobExists(String jobName, String errorMessage)
	{
	    int jobIndex = getJobIndexInternal(jobName);
		if ( jobIndex == -1)
		    return false;

		Document job = getJobInternal(jobIndex);
		DocumentLink jobDL = new DocumentLink(job);
		jobDL.setAccessControl(false);
		boolean test = false;

		try
		{
			if (application.getDocument(jobDL) != null)
			    test = true;
		}
		catch( Exception e )
		{
		}
		if (!test)
		{
		    addMessage( -1, (byte) 2, new LocalizedString("TimeTracker", errorMessage, job.getDisplayName()) );
			
			reload();
			return false;
		}
		return true;
	}

	/**
	 * Same as the two-argument form, with errorMessageValue passed as a second message argument.
	 */
	protected boolean jobExists(String jobName, String errorMessage, String errorMessageValue)
	{
	    int jobIndex = getJobIndexInternal(jobName);
		if ( jobIndex == -1)
		    return false;

		Document job = getJobInternal(jobIndex);
		DocumentLink jobDL = new DocumentLink(job);
		jobDL.setAccessControl(false);
		boolean test = false;

		try
		{
			if (application.getDocument(jobDL) != null)
			    test = true;
		}
		catch( Exception e )
		{
		}
		if (!test)
		{
		    addMessage( -1, (byte) 2, new LocalizedString("TimeTracker", errorMessage, job.getDisplayName(), errorMessageValue) );
			reload();
			return false;
		}
		return true;
	}

	/**
	 * Updates the entry only when the user has level 9 access for its job, or for presences;
	 * otherwise an error message is added and nothing changes. Entries of other types are updated
	 * without an access check.
	 */
	public void updatePeriod ( int day, int i, String note, String internalNote, Value assessableTime, Value normalizedTime, 
        TimePeriod period, Double time, DocumentLink customer, DocumentLink occupation, 
		String sub)
	{
		DependentTimePeriod dtPeriod = getPeriod (day, i, -2, true, true);

		if( dtPeriod.getType() == TTType.JOB && 
				getJobAccess(dtPeriod.getName()) != 9 )
		{
			addMessage(day, (byte) 2,
				new LocalizedString("TimeTracker", "You don't have the permission to modify a Timeperiod for $0", dtPeriod.getName()));
		}
		else if (dtPeriod.getType() == TTType.PRESENCE && 
				getPresenceAccess() != 9)
		{
			addMessage(day, (byte) 2,
				new LocalizedString("TimeTracker", "You don't have the permission to modify a Timeperiod for a Presence"));
		}
		else
			getDay(day).updatePeriod (i, note, internalNote, assessableTime, normalizedTime, period, time, customer, occupation, sub);
	}

	/**
	 * Fills workingTimeJob for every job of the employee. A job with an ActualTime field stores
	 * ActualTime minus the time in the loaded days, first computing ActualTime through
	 * Job.updateWorkflowInformation when it is null; ActualTime 20 h with 3 h loaded stores 17 h,
	 * and getWorkingTimeJob adds the loaded time back. A job without that field stores the sum of
	 * Time over the TimeTracking documents a query on the job and the begin and end dates finds.
	 */
	@SuppressWarnings("unchecked")
	protected void setWorkingTimesInternal()
	{
		workingTimeJob = new Hashtable();

	    /**
	     *  Get "ActualTime" from all selected jobs, though not only from the jobs
	     *  in a selected project!
	     */
		for( int i = 0; i < allJobsForEmployee.getDocumentCount(); ++i )
		{
			Document job = allJobsForEmployee.getDocument(i);

			if( job.hasValue("ActualTime") )
			{
				if (job.getValue("ActualTime").isNull())
				{
					// Datastore actions are off only around the update; they are switched back on
					// even when it throws, since the catch only logs.
					job.getDatastore().activateActions(false);
					try
					{
						Job.updateWorkflowInformation(job);	
					}
					catch (Exception e)
					{
						application.log(e);
					}
					job.getDatastore().activateActions(true);
				}
				
				double time =  job.doubleValue("ActualTime");
				
				for( int j= 0; j < getDayCount(); ++j ) {
					time -= getDay(j).getPeriods(TTType.JOB, job.stringValue("Job")).getTimeInHours();
					time -= getDay(j).getUnfixedTime(TTType.JOB, job.stringValue("Job"));
				}
				
				workingTimeJob.put(job.stringValue("Job"), new Double(time));
			}
			else
			{
	            Query Q_TimeTracking = new Query();
	            Q_TimeTracking.setDocumentType("TimeTracking");
				Q_TimeTracking.setSpecialProperty(
					"SQL_LoadAll", new Value(true));
				Q_TimeTracking.setAccessControl(false);
	            Q_TimeTracking.addQueryExpression( new QueryExpression("Job", (byte) 0, job.getValue("Job")) );
	            QueryExpression Date[] = new QueryExpression[2];
	            Date[0] = new QueryExpression("Date", (byte) 2, new Value(begin));
	            Date[1] = new QueryExpression("Date", (byte) 4, new Value(end));
	            Q_TimeTracking.addQueryExpression( new QueryExpression(false, Date) );
	            CollectionDocument TimeTrackingsJob =
	                application.performQuery( Q_TimeTracking );
	            
	            setWorkingTimeJob(job.stringValue("Job"), TimeTrackingsJob);
			}
		}
	}

	/**
	 * Sums the Time values of the given TimeTracking documents, skipping missing or null ones, and
	 * stores the total under the job name.
	 */
	protected void setWorkingTimeJob( String value, CollectionDocument col )
	{
	    double time = 0;
	    Document ttracking;
	    for( int i = 0; i < col.getDocumentCount(); ++i )
	    {
	        ttracking = col.getDocument(i);
	        Value temp = ttracking.getValue("Time");
	        if( temp != null && ! temp.isNull())
	            time += temp.doubleValue();
	    }
		workingTimeJob.put(value, new Double(time) );
	}

	public double workingHoursDay()
	{
		return calendar.getWorkingHoursDay();
	}

    /**
     * Returns 0 when no check objects, otherwise the first nonzero code found. Fixed checks come
     * first: the employee's TrackingRestriction date, custom types other than Break, job or
     * presence access below 9, disallowed presences, job documents that fail to load, per-presence
     * entry dates and jobs not released for tracking. Then each linked lookup definition is
     * evaluated in order and the first nonzero result returned.
     */
    public byte entryLookUp( Value lookupDefinitions, DependentTimePeriod timePeriod)
    {
        TTType type = timePeriod.getType();
        String name = timePeriod.getName();

		/**
		 * Check DateTracking-Restriction
		 */
		if (this.employee.hasValue("TrackingRestriction"))
		{
			DateTime restrictionDate = this.employee.dateTimeValue("TrackingRestriction");
			// Entries whose day compares as less than or equal to the restriction date return 2.
			if (restrictionDate != null)
				if (timePeriod.getDay().compareTo(restrictionDate) <= 0)
					return 2;
		}
			
		if( type == TTType.CUSTOM &&
			! name.equals("Break") )
		{
			return 3;
		}
		else 
			if( type == TTType.JOB && getJobAccess(name) != 9 )
		{
			return 4;
		}
		else
			if (type == TTType.PRESENCE && getPresenceAccess() != 9)
		{
			return 6;
		}
		else
			if (type == TTType.PRESENCE && ! checkAllowTrackingOfPresence(name))
		{
			return 5;
		}
		else
			if( type == TTType.JOB && 
					! jobExists( name, "Denied access for $0: could not access job-document; timetracker restarted" ) )
		{
			return 7;
		}
		else
			if (type == TTType.PRESENCE)
		{
			if (name.equals("OverTime"))
			{
				if (employee.hasValue("DateEntryOvertime"))
					if (employee.dateTimeValue("DateEntryOvertime") != null)
						if ( (new Value(timePeriod.getDay())).dateValue().compare(employee.dateTimeValue("DateEntryOvertime")) <= 0)
							return 8;
			}
			else if (name.equals("Holyday"))
			{
				if (employee.hasValue("DateEntryHoliday"))
					if (employee.dateTimeValue("DateEntryHoliday") != null)
						if ( (new Value(timePeriod.getDay())).dateValue().compare(employee.dateTimeValue("DateEntryHoliday")) <= 0)
							return 9;
			}
			else if (name.equals("SpecialTime"))
			{
				if (employee.hasValue("DateEntrySpecialTime"))
					if (employee.dateTimeValue("DateEntrySpecialTime") != null)
						if ( (new Value(timePeriod.getDay())).dateValue().compare(employee.dateTimeValue("DateEntrySpecialTime")) <= 0)
							return 10;
			}
			else if (employee.hasValue("DateEntryFlexibleTime"))
			{
					if (employee.dateTimeValue("DateEntryFlexibleTime") != null)
						if ( (new Value(timePeriod.getDay())).dateValue().compare(employee.dateTimeValue("DateEntryFlexibleTime")) <= 0)
							return 11;
			}
		}

		// AutomatedRelease
		if (application.getTemplate("Job").hasValue("AutomatedReleaseForTimeTracker") && type == TTType.JOB)
        {
		    Document jobTemp = getJobInternal(getJobIndexInternal(name));
            if( jobTemp.booleanValue("AutomatedReleaseForTimeTracker") == false )
            	return 12;
        }

		// reply
		if( lookupDefinitions == null )
			return 0;
		@SuppressWarnings("unchecked")
		Collection entries = lookupDefinitions.collectionValue();
		if( entries == null )
			return 0;
		
		for( int i=0; i < entries.size(); ++i )
		{
			DocumentLink documentLink = entries.get(i).documentLinkValue();
			if( documentLink != null )
			{
				documentLink.setAccessControl(false);
				Document entry = documentLink.getDocument();
				byte result = entryLookUp(entry, timePeriod);
                if( result != 0 )
					return result;
			}
		}
        return 0;
	}
    
    
	/**
	 * Evaluates one lookup definition: a missing type or ALWAYS returns 0. TIME with Specification
	 * DAYS compares today, moved back by Bonus2 days, against the entry's day using the operator
	 * in Bonus1, returning 14 when the check fails. PROJECT with LIVE checks the job's project
	 * state. Any other type or specification logs a fatal message and returns 18.
	 */
	protected byte entryLookUp(Document restrictions, DependentTimePeriod timePeriod)
    {
        /* Types: ALWAYS, TIME, PROJECT
         * ALWAYS : no further fields
         * TIME   : Specification: DAYS, ...
         *          Bonus1:        <, <=, =, >=, >
         *          Bonus2:        Number (offset)
         * PROJECT: Specification: LIVE, ...
         */
        String type = restrictions.stringValue("Type");

        if (type == null)
            return 0;
        
        if (type.equals("ALWAYS"))
			return 0;

        if (type.equals("TIME"))
        {
            String range = restrictions.stringValue("Specification");
            String operator = restrictions.stringValue("Bonus1");
            String offset = restrictions.stringValue("Bonus2");
            // Specification, Bonus1 and Bonus2 must all be set, since they are used without null
            // checks; an unrecognised operator is handled like "=".
            operator = operator.trim();
            offset = offset.trim();
            
            byte type_lc = 0;
            if (operator.equals("<"))
                type_lc = 2;
            else if (operator.equals(">"))
                type_lc = 4;
            else if (operator.equals("<="))
                type_lc = 3;
            else if (operator.equals(">="))
                type_lc = 5;
            else if (operator.equals("="))
                type_lc = 0;
            
            // Bonus2 is read as a whole number of days.
            int offset_lc = new Value(offset).intValue();
    		if (range.equals("DAYS"))
    		{
    	        int todayDay = (new DateTime()).get(6);
    	        int todayYear = (new DateTime()).get(1);
    			int relDay = (new DateTime(timePeriod.getDay())).get(6);
    			int relYear = (new DateTime(timePeriod.getDay())).get(1);
    			// Moves today back by offset days across year boundaries: when the offset exceeds
    			// the day number, the rest carries into the previous year, taken to have 366 days
    			// if divisible by 4 and 365 otherwise. Day 3 with offset 10 becomes day 358 of the
    			// previous year.
    			while (offset_lc > 0)
    			{
    			    if (todayDay < offset_lc)
    			    {
    			        offset_lc = offset_lc - todayDay;
    			        todayYear--;
    			        if (todayYear % 4 == 0) todayDay = 366;
    			        else                    todayDay = 365;    
    			    }
    			    else
    			    {
    			        todayDay = todayDay - offset_lc;
    			        offset_lc = 0;
    			    }
    			}
       			// Years are compared before days, so day numbers decide only within the same year.
       			// For <, <=, > and >=, the entry passes when the moved date stands in that
       			// relation to the entry's day: with offset 7 and "<=", entries from the last seven
       			// days onward pass.
       			if (todayYear < relYear)
       			{
	       			if (type_lc == 2)
	       			    return 0;
	       			else if (type_lc == 3)
	       			    return 0;
	       			else if (type_lc == 4)
	       			    return 14;
	       			else if (type_lc == 5)
	       			    return 14;
       			}
       			if (todayYear > relYear)
       			{
	       			if (type_lc == 4)
	       			    return 0;
	       			else if (type_lc == 5)
	       			    return 0;
	       			else if (type_lc == 2)
	       			    return 14;
	       			else if (type_lc == 3)
	       			    return 14;
       			}
       			
       			if (todayDay < relDay)
       			{
	       			if (type_lc == 2)
	       			    return 0;
	       			else if (type_lc == 3)
	       			    return 0;
	       			else if (type_lc == 4)
	       			    return 14;
	       			else if (type_lc == 5)
	       			    return 14;
       			}
       			if (todayDay > relDay)
       			{
	       			if (type_lc == 4)
	       			    return 0;
	       			else if (type_lc == 5)
	       			    return 0;
	       			else if (type_lc == 2)
	       			    return 14;
	       			else if (type_lc == 3)
	       			    return 14;
       			}
       			// Equal dates pass for <=, >= and = and fail for < and >.
       			if (type_lc == 5 || type_lc == 3 || type_lc == 0)
       				return 0;
       			return 14;
    		}
    			
    		else
    		{
       			application.logFatal("Period '" + range + "' is not supported in time tracker configuration");
       			return 18;
    		}
        }
		else
		{
	        if (type.equals("PROJECT"))
	        {
	            String range = restrictions.stringValue("Specification");
	            if (range == null)
	                return 15;

	            // LIVE needs a job entry known to the employee; other types or unknown jobs return
	            // 15, while a job without a project returns 0.
	            if (range.equals("LIVE"))
	            {
	                if (timePeriod.getType() != TTType.JOB)
	                    return 15;

	                int jobIndex = getJobIndexInternal(timePeriod.getName());
	                if (jobIndex == -1)
	            		return 15;
	                else
	                {
		                Document job = getJobInternal(jobIndex);
		                DocumentLink projectLink = job.documentLinkValue("Project");
		                if (projectLink == null)
	                        return 0;
		                
		                projectLink.setAccessControl(false);
	
		                try
		                {
		                    Document project = application.getDocument(projectLink);
	    	                String active    = project.stringValue("Active");
	    	                if (active == null)
		                        return 15;
	    	                
	    	                else if (active.equals("Active") || 
	    	                         active.equals("Passive") ||
	    	                         active.equals("Advance") ||
	    	                         active.equals("Open"))
	    	                    return 0;
	    	                else
		                        return 15;
		                }
		                catch (DataNotFoundException e)
		                {
			                // A project link that no longer resolves is logged with the job and
			                // project links and returns 16; any other failure returns 17.
			                String[] x = new String[2];
			                x[0] = new DocumentLink(job).toString();
			                x[1] = projectLink.toString();
		                	
		            		application.log(new ApplicationException(
		            			new LocalizedString("Error", "Could not load Project for '$0': project: '$1'", x) ));
		            		return 16;
		                }
		                catch (Exception e)
		                {
		                	application.log( e );
		                	return 17;
		                }
	                }
	            }
	            else
	            {
	    				application.logFatal("Specification '" + range + "' is not supported in time tracker configuration");
	    				return 18;
	            }
	        }
	        else
	        {
	            application.logFatal("Type '" + type + "' is not supported in time tracker configuration");
	            return 18;
	        }
		}
    }

	/**
	 * A null period gives null.
	 */
	@SuppressWarnings("unchecked")
	public Value getAttribute(DependentTimePeriod period, String attribute)
	{
		if (period == null)
			return null;
		else
			return getAttribute(period.getType(), period.getName(), attribute);
	}
    
	/**
	 * Looks up type, then name, then attribute in the table from createAttributes; a missing type
	 * level falls back to ANY and a missing name level to the entry keyed by TTType.ANY. Without a
	 * value, the lookup retries with name "*" and then with type ANY, so a JOB entry "X" tries
	 * JOB/"X", then JOB/"*", then ANY/"*".
	 */
	public Value getAttribute(TTType type, String name, String attribute)
	{
		if (type == null || name == null || attribute == null)
			return null;
		      
		Value result  = null;
		Hashtable sublevel = (Hashtable)attributes.get(type);
		if (sublevel == null)
			sublevel = (Hashtable)attributes.get(TTType.ANY);
		if (sublevel != null)
		{
			Hashtable subsublevel = (Hashtable)sublevel.get(name);
			if( subsublevel == null )
				subsublevel = (Hashtable)sublevel.get(TTType.ANY);

			if (subsublevel != null)
				result = (Value)subsublevel.get(attribute);
		}
		if( result == null ||
			result.isNull() )
		{
			if (!name.equals("*"))
				return getAttribute(type, "*", attribute);
			if( type != TTType.ANY )
				return getAttribute(TTType.ANY, name, attribute);
		}	
		return result;
	}
	
	/**
	 * Wraps the period in a TimePeriods and lets the matching Restriction cut it; without a
	 * restriction the period comes back alone. The day is found by counting days from begin to the
	 * period's start date.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public TimePeriods restrictPeriod(DependentTimePeriod period)
	{		
		DateTime date = new DateTime(period.getStart());
		date.setMidnight(false);
		TimePeriods result = new TimePeriods();
		result.add( period );
		Day dependent = getDay((int)begin.daysTill(date));
		Restriction r = (Restriction)restrictions.get(
			period.getType(), period.getName() );
		if( r != null )
		{
			result = r.restrict( result, dependent, period.getType(), period.getName() );
		}
		return result;
	}

	/**
	 * Same as above, with the Day supplied by the caller.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public TimePeriods restrictPeriod(DependentTimePeriod period, Day dependent)
	{
		TimePeriods result = new TimePeriods();
		result.add( period );
		Restriction r = (Restriction)restrictions.get(
			period.getType(), period.getName() );
		if( r != null )
		{
			result = r.restrict( result, dependent, period.getType(), period.getName() );
		}
		return result;
	}
	
	/**
	 * Without a DeleteLookUp attribute this returns 13; otherwise it returns the lookup's code.
	 */
	public byte isDeleteAble(DependentTimePeriod period)
	{
		Value lookups = getAttribute(period, "DeleteLookUp");
		if (lookups != null)
			return entryLookUp( lookups, period);
		else
			return 13;
	}
    
	/**
	 * Without a ModifyLookUp attribute this returns 13; otherwise it returns the lookup's code.
	 */
	public byte isModifyAble(DependentTimePeriod period)
	{
		Value lookups = getAttribute(period, "ModifyLookUp");
		if (lookups != null)
			return entryLookUp( lookups, period);
		else
			return 13;
	}
    
	/**
	 * A job entry on a day for which isJobClosed reports the job closed returns 1 before any
	 * lookup; otherwise AddLookUp is evaluated like the other lookups.
	 */
	public byte isAddAble(DependentTimePeriod period)
	{
		if (period.getType() == TTType.JOB)
		{
			String jobName = period.getName();
			Value timePeriodStart = new Value(period.getStart());
			DateTime timePeriodDay = timePeriodStart.dateValue();
			if (isJobClosed(jobName, timePeriodDay))
				return 1;	
		}	

		Value lookups = getAttribute(period, "AddLookUp");
		if (lookups != null)
			return entryLookUp( lookups, period);
		else
			return 13;
	}

	/**
	 * The job is taken from the unfiltered list; a job without a project activates nothing.
	 */
	private void activateJob(String job)
	{
		Document jobDocument = getJobInternal(getJobIndexInternal(job));
		if ( ! jobDocument.getValue("Project").isNull())
		{
			DocumentLink projectLink = jobDocument.documentLinkValue("Project");
			activateProject(projectLink);
		}
	}

	/**
	 * Sets a project whose state is missing, Passive or Open to Active, handles the parent chain
	 * the same way, and then saves the project, so parents are saved first. Any other state ends
	 * the climb. A load failure is logged and ends the climb; a save failure is only logged.
	 */
	protected void activateProject(DocumentLink projectLink)
	{
		if (projectLink == null)
			return;
		projectLink.setAccessControl(false);

		Document project = null;
		try {
			project = application.getDocument(projectLink, true);
		} catch (Exception ex) { application.log( ex ); return; } 

		if (project.stringValue("Active") == null ||project.stringValue("Active").equals("Passive") || project.stringValue("Active").equals("Open"))
		{
			project.setValue("Active", "Active");
			activateProject(project.documentLinkValue("ParentProject"));
			try
			{
				project.save(true);
			}
			catch (Exception ex)
			{
				application.log( ex );
			}
		}
	}

	/**
	 * An action named "TimeTracker_AllowTrackingOf_" plus the presence name decides through its
	 * enabled flag, so that action must exist.
	 */
	public static boolean checkAllowTrackingOfPresence(String name, Application app)
	{
		String fullname = "TimeTracker_AllowTrackingOf_" + name;
		return app.getActionManager().getAction(fullname).getEnabled();
	}
	
	/**
	 * The override accepts every name; otherwise a name in the config's exclude list is refused
	 * before the action is consulted.
	 */
	public boolean checkAllowTrackingOfPresence(String name)
	{
		if (overrideAllowPresenceTracking)
			return true;

		if( config.getExcludePresenceFromTracking() != null )
		{
			if( config.getExcludePresenceFromTracking().contains(
					new Value(name)) )
				return false;
		}

		return TimeTrackerBase.checkAllowTrackingOfPresence(name, application);
	}

	public void setOverrideAllowPresenceTracking(boolean v)
	{
		this.overrideAllowPresenceTracking = v;
	}

	public boolean useFilterCustomers()
	{
		return filter_filterCustomers;
	}

	/**
	 * @return Returns the filter_project_hierarchy2.
	 */
	public boolean useFilterProjectHierarchy2() {
		return filter_project_hierarchy2;
	}

	public boolean useFilterProjectHierarchy1()
	{
		return filter_project_hierarchy1 != null;
	}
	
	public String getFilterProjectHierarchy1()
	{
		return filter_project_hierarchy1;
	}

	/**
	 * Turns on future tracking in the config and allows every presence; neither step reloads, so
	 * the current day range stays as clamped.
	 */
	public void setTrackEmployeePresencesView() 
	{
		config.setAllowFutureTracking(true);
		setOverrideAllowPresenceTracking(true);
	}

	/**
	 * Builds a debug dump: header, model templates, each day's entries and internals, and both job
	 * lists with the link text shortened by string replacements.
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		
		// general
		result.append("TimeTracker " + employee.getDisplayName() + ", " + 
			begin.getDateString() + "-" + end.getDateString() + "\n");

		// table templates
		result.append(model.toString() + "\n");

		// days
		for (int d = 0; d < getDayCount(); d++)
		{
			Day day = getDay(d);
			int count = day.periodCount(0, true, true);
			
			if (count > 0)
			{
				result.append("  Day #" + (d+1) + ": " + day.getDay().getDateString() + "\n");
				for (int p = 0; p < count; p++)
				{
					DependentTimePeriod period = day.getPeriod(p, 0, true, true);
					result.append("    Entry #" + (p+1) + ": " + period.debug() + "\n");
				}
			}
			result.append("-- internals -----------------------\n");
			result.append(day.toString());
		}
		
		// all and filtered jobs
		String s = allJobsForEmployee.getCollection().toString();
		s = StringUtils.replace(s, " DOCUMENT_LINK \"^.|Default|Job|1|", ") ");
		s = StringUtils.replace(s, "\", ", ", ");
		s = StringUtils.replace(s, "Collection size=", "size=");
		result.append("  All Jobs for Employee:\n    " + s + "\n");
		s = jobsForEmployee.getCollection().toString();
		s = StringUtils.replace(s, " DOCUMENT_LINK \"^.|Default|Job|1|", ") ");
		s = StringUtils.replace(s, "\", ", ", ");
		s = StringUtils.replace(s, "Collection size=", "size=");
		result.append("  Trackable Jobs for Employee:\n    " + s + "\n");
		
		// end
		result.append("***");

		return result.toString();
	}

	public int getMostRecent()
	{
		return config.getMostRecent();
	}


	/**
	 * Writes through to the config and rebuilds the job lists without rebuilding the days.
	 */
	public void setMostRecent( int mostRecent )
	{
		config.setMostRecent( mostRecent );
		setAllJobsForEmployee();
		modelEventSender.notifyListeners();
	}

	/**
	 * Returns the model.
	 */
	public TimeTrackerModelImpl getModel()
	{
		return model;
	}

	/**
	 * Registers a new Colorization on the model before filling it, then adds each linked
	 * definition; a definition raising ClassNotFoundException is logged and skipped.
	 */
	public void createColorization( Collection definitions )
	{
		Colorization cz = new Colorization(this);
		model.setColorization( cz );

		for( int i = 0; i < definitions.size(); ++i )
		{
			DocumentLink link = definitions.get(i).documentLinkValue();
			if( link != null )
			{
				link.setAccessControl( false );
				Document data = link.getDocument();
				try
				{
					cz.addDefinition(data);
				}
				catch( ClassNotFoundException e )
				{
					application.log(
						e, "Problem in color definition: " + data.debug());
				}
			}
		}
	}
	
	/**
	 * The initializer runs before the constructor body, which replaces it with the given config;
	 * setConfig can swap it later.
	 */
	private TTConfig config = new SimpleConfig();
	
	public TTConfig getConfig()
	{
		return config;
	}
	
	public void setConfig(TTConfig config)
	{
		this.config = config;
	}
	
	/**
	 * Asks the job's process whether a start is allowed and caches the answer per process in the
	 * map handed in by setAllJobsForEmployee; a CircleException is logged and counts as allowed.
	 */
	@SuppressWarnings("unchecked")
	private boolean isJobTimingFulfilled( Document jobDocument, Map cache )
	{
		try
		{
			de.norvovex.pmkernel.Job job = new JobDocument( jobDocument );
			de.norvovex.pmkernel.Process process = job.getProcess(); 
			Boolean result = (Boolean) cache.get( process );
			if( result == null )
			{
				result = new Boolean( process.findStartAllowed() );
				cache.put(process, result);
			}
			return result;
		}
		catch (CircleException ex) {
			application.log(ex);
			return true;
		}
	}
	
	/**
	 * Only two job entries can share a customer; both jobs are looked up in the unfiltered list.
	 */
	public boolean equalCustomers(DependentTimePeriod period1, DependentTimePeriod period2)
	{
		if (period1.getType() == TTType.JOB && period2.getType() == TTType.JOB)
		{
			de.norvovex.pmkernel.Job job1 =  new JobDocument(getJobInternal(getJobIndexInternal(period1.getName())));
			de.norvovex.pmkernel.Job job2 =  new JobDocument(getJobInternal(getJobIndexInternal(period2.getName())));
			return equalCustomers(job1, job2);
		}
		return false;
	}
	
	/**
	 * The same job always matches; otherwise both jobs need projects with customers, and those
	 * customers must be equal.
	 */
	public static boolean equalCustomers(de.norvovex.pmkernel.Job job1, de.norvovex.pmkernel.Job job2)
	{
		if (job1.equals(job2))
			return true;
		Project p1 = job1.getProject();
		Project p2 = job2.getProject();
		if (p1 != null && p2 != null)
		{
			Customer c1 = p1.getCustomer(); 
			Customer c2 = p2.getCustomer();
			if (c1 != null && c2 != null)
		return c1.equals(c2);
		}
		return false;
	}

}
