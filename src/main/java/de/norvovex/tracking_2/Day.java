/*
 * Keeps one employee's time entries for one date in memory, loads them from TimeTracking,
 * WorkingTime and PerDiem documents, and writes changed entries back. Fixed periods (with start
 * and end) are kept in one Table per table template, and hours-only periods are kept in the shared
 * unfixedPeriods list. Every change goes through addEntry, which applies restrictions, the
 * per-table time limits and the overwrite rules, colorizes the period and stores it with
 * addEntryInternal, which also schedules the job or presence name with base. save later writes
 * only those scheduled names back to documents. Open periods found while loading wait in open
 * until setupComplete adds them. plausibilityCheck decides whether saving may go ahead.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.common.constants.LogLevel;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DurationDisplayStyle;
import com.infodesire.v20.util.SimpleCompoundComparable;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimePeriods;

import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.util.WorkingTimeUtils;
import de.norvovex.project.Employee;
import de.norvovex.project.ExtendedNote;
import de.norvovex.project.Job;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.WorkingTime;
import de.norvovex.tracking_2.breaks.BreaksManager;
import de.norvovex.tracking_2.breaks.DayManager;
import de.norvovex.tracking_2.config.AssessableTimeMode;
import de.norvovex.tracking_2.config.UseAssessableTimeOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Passed as DayManager into BreaksManager.validate by plausibilityCheck, so the breaks logic reads
 * periods back through this object's public getters.
 */
public class Day extends DependentTimePeriods implements TimeTrackerConstants, DayManager 
{

	/**
	 * One Table per table template of the model. A period is stored in every table that findTables
	 * returns for its type and name, so a single entry can sit in several tables, and readers
	 * deduplicate or merge them.
	 */
	private Tables tables = new Tables();
	
	/**
	 * Exposed only through getDay, which hands out a new DateTime, so callers cannot shift the
	 * date this object and its queries use.
	 */
	private DateTime day;
	
	private Document employee;
	
	private Application application;
	
	private TimeTrackerBase base;
		
	/**
	 * Job name to State value. load fills it only for jobs whose access level is 8 or 9, and
	 * setState changes it. saveJob and save read it to decide whether a TimeTracking document must
	 * be kept.
	 */
	private Hashtable states;
	
	/**
	 * Job name to TimeToCompletion value. It follows the same filling rules as states and is kept
	 * in step with it by setState and setTimeToCompletion.
	 */
	private Hashtable completion;
	
	/**
	 * Lazy cache of each job's stored working time from Job.getWorkingTime. getActualTime fills it
	 * and getProcessCurrentTime reads it. No shown method removes entries, so the stored part is
	 * read once per job for the life of this object.
	 */
	private Hashtable actualTimes;
	
	/**
	 * Lazy cache used by getProcessCurrentTime: the summed time of the same process plus the job's
	 * own stored time. The current day's in-memory periods are added on every call, not cached.
	 */
	private Hashtable processTimes;
	
	/**
	 * First PerDiem document found for this employee and date, or null when there is none or after
	 * setPerDiem deleted it.
	 */
	private Document perDiem;

	private BreaksManager breaksManager;
		
	/**
	 * Split modes for getSplitMode. The caller passes one, and a table may carry one in its
	 * SplitTimes attribute. The literal -2 used by many callers always means no split, whatever
	 * the table says.
	 */
	protected static final int PREFER_TIMES_COMBINED = 0;

	protected static final int PREFER_TIMES_SPLIT = 1;

	protected static final int FORCE_TIMES_SPLIT = 2;

	protected static final int FORCE_TIMES_COMBINED = -1;
		
	/**
	 * Periods loaded in the open (running) state. insertLoadedPeriod parks them here instead of
	 * adding them, and setupComplete adds them and then replaces the vector.
	 */
	protected Vector open;
	
	/**
	 * Cache for isDayType, keyed by DayType, so base.isDayType is asked at most once per type.
	 */
	private Hashtable dayTypes;
	
	/**
	 * Hours-only periods with no start and end. addEntryInternal merges a new one into an existing
	 * entry when isUniteAble allows, so normally there is one entry per type and name.
	 */
	protected Vector unfixedPeriods;
	
	/**
	 * The order matters: tables, the open and unfixed vectors and the four hashtables must all
	 * exist before load runs, because loading calls insertLoadedPeriod, then addEntry and
	 * addEntryInternal, which write into all of them.
	 */
	public Day( TimeTrackerBase base, DateTime day, BreaksManager breaksManager ) 
	{
		this.base = base;
		this.day = new DateTime( day );
		this.breaksManager = breaksManager;
		// Gives the table collection a back reference to this day before any Table is created.
		tables.setDay( this );
		
		application = base.getApplication();
		employee = base.getEmployee();
		
		this.day = new DateTime(day);

		dayTypes = new Hashtable();
		
		// Builds one empty Table for each template of the model. Loaded periods can only be stored
		// in tables created here.
		Iterator i = base.getModel().getTemplates().iterator();
		while ( i.hasNext() ) 
		{
			TableTemplate template = (TableTemplate)i.next();
			tables.add( new Table( this, template ) );
		}

		open = new Vector();
		unfixedPeriods = new Vector();
		
		states = new Hashtable();
		completion = new Hashtable();
		actualTimes = new Hashtable();
		processTimes = new Hashtable();
		
		// Runs last, so loaded periods go through the same addEntry path as new ones, with
		// restrictions bypassed.
		load();	
	}
	
	public DateTime getDay() 
	{
		return new DateTime( day );
	}
	
	/**
	 * Starts a running entry at time. The period begins with start and end both equal to time and
	 * is then marked open. It is added with restrictions active, so base.restrictPeriod and
	 * checkAllowOverwrite can still trim or reject it.
	 */
	public void start( TTType type, String name, DateTime time ) 
	{
		DependentTimePeriod period = new DependentTimePeriod(
			day, time, time, null, type, name, null, null, null, null, null, null,
			null, null, null,
			(byte)0, null );

		// For jobs only, assessable time is seeded with 0 when both the configured option and the
		// mode are not NONE. ALL always seeds it. EXTERNAL_PROJECT seeds it only if the linked
		// project's External flag is set. EXTERNAL_JOB seeds it only if the job's External flag is
		// set. In every other case it stays unset.
		if (type == TTType.JOB) {
			Document job = base.getJobInternal( base.getJobIndexInternal( name ) );
			DocumentLink projectLink = job.documentLinkValue( "Project" );
			
			AssessableTimeMode mode = getBase().getAssessableTimeMode();
			
			UseAssessableTimeOptions option = UseAssessableTimeOptions.DEFAULT;
			// An unreadable option name is logged and DEFAULT is kept, so starting an entry never
			// fails on configuration.
			try {
				option = UseAssessableTimeOptions.forName(getBase().getConfig().getUseAssessableTime());
			} catch (ClassNotFoundException ex) {
				application.log(ex, "Using default: " + UseAssessableTimeOptions.DEFAULT);
			}
			
			if (option != UseAssessableTimeOptions.NONE && mode != AssessableTimeMode.NONE) {
				if (mode == AssessableTimeMode.ALL) {
					period.setAssessableTime(new Value(0d));
				} else if (mode == AssessableTimeMode.EXTERNAL_PROJECT) {
					if (projectLink != null) {
						// Access control is switched off on the link, so the project can be read
						// whatever the user's rights. A DatastoreException is logged, an
						// AccessException is silently ignored, and in both cases the assessable
						// time stays unset.
						projectLink.setAccessControl(false);
						try {
							Document project = application.getDocument(projectLink);
							if (project.booleanValue("External")) {
								period.setAssessableTime(new Value(0d));
							}
						} catch (DatastoreException ex) {
							application.log(ex);
						} catch (AccessException ex) {
						}
					}
				} else if (mode == AssessableTimeMode.EXTERNAL_JOB) {
					if (job.booleanValue("External")) {
						period.setAssessableTime(new Value(0d));
					}
				}
			}
		}
		
		// The flags passed to addEntry are force false, ignoreRestrictions false, allowEmpty false
		// and removeRunning false. The zero-length period only survives because it is open.
		period.open();
		addEntry( period, false, false, false, false );
	}

	/**
	 * Loads the day's data in three steps: the employee's TimeTracking documents, then the
	 * WorkingTime documents for the date, then the first PerDiem document. Every query runs with
	 * access control off.
	 */
	private void load() {
		Query query = new Query();
		query.setAccessControl(false);
		query.setSpecialProperty("SQL_LoadAll", new Value(true));
		query.setType("TimeTracking");
		// The condition TimeTracking.Job = Job.Job joins each tracking to its job, so only
		// trackings of this employee's jobs come back.
		query.add("Job.Employee", "=", new Value( new DocumentLink( employee ) ) );
		query.add("TimeTracking.Job", "=", "Job.Job");		
		query.add("TimeTracking.Date", "=", new Value(day));
		
		DocumentTemplate jobTemplate = application.getTemplate("Job");
		// The Free filter is added only when the Job template has a Free field. It keeps jobs
		// whose Free is false or empty and drops jobs marked free.
		if (jobTemplate.hasValue("Free")) {
			query.add(
				Query.or( 
					Query.exp("Job.Free", "=", new Value(false)),
					Query.exp("Job.Free", "=", new Value(""))
				)
			);
		}
		
		CollectionDocument allTrackings = application.perform(query);
		for (int i = 0; i < allTrackings.getDocumentCount(); i++) {
			Document tracking = allTrackings.getDocument(i);
			// Reads as A or B or (not C and not D). Periods are inserted when the tracking has
			// time or a Times string, or when neither State nor TimeToCompletion is positive. A
			// tracking with State 50 and no time or Times is therefore skipped here, but it still
			// feeds the state maps below.
			if (tracking.doubleValue("Time") != 0.0 || !tracking.getValue("Times").isNull()
			|| !(tracking.doubleValue("State") > 0.0) && !(tracking.doubleValue("TimeToCompletion") > 0.0)) 
			{
				TimeTracking trackingUtil = new TimeTracking(tracking);
				for (int p = 0; p < trackingUtil.getPeriodCount(); p++) {
					DependentTimePeriod dependend = trackingUtil.getDependentPeriod(p);
					insertLoadedPeriod(dependend);
				}
			}
			// State and TimeToCompletion are cached only when base.getJobAccess returns 8 or 9.
			// For other levels getState and getTimeToCompletion return null for that job.
			int accessMode = base.getJobAccess(tracking.stringValue("Job"));
			switch (accessMode) {
				case 8:
				case 9: {
					states.put( tracking.stringValue("Job"), tracking.getValue("State"));
					completion.put( tracking.stringValue("Job"), tracking.getValue("TimeToCompletion"));
					break;
				}
			}
		}
		
		Query workingTimes = new Query();
		workingTimes.setAccessControl(false);
		workingTimes.setSpecialProperty("SQL_LoadAll", new Value(true));
		workingTimes.setDocumentType("WorkingTime");
		workingTimes.add(Query.exp("Date", "=", new Value(day)));
		workingTimes.add(Query.exp("Employee", "=", new Value(new DocumentLink(employee))));
		
		// With SkipDeniedAbsences set, one Presence != condition is added for each denied absence
		// type, so those WorkingTime documents are never loaded.
		if ( base.getConfig().getSkipDeniedAbsences() ) {
			List deniedAbsences = WorkingTimeType.getAllDenied();
			for ( Iterator iterator = deniedAbsences.iterator(); iterator.hasNext();) {
				WorkingTimeType type = (WorkingTimeType)iterator.next();
				workingTimes.add( Query.exp( "Presence", "!=", new Value(type.toString())));
			}
		}
		
		CollectionDocument allWorkingTimes = application.performQuery(workingTimes);
		for (int i = 0; i < allWorkingTimes.getDocumentCount(); i++) {
			Document workingtime = allWorkingTimes.getDocument(i);
			WorkingTime workingTimeUtil = new WorkingTime(workingtime);
			for (int p = 0; p < workingTimeUtil.getPeriodCount(); p++) {
				DependentTimePeriod dependend = workingTimeUtil.getDependentPeriod(p);
				insertLoadedPeriod(dependend);
			}
		}
		
		Query perDiemQuery = new Query();
		perDiemQuery.setAccessControl(false);
		perDiemQuery.setDocumentType("PerDiem");
		perDiemQuery.add(Query.exp("Employee", "=", new Value(new DocumentLink(base.getEmployee()))));
		perDiemQuery.add(Query.exp("Date", "=", new Value(day)));
		CollectionDocument perDiems = application.performQuery(perDiemQuery);
		// Only the first PerDiem document is used. Any further ones for the same date are ignored
		// by setPerDiem and getPerDiemJob.
		if (perDiems.getDocumentCount() != 0) {
			perDiem = perDiems.getDocument(0);
		}
	}

	/**
	 * Routes one loaded period by the access level that base reports for its job, or for presences
	 * in general. Levels 8 and 9 keep the period as it is. Level 7 and every other level replace
	 * it with a CUSTOM placeholder named per table, so only its time span is shown.
	 */
	private void insertLoadedPeriod( DependentTimePeriod period )
	{
		// The starting value is always overwritten by one of the two branches below.
		int access = 9;

		if (period.getType() == TTType.JOB) {
			access = base.getJobAccess(period.getName());
		} else {
			access = base.getPresenceAccess();
		}

		if (access == 8 || access == 9) {
			// Open periods are not added yet but parked for setupComplete. Closed ones are added
			// with force and ignoreRestrictions, so stored data is shown even if today's rules
			// would reject it.
			if (period.isOpen()) {
				open.addElement(period);
			} else {
				addEntry(period, true, true, true, false);
			}
		} else if (access == 7) {
			// Restricted access: only the existence of the period is shown
			List tables = base.getModel().findTables(period.getType(), period.getName());
			// The same object is renamed on each loop pass. This works because addEntry copies the
			// period before storing it, so each table keeps its own name.
			period.setType(TTType.CUSTOM);
			for (int k = 0; k < tables.size(); k++) {
				String tableName = (String)tables.get(k);
				period.setName("Existence_" + tableName);
				addEntry(period, true, true, true, false);
			}
		}else {
			// Same as the branch above, but with the Hidden_ prefix. It applies to every access
			// level other than 7, 8 and 9.
			List tables = base.getModel().findTables(period.getType(), period.getName());
			period.setType(TTType.CUSTOM);
			for (int k = 0; k < tables.size(); k++) {
				String tableName = (String)tables.get(k);
				period.setName("Hidden_" + tableName);
				addEntry(period, true, true, true, false);
			}
		}
	}
	
	/**
	 * Returns the start of the first visible fixed period in the unsplit order (split mode -2), or
	 * null when there is none. Hours-only periods are excluded.
	 */
	public DateTime getFirstTime() {
		if (periodCount( true, -2, true, false ) == 0) {
			return null;
		}
		
		return getPeriod( 0, true, -2, true, false ).getStart();
	}
	
	public TimePeriods getPeriods(TTType type, String name) {
		return getTimePeriodsFor( type, name );
	}
	
