/*
 * Holds one employee's time tracking over a date range. It builds one Day per calendar date from
 * begin to end, loads the employee's jobs into two indexed collections, and passes adds, updates,
 * starts, stops and saves on to the matching Day. The constructor reads restrictions, table
 * templates and colors from a TimeRestrictions script, clamps the range and then calls reload,
 * which rebuilds the days and the per-job working-time totals. Edits are recorded by day index in
 * scheduledForSave and written by save in ascending day order. Access levels fixed at construction
 * gate job and presence edits, and warnings collect in a MemoryLog that getMessages hands out
 * once.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.Group;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.common.constants.LogLevel;
import com.infodesire.v20.datastore.CollectionManager;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.datastore.QueryManager;
import com.infodesire.v20.document.CircleException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentField;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.log.MemoryLog;
import com.infodesire.v20.log.base.SimpleMemoryLog;
import com.infodesire.v20.parser.query.ParseException;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DoubleHashtable;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimePeriodUtils;
import com.infodesire.v20.util.TimePeriods;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.Customer;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.StandbyMode;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking.access.TTPresenceKey;
import de.norvovex.tracking_2.breaks.BreaksManager;
import de.norvovex.tracking_2.breaks.impl.BreaksManagerImpl;
import de.norvovex.tracking_2.breaks.impl.StandardBreaksConfig;
import de.norvovex.tracking_2.config.AssessableTimeMode;
import de.norvovex.tracking_2.config.TTConfigAdapter;
import de.norvovex.tracking_2.config.TTScriptConfig;
import de.norvovex.tracking_2.config.UseAssessableTimeOptions;
import de.norvovex.tracking_2.overwrite.Overwrites;
import de.norvovex.tracking_2.util.TTUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The class serves as its own job and presence access provider: the constructor passes this twice
 * to TimeRestrictions, so the restriction script's access questions are answered by getJobAccess
 * and getPresenceAccess below.
 */