	/**
	 * Collects copies of all fixed periods of one type across every name. getTimes also contains
	 * hours-only periods, which is why they are filtered out here. An unknown type gives an empty
	 * TimePeriods.
	 */
	public TimePeriods getPeriods(TTType type) {
		Hashtable times = getTimes();
		Hashtable typeMap = (Hashtable)times.get(type);
		if (typeMap == null) {
			return new TimePeriods();
		}
		
		Enumeration allNames = typeMap.keys();
		
		TimePeriods periods = new TimePeriods();
		
		while (allNames.hasMoreElements()) {
			String name = (String)allNames.nextElement();
			Vector entries = (Vector)typeMap.get(name);
			for (int i = 0; i < entries.size(); i++) {
				if (!((DependentTimePeriod)entries.elementAt(i)).isHoursOnly())
					periods.add( new TimePeriod( (TimePeriod)entries.elementAt(i) ) );
			}
		}
		
		return periods;
	}
	
	/**
	 * Deletes the first TimeTracking document for this job and date, removing its
	 * additional-information document and extended note first, and ignores access errors. It then
	 * refreshes the job's workflow information.
	 */
	private void removeJob(String job) throws DatastoreException, ApplicationException {
		Query q = new Query();
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		q.setAccessControl(false);
		q.setDocumentType("TimeTracking");
		q.add( Query.exp("Job", "=", new Value( job ) ) );
		q.add( Query.exp("Date", "=", new Value(day) ) );
		CollectionDocument matches = application.performQuery(q);
		
		if (matches.getDocumentCount() != 0) {
			Document doc = matches.getDocument(0);
			removeAdditional(doc);
			try {
				ExtendedNote.removeNote(doc);
				doc.delete(true, true, null);
			} catch (AccessException ex) {
			}
		}
		
		// Datastore actions are switched off only around the workflow update and switched back on
		// in both catch branches before rethrowing, so a failure cannot leave them disabled.
		application.getCurrentDatastore().activateActions(false);
		
		try {
			Job.updateWorkflowInformation( base.getJobInternal(base.getJobIndexInternal(job)) );
		} catch (DatastoreException ex) {
			application.getCurrentDatastore().activateActions(true);
			throw ex;
		} catch (ApplicationException ex) {
			application.getCurrentDatastore().activateActions(true);
			throw ex;
		}
		application.getCurrentDatastore().activateActions(true);
	}

	/**
	 * Deletes the first WorkingTime document for this employee, presence name and date. An access
	 * error leaves the document in place without notice.
	 */
	private void removePresence(String presence) throws DatastoreException,
			ApplicationException 
	{	
		Query q = new Query();
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		q.setDocumentType("WorkingTime");
		q.setAccessControl(false);
		q.add( Query.exp("Employee", "=",
				new Value( new DocumentLink( employee ))));
		q.add( Query.exp("Presence", "=", new Value( presence ) ) );
		q.add( Query.exp("Date", "=", new Value(day) ) );
		CollectionDocument matches = application.performQuery(q);

		if (matches.getDocumentCount() != 0) {
			Document doc = matches.getDocument(0);
			try {
				doc.delete(true, true, null);
			} catch (AccessException ex) {
			}
		}
	}
	
	/**
	 * Deletes the additional-information document of a tracking only if one exists. Passing false
	 * to getAdditionalInformation avoids creating one just to delete it.
	 */
	private void removeAdditional(Document timeTracking) throws DatastoreException, ApplicationException {
		if (timeTracking.hasAdditionalInformation()) {
			Document additional = timeTracking.getAdditionalInformation(false);
			try {
				additional.delete(true, true, null);
			} catch (AccessException ex) {
			}
		}
	}
	
	/**
	 * Shortcut that counts only visible tables. Together with getPeriod below it defines the index
	 * space that the UI-facing methods share.
	 */
	public int periodCount( int splitMode, boolean fixed, boolean unfixed ) 
	{
		return periodCount( true, splitMode, fixed, unfixed );
	}

	public DependentTimePeriod getPeriod( int index, int splitMode, boolean fixed, boolean unfixed ) 
	{
		return getPeriod( index, true, splitMode, fixed, unfixed );
	}

	/**
	 * Adds a new entry. A fixed period is used when period is given. Otherwise an hours-only
	 * period is built whose hours come from mode. Returns 0 on success, 31 for an unknown mode, 17
	 * when reading the employee fails, or whatever addEntry returns.
	 */
	public byte add( TTType type, String name, String note, String internalNote, Value assessableTime, Value normalizedTime, TimePeriod period, Double time,
			DocumentLink customer, DocumentLink occupation, String location, DocumentLink contract, DocumentLink costUnit, byte mode, boolean useAccess, String subType )
	{
		DependentTimePeriod newPeriod = null;
		
		if ( period != null ) {
			newPeriod = new DependentTimePeriod(
					day, period.getStart(), period.getEnd(), null, type, name, note, internalNote, null, null, customer, occupation, location, contract, costUnit,
					(byte)0, null ); 
		} else {
			try {
				switch (mode) {
				// Mode 0 keeps the caller's time. Mode 1 derives time from the estimated working
				// time: calendar code 1 gives all of it, 2 gives 0, and anything else gives half.
				// For example, 8.0 estimated hours on a day with another code gives 4.0.
				case 0:
					break;
				case 1:
					Employee employee = new Employee(base.getEmployee());
					double estimatedTime = employee.getEstimatedWorkingTime(day);
					
					switch (employee.getCalendar().isHoliday(day)) {
					case 1:
						time = new Double(estimatedTime);
						break;
					case 2:
						time = new Double(0);
						break;
					default:
						time = new Double( estimatedTime / 2 );
					}
					break;
				// Mode 2 uses the full estimate. For names starting with the PRESENT_PLANNED name,
				// an estimate of 0 or less falls back to the calendar's daily working hours.
				// Calendar code 1 also rewrites mode to 1, and code 2 gives 0 hours.
				case 2:
					employee = new Employee(base.getEmployee());
					estimatedTime = employee.getEstimatedWorkingTime(day);
					
					if ( estimatedTime <= 0.0d && name.startsWith( WorkingTimeType.PRESENT_PLANNED.toString()) ) {
						estimatedTime = employee.getCalendar().getWorkingHoursDay();
					}
					
					switch (employee.getCalendar().isHoliday(day)) {
					case 1:
						time = new Double(estimatedTime);
						mode = 1;
						break;
					case 2:
						time = new Double(0);
						break;
					default:
						time = new Double( estimatedTime );
					}
					break;
				default:
					//Invalid mode parameter!
					return 31;
				}
			} catch (DatastoreException ex) {
				application.handleException(ex);
				return 17;
			}
			newPeriod = new DependentTimePeriod(
				day, null, null, time, type, name, note, internalNote, null, null, customer, occupation, location, contract, costUnit,
				mode, null );
		}
		
		if (assessableTime != null) {
			newPeriod.setAssessableTime(assessableTime);
		}
		
		if (normalizedTime != null) {
			newPeriod.setNormalizedTime(normalizedTime);
		}
		
		if (subType != null) {
			newPeriod.setSubType(subType);
		}
		
		// With either overlap option on, entries of the same type and name that the new period
		// covers are freed first, and the removed pieces are recorded in the overwrite log with
		// the new period.
		if ( base.getConfig().getOverlapping() || base.getConfig().getOverlappingStandby()) {
			Set overwritten = freeAffected( newPeriod, newPeriod);
			
			base.getOverwrites(true).overwrite( day, newPeriod, overwritten );
		}
		// useAccess false is passed as ignoreRestrictions true, so callers can bypass the access
		// and restriction checks.
		return addEntry( newPeriod, false, !useAccess, false, false );
	}

	/**
	 * Public entry for editing. It reduces the new values to a bare period holding only start and
	 * end (or only hours), pinned to this day's year and day of year. The boolean overload then
	 * does the real work.
	 */
	public void updatePeriod( String note, String internalNote, Value assessableTime, Value normalizedTime,
		   TimePeriod period, Double time, DocumentLink customer, DocumentLink occupation, String location, DocumentLink contract, DocumentLink costUnit,
		   DependentTimePeriod oldPeriod, Set oldPeriodPieces ) 
	{
		if (period != null) {
			period = new DependentTimePeriod( 
					day, period.getStart(), period.getEnd(), null, null, null, null, null, null, null,
					null, null, null, null, null, (byte)0, null );
		} else {
			period = new DependentTimePeriod( day, null, null, time, null, null, null, null, null, null, null, null, null, null, null,  (byte)0, null );		
		}		
		// Pinning is needed because the caller's times may carry a different date, and oldPeriod
		// is compared and replaced within this day only.
		period.setDay( day.get( Calendar.YEAR ), day.get( Calendar.DAY_OF_YEAR ) );
		updatePeriod( true, note, internalNote, period, time, assessableTime, normalizedTime, customer, occupation, location, contract, costUnit, oldPeriod, oldPeriodPieces );
	}		
	
	/**
	 * Returns null for a job that was never loaded with access 8 or 9 and never set here.
	 */
	public Value getState(String job) {
		return (Value)states.get(job);
	}
	
	/**
	 * Stores a job's state, clamped to 0 to 100, and schedules the job for saving. A null state is
	 * stored as Value((byte)2). Unless state and time to completion are configured as independent,
	 * calculateTime also derives the time to completion.
	 */
	public void setState(String job, Value state, boolean calculateTime) {
		if (state == null) {
			state = new Value( (byte)2 );
		}
		
		base.scheduleForSave(day, TTType.JOB, job);
		
		// Clamping calls setValue on the caller's Value object itself before the map receives new
		// Value(state).
		if (state.doubleValue() > 100) {
			state.setValue(100.0);
		}

		if (state.doubleValue() < 0) {
			state.setValue(0.0);
		}
		
		states.put(job, new Value(state));
		
		if (calculateTime && !base.getConfig().getIndependentStateAndTimeToCompletion()) {
			if (state.isNull()) {
				setTimeToCompletion(job, new Value((byte)2), false);
			} else {
				// The time to completion is the total time implied by the state, minus the time
				// already spent. With 6 actual hours at state 40 that gives 6/40*100 = 15, and 15
				// - 6 = 9 hours. A state of 0 would divide by zero, so it is handled first.
				double stateDouble = state.doubleValue();
				if (stateDouble == 0.0d) {
					setTimeToCompletion(job, new Value((byte)2), false);
					return;
				}

				double actualTime = getActualTime(job);
				double completion = actualTime / stateDouble * 100d;
				
				completion = completion - actualTime;
				
				// Passes calculateState false, so the two setters never call each other in a loop.
				setTimeToCompletion(job, new Value(completion), false);
			}
		}
	}
		
	public Value getTimeToCompletion(String job) {
		return (Value)completion.get(job);
	}

	/**
	 * Stores a job's remaining time, with negative values raised to 0, and schedules the job for
	 * saving. With calculateState set, the state is derived as actual/(actual+remaining)*100. For
	 * example, 6 actual and 9 remaining gives 40.
	 */
	public void setTimeToCompletion(String job, Value completion, boolean calculateState) {
		base.scheduleForSave(day, TTType.JOB, job);
		
		if (completion != null && completion.doubleValue() < 0) {
			completion.setValue(0.0);
		}

		this.completion.put(job, new Value(completion));
		
		if (calculateState && !base.getConfig().getIndependentStateAndTimeToCompletion()) {
			if (completion.isNull()) {
				setState(job, new Value((byte)2), false);
			} else {
				double completionDouble = completion.doubleValue();
				
				double actualTime = getActualTime(job);
				
				// The special cases are checked before dividing. No time spent gives
				// Value((byte)2), and no time remaining gives 100.
				if (actualTime == 0) {
					setState(job, new Value((byte)2), false);
					return;
				}
				
				if (completionDouble == 0) {
					setState(job, new Value(100.0), false);
					return;
				}

				double state = actualTime / (actualTime + completionDouble) * 100;
				setState(job, new Value(state), false);
			}
		}
	}
		
	/**
	 * Lists the open period of every table, visible or not, in table order. Tables without a
	 * running entry add nothing.
	 */
	public Vector getRunningEntries() 
	{
		Vector tables = tableNames(false);

		Vector entries = new Vector();

		for (int i = 0; i < tables.size(); i++) 
		{
			DependentTimePeriod period = getOpenPeriod((String)tables.elementAt( i ) );

			if ( period != null ) 
			{
				entries.addElement( period );
			}
		}

		return entries;
	}

	/**
	 * Finds the position of a period in the order used by getPeriod(i, true, -2, true, true):
	 * hours-only entries first, then fixed periods unsplit. It works on a copy, so the argument is
	 * not changed, and returns -1 when nothing matches.
	 */
	public int getPeriodIndex( DependentTimePeriod period ) 
	{
		if (period == null) return -1;
		
		period = new DependentTimePeriod( period );
		
		// An hours-only period matches the first hours-only candidate of the same type and name.
		// If none is found, the search continues with the rules below.
		if (period.isHoursOnly()) {
			for ( int i = 0; i < periodCount(true, -2, true, true); i++ ) 
			{
				DependentTimePeriod candidate = getPeriod( i, true, -2, true, true );

				if (candidate.isHoursOnly() && candidate.getType() == period.getType() && candidate.getName().equals(period.getName())) {
					return i;
				}
			}			
		}
		
		// An open period matches an open fixed candidate with the same type, name and exact start.
		// A closed period matches the first candidate for which isUniteAble is true.
		if (period.isOpen()) {
			for ( int i = 0; i < periodCount(true, -2, true, true); i++ ) 
			{
				DependentTimePeriod candidate = getPeriod( i, true, -2, true, true );

				if (candidate.isOpen() && !candidate.isHoursOnly() && candidate.getType() == period.getType() && candidate.getName().equals(period.getName())
					&& candidate.getStart().compare(period.getStart()) == 0)
				{
					return i;
				}
			}			
		} else {
			for ( int i = 0; i < periodCount( true, -2, true, true ); i++ ) 
			{
				if ( period.isUniteAble( getPeriod( i, true, -2, true, true ))) {
					return i;
				}
			}			
		}
		
		return -1;
	}

	/**
	 * Returns the whole process's time as seen from this day. The cached part sums Time over all
	 * TimeTracking documents of other jobs with the same ProcessNumber, plus this job's cached
	 * stored time. The day's fixed and hours-only time is then added on every call.
	 */
	protected double getProcessCurrentTime( String job ) {
		Double time = (Double)processTimes.get(job);
		if (time == null) {
			Document jobDocument = base.getJob( base.getJobIndex(job) );
			Query q = new Query();
			q.setAccessControl(false);
			q.setDocumentType("TimeTracking");
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
			
			q.add(Query.exp("Job", "=", "Job.Job"));
			q.add(Query.exp("Job.ProcessNumber", "=", jobDocument.getValue("ProcessNumber")) );
			q.add(Query.exp("Job", "!=", new Value(job)));
			
			CollectionDocument timeTrackings = application.perform(q);
			double processTime = 0.0d;
			for ( int i = 0; i < timeTrackings.getDocumentCount(); i++ ) {
				processTime += timeTrackings.getDocument(i).doubleValue("Time");
			}
			
			// Called only to fill actualTimes, because the next line reads the cache directly and
			// would fail on a missing entry.
			getActualTime( job );
			time = (Double)actualTimes.get( job );
			time = new Double( processTime + time.doubleValue() );
			
			processTimes.put(job, time);
		}
		
		TimePeriods periods = getPeriods(TTType.JOB, job);
		
		return time.doubleValue() + periods.getTimeInHours()  + getUnfixedTime( TTType.JOB, job );
	}
	
	/**
	 * Returns the job's stored working time (cached after the first call) plus this day's
	 * in-memory fixed periods and unfixed hours. setState and setTimeToCompletion base their
	 * arithmetic on this value.
	 */
	private double getActualTime( String job ) {
		Double time = (Double)actualTimes.get(job);
		if (time == null) {
			Document jobDocument = base.getJob( base.getJobIndex(job) );
			Job jobUtil = new Job( jobDocument );
			time = new Double( jobUtil.getWorkingTime( null, true, getDay(), false, null, false ) );
			
			actualTimes.put( job, time );
		}
		
		TimePeriods periods = getPeriods( TTType.JOB, job );
		
		return time.doubleValue() + periods.getTimeInHours() + getUnfixedTime( TTType.JOB, job );
	}

	/**
	 * Gives a document before saving the same rights as its source. TimeTracking rights come from
	 * the job, WorkingTime uses its own rule, and any other document copies the rights of the
	 * document linked in its Document field. An AccessException in that last case is ignored.
	 */
	private void setAccessRights(Document document) throws DatastoreException,
			ApplicationException 
	{
		if (document.getType().equals("TimeTracking")) {
			Document job = base.getJobInternal( base.getJobIndexInternal(document.stringValue("Job")) );
			TimeTracking.createRights( document, job, false );
		} else if (document.getType().equals("WorkingTime")) {
			WorkingTime.createRights( document, false );
		} else {
			try {
				DocumentLink sourceLink = document.documentLinkValue("Document");
				sourceLink.setAccessControl(false);
				Document source = application.getDocument(sourceLink);
				
				document.setAccessRights(source.getAccessRights());
			} catch (AccessException ex) {
			}
		}
	}

	protected DocumentLink getPerDiemJob() {
		if (perDiem == null) return null;
		return perDiem.documentLinkValue("Job");
	}
	
	protected boolean isPerDiemFixed() {
		if (perDiem == null) return false;
		return perDiem.booleanValue("CashUp");
	}

	/**
	 * Keeps at most one PerDiem document in step with job. A non-null job creates the document or
	 * relinks it when the job differs. A null job deletes it. Once CashUp is set the document is
	 * never touched.
	 */
	protected void setPerDiem(DocumentLink job) throws DatastoreException, ApplicationException {
		if (isPerDiemFixed()) return;
		
		if (perDiem == null) {
			if (job != null) {
				perDiem = application.createDocument("PerDiem");
				perDiem.setValue("Employee", new DocumentLink(base.getEmployee()));
				perDiem.setValue("Date", day);
				perDiem.setValue("Job", job);
				perDiem.save(true);
			}
		} else {
			if (job == null) {
				try {
					perDiem.delete(true, true, null);
					// perDiem is cleared only after a successful delete. If the user may not
					// delete it, the old document stays attached.
					perDiem = null;
				} catch (AccessException ex) {
					
				}
			} else {
				if ( !perDiem.documentLinkValue("Job").equals( job ))
				{
					perDiem.setValue("Job", job);
					perDiem.save(true);
				}
			}
		}
	}
	
	/**
	 * Checks the day before saving, reports each problem through base.addMessage and returns false
	 * when at least one error blocks saving. Warnings never block. Every check runs even after an
	 * earlier one has failed, so all messages are collected.
	 */
	protected boolean plausibilityCheck() {
		boolean savingIsAllowed = true;
		
		TimePeriods projectTimePeriods = getPeriods(TTType.JOB);
		double projectTime = projectTimePeriods.getTimeInHours() + getUnfixedTime(TTType.JOB);
		
		TimePeriods workTimePeriods = getPeriods(TTType.PRESENCE);
		double workTime = workTimePeriods.getTimeInHours() + getUnfixedTime(TTType.PRESENCE);
		TimePeriods totalTimePeriods = new TimePeriods( projectTimePeriods );
		totalTimePeriods.add( workTimePeriods );
		double totalTime = totalTimePeriods.getTimeInHours() + getUnfixedTime(TTType.PRESENCE)  + getUnfixedTime(TTType.JOB);
		
		// Project, working and total time each follow the same pattern. More than 24 hours is an
		// error that blocks saving. Otherwise, more than the configured advised maximum gives only
		// a warning.
		if (projectTime > 24.0d) {
			base.addMessage(day, LogLevel.ERROR,
				new LocalizedString(null,
				getDay().getDateString() + ", " + application.getCaption("TimeTracker", "Project time") + " > 24h"));
			savingIsAllowed = false;
		} else
		if (projectTime > base.getConfig().getMaximumAdvisedDailyProjecttime()) {
			base.addMessage(day, LogLevel.WARNING,
				new LocalizedString(null,
				getDay().getDateString() + ", " + application.getCaption("TimeTracker", "tracked time exceeds advised daily projecttime of") + " " + base.getConfig().getMaximumAdvisedDailyProjecttime() + " h" ) );
		}

		if (workTime > 24.0d) {
			base.addMessage(day, LogLevel.ERROR,
				new LocalizedString(null,
				getDay().getDateString() + ", " + application.getCaption("TimeTracker", "Working time") + " > 24h"));
			savingIsAllowed = false;
		} else
		if (workTime > base.getConfig().getMaximumAdvisedDailyWorktime()) {
			base.addMessage(day, LogLevel.WARNING,
				new LocalizedString(null,
				getDay().getDateString() + ", " + application.getCaption("TimeTracker", "tracked time exceeds advised daily worktime of") + " " + base.getConfig().getMaximumAdvisedDailyWorktime() + " h" ) );
		}

		if (totalTime > 24.0d) {
			base.addMessage(day, LogLevel.ERROR,
				new LocalizedString(null,
				getDay().getDateString() + ", " + application.getCaption("TimeTracker", "Total time") + " > 24h"));
			savingIsAllowed = false;
		} else
		if (totalTime > base.getConfig().getMaximumAdvisedDailyTotaltime()) {
			base.addMessage(day, LogLevel.WARNING,
				new LocalizedString(null,
				getDay().getDateString() + ", " + application.getCaption("TimeTracker", "tracked time exceeds advised daily totaltime of") + " " + base.getConfig().getMaximumAdvisedDailyTotaltime() + " h" ) );
		}

		// The first breaks check always runs. The second one runs only when CheckJobBreakTimes is
		// configured and nothing has blocked saving yet.
		if (!breaksManager.validate(day, this, true)) {
			savingIsAllowed = false;
		}
		
		if (savingIsAllowed && base.getConfig().getCheckJobBreakTimes()) {
			if (!breaksManager.validate(day, this, false)) {
				savingIsAllowed = false;
			}
		}
		
		// The job time limits are parsed once and cached in base. The defaults BreakTime 0.5 and
		// MaxTime 8.0 apply only when JobTimeConfig is set. "MaxTime=6;BreakTime=0.75" yields 6.0
		// and 0.75, and unknown names are ignored. A malformed item is logged and keeps the values
		// parsed so far.
		if (base.getJobTimeLimitConfig() == null) {
			try {
				base.setJobTimeLimitConfig(new Hashtable());
				if (base.getConfig().has("JobTimeConfig") && !base.getConfig().getNull_JobTimeConfig()) {
					base.getJobTimeLimitConfig().put("BreakTime", new Double(0.5d));
					base.getJobTimeLimitConfig().put("MaxTime", new Double(8.0d));
					StringTokenizer parameters = new StringTokenizer(base.getConfig().getJobTimeConfig(), ";");
					
					while (parameters.hasMoreTokens()) {
						String line = parameters.nextToken();
						String parameter = line.substring(0, line.indexOf('='));
						String value = line.substring(line.indexOf('=') + 1);
						if (parameter.equals("BreakTime")) {
							base.getJobTimeLimitConfig().put("BreakTime", new Double(Value.toDouble(value))); 
						} else if (parameter.equals("MaxTime")) {
							base.getJobTimeLimitConfig().put("MaxTime", new Double(Value.toDouble(value)));
						}
					}					
				}
			} catch (Exception ex) {
				application.log(ex, "Error parsing job time limits");
			}
		}

		TimePeriods jobTimePeriods = getPeriods(TTType.JOB);
		// An empty map, meaning JobTimeConfig is not set, skips the limit checks completely.
		if (base.getJobTimeLimitConfig().size() > 0) {
			double configMaxTime = ((Double)base.getJobTimeLimitConfig().get("MaxTime")).doubleValue();
			double configBreakTime = ((Double)base.getJobTimeLimitConfig().get("BreakTime")).doubleValue();
			
			// A single job period longer than MaxTime is an error. With several periods, each one
			// over MaxTime is an error. A gap shorter than BreakTime also fails, but only after a
			// period of exactly MaxTime hours. With MaxTime 8 and BreakTime 0.5, 08:00-16:00
			// followed by 16:15-17:00 fails on the 0.25 h gap.
			if (jobTimePeriods.size() == 1) { 				
				TimePeriod originalPeriod = jobTimePeriods.get(0);
				double hours = originalPeriod.getHours();
				if (hours > configMaxTime) {
					String message = new LocalizedString("TimeTracker", "Maximum limit of $0 is vialoted, please insert break of $1 minutes",
							StringUtils.formatDuration(configMaxTime, 2, DurationDisplayStyle.CLASSIC), 
							StringUtils.formatDuration(configBreakTime, 2, DurationDisplayStyle.CLASSIC)).toString(application);
					base.addMessage(day, LogLevel.ERROR,
						new LocalizedString(null, getDay().getDateString() + ", " + message ));
					savingIsAllowed = false;
				}				
			} else if (jobTimePeriods.size() > 1) {
				double jobTimeBeforeBreak = 0.0;
				TimePeriod lastPeriod = null;
				for (int i = 0; i < jobTimePeriods.size(); i++) {
					TimePeriod currentPeriod = jobTimePeriods.get(i);
					double hours = currentPeriod.getHours();
					if (hours > configMaxTime) {
						String message = new LocalizedString("TimeTracker", "Maximum limit of $0 is vialoted, please insert break of $1 minutes",
								StringUtils.formatDuration(configMaxTime, 2, DurationDisplayStyle.CLASSIC), 
								StringUtils.formatDuration(configBreakTime, 2, DurationDisplayStyle.CLASSIC)).toString(application);
						base.addMessage(day, LogLevel.ERROR,
							new LocalizedString(null, getDay().getDateString() + ", " + message ));
						savingIsAllowed = false;
					} else {
						if (lastPeriod != null) {
							double currentBreakTime = new TimePeriod(lastPeriod.getEnd(), currentPeriod.getStart()).getHours();

							if ( (jobTimeBeforeBreak == configMaxTime) && (currentBreakTime < configBreakTime) ) 
							{
								String message = new LocalizedString("TimeTracker", "Minimum break time of $0 is not met", 
										StringUtils.formatDuration(configBreakTime, 2, DurationDisplayStyle.CLASSIC)).toString(application);
								base.addMessage(day, LogLevel.ERROR,
										new LocalizedString(null, getDay().getDateString() + ", " + message ));
								savingIsAllowed = false;
								// After a break violation, lastPeriod and jobTimeBeforeBreak are
								// not moved forward, so the next period is compared with the same
								// earlier one.
								continue;
							}
						}
						
						jobTimeBeforeBreak = hours;
						lastPeriod = currentPeriod;	
					}
				}
			}
		}
		
		DocumentTemplate projectTemplate = application.getTemplate("Project");
		// Runs only when the Project template has CostUnitProject. Every job period must carry a
		// cost unit exactly when its project is flagged as a cost-unit project. Both mismatch
		// directions block saving and produce their own message.
		if (projectTemplate.hasValue("CostUnitProject")) {
			List allTimePeriods = getPeriods(false, true, true);

			for (int j = 0; j < allTimePeriods.size(); j++) {
				DependentTimePeriod period = (DependentTimePeriod)allTimePeriods.get(j);

				if (period.getType() == TTType.JOB) {
					boolean periodWithCostUnit = period.getCostUnit() != null;
					String jobName = period.getName();
					int jobIndex = base.getJobIndex(jobName);
					if (jobIndex > -1) {
						Document jobDoc = base.getJob(jobIndex);
						if (!jobDoc.getValue("Project").isNull()) {
							try {
								Document projectDoc = jobDoc.followLink("Project", false);
								if (projectDoc != null) {
									boolean costUnitProject = projectDoc.booleanValue("CostUnitProject");
									if (periodWithCostUnit != costUnitProject) {
										savingIsAllowed = false;
										String message = null;
										if (periodWithCostUnit) {
											message = new LocalizedString("TimeTracker", "Time for cost unit may not be tracked for '$0'", jobDoc.getDisplayName() ).toString(application);
										} else {
											message = new LocalizedString("TimeTracker", "Period '$0' must have a cost unit", 
												period.isHoursOnly() ? StringUtils.formatDuration(period.getHours(), 2, DurationDisplayStyle.CLASSIC)
												: period.getStart().getTimeString() + "-" + period.getEnd().getTimeString()).toString(application);
										}
										base.addMessage(day, LogLevel.ERROR,
												new LocalizedString(null, getDay().getDateString() + ", " + message));
									}
								}
							} catch (AccessException ex) {
							} catch (DatastoreException ex) {
								application.log(ex);
							}
						}
					}
				}
			}
		}
		
		// Blocks further time on a day already covered by absences. The estimate is 8.0 hours when
		// the employee lookup fails. Absent hours count every presence name that is neither
		// PRESENT nor a preliminary or scheduled type, and unknown names count as absent.
		if (base.getConfig().getCheckFullDayAbsences()) {
			Employee employee = new Employee(base.getEmployee());
			double estimatedTime = 8.0d;
			try {
				estimatedTime = employee.getEstimatedWorkingTime(day);
			} catch (DatastoreException ex) {
				application.log(ex);
			}
			
			double hoursJob = 0.0d;
			double hoursPresent = 0.0d;
			double hoursAbsent = 0.0d;
			
			int periodCount = periodCount(-2, true, true);
			
			for (int p = 0; p < periodCount; p++) {
				DependentTimePeriod period = getPeriod(p, -2, true, true);
				TTType ttType = period.getType();
				if (ttType == TTType.JOB) {
					hoursJob += period.getHours();
				} else {
					if (period.getName().equals(WorkingTimeType.PRESENT.toString())) {
						hoursPresent += period.getHours();
					} else {
						try {
							WorkingTimeType workingTimeType = WorkingTimeType.forName(period.getName());
							if (!workingTimeType.isPreliminary() && !workingTimeType.isScheduled()) {
								hoursAbsent += period.getHours();
							}
						} catch (ClassNotFoundException ex) {
							hoursAbsent += period.getHours();
						}
					}
				}
			}
			
			// Applies only when the absences reach the estimate. Job time is checked first, then
			// presence time, then absences above the estimate, and only the first matching case
			// reports. With an 8 h estimate, exactly 8 absent hours and nothing else passes, while
			// 8 absent hours plus 1 job hour fails.
			if (estimatedTime > 0.0d && hoursAbsent >= estimatedTime) {
				String message = "";
				if (hoursJob > 0.0d) {
					savingIsAllowed = false;
					message = new LocalizedString("TimeTracker", "A full-day absence has already been recorded for day in question. It is not permitted to track any further job time").toString(application);
				} else 
				if (hoursPresent > 0.0d) {
					savingIsAllowed = false;
					message = new LocalizedString("TimeTracker", "A full-day absence has already been recorded for day in question. It is not permitted to track any further time present").toString(application);
				} else
				if (hoursAbsent > estimatedTime) {
					savingIsAllowed = false;
					message = new LocalizedString("TimeTracker", "A full-day absence has already been recorded for day in question. It is not permitted to track any further time absent").toString(application);
				}
				
				if (message.length() > 0) {
					base.addMessage(day, LogLevel.ERROR, 
						new LocalizedString(null, getDay().getDateString() + ", " + message ));
				}			
			}
		}

		return savingIsAllowed;
	}
	