public class TimeTrackerBase
implements TimeTrackerConstants, JobAccessProvider, PresenceAccessProvider {


	/**
	 * The time tracker configuration
	 */
	private TimeTracker config;

	/**
	 * Model and definitions
	 */
	private TimeTrackerModel model = new TimeTrackerModelImpl();


	private Application application;

	private Projectile projectile;

	private Calendar calendar;

	/**
	 * May stay null; every view refresh here checks for null first, but checkDayChange calls the
	 * view directly and so needs it set.
	 */
	private TimeTrackerView timeTrackerView;

	/**
	 * Map of unsaved changes; maps day
	 * index (Integer) to Map of unsaved changes per day,
	 * which in turn maps types (TTType) to
	 * Sets where all changes are stored
	 * (String objects).
	 */
	private Map scheduledForSave = new HashMap();

	/**
	 * Created by the first addMessage and set back to null by getMessages, so each batch of
	 * messages is returned only once.
	 */
	private MemoryLog messages;

	private Document employee;

	/**
	 * Trackable subset of allJobsForEmployee, after the release, closed-date, filter, timing and
	 * project-state checks in setAllJobsForEmployee; jobIndices maps a job name to its position
	 * here.
	 */
	private CollectionDocument jobsForEmployee;

	/**
	 * Contrary to jobsForEmployee, this collection also contains jobs for projects which are not activated.
	 */
	private CollectionDocument allJobsForEmployee;

	/**
	 * With true, only jobs whose project is in an active workflow state are trackable; with false,
	 * any project whose state is not a closed state qualifies.
	 */
	private boolean activeOnly = true;

	private DateTime begin;

	private DateTime end;

	/**
	 * One Day per calendar date from begin to end inclusive, so a day index equals the number of
	 * days after begin; restrictHoursPeriod and restrictPeriod compute indices with begin.daysTill
	 * on that basis.
	 */
	private Vector days;

	/**
	 * Keyed by TTType and item name, filled by createRestrictions; a type and name without an
	 * entry is not limited by restrictHoursPeriod or restrictPeriod.
	 */
	private DoubleHashtable restrictions;

	/**
	 * Index into days used by every method that takes no day argument; setTime resets it to 0
	 * because the old index may not exist in the rebuilt range.
	 */
	private int currentDay;

	/**
	 * Maps jobs to working times
	 */
	private Hashtable workingTimeJob;

	/**
	 * Names offered besides jobs: Presence collection entries and Break, with PRESENT taken out at
	 * the end of the constructor.
	 */
	private ValueList otherNames;

	/**
	 * Today's date, taken once at construction; start, stop, isRunning and getRunningEntries
	 * compare days against it, so a tracker kept past midnight still treats the old date as today.
	 */
	private DateTime actualDay;

	/**
	 * These three starting values are kept when the constructor runs without useAccess;
	 * setAccessMode resets all three to -1 and only ever raises them.
	 */
	private int accessJob = 9;

	private int accessPresence = 9;

	private int accessProject = 4;

	/**
	 * Set by setAccessMode; stays null when access mode is off.
	 */
	private Document projectileUser;

	private boolean showAssessableTimeField;
	private AssessableTimeMode assessableTimeMode;

	private boolean overrideAllowPresenceTracking; // for special use in employee view

	/**
	 * Cached query result of getFreeJobs; reload resets it to null so the next call queries again.
	 */
	private CollectionDocument freeJobs; /* stores free jobs, if feature is activated */

	/**
	 * Built anew by each setAllJobsForEmployee: jobIndices covers trackable jobs only,
	 * jobIndicesInternal every job the query returned.
	 */
	private Hashtable jobIndices;

	private Hashtable jobIndicesInternal;

	/**
	 * When true, checkFilterProject accepts a job only if its direct project is the filter project
	 * and does not climb to parent projects; the constructor keeps it false whenever
	 * filter_project_hierarchy2 is on.
	 */
	private boolean filter_withSubProjects;

	private boolean filter_project_hierarchy2;

	/**
	 * A null value means useFilterProjectHierarchy1 reports the filter as off.
	 */
	private String filter_project_hierarchy1;

	private boolean filter_filterCustomers;

	private Document filterCustomer;

	private Document filterProject;

	/**
	 * When true, checkProjectTime returns at once without looking at any day.
	 */
	private boolean noWarningProjectTimes;

	private Map asgConfig;
	private Map jobTimeLimitConfig;
	/**
	 * Column visibility flags written by evaluateJobQueries under the SHOW_ keys and read by
	 * showColumn.
	 */
	private Map jobQueryResults = new HashMap();

	/**
	 * Created on first use by getBreaksManager, which reload calls for each new Day.
	 */
	private BreaksManager breaksManager;

	private TimeRestrictions timeRestrictions;
	
	private TTScriptConfig ttScriptConfig;

	/**
	 * Creates time tracker.
	 * @param application
	 * @param employee
	 * @param begin
	 * @param end
	 */
	public TimeTrackerBase(Application application, Document employee, DateTime begin, DateTime end, boolean useAccess, TTConfigAdapter configAdapter, Projectile projectile, TTScriptConfig ttScriptConfig) {
		// Unwraps the configuration from the adapter and delegates to the full constructor.
		this(application, employee, begin, end, useAccess, configAdapter.getConfig(), projectile, ttScriptConfig);
	}

	/**
	 * Creates time tracker with the given configuration; projectile and the script configuration
	 * come from the application's components.
	 */
	public TimeTrackerBase(Application application, Document employee, DateTime begin, DateTime end, boolean useAccess, TimeTracker config) {
		// Looks up the projectile and script configuration components on the application by type,
		// then delegates.
		this(application, employee, begin, end, useAccess, config, (Projectile) application.getComponentOfType(Projectile.class),
			(TTScriptConfig) application.getComponentOfType(TTScriptConfig.class));
	}

	/**
	 * Creates time tracker.
	 * @param application
	 * @param employee
	 * @param begin
	 * @param end
	 */
	public TimeTrackerBase(Application application, Document employee, DateTime begin, DateTime end, boolean useAccess, TimeTracker config, Projectile projectile, TTScriptConfig ttScriptConfig) {
		// Order below matters: access rights need the employee, the script needs access rights
		// through this as provider, and reload needs the restrictions, templates, colors and the
		// clamped range.
		this.application = application;
		this.employee = employee;
		this.begin = new DateTime(begin);
		this.end = new DateTime(end);
		this.config = config;
		this.projectile = projectile;
		this.ttScriptConfig = ttScriptConfig;

		currentDay = 0;

		otherNames = new ValueListImpl(application);

		// If there has been no assignment for the employee, we
		// assume there has been no Employee at all.
		if ( this.employee == null ) {
			// With no employee given, the current user is tracked; setAccessMode then compares
			// that user with itself and grants its own-employee levels of 9 for jobs and presence.
			this.employee = projectile.getUser();
		}

		// Set access rights
		if ( useAccess )
			setAccessMode();

		// The calendar is chosen by the employee's Filiale value and is later used by isDayType
		// and workingHoursDay.
		calendar = projectile.getCalendar(this.employee.stringValue("Filiale"));

		// Any failure while reading restrictions, tables or colors is logged and rethrown as a
		// RuntimeException, so no tracker is built from a broken script.
		try {

			timeRestrictions = new TimeRestrictions(application, this.employee, this, this, ttScriptConfig);

			ValueList allRestrictions = timeRestrictions.getRestrictions();
			// Restrictions, templates and colorization are all set up before reload builds the
			// days further down.
			createRestrictions(allRestrictions);

			ValueList tables = timeRestrictions.getTables();
			model.createTemplates(application, tables);

			createColorization(timeRestrictions.getColors());
			
		} catch (Exception ex) {
			application.log("Error in time tracker configuration script: " + ex);
			application.log(ex);
			throw new RuntimeException("Error in time tracker configuration script: " + ex.getMessage());
		}

		// Begin, end and today are all normalized with setMidnight before being compared, so the
		// clamps below compare dates of the same form.
		this.begin.setMidnight(false);
		this.end.setMidnight(false);
		actualDay = new DateTime();
		actualDay.setMidnight(false);

		// Without future tracking, both ends are pulled back to today; a requested range from
		// today to six days ahead becomes just today.
		if ( !config.getAllowFutureTracking() ) {
			if ( this.begin.compare(actualDay) > 0 ) {
				this.begin = new DateTime(actualDay);
			}
			if ( this.end.compare(actualDay) > 0 ) {
				this.end = new DateTime(actualDay);
			}
		}

		// If begin still lies after end, for example when the caller passed them swapped, the
		// range collapses to the single day end.
		if (this.begin.compare(this.end) > 0)
			this.begin = new DateTime(this.end);

		// The assessable time field is shown only when the TimeTracking template has
		// AssessableTime and the configuration option equals USE_AND_SHOW.
		showAssessableTimeField = false;
		if ( application.getTemplate("TimeTracking").hasValue("AssessableTime") )
			showAssessableTimeField = TTUtils.equals(config.getUseAssessableTime(), UseAssessableTimeOptions.USE_AND_SHOW, true);
		
		assessableTimeMode = TTUtils.parseAssessableTimeMode(config.getAssessableTimeMode(), true);
		
		// The second project hierarchy filter wins: when it is on, the sub-project flag is left
		// false whatever the configuration says.
		filter_project_hierarchy2 = config.getFilter_Project_Hierarchy2();
		filter_withSubProjects = false;
		if ( !useFilterProjectHierarchy2() ) {
			filter_withSubProjects = config.getFilter_WithSubProjects();
		}
		filter_filterCustomers = config.getFilter_FilterCustomers();
		filter_project_hierarchy1 = config.getFilter_Project_Hierarchy1();
		noWarningProjectTimes = config.getNoWarningProjectTimes();

		// Loads the employee and jobs and builds the days; it must run before the loop below that
		// reads jobsForEmployee.
		reload(false, true);

		// Presence names are registered only when the model defines the PRESENCE type; entries of
		// the Presence collection are also offered in otherNames, while ApplyForPresence entries
		// are only registered with the model.
		if (model.getAllDefinedTypes().contains(TTType.PRESENCE)) {
			CollectionManager collectionManager =
				application.getCollectionManager();
			ValueList collection =
				collectionManager.getCollection("Presence");
			for (int i = 0; i < collection.size(); i++) {
				String name = collection.get(i).stringValue();
				model.addName(application, name, TTType.PRESENCE);
				otherNames.add(new Value(name), (byte) 1);
			}
			collection = collectionManager.getCollection("ApplyForPresence");
			for (int i = 0; i < collection.size(); i++) {
				String name = collection.get(i).stringValue();
				model.addName(application, name, TTType.PRESENCE);
			}
		}

		// Break is always registered as a CUSTOM name, but offered in otherNames only when breaks
		// are not suppressed.
		model.addName(application, "Break", TTType.CUSTOM ); //$NON-NLS-1$
		if ( !config.getSuppressBreaks() ) {
			otherNames.add(
					new Value("Break"), //$NON-NLS-1$
					(byte) 1 );
		}

		// Registers each trackable job name with the model as JOB; jobs filtered out of
		// jobsForEmployee are not registered here.
		for (int i = 0; i < jobsForEmployee.getDocumentCount(); i++) {
			Document job = jobsForEmployee.getDocument(i);
			model.addName(application, job.stringValue("Job"), TTType.JOB ); //$NON-NLS-1$
		}

		// PRESENT may have been added from the Presence collection above; it is removed from the
		// offered names if it is there.
		int presentIndex = otherNames.getIndex(new Value( WorkingTimeType.PRESENT.toString() ) );
		if ( presentIndex != -1 ) {
			otherNames.remove(presentIndex);
		}
	}

	/**
	 * Finds the day index by a linear scan over the loaded days; a date outside the range
	 * schedules nothing.
	 */
	public void scheduleForSave(DateTime day, TTType type, String name ) {
		for ( int i = 0; i < getDayCount(); i++ ) {
			if ( getDay(i).getDay().compare(day) == 0 ) {
				scheduleForSave(i, type, name);
				break;
			}
		}
	}

	/**
	 * Builds the nested day index to type to name structure on demand; since the innermost level
	 * is a set, scheduling the same name twice stores it once.
	 */
	public void scheduleForSave(int day, TTType type, String name ) {

		Map daySchedule = (Map) scheduledForSave.get( new Integer( day ) );
		if ( daySchedule == null ) {
			daySchedule = new HashMap();
			scheduledForSave.put( new Integer( day ), daySchedule );
		}

		Set typedDaySchedule = (Set) daySchedule.get( type );
		if ( typedDaySchedule == null ) {
			typedDaySchedule = new HashSet();
			daySchedule.put( type, typedDaySchedule );
		}

		if ( !typedDaySchedule.contains( name ) ) {
			typedDaySchedule.add( name );
		}
	}

	/**
	 * With showOnly only the view is refreshed; nothing is written and the schedule is kept for a
	 * later save.
	 */
	public void save( boolean showOnly ) throws DatastoreException, ApplicationException {

		if ( showOnly ) {
			reloadView();
			return;
		}

		boolean hasSaved = false;

		// Sort schedule
		SortedSet scheduledSorted = new TreeSet();

		Iterator i = scheduledForSave.keySet().iterator();
		while( i.hasNext() ) {
			Integer dayIndex = (Integer) i.next();
			scheduledSorted.add( dayIndex );
		}

		i = scheduledSorted.iterator();
		while ( i.hasNext() ) {

			Integer dayIndex = (Integer) i.next();
			// Each Day receives its own map of type to changed names and decides what to write
			// from it.
			getDay(dayIndex.intValue()).save( (Map) scheduledForSave.get( dayIndex ) );

			hasSaved = true;
		}

		// Reached only after every Day.save returned; an exception from one of them leaves the
		// whole schedule in place.
		scheduledForSave.clear();

		// The view is refreshed only if at least one day was saved.
		if ( hasSaved ) {
			reloadView();
		}
	}

	private void reloadView() {
		if ( timeTrackerView != null ) {
			timeTrackerView.reloadTimeTrackerView(true, true);
		}
	}

	/**
	 * Goes straight to Day.add with only a name, mode and sub type; the job and presence
	 * permission checks of addPeriod are not run on this path.
	 */
	public byte addPresence(int day, String name, byte mode, String subType) {
		return getDay(day).add(TTType.PRESENCE, name, null, null, null, null, null, null, null, null, null, null, null, mode, true, subType);
	}

	/**
	 * Adds a period without contract and cost unit.
	 */
	public byte addPeriod(int day, TTType type, String name, String note, String internalNote, Value assessableTime, Value normalizedTime, TimePeriod period, Double time, DocumentLink customer, DocumentLink occupation, String location, byte mode, boolean useAccess) {
		// Delegates with no contract and no cost unit.
		return addPeriod(day, type, name, note, internalNote, assessableTime, normalizedTime, period, time, customer, occupation, location, null, null, mode, useAccess);
	}

	public byte addPeriod(int day, TTType type, String name, String note, String internalNote, Value assessableTime, Value normalizedTime, TimePeriod period, Double time, DocumentLink customer, DocumentLink occupation, String location, DocumentLink contract, DocumentLink costUnit, byte mode, boolean useAccess) {

		// Access tests
		if ( useAccess ) {
			// Job periods need job access 9 and presence periods presence access 9; a refusal logs
			// an error for the day and returns 4 or 5 without touching the Day.
			if ( type == TTType.JOB && getJobAccess(name) != 9 ) {
				addMessage( day, LogLevel.ERROR,
						new LocalizedString( "TimeTracker" , //$NON-NLS-1$
								"You don't have the permission to add a Timeperiod for $0", //$NON-NLS-1$
								name ) );
				return 4;
			}
			if ( type == TTType.PRESENCE && getPresenceAccess() != 9) {
				addMessage( day, LogLevel.ERROR,
						new LocalizedString( "TimeTracker" , //$NON-NLS-1$
								"You don't have the permission to add a Timeperiod for a Presence" ) ); //$NON-NLS-1$
				return 5;
			}
		}

		// For a job the project is activated first, then a missing assessable time may be derived
		// before the period reaches Day.add.
		if ( type == TTType.JOB ) {
			activateJob(name);
			if ( assessableTime == null ) {
				Document job = getJobInternal(getJobIndexInternal(name));
				// Derivation happens only when the configuration option is not NONE and the parsed
				// mode is not NONE.
				if ( !TTUtils.equals(getConfig().getUseAssessableTime(), UseAssessableTimeOptions.NONE, true) && assessableTimeMode != AssessableTimeMode.NONE ) {
					// External jobs get assessable time equal to the tracked hours: a 09:00 to
					// 11:30 period gives 2.5; without a period, time is used and must then be
					// given.
					if ( assessableTimeMode == AssessableTimeMode.EXTERNAL_JOB && new Job(job).isExternal() ) {
						if ( period != null )
							assessableTime = new Value(period.getHours());
						else
							assessableTime = new Value(time.doubleValue());
					}
					// In EXTERNAL_PROJECT mode the External flag of the job's project decides
					// instead of the job; a job without project gets no derived value.
					if ( assessableTimeMode == AssessableTimeMode.EXTERNAL_PROJECT ) {
						Job jobUtil = new Job(job);
						Document project = jobUtil.getProject(false);
						if ( project != null && project.booleanValue("External") ) {
							if ( period != null )
								assessableTime = new Value(period.getHours());
							else
								assessableTime = new Value(time.doubleValue());
						}
					}
				}
			}
		}

		// The byte result of Day.add is passed back unchanged to the caller.
		return getDay(day).add(type, name, note, internalNote, assessableTime, normalizedTime, period, time, customer, occupation, location, contract, costUnit, mode, useAccess, null);
	}

	/**
	 * Copies each job period of the current day as a PRESENT presence period with the same times,
	 * e.g. jobs 08:00 to 10:00 and 13:00 to 15:00 give two presence periods; each copy goes
	 * through addPeriod with its access check.
	 */
	public void comeAndGo() {
		TimePeriods jobPeriods = getPeriods( currentDay, TTType.JOB );
		if ( jobPeriods.periodCount() > 0 ) {
			for ( int i = 0; i < jobPeriods.periodCount(); i++ ) {
				TimePeriod timePeriod = jobPeriods.getPeriod(i);
				addPeriod( currentDay, TTType.PRESENCE, WorkingTimeType.PRESENT.toString(), null, null, null, null, timePeriod, null, null, null, null, null, null, (byte) 0, true );
			}
		}
	}

	/**
	 * Gets <tt>Day</tt> object with internal day
	 * index <tt>day</tt>.
	 *
	 * @see de.norvovex.tracking_2.Day
	 * @see #getDayIndex( DateTime )
	 */
	public Day getDay(int day) {
		// Index 0 is the begin date; the index must lie within 0 to getDayCount() - 1.
		return (Day) days.get(day);
	}

	/**
	 * Gets <tt>Day</tt> object with specified day date.
	 *
	 * @see de.norvovex.tracking_2.Day
	 * @see #getDayIndex( DateTime )
	 */
	public Day getDay(DateTime date) {
		// A date outside the range gives index -1, which Vector.get rejects with an
		// ArrayIndexOutOfBoundsException.
		return (Day) days.get(getDayIndex(date));
	}


	/**
	 * Matches with equals on the Day's date, so the date must carry the same time part as the
	 * stored day dates.
	 */
	public int getDayIndex( DateTime date ) {
		for ( int i = 0; i < days.size(); i++ ) {
			if ( ((Day) days.get(i)).getDay().equals(date) ) {
				return i;
			}
		}
		return -1;
	}

	public Projectile getProjectile() {
		return projectile;
	}

	public void restrictHoursPeriod( DependentTimePeriod period ) {

		DateTime day = period.getDay();
		// The day index is the number of days from begin; a period on Wednesday in a range
		// starting Monday uses day 2.
		Day dependent = getDay((int) begin.daysTill( day ));

		restrictHoursPeriod( period, dependent, day );
	}


	public void restrictHoursPeriod( DependentTimePeriod period, Day dependent, DateTime day ) {
		// The requested hours are kept in time before any cut, for the messages and for the final
		// comparison with the adjusted period.
		double time = period.getHours();

		// Restrict via restriction
		Restriction restriction = (Restriction) restrictions.get( period.getType(), period.getName() );
		// Only entries with a configured restriction are limited; all others keep their hours.
		if( restriction != null ) {

			// Get tables affected by time tracking

			List tables = model.findTables( period.getType(), period.getName() );

			// Check for overlapping restrictions and restrict hours accordingly
			// (overlapping table restrictions)
			TimePeriods overlappingTime = new TimePeriods();
			// Collects what the day already holds in every table this entry counts towards; that
			// time is unavailable to the new entry.
			for ( int i = 0; i < tables.size(); i++ ) {
				overlappingTime.add(dependent.getPeriodsOfTable(((String) tables.get(i))));
			}

			// Starts from the whole day, from the day's date to the same time one day later, and
			// lets the restriction narrow it.
			TimePeriods allowedTime = new TimePeriods();
			DateTime dayBegin = new DateTime( day );
			DateTime dayEnd = new DateTime( dayBegin );
			dayEnd.add( java.util.Calendar.DATE, 1 );
			allowedTime.add( new TimePeriod( dayBegin, dayEnd ) );

			allowedTime = restriction.restrict( allowedTime, dependent, period.getType(), period.getName(), false );

			// Example: allowed 08:00 to 18:00 is 10 h; with 3 h already booked inside it by the
			// same tables, 7 h remain, and a request for 8 h is cut to 7 h with a warning.
			allowedTime.cutOut( overlappingTime );

			double availableTime = allowedTime.getTimeInHours();

			if ( time > availableTime ) {
				period.setTimeInHours( availableTime );

				addMessage( period.getDay(), LogLevel.WARNING,
						new LocalizedString( null ,
								application.getCaption( "Value.Presence" , period.getName() ) + ": " + //$NON-NLS-1$ //$NON-NLS-2$
								application.getCaption( "TimeTracker" , "Only" ) + " " + //$NON-NLS-1$ //$NON-NLS-2$
								availableTime + "h " + application.getCaption( "TimeTracker" , "of" ) + " " + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								time + "h " + application.getCaption( "TimeTracker" , "were allowed due to overlapping time" ) + " " )); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}


			// Check for table specific maximum times
			for ( int i = 0; i < tables.size(); i++ ) {
				String tableName = (String) tables.get( i );
				String maxTime = model.getTableAttribute( tableName, "MaxTime" ); //$NON-NLS-1$

				// A MaxTime of 0 means no table limit; -1 uses the employee's estimated working
				// time for the day.
				double hours = new Value( maxTime ).doubleValue();
				if ( hours != 0.0 ) {
					if ( hours == -1.0 ) { // -1: use the employee's working time for this day
						hours = getWorkingTimeDay( day );
					}

					double actual = dependent.getTableTotal( tableName );
					// The remaining room of a table is its maximum minus its current total; with
					// MaxTime 6 and 4 h booked, at most 2 h are left if that is below the time
					// found so far.
					if ( hours - actual < availableTime ) {
						availableTime = hours - actual;
					}
				}
			}

			// The smallest limit found over overlap and all tables is applied, with its own
			// warning.
			if ( period.getHours() > availableTime ) {
				period.setTimeInHours( availableTime );
				addMessage( period.getDay(), LogLevel.WARNING,
						new LocalizedString( null , application.getCaption( "Value.Presence" , period.getName() ) + ": " + //$NON-NLS-1$ //$NON-NLS-2$
								application.getCaption( "TimeTracker" , "Only" ) + " " + availableTime + //$NON-NLS-1$ //$NON-NLS-2$
								"h " + application.getCaption( "TimeTracker" , "of" ) + " " + time + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								"h " + application.getCaption( "TimeTracker" , "were allowed due to maximum time of the tables" ) + " " )); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}

			// With a nonzero mode a shortened entry is not accepted partly: its hours are set to 0
			// and an error is logged, e.g. 8 h requested and 7 h allowed gives 0 h.
			if ( period.getMode() != 0 && time != period.getHours() ) {
				period.setTimeInHours( 0.0 );
				addMessage( period.getDay(), LogLevel.ERROR,
						new LocalizedString( null , application.getCaption( "Value.Presence" , period.getName() ) + ": " + //$NON-NLS-1$ //$NON-NLS-2$
								application.getCaption( "TimeTracker" , "Could not add entry: not enougth free time on day available" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Returns 0, or 35 when any of project, working or total time exceeds 24 h; values above the
	 * advised maximums only add warnings, and all three checks run so every message is logged.
	 */
	public byte checkHoursPeriod( DependentTimePeriod period, Day dependent, DateTime date ) {
		byte result = 0;
		double time = period.getHours();

		// The sums come from the Day found by date, not from the dependent argument.
		Day day = getDay(date);

		// Fixed periods and unfixed hours are added, so entries without start and end count
		// towards the limits too.
		TimePeriods projectTimePeriods = day.getPeriods( TTType.JOB );
		double projectTimeUnfixed = day.getUnfixedTime( TTType.JOB );
		double projectTime = projectTimePeriods.getTimeInHours() + projectTimeUnfixed;

		// The candidate's hours count towards the total of its own type and the day's total time.
		// Example: 6 h of jobs plus a new 3 h job period gives 9 h project time.
		if ( period.getType() == TTType.JOB ) {
			projectTime += time;
		}

		TimePeriods workTimePeriods = day.getPeriods( TTType.PRESENCE );
		double workTimeUnfixed = day.getUnfixedTime( TTType.PRESENCE );
		double workTime = workTimePeriods.getTimeInHours() + workTimeUnfixed;

		if ( period.getType() == TTType.PRESENCE ) {
			workTime += time;
		}

		// Job and presence periods are combined into one TimePeriods before measuring the day's
		// total time, then both unfixed amounts are added.
		TimePeriods totalTimePeriods = new TimePeriods( projectTimePeriods );
		totalTimePeriods.add( workTimePeriods );
		double totalTime = totalTimePeriods.getTimeInHours() + projectTimeUnfixed + workTimeUnfixed;

		if ( period.getType() == TTType.JOB || period.getType() == TTType.PRESENCE ) {
			totalTime += time;
		}

		// Example: project time of 9 h with an advised maximum of 8 h only warns and leaves the
		// result 0; 25 h logs an error and sets 35.
		if ( projectTime > 24.0 ) {
			addMessage( date, LogLevel.ERROR, new LocalizedString( null ,
					date.getDateString() + ", " + application.getCaption( "TimeTracker" , "Project time" ) + " > 24h" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$
			result = 35;
		} else if ( projectTime > config.getMaximumAdvisedDailyProjecttime() ) {
			addMessage( date, LogLevel.WARNING, new LocalizedString( null ,
					date.getDateString() + ", " + application.getCaption( "TimeTracker" , "tracked time exceeds advised daily projecttime of" ) + " " + config.getMaximumAdvisedDailyProjecttime() + " h" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		if ( workTime > 24.0 ) {
			addMessage( date, LogLevel.ERROR, new LocalizedString( null ,
					date.getDateString() + ", " + application.getCaption( "TimeTracker" , "Working time" ) + " > 24h" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			result = 35;
		} else if ( workTime > config.getMaximumAdvisedDailyWorktime() ) {
			addMessage( date, LogLevel.WARNING, new LocalizedString( null ,
					date.getDateString() + ", " + application.getCaption( "TimeTracker" , "tracked time exceeds advised daily worktime of" ) + " " + config.getMaximumAdvisedDailyWorktime() + " h" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		if ( totalTime > 24.0 ) {
			addMessage( date, LogLevel.ERROR, new LocalizedString( null ,
					date.getDateString() + ", " + application.getCaption( "TimeTracker" , "Total time" ) + " > 24h" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			result = 35;
		} else if ( totalTime > config.getMaximumAdvisedDailyTotaltime() ) {
			addMessage( date, LogLevel.WARNING, new LocalizedString( null ,
					date.getDateString() + ", " + application.getCaption( "TimeTracker" , "tracked time exceeds advised daily totaltime of" ) + " " + config.getMaximumAdvisedDailyTotaltime() + " h" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		}

		return result;
	}

	public Calendar getCalendar() {
		return calendar;
	}

	public TimeTrackerView getTimeTrackerView() {
		return timeTrackerView;
	}

	public void setTimeTrackerView(TimeTrackerView timeTrackerView) {
		this.timeTrackerView = timeTrackerView;
	}

	public boolean checkDayChange(ActionEvent actionEvent, boolean jobListViewEvent) throws DatastoreException, IOException, ApplicationException {
		return timeTrackerView.dayChange(actionEvent, jobListViewEvent);
	}

	/**
	 * Hands the collected log to the caller and starts a new one with the next addMessage; returns
	 * null when nothing was logged since the last call.
	 */
	public MemoryLog getMessages() {
		MemoryLog result = messages;
		messages = null;
		return result;
	}

	/**
	 * Messages get a date prefix such as "date: text" only when a day is given and the tracker
	 * spans more than one day.
	 */
	public void addMessage( DateTime day, LogLevel type, LocalizedString message ) {
		if ( messages == null ) {
			messages = new SimpleMemoryLog(application);
		}
		if ( day == null || getDayCount() == 1 ) {
			messages.log(type, message);
		} else {
			LocalizedString messageDate = new LocalizedString( null, day.getDateString() + ": " );
			messageDate.append(message);
			messages.log(type, messageDate);
		}
	}

	/**
	 * Index -1 stands for a message without a day and therefore without a date prefix.
	 */
	public void addMessage( int dayIndex, LogLevel type, LocalizedString message ) {
		DateTime day = dayIndex == -1 ? null : getDate(dayIndex);
		addMessage( day, type, message );
	}


	/**
	 * Decides whether a date falls under a DayType used by restrictions; any type not listed below
	 * gives false.
	 */
	public boolean isDayType( DateTime day, DayType dayType ) {
		boolean result = false;

		if ( dayType == DayType.ANY_DAY ) {
			result = true;
		} else if ( dayType == DayType.ACTUAL_DAY ) {
			// ACTUAL_DAY compares with the current clock, not with the actualDay field taken at
			// construction.
			DateTime actualDay = new DateTime();
			if ( day.get( java.util.Calendar.DAY_OF_YEAR ) == actualDay.get( java.util.Calendar.DAY_OF_YEAR ) && day.get( java.util.Calendar.YEAR ) == actualDay.get( java.util.Calendar.YEAR ) ) {
				result = true;
			} else {
				result = false;
			}
		} else if ( dayType == DayType.WORK_DAY ) {
			// WORK_DAY holds whenever isWorkingDay returns anything but 2, HOLIDAY only when
			// isHoliday returns exactly 2.
			result = calendar.isWorkingDay( day ) != 2;
		} else if ( dayType == DayType.HOLIDAY ) {
			result = calendar.isHoliday( day ) == 2;
		} else if ( dayType == DayType.MONDAY ) {
			result = day.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.MONDAY;
		} else if ( dayType == DayType.TUESDAY ) {
			result = day.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.TUESDAY;
		} else if ( dayType == DayType.WEDNESDAY ) {
			result = day.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.WEDNESDAY;
		} else if ( dayType == DayType.THURSDAY ) {
			result = day.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.THURSDAY;
		} else if ( dayType == DayType.FRIDAY ) {
			result = day.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.FRIDAY;
		} else if ( dayType == DayType.SATURDAY ) {
			result = day.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.SATURDAY;
		} else if ( dayType == DayType.SUNDAY ) {
			result = day.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.SUNDAY;
		}

		return result;
	}

	/**
	 * Each call replaces the whole table; empty links are skipped and links are read with access
	 * control off.
	 */
	private void createRestrictions( ValueList allRestrictions ) {
		restrictions = new DoubleHashtable();

		for ( int i = 0; i < allRestrictions.size(); i++ ) {
			DocumentLink restrictionLink = allRestrictions.get(i).documentLinkValue();
			if ( restrictionLink != null ) {
				restrictionLink.setAccessControl(false);
				Document restriction = null;
				restriction = restrictionLink.getDocument();
				try {
					// A ClassNotFoundException drops just this restriction, logged with the
					// document; other exceptions reach the constructor, which aborts.
					addRestriction( restriction );
				} catch (ClassNotFoundException ex) {
					application.log( ex, "Problem in restriction definition: " + restriction.debug() ); //$NON-NLS-1$
				}
			}
		}
	}

	private void addRestriction( Document restrictionDoc ) throws ClassNotFoundException {
		String name = restrictionDoc.stringValue("Item"); //$NON-NLS-1$
		TTType type = TTType.forName(restrictionDoc.stringValue("Type")); //$NON-NLS-1$
		restrictions.put( type, name, createRestriction( restrictionDoc ) );
	}


	/**
	 * Builds one Restriction from a document: specials first, then the allowed and the denied
	 * periods per DayType.
	 */
	protected Restriction createRestriction( Document restrictionDoc ) throws ClassNotFoundException {

		ValueList allow = restrictionDoc.collectionValue("Allow"); //$NON-NLS-1$
		ValueList deny = restrictionDoc.collectionValue("Deny"); //$NON-NLS-1$
		Restriction restriction = new Restriction( this );

		// Check specials (all except <allow> and <deny>)
		ValueList special = restrictionDoc.collectionValue("Special"); //$NON-NLS-1$
		if ( special != null ) {
			for ( int i = 0; i < special.size(); i++ ) {
				// Each entry of Special is passed to the restriction separately.
				restriction.setSpecial(special.get(i).stringValue());
			}
		}

		// Parse <allow>
		for( int i = 0; i < allow.size(); i++ ) {
			// Each Allow entry links a day document with a Type and a list of Periods; each period
			// supplies Begin and End times.
			DocumentLink dayLink = allow.get(i).documentLinkValue();
			if ( dayLink != null ) {
				dayLink.setAccessControl(false);
				Document day = dayLink.getDocument();
				DayType dayType = DayType.forName(day.stringValue("Type")); //$NON-NLS-1$
				ValueList periods = day.collectionValue("Periods"); //$NON-NLS-1$
				for ( int j = 0; j < periods.size(); j++ ) {
					DocumentLink timeLink = periods.get(j).documentLinkValue();
					if ( timeLink != null ) {
						timeLink.setAccessControl(false);
						Document time = timeLink.getDocument();
						String begin = time.stringValue("Begin"); //$NON-NLS-1$
						String end = time.stringValue("End"); //$NON-NLS-1$
						try {
							// Begin and End are set as times of day on fresh DateTime values; an
							// entry that fails to parse is logged and skipped while the others are
							// still read.
							DateTime beginTime = new DateTime();
							beginTime.setTime(begin, false);
							DateTime endTime = new DateTime();
							endTime.setTime(end, false);
							restriction.allow( dayType, new TimePeriod(beginTime, endTime) );
						} catch ( Exception ex ) {
							application.log(ex);
						}
					}
				}
			}
		}

		// Parse <deny>
		for( int i = 0; i < deny.size(); i++ ) {
			// Deny entries have the same structure as Allow entries and are passed to
			// restriction.deny instead.
			DocumentLink dayLink = deny.get(i).documentLinkValue();
			if ( dayLink != null ) {
				dayLink.setAccessControl(false);
				Document day = dayLink.getDocument();
				DayType dayType = DayType.forName(day.stringValue("Type")); //$NON-NLS-1$
				ValueList periods = day.collectionValue("Periods"); //$NON-NLS-1$
				for ( int j = 0; j < periods.size(); j++ ) {
					DocumentLink timeLink = periods.get(j).documentLinkValue();
					if ( timeLink != null ) {
						timeLink.setAccessControl(false);
						Document time = timeLink.getDocument();
						String begin = time.stringValue("Begin"); //$NON-NLS-1$
						String end = time.stringValue("End"); //$NON-NLS-1$
						try {
							DateTime beginTime = new DateTime();
							beginTime.setTime(begin, false);
							DateTime endTime = new DateTime();
							endTime.setTime(end, false);
							restriction.deny( dayType, new TimePeriod(beginTime, endTime) );
						} catch ( Exception ex ) {
							application.log(ex);
						}
					}
				}
			}
		}

		return restriction;
	}

	public void setTime( DateTime start, DateTime end ) {
		// Uses the configured future-tracking flag.
		setTime( start, end, config.getAllowFutureTracking() );
	}

	public void setTime( DateTime start, DateTime end, boolean allowFutureTracking ) {

		begin = new DateTime(start);
		this.end = new DateTime(end);

		// Unlike the constructor, this path normalizes begin, end and today with round(5, true)
		// before comparing them.
		begin.round(5, true);
		this.end.round(5, true);

		DateTime actualDay = new DateTime();
		actualDay.round(5, true);

		// The same clamping as in the constructor: without future tracking, ends later than today
		// move back to today, and an inverted range collapses to end.
		if ( !allowFutureTracking ) {
			if ( begin.compare(actualDay) > 0 ) {
				begin = new DateTime(actualDay);
			}
			if ( this.end.compare(actualDay) > 0 ) {
				this.end = new DateTime(actualDay);
			}
		}

		if (begin.compare(this.end) > 0)
			begin = new DateTime(this.end);

		// The old current day index may not exist in the new range, so it restarts at the first
		// day.
		currentDay = 0;

		// Only the days are rebuilt; jobs are not queried again, so the closed-date test in
		// setAllJobsForEmployee keeps using the begin of the last job load.
		reload( true, true );
	}

	/**
	 * Checks all days and the time limits of jobs with limited time tracking.
	 *
	 * @return true, if saving is allowed
	 */
	public boolean plausibilityCheck() {
		// Returns false if any Day fails its own check or any job with LimitTimeTracking would
		// exceed its EstimatedTime; every failure adds a message.
		boolean savingIsAllowed = true;

		Hashtable jobTimeSumHT = new Hashtable();
		Hashtable jobTimeDatesHT = new Hashtable();
		Hashtable jobTimeDayHT = new Hashtable();

		// 1. Sum time per limited job over all days
		for ( int i = 0; i < getDayCount(); i++ ) {
			Day day = getDay(i);
			// Every day is checked even after a failure, so all messages are collected in one
			// pass.
			if ( !day.plausibilityCheck() ) {
				savingIsAllowed = false;
			}

			TimePeriods jobTimePeriods = day.getPeriods(TTType.JOB);
			if ( jobTimePeriods.size() > 0 ) {
				List allTimePeriods = day.getPeriods(false, true, true);
				for ( int j = 0; j < allTimePeriods.size(); j++ ) {
					DependentTimePeriod period = (DependentTimePeriod) allTimePeriods.get(j);
					if ( period.getType() == TTType.JOB ) {
						String jobName = period.getName();

						int jobIndex = getJobIndex(jobName);
						// Jobs that are not trackable right now have index -1 and are not counted.
						if ( jobIndex > -1 ) {
							Document jobDoc = getJob(jobIndex);

							if ( jobDoc.booleanValue("LimitTimeTracking") ){
								double addTime = period.getHours();
								DateTime date = day.getDay();
								Double jobSumDay = new Double(0.0);
								if ( jobTimeSumHT.containsKey(jobName) ) {
									jobSumDay = (Double) jobTimeSumHT.get(jobName);
								}

								jobSumDay = new Double(jobSumDay.doubleValue() + addTime);
								jobTimeSumHT.put(jobName, jobSumDay);

								List jobDates = new ArrayList();
								if ( jobTimeDatesHT.containsKey(jobName) ) {
									jobDates = (List) jobTimeDatesHT.get(jobName);
								}
								jobDates.add(new Value(date));
								jobTimeDatesHT.put(jobName, jobDates);

								// Per limited job: summed hours, every date it appears on, and the
								// last such date, which receives the error message; a job on days
								// 1 and 3 is summed over both and reported on day 3.
								jobTimeDayHT.put(jobName, date);
							}
						}
					}
				}
			}
		}

		Iterator iterator = jobTimeSumHT.keySet().iterator();

		while (iterator.hasNext()) {
			String jobName = (String) iterator.next();

			int jobIndex = getJobIndex(jobName);
			List jobDates = (List) jobTimeDatesHT.get(jobName);
			DateTime date = (DateTime) jobTimeDayHT.get(jobName);

			if ( jobIndex > -1 ) {
				Document jobDoc = getJob(jobIndex);

				if ( jobDoc.booleanValue("LimitTimeTracking") ){
					double estimatedTime = jobDoc.doubleValue("EstimatedTime");

					// 2. Sum time already tracked for the job on other days
					double actualTime = 0.0;
					double addTime = ((Double) jobTimeSumHT.get(jobName)).doubleValue();
					// The query skips every date shown in this tracker, because those hours are
					// already in addTime and would otherwise count twice.
					Query q = new Query();
					q.setAccessControl(false);
					q.setDocumentType("TimeTracking");
					q.add("Job", "=", new Value(jobName));
					for ( int dateIndex = 0; dateIndex < jobDates.size(); dateIndex++ ) {
						q.add("Date", "!=", (Value) jobDates.get(dateIndex));
					}
					// Only the Time field is requested for each matching TimeTracking document.
					q.setSpecialProperty("SQL_FieldRequired_1", new Value("Time"));
					CollectionDocument jobTimesTracked = application.performQuery(q);
					for ( int ttIndex = 0; ttIndex < jobTimesTracked.getDocumentCount(); ttIndex++ ) {
						Document ttDoc = jobTimesTracked.getDocument(ttIndex);
						actualTime += ttDoc.doubleValue("Time");
					}

					// 3. Compare with estimated time
					if ( estimatedTime < actualTime + addTime ) {
						savingIsAllowed = false;
						addMessage( date, LogLevel.ERROR,
								new LocalizedString("TimeTracker" , "No further time must be tracked for job $0 as estimated time ($1 h) would be exceeded thereby",
										jobDoc.getDisplayName(false), StringUtils.printPrecision(estimatedTime, 2) ) );
					}
				}
			}

		}

		return savingIsAllowed;
	}


	/**
	 * A datastore failure is logged and yields 0.0; with MaxTime -1 in restrictHoursPeriod that
	 * leaves no table room.
	 */
	public double getWorkingTimeDay(DateTime day) {
		try {
			return new Employee(getEmployee()).getEstimatedWorkingTime(day);
		} catch (DatastoreException ex) {
			application.log(ex);
			return 0.0;
		}
	}

	public DocumentLink getPerDiemJob(int day) {
		return getDay(day).getPerDiemJob();
	}

	public boolean isPerDiemFixed(int day) {
		return getDay(day).isPerDiemFixed();
	}

	public void setPerDiem(int day, DocumentLink job) throws DatastoreException, ApplicationException {
		getDay(day).setPerDiem(job);
	}

	/**
	 * Free jobs are queried once and cached until reload; if the Job template has no Free field an
	 * empty list is returned.
	 */
	public ValueList getFreeJobs(boolean filterSkills, boolean filterUnits) {
		if(freeJobs == null) {
			if(!application.getTemplate("Job").hasValue("Free")) {
				return new ValueListImpl(application);
			}
			Query q = new Query();
			q.setAccessControl(false);
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
			q.setDocumentType("Job");
			q.add(Query.exp("Free","=", new Value(true)));
			freeJobs = application.performQuery(q);
		}

		ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig) application.getComponentOfType(ProjectWorkflowConfig.class);
		Collection activeStates = projectWorkflowConfig.getActiveStates();

		ValueList localFree = new ValueListImpl(freeJobs.getCollection());

		// filter by active projects
		ValueList activeProjects = new ValueListImpl(application);
		// Jobs without project are kept; jobs whose project is in an active state are kept; a
		// project that fails to load is logged and its job is kept as well.
		for ( int i = 0; i < localFree.size(); i++ ) {
			Document job = localFree.get(i).documentLinkValue().getDocument();
			if ( job.documentLinkValue("Project") == null ) {
				activeProjects.add(new Value(new DocumentLink(job)));
			}
			else {
				DocumentLink projectLink = job.documentLinkValue("Project");
				projectLink.setAccessControl(false);
				try {
					Document project = application.getDocument(projectLink);
					Value active = project.getValue("Active");
					if ( activeStates.contains(active) ) {
						activeProjects.add(new Value(new DocumentLink(job)));
					}
				} catch (Exception ex) {
					application.log(ex);
					activeProjects.add(new Value(new DocumentLink(job)));
				}
			}

		}
		localFree = activeProjects;

		// The unit set is the employee's units plus all their sub-units; a job stays when any
		// project on its parent chain has a Unit in that set, and jobs without project are dropped
		// here.
		if ( filterUnits ) {
			ValueList directUnits = getEmployee().collectionValue("Unit");
			ValueList units = new ValueListImpl(application);
			for ( int i = 0; i < directUnits.size(); i++ ) {
				addUnit(directUnits.get(i).documentLinkValue(), units);
			}
			// An employee without any unit gets an empty list when filtering by unit.
			if ( units.size() == 0 ) {
				return new ValueListImpl(application);
			}

			// filter job list by selected unit(s)
			ValueList jobs = new ValueListImpl(application);
			for ( int i = 0; i < localFree.size(); i++ ) {
				Document job = localFree.get(i).documentLinkValue().getDocument();
				if ( job.documentLinkValue("Project") != null ) {
					DocumentLink projectLink = job.documentLinkValue("Project");
					projectLink.setAccessControl(false);

					while ( projectLink != null ) {
						try {
							Document project = application.getDocument(projectLink);
							projectLink = project.documentLinkValue("ParentProject");
							if ( project.documentLinkValue("Unit") != null ) {
								if ( units.contains(project.getValue("Unit")) ) {
									jobs.add(new Value(new DocumentLink(job)));
									break;
								}
							}
						} catch (AccessException ex) {
							// An access failure stops climbing the chain without a log entry, so
							// the job is kept only if a lower project already matched.
							break;
						} catch (DatastoreException ex) {
							application.log(ex);
							break;
						}
					}
				}
			}
			localFree = jobs;

			// The skill filter is applied to what the unit filter left; the else branch below
			// applies the same skill filter when units are not filtered.
			if ( filterSkills ) {
				Query q = new Query();
				ValueList skills = getEmployee().collectionValue("Skills");
				// An employee without skills gets an empty list.
				if ( skills.size() == 0 ) {
					return new ValueListImpl(application);
				}

				Vector expressions = new Vector();
				for ( int i = 0; i < skills.size(); i++ ) {
					addExpressionsForSkill(skills.get(i).documentLinkValue(), expressions);
				}

				// A single expression is used directly; several are wrapped in one QueryExpression
				// built with false, and the filter runs over a temporary collection of the
				// remaining jobs.
				if ( expressions.size() == 1 ) {
					q.add((QueryExpression) expressions.elementAt(0));
				}
				else {
					QueryExpression[] subExpression = new QueryExpression[expressions.size()];
					for ( int i = 0; i < expressions.size(); i++ ) {
						subExpression[i] = (QueryExpression) expressions.elementAt(i);
					}
					q.add(new QueryExpression(false, subExpression));
				}

				CollectionDocument tmp = new CollectionDocumentImpl(application, "", localFree);
				localFree = tmp.filterDocuments(q).getCollection();
			}
		}
		else if ( filterSkills ) {
			Query q = new Query();
			ValueList skills = getEmployee().collectionValue("Skills");
			if ( skills.size() == 0 ) {
				return new ValueListImpl(application);
			}

			Vector expressions = new Vector();
			for ( int i = 0; i < skills.size(); i++ ) {
				addExpressionsForSkill(skills.get(i).documentLinkValue(), expressions);
			}

			if ( expressions.size() == 1 ) {
				q.add((QueryExpression) expressions.elementAt(0));
			}
			else {
				QueryExpression[] subExpression = new QueryExpression[expressions.size()];
				for ( int i = 0; i < expressions.size(); i++ ) {
					subExpression[i] = (QueryExpression) expressions.elementAt(i);
				}
				q.add(new QueryExpression(false, subExpression));
			}

			CollectionDocument tmp = new CollectionDocumentImpl(application, "", localFree);
			localFree = tmp.filterDocuments(q).getCollection();
		}

		return localFree;
	}

	/**
	 * Adds an Occupation expression for the skill before loading it, so the skill itself still
	 * counts if loading fails; then recurses into SubOccupations.
	 */
	private void addExpressionsForSkill(DocumentLink skillLink, Vector expressions) {
		if ( skillLink != null ) {
			expressions.add(new QueryExpression("Occupation", (byte) 0, new Value(skillLink)));
			skillLink.setAccessControl(false);
			try {

				Document skill = application.getDocument(skillLink);
				if ( skill.hasValue("SubOccupations") ) {
					ValueList skills = skill.collectionValue("SubOccupations");
					for ( int i = 0; i < skills.size(); i++ ) {
						addExpressionsForSkill(skills.get(i).documentLinkValue(), expressions);
					}
				}

			} catch ( Exception ex ) {
				application.log(ex);
			}
		}
	}

	/**
	 * Adds the unit before loading it, then recurses into Subunits; a load failure is logged and
	 * stops only that branch.
	 */
	private void addUnit(DocumentLink unitLink, ValueList units) {
		if ( unitLink != null ) {
			units.add(new Value(unitLink), (byte) 1 );
			unitLink.setAccessControl(false);
			try {
				Document unit = application.getDocument(unitLink);
				if ( unit.hasValue("Subunits") ) {
					ValueList subUnits = unit.collectionValue("Subunits");
					for ( int i = 0; i < subUnits.size(); i++ ) {
						addUnit(subUnits.get(i).documentLinkValue(), units);
					}
				}
			}
			catch ( Exception ex ) {
				application.log(ex);
			}
		}
	}

	public Document getFilterCustomer() {
		return filterCustomer;
	}

	public Document getFilterProject() {
		return filterProject;
	}

	/**
	 * A null link clears the filter; if the customer document cannot be loaded the failure is
	 * logged and the filter stays as it was.
	 */
	public void setFilterCustomer( DocumentLink filter ) {
		if ( filter == null ) {
			setFilterCustomer((Document) null);
			return;
		}
		filter.setAccessControl(false);
		try {
			setFilterCustomer(application.getDocument(filter));
		} catch ( Exception ex ) {
			application.log(ex);
		}
	}

	/**
	 * Same handling as setFilterCustomer, for the project filter.
	 */
	public void setFilterProject( DocumentLink filter ) {
		if ( filter == null ) {
			setFilterProject((Document) null);
			return;
		}
		filter.setAccessControl(false);
		try {
			setFilterProject(application.getDocument(filter));
		} catch ( Exception ex ) {
			application.log(ex);
		}
	}

	/**
	 * Changing the project filter reloads the job lists and refreshes the view.
	 */
	private void setFilterProject( Document filter ) {
		filterProject = filter;
		setAllJobsForEmployee();
		reloadView();
	}

	/**
	 * A new customer clears the project filter and rebuilds the project choice list before the
	 * jobs are reloaded.
	 */
	private void setFilterCustomer( Document filter ) {
		filterCustomer = filter;
		filterProject = null;
		createFilterProjectQuery();
		setAllJobsForEmployee();
		reloadView();
	}

	/**
	 * Registers a named query for the customers of the employee's projects in active states, with
	 * a condition on Job.Closed against begin, and copies its result into the
	 * TimeTracker_FilterCustomers collection, replacing earlier content and sorting it.
	 */
	public void createFilterCustomerQuery() {
		Query q = new Query("TimeTracker_FilterCustomers"); //$NON-NLS-1$

		ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig) application.getComponentOfType(ProjectWorkflowConfig.class);
		Collection activeStates = projectWorkflowConfig.getActiveStates();

		q.setDocumentType("Customer"); //$NON-NLS-1$
		q.setAccessControl(false);
		q.add(Query.exp("Job.Project","->", "Project")); //$NON-NLS-1$  //$NON-NLS-2$
		q.add(Query.exp("Job.Employee","=", new Value(new DocumentLink(getEmployee())))); //$NON-NLS-1$ //$NON-NLS-2$
		q.addQueryExpression(new QueryExpression(false, new QueryExpression("Job.Closed", (byte) 0, new Value((byte) 4)), new QueryExpression("Job.Closed", (byte) 5, new Value(begin))));
		QueryExpression[] activeExp = new QueryExpression[activeStates.size()];
		int expIndex = 0;
		for ( Iterator iterator = activeStates.iterator(); iterator.hasNext(); ) {
			activeExp[expIndex] = new QueryExpression(Query.exp("Project.Active", "=", (Value) iterator.next()));
			expIndex++;
		}
		q.add(new QueryExpression(false, activeExp));
		q.add(Query.exp("Project.Customer", "->", "Customer")); //$NON-NLS-1$   //$NON-NLS-2$
		application.getQueryManager().addQuery(application.getClientId(), q);
		ValueList customers = application.getCollectionManager().getCollection("TimeTracker_FilterCustomers"); //$NON-NLS-1$
		customers.clear();
		customers.add(application.getQueryManager().getQueryResult(application, "TimeTracker_FilterCustomers", true).getCollection(), false, (byte) 1 ); //$NON-NLS-1$
		customers.sort(application);
	}

	/**
	 * Rebuilds the TimeTracker_FilterProjects collection from all of the employee's jobs that are
	 * released for tracking, have no Closed date and belong to a loadable project.
	 */
	public void createFilterProjectQuery() {
		ValueList projects = application.getCollectionManager().getCollection("TimeTracker_FilterProjects"); //$NON-NLS-1$
		projects.clear();

		ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig) application.getComponentOfType(ProjectWorkflowConfig.class);
		Collection activeStates = projectWorkflowConfig.getActiveStates();
		Collection closedStates = projectWorkflowConfig.getClosedStates();

		int allJobCount = allJobsForEmployee.getDocumentCount();
		for ( int j = 0; j < allJobCount; j++ ) {
			Document jobDoc = allJobsForEmployee.getDocument(j);

			if ( !jobDoc.hasValue("AutomatedReleaseForTimeTracker") || jobDoc.booleanValue("AutomatedReleaseForTimeTracker") ) {

				DateTime closed = jobDoc.dateTimeValue("Closed");

				if ( closed == null ) {
					if ( !jobDoc.getValue("Project").isNull() ) {

						DocumentLink projectLink = jobDoc.documentLinkValue("Project");
						projectLink.setAccessControl(false);
						Document projectDoc = null;
						try {
							projectDoc = application.getDocument(projectLink);
						} catch (AccessException ex) {
						} catch (DatastoreException ex) {
							application.log(ex);
						}
						// Access control is switched back on for the link once the project has
						// been read.
						projectLink.setAccessControl(true);

						if ( projectDoc != null ) {
							Value active = projectDoc.getValue("Active");
							if ( active != null ) {
								// With activeOnly the first test demands an active state and the
								// second always passes; without it the first always passes and the
								// second excludes closed states.
								if ( !activeOnly() || activeStates.contains(active) ) {
									if ( activeOnly() || !closedStates.contains( active ) ) {
										if ( filterCustomer != null ) {
											Value filterCustomerValue = new Value(new DocumentLink(filterCustomer));
											if ( projectDoc.getValue("Customer").compareTo((byte) 1, filterCustomerValue) ) {
												continue;
											}
										}

										// Normally the job's own project is listed; with the
										// second hierarchy filter the project's TopProject is
										// listed instead, and projects without one are left out.
										if ( !filter_project_hierarchy2 ) {
											projects.add(jobDoc.getValue("Project"), (byte) 1); //$NON-NLS-1$
										}
										else {
											if ( !projectDoc.getValue("TopProject").isNull() ) {
												projects.add(projectDoc.getValue("TopProject"), (byte) 1); //$NON-NLS-1$
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		projects.sort(application);
	}

	/**
	 * Takes filterCustomer and filterProject in account, if filtering is active and does not show jobs not in focus.
	 */
	private boolean checkFilter( Document job, MostRecentFilter mostRecentFilter ) {

		if ( !checkFilterProject(job) ) return false;
		if ( !checkFilterCustomer(job) ) return false;

		/* Check most recent */
		if ( mostRecentFilter != null ) {
			// The most-recent filter is checked last, after project and customer filters.
			if ( !mostRecentFilter.contains(job) ) return false;
		}

		return true;
	}

	/**
	 * With no project filter every job passes; otherwise the job's project and, unless
	 * filter_withSubProjects is set, each ParentProject above it is compared with the filter, so a
	 * filter on P also accepts jobs of P's sub-projects.
	 */
	private boolean checkFilterProject( Document job ) {
		DocumentLink filterLink = new DocumentLink(filterProject);
		if ( filterProject != null ) {
			DocumentLink projectLink = job.documentLinkValue("Project");
			while ( projectLink != null ) {
				if ( filterLink.equals(projectLink) ) {
					return true;
				}
				if ( filter_withSubProjects ) {
					break;
				}
				Document project;
				projectLink.setAccessControl(false);
				project = null;
				try {
					project = application.getDocument(projectLink);
				} catch (Exception ex) {
					application.log(ex);
					// A project that cannot be loaded makes the job fail the filter.
					return false;
				}
				projectLink = project.documentLinkValue("ParentProject");
			}
			return false;
		}
		return true;
	}

	/**
	 * With a customer filter set, a job passes only if its direct project has that customer; jobs
	 * without project fail.
	 */
	private boolean checkFilterCustomer( Document job ) {
		DocumentLink filterLink = new DocumentLink(filterCustomer);
		if ( filterCustomer != null ) {
			DocumentLink projectLink = job.documentLinkValue("Project");
			if ( projectLink != null ) {
				Document project = null;
				projectLink.setAccessControl(false);
				try {
					project = application.getDocument(projectLink);
				} catch (Exception ex) {
					application.log(ex);
					return false;
				}
				if ( filterLink.equals( project.documentLinkValue("Customer") ) ) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Looks the job up among all the employee's jobs, including ones not trackable now.
	 */
	public int getJobAccess(String job) {
		return getJobAccess(getJobInternal(getJobIndexInternal(job)));
	}

	/**
	 * The job-level result is taken as is when it is 9; otherwise the same mapping is evaluated
	 * with the project level and the larger value wins, e.g. job level 7 with project level 4 for
	 * a project manager gives max(7, 9) = 9.
	 */
	public int getJobAccess(Document job) {

		int access = getJobAccessInternal(job, accessJob);
		if ( access == 9 )
			return 9;

		int accessProject = getJobAccessInternal(job, this.accessProject);

		if ( access > accessProject )
			return access;
		else
			return accessProject;
	}

	/**
	 * The first switch keeps -1, 7 or 8 unless the accessProject field reaches 2, 3 or 4
	 * respectively, and returns 9 at once; the rest maps by project manager status.
	 */
	private int getJobAccessInternal(Document job, int accessJob) {
		switch( accessJob ) {
		case -1:
			if ( accessProject >= 2 )
				break;
			return -1;
		case 7:
			if ( accessProject >= 3 )
				break;
			return 7;
		case 8:
			if ( accessProject == 4 )
				break;
			return 8;
		case 9:
			return 9;
		default:
			break;
		}

		// For non-managers only -1, 7 and 8 survive and everything else becomes 7; for project
		// managers 2, 3 and 4 map to 7, 8 and 9 first.
		if ( !isProjectManager(job) ) {
			if ( accessJob == 8 || accessJob == 7 || accessJob == -1 )
				return accessJob;
			return 7;
		} else {
			switch( accessJob ) {
			case 2: return 7;
			case 3: return 8;
			case 4: return 9;
			}
			if ( accessJob == 8 || accessJob == 7 || accessJob == -1 )
				return accessJob;
			return 7;
		}
	}


	/**
	 * Only -1, 8 and 9 are passed through; any other value, such as 5, is reported as 7.
	 */
	public int getPresenceAccess() {
		if ( accessPresence !=9 && accessPresence !=8 && accessPresence != -1 )
			return 7;

		return accessPresence;
	}

	/**
	 * All three levels start at -1 and are only raised by increaseAccess, so several matching
	 * groups combine to the highest value per slot.
	 */
	protected void setAccessMode() {

		accessJob = -1;
		accessPresence = -1;
		accessProject = -1;

		projectileUser = projectile.getUser();


		// Without a current user access cannot be computed and construction fails here.
		if ( projectileUser == null )
			throw new NullPointerException( "Not a Projectile User" );


		// Tracking oneself sets job and presence to 9 and returns before any group or manager
		// rule; accessProject stays -1 in that case.
		if ( projectileUser.stringValue("Employee").equals(employee.stringValue("Employee")) ) {

			// Specify own rights as write access
			accessJob = 9;
			accessPresence = 9;
			return;
		}

		AccessManager accessManager = application.getAccessManager();

		// evaluate general access
		Collection generalAccess = config.getGeneralGroupTrackingAccess();
		// General access applies per role group the user belongs to; the user is looked up by the
		// employee name of the current user.
		if ( generalAccess.size() != 0 ) {

			String userName = projectileUser.stringValue("Employee");

			// Get relevant roleGroups for employee
			List roles = accessManager.getRoleGroups(application.getClientId());
			Vector usergroupsForThisEmployee = new Vector();
			for ( Iterator i = roles.iterator(); i.hasNext(); ) {
				Group group = (Group) i.next();
				User user = accessManager.getUserByName(application.getClientId(), userName);
				if ( user != null ) {
					if ( accessManager.hasUser(group, user, true) ) {
						usergroupsForThisEmployee.addElement(group.getName());
					}
				}
			}

			// Look for configuration entries fitting to the groups the employee belongs to
			for ( int i = 0; i < usergroupsForThisEmployee.size(); i++ ) {
				// Matching on the group name followed by "=" keeps a group named Dev from picking
				// up an entry for Developers.
				String group = (String)usergroupsForThisEmployee.elementAt(i)+ "="; //$NON-NLS-1$
				for ( Iterator j = generalAccess.iterator(); j.hasNext(); ) {
					// entries have the format GROUP=JobRights,PresenceRights[,ProjectRights]
					String name = ((Value)j.next()).stringValue();
					if ( name.startsWith(group) ) {
						increaseAccess(name.substring(name.indexOf("=")+1)); //$NON-NLS-1$
					}
				}
			}
		}

		// Each entry names one group before "=" and the rights after it; an exception from the
		// membership check is logged and that entry skipped.
		Collection groupAccess = config.getGroupTrackingAccess();
		for (Iterator i = groupAccess.iterator(); i.hasNext();){
			// entries have the format GROUP=JobRights,PresenceRights[,ProjectRights]
			String groupName = ((Value)i.next()).stringValue();
			String access = groupName.substring(groupName.indexOf("=")+1); //$NON-NLS-1$
			groupName = groupName.substring(0, groupName.indexOf("=")); //$NON-NLS-1$

			try {
				if ( accessManager.isUserInGroup(application.getClientId(), projectileUser.stringValue("Employee"), groupName) ) //$NON-NLS-1$
					increaseAccess(access);
			} catch (Exception ex) { application.log(ex); }
		}

		// Jobs are loaded here because the constructor calls setAccessMode before reload has run;
		// only the first job that makes the user project manager or unit manager raises access,
		// the project manager test coming first per job.
		setAllJobsForEmployee();

		for ( int i = 0; i < jobCountInternal(); i++ ) {
			Document job = getJobInternal(i);

			if ( isProjectManager(job) ) {
				increaseAccess( config.getProjectManagerTrackingAccess() );
				break;
			}
			else if ( isUnitManager(job) ) {
				increaseAccess( config.getUnitManagerTrackingAccess() );
				break;
			}
		}
	}

	/**
	 * Parses "job,presence" or "job,presence,project"; a value without a comma is ignored, and
	 * each part only raises its level. Example: "9,8,4" raises job to 9, presence to 8 and project
	 * to 4; "7,8" leaves the project level alone.
	 */
	protected void increaseAccess( String access ) {
		if ( access == null )
			return;

		if ( access.indexOf(",") == -1 ) { //$NON-NLS-1$
			return;
		}

		int jobValue, presenceValue, projectValue;

		String job = access.substring(0, access.indexOf(",")); //$NON-NLS-1$
		String presence = access.substring(access.indexOf(",")+1); //$NON-NLS-1$
		if ( presence.indexOf(",") != -1 ) { //$NON-NLS-1$
			String project = presence.substring(presence.indexOf(",")+1); //$NON-NLS-1$
			presence = presence.substring(0, presence.indexOf(",")); //$NON-NLS-1$

			projectValue = new Value(project).intValue();
			if ( projectValue > accessProject ) {
				accessProject = projectValue;
			}
		}
		jobValue = new Value(job).intValue();
		if( jobValue > accessJob ) {
			accessJob = jobValue;
		}
		presenceValue = new Value(presence).intValue();
		if( presenceValue > accessPresence ) {
			accessPresence = presenceValue;
		}
	}


	protected boolean isProjectManager(String job) {
		return isProjectManager(getJob( getJobIndex( job ) ) );
	}

	/**
	 * Compares the current user, not the tracked employee, with the ProjectManagers of the job's
	 * direct project; a project that fails to load is logged and gives false.
	 */
	protected boolean isProjectManager( Document job ) {
		DocumentLink projectLink = job.documentLinkValue("Project"); //$NON-NLS-1$
		if ( projectLink != null ) {
			Document project;
			projectLink.setAccessControl(false);
			project = null;
			try {
				project = application.getDocument(projectLink);
			} catch (Exception ex) {
				application.log(ex);
				return false;
			}

			ValueList projectLeaders = project.collectionValue("ProjectManagers"); //$NON-NLS-1$
			DocumentLink employeeLink = new DocumentLink(projectile.getUser());
			for (int i = 0; i < projectLeaders.size(); i++ ) {
				if ( projectLeaders.get(i).documentLinkValue().equals(employeeLink) )
					return true;
			}
		}
		return false;
	}

	/**
	 * True when the job's Employee is among the unit subordinates of the current user.
	 */
	protected boolean isUnitManager( Document job ) {

		Document userEmployeeDoc = projectile.getUser();
		ValueList subordinates = Employee.getUnitSubordinates(userEmployeeDoc, application);
		if ( !job.getValue("Employee").isNull() ) {
			if ( subordinates.contains(job.getValue("Employee")) ) {
				return true;
			}
		}

		return false;
	}


	public TimePeriods getPeriods( int day, TTType type ) {
		return getDay(day).getPeriods(type);
	}

	public TimePeriods getPeriods( int day, TTType type, String name ) {
		return getDay(day).getPeriods(type, name);
	}

	public double getUnfixedTime(int day, TTType type, String name) {
		return getDay(day).getUnfixedTime( type, name );
	}

	public double getUnfixedTime(int day, TTType type) {
		return getDay(day).getUnfixedTime( type );
	}

	public DateTime getDefaultStartTime() {
		Employee employee = new Employee(getEmployee());
		return employee.getWorkBegin();
	}

	/**
	 * Gets the other (nonproject) types available for the
	 * list.
	 */
	public ValueList getOtherNames() {
		return otherNames;
	}

	/**
	 * Looks the calendar up again by the employee's Filiale; workingHoursDay reads the calendar
	 * stored at construction.
	 */
	public double getWorkingHoursDay() {
		return projectile.getCalendar( employee.stringValue("Filiale") ).getWorkingHoursDay();
	}

	/**
	 * Any non-null, non-empty Closed value counts as closed; an unknown job name counts as open.
	 */
	public boolean isJobClosed( String job ) {
		int index = getJobIndexInternal( job );
		if ( index < 0 )
			return false;

		Document jobDocument = getJobInternal(index);
		Value closed = jobDocument.getValue( "Closed" );
		if ( closed != null && ( ! closed.isNull() ) && ( ! ( closed.stringValue().equals( "" ) ) ) )
			return true;
		return false;
	}

	/**
	 * Closed only when the Closed date lies strictly before the day: closed on the 10th makes the
	 * 12th closed but not the 10th.
	 */
	public boolean isJobClosed( String job, DateTime day ) {
		int index = getJobIndexInternal( job );
		if ( index < 0 )
			return false;

		Document jobDocument = getJobInternal(index);
		Value closed = jobDocument.getValue( "Closed" );
		if ( closed != null && ( ! closed.isNull() ) && closed.dateTimeValue().compare(day) == -1 )
			return true;
		return false;
	}

	public boolean isRunning( TTType type, String job ) {

		// Entries can only run today, so any other current day answers false without asking the
		// Day.
		if ( getDate(this.getCurrentDay()).compare(actualDay) != 0 ) {
			return false;
		}

		return getDay(this.getCurrentDay()).isRunning( type, job );
	}

	public boolean isRunning( int day, TTType type, String job ) {

		if ( getDate(day).compare(actualDay) != 0 ) {
			return false;
		}

		return getDay(day).isRunning( type, job );
	}

	/**
	 * Counts work times of job currently in database (but not
	 * in this timetracker) + work times of this job in
	 * this time tracker.
	 *
	 * @see #getWorkingTimeJobInternal( String )
	 */
	public double getWorkingTimeJob(String job) {

		// With ActualTime on the Job template that field is returned as is; otherwise the stored
		// total is added to the hours held in the shown days.
		if ( application.getTemplate("Job").hasValue("ActualTime") ) {

			Document jobDocument = getJob( getJobIndex( job ) );
			if ( jobDocument == null ) {
				// A miss triggers a full reload, which rebuilds every Day and clears
				// scheduledForSave; if the job is still missing, only the hours held here are
				// returned.
				this.reload( false, true );
				jobDocument = getJob( getJobIndex( job ) );
				if ( jobDocument == null ) {
					application.log( new Exception( "No time for job " + job ) ); //$NON-NLS-1$
					return getWorkingTimeJobInternal( job );
				}
			}

			return jobDocument.doubleValue("ActualTime"); //$NON-NLS-1$

		} else {

			Double time = (Double) workingTimeJob.get(job);
			if ( time != null ) {
				return time.doubleValue() + getWorkingTimeJobInternal( job );
			} else {
				this.reload( false, true );
				time = (Double) workingTimeJob.get(job);
				if ( time != null ) {
					return time.doubleValue() + getWorkingTimeJobInternal( job );
				} else {
					application.log( new Exception( "No time for job " + job ) ); //$NON-NLS-1$
					return getWorkingTimeJobInternal( job );
				}
			}
		}
	}

	/**
	 * Sums fixed period hours and unfixed hours of the job over all shown days.
	 */
	public double getWorkingTimeJobInternal( String job ){
		double time = 0.0;

		for (int i = 0; i < getDayCount(); i++ ){
			time += getPeriods(i, TTType.JOB, job).getTimeInHours();
			time += getUnfixedTime(i, TTType.JOB, job);
		}
		return time;
	}

	public int jobCount() {
		return jobsForEmployee.getDocumentCount();
	}

	public Document getJob( int jobIndex ) {
		return jobsForEmployee.getDocument(jobIndex);
	}

	/**
	 * Reads the state from the current day only; without a stored state a Value built from byte 2
	 * is returned.
	 */
	public Value getJobState( int jobIndex ) {
		String job = getJob(jobIndex).getValue("Job").stringValue(); //$NON-NLS-1$

		Value state = getDay(currentDay).getState(job);
		if ( state == null ) {
			return new Value((byte) 2);
		}

		return new Value(state,(byte) 2);
	}

	public Value getJobTimeToCompletion( int jobIndex ) {
		String job = getJob(jobIndex).getValue("Job").stringValue(); //$NON-NLS-1$

		Value timeToCompletion = getDay(currentDay).getTimeToCompletion(job);
		if ( timeToCompletion == null ) {
			return new Value((byte) 2);
		}

		return new Value(timeToCompletion,(byte) 2);
	}

	/**
	 * Gets currently tracked time of a job on the current day.
	 *
	 * @param jobName the job name
	 */
	public double getProcessCurrentTime( String jobName ) {
		return getDay(currentDay).getProcessCurrentTime( jobName );
	}

	/**
	 * Position in jobsForEmployee, or -1 for a job that is not trackable now.
	 */
	public int getJobIndex(String job) {
		if ( jobIndices.get(job) == null )
			return -1;
		return ((Integer) jobIndices.get(job)).intValue();
	}

	public int getCurrentDay() {
		return currentDay;
	}

	public DateTime getStartDay() {
		return getDay(0).getDay();
	}

	public DateTime getDate( int day ) {
		return getDay(day).getDay();
	}

	/**
	 * Running entries exist only for today; if today is outside the range an empty Vector is
	 * returned.
	 */
	public Vector getRunningEntries() {
		// Running entries (presence, jobs) of today
		for ( int i = 0; i < days.size(); i++ ) {
			Day day = (Day) days.elementAt(i);
			if ( day.getDay().compare(actualDay) == 0 ) {
				return day.getRunningEntries();
			}
		}
		return new Vector();
	}

	/**
	 * Does any period at the actual day run?.
	 *
	 * @see #isRunning( TTType, String )
	 * @see #isRunning( int, TTType, String )
	 */
	public boolean isRunning() {
		if ( getDate(this.getCurrentDay()).compare(actualDay) != 0 )
			return false;

		return getDay(this.getCurrentDay()).isRunning();
	}

	public boolean validate() {
		return true;
	}

	public void setJobState( int jobIndex, Value state, boolean calculateTime ) {
		String job = getJob(jobIndex).getValue("Job").stringValue(); //$NON-NLS-1$
		getDay(currentDay).setState(job, state, calculateTime);
		return;
	}

	public AssessableTimeMode getAssessableTimeMode() {
		return assessableTimeMode;
	}
	
	public boolean showAssessableTimeField() {
		return showAssessableTimeField;
	}

	public void setJobTimeToCompletion( int jobIndex, Value completion, boolean calculateState ) {
		String job = getJob(jobIndex).getValue("Job").stringValue(); //$NON-NLS-1$
		getDay(currentDay).setTimeToCompletion(job, completion, calculateState);
		return;
	}

	/**
	 * Changing the flag reloads employee and jobs, not just the days.
	 */
	public void setActiveOnly( boolean activeOnly ) {
		this.activeOnly = activeOnly;
		reload(false, true);
	}

	/**
	 * PRESENT presence may be stopped on any current day and without being running; every other
	 * entry is stopped only if the current day is today and it is running.
	 */
	public void stop( TTType type, String job, DateTime time ) {

		// If not WorkingTimeType.PRESENT and not running: stop not necessary. If not stopped on
		// non-actual day: stop not allowed.
		if ( type != TTType.PRESENCE || !job.equals( WorkingTimeType.PRESENT.toString() ) ) {

			if ( getDate(this.getCurrentDay()).compare(actualDay) != 0 )
				return;

			if ( !isRunning( type, job ) )
				return;
		}

		getDay(this.getCurrentDay()).stop( type, job, time );

		// Leaving with this option stops every running entry of today at a copy of the same time.
		if ( config.getStopRunningJobsOnLeave() ) {

			if ( type == TTType.PRESENCE && job.equals( WorkingTimeType.PRESENT.toString() ) ) {
				Vector running = this.getRunningEntries();
				for ( int i = 0; i < running.size(); i++ ) {
					DependentTimePeriod period = (DependentTimePeriod) running.elementAt(i);
					stop( period.getType(), period.getName(), new DateTime(time) );
				}
			}
		}
	}

	/**
	 * Same rules for an explicit day, without stopping the other running entries.
	 */
	public void stop( int day, TTType type, String job, DateTime time ) {

		// If not WorkingTimeType.PRESENT and not running: stop not necessary. If not stopped on
		// non-actual day: stop not allowed.
		if ( type != TTType.PRESENCE || !WorkingTimeType.PRESENT.toString().equals( job ) ) {
			if ( getDate(day).compare(actualDay) != 0 )
				return;

			if ( !isRunning( day, type, job ) )
				return;
		}

		getDay(day).stop( type, job, time );
	}

	/**
	 * Stopping the same entry first means that starting a running entry ends its period and opens
	 * a new one at the same time; PRESENT presence skips both the today check and this stop.
	 */
	public void start( TTType type, String job, DateTime time ) {

		// Entries other than presence may only be started on the actual day;
		// a running entry is stopped first.
		if ( type != TTType.PRESENCE || !WorkingTimeType.PRESENT.toString().equals( job ) ) {

			if ( getDate(this.getCurrentDay()).compare(actualDay) != 0 ) {
				return;
			}

			stop( type, job, new DateTime( time ) );
		}

		getDay(this.getCurrentDay() ).start( type, job, time );
	}

	public void start( int day, TTType type, String job, DateTime time ) {

		// Entries other than presence may only be started on the actual day;
		// a running entry is stopped first.
		if ( type != TTType.PRESENCE || !WorkingTimeType.PRESENT.toString().equals( job ) ) {

			if ( getDate(day).compare(actualDay) != 0 ) {
				return;
			}

			stop( day, type, job, new DateTime( time ) );
		}

		getDay(day).start( type, job, time );
	}

	/**
	 * Sets the current day to the day matching the given date, if any.
	 */
	public void setCurrentDay( DateTime time ) {
		for ( int i = 0; i < this.getDayCount(); i++ ) {
			if ( time.compare( getDay(i).getDay() ) == 0 ) {
				setCurrentDay( i );
				return;
			}
		}
	}

	public void setCurrentDay( int i ) {
		currentDay = i;
		reloadView();
	}

	public boolean trackWorktime() {
		return projectile.getSystemDocument().booleanValue("OptionWorkTime"); //$NON-NLS-1$
	}

	/**
	 * Gets the index of the period on day d.
	 */
	public int getPeriodIndex(int d, DependentTimePeriod period) {
		return getDay(d).getPeriodIndex(period);
	}

	/**
	 * Reports, per day, job time that lies outside the PRESENT presence periods; days without
	 * presence are skipped.
	 */
	public void checkProjectTime() {
		if ( noWarningProjectTimes ) return;

		for ( int i = 0; i < getDayCount(); i++ ) {
			// 1. Presence of this day
			TimePeriods present = getPeriods(i, TTType.PRESENCE, WorkingTimeType.PRESENT.toString());
			// Zero-length periods are dropped on both sides so they cannot produce reports.
			// Example: presence 08:00 to 16:00 and a job 15:00 to 17:00 report 16:00 to 17:00.
			present = TimePeriodUtils.noNullLengthPeriods(present);
			if ( present.periodCount() > 0 ) {
				// 2. All job times of this day outside the presence
				TimePeriods jobTimes = getPeriods(i, TTType.JOB);
				TimePeriods warningTimes = jobTimes.cutOut(present);
				warningTimes = TimePeriodUtils.noNullLengthPeriods(warningTimes);
				if ( warningTimes.periodCount() > 0 ) {
					addMessage( i, LogLevel.ERROR, new LocalizedString( "TimeTracker", "JobTimes not during Presence: $0", warningTimes) ); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
	}

	public int jobCountInternal() {
		return allJobsForEmployee.getDocumentCount();
	}

	public Document getJobInternal( int jobIndex ) {
		return allJobsForEmployee.getDocument(jobIndex);
	}

	public int getJobIndexInternal( String job ) {
		if ( jobIndicesInternal.get(job) == null )
			return -1;
		return ((Integer) jobIndicesInternal.get(job)).intValue();
	}

	public Document getTopProject( String jobName ) {
		return getTopProject( getJobIndexInternal(jobName) );
	}

	/**
	 * Returns null for a job without project; failures while following the links are logged and
	 * also give null.
	 */
	public Document getTopProject( int jobIndex ) {
		try {
			Document job = getJobInternal(jobIndex);
			if ( job.getValue("Project").isNull() ) {
				return null;
			}
			Document project = job.followLink("Project", false);
			return project.followLink("TopProject", false);
		} catch (BaseException ex) {
			application.log(ex);
		}
		return null;
	}

	public Document getProject( String jobName ) {
		try {
			Document job = getJobInternal( getJobIndexInternal(jobName) );
			if ( job.getValue("Project").isNull() ) {
				return null;
			}
			Document project = job.followLink("Project", false);
			return project;
		} catch (BaseException ex) {
			application.log(ex);
		}
		return null;
	}

	/**
	 * Rebuilds the days of the tracked period.
	 *
	 * @param timesOnly if true, employee and jobs are not reloaded
	 * @param reloadDayListView passed on to the time tracker view
	 */
	public void reload( boolean timesOnly, boolean reloadDayListView ) {

		// Free jobs are queried again on their next request.
		freeJobs = null; // free jobs are queried again on demand

		// Unless only times are reloaded, the employee document is read again and both job lists
		// rebuilt.
		if ( !timesOnly ) {
			try {
				employee.reload();
			} catch (DatastoreException ex) {
				application.log(ex);
			}

			setAllJobsForEmployee();
		}

		days = new Vector();

		DateTime actualDay = new DateTime( begin );

		// compare returning 1 means after end, so the loop includes end: Monday to Wednesday gives
		// three days.
		while ( actualDay.compare(end) != 1 ) {
			Day timeTrackerDay = new Day( this, actualDay, getBreaksManager() );
			days.addElement( timeTrackerDay );
			actualDay.add( java.util.Calendar.DAY_OF_YEAR, 1 );
		}

		// Working times subtract the hours held in the days, so they can only be computed once all
		// days exist.
		setWorkingTimesInternal();

		// Each Day is told that setup is finished only after all days and working times exist.
		for( int i = 0; i < days.size(); i++ ) {
			((Day) days.elementAt(i)).setupComplete();
		}

		// A reload discards any schedule of unsaved changes.
		scheduledForSave.clear();

		boolean reloadJobListView = true;
		if ( timeTrackerView != null ) {
			timeTrackerView.reloadTimeTrackerView( reloadDayListView, reloadJobListView );
		}
	}

	public DateTime getDefaultStartTime( int day ) {
		// Moves the employee's work begin onto the day's date; a work begin of 08:00 on day 2
		// gives 08:00 on begin plus two days.
		DateTime time = getDefaultStartTime();

		time.set( java.util.Calendar.DAY_OF_YEAR, getDate(day).get(java.util.Calendar.DAY_OF_YEAR) );
		time.set( java.util.Calendar.YEAR, getDate(day).get( java.util.Calendar.YEAR ) );

		return time;
	}

	public DateTime getStartTime( int day, TTType type, String name ) {

		// Falls back from the entry's own start to the day's first time and then to the employee's
		// default start.
		DateTime startTime = getDay(day).getStartTime( type, name );
		if ( startTime != null ) {
			return startTime;
		}

		startTime = getDay(day).getFirstTime();
		if ( startTime != null ) {
			return startTime;
		}

		return getDefaultStartTime( day );
	}

	public int getDayCount() {
		return days.size();
	}

	public Application getApplication() {
		return application;
	}

	public Document getEmployee() {
		return employee;
	}

	public CollectionDocument getJobsForEmployee() {
		if ( jobsForEmployee == null )
			return null;
		return new CollectionDocumentImpl(jobsForEmployee);
	}

	/**
	 * Contrary to jobsForEmployee, this collection also contains jobs for projects which are not activated.
	 */
	public CollectionDocument getAllJobsForEmployee() {
		if (allJobsForEmployee == null)
			return null;
		return new CollectionDocumentImpl(allJobsForEmployee);
	}

	/**
	 * Queries all the employee's jobs, then selects the trackable ones and records both index
	 * maps; evaluateJobQueries runs at the end on the new list.
	 */
	public void setAllJobsForEmployee() {

		jobIndices = new Hashtable();
		jobIndicesInternal = new Hashtable();

		Sorting s = new Sorting(application);
		s.sort("Job",true); //$NON-NLS-1$
		DocumentTemplate jobTemplate = application.getTemplate("Job");
		Query jobs = new Query();


		// Every field of the Job template whose type is not 7 is requested as a required field of
		// the query.
		for (int i = 0; i < jobTemplate.size(); i++) {
			DocumentField field = jobTemplate.getField(i);
			if ( field.getType() != 7 ) {
				jobs.setSpecialProperty(
						"SQL_FieldRequired_" + i, //$NON-NLS-1$
						new Value(jobTemplate.getName(i)) );
			}
		}

		jobs.setDocumentType("Job");
		jobs.setAccessControl(false);
		// Only jobs of this employee; when the template has Free, jobs with Free true are
		// excluded, leaving false or empty.
		jobs.addQueryExpression( new QueryExpression( "Employee", (byte) 0, new Value( new DocumentLink(employee) ) ) );
		if(jobTemplate.hasValue("Free"))
			jobs.add( new QueryExpression( false, Query.exp("Free","=", new Value(false)), Query.exp("Free", "=", new Value(""))));
		jobs.setSorting( s );
		allJobsForEmployee = application.performQuery( jobs );

		jobsForEmployee = new CollectionDocumentImpl( application, "" );

		Map fulfilledCache = new HashMap();
		// A MostRecentFilter is built only when the configured count is above 0.
		MostRecentFilter mostRecentFilter = config.getMostRecent() > 0 ? new MostRecentFilter( allJobsForEmployee, config.getMostRecent() ) : null;


		ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig) application.getComponentOfType(ProjectWorkflowConfig.class);
		Collection activeStates = projectWorkflowConfig.getActiveStates();
		Collection closedStates = projectWorkflowConfig.getClosedStates();

		for ( int i = 0; i < allJobsForEmployee.getDocumentCount(); i++ ) {

			Document job = allJobsForEmployee.getDocument( i );
			// The internal index records every queried job, including those filtered out below.
			jobIndicesInternal.put( job.stringValue("Job"), new Integer( i ) ); //$NON-NLS-1$
			DocumentLink projectLink = job.documentLinkValue("Project");
			// A job is considered only when the template has no AutomatedReleaseForTimeTracker
			// field or the job's flag is true.
			if ( !jobTemplate.hasValue("AutomatedReleaseForTimeTracker") || job.booleanValue("AutomatedReleaseForTimeTracker") ) {


				DateTime closed = job.dateTimeValue("Closed");

				// Jobs closed before begin are skipped; one closed on the 5th is dropped from a
				// range starting on the 6th, but kept if the range starts on the 5th.
				if ( closed == null || closed.compare(begin) != -1 ) {

					// Apply filter
					if ( !checkFilter( job, mostRecentFilter ) ) continue;

					// Jobs without project need only the filters; the index stored is the position
					// just appended, count minus 1.
					if ( projectLink == null ) {
						jobsForEmployee.addDocument( job );
						jobIndices.put( job.stringValue("Job"), new Integer(jobsForEmployee.getDocumentCount()-1) ); //$NON-NLS-1$
					} else {
						// Project jobs must also have a startable process unless activeOnly is off
						// or project timings are ignored.
						if (! activeOnly() || config.getIgnoreProjectTimings() || isJobTimingFulfilled( job, fulfilledCache ) ) {
							try {
								Document project = application.getDocument(projectLink);
								Value active = project.getValue("Active");
								if ( active != null ) {
									// A project without an Active value keeps its job out; a
									// project that fails to load lets the job in.
									if ( activeOnly() && activeStates.contains(active) ) {
										jobsForEmployee.addDocument( job );
										jobIndices.put( job.stringValue("Job"), new Integer(jobsForEmployee.getDocumentCount()-1) ); //$NON-NLS-1$
									} else if ( !activeOnly() && !closedStates.contains(active) ) {
										jobsForEmployee.addDocument( job );
										jobIndices.put( job.stringValue("Job"), new Integer(jobsForEmployee.getDocumentCount()-1) ); //$NON-NLS-1$
									}
								}
							} catch (Exception ex ) {
								jobsForEmployee.addDocument( job );
								jobIndices.put( job.stringValue("Job"), new Integer(jobsForEmployee.getDocumentCount()-1) ); //$NON-NLS-1$
							}
						}
					}
				}
			}
		}

		evaluateJobQueries();
	}


	public boolean activeOnly() {
		return activeOnly;
	}

	/**
	 * Removes the period with the given index from the day.
	 */
	public void removePeriod( int day, int index ) {
		getDay(day).remove(index);
	}

	/**
	 * Gets number of display periods in day depending on split mode
	 * and fixed/unfixed.
	 */
	public int periodCount(int day, int splitMode, boolean fixed, boolean unfixed) {
		return getDay(day).periodCount(splitMode, fixed, unfixed);
	}

	/**
	 * Gets display period depending on split mode and
	 * fixed/unfixed.
	 */
	public DependentTimePeriod getPeriod(int day, int index, int splitMode, boolean fixed, boolean unfixed) {
		return getDay(day).getPeriod(index, splitMode, fixed, unfixed);
	}

	/**
	 * Gets dependent whole period associated to display
	 * period.
	 */
	public DependentTimePeriod getWholePeriod(int day, DependentTimePeriod period) {
		return getDay(day).getWholePeriod(period);
	}

	public boolean jobExists(String jobName, String message) {
		// An unknown name returns false without a message.
		int jobIndex = this.getJobIndexInternal( jobName );

		if ( jobIndex == -1 ) {
			return false;
		}


		Document job = getJobInternal(jobIndex);
		DocumentLink jobLink = new DocumentLink( job );



		// The job is read again with access control off; any exception counts as missing, which
		// logs an error with the job's name and forces a full reload that also clears
		// scheduledForSave.
		jobLink.setAccessControl(false);
		boolean hasJob = false;
		try {
			if ( application.getDocument( jobLink ) != null ) {
				hasJob = true;
			}
		} catch ( Exception ex ) {
			// Document does no longer exist in datastore
		}
		if ( !hasJob ) {
			addMessage( -1, LogLevel.ERROR,
					new LocalizedString( "TimeTracker" , message, job.getDisplayName() ) ); //$NON-NLS-1$

			reload( false, true );
			return false;
		}

		return true;
	}

	/**
	 * Same as the public variant, with one more parameter for the message text.
	 */
	protected boolean jobExists(String jobName, String message, String parameter1) {
		int jobIndex = this.getJobIndexInternal( jobName );

		if ( jobIndex == -1 ) {
			return false;
		}

		Document job = getJobInternal(jobIndex);
		DocumentLink jobLink = new DocumentLink(job);



		jobLink.setAccessControl(false);
		boolean hasJob = false;
		try {
			if ( application.getDocument( jobLink ) != null ) {
				hasJob = true;
			}
		} catch ( Exception ex ) {
			// Document does no longer exist in datastore
		}
		if ( !hasJob ) {
			addMessage( -1, LogLevel.ERROR,
					new LocalizedString( "TimeTracker" , message, job.getDisplayName() , parameter1 ) ); //$NON-NLS-1$

			reload( false, true );
			return false;
		}

		return true;
	}

	public void updatePeriod(int day, String note, String internalNote, Value assessableTime, Value normalizedTime, TimePeriod period, Double time, DocumentLink customer, DocumentLink occupation, String location, DocumentLink contract, DocumentLink costUnit, DependentTimePeriod oldPeriod, Set oldPeriodPieces ) {

		// Access is always checked here; a refusal only logs an error and leaves the period
		// unchanged.
		if ( oldPeriod.getType() == TTType.JOB && getJobAccess(oldPeriod.getName()) != 9 ) {
			addMessage( day, LogLevel.ERROR, new LocalizedString( "TimeTracker" , "You don't have the permission to modify a Timeperiod for $0", oldPeriod.getName() ) ); //$NON-NLS-1$ //$NON-NLS-2$
		} else if ( oldPeriod.getType() == TTType.PRESENCE && getPresenceAccess() != 9 ) {
			addMessage( day, LogLevel.ERROR, new LocalizedString( "TimeTracker" , "You don't have the permission to modify a Timeperiod for a Presence" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			getDay(day).updatePeriod( note, internalNote, assessableTime, normalizedTime, period, time, customer, occupation, location, contract, costUnit, oldPeriod, oldPeriodPieces );
		}
	}

	/**
	 * Computes workingTimeJob for every job; reload calls it after the days exist.
	 */
	protected void setWorkingTimesInternal(){

		workingTimeJob = new Hashtable();

		for( int i = 0; i < allJobsForEmployee.getDocumentCount(); i++ ){
			Document job = allJobsForEmployee.getDocument(i);
			if ( job.hasValue( "ActualTime" ) ) { //$NON-NLS-1$

				// A null ActualTime is filled by updating the job's workflow information with
				// datastore actions off; they are switched on again even when the update fails.
				if ( job.getValue("ActualTime").isNull() ) {
					job.getDatastore().activateActions(false);
					try {
						Job.updateWorkflowInformation(job);
					} catch (Exception ex) {
						application.log(ex);
					}
					job.getDatastore().activateActions(true);
				}

				double time = job.doubleValue("ActualTime"); //$NON-NLS-1$

				// Hours held in the shown days are subtracted: ActualTime 20 h with 5 h here
				// stores 15 h.
				for ( int j = 0; j < getDayCount(); j++ ) {
					time -= getDay(j).getPeriods( TTType.JOB, job.stringValue("Job") ).getTimeInHours(); //$NON-NLS-1$
					time -= getDay(j).getUnfixedTime( TTType.JOB, job.stringValue("Job") ); //$NON-NLS-1$
				}

				workingTimeJob.put(job.stringValue("Job"), new Double(time)); //$NON-NLS-1$

			} else {

				// Without ActualTime the job's TimeTracking documents are loaded with a date
				// condition on begin and end and summed by setWorkingTimeJob.
				Query query = new Query();
				query.setDocumentType("TimeTracking"); //$NON-NLS-1$

				query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
				query.setAccessControl(false);
				query.addQueryExpression( new QueryExpression("Job", (byte) 0, job.getValue("Job") ) );  //$NON-NLS-1$ //$NON-NLS-2$

				QueryExpression[] dateExpression = new QueryExpression[2];
				dateExpression[0] = new QueryExpression("Date", (byte) 2, new Value(begin) ); //$NON-NLS-1$
				dateExpression[1] = new QueryExpression("Date", (byte) 4, new Value(end) ); //$NON-NLS-1$
				query.addQueryExpression( new QueryExpression(false, dateExpression) );

				CollectionDocument timeTrackingsOfJob = application.performQuery(query);
				setWorkingTimeJob(job.stringValue("Job"), timeTrackingsOfJob); //$NON-NLS-1$
			}

		}
	}

	/**
	 * Null or missing Time values count as zero; the sum replaces any earlier entry for the job.
	 */
	protected void setWorkingTimeJob( String job, CollectionDocument tracking ){
		double time = 0.0;
		for (int i = 0; i < tracking.getDocumentCount(); i++) {
			Value entryTime = tracking.getDocument(i).getValue("Time"); //$NON-NLS-1$
			if ( entryTime != null && !entryTime.isNull() )
				time += entryTime.doubleValue();
		}
		workingTimeJob.put(job, new Double(time));
	}

	public double workingHoursDay() {
		return calendar.getWorkingHoursDay();
	}

	/**
	 * Restricts periods of given day and type by use
	 * of configured time tracking model.
	 *
	 * @see #restrictPeriod( DependentTimePeriod, Day )
	 */
	public TimePeriods restrictPeriod( DependentTimePeriod period ) {
		// Without a restriction for the type and name, the period comes back alone and unchanged.
		TimePeriods periods = new TimePeriods();
		periods.add( period );

		DateTime date = new DateTime( period.getStart() );
		date.setMidnight(false);

		// The day is found by the period's start date, as the number of days after begin.
		Day dependent = getDay( (int) this.begin.daysTill( date ) );

		Restriction restriction = (Restriction) restrictions.get( period.getType(), period.getName() );
		if ( restriction != null ) {
			periods = restriction.restrict( periods, dependent, period.getType(), period.getName() );
		}

		return periods;
	}

	/**
	 * Restricts periods of given day and type by use
	 * of configured time tracking model.
	 *
	 * @see #restrictPeriod( DependentTimePeriod )
	 */
	public TimePeriods restrictPeriod( DependentTimePeriod period, Day dependent ) {
		TimePeriods periods = new TimePeriods();
		periods.add( period );

		Restriction restriction = (Restriction) restrictions.get( period.getType(), period.getName() );
		if ( restriction != null ) {
			periods = restriction.restrict( periods, dependent, period.getType(), period.getName() );
		}

		return periods;
	}

	/**
	 * Checks, if the specified period may be deleted.
	 */
	public byte isDeleteAble(DependentTimePeriod period) {
		return timeRestrictions.isDeleteAble(period);
	}

	public byte isModifyAble(DependentTimePeriod period) {
		return timeRestrictions.isModifyAble(period);
	}

	public byte isAddAble(DependentTimePeriod period) {
		return timeRestrictions.isAddAble(period);
	}

	/**
	 * Jobs without project need no activation.
	 */
	private void activateJob( String jobName ) {
		Document job = getJobInternal( getJobIndexInternal( jobName ) );
		if ( job.getValue("Project").isNull() ) return;
		DocumentLink projectLink = job.documentLinkValue("Project");
		activateProject( projectLink );
	}

	/**
	 * A project with no Active value or in a passive state is set to ACTIVE; other states are left
	 * as they are.
	 */
	protected void activateProject( DocumentLink projectLink ) {
		if ( projectLink != null ) {
			Document project;
			projectLink.setAccessControl(false);
			project = null;
			try {
				project = application.getDocument(projectLink, true);
			} catch (Exception ex) {
				application.log(ex);
				return;
			}

			ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig) application.getComponentOfType(ProjectWorkflowConfig.class);
			Collection passiveStates = projectWorkflowConfig.getPassiveStates();

			Value active = project.getValue("Active");
			if ( active.isNull() || passiveStates.contains(active) ) {

				project.setValue("Active", ProjectActivity.ACTIVE.toString() );

				// Reload old project for comparison
				Document oldProject = new DocumentImpl( project, true, false );
				oldProject.setNotifyOn(false);
				try {
					oldProject.reload();
				} catch (DatastoreException ex) {
					application.log(ex);
					return;
				}

				ProjectUtils.stateChange( oldProject, project, null );
			}
		}
	}

	/**
	 * Asks the ACL for a presence key, with true as the answer when nothing is configured.
	 */
	public static boolean checkAllowTrackingOfPresence(String presence, Application application) {

		return application.getAcl().enabledOrNull( new TTPresenceKey( presence ), true );
	}

	/**
	 * The override grants everything; otherwise a presence listed in the exclusion list is refused
	 * before the ACL is asked.
	 */
	public boolean checkAllowTrackingOfPresence(String presence) {

		if ( overrideAllowPresenceTracking ) return true;

		if ( config.getExcludePresenceFromTracking() != null ) {
			if ( config.getExcludePresenceFromTracking().contains(new Value(presence)) ) {
				return false;
			}
		}

		return checkAllowTrackingOfPresence( presence, application );
	}

	public void setOverrideAllowPresenceTracking(boolean overrideAllowPresenceTracking) {
		this.overrideAllowPresenceTracking = overrideAllowPresenceTracking;
	}


	public boolean useFilterCustomers() {
		return filter_filterCustomers;
	}

	public boolean useFilterProjectHierarchy2() {
		return filter_project_hierarchy2;
	}

	public boolean useFilterProjectHierarchy1() {
		return filter_project_hierarchy1 != null;
	}

	public String getFilterProjectHierarchy1() {
		return filter_project_hierarchy1;
	}

	/**
	 * Changes the shared configuration object itself, so later setTime calls without a flag allow
	 * future dates; the range clamped at construction is not changed.
	 */
	public void setTrackEmployeePresencesView() {

		//overrides:
		config.setAllowFutureTracking( true );

		setOverrideAllowPresenceTracking( true );
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		// Debug text: header, model, the periods of each day that has any, day internals for every
		// day, then both job lists.
		result.append( "TimeTracker " + employee.getDisplayName() + ", " + begin.getDateString() + "-" + end.getDateString() + "\n" ); //$NON-NLS-1$  //$NON-NLS-2$

		result.append(model.toString() + "\n");

		for ( int d = 0; d < getDayCount(); d++ ) {
			Day day = getDay(d);
			int periodCount = day.periodCount(0, true, true);
			if ( periodCount > 0 ) {
				result.append( "  Day #" + (d+1) + ": " + day.getDay().getDateString() + "\n" ); //$NON-NLS-1$  //$NON-NLS-2$

				for ( int p = 0; p < periodCount; p++ ) {
					DependentTimePeriod period = day.getPeriod(p, 0, true, true);
					result.append("    Entry #" + (p+1) + ": " + period.debug() + "\n"); //$NON-NLS-1$  //$NON-NLS-2$
				}
			}
			result.append("-- internals -----------------------\n"); //$NON-NLS-1$
			result.append(day.toString());
		}

		String text = allJobsForEmployee.getCollection().toString();
		// The replacements shorten the printed document links and collection headers.
		text = StringUtils.replace(text, " DOCUMENT_LINK \"^.|Default|Job|1|", ") ");	 //$NON-NLS-1$  //$NON-NLS-2$
		text = StringUtils.replace(text, "\", ", ", "); //$NON-NLS-1$  //$NON-NLS-2$
		text = StringUtils.replace(text, "Collection size=", "size="); //$NON-NLS-1$  //$NON-NLS-2$
		result.append("  All Jobs for Employee:\n    " + text + "\n"); //$NON-NLS-1$  //$NON-NLS-2$
		text = jobsForEmployee.getCollection().toString();
		text = StringUtils.replace(text, " DOCUMENT_LINK \"^.|Default|Job|1|", ") ");	 //$NON-NLS-1$  //$NON-NLS-2$
		text = StringUtils.replace(text, "\", ", ", "); //$NON-NLS-1$  //$NON-NLS-2$
		text = StringUtils.replace(text, "Collection size=", "size="); //$NON-NLS-1$  //$NON-NLS-2$
		result.append("  Trackable Jobs for Employee:\n    " + text + "\n"); //$NON-NLS-1$  //$NON-NLS-2$

		result.append("***"); // $NON-NLS-1$

		return result.toString();
	}

	/**
	 * Stores the count in the configuration, then rebuilds the job lists so the MostRecentFilter
	 * uses it.
	 */
	public void setMostRecent( int mostRecent ) {
		config.setMostRecent( mostRecent );

		setAllJobsForEmployee();

		reloadView();
	}

	public TimeTrackerModel getModel() {
		return model;
	}

	/**
	 * The colorization is set on the model before definitions are added; a definition that throws
	 * ClassNotFoundException is logged and skipped.
	 */
	public void createColorization(ValueList allColors) {
		Colorization colorization = new Colorization(this);
		model.setColorization(colorization);

		for ( int i = 0; i < allColors.size(); i++ ) {
			DocumentLink link = allColors.get(i).documentLinkValue();
			if ( link != null ) {
				link.setAccessControl(false);
				Document color = link.getDocument();
				try {
					colorization.addDefinition(color);
				} catch (ClassNotFoundException ex) {
					application.log(ex, "Problem in color definition: " + color.debug() ); //$NON-NLS-1$
				}
			}
		}
	}

	public TimeTracker getConfig() {
		return config;
	}

	/**
	 * Results are cached per process, so jobs sharing a process call findStartAllowed once; a
	 * CircleException is logged and counted as fulfilled.
	 */
	private boolean isJobTimingFulfilled(Document jobDocument, Map cache) {
		try {
			de.norvovex.pmkernel.Job job = new JobDocument(jobDocument);
			de.norvovex.pmkernel.Process process = job.getProcess();
			Boolean startable = (Boolean) cache.get(process);
			if ( startable == null ) {
				startable = new Boolean(process.findStartAllowed());
				cache.put(process, startable);
			}
			return startable.booleanValue();
		} catch (CircleException ex) {
			application.log(ex);
			return true;
		}
	}

	/**
	 * Only two job periods can share a customer; any other type gives false.
	 */
	public boolean equalCustomers( DependentTimePeriod period1, DependentTimePeriod period2 ) {
		if ( period1.getType() == TTType.JOB && period2.getType() == TTType.JOB ) {
			de.norvovex.pmkernel.Job job1 = new JobDocument(getJobInternal( getJobIndexInternal( period1.getName() ) ) );
			de.norvovex.pmkernel.Job job2 = new JobDocument(getJobInternal( getJobIndexInternal( period2.getName() ) ) );
			return equalCustomers(job1, job2);
		} else {
			return false;
		}
	}

	/**
	 * The same job always matches; otherwise both jobs need a project and both projects a
	 * customer.
	 */
	public static boolean equalCustomers( de.norvovex.pmkernel.Job job1, de.norvovex.pmkernel.Job job2 ) {

		if ( job1.equals( job2 ) ) return true;

		Project p1 = job1.getProject();
		Project p2 = job2.getProject();
		if ( p1 != null && p2 != null ) {
			Customer c1 = p1.getCustomer();
			Customer c2 = p2.getCustomer();
			if ( c1 != null && c2 != null ) {
				return c1.equals(c2);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public Map getAsgConfig() {
		return asgConfig;
	}

	public void setAsgConfig( Map asgConfig ) {
		this.asgConfig = asgConfig;
	}

	public Map getJobTimeLimitConfig() {
		return jobTimeLimitConfig;
	}

	public void setJobTimeLimitConfig( Map jobTimeLimitConfig ) {
		this.jobTimeLimitConfig = jobTimeLimitConfig;
	}

	/**
	 * Job periods may overlap when overlapping is allowed and their customers differ, or when
	 * standby overlapping is allowed and both jobs have different standby modes other than NONE;
	 * all other cases give false.
	 */
	public boolean mayOverlap( DependentTimePeriod period1, DependentTimePeriod period2 ) {
		if ( period1.getType() == TTType.JOB && period2.getType() == TTType.JOB ) {
			if ( config.getOverlapping() ) {
				if ( !equalCustomers( period1, period2 ) ) return true;
			}
			if ( config.getOverlappingStandby() ) {
				de.norvovex.pmkernel.Job job1 = new JobDocument(getJobInternal( getJobIndexInternal( period1.getName() ) ) );
				de.norvovex.pmkernel.Job job2 = new JobDocument(getJobInternal( getJobIndexInternal( period2.getName() ) ) );
				StandbyMode standbyMode1 = job1.getStandbyMode();
				StandbyMode standbyMode2 = job2.getStandbyMode();
				if ( standbyMode1 != StandbyMode.NONE && standbyMode2 != StandbyMode.NONE 
					&& standbyMode1 != standbyMode2 ) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Blank text gives null; a query that does not return Job documents, or one that fails to
	 * parse, is logged and also gives null.
	 */
	public Query getQuery( String idql ) {
		if ( idql != null && idql.trim().length() != 0 ) {
			Query query = null;
			try {
				query = QueryManager.parse(idql, Server.getServer(), true);
				if ( !query.getType().equals("Job") ) {
					query = null;
					application.log("Cannot use IDQL query, because query result must be of type 'Job': '" + idql + "'");
				}
			} catch (ParseException ex) {
				application.log(ex, "Cannot parse IDQL query. Please check Time tracker configuration");
			}
			return query;
		}
		return null;
	}

	/**
	 * A column without a configured query is shown; with a query it is shown only if at least one
	 * trackable job matches, and the loop stops once all four flags are settled.
	 */
	private void evaluateJobQueries() {

		jobQueryResults.clear();

		Query showCustomerIf = getQuery(config.getShowCustomerIf());
		Query showOccupationIf = getQuery(config.getShowOccupationIf());
		Query showLocationIf = getQuery(config.getShowLocationIf());
		Query showContractIf = getQuery(config.getShowContractIf());

		Boolean showCustomer = showCustomerIf == null ? Boolean.TRUE : null;
		Boolean showOccupation = showOccupationIf == null ? Boolean.TRUE : null;
		Boolean showLocation = showLocationIf == null ? Boolean.TRUE : null;
		Boolean showContract = showContractIf == null ? Boolean.TRUE : null;

		for ( int i = 0; i < jobsForEmployee.getDocumentCount() && (showCustomer == null || showOccupation == null || showLocation == null || showContract == null); i++ ) {
			Document jobDocument = jobsForEmployee.getDocument(i);
			if ( showCustomerIf != null && showCustomerIf.evaluateDocument(jobDocument) ) showCustomer = Boolean.TRUE;
			if ( showOccupationIf != null && showOccupationIf.evaluateDocument(jobDocument) ) showOccupation = Boolean.TRUE;
			if ( showLocationIf != null && showLocationIf.evaluateDocument(jobDocument) ) showLocation = Boolean.TRUE;
			if ( showContractIf != null && showContractIf.evaluateDocument(jobDocument) ) showContract = Boolean.TRUE;
		}

		// An unsettled flag becomes Boolean(query == null), which is false here because only
		// columns with a query stay unsettled, e.g. a customer query matching no job hides the
		// customer column.
		jobQueryResults.put("SHOW_CUSTOMER", showCustomer == null ? new Boolean(showCustomerIf == null) : showCustomer);
		jobQueryResults.put("SHOW_OCCUPATION", showOccupation == null ? new Boolean(showOccupationIf == null) : showOccupation);
		jobQueryResults.put("SHOW_LOCATION", showLocation == null ? new Boolean(showLocationIf == null) : showLocation);
		jobQueryResults.put("SHOW_CONTRACT", showContract == null ? new Boolean(showContractIf == null) : showContract);
	}

	public boolean showCustomer() {
		return showColumn( "SHOW_CUSTOMER" );
	}

	public boolean showOccupation() {
		return showColumn( "SHOW_OCCUPATION" );
	}

	public boolean showLocation() {
		return showColumn( "SHOW_LOCATION" );
	}

	public boolean showContract() {
		return showColumn( "SHOW_CONTRACT" );
	}

	public boolean showCostUnit() {
		return showColumn( "SHOW_COSTUNIT" );
	}

	/**
	 * A missing key counts as shown; no code here stores SHOW_COSTUNIT, so showCostUnit returns
	 * that default.
	 */
	private boolean showColumn( String column ) {
		Boolean result = (Boolean) jobQueryResults.get(column);
		return result == null ? true : result.booleanValue();
	}

	/**
	 * Created on the first call, which reload makes for every new Day.
	 */
	public BreaksManager getBreaksManager() {
		if ( breaksManager == null ) {
			breaksManager = new BreaksManagerImpl( new StandardBreaksConfig( config ), application );
		}

		return breaksManager;
	}

	public Value getAttribute(DependentTimePeriod period, String attributeName) {
		return timeRestrictions.getAttribute(period, attributeName);
	}

	/**
	 * Overwrites live in the current transaction under this tracker; without create and without a
	 * stored object null is returned.
	 */
	public Overwrites getOverwrites(boolean create) {

		Overwrites overwrites = (Overwrites) application.currentTransaction().get(this, "timeTracker.Overwrites");
		if ( overwrites == null && create ) {
			overwrites = new Overwrites();
			application.currentTransaction().put(this, "timeTracker.Overwrites", overwrites);
		}

		return overwrites;
	}
	
	public TTScriptConfig getScriptConfig() {
		return ttScriptConfig;
	}

	/**
	 * Starts and stops PRESENT presence at the application's current time, so come is not limited
	 * to today by the check in start.
	 */
	public void come() {
		start( TTType.PRESENCE, WorkingTimeType.PRESENT.toString(), getApplication().now() );
	}
	
	public void leave() {
		stop( TTType.PRESENCE, WorkingTimeType.PRESENT.toString(), getApplication().now() );
	}
}