	/**
	 * Writes back only the names that base has scheduled, grouped by TTType. A null map saves
	 * nothing. Jobs and presences are handled separately, and other types are not written here.
	 */
	protected void save( Map scheduledEntries ) throws DatastoreException, ApplicationException 
	{
		if (scheduledEntries != null) {
			Hashtable times = getTimes();
			Map jobs = (Map)times.get(TTType.JOB);
			
			Set jobsToSave = (Set)scheduledEntries.get(TTType.JOB);
			if (jobsToSave != null) {
				Iterator i = jobsToSave.iterator();
				while (i.hasNext()) {
					String jobName = (String)i.next();
					
					// If the job still has in-memory periods, the document is rewritten from them.
					if (jobs != null && jobs.get(jobName) != null) {
						saveJob((Vector)jobs.get(jobName));
						continue;
					}

					Value state = (Value)states.get(jobName);
					Value time = null;

					time = (Value)completion.get(jobName);
					
					// With no periods, no state and no remaining time, the stored tracking is
					// deleted. Otherwise the job reaches the branch below with no periods of its
					// own.
					if ((state == null || state.isNull()) && (time == null || time.isNull())) {					
						removeJob(jobName);
					} else {
						Vector jobTimes = null;
						if (jobs != null) {
							jobTimes = (Vector)jobs.get(jobName);						
						}
						
						if (jobTimes == null) {
							jobTimes = new Vector();
						}
						
						// A zero-length placeholder on the day is saved so the document keeps
						// State and TimeToCompletion. The placeholder is closed and has no hours,
						// so saveJob adds no time for it.
						if (jobTimes.size() == 0) {
							jobTimes.add( new DependentTimePeriod(day, day, day, null, TTType.JOB, jobName, null, null, null, null, null, null, null, null, null,
									(byte)0, null ) );
						}

						saveJob( jobTimes );
					}
				}
			}
			
			Map presences = (Map)times.get(TTType.PRESENCE);

			Set presencesToSave = (Set)scheduledEntries.get(TTType.PRESENCE);
			if (presencesToSave != null) {
				Iterator i = presencesToSave.iterator();
				while (i.hasNext()) {
					String presenceName = (String)i.next();

					if (presences != null && presences.get(presenceName) != null) {
						savePresence((Vector)presences.get(presenceName));
						continue;
					}

					// A scheduled presence with no in-memory periods left has its WorkingTime
					// document deleted.
					removePresence(presenceName);
				}
			}
		}
	}
	
	/**
	 * Rebuilds the TimeTracking document of one job and date from the job's in-memory periods and
	 * saves it only when a field really changed. The periods share one name, taken from the first
	 * entry. The document is looked up by job and date and is created when missing.
	 */
	private void saveJob( Vector periods ) throws DatastoreException, ApplicationException 
	{
		if (periods.size() == 0) return;
		
		boolean changes = false;
		
		String job = ((DependentTimePeriod)periods.elementAt(0)).getName();

		Query q = new Query();
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		q.setAccessControl(false);
		q.setDocumentType("TimeTracking");
		q.add( Query.exp("Job", "=", new Value( job ) ) );
		q.add( Query.exp("Date", "=", new Value(day) ) );
		CollectionDocument matches = application.performQuery(q);
			
		Document doc = null;
		if ( matches.getDocumentCount() != 0 ) {
			doc = matches.getDocument(0);
		} else {
			doc = application.createDocument( "TimeTracking" );
			doc.setValue("Date", day);
			doc.setValue("Job", new Value(job) );
			changes = true;
		}
		
		TimePeriods time = new TimePeriods();
		Vector unfixed = new Vector();
		double totalUnfixed = 0.0d;
		String unfixedNote = "";
		String unfixedInternalNote = "";
		
		Vector timeStringVector = new Vector();
		List note = new ArrayList();
		List internalNote = new ArrayList();
		List assessablePeriods = new ArrayList();
		List normalizedPeriods = new ArrayList();
		Value assessableTime = new Value( (byte)2 );
		Value normalizedTime = new Value( (byte)2 );
		ValueList customers = new ValueListImpl(application);
		ValueList occupations = new ValueListImpl(application);
		ValueList locations = new ValueListImpl(application);
		ValueList contracts = new ValueListImpl(application);
		ValueList costUnits = new ValueListImpl(application);
		// Hours-only periods are summed into one total, and their notes are concatenated. A fixed
		// period counts when it has hours or is open, and it is skipped when an equal stretch is
		// already collected, because the same entry can come from several tables.
		for ( int i = 0; i < periods.size(); i++ ) 
		{
			DependentTimePeriod period = (DependentTimePeriod)periods.elementAt( i );
			if (period.isHoursOnly()) {
				totalUnfixed += period.getHours();
				unfixed.add( new Double( period.getHours() ) );
				
				if (period.getNote() != null) {
					unfixedNote += period.getNote();
				}
				
				if (period.getInternalNote() != null) {
					unfixedInternalNote += period.getInternalNote();
				}
			} else {
				if ( ( period.getHours() != 0.0d) || period.isOpen() ) {
					if ( !time.isInside( period ) )
					{
						String notePeriod = period.getNote();
						if (notePeriod == null) {
							notePeriod = "";
						}
						// Backslashes are escaped before newlines. Escaping the newlines first
						// would double the backslash they introduce, and the stored note could no
						// longer be split back into lines.
						notePeriod = StringUtils.change("\\", "\\\\", notePeriod);					
						notePeriod = StringUtils.change("\n", "\\n", notePeriod);					
						note.add( notePeriod );
						
						String internalNotePeriod = period.getInternalNote();
						if (internalNotePeriod == null) {
							internalNotePeriod = "";
						}
						internalNotePeriod = StringUtils.change("\\", "\\\\", internalNotePeriod);					
						internalNotePeriod = StringUtils.change("\n", "\\n", internalNotePeriod);					
						internalNote.add( internalNotePeriod );
						
						time.add( new TimePeriod( period ) );
						
						timeStringVector.addElement( period );

						// The five attribute lists get one value per collected fixed period, in
						// Times order, so they line up by position in the additional-information
						// document.
						customers.add( new Value (period.getCustomer() ) );
						occupations.add( new Value (period.getOccupation() ) );
						locations.add( new Value (period.getLocation() ) );
						contracts.add( new Value (period.getContract() ) );
						costUnits.add( new Value (period.getCostUnit() ) );
					
						Value assessableValue = period.getAssessableTime();
						// Each period stores its assessable time rounded to six decimals, or an
						// empty string when it has none, so the list keeps its positions. The day
						// total is summed only from periods that have a value.
						if (assessableValue.isNull()) {
							assessablePeriods.add("");
						} else {
							double periodAssessableTime = assessableValue.doubleValue();
							assessablePeriods.add( new Value( Value.round( periodAssessableTime, 6 ) ).stringValue() );
							assessableTime.setValue(assessableTime.doubleValue() + periodAssessableTime);
						}
						
						Value normalizedValue = period.getNormalizedTime();
						if (normalizedValue.isNull()) {
							normalizedPeriods.add("");
						} else {
							double periodNormalizedTime = normalizedValue.doubleValue();
							normalizedPeriods.add( new Value( Value.round( periodNormalizedTime, 6 ) ).stringValue() );
							normalizedTime.setValue(normalizedTime.doubleValue() + periodNormalizedTime);
						}
					}
				}
			}
		}
			
		unfixedNote = StringUtils.change("\\", "\\\\", unfixedNote);					
		unfixedNote = StringUtils.change("\n", "\\n", unfixedNote);					
		// The hours-only note becomes the last note line, after one line per fixed period.
		note.add( unfixedNote );

		unfixedInternalNote = StringUtils.change("\\", "\\\\", unfixedInternalNote);					
		unfixedInternalNote = StringUtils.change("\n", "\\n", unfixedInternalNote);					
		internalNote.add( unfixedInternalNote );
					
		Value state = (Value)states.get(doc.stringValue("Job"));
		// A document with no fixed time, no hours-only time, no state and no remaining time is
		// deleted instead of saved, provided doc.getState() is non-zero.
		if ( time.periodCount() == 0 && totalUnfixed == 0.0d && (state == null || state.isNull())) {
			Value completion = (Value)this.completion.get(doc.stringValue("Job"));
			
			if ( (completion == null || completion.isNull()) && doc.getState() != 0 ) {
				removeAdditional(doc);
				try {
					doc.delete(true, true, null);
				} catch (AccessException ex) {
				}
				return;
			}
		}

		// Builds Times as the comma-joined period strings, then the hours-only total, then ">i"
		// for each zero-hour period, counted from 0. With two periods where the second is open,
		// plus 1.5 unfixed hours, it reads "P0,P1,1.5>1".
		String times = "";
		for (int p = 0; p < timeStringVector.size(); p++) {
			if (p == 0) {
				times = ((TimePeriod)timeStringVector.elementAt(p)).toString();
			} else {
				times += "," + ((TimePeriod)timeStringVector.elementAt(p)).toString();
			}
		}
		
		if (totalUnfixed > 0.0d) {
			if (!times.equals("")) {
				times += ",";
			}
			
			times += totalUnfixed;
		}
		
		for (int i = 0; i < timeStringVector.size(); i++) {
			TimePeriod period = (TimePeriod)timeStringVector.elementAt(i);
			if (period.getHours() == 0.0d) {
				times += ">" + i;
			}
		}
		
		String extendedNoteString = null;
		boolean noteChanged = false;
		String noteString = CollectionUtils.toString( note, "\n" );
		// When the note already overflows into a linked extended note, the full text from
		// TimeTracking is compared. Otherwise only the Note field is compared, and an empty new
		// note against a null field is not a change.
		if ( doc.documentLinkValue("FurtherNote") != null ) {
			String oldNote = new TimeTracking(doc).getNote();
			if ( !noteString.equals(oldNote) ) {
				noteChanged = true;
			}
		} else {
			if ( !noteString.equals( doc.stringValue( "Note" ) ) ) {
				if ( !noteString.equals("") || !doc.getValue("Note").isNull() ) {
					noteChanged = true;
				}
			}
		}
		
		if ( noteChanged ) {
			changes = true;
			// The note is cut at the field's Size property, or 50 when it is missing. A
			// 120-character note with size 50 keeps 50 characters in Note, and the other 70 go to
			// the extended note created after saving.
			int size = 50;
			if ( doc.getProperty("Note", "Size") != null ) {
				size = doc.getProperty("Note", "Size").intValue();
			}
			if ( noteString.length() > size ) {
				String notePart = noteString.substring(0, size);
				extendedNoteString = noteString.substring(size);
				doc.setValue( "Note", notePart );
			} else {
				doc.setValue( "Note", noteString );
			}
		}
		
		String extendedInternalNoteString = null;
		boolean internalNoteChanged = false;
		String internalNoteString = CollectionUtils.toString( internalNote, "\n" );
		if ( doc.documentLinkValue("FurtherInternalNote") != null ) {
			String oldInternalNote = new TimeTracking(doc).getInternalNote();
			if ( !internalNoteString.equals(oldInternalNote) ) {
				internalNoteChanged = true;
			}
		} else {
			if ( !internalNoteString.equals( doc.stringValue( "InternalNote" ) ) ) {
				if ( !internalNoteString.equals("") || !doc.getValue("InternalNote").isNull() ) {
					internalNoteChanged = true;
				}
			}
		}
		
		if ( internalNoteChanged ) {
			changes = true;
			int size = 50;
			if ( doc.getProperty("InternalNote", "Size") != null ) {
				size = doc.getProperty("InternalNote", "Size").intValue();
			}
			if ( internalNoteString.length() > size ) {
				String internalNotePart = internalNoteString.substring(0, size);
				extendedInternalNoteString = internalNoteString.substring(size);
				doc.setValue( "InternalNote", internalNotePart );
			} else {
				doc.setValue( "InternalNote", internalNoteString );
			}
		}
		
		// Time is compared rounded to five decimals, so floating-point noise does not mark the
		// document as changed. A null field is always written.
		if ((Value.round( time.getTimeInHours() + totalUnfixed, 5 )) != Value.round( doc.doubleValue("Time"), 5 )
				|| doc.getValue("Time").isNull()) {
			doc.setValue("Time", Value.round( time.getTimeInHours() + totalUnfixed, 5 ));
			changes = true;
		}
		
		if ( !times.equals( doc.stringValue( "Times" ) ) ) {
			doc.setValue("Times", times);
			changes = true;
		}
		
		// State and TimeToCompletion are written only when their string form differs. A missing
		// value clears a stored one.
		if (state != null && !state.isNull()) {
			if ( !state.stringValue().equals(doc.stringValue("State")) ) {
				doc.setValue( "State", state );
				changes = true;
			}
		} else {
			if (!doc.getValue("State").isNull()) {
				doc.setValue("State", state );
				changes = true;
			}
		}
		
		Value completion = (Value)this.completion.get(doc.stringValue("Job"));
		if (completion != null && !completion.isNull()) {
			if ( !completion.stringValue().equals(doc.stringValue("TimeToCompletion")) ) {
				doc.setValue( "TimeToCompletion", completion );
				changes = true;
			}
		} else {
			if (!doc.getValue("TimeToCompletion").isNull()) {
				doc.setValue("TimeToCompletion", completion );
				changes = true;
			}
		}
		
		// AssessableTime is stored as "<total>:<p1>;<p2>;...", with an empty slot for each period
		// without a value. It is cleared when no period had an assessable time.
		if (!assessableTime.isNull()) {
			String storedAssessableTime = assessableTime.stringValue();
			storedAssessableTime += ":";
			storedAssessableTime += CollectionUtils.toString(assessablePeriods, ";");
			if ( !storedAssessableTime.equals(doc.stringValue("AssessableTime")) ) {
				doc.setValue("AssessableTime", storedAssessableTime);
				changes = true;
			}
		} else {
			if (!doc.getValue("AssessableTime").isNull()) {
				doc.setValue( "AssessableTime", (String)null );
				changes = true;
			}
		}
		
		// NormalizedTime is kept only while NormalizeTimes is configured. Otherwise any stored
		// value is cleared.
		if ( base.getConfig().getNormalizeTimes() ) {
			if (!normalizedTime.isNull()) {
				String storedNormalizedTime = normalizedTime.stringValue();
				storedNormalizedTime += ":";
				storedNormalizedTime += CollectionUtils.toString(normalizedPeriods, ";");
				if ( !storedNormalizedTime.equals(doc.stringValue("NormalizedTime"))) {
					doc.setValue("NormalizedTime", storedNormalizedTime);
					changes = true;
				}
			} else {
				if (!doc.getValue("NormalizedTime").isNull()) {
					doc.setValue( "NormalizedTime", (String)null );
					changes = true;
				}
			}
		} else {
			if (!doc.getValue("NormalizedTime").isNull()) {
				doc.setValue( "NormalizedTime", (String)null );
				changes = true;
			}
		}
		
		// Rights are set on every run, but they reach the datastore only through a save below.
		setAccessRights(doc);

		if (changes) {
			doc.save(true);

			// Overflow text goes into a created or updated extended note. If the note changed but
			// now fits, an existing extended note is deleted, the link is reset and the document
			// is saved a second time.
			if ( extendedNoteString != null ) {
				ExtendedNote.createNote( 
					application,
					new DocumentLink( doc ),
					doc.documentLinkValue("FurtherNote"),
					extendedNoteString,
					"ExtendedNote",
					"FurtherNote" );
			} else if ( noteChanged ) {
				DocumentLink extendedNote = doc.documentLinkValue("FurtherNote");
				if ( extendedNote != null ) {
					extendedNote.setAccessControl(false);
					try {
						application.getDocument(extendedNote).delete(true, true, null);
						doc.setValue("FurtherNote", new Value( (byte)8 ) );
						doc.save(true);
					} catch (AccessException ex) {
						throw new ApplicationException(ex);
					}
				}
			}
		
			if ( extendedInternalNoteString != null ) {
				ExtendedNote.createNote( 
					application,
					new DocumentLink( doc ),
					doc.documentLinkValue("FurtherInternalNote"),
					extendedInternalNoteString,
					"ExtendedInternalNote",
					"FurtherInternalNote" );
			} else if ( internalNoteChanged ) {
				DocumentLink extendedInternalNote = doc.documentLinkValue("FurtherInternalNote");
				if ( extendedInternalNote != null ) {
					extendedInternalNote.setAccessControl(false);
					try {
						application.getDocument(extendedInternalNote).delete(true, true, null);
						doc.setValue("FurtherInternalNote", new Value( (byte)8 ) );
						doc.save(true);
					} catch (AccessException ex) {
						throw new ApplicationException(ex);
					}
				}
			}
		}

		boolean saveAdditional = false;

		// The additional document is needed only when at least one attribute that is both
		// configured and shown has a non-null value in some period. Otherwise an existing one is
		// removed.
		if ( base.getConfig().getCustomerwiseTimeEntries()  && base.showCustomer() ) {
			for ( int i = 0; i < customers.size(); i++ ) {
				if ( !customers.get( i ).isNull() ) {
					saveAdditional = true;
					break;
				}
			}
		}

		if ( base.getConfig().getOccupations() && base.showOccupation() ) {
			for ( int i = 0; i < occupations.size(); i++ ) {
				if ( !occupations.get( i ).isNull() ) {
					saveAdditional = true;
					break;
				}
			}
		}

		if ( base.getConfig().getLocationOnTimeEntries() && base.showLocation() ) {
			for ( int i = 0; i < locations.size(); i++ ) {
				if ( !locations.get( i ).isNull() ) {
					saveAdditional = true;
					break;
				}
			}
		}
		
		if ( base.getConfig().getExtraContract() && base.showContract() ) {
			for ( int i = 0; i < contracts.size(); i++ ) {
				if ( !contracts.get( i ).isNull() ) {
					saveAdditional = true;
					break;
				}
			}
		}
		
		if ( base.getConfig().getCostUnits() && base.showCostUnit() ) {
			for ( int i = 0; i < costUnits.size(); i++ ) {
				if ( !costUnits.get( i ).isNull() ) {
					saveAdditional = true;
					break;
				}
			}
		}
		
		if (saveAdditional) {
			Document additional = doc.getAdditionalInformation(true);
			additional.setValue("Collection01", customers );
			additional.setValue("Collection02", occupations );
			additional.setValue("Collection03", locations );
			additional.setValue("Collection04", contracts );
			additional.setValue("Collection05", costUnits );
			setAccessRights(additional);
			additional.save(true);
		} else {
			removeAdditional( doc );
		}
		
		// After a real change, LastTimeTracking on the job is moved forward to now, never
		// backward, and the workflow information is refreshed. Datastore actions are off during
		// this and are switched back on before any exception leaves.
		if (changes) {
			// We have to update the jobs workflow information
			application.getCurrentDatastore().activateActions(false);
			
			try {
				Document jobDocument = base.getJobInternal( base.getJobIndexInternal(job) );

				jobDocument.reload();
				DateTime now = application.getLocalTime().now();

				DateTime lastTimeTracking = jobDocument.dateTimeValue( "LastTimeTracking" );
				if (lastTimeTracking == null || now.compareTo(lastTimeTracking) > 0) {
					jobDocument.setValue("LastTimeTracking", now);
				}
				
				Job.updateWorkflowInformation( jobDocument );
			} catch (DatastoreException ex) {
				application.getCurrentDatastore().activateActions(true);
				throw ex;
			} catch (ApplicationException ex) {
				application.getCurrentDatastore().activateActions(true);
				throw ex;
			}
			catch (Exception ex) 
			{
				application.getCurrentDatastore().activateActions(true);
				throw new ApplicationException(ex);
			}
			
			application.getCurrentDatastore().activateActions(true);
		}
	}

	/**
	 * Rebuilds the WorkingTime document of one presence name and date. Unlike saveJob it tracks no
	 * changes, so the document is saved on every call that gets past the early returns.
	 */
	private void savePresence( Vector periods ) throws DatastoreException, ApplicationException
	{
		if (periods.size() == 0) return;
		
		String presence = ((DependentTimePeriod)periods.elementAt(0)).getName();

		Query q = new Query();
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		q.setAccessControl(false);
		q.setDocumentType("WorkingTime");
		q.add( Query.exp("Employee", "=", new Value( new DocumentLink( employee ) ) ) );
		q.add( Query.exp("Presence", "=", new Value( presence ) ) );
		q.add( Query.exp("Date", "=", new Value(day) ) );
		CollectionDocument matches = application.performQuery(q);

		Document doc = null;
		if ( matches.getDocumentCount() != 0 ) {
			doc = matches.getDocument(0);
		} else {
			doc = application.createDocument( "WorkingTime" );
			doc.setValue("Date", day);
			doc.setValue("Employee", new DocumentLink( employee ));
			doc.setValue("Presence", new Value( presence ) );
		}

		TimePeriods time = new TimePeriods();
		Vector unfixed = new Vector();

		double totalUnfixed = 0.0d;
		List note = new ArrayList();
		List internalNote = new ArrayList();
		String unfixedNote = "";
		String unfixedInternalNote = "";
		String subType = null;
		byte mode = 0;
		
		for ( int i = 0; i < periods.size(); i++ ) 
		{
			DependentTimePeriod period = (DependentTimePeriod)periods.elementAt( i );
			// The subtype is the last non-null subtype seen. The first period with a non-zero mode
			// ends the loop, so periods after it add no time or notes.
			if (period.getSubType() != null) {
				subType = period.getSubType();
			}
			if (period.getMode() != 0) {
				mode = period.getMode();
				break;
			}
			if ( period.isHoursOnly() ) {
				totalUnfixed += period.getHours();
				unfixed.add( new Double( period.getHours() ) );
				
				if (period.getNote() != null) {
					unfixedNote += period.getNote();
				}

				if (period.getInternalNote() != null) {
					unfixedInternalNote += period.getInternalNote();
				}

			} else {
				if ( ( period.getHours() != 0.0d) || period.isOpen() ) 
				{
					time.add( new TimePeriod( period ) );
					String notePeriod = period.getNote();
					if (notePeriod == null) {
						notePeriod = "";
					}
					notePeriod = StringUtils.change("\\", "\\\\", notePeriod);					
					notePeriod = StringUtils.change("\n", "\\n", notePeriod);					
					note.add( notePeriod );
					
					String internalNotePeriod = period.getInternalNote();
					if (internalNotePeriod == null) {
						internalNotePeriod = "";
					}
					internalNotePeriod = StringUtils.change("\\", "\\\\", internalNotePeriod);					
					internalNotePeriod = StringUtils.change("\n", "\\n", internalNotePeriod);					
					internalNote.add( internalNotePeriod );
				}
			}
		}
		
		de.norvovex.pmkernel.Employee employeeEnt = new EmployeeDocument( employee );
		// If the vacation limit would be exceeded, nothing is written or deleted and no message is
		// raised here.
		if (WorkingTimeUtils.vacationLimitExceeded( employeeEnt, presence, day.getTime(), time.getTimeInHours() + totalUnfixed )) {
			return;
		}

		unfixedNote = StringUtils.change("\\", "\\\\", unfixedNote);					
		unfixedNote = StringUtils.change("\n", "\\n", unfixedNote);					
		note.add( unfixedNote );

		unfixedInternalNote = StringUtils.change("\\", "\\\\", unfixedInternalNote);					
		unfixedInternalNote = StringUtils.change("\n", "\\n", unfixedInternalNote);					
		internalNote.add( unfixedInternalNote );

		// An empty presence with mode 0 is deleted, provided doc.getState() is non-zero. Otherwise
		// it is saved with zero duration.
		if ( time.periodCount() == 0 && totalUnfixed == 0.0d && mode == 0) 
		{
			if (doc.getState() != 0) {
				try {
					doc.delete(true, true, null);
				} catch (AccessException ex) {
				}
				return;
			}
		}

		// Mode 0 stores real times: the TimePeriods string, then each hours-only amount separately
		// after ";", then ">i" markers for zero-hour periods. Duration is the fixed plus
		// hours-only total.
		if (mode == 0) {
			String times = time.toString();
			for (int i = 0; i < unfixed.size(); i++) {
				if (times.length() > 0) {
					times += ";";
				}
				times += ((Double)unfixed.elementAt(i)).toString();
			}
			
			for (int i = 0; i < time.periodCount(); i++) {
				TimePeriod period = time.getPeriod(i);
				if (period.getHours() == 0.0d) {
					times += ">" + i;
				}
			}
			
			// With exactly one fixed period, the note lines are merged into one line joined by
			// spaces. ["morning", ""] becomes "morning ".
			if (time.periodCount() == 1 && note.size() > 1) {
				String noteString = CollectionUtils.toString( note, "\n" );
				String joinedNote = StringUtils.change("\n", " ", noteString);
				note = new ArrayList();
				note.add(joinedNote);
			}

			if (time.periodCount() == 1 && internalNote.size() > 1) {
				String intNoteString = CollectionUtils.toString( internalNote, "\n" );
				String tempInt = StringUtils.change("\n", " ", intNoteString);
				internalNote = new ArrayList();
				internalNote.add(tempInt);
			}

			doc.setValue( "Duration", time.getTimeInHours() + totalUnfixed);
			doc.setValue( "Times", times );
			doc.setValue( "Mode", 0 );
		} else if (mode == 1) {
			doc.setValue( "Mode", mode );
			doc.setValue( "Times", new Value( (byte)0 ) );
			if (new Employee(base.getEmployee()).getCalendar().isWorkingDay(day) == 1) {
				doc.setValue( "Duration", new Employee(base.getEmployee()).getEstimatedWorkingTime(day));
			} else {
				doc.setValue( "Duration", new Employee(base.getEmployee()).getEstimatedWorkingTime(day) / 2 );
			}
		} else {
			// Every other mode is stored as 2 with the full estimate, using the same
			// PRESENT_PLANNED fallback as add.
			doc.setValue( "Mode", 2 );
			double estTime = new Employee(base.getEmployee()).getEstimatedWorkingTime(day);
			
			if ( estTime <= 0.0d && presence.startsWith( WorkingTimeType.PRESENT_PLANNED.toString() )) {
				estTime = new Employee(base.getEmployee()).getCalendar().getWorkingHoursDay();
			}
			
			doc.setValue( "Duration", estTime );
		}

		String extendedNoteString = null;
		boolean noteChanged = false;
		String noteString = CollectionUtils.toString( note, "\n" );
		if ( doc.documentLinkValue("FurtherNote") != null ) {
			String oldNote = new WorkingTime(doc).getNote();
			if ( !noteString.equals(oldNote) ) {
				noteChanged = true;
			}
		} else {
			if ( !noteString.equals( doc.stringValue( "Note" ) ) ) {
				if ( !noteString.equals("") || !doc.getValue("Note").isNull() ) {
					noteChanged = true;
				}
			}
		}
		
		String extendedInternalNoteString = null;
		boolean internalNoteChanged = false;
		String internalNoteString = CollectionUtils.toString( internalNote, "\n" );
		if ( doc.documentLinkValue("FurtherInternalNote") != null ) {
			String oldInternalNote = new WorkingTime(doc).getInternalNote();
			if ( !internalNoteString.equals(oldInternalNote) ) {
				internalNoteChanged = true;
			}
		} else {
			if ( !internalNoteString.equals( doc.stringValue( "InternalNote" ) ) ) {
				if ( !internalNoteString.equals("") || !doc.getValue("InternalNote").isNull() ) {
					internalNoteChanged = true;
				}
			}
		}
		
		// Notes are split at the field size exactly as in saveJob. The extended-note handling
		// after the save also matches saveJob.
		if ( noteChanged ) {
			int size = 50;
			if ( doc.getProperty("Note", "Size") != null ) {
				size = doc.getProperty("Note", "Size").intValue();
			}
			if ( noteString.length() > size ) {
				String notePart = noteString.substring(0, size);
				extendedNoteString = noteString.substring(size);
				doc.setValue( "Note", notePart );
			} else {
				doc.setValue( "Note", noteString );
			}
		}
		
		if ( internalNoteChanged ) {
			int size = 50;
			if ( doc.getProperty("InternalNote", "Size") != null ) {
				size = doc.getProperty("InternalNote", "Size").intValue();
			}
			if ( internalNoteString.length() > size ) {
				String internalNotePart = internalNoteString.substring(0, size);
				extendedInternalNoteString = internalNoteString.substring(size);
				doc.setValue( "InternalNote", internalNotePart );
			} else {
				doc.setValue( "InternalNote", internalNoteString );
			}
		}
		
		if (subType != null) {
			// SubType is written only when the WorkingTime template has that field.
			if (doc.hasValue("SubType")) {
				doc.setValue("SubType", subType);
			}
		}

		setAccessRights(doc);

		doc.save(true);
		
		if ( extendedNoteString != null ) {
			ExtendedNote.createNote( 
				application,
				new DocumentLink( doc ),
				doc.documentLinkValue("FurtherNote"),
				extendedNoteString,
				"ExtendedNote",
				"FurtherNote" );
		} else if ( noteChanged ) {
			DocumentLink extendedNote = doc.documentLinkValue("FurtherNote");
			if ( extendedNote != null ) {
				extendedNote.setAccessControl(false);
				try {
					application.getDocument(extendedNote).delete(true, true, null);
					doc.setValue("FurtherNote", new Value( (byte)8 ) );
					doc.save(true);
				} catch (AccessException ex) {
					throw new ApplicationException(ex);
				}
			}
		}
		
		if ( extendedInternalNoteString != null ) {
			ExtendedNote.createNote( 
				application,
				new DocumentLink( doc ),
				doc.documentLinkValue("FurtherInternalNote"),
				extendedInternalNoteString,
				"ExtendedInternalNote",
				"FurtherInternalNote" );
		} else if ( internalNoteChanged ) {
			DocumentLink extendedInternalNote = doc.documentLinkValue("FurtherInternalNote");
			if ( extendedInternalNote != null ) {
				extendedInternalNote.setAccessControl(false);
				try {
					application.getDocument(extendedInternalNote).delete(true, true, null);
					doc.setValue("FurtherInternalNote", new Value( (byte)8 ) );
					doc.save(true);
				} catch (AccessException ex) {
					throw new ApplicationException(ex);
				}
			}
		}
	}

	/**
	 * Must be called after construction to show running entries. Each parked open period is marked
	 * open again and added with allowEmpty and with restrictions applied, and the parking list is
	 * then replaced.
	 */
	public void setupComplete() 
	{
		for (int i = 0; i < open.size(); i++) {
			DependentTimePeriod period = (DependentTimePeriod)open.get(i);
			period.open();
			addEntry(period, false, false, true, false);
		}
		open = new Vector();
	}

	/**
	 * Copies of the fixed periods of one type and name from every table. Hours-only entries and
	 * unknown names give an empty result.
	 */
	public TimePeriods getTimePeriodsFor(TTType type, String name)
	{
		TimePeriods periods = new TimePeriods();

		Hashtable all = getTimes();
		Hashtable typeTable = (Hashtable)all.get(type);
		if (typeTable != null) {
			Vector items = (Vector)typeTable.get( name );

			if (items != null)
				for (int i = 0; i < items.size(); i++)
				{
					DependentTimePeriod dependentPeriod = (DependentTimePeriod) items.get(i);
					if (!dependentPeriod.isHoursOnly()) {
						TimePeriod period = (TimePeriod)items.get(i);
						periods.add( new TimePeriod( period ) );
					}
				}
		}

		return periods;
	}

	/**
	 * Sums the hours-only time of one type and name, which getActualTime and plausibilityCheck add
	 * to the fixed time.
	 */
	public double getUnfixedTime( TTType type, String name )
	{
		double time = 0.0d;

		for ( int i = 0; i < unfixedPeriods.size(); i++ )
		{
			DependentTimePeriod period = (DependentTimePeriod)unfixedPeriods.get(i);

			if ( ( period.getType() == type ) && ( period.getName().equals( name ) ) )
			{
				time += period.getHours();
			}
		}

		return time;
	}

	public double getUnfixedTime(TTType type) {
		double time = 0.0d;

		for ( int i = 0; i < unfixedPeriods.size(); i++ )
		{
			DependentTimePeriod period = (DependentTimePeriod)unfixedPeriods.get(i);

			if ( period.getType() == type ) 
			{
				time += period.getHours();
			}
		}

		return time;
	}

	/**
	 * Groups every period of all tables, including invisible ones, and all hours-only entries into
	 * a type → name → Vector map. An entry stored in several tables appears once per distinct sort
	 * key, because the map is built from getPeriods.
	 */
	public Hashtable getTimes() 
	{
		List allPeriods = getPeriods( false, true, true );

		Hashtable result = new Hashtable();

		for ( int i = 0; i < allPeriods.size(); i++ )
		{
			DependentTimePeriod period = (DependentTimePeriod)allPeriods.get( i );

			Hashtable names = (Hashtable)result.get( period.getType() );
			if ( names == null ) 
			{
				names = new Hashtable();
				result.put( period.getType(), names );
			}
			
			Vector items = (Vector)names.get( period.getName() );
			if ( items == null ) 
			{
				items = new Vector();
				names.put( period.getName(), items );
			}
			
			items.addElement( period );
		}
		
		return result;
	}

	/**
	 * Returns the latest value reported by any table, or null when none reports one. compare
	 * returning -1 means the value held so far is earlier.
	 */
	public DateTime getStartTime( TTType type, String name ) 
	{
		DateTime latest = null;

		Iterator i = tables.getAll().iterator();
		while ( i.hasNext() ) 
		{
		    Table table = (Table)i.next();
			DateTime actualLates = table.getLatest();
			
			if ( actualLates == null ) continue;
			
			if ( latest == null ) 
			{
				latest = actualLates;
			} else {
				if ( latest.compare( actualLates ) == -1 ) 
				{
					latest = actualLates;
				}
			}
		}

		if (latest == null) {
			return latest;
		}
		
		return new DateTime( latest );
	}
	
	/**
	 * Lists table names in collection order, skipping tables the model hides when onlyVisible is
	 * set.
	 */
	public Vector tableNames( boolean onlyVisible )
	{
		Vector names = new Vector();

		Iterator i = tables.getAll().iterator();
		while ( i.hasNext() )
		{
		    Table table = (Table)i.next();
			if ( onlyVisible && !base.getModel().isTableVisible( table.getName() ) )
			{
				continue;
			}

			names.addElement( table.getName() );
		}

		return names;
	}
	
	/**
	 * True when any visible table has an open period. Invisible tables are ignored here, unlike in
	 * getRunningEntries.
	 */
	public boolean isRunning() {
		Vector tables = tableNames(true);

		for (int i = 0; i < tables.size(); i++) 
		{
			if (getOpenPeriod( (String)tables.get( i ) ) != null ) 
				return true;
		}
		
		return false;
	}

	public boolean isRunning(TTType type, String name) {
		List tables = base.getModel().findTables(type, name);
		
		for (int i = 0; i < tables.size(); i++) 
		{
		    String table = (String)tables.get(i);
			DependentTimePeriod actualPeriod = getOpenPeriod( table );
			if ( actualPeriod != null ) 
			{
				if (    ( actualPeriod.getType() == type )
					 && ( actualPeriod.getName().equals( name ) ) )
				{
					return true;
				}				
			}
		}		
		
		return false;
	}
	
	/**
	 * Stops an entry at time in every table of its type and name. A matching open period is
	 * copied, closed at time and added. Where a table has no open period, its last entry of that
	 * type before time gets its end moved to time.
	 */
	public void stop( TTType type, String name, DateTime time ) 
	{
		// Copies time so later changes inside the period objects cannot reach the caller's
		// instance.
		time = new DateTime( time );
		
		List tableTemplates = base.getModel().findTables(type, name);
		
		for ( int i = 0; i < tableTemplates.size(); i++) 
		{
			String tableName = (String)tableTemplates.get( i );
			DependentTimePeriod actualPeriod = getOpenPeriod( tableName );
			
			if ( actualPeriod != null )
			{
				if ( (actualPeriod.getType() == type) 
					&& actualPeriod.getName().equals( name ) ) 
				{
					DependentTimePeriod closedPeriod = new DependentTimePeriod( actualPeriod );
					closedPeriod.close( time );
					addEntry( closedPeriod, false, false, true, false );
				}
			} else {
			    Table table = tables.get( tableName );
				actualPeriod = table.getLastEntryOfTypeBefore( type, name, time );
				if ( actualPeriod != null ) 
				{
					actualPeriod = new DependentTimePeriod( actualPeriod );
					actualPeriod.setEnd( time );
					addEntry( actualPeriod, false, false, true, false );
				}
			}
		}
	}
	
	/**
	 * Counts the rows getPeriod can return. An open period is one row, a closed period split into
	 * start and end markers is two, and every hours-only entry adds one. With 3 closed split
	 * periods, 1 open one and 2 hours-only entries the count is 9.
	 */
	public int periodCount( boolean visible, int splitMode, boolean fixed, boolean unfixed ) 
	{
		int periodCount = 0;
	
		Iterator t = tables.getAll().iterator();
		while (t.hasNext()) {
		    Table table = (Table)t.next();
			String tableName = table.getName();
			boolean splitStartEnd = getSplitMode( tableName, splitMode );
		
			boolean isVisible = base.getModel().isTableVisible( tableName );
			if (visible && !isVisible) continue;
			
			// With fixed false, every table is skipped, so only the hours-only entries remain.
			if ( !fixed ) continue;
			
			for (int i = 0; i < table.size(); i++)
			{
				DependentTimePeriod period = table.get(i);
				
				if (period.isOpen()) {
					periodCount++;
				} else if ( splitStartEnd ) {
					periodCount += 2;
				} else {
					periodCount++;
				}
			}
		}
		
		if ( unfixed ) {
			periodCount += unfixedPeriods.size();
		}
		return periodCount;
	}

	/**
	 * Replaces oldPeriod with new times and attributes if base allows changes. A copy of oldPeriod
	 * is removed, together with any pieces it was split into, then edited and added through
	 * addEntry, so the usual restrictions apply again.
	 */
	public void updatePeriod( boolean visible, String note, String internalNote, TimePeriod newPeriod, Double time, Value assessableTime, Value normalizedTime,
		DocumentLink customer, DocumentLink occupation, String location, DocumentLink contract, DocumentLink costUnit,
		DependentTimePeriod oldPeriod, Set oldPeriodPieces) {
		boolean hoursChanged = false;
		boolean assessableTimeChanged = true;
		double newHours = newPeriod.getHours();
		oldPeriod = new DependentTimePeriod( oldPeriod );
		if ( newHours  != oldPeriod.getHours() ) {
			hoursChanged = true;
		}
		
		// The assessable time counts as untouched only when one was passed and compareTo reports
		// it equal to the old one. Only then may it follow the new hours.
		if ( (assessableTime != null) && (assessableTime.compareTo((byte) 0, oldPeriod.getAssessableTime())) ) {
			assessableTimeChanged = false;
		}
		
		String restrictAssessableTimeOption = getBase().getConfig().getRestrictAssessableTime();
		// When the hours changed but the assessable time was not edited, "REDUCE ONLY" caps it at
		// the new hours and "INCREASE ONLY" raises it to them. Any value other than "DO NOT ALTER"
		// replaces it with the new hours. With REDUCE ONLY and 5 assessable hours, new hours of 4
		// give 4, while 6 leave 5.
		if (hoursChanged && !assessableTimeChanged && !restrictAssessableTimeOption.equals("DO NOT ALTER")) {
			if (restrictAssessableTimeOption.equals("REDUCE ONLY")) {
				if ( newHours < assessableTime.doubleValue() ) 
				{
					assessableTime = new Value(newHours);
				}
			} else if (restrictAssessableTimeOption.equals("INCREASE ONLY")) {
				if ( newHours > assessableTime.doubleValue() ) {
					assessableTime = new Value(newHours);
				}
			} else {
				assessableTime = new Value(newHours);
			}
		}
		
		if ( base.isModifyAble(oldPeriod) == 0 )
		{
			removeOld(oldPeriod, newPeriod);
			// Pieces are rebuilt from oldPeriod with each piece's start and end, so they match the
			// stored fragments that an earlier overlap split off.
			if (oldPeriodPieces != null) {
				Iterator o = oldPeriodPieces.iterator();
				while (o.hasNext()) {
					TimePeriod oldPiece = (TimePeriod)o.next();
					DependentTimePeriod oldDependentPiece = new DependentTimePeriod(oldPeriod);
					oldDependentPiece.setStart(oldPiece.getStart());
					oldDependentPiece.setEnd(oldPiece.getEnd());
					removeOld(oldDependentPiece, newPeriod);
				}
			}
			oldPeriod.setNote(note);
			oldPeriod.setInternalNote(internalNote);
			
			if (oldPeriod.getAssessableTime() != null) {
				// If the assessable value has no string and the fixed times moved, it is set to
				// the new duration. Otherwise the passed value replaces it, even when that value
				// is null. Normalized time below follows the same rule.
				if ( (assessableTime != null) && (assessableTime.stringValue() == null) && !oldPeriod.isHoursOnly() 
						&& (oldPeriod.getStart().compare( newPeriod.getStart() ) != 0 || oldPeriod.getEnd().compare( newPeriod.getEnd() ) != 0) )  
				{
					oldPeriod.setAssessableTime( new Value(newPeriod.getHours()) );
				} else {
					oldPeriod.setAssessableTime( assessableTime );
				}
			} else {
				oldPeriod.setAssessableTime( assessableTime );
			}
			
			if (oldPeriod.getNormalizedTime() != null) {
				if ( (normalizedTime != null) && (normalizedTime.stringValue() == null) && !oldPeriod.isHoursOnly() 
						&& (oldPeriod.getStart().compare( newPeriod.getStart() ) != 0 || oldPeriod.getEnd().compare( newPeriod.getEnd() ) != 0) )  
				{
					oldPeriod.setNormalizedTime( new Value(newPeriod.getHours()) );
				} else {
					oldPeriod.setNormalizedTime( normalizedTime );
				}
			} else {
				oldPeriod.setNormalizedTime( normalizedTime );
			}
			
			// An hours-only period takes only the new hour count. An open period takes only the
			// new start and keeps running. A closed one takes both ends.
			if ( oldPeriod.isHoursOnly() ) {
				oldPeriod.setTimeInHours( time );
			} else if ( oldPeriod.isOpen() ) {
				oldPeriod.setStart( newPeriod.getStart() );
			} else {
				oldPeriod.set( newPeriod.getStart(), newPeriod.getEnd() );			
			}
			
			oldPeriod.setCustomer( customer );
			oldPeriod.setOccupation( occupation );
			oldPeriod.setLocation(location);
			oldPeriod.setContract( contract );
			oldPeriod.setCostUnit( costUnit );
			
			addEntry( oldPeriod, false, false, false, false );
		}
	}
	
	/**
	 * Removes a stored period. With an overlap option on, the period is also moved to the new
	 * times for a moment to free what the new times cover and log the overwritten pieces. Its
	 * original times are then restored for the caller.
	 */
	private void removeOld( DependentTimePeriod oldPeriod, TimePeriod newPeriod )
	{
		if ( !base.getConfig().getOverlapping() && !base.getConfig().getOverlappingStandby()) {
			remove( oldPeriod );
		} else {
			remove( oldPeriod );
			
			DateTime start = oldPeriod.getStart();
			DateTime end = oldPeriod.getEnd();
			
			oldPeriod.setStart( newPeriod.getStart() );
			oldPeriod.setEnd( newPeriod.getEnd() );

			Set overwritten = freeAffected( oldPeriod, oldPeriod );
			base.getOverwrites(true).overwrite(day, oldPeriod, overwritten);

			oldPeriod.setStart(start);
			oldPeriod.setEnd(end);
		}
	}
	
	/**
	 * Re-stores an edited period if base allows changes. What the period now covers is freed
	 * first. With an overlap option on, the old copy is removed beforehand.
	 */
	public void updatePeriod( DependentTimePeriod period ) 
	{
		if ( base.isModifyAble( period ) == 0 )
		{
			if ( base.getConfig().getOverlapping() || base.getConfig().getOverlappingStandby()) {
				remove( period );
			}

			freeAffected( period, period );
			addEntry( period, false, false, false, false );
		}
	}
	
	/**
	 * Combines the caller's mode with the table's SplitTimes, which defaults to 0. Caller -1
	 * splits only when the table has 2. Caller 2 always splits. Caller 1 splits unless the table
	 * has -1. Caller 0 and any unknown value split unless the table has 0 or -1, and -2 never
	 * splits. With caller 1 and the attribute unset, the periods are split.
	 */
	private boolean getSplitMode( String tableName, int splitMode ) {
		boolean splitStartEnd = false;
		int tableSplitMode = 0;

		String splitAttribute = base.getModel().getTableAttribute( tableName, "SplitTimes" );
		
		if ( splitAttribute != null ) {
			tableSplitMode = new Value(splitAttribute).intValue();
		}
		
		switch ( splitMode ) {
			case FORCE_TIMES_COMBINED:
				splitStartEnd = false;
				if (tableSplitMode == FORCE_TIMES_SPLIT) {
					splitStartEnd = true;
				}
				break;
			case FORCE_TIMES_SPLIT:
				splitStartEnd = true;
				break;
			case PREFER_TIMES_COMBINED: 
				splitStartEnd = true;
				if (tableSplitMode == FORCE_TIMES_COMBINED || tableSplitMode == PREFER_TIMES_COMBINED) {
					splitStartEnd = false;
				}
				break;
			case PREFER_TIMES_SPLIT:
				splitStartEnd = true;
				if (tableSplitMode == FORCE_TIMES_COMBINED) {
					splitStartEnd = false;
				}
				break;
			case -2:
				splitStartEnd = false;
				break;
			default:
				splitStartEnd = true;
				if ( tableSplitMode == PREFER_TIMES_COMBINED
						|| tableSplitMode == FORCE_TIMES_COMBINED) {
					splitStartEnd = false;
				}
		}

		return splitStartEnd;
	}
	
	/**
	 * Returns a copy of row index. Hours-only entries come first, then fixed rows from all tables
	 * merged by start, with optional start and end markers. Ties at the same start are ordered by
	 * each table's priority attribute, highest first. Returns null past the end.
	 */
	public DependentTimePeriod getPeriod( int index, boolean onlyVisible, int splitMode, boolean fixed, boolean unfixed )
	{
		if ( !fixed && !unfixed ) return null;
		
		int actualIndex = 0;
		if ( unfixed ) {
			if ( index < unfixedPeriods.size() ) {
				return new DependentTimePeriod( (DependentTimePeriod)unfixedPeriods.get( index ) );
			}
			if ( !fixed ) return null;
			actualIndex = unfixedPeriods.size();
		}
		
		// Only visible tables get a cursor, and only tables with a cursor take part in the merge.
		// splitted is built for every table but read only through these cursors.
		Hashtable indexMap = new Hashtable();
		
		Iterator i = tables.getAll().iterator();
		while ( i.hasNext() ) 
		{
		    Table table = (Table)i.next();
			String tableName = table.getName();
			if ( onlyVisible && !base.getModel().isTableVisible( tableName ) ) {
				continue;
			}
			
			indexMap.put(tableName, new Integer(0));
		}		
		
		Hashtable splitted = new Hashtable();
		Iterator t = tables.getAll().iterator();
		while (t.hasNext()) {
		    Table table = (Table)t.next();
			String tableName = table.getName();
			boolean splitStartEnd = getSplitMode( tableName, splitMode );
			
			Table original = tables.get(tableName);
			Vector copy = new Vector();
			
			for ( int i1 = 0; i1 < original.size(); i1++) {
				DependentTimePeriod period = original.get(i1);
				
				// Open periods get time mode 2, like a start marker. A split closed period becomes
				// a zero-length start marker with mode 2 and an end marker with mode 1, so
				// priorities can differ between starts and ends.
				if ( period.isOpen() ) {
					period = new DependentTimePeriod( period );
					period.setTimeMode( (byte)2 );
					copy.addElement( period );
				} else if ( splitStartEnd ) {
					DependentTimePeriod startPeriod = new DependentTimePeriod(period);
					startPeriod.setEnd(startPeriod.getStart());
					startPeriod.setTimeMode( (byte)2 );
					copy.addElement( startPeriod );

					DependentTimePeriod endPeriod = new DependentTimePeriod(period);
					endPeriod.setStart(endPeriod.getEnd());
					endPeriod.setTimeMode( (byte)1 );
					copy.addElement( endPeriod );
				} else {
					copy.addElement(period);
				}
			}		
			
			splitted.put(tableName, copy);
		}

		// The first merged row corresponds to index unfixedPeriods.size(), or 0 when unfixed is
		// false.
		DependentTimePeriod period = getEarliest(indexMap, splitted);
		boolean searchEqual = true;
		while ( ( actualIndex < index ) ) 
		{
			if ( !searchEqual ) {
				period = getEarliest( indexMap, splitted );
				searchEqual = !searchEqual;
				actualIndex++;
				continue;
			}
			
			// Each equal-start pass advances every table whose head starts at the same moment as
			// the current row. The collected rows are then handed out by descending priority until
			// index is reached, and the next pass goes back to getEarliest.
			Hashtable priorityMap = new Hashtable();
			DependentTimePeriod actualPeriod = null;
			
			Iterator t1 = indexMap.keySet().iterator();
			while (t1.hasNext()) {
				String tableName = (String)t1.next();
				Vector table = (Vector)splitted.get(tableName);
				
				int localIndex = ((Integer)indexMap.get(tableName)).intValue();
				if (localIndex >= table.size()) {
					continue;
				}
				
				actualPeriod = (DependentTimePeriod)table.get(localIndex);
				if ( !( ( (period == null) && (actualPeriod == null) )
					|| ( (period != null) && ( period.getStart().compare( actualPeriod.getStart() ) != 0) ) ) )
				{	
					indexMap.put(tableName, new Integer(localIndex+1));
					
					int priority = 0;
					String priorityType = "Priority";
					if ( actualPeriod.getTimeMode() == 2 ) {
						priorityType = "PriorityStart";
					}
					if ( actualPeriod.getTimeMode() == 1) {
						priorityType = "PriorityEnd";
					}
	
					String priorityString = base.getModel().getTableAttribute(tableName, priorityType); 
					if (priorityString != null) {
						priority = new Value(priorityString).intValue();
					}
		
					priorityMap.put( actualPeriod, new Integer(priority) );
				}
			}
			
			while ( priorityMap.size() > 0 && actualIndex < index ) {
				Enumeration periods = priorityMap.keys();
				DependentTimePeriod localPeriod = null;
				int localPriority = 0;

				while (periods.hasMoreElements()) {
					actualPeriod = (DependentTimePeriod)periods.nextElement();
					int actualPriority = ((Integer)priorityMap.get(actualPeriod)).intValue();
					if (localPeriod == null) {
						localPeriod = actualPeriod;
						localPriority = actualPriority;
					} else {
						if (localPriority < actualPriority) {
							localPeriod = actualPeriod;
							localPriority = actualPriority;
						}
					}
				}
				
				period = localPeriod;
				actualIndex++;
				priorityMap.remove(localPeriod);
			}
			searchEqual = !searchEqual;
		}

		if ( period == null ) return null;
		return new DependentTimePeriod( period );		
	}
	
	/**
	 * Hours-only entries come first, in insertion order, followed by fixed periods sorted by
	 * start, time-mode priority, type and name. Keys that compare equal hold one entry, because
	 * TreeMap.put replaces the earlier one, so an entry stored in several tables with the same
	 * priority is listed once.
	 */
	public List getPeriods( boolean onlyVisible, boolean fixed, boolean unfixed ) {
		List result = new ArrayList();
		
		SortedMap sorted = new TreeMap();
		
		if ( unfixed ) {
			result.addAll( unfixedPeriods );
		}

		if ( fixed ) {
			Iterator i = tables.getAll().iterator();
			while ( i.hasNext() ) 
			{
			    Table table = (Table)i.next();
				String tableName = table.getName();
				if ( onlyVisible && !base.getModel().isTableVisible( tableName ) ) {
					continue;
				}
				
				for (int p = 0; p < table.size(); p++) {
					DependentTimePeriod period = table.get(p);
					DateTime start = period.getStartObject();
					Integer priority = base.getModel().getPriorityForTimeMode(
						tableName,
						period.getTimeMode());
					SimpleCompoundComparable key = new SimpleCompoundComparable(
						start,
						priority,
						period.getType(),
						period.getName());
					sorted.put(
						key,
						period);
				}
			}
		}
		return (List)CollectionUtils.add( result, sorted.values().iterator() );
	}
	
	/**
	 * Picks the earliest head among the tables that have a cursor. compare returning 1 means the
	 * held start is later. On equal starts the higher table priority wins, and the winner's cursor
	 * is advanced. Returns null when every table is exhausted.
	 */
	private DependentTimePeriod getEarliest( Hashtable indexMap, Hashtable splitted ) {
		DependentTimePeriod period = null;
		DateTime periodStart = null;
		
		Enumeration tables = indexMap.keys();
		String earliestName = null;
		int priority = -1;
		while ( tables.hasMoreElements() ) 
		{
			String tableName = (String)tables.nextElement();
			Vector table = (Vector)splitted.get( tableName );
			int index = ((Integer)indexMap.get(tableName)).intValue();
			if ( table.size() > index ) 
			{
				DependentTimePeriod actual = (DependentTimePeriod)table.get( index );
				int compare = 0;
				if ( period != null ) {
					compare = periodStart.compare(actual.getStartObject());
				}
				if ( ( period == null ) 
						|| ( compare != -1 ) ) 
				{
					if ( ( period == null ) 
							|| ( compare == 1 ) ) 
					{
						period = actual;
						periodStart = actual.getStartObject();
						earliestName = tableName;
						String priorityType = "Priority";
						if ( actual.getTimeMode() == 2 ) {
							priorityType = "PriorityStart";
						}
						if ( actual.getTimeMode() == 1 ) {
							priorityType = "PriorityEnd";
						}

						String priorityString = base.getModel().getTableAttribute(tableName, priorityType);
						if (priorityString != null) {
							priority = new Value(priorityString).intValue();
						} else {
							priority = 0;
						}
					} else {
						String priorityType = "Priority";
						if ( actual.getTimeMode() == 2 ) {
							priorityType = "PriorityStart";
						}
						if ( actual.getTimeMode() == 1 ) {
							priorityType = "PriorityEnd";
						}

						String priorityString = base.getModel().getTableAttribute(tableName, priorityType);

						int actualPriority = 0;						
						if (priorityString != null) {
							actualPriority = new Value(priorityString).intValue();
						}
						
						if (priority < actualPriority) {
							period = actual;
							earliestName = tableName;
							priority = actualPriority;
						}
					}
				}
			}
		}
		
		if ( earliestName != null ) {
			int index = ((Integer)indexMap.get(earliestName)).intValue();
			indexMap.put( earliestName, new Integer(index+1) );
		}
		return period;
	}
	
	/**
	 * Assumes tableName exists in tables, because the lookup result is used directly.
	 */
	public DependentTimePeriod getOpenPeriod( String tableName ) 
	{
		Table table = tables.get( tableName );
		return table.getOpenPeriod(); 
	}
	
	/**
	 * Maps a start marker (mode 2) or end marker (mode 1) from getPeriod back to the stored period
	 * with the same type and name that overlaps it and whose start, or end, equals the marker's
	 * start. Unsplit, open and hours-only periods are returned as they are, and null means no
	 * match.
	 */
	public DependentTimePeriod getWholePeriod( DependentTimePeriod period ) 
	{
		if ( period.getTimeMode() == 0 ) return period; // Not a split time period
		if (period.isOpen()) return period;
		if (period.isHoursOnly()) return period;
		
		List tableTemplates = base.getModel().findTables(period.getType(), period.getName());
		
		for ( int i = 0; i < tableTemplates.size(); i++) 
		{
			String tableName = (String)tableTemplates.get( i );
			Table table = tables.get( tableName );
			
			for (int j = 0; j < table.size(); j++) {
				DependentTimePeriod actual = table.get( j );
				
				if ( 	( actual.getType() == period.getType() )
					&& 	( actual.getName().equals( period.getName() ) ) )
				{
					if ( actual.overlaps( period ) ) 
					{
						if ( ( period.getTimeMode() == 2 ) ? ( actual.getStart().compare( period.getStart() ) == 0 )
								: ( actual.getEnd().compare( period.getStart() ) == 0 ) ) 
						{
							actual = new DependentTimePeriod( actual );
							if ( actual.isOpen() ) {
								actual.setTimeMode((byte)2);
							}
							return actual;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Central insert. Hours-only periods are checked and trimmed by base and rejected with 19 when
	 * no hours remain. Fixed periods are trimmed by base.restrictPeriod, unless restrictions are
	 * ignored, and by checkAllowOverwrite. Each remaining piece is colorized and stored. The fixed
	 * path returns 0 even when addEntryInternal rejects a piece.
	 */
	public byte addEntry(
			DependentTimePeriod period, boolean force,
			boolean ignoreRestrictions, boolean allowEmpty,
			boolean removeRunning) 
	{
		DependentTimePeriod copy = new DependentTimePeriod( period );
		TimePeriods periods = null;

		if (period.isHoursOnly()) {
			if (ignoreRestrictions) {
				return addEntryInternal(copy, ignoreRestrictions, removeRunning);
			}
			
			byte check = base.checkHoursPeriod(copy, this, day);
			
			if ( check != 0 ) return check;
			
			base.restrictHoursPeriod(copy, this, day );
			
			if ( copy.getHours() <= 0.0d ) {
				// Do not add an empty or negative amount of hours
				return 19;
			}
			
			return addEntryInternal(copy, ignoreRestrictions, removeRunning);
		}

		if (ignoreRestrictions) {
			periods = new TimePeriods();
			// Even with restrictions ignored, the period still passes through checkAllowOverwrite
			// and colorization, so table limits and overwrite rules keep applying to loaded data.
			periods.add( new TimePeriod( period ) );
		} else {
			periods = base.restrictPeriod(copy, this);
		}

		checkAllowOverwrite( periods, copy, force );
		
		for (int i = 0; i < periods.periodCount(); i++) {
			TimePeriod timePeriod = periods.getPeriod(i);
			// Each trimmed piece starts as a copy of the original, so type, name, notes and
			// attributes carry over while only the times change.
			DependentTimePeriod localPeriod = new DependentTimePeriod( period );
			localPeriod.setStart( timePeriod.getStart() );
			localPeriod.setEnd( timePeriod.getEnd() );
			
			DependentTimePeriod[] pieces =
				base
					.getModel()
					.getColorization()
					.colorize(
						localPeriod
							, this, allowEmpty);
			for (int j = 0; j < pieces.length; j++) {
				addEntryInternal(pieces[j], ignoreRestrictions, removeRunning);
			}
		}
		
		return 0;
	}

	/**
	 * Stores one already trimmed period. Unless restrictions are ignored, base.isAddAble may
	 * reject it with a message and its code. It is then added to every table of its type and name,
	 * and hours-only ones are also merged into unfixedPeriods.
	 */
	private byte addEntryInternal( DependentTimePeriod period, boolean ignoreRestrictions, boolean removeOverlappingRunning )  
	{
		if (!ignoreRestrictions) {
			byte isAddable = base.isAddAble(period);
			if (isAddable != 0) {
				LocalizedString reason = TimeTrackerMessages.get(isAddable);
				Application application = base.getApplication();
				base.addMessage(
						day,
						LogLevel.ERROR,
						new LocalizedString(
								null,
								application.getCaption("TimeTracker", "Unable to add period")
										+ " "
										+ period.getName()
										+ " "
										+ application.getCaption("TimeTracker", "during period")
										+ " "
										+ new TimePeriod(period).toString()
										+ ": "
										+ application.getCaption("TimeTracker", "Disallowed add for this entry")
										+ (reason != null ? " (" + reason.toString(application) + ")" : "")));
				return isAddable;
			}
		}
		
		List tableTemplates = base.getModel().findTables(period.getType(), period.getName());
		
		for ( int i = 0; i < tableTemplates.size(); i++) 
		{
			String tableName = (String)tableTemplates.get( i );
			Table table = tables.get( tableName );
			if ( period.isHoursOnly() ) {
				table.add( new DependentTimePeriod( period ), false );
			} else {
				boolean alreadyExists = false;
				
				// Without overlap options, existing entries that the new period overlaps are freed
				// in that table and logged as overwritten. An open entry is removed as a whole,
				// and a closed one only loses the part the new period covers.
				if ( !base.getConfig().getOverlapping() && !base.getConfig().getOverlappingStandby()) 
				{
					List affected = table.getEntriesDuringPeriod(period, removeOverlappingRunning );
					for (int j = 0; j < affected.size(); j++) {
						DependentTimePeriod affectedPeriod = (DependentTimePeriod)affected.get(j);
						
						// A period equal to the single overlapping entry is treated as already
						// stored. It is neither added again nor scheduled for saving, so reloading
						// or repeated adds create no duplicates.
						if ( affectedPeriod.equals(period) ) {
							if (affected.size() == 1) {
								alreadyExists = true;
								break;
							}
						}
						
						if ( affectedPeriod.isOpen() ) {
							Set set = freeAffected( affectedPeriod, affectedPeriod );
							base.getOverwrites(true).overwrite(day, period, set);
						} else {
							Set set = freeAffected( affectedPeriod, period );
							base.getOverwrites(true).overwrite(day, period, set );
						}
					}
				}
				
				if (!alreadyExists) {
					base.scheduleForSave( day, period.getType(), period.getName() );
					tables.get( tableName ).add( new DependentTimePeriod( period ), false );
				}
			}
		}

		// Hours-only periods with zero or negative hours are stored in the tables above but are
		// not kept in unfixedPeriods and are not scheduled for saving.
		if ( period.isHoursOnly() ) {
			if ( period.getHours() > 0.0d ) 
			{
				boolean united = false;
				for (int i = 0; i < unfixedPeriods.size(); i++) {
					DependentTimePeriod local = (DependentTimePeriod)unfixedPeriods.get(i);
					if ( local.isUniteAble( period ) ) {
						united = true;
						local.uniteWith( period );
						break;
					}
				}
				
				if (!united) {
					unfixedPeriods.addElement( new DependentTimePeriod( period ) );
				}
			
				base.scheduleForSave( day, period.getType(), period.getName() );
			
				return 0;
			}
		}
		
		return 0;
	}

	/**
	 * Frees the space that added takes up in every table of old's type and name, and returns the
	 * fixed pieces removed. For hours-only entries the tables free hours instead, and the first
	 * matching hours-only entry is reduced by added's hours.
	 */
	private Set<TimePeriod> freeAffected( DependentTimePeriod old, DependentTimePeriod added ) 
	{
		List tableTemplates = base.getModel().findTables(old.getType(), old.getName());
		
		Set<TimePeriod> result = new HashSet<TimePeriod>();
		
		for ( int i = 0; i < tableTemplates.size(); i++) 
		{
			String tableName = (String)tableTemplates.get( i );
			Table table = tables.get( tableName );
		
			if ( old.isHoursOnly() ) {
				table.freeHours( old, added );				
			} else if ( added.isOpen() ) {
				table.removeOpen( added );				
			} else {
				result.addAll( table.free( added ) );
			}
		}
		
		if ( old.isHoursOnly() ) {
			for ( int i = 0; i < unfixedPeriods.size(); i++ ) 
			{
			    DependentTimePeriod unfixedPeriod = (DependentTimePeriod)unfixedPeriods.get(i);
				if (    ( unfixedPeriod.getType() == old.getType() )
					 && ( unfixedPeriod.getName().equals( old.getName() ) ) )
				{
					double unfixedPeriodHours = unfixedPeriod.getHours();
					double freeHours = added.getHours();
				
					// With an unfixed entry of 3 h, freeing 1 h leaves 2 h, while freeing 3 h or
					// more removes the entry.
					if ( freeHours >= unfixedPeriodHours ) 
					{
						unfixedPeriods.remove(i);
					} else {
						unfixedPeriod.setTimeInHours( unfixedPeriodHours - freeHours );
					}
					
					base.scheduleForSave( day, added.getType(), added.getName() );
					break;
				}
			}
		}
		
		return result;
	}

	/**
	 * Index as for getPeriod with visible tables and no splitting, the same space getPeriodIndex
	 * searches.
	 */
	public void remove(int index)
	{
		remove(getPeriod( index, true, -2, true, true ));
	}

	/**
	 * Removes a period if base allows deleting it. A mode-0 fixed period is removed by exact match
	 * from each table. An hours-only period, or one with a non-zero mode, has its hours freed and
	 * loses the first matching hours-only entry entirely.
	 */
	private void remove(DependentTimePeriod period)
	{
		if ( base.isDeleteAble( period ) == 0 ) 
		{
			List tableTemplates = base.getModel().findTables(period.getType(), period.getName());
			
			for ( int i = 0; i < tableTemplates.size(); i++) 
			{
				String tableName = (String)tableTemplates.get( i );
				Table table = tables.get( tableName );
				
				if (period.getMode() == 0 && !period.isHoursOnly()) {
					int periodIndex = table.find( period );
					if ( periodIndex != -1 ) {
						table.remove( periodIndex );
						base.scheduleForSave( day, period.getType(), period.getName() );					
					}
				} else {
					table.freeHours( period, period );
				}
			}
			
			if ( (period.getMode() == 0) && !period.isHoursOnly() ) return;
			
			for ( int i = 0; i < unfixedPeriods.size(); i++ ) 
			{
				DependentTimePeriod unfixedPeriod = (DependentTimePeriod)unfixedPeriods.get(i);
				if ( ( unfixedPeriod.getType() == period.getType() )
						&& ( unfixedPeriod.getName().equals( period.getName() ) ) )
				{
					unfixedPeriods.remove(i);
					
					base.scheduleForSave( day, period.getType(), period.getName() );					
					break;
				}
			}		
		}
	}
	
	public boolean isDayType( DayType dayType ) {
		Boolean result = (Boolean)dayTypes.get(dayType);
		if (result == null) {
			boolean b = base.isDayType(day, dayType);
			dayTypes.put(dayType, new Boolean( b ) );
			return b;
		}
		return result.booleanValue();
	} 
	
	/**
	 * Trims the candidate periods in place before they are stored. First the per-table MaxTime
	 * limits are applied, and then, without overlap options, parts overlapping existing entries
	 * that must survive are cut out.
	 */
	private void checkAllowOverwrite(TimePeriods periods, DependentTimePeriod period, boolean force) {
		List tableTemplates = base.getModel().findTables(period.getType(), period.getName());
		Application application = base.getApplication();
		for (int i = 0; i < tableTemplates.size(); i++) {
			String table = (String)tableTemplates.get(i);
			Table t = tables.get( table );
			String maxTime = base.getModel().getTableAttribute( t.getName(), "MaxTime" );
			// A MaxTime of 0 disables the limit and -1 means the day's working time from base. A
			// table already above its limit rejects every candidate, with one message each.
			if (maxTime != null) {
				double hours = new Value(maxTime).doubleValue();
				if (hours != 0) {
					if (hours == -1.0) {
						hours = base.getWorkingTimeDay(day);
					}
					double actual = t.getTotal();
					if (hours < actual) {
						while (periods.periodCount() > 0) {
							TimePeriod restricted = periods.getPeriod(0);
							base.addMessage(
								day,
								LogLevel.ERROR,
								new LocalizedString(null, application.getCaption("TimeTracker", "Unable to add period")
									+ " "
									+ application.getCaption("Value.Presence", period.getName())
									+ " "
									+ application.getCaption("TimeTracker", "during period")
									+ " "
									+ restricted
									+ ": "
									+ application.getCaption("TimeTracker", "Time Exceeds Allowed Time")));							
							periods.remove( 0 );
						}
						return;
					}
					double total = periods.getTimeInHours();
					double max = hours;
					// When the candidates overrun the limit, they are kept in order until the
					// budget is used up, the first one that crosses it is shortened and the rest
					// are dropped. With MaxTime 8, 6 hours stored and candidates of 1.5 h and 2 h,
					// the budget is 2, so the second one keeps 30 minutes.
					if (actual + total <= max) {
						continue;
					}
					hours = max - actual;
					actual = 0;

					TimePeriod addPeriod = null;
					int j = 0;
					for (; j < periods.periodCount(); j++) {
						TimePeriod localPeriod = periods.getPeriod(j);
						double local = localPeriod.getHours();
						if (actual + local > hours) {
							addPeriod = new TimePeriod(localPeriod);
							
							DateTime end = new DateTime(addPeriod.getStart());
							// The remaining hours are turned into whole minutes by an int cast, so
							// fractions of a minute are dropped.
							end.add(Calendar.MINUTE, (int)((hours - actual) * 60));
							addPeriod.setEnd(end);
							TimePeriods restricted = localPeriod.cutOut(addPeriod);
							for (int x = 0; x < restricted.periodCount(); x++) {
								base.addMessage(
									day,
									LogLevel.ERROR,
									new LocalizedString(null, application.getCaption("TimeTracker", "Unable to add period")
										+ " "
										+ application.getCaption("Value.Presence", period.getName())
										+ " "
										+ application.getCaption("TimeTracker", "during period")
										+ " "
										+ restricted.getPeriod(x)
										+ ": "
										+ application.getCaption("TimeTracker", "Time Exceeds Allowed Time")));							
							}
							break;
						} else {
							actual += local;
						}
					}
					while (periods.periodCount() > j) {
						periods.remove(j);
					}
					if (addPeriod != null) {
						periods.add(addPeriod);
					}
					continue;
				}
			}
		}
		
		// Cuts each existing overlapping entry out of the candidates, so the existing entry wins,
		// unless the entry may be deleted or modified, force is false, it is not CUSTOM and its
		// AutoOverwrite attribute is not explicitly false. Only then does the new period overwrite
		// it. Setting force therefore keeps existing entries.
		if (!base.getConfig().getOverlapping() && !base.getConfig().getOverlappingStandby()) 
		{
			for (int i = 0; i < tableTemplates.size(); i++) {
				String tableName = (String) tableTemplates.get(i);
				Table table = tables.get(tableName);
				
				List affected = table.getEntriesDuringPeriod(period, false);

				for (int j = 0; j < affected.size(); j++) {
					DependentTimePeriod affectedPeriod =
						(DependentTimePeriod) affected.get(j);
					
					Value attribute = base.getAttribute( affectedPeriod, "AutoOverwrite" );
					boolean fixed = false;
					if ( affectedPeriod.getType() == TTType.CUSTOM ) {
						fixed = true;
					}
					
					if (period.isBefore(affectedPeriod.getStart()) && period.isAfter(affectedPeriod.getEnd())) {
						if ( base.isDeleteAble( affectedPeriod ) == 0 ) {
							if ( force ) {
								periods.free( affectedPeriod );
							} else {
								if ( fixed || (attribute != null && !attribute.booleanValue()) ) {
									periods.free( affectedPeriod );
								}
							}
						} else {
							periods.free( affectedPeriod );
						}
					} else if ( base.isModifyAble( affectedPeriod ) == 0 ) {
						if (force) {
							periods.free( affectedPeriod );
						} else {
							if ( fixed || (attribute != null && !attribute.booleanValue()) ) {
								periods.free( affectedPeriod );
							}
						}
					} else {
						periods.free( affectedPeriod );
					}
				}
			}
		}
	}
	
	/**
	 * Copies every entry of one table, open and hours-only ones included, as plain TimePeriods. An
	 * unknown table name gives an empty result.
	 */
	public TimePeriods getPeriodsOfTable(String tableName) {
		Table table = tables.get( tableName );
		if (table == null) {
			return new TimePeriods();
		}
		TimePeriods periods = new TimePeriods();
		for (int i = 0; i < table.size(); i++) {
			periods.add( new TimePeriod( table.get(i) ) );
		}
		return periods;
	}
	
	/**
	 * Debug dump of the date and each table's own string, framed by dashed lines.
	 */
	public String toString() 
	{
		List lines = new ArrayList();
		
		lines.add("--------------------------");
		lines.add("DependentTimePeriods:");
		lines.add("Day= " + day);

		Iterator i = tables.getAll().iterator();
		while (i.hasNext()) {
			Table table = (Table)i.next();
			lines.add(table.toString());
		}

		lines.add("--------------------------");
		
		return CollectionUtils.toString( lines, "\n" );
	}
	
	/**
	 * Returns the table's own total, or 0 for an unknown table name.
	 */
	public double getTableTotal( String tableName ) 
	{
		Table table = tables.get( tableName );
		if (table == null) {
			return 0.0d;
		}
		return table.getTotal();
	}
	
	public TimeTrackerBase getBase() {
		return base;
	}
	
	/**
	 * Presence time with spare-time compensation and denied absences subtracted, both fixed and
	 * hours-only. For example, 9 hours of presence including 1 hour of compensation gives 8.
	 */
	public double getTotalPresenceTime() {
		double result = getPeriods(TTType.PRESENCE).getTimeInHours() + getUnfixedTime(TTType.PRESENCE);

		String spareTimeCompensation = WorkingTimeType.SPARE_TIME_COMPENSATION.toString();
		if (spareTimeCompensation != null) {
			result -= getPeriods(TTType.PRESENCE, spareTimeCompensation).getTimeInHours();
			result -= getUnfixedTime(TTType.PRESENCE, spareTimeCompensation);
		}
		
		List deniedAbsences = WorkingTimeType.getAllDenied();
		for ( Iterator iterator = deniedAbsences.iterator(); iterator.hasNext();) {
			WorkingTimeType type = (WorkingTimeType)iterator.next();
			result -= getPeriods(TTType.PRESENCE, type.toString()).getTimeInHours();
			result -= getUnfixedTime(TTType.PRESENCE, type.toString() );
		}
		
		return result;
	}
	
	/**
	 * Fixed plus hours-only job time, the same figure plausibilityCheck tests against 24 hours and
	 * the advised maximum.
	 */
	public double getTotalProjectTime() {
		return getPeriods(TTType.JOB).getTimeInHours() 
			+ getUnfixedTime(TTType.JOB);
	}
	
	/**
	 * Forwards to base so the breaks manager can report messages through this day.
	 */
	public void addMessage( DateTime day, LogLevel type, LocalizedString message ) {
		base.addMessage(day, type, message );
	}	
}
