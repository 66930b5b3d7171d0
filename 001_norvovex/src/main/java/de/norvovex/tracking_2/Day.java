/*
 * Keeps one employee's tracked time for one day in memory and writes it back to the datastore. The
 * constructor builds one Table per model template and then calls load(). load() turns the day's
 * TimeTracking and WorkingTime documents into DependentTimePeriods, queues running ones until
 * setupComplete(), and reads the PerDiem document. Additions and edits (start, stop, add,
 * updatePeriod, open) go through addEntry, which applies base's restrictions, checkAllowOverwrite
 * and colorization. addEntryInternal then puts each result into every table that findTables names
 * for its type and name, and schedules that name for saving on base. Hours-only periods live in
 * unfixedPeriods beside the tables; getPeriod merges both into one indexed sequence that
 * periodCount, remove(int) and updatePeriod share, while save() writes scheduled names through
 * saveJob or savePresence and plausibilityCheck reports daily limits and break rules, possibly
 * splitting a presence period to insert a break.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;
import com.infodesire.v20.util.SimpleCompoundComparable;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimePeriods;

import de.norvovex.project.Employee;
import de.norvovex.project.ExtendedNote;
import de.norvovex.project.Job;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.WorkingTime;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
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

public class Day extends DependentTimePeriods implements TimeTrackerConstants {

	/**
	 * One Table per model template; a period is stored in each table that
	 * base.getModel().findTables returns for its type and name, so the same time can sit in
	 * several tables at once.
	 */
	private Tables tables = new Tables();
	/**
	 * The date this instance covers; it is the Date condition of every query here and the Date set
	 * on the documents this class creates.
	 */
	private DateTime day;
	private Document employee;
	private CollectionDocument jobsForEmployee;
	private boolean activeOnly;
	private Application application;
	private TimeTrackerBase base;
	/**
	 * Per-job maps keyed by job name: states and completion hold the State and TimeToCompletion
	 * values that saveJob writes, while actualTimes and processTimes cache the stored time base
	 * that getActualTime and getProcessCurrentTime compute once per job.
	 */
	private Hashtable states, completion, actualTimes, processTimes;
	/**
	 * The first PerDiem document of this employee and date found by load(), or null; setPerDiem
	 * creates, changes or deletes it.
	 */
	private Document perDiem;

	/**
	 * Split modes read by getSplitMode: both a caller's splitMode argument and a table's
	 * SplitTimes attribute use these values, and callers may also pass -2, which never splits.
	 */
	protected static final int PREFER_TIMES_COMBINED = 0;
	protected static final int PREFER_TIMES_SPLIT = 1;
	protected static final int FORCE_TIMES_SPLIT = 2;
	protected static final int FORCE_TIMES_COMBINED = -1;
	/**
	 * Running periods waiting to be added; load() fills it through open(DependentTimePeriod) and
	 * open() empties it.
	 */
	protected Vector open;
	/**
	 * Cache of isDayType results keyed by DayType, so base is asked only once per type for this
	 * day.
	 */
	private Hashtable dayTypes;
	/**
	 * Hours-only periods of this day, held apart from the tables; addEntryInternal merges a new
	 * one into the first stored period it can be united with, and getPeriod lists them before all
	 * fixed periods.
	 */
	protected Vector unfixedPeriods;

	public Day(TimeTrackerBase base, DateTime day) {
		this.base = base;
		this.day = new DateTime(day);

		tables.setDay(this);

		application = base.getApplication();
		employee = base.getEmployee();
		jobsForEmployee = base.getAllJobsForEmployee();
		activeOnly = base.activeOnly();
		this.day = new DateTime(day);
		dayTypes = new Hashtable();

		// Create Tables
		Iterator i = base.getModel().getTemplates().iterator();
		// The tables are created before load() so that every loaded period finds the tables it
		// belongs to.
		while (i.hasNext()) {
			TableTemplate template = (TableTemplate) i.next();
			tables.add(new Table(this, template));
		}

		// These containers must exist before load() runs, because load() adds to open,
		// unfixedPeriods, states and completion.
		open = new Vector();
		unfixedPeriods = new Vector();
		states = new Hashtable();
		completion = new Hashtable();
		actualTimes = new Hashtable();
		processTimes = new Hashtable();
		load();
	}

	public DateTime getDay() {
		return new DateTime(day);
	}

	/**
	 * Returns the open dependent period for the given table or null, if there
	 * is no such period.
	 */
	public DependentTimePeriod getRunning(String table) {
		return getOpenPeriod(table);
	}

	/**
	 * Starts a period.
	 */
	public void start(TTType type, String name, DateTime time) {
		// The new period starts and ends at the given time; open() marks it as running, and
		// addEntry then applies the usual restrictions with force, ignoreRestrictions, allowEmpty
		// and removeRunning all false.
		DependentTimePeriod period = new DependentTimePeriod(day, time, time,
				null, type, name, null, null, null, null, null, null, null,
				(byte) 0, null);
		// For a job whose linked project has External set, the period gets an assessable time of
		// 0. The project is read without access control; a missing link skips this, a datastore
		// error is logged, an access error is ignored, and the period is started in every case.
		if (type == TTType.JOB) {
			Document job = base.getJobInternal(base.getJobIndexInternal(name));
			DocumentLink projectLink = job.documentLinkValue("Project");
			if (projectLink != null) {
				projectLink.setAccessControl(false);
				try {
					Document project = application.getDocument(projectLink);
					if (project.booleanValue("External"))
						period.setAssessableTime(new Value(0.0));
				} catch (DatastoreException ex) {
					application.log(ex);
				} catch (AccessException ex) {
				}
			}

		}
		period.open();
		addEntry(period, false, false, false, false);
	}

	public void load() {
		// The query joins TimeTracking and Job on the job name and keeps this employee's jobs on
		// this date, without access control.
		Query query = new Query();
		query.setAccessControl(false);
		query.setType("TimeTracking");
		query.add("Job.Employee", "=", new Value(new DocumentLink(employee)));
		query.add("TimeTracking.Job", "=", "Job.Job");
		query.add("TimeTracking.Date", "=", new Value(day));

		// Exclude free jobs
		Document jobTemplate = application.getTemplate("Job");
		// Free jobs are excluded only when the Job template has a Free field; a job counts as not
		// free when Free is false or empty.
		if (jobTemplate.hasValue("Free"))
			query.add(Query.or(Query.exp("Job.Free", "=", new Value(false)),
					Query.exp("Job.Free", "=", new Value(""))));

		CollectionDocument allTrackings = application.perform(query);
		for (int i = 0; i < allTrackings.getDocumentCount(); i++) {
			Document tracking = allTrackings.getDocument(i);
			// Trackings with no time but a positive State or TimeToCompletion produce no periods,
			// yet their state and completion are still read below. Example: Time 0 with State 40
			// adds nothing to the tables, while Time 2 adds its periods.
			if (!(tracking.doubleValue("Time") == 0.0
					&& (tracking.doubleValue("State") > 0.0 || tracking
							.doubleValue("TimeToCompletion") > 0.0))) {
				TimeTracking trackingUtil = new TimeTracking(tracking);
				for (int p = 0; p < trackingUtil.getPeriodCount(); p++) {
					DependentTimePeriod dependend = trackingUtil
							.getDependentPeriod(p);
					insertLoadedPeriod(dependend);
				}
			}

			// Only jobs with access mode 8 or 9 get their State and TimeToCompletion loaded; for
			// other jobs load leaves both maps unset.
			int accessMode = base.getJobAccess(tracking.stringValue("Job"));
			switch (accessMode) {
			case 8:
			case 9:
				states.put(tracking.stringValue("Job"), tracking
						.getValue("State"));
				completion.put(tracking.stringValue("Job"), tracking
						.getValue("TimeToCompletion"));
				break;
			}
		}

		// Add WorkingTimes

		Query workingTimes = new Query();
		// Working times of this employee on this day; each document may carry several periods,
		// each routed through insertLoadedPeriod like the job periods above.
		workingTimes.setAccessControl(false);
		workingTimes.setSpecialProperty("SQL_LoadAll", new Value(true));
		workingTimes.setDocumentType("WorkingTime");
		workingTimes.add(Query.exp("Date", "=", new Value(day)));
		workingTimes.add(Query.exp("Employee", "=", new Value(new DocumentLink(
				employee))));
		CollectionDocument allWorkingTimes = application
				.performQuery(workingTimes);
		for (int i = 0; i < allWorkingTimes.getDocumentCount(); i++) {
			Document workingtime = allWorkingTimes.getDocument(i);
			WorkingTime workingTimeUtil = new WorkingTime(workingtime);
			for (int p = 0; p < workingTimeUtil.getPeriodCount(); p++) {
				DependentTimePeriod dependend = workingTimeUtil
						.getDependentPeriod(p);
				insertLoadedPeriod(dependend);
			}
		}

		// Only the first matching PerDiem document is kept; with none, perDiem stays null and
		// getPerDiemJob returns null.
		Query perDiemQuery = new Query();
		perDiemQuery.setAccessControl(false);
		perDiemQuery.setDocumentType("PerDiem");
		perDiemQuery.add(Query.exp("Employee", "=", new Value(new DocumentLink(
				base.getEmployee()))));
		perDiemQuery.add(Query.exp("Date", "=", new Value(day)));
		CollectionDocument perDiems = application.performQuery(perDiemQuery);
		if (perDiems.getDocumentCount() != 0)
			perDiem = perDiems.getDocument(0);
	}

	/**
	 * Routes a loaded period by the access mode base reports: job periods use the job's access,
	 * all other periods the presence access.
	 */
	private void insertLoadedPeriod(DependentTimePeriod period) {
		int access = 9;
		if (period.getType() == TTType.JOB)
			access = base.getJobAccess(period.getName());
		else
			access = base.getPresenceAccess();

		// Modes 8 and 9 keep the period as it is: running periods are only queued until
		// setupComplete(), closed ones are added with force, ignoreRestrictions and allowEmpty
		// set, which skips base's checks and restrictPeriod while checkAllowOverwrite still runs
		// with force.
		if (access == 8
				|| access == 9) {
			if (period.isOpen())
				open(period);
			else
				addEntry(period, true, true, true, false);
		} else if (access == 7) {
			// remove book time from all tables and add "existence indicator time"
			List tables = base.getModel().findTables(period.getType(), period.getName());
			// The tables were looked up just above by the original type and name, which must
			// happen before this setType; addEntry copies its argument, so renaming the same
			// object for each table in the loop is fine.
			period.setType(TTType.CUSTOM);
			for (int k = 0; k < tables.size(); k++) {
				String tableName = (String) tables.get(k);
				period.setName("Existence_" + tableName);
				addEntry(period, true, true, true, false);
			}
		} else {
			// remove book time from all tables
			List tables = base.getModel().findTables(period.getType(), period.getName());
			// Same order as above: tables found by the original type and name, then one copy named
			// Hidden_<table> added per table.
			period.setType(TTType.CUSTOM);
			for (int k = 0; k < tables.size(); k++) {
				String tableName = (String) tables.get(k);
				period.setName("Hidden_" + tableName);
				addEntry(period, true, true, true, false);
			}
		}

	}

	/**
	 * Returns the time of the latest possible stop of the open period.
	 */
	public DateTime getEndTime(TTType type, String name) {
		// Delegates to getLastTime(type, name), which returns the earliest of the latest times of
		// all tables, or null if no table has one.
		return getLastTime(type, name);
	}

	/**
	 * Returns the start of the first fixed period of the visible tables, or
	 * null if there is none.
	 */
	public DateTime getFirstTime() {
		// Counts and fetches in the merged order of visible tables without splitting and without
		// hours-only periods, so index 0 is the fixed period with the earliest start.
		if (periodCount(true, -2, true, false) == 0)
			return null;

		return getPeriod(0, true, -2, true, false).getStart();

	}

	/**
	 * Returns the end of the last fixed period of the visible tables, or null
	 * if there is none.
	 */
	public DateTime getLastTime() {
		int periods = periodCount(true, -2, true, false);
		if (periods == 0)
			return null;

		// The last element of the merged order is the one with the latest start; its end is
		// returned even if another period ends later.
		return getPeriod(periods - 1, true, -2, true, false).getEnd();
	}

	public TimePeriods getPeriods(TTType type, String name) {
		return getTimePeriodsFor(type, name);
	}

	public TimePeriods getPeriods(TTType type) {
		// Collects every non-hours-only period of the type over all names as a new TimePeriod; a
		// type with no periods yields an empty TimePeriods.
		Hashtable times = getTimes();
		Hashtable typeMap = (Hashtable) times.get(type);

		if (typeMap == null)
			return new TimePeriods();

		Enumeration allNames = typeMap.keys();
		TimePeriods periods = new TimePeriods();
		while (allNames.hasMoreElements()) {
			String name = (String) allNames.nextElement();
			Vector entries = (Vector) typeMap.get(name);
			for (int i = 0; i < entries.size(); i++) {
				if (!((DependentTimePeriod) entries.elementAt(i)).isHoursOnly()) {
					periods.add(new TimePeriod((TimePeriod) entries.elementAt(i)));
				}
			}
		}
		return periods;
	}

	private void removeJob(String job) throws DatastoreException,
			ApplicationException {
		// Deletes this day's first TimeTracking document for the job together with its additional
		// information; access errors on delete are ignored.
		Query q = new Query();
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		q.setAccessControl(false);
		q.setDocumentType("TimeTracking");
		q.add(Query.exp("Job", "=", new Value(job)));
		q.add(Query.exp("Date", "=", new Value(day)));
		CollectionDocument matches = application.performQuery(q);
		if (matches.getDocumentCount() != 0) {
			Document doc = matches.getDocument(0);
			removeAdditional(doc);
			try {
				doc.delete(true, true);
			} catch (AccessException ex) {
			}
		}

		// Workflow information is updated with datastore actions switched off; each path,
		// including both rethrown exceptions, switches them back on.
		application.getCurrentDatastore().activateActions(false);
		try {
			Job.updateWorkflowInformation(base.getJobInternal(base
					.getJobIndexInternal(job)));
		} catch (DatastoreException ex) {
			application.getCurrentDatastore().activateActions(true);
			throw ex;
		} catch (ApplicationException ex) {
			application.getCurrentDatastore().activateActions(true);
			throw ex;
		}
		application.getCurrentDatastore().activateActions(true);
	}

	private void removePresence(String presence) throws DatastoreException,
			ApplicationException {
		// Deletes the first WorkingTime document of this employee, presence and day, if one
		// exists; access errors are ignored.
		Query q = new Query();
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		q.setDocumentType("WorkingTime");
		q.setAccessControl(false);
		q.add(Query.exp("Employee", "=", new Value(new DocumentLink(employee))));
		q.add(Query.exp("Presence", "=", new Value(presence)));
		q.add(Query.exp("Date", "=", new Value(day)));
		CollectionDocument matches = application.performQuery(q);
		if (matches.getDocumentCount() != 0) {
			Document doc = matches.getDocument(0);
			try {
				doc.delete(true, true);
			} catch (AccessException ex) {
			}
		}
	}

	private void removeAdditional(Document timeTracking)
			throws DatastoreException, ApplicationException {
		// Deletes the additional-information document of a tracking if it has one, ignoring access
		// errors.
		if (timeTracking.hasAdditionalInformation()) {
			Document additional = timeTracking
					.getAdditionalInformation(false);
			try {
				additional.delete(true, true);
			} catch (AccessException ex) {
			}
		}
	}

	public int periodCount(int splitMode, boolean fixed, boolean unfixed) {
		return periodCount(true, splitMode, fixed, unfixed);
	}

	public DependentTimePeriod getPeriod(int index, int splitMode,
			boolean fixed, boolean unfixed) {
		return getPeriod(index, true, splitMode, fixed, unfixed);
	}

	/**
	 * Adds a fixed period using the default settings.
	 */
	protected byte add(TTType type, String name, String note,
			String internalNote, TimePeriod period) {
		// Fixed period with no assessable or normalized time, customer, occupation or location,
		// mode 0 and access restrictions applied.
		return add(type, name, note, internalNote, null, null, period, null,
				null, null, null, (byte) 0, true);
	}

	public byte add(TTType type, String name, String note,
			String internalNote, Value assessableTime, Value normalizedTime,
			TimePeriod period, Double time, DocumentLink customer,
			DocumentLink occupation, String location, byte mode,
			boolean useAccess) {
		// A TimePeriod gives a fixed period with its start and end; without one the period is
		// hours-only and its hours come from time or from mode.
		DependentTimePeriod newPeriod = null;
		if (period != null) {
			newPeriod = new DependentTimePeriod(day, period.getStart(), period
					.getEnd(), null, type, name, note, internalNote, null,
					null, customer, occupation, location, (byte) 0, null);
		} else {
			try {
				// Mode 0 keeps the given time. Modes 1 and 2 take the employee's estimated working
				// time for the day and pick by the calendar's isHoliday result: 1 gives the full
				// time, 2 gives 0, anything else gives half in mode 1 and the full time in mode 2.
				// Example: estimate 8 h with result 3 books 4 h in mode 1 and 8 h in mode 2.
				switch (mode) {
				case 0: {
					break;
				}
				case 1: {
					Employee employee = new Employee(base.getEmployee());
					double estimatedTime = employee
							.getEstimatedWorkingTime(day);
					switch (employee.getCalendar().isHoliday(day)) {
					case 1:
						time = new Double(estimatedTime);
						break;
					case 2:
						time = new Double(0.0);
						break;
					default:
						// it's a holiday
						time = new Double(estimatedTime / 2.0);
						break;
					}
					break;
				}
				case 2: {
					Employee employee = new Employee(base.getEmployee());
					double estimatedTime = employee
							.getEstimatedWorkingTime(day);
					switch (employee.getCalendar().isHoliday(day)) {
					case 1:
						time = new Double(estimatedTime);
						// Mode 2 with isHoliday result 1 is stored as mode 1.
						mode = 1;
						break;
					case 2:
						time = new Double(0.0);
						break;
					default:
						// it's a holiday
						time = new Double(estimatedTime);
						break;
					}
					break;
				}
				// Any other mode is refused with code 31 before a period is built; a datastore
				// error while reading the employee returns 17.
				default: {
					return 31;
				}
				}
			} catch (DatastoreException ex) {
				application.handleException(ex);
				return 17;
			}
			newPeriod = new DependentTimePeriod(day, null, null, time, type,
					name, note, internalNote, null, null, customer, occupation,
					location, mode, null);
		}

		if (assessableTime != null)
			newPeriod.setAssessableTime(assessableTime);
		if (normalizedTime != null)
			newPeriod.setNormalizedTime(normalizedTime);

		// With overlapping allowed, the new period's own time is first freed in its tables with
		// sameCustomer true, and the overwritten periods are reported if configured; without
		// overlapping, addEntryInternal clears conflicts instead.
		if (base.getConfig().getOverlapping()) {
			Set overwritten = freeAffected(newPeriod, newPeriod, true);
			if (base.getConfig().getWarnOnOverwrite() && overwritten.size() > 0)
				logOverwrites(overwritten);
		}
		// useAccess false passes ignoreRestrictions true, which skips base's checks and
		// restrictions.
		return addEntry(newPeriod, false, !useAccess, false, false);
	}

	public void updatePeriod(int index, String note, String internalNote,
			Value assessableTime, Value normalizedTime, TimePeriod period,
			Double time, DocumentLink customer, DocumentLink occupation,
			String location) {
		// Only the time shape of the argument is used: a TimePeriod becomes a fixed period with
		// its start and end, otherwise an hours-only period with time; type, name and the other
		// fields stay empty because the indexed updatePeriod takes them from the stored period.
		if (period != null)
			period = new DependentTimePeriod(day, period.getStart(), period
					.getEnd(), null, null, null, null, null, null, null,
					null, null, null, (byte) 0, null);
		else
			period = new DependentTimePeriod(day, null, null, time, null, null,
					null, null, null, null, null, null, null, (byte) 0, null);
		period.setDay(day.get(1), day.get(6));
		updatePeriod(index, true, note, internalNote, period, time,
				assessableTime, normalizedTime, customer, occupation, location);
	}

	public Value getState(String job) {
		return (Value) states.get(job);
	}

	public void setState(String job, Value state) {
		setState(job, state, true);
	}

	public void setState(String job, Value state, boolean calculateTime) {
		// A null state is replaced by new Value((byte) 2); numbers are clamped to 0..100, so 120
		// becomes 100 and -5 becomes 0.
		if (state == null)
			state = new Value((byte) 2);
		// Scheduled for saving first, so save() reaches this job even when it has no periods.
		base.scheduleForSave(day, TTType.JOB, job);
		if (state.doubleValue() > 100)
			state.setValue(100.0);
		if (state.doubleValue() < 0)
			state.setValue(0.0);
		states.put(job, new Value(state));
		// Unless the config keeps them independent, time to completion is derived from the state;
		// passing false in the call stops the two setters from calling each other again.
		if (calculateTime
				&& !base.getConfig().getIndependentStateAndTimeToCompletion()) {
			if (state.isNull()) {
				setTimeToCompletion(job,
						new Value((byte) 2), false);
				return;
			}
			double stateDouble = state.doubleValue();
			if (stateDouble == 0.0) {
				setTimeToCompletion(job,
						new Value((byte) 2), false);
				return;
			}
			double actualTime = getActualTime(job);
			// Worked example: actual time 6 h and state 75 give 6 / 75 * 100 = 8 h in total, minus
			// 6 leaves 2 h to completion. A state of 0 is caught above and sets new Value((byte)
			// 2) instead of dividing by it.
			double completion = actualTime / stateDouble * 100.0;
			completion -= actualTime;
			setTimeToCompletion(job, new Value(completion), false);
		}
	}

	public Value getTimeToCompletion(String job) {
		return (Value) completion.get(job);
	}

	public void setTimeToCompletion(String job, Value completion) {
		setTimeToCompletion(job, completion, true);
	}

	public void setTimeToCompletion(String job, Value completion,
			boolean calculateState) {
		base.scheduleForSave(day, TTType.JOB, job);
		// Negative completion values are clamped to 0 before being stored.
		if (completion != null && completion.doubleValue() < 0)
			completion.setValue(0.0);
		this.completion.put(job, new Value(completion));
		// Inverse of setState: with actual time a and completion c the state is a / (a + c) * 100.
		// Example: a = 6 and c = 2 give 75. No actual time yields new Value((byte) 2), and c = 0
		// yields 100.
		if (calculateState
				&& !base.getConfig().getIndependentStateAndTimeToCompletion()) {
			if (completion.isNull()) {
				setState(job, new Value((byte) 2), false);
				return;
			}
			double completionDouble = completion.doubleValue();
			double actualTime = getActualTime(job);
			if (actualTime == 0.0) {
				setState(job, new Value((byte) 2), false);
				return;
			}
			if (completionDouble == 0.0) {
				setState(job, new Value(100.0), false);
				return;
			}
			double state = actualTime / (actualTime + completionDouble) * 100.0;
			setState(job, new Value(state), false);
		}
	}

	/*
	 * - returns the running periods for all tables which have one
	 */
	public Vector getRunningEntries() {
		// All tables, visible or not, are asked for their running period; the order follows
		// tables.getAll().
		Vector tables = tableNames(false);
		Vector entries = new Vector();
		for (int i = 0; i < tables.size(); i++) {
			DependentTimePeriod period = getRunning((String) tables
					.elementAt(i));
			if (period != null)
				entries.addElement(period);
		}
		return entries;
	}

	/*
	 * - returns the index where the given TimePeriod is unite-able to another
	 * period - returns -1 if there is no such index
	 */
	public int getPeriodIndex(DependentTimePeriod period) {
		if (period == null)
			return -1;
		// Searches the unsplit sequence of fixed and hours-only periods of the visible tables; the
		// argument is copied first so the search leaves it unchanged.
		period = new DependentTimePeriod(period);
		// An hours-only period matches the first hours-only period of the same type and name; if
		// none exists the search continues with the checks below.
		if (period.isHoursOnly()) {
			for (int i = 0; i < periodCount(true, -2, true, true); i++) {
				DependentTimePeriod temp = getPeriod(i, true, -2, true,
						true);
				if (temp.isHoursOnly() && temp.getType() == period.getType()
						&& temp.getName().equals(period.getName()))
					return i;
			}
		}
		// A running period matches a running fixed period of the same type, name and start; a
		// closed one matches the first period that isUniteAble accepts.
		if (period.isOpen()) {
			for (int i = 0; i < periodCount(true, -2, true, true); i++) {
				DependentTimePeriod temp = getPeriod(i, true, -2, true,
						true);
				if (temp.isOpen() && !temp.isHoursOnly()
						&& temp.getType() == period.getType()
						&& temp.getName().equals(period.getName())
						&& temp.getStart().compare(period.getStart()) == 0)
					return i;
			}
		} else {
			for (int i = 0; i < periodCount(true, -2, true, true); i++) {
				if (period.isUniteAble(getPeriod(i, true, -2, true,
						true))) {
					return i;
				}
			}
		}
		return -1;
	}

	protected double getProcessCurrentTime(String job) {
		Double time = (Double) processTimes.get(job);

		// The stored part is computed once per job and kept in processTimes; this day's periods
		// are added on every call, so edits made since are included.
		if (time == null) {
			Document jobDocument = base.getJob(base.getJobIndex(job));
			// For a job flagged ProcessGroup, the stored Time of every TimeTracking of other jobs
			// with the same ProcessNumber is summed, with no date or employee condition, and the
			// job's own stored time is added.
			if (jobDocument.hasValue("ProcessGroup")
					&& jobDocument.booleanValue("ProcessGroup")) {
				// Sum the time of the other jobs with the same process number
				Query q = new Query();
				q.setAccessControl(false);
				q.setDocumentType("TimeTracking");
				q.setSpecialProperty("SQL_LoadAll", new Value(true));
				q.add(Query.exp("Job", "=", "Job.Job"));
				q.add(Query.exp("Job.ProcessNumber", "=", jobDocument
						.getValue("ProcessNumber")));
				q.add(Query.exp("Job", "!=", new Value(job)));
				CollectionDocument timeTrackings = application.perform(q);
				double processTime = 0.0;
				for (int i = 0; i < timeTrackings.getDocumentCount(); i++)
					processTime += timeTrackings.getDocument(i).doubleValue(
							"Time");
				// getActualTime is called only to fill actualTimes; its return value already
				// includes today's periods, so the cached base is read instead and today's time is
				// counted once, in the return below.
				getActualTime(job);
				time = (Double) actualTimes.get(job);
				time = new Double(processTime + time.doubleValue());
				processTimes.put(job, time);
			} else {
				getActualTime(job);
				time = (Double) actualTimes.get(job);
				processTimes.put(job, new Double(time.doubleValue()));
			}

		}

		TimePeriods periods = getPeriods(TTType.JOB, job);
		return time.doubleValue() + periods.getTimeInHours()
				+ getUnfixedTime(TTType.JOB, job);
	}

	/**
	 * Returns the time needed for a job so far.
	 */
	private double getActualTime(String job) {
		// The stored working time of the job comes from Job.getWorkingTime for this day and is
		// cached in actualTimes; this day's fixed and unfixed periods of the job are added on each
		// call. Example: cached 10 h, a 2 h period and 0.5 h unfixed give 12.5 h.
		Double time = (Double) actualTimes.get(job);
		if (time == null) {
			Document jobDocument = base.getJob(base.getJobIndex(job));
			Job jobUtil = new Job(jobDocument);
			time = new Double(jobUtil.getWorkingTime(null, true, getDay(),
					false, null, false));
			actualTimes.put(job, time);
		}
		TimePeriods periods = getPeriods(TTType.JOB, job);
		return time.doubleValue() + periods.getTimeInHours()
				+ getUnfixedTime(TTType.JOB, job);
	}

	private void setAccessRights(Document document)
			throws DatastoreException {
		// TimeTracking documents get rights derived from their job and WorkingTime documents their
		// own; any other document, such as the additional information saved by saveJob, copies
		// AccessRights from the document its Document field links to, and an access error leaves
		// it unchanged.
		if (document.getType().equals("TimeTracking")) {
			Document job = base.getJobInternal(base.getJobIndexInternal(document
					.stringValue("Job")));
			TimeTracking.createRights(document, job, false);
		} else if (document.getType().equals("WorkingTime")) {
			WorkingTime.createRights(document, false);
		} else {
			try {
				DocumentLink sourceLink = document.documentLinkValue("Document");
				sourceLink.setAccessControl(false);
				Document source = application.getDocument(sourceLink);
				document.setProperty("AccessRights", source
						.getProperty("AccessRights"));
			} catch (AccessException ex) {
			}
		}
	}

	protected DocumentLink getPerDiemJob() {
		if (perDiem == null)
			return null;
		return perDiem.documentLinkValue("Job");
	}

	protected boolean isPerDiemFixed() {
		if (perDiem == null)
			return false;
		return perDiem.booleanValue("CashUp");
	}

	protected void setPerDiem(DocumentLink job) throws DatastoreException,
			ApplicationException {
		// A per-diem marked CashUp is left untouched.
		if (isPerDiemFixed())
			return;

		// Creates the document when a job is given and none exists, deletes it when the job is
		// null, and rewrites it only when the linked job differs; a null job with no document does
		// nothing.
		if (perDiem == null) {
			if (job != null) {
				perDiem = application.createDocument("PerDiem");
				perDiem.setValue("Employee", new DocumentLink(
						base.getEmployee()));
				perDiem.setValue("Date", day);
				perDiem.setValue("Job", job);
				perDiem.save(true);
			}
		} else {
			if (job == null) {
				try {
					perDiem.delete(true, true);
				} catch (AccessException ex) {
				}
			} else if (!perDiem.documentLinkValue("Job").equals(job)) {
				perDiem.setValue("Job", job);
				perDiem.save(true);
			}
		}
	}

	protected boolean plausibilityCheck() {
		// Starts true and is cleared by each error check; level 2 messages go with a refusal,
		// level 1 messages are warnings that leave it alone.
		boolean savingIsAllowed = true;
		// Project Time
		TimePeriods projectTimePeriods = getPeriods(TTType.JOB);
		// Each total adds the fixed periods and the hours-only time of its type; the total time
		// combines both types.
		double projectTime = projectTimePeriods.getTimeInHours()
				+ getUnfixedTime(TTType.JOB);
		// Presence Time
		TimePeriods workTimePeriods = getPeriods(TTType.PRESENCE);
		double workTime = workTimePeriods.getTimeInHours()
				+ getUnfixedTime(TTType.PRESENCE);
		// Total Time = Project Time + Presence Time
		TimePeriods totalTimePeriods = new TimePeriods(projectTimePeriods);
		totalTimePeriods.add(workTimePeriods);
		double totalTime = totalTimePeriods.getTimeInHours()
				+ getUnfixedTime(TTType.PRESENCE)
				+ getUnfixedTime(TTType.JOB);

		// More than 24 h is an error that blocks saving, more than the configured advised maximum
		// only a warning; the same pattern repeats for working time and total time.
		if (projectTime > 24.0) {
			base.addMessage(day, (byte) 2, new LocalizedString(
					null, getDay().getDateString() + ", "
							+ application.getCaption("TimeTracker",
									"Project time") + " > 24h"));
			savingIsAllowed = false;
		} else if (projectTime > base.getConfig()
				.getMaximumAdvisedDailyProjecttime()) {
			base.addMessage(day, (byte) 1, new LocalizedString(
					null, getDay().getDateString()
							+ ", "
							+ application
									.getCaption("TimeTracker",
											"tracked time exceeds advised daily projecttime of")
							+ " " + base.getConfig().getMaximumAdvisedDailyProjecttime() + " h"));
		}
		if (workTime > 24.0) {
			base.addMessage(day, (byte) 2,
					new LocalizedString(null, getDay().getDateString() + ", "
							+ application.getCaption("TimeTracker", "Working time") + " > 24h"));
			savingIsAllowed = false;
		} else if (workTime > base.getConfig()
				.getMaximumAdvisedDailyWorktime()) {
			base.addMessage(day, (byte) 1, new LocalizedString(
					null, getDay().getDateString()
							+ ", "
							+ application
									.getCaption("TimeTracker",
											"tracked time exceeds advised daily worktime of")
							+ " " + base.getConfig().getMaximumAdvisedDailyWorktime() + " h"));
		}
		if (totalTime > 24.0) {
			base.addMessage(day, (byte) 2,
					new LocalizedString(null, getDay().getDateString() + ", "
							+ application.getCaption("TimeTracker", "Total time") + " > 24h"));
			savingIsAllowed = false;
		} else if (totalTime > base.getConfig()
				.getMaximumAdvisedDailyTotaltime()) {
			base.addMessage(day, (byte) 1, new LocalizedString(
					null, getDay().getDateString()
							+ ", "
							+ application
									.getCaption("TimeTracker",
											"tracked time exceeds advised daily totaltime of")
							+ " " + base.getConfig().getMaximumAdvisedDailyTotaltime() + " h"));

		}

		// ASG-Rules (Arbeitsschutzgesetz)

		if (base.asgConfig == null) {
			// The ASG settings are parsed once and cached on base. Without an AsgConfig string the
			// map stays empty and the rule checks below are skipped.
			try {
				Projectile projectile = ((Projectile) application
						.getData("Projectile"));
				Document ttConfig = projectile
						.getCustomization("TimeTracker");
				base.asgConfig = new Hashtable();
				if (ttConfig.hasValue("AsgConfig")
						&& ttConfig.stringValue("AsgConfig") != null) {
					// Default values
					TreeMap intervals = new TreeMap();
					base.asgConfig.put("BreakTime", new Double(6.0));
					base.asgConfig.put("MaxTime", new Double(10.0));
					base.asgConfig.put("Intervals", intervals);
					// The string is a list of name=value tokens separated by ';': BreakTime and
					// MaxTime take a number, Interval takes hours:break and adds one TreeMap
					// entry. Example: MaxTime=10;Interval=6:0.5;Interval=9:0.75 gives a 10 h
					// maximum and breaks of 0.5 h after 6 h and 0.75 h after 9 h. A token without
					// '=' makes substring throw; the catch logs it and keeps what was parsed so
					// far.
					StringTokenizer parameters = new StringTokenizer(ttConfig
							.stringValue("AsgConfig"), ";");
					while (parameters.hasMoreTokens()) {
						String line = parameters.nextToken();
						String parameter = line.substring(0, line.indexOf('='));
						String value = line.substring(line.indexOf('=') + 1);
						if (parameter.equals("BreakTime")) {
							base.asgConfig.put("BreakTime", new Double(Value
									.toDouble(value)));
						} else if (parameter.equals("MaxTime")) {
							base.asgConfig.put("MaxTime", new Double(Value
									.toDouble(value)));
						} else if (parameter.equals("Interval")) {
							String hours = value.substring(0, value
									.indexOf(':'));
							String breakTime = value.substring(value
									.indexOf(':') + 1);
							intervals.put(new Double(Value.toDouble(hours)),
									new Double(Value.toDouble(breakTime)));
						}
					}
				}
			} catch (Exception ex) {
				application.log(ex,
						"Error parsing AsgConfig string (Arbeitsschutzgesetz)");
			}
		}
		// Check rules
		if (base.asgConfig.size() > 0) {
			// Config
			((Double) base.asgConfig.get("BreakTime")).doubleValue();
			// A MaxTime of -1 turns the maximum-time check off.
			double configMaxTime = ((Double) base.asgConfig.get("MaxTime"))
					.doubleValue();
			TreeMap intervals = (TreeMap) base.asgConfig.get("Intervals");
			// A single presence period gets the whole break at one place
			TimePeriods presencePeriods = getPeriods(TTType.PRESENCE,
					"Present");
			// Only presence periods named Present are checked; with none there is nothing to do.
			if (presencePeriods.size() == 0)
				; // Ok
			else if (presencePeriods.size() == 1) {
				// For one period the break is derived interval by interval in ascending limit
				// order, and only as much break is demanded as brings the work down to the
				// interval limit. Example with interval 6:0.5: 7 h needs the full 0.5 h since 6.5
				// h stays above 6, while 6.2 h needs only 0.2 h, which leaves exactly 6 h.
				TimePeriod originalPeriod = presencePeriods.get(0);
				double time = originalPeriod.getHours();
				double lastTime = 0.0;
				double breakTime = 0.0;
				Iterator t = intervals.keySet().iterator();
				while (t.hasNext()) {
					Double intervalLimit = (Double) t.next();
					Double intervalTime = (Double) intervals
							.get(intervalLimit);
					// Sorted ascending, so apply each time
					double lastModifiedTime = time - lastTime;
					// An interval applies only if the time minus the previous interval's break
					// still exceeds its limit. Example with 6:0.5 and 9:0.75: 9.4 h gets 0.5 h at
					// the first interval, then 9.4 - 0.5 = 8.9 doesn't exceed 9, so 0.5 h stays.
					if (lastModifiedTime > intervalLimit.doubleValue()) {
						breakTime = intervalTime.doubleValue();
						// Now inverse the interval
						// That means: If time-break < interval-limit modify
						// break to time-interval-limit
						if (time - breakTime < intervalLimit.doubleValue()) {
							breakTime = time - intervalLimit.doubleValue();
							// Inversion can also make the break time smaller
							// than it was for the last interval,
							// so take the larger of
							// both (lastTime, current breakTime)
							if (breakTime < lastTime)
								breakTime = lastTime;
						}
						// Never more than the break of this interval
						if (breakTime > intervalTime.doubleValue()) {
							breakTime = intervalTime.doubleValue();
						}
					}
					lastTime = intervalTime.doubleValue();
				}
				// Enforce the maximum working time
				if (configMaxTime != -1.0 && time - breakTime > configMaxTime) {
					breakTime = time - configMaxTime;
				}
				if (breakTime > 0.0) {
					// Replace the original period by the parts around the
					// break
					TimePeriod breakPeriod = new TimePeriod(originalPeriod);
					breakPeriod.setTimeInHours(breakTime);
					breakPeriod.shiftByHours(6.0); // break six hours after the start
					TimePeriods newPeriods = originalPeriod
							.cutOut(breakPeriod);
					Value effectiveBreakTime = new Value((time - newPeriods
							.getTimeInHours()) * 60.0);
					effectiveBreakTime.round(0);

					DependentTimePeriod toDelete = new DependentTimePeriod(
							day, originalPeriod.getStart(), originalPeriod
									.getEnd(), null, TTType.PRESENCE, "Present",
							null, null, null, null,
							null, null, null, (byte) 0, null);
					// The stored Present period is found through getPeriodIndex and removed by
					// index; each remaining part is then added as a new fixed period with the
					// usual restrictions.
					int periodIndex = getPeriodIndex(toDelete);
					remove(periodIndex);
					// Insert the new separated periods
					for (int i = 0; i < newPeriods.size(); i++) {
						TimePeriod newPeriod = newPeriods.get(i);
						add(TTType.PRESENCE, "Present", null, null, newPeriod);
					}
					String message = application.getCaption("TimeTracker",
							"A break of xxx minutes was inserted");
					message = StringUtils.change("xxx", effectiveBreakTime
							.stringValue(), message);
					base.addMessage(day, (byte) 1,
							new LocalizedString(null, message));
				}
			} else {
				// For several periods the whole presence time picks the break of the highest
				// interval limit it exceeds; if it also exceeds MaxTime, saving is refused and the
				// surplus is given in minutes. Example: 10.5 h with MaxTime 10 asks for 30 more
				// minutes of break.
				double time = presencePeriods.getTimeInHours();
				// Find the break required for the total time
				double breakTime = 0.0;
				Iterator t = intervals.keySet().iterator();
				while (t.hasNext()) {
					Double intervalLimit = (Double) t.next();
					Double intervalTime = (Double) intervals
							.get(intervalLimit);
					if (time > intervalLimit.doubleValue())
						breakTime = intervalTime.doubleValue();
				}
				if (configMaxTime != -1.0 && time > configMaxTime) {
					Value surplusMinutes = new Value((time - configMaxTime) * 60.0);
					surplusMinutes.round(0);
					String message = application.getCaption("TimeTracker", "Maximum limit of xxx is vialoted, please extend break by yyy minutes");
					message = StringUtils.change("xxx","" + configMaxTime, message);
					message = StringUtils.change("yyy", surplusMinutes.intValue() + "", message);
					base.addMessage(day, (byte) 2, new LocalizedString(null, getDay().getDateString() + ", " + message));
					savingIsAllowed = false;
				} else if (breakTime > 0.0) {
					double presenceTimeBeforeBreak = 0.0;
					double totalBreakTime = 0.0;
					TimePeriod lastPeriod = null;
					// Otherwise the periods are walked in their TimePeriods order, summing each
					// period's hours and each gap since the previous one; after every period the
					// rule for the hours worked so far must be met by the gaps so far. Example
					// with 6:0.5: 8:00-12:00 then 12:15-17:00 gives 4 h with no rule, then 8.75 h
					// needing 0.5 h against 0.25 h of gap, so saving is refused.
					for (int i = 0; i < presencePeriods.size(); i++) {
						TimePeriod currentPeriod = presencePeriods.get(i);
						presenceTimeBeforeBreak += currentPeriod.getHours();
						if (lastPeriod != null) {
							double currentBreakTime = new TimePeriod(lastPeriod.getEnd(), currentPeriod.getStart()).getHours();
							totalBreakTime += currentBreakTime;
						}
						lastPeriod = currentPeriod;
						// Check the rule for the time worked so far
						double[] currentRule = getASGRuleForTime(intervals,	presenceTimeBeforeBreak);
						if (currentRule[1] > totalBreakTime) {
							savingIsAllowed = false;
							Value breakMinutes = new Value(currentRule[1] * 60.0);
							breakMinutes.round(0);
							Value workTimeForRule = new Value(currentRule[0]);
							base.addMessage(
									day,
									(byte) 2,
									new LocalizedString(
											"TimeTracker",
											"Entered Times violate ASG-Rules: require $0 minutes of break after $1 hours of work", breakMinutes, workTimeForRule));
						}
					}
				}
			}
		}

		return savingIsAllowed;
	}

	private double[] getASGRuleForTime(TreeMap intervals, double time) {
		// Returns {limit, break} of the highest interval limit below time, relying on the
		// TreeMap's ascending keys so later matches overwrite earlier ones, and {0, 0} when no
		// limit is exceeded. Example: intervals 6:0.5 and 9:0.75 with 7 h give {6, 0.5}.
		double[] times = new double[2];
		Iterator t = intervals.keySet().iterator();
		while (t.hasNext()) {
			Double intervalLimit = (Double) t.next();
			Double intervalTime = (Double) intervals.get(intervalLimit);
			if (time > intervalLimit.doubleValue()) {
				times[0] = intervalLimit.doubleValue();
				times[1] = intervalTime.doubleValue();
			}
		}
		return times;
	}

	protected void save(Map scheduledEntries) throws DatastoreException,
			ApplicationException {
		// scheduledEntries maps a TTType to the set of names scheduled for saving; a null map
		// saves nothing.
		if (scheduledEntries != null) {
			Hashtable times = getTimes();

			Map jobs = (Hashtable) times.get(TTType.JOB);
			Set jobsToSave = (Set) scheduledEntries.get(TTType.JOB);
			if (jobsToSave != null) {
				Iterator i = jobsToSave.iterator();
				while (i.hasNext()) {
					String jobName = (String) i.next();
					// Jobs with periods this day are written by saveJob.
					if (jobs != null && jobs.get(jobName) != null) {
						saveJob((Vector) jobs.get(jobName));
					} else {
						// might be that we just have to update a state,
						// even if there's no other entries present any more

						Value state = (Value) states.get(jobName);
						Value time = null;
						time = (Value) completion.get(jobName);
						// Without periods the document is deleted only if neither a state nor a
						// time to completion is set; otherwise a placeholder period from day to
						// day carries the job name into saveJob, which skips it as a closed
						// zero-length period and writes only state and completion.
						if (state == null || state.isNull())
							if (time == null || time.isNull()) {
								// no other entries and nothing to save,
								// so remove the document
								removeJob(jobName);
								continue;
							}

						Vector jobTimes = null;
						if (jobs != null)
							jobTimes = (Vector) jobs.get(jobName);
						if (jobTimes == null)
							jobTimes = new Vector();
						if (jobTimes.size() == 0)
							jobTimes.add(new DependentTimePeriod(day, day, day,
									null, TTType.JOB, jobName, null, null,
									null, null, null, null, null, (byte) 0,
									null));
						saveJob(jobTimes);
					}
				}
			}

			Map presences = (Map) times.get(TTType.PRESENCE);
			Set presencesToSave = (Set) scheduledEntries.get(TTType.PRESENCE);
			if (presencesToSave != null) {
				Iterator i = presencesToSave.iterator();
				while (i.hasNext()) {
					// A scheduled presence without periods this day loses its WorkingTime
					// document.
					String presenceName = (String) i.next();
					if (presences != null
							&& (presences.get(presenceName) != null)) {
						savePresence((Vector) presences
								.get(presenceName));
					} else {
						removePresence(presenceName);
					}
				}
			}
		}
	}

	private void saveJob(Vector periods) throws DatastoreException,
			ApplicationException {
		// Writes one job's TimeTracking document for this day from its periods, all of which share
		// the job name of the first.
		if (periods.size() == 0)
			return;

		boolean changes = false;

		String job = ((DependentTimePeriod) periods.elementAt(0)).getName();
		Query q = new Query();
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		q.setAccessControl(false);
		q.setDocumentType("TimeTracking");
		q.add(Query.exp("Job", "=", new Value(job)));
		q.add(Query.exp("Date", "=", new Value(day)));
		// The first matching document is updated; otherwise a new one is created and counts as
		// changed.
		CollectionDocument matches = application.performQuery(q);
		Document doc = null;
		if (matches.getDocumentCount() != 0)
			doc = matches.getDocument(0);
		else {
			// new one

			doc = application.createDocument("TimeTracking");
			doc.setValue("Date", day);
			doc.setValue("Job", new Value(job));
			changes = true;
		}

		// Accumulators: time holds the fixed periods written to Times, unfixed hours are summed,
		// notes become newline-separated lists, and assessable and normalized values become
		// ';'-separated lists aligned with the written periods.
		TimePeriods time = new TimePeriods();
		Vector unfixed = new Vector();
		double totalUnfixed = 0.0;
		String unfixedNote = "";
		String unfixedInternalNote = "";
		Vector timeStringVector = new Vector();
		ItemString note = new ItemString("\n");
		ItemString internalNote = new ItemString("\n");
		ItemString assessablePeriods = new ItemString(";");
		ItemString normalizedPeriods = new ItemString(";");
		Value assessableTime = new Value((byte) 2);
		Value normalizedTime = new Value((byte) 2);
		Collection customers = new Collection(application); // of DocumentLink
		Collection occupations = new Collection(application); // of DocumentLink
		Collection locations = new Collection(application); // of String
		for (int i = 0; i < periods.size(); i++) {
			DependentTimePeriod period = (DependentTimePeriod) periods
					.elementAt(i);
			// Hours-only periods add to the unfixed total and their notes are concatenated without
			// a separator.
			if (period.isHoursOnly()) {
				totalUnfixed += period.getHours();
				unfixed.add(new Double(period.getHours()));
				if (period.getNote() != null)
					unfixedNote = unfixedNote + period.getNote();
				if (period.getInternalNote() != null)
					unfixedInternalNote = unfixedInternalNote
							+ period.getInternalNote();
			} else {
				// Closed periods of zero length are skipped; running ones are kept even at zero
				// hours.
				if (period.getHours() != 0.0 || period.isOpen()) {
					// Skip periods already covered by the collected times
					if (!time.isInside(period)) {
						// Backslashes are doubled before each newline is turned into a backslash
						// followed by n, so the note list can be split at real newlines and
						// decoded; in the reverse order the backslash just inserted would be
						// doubled as well.
						String notePeriod = period.getNote();
						if (notePeriod == null)
							notePeriod = "";
						notePeriod = StringUtils.change("\\", "\\\\",
								notePeriod);
						notePeriod = StringUtils.change("\n", "\\n",
								notePeriod);
						note.add(notePeriod);
						String internalNotePeriod = period
								.getInternalNote();
						if (internalNotePeriod == null)
							internalNotePeriod = "";
						internalNotePeriod = StringUtils.change("\\", "\\\\",
								internalNotePeriod);
						internalNotePeriod = StringUtils.change("\n", "\\n",
								internalNotePeriod);
						internalNote.add(internalNotePeriod);

						// The period is recorded in time, in the Times list and, below, with its
						// customer, occupation and location, null values included, so every
						// per-period list lines up with Times.
						time.add(new TimePeriod(period));
						timeStringVector.addElement(period);

						// (Lists of additional Information)
						customers.add(new Value(period.getCustomer()));
						occupations.add(new Value(period.getOccupation()));
						locations.add(new Value(period.getLocation()));
						// A period without an assessable value adds an empty entry to keep
						// positions aligned; others add their text and raise the total.
						Value assessableValue = period.getAssessableTime();
						if (assessableValue.isNull())
							assessablePeriods.add("");
						else {
							assessablePeriods.add(assessableValue.stringValue());
							assessableTime.setValue(assessableTime
									.doubleValue()
									+ assessableValue.doubleValue());
						}
						Value normalizedValue = period.getNormalizedTime();
						if (normalizedValue.isNull())
							normalizedPeriods.add("");
						else {
							normalizedPeriods.add(normalizedValue
									.stringValue());
							normalizedTime.setValue(normalizedTime
									.doubleValue()
									+ normalizedValue.doubleValue());
						}
					}
				}
			}
		}

		// The concatenated hours-only notes become the last entry of each note list, escaped like
		// the others.
		unfixedNote = StringUtils.change("\\", "\\\\", unfixedNote);
		unfixedNote = StringUtils.change("\n", "\\n", unfixedNote);
		note.add(unfixedNote);
		unfixedInternalNote = StringUtils.change("\\", "\\\\",
				unfixedInternalNote);
		unfixedInternalNote = StringUtils.change("\n", "\\n",
				unfixedInternalNote);
		internalNote.add(unfixedInternalNote);

		// The state is looked up by the job name stored in the document, which is the name of the
		// first period.
		Value state = (Value) states.get(doc.stringValue("Job"));

		// Remove empty documents

		if (time.periodCount() == 0 && totalUnfixed == 0.0
				&& (state == null || state.isNull())) {
			// With no times, state or time to completion, the document and its additional
			// information are deleted, but only when doc.getState() is nonzero; otherwise writing
			// continues.
			Value completion = (Value) this.completion.get(doc
					.stringValue("Job"));
			if (completion == null || completion.isNull())
				if (doc.getState() != 0) {
					// no times, no state, no time to completion, so remove
					// whole doc
					removeAdditional(doc);
					try {
						doc.delete(true, true);
					} catch (AccessException ex) {
					}
					return;
				}
		}

		// Times lists the written periods separated by ',', then the unfixed total, then '>i' for
		// each written period of zero hours. Example: two periods with the second still running at
		// zero hours plus 1.5 unfixed hours give the two period strings, then ',1.5', then '>1'.
		String times = "";
		for (int p = 0; p < timeStringVector.size(); p++) {
			if (p == 0)
				times = ((TimePeriod) timeStringVector.elementAt(p))
						.toString();
			else
				times = times + ","
						+ ((TimePeriod) timeStringVector.elementAt(p))
								.toString();
		}
		if (totalUnfixed > 0.0) {
			if (!times.equals(""))
				times = times + ",";
			times = times + totalUnfixed;
		}

		// Mark periods of zero length
		for (int i = 0; i < timeStringVector.size(); i++) {
			TimePeriod period = (TimePeriod) timeStringVector.elementAt(i);
			if (period.getHours() == 0.0)
				times = times + ">" + i;
		}

		String extendedNoteString = null;
		boolean noteChanged = false;
		String noteString = note.toString();
		// With a FurtherNote link the full note read through TimeTracking is compared; otherwise
		// the Note field, where an empty new note against an empty stored value doesn't count as a
		// change.
		if (doc.documentLinkValue("FurtherNote") != null) { // extended schema
			String oldNote = new TimeTracking(doc).getNote();
			if (!noteString.equals(oldNote))
				noteChanged = true;
		} else {
			if (!noteString.equals(doc.stringValue("Note"))
					&& (!noteString.equals("") || !doc.getValue("Note")
							.isNull()))
				noteChanged = true;
		}

		String extendedInternalNoteString = null;
		boolean internalNoteChanged = false;
		String internalNoteString = internalNote.toString();
		if (doc.documentLinkValue("FurtherInternalNote") != null) { // extended
																	// schema
			String oldInternalNote = new TimeTracking(doc)
					.getInternalNote();
			if (!internalNoteString.equals(oldInternalNote))
				internalNoteChanged = true;
		} else {
			if (!internalNoteString.equals(doc
					.stringValue("InternalNote"))
					&& (!internalNoteString.equals("") || !doc.getValue(
							"InternalNote").isNull()))
				internalNoteChanged = true;
		}

		// A note longer than the field size (the Note field's Size property, 50 by default) is
		// split: the first size characters stay in Note and the rest goes into an ExtendedNote
		// after the save. Example: a 70-character note with size 50 leaves 20 characters for the
		// extended note.
		if (noteChanged) {
			changes = true;
			int size = 50;
			if (doc.getProperty("Note", "Size") != null)
				size = doc.getProperty("Note", "Size").intValue();
			if (noteString.length() > size) {
				String notePart = noteString.substring(0, size);
				extendedNoteString = noteString.substring(size);
				doc.setValue("Note", notePart);
			} else
				doc.setValue("Note", noteString);
		}

		if (internalNoteChanged) {
			changes = true;
			int size = 50;
			if (doc.getProperty("InternalNote", "Size") != null)
				size = doc.getProperty("InternalNote", "Size")
						.intValue();
			if (internalNoteString.length() > size) {
				String internalNotePart = internalNoteString.substring(0, size);
				extendedInternalNoteString = internalNoteString.substring(size);
				doc.setValue("InternalNote", internalNotePart);
			} else
				doc.setValue("InternalNote", internalNoteString);
		}

		// Both sides are rounded with Value.round to 5 places, so tiny floating-point differences
		// don't count as a change.
		if (Value.round(time.getTimeInHours() + totalUnfixed, 5) != Value.round(doc.doubleValue("Time"), 5)
			|| doc.getValue("Time").isNull()) {
			doc.setValue("Time", Value.round(time.getTimeInHours() + totalUnfixed, 5));
			changes = true;
		}

		if (!times.equals(doc.stringValue("Times"))) {
			doc.setValue("Times", times);
			changes = true;
		}

		// State and TimeToCompletion are written when their text differs from the stored one, and
		// cleared when they are unset here but set in the document.
		if (state != null && !state.isNull()) {
			if (!state.stringValue().equals(doc.stringValue("State"))) {
				doc.setValue("State", state);
				changes = true;
			}
		} else if (!doc.getValue("State").isNull()) {
			doc.setValue("State", state);
			changes = true;
		}

		Value completion = (Value) this.completion.get(doc
				.stringValue("Job"));
		if (completion != null && !completion.isNull()) {
			if (!completion.stringValue().equals(
					doc.stringValue("TimeToCompletion"))) {
				doc.setValue("TimeToCompletion", completion);
				changes = true;
			}
		} else if (!doc.getValue("TimeToCompletion").isNull()) {
			doc.setValue("TimeToCompletion", completion);
			changes = true;
		}

		// AssessableTime is stored as the total, a colon, then the per-period entries, and the
		// document is touched only when that text changes. Example: periods with 2 and 1.5 and one
		// without give the total 3.5, then ':', then three entries with the middle one empty.
		if (!assessableTime.isNull()) {
			String temp = assessableTime.stringValue();
			temp += ":";
			temp += assessablePeriods.toString();
			if (!temp.equals(doc.stringValue("AssessableTime"))) {
				doc.setValue("AssessableTime", temp);
				changes = true;
			}
		} else if (!doc.getValue("AssessableTime").isNull()) {
			doc.setValue("AssessableTime", (String) null);
			changes = true;
		}

		// NormalizedTime uses the same format, but only when the config normalizes times;
		// otherwise any stored value is cleared.
		if (base.getConfig().getNormalizeTimes()) {
			if (!normalizedTime.isNull()) {
				String temp = normalizedTime.stringValue();
				temp += ":";
				temp += normalizedPeriods.toString();
				if (!temp.equals(doc.stringValue("NormalizedTime"))) {
					doc.setValue("NormalizedTime", temp);
					changes = true;
				}
			} else if (!doc.getValue("NormalizedTime").isNull()) {
				doc.setValue("NormalizedTime", (String) null);
				changes = true;
			}
		} else if (!doc.getValue("NormalizedTime").isNull()) {
			doc.setValue("NormalizedTime", (String) null);
			changes = true;
		}

		// Access rights are set on every call, but the document is saved only when something
		// changed.
		setAccessRights(doc);

		if (changes) {
			doc.save(true);
			// The extended note is written after the save so it can link to the saved document; if
			// the note changed and now fits the field, an existing extended note is deleted, and
			// an access error there becomes an ApplicationException.
			if (extendedNoteString != null) {
				ExtendedNote.createNote(
						application,
						new DocumentLink(doc),
						doc.documentLinkValue("FurtherNote"),
						extendedNoteString, "ExtendedNote", "FurtherNote");
			} else {
				if (noteChanged) {
					DocumentLink extendedNote = doc
							.documentLinkValue("FurtherNote");
					if (extendedNote != null) {
						extendedNote.setAccessControl(false);
						try {
							application.getDocument(extendedNote).delete(true,
									true);
						} catch (AccessException ex) {
							throw new ApplicationException(ex);
						}
					}
				}
			}
			if (extendedInternalNoteString != null) {
				ExtendedNote.createNote(
						application,
						new DocumentLink(doc),
						doc.documentLinkValue("FurtherInternalNote"),
						extendedInternalNoteString, "ExtendedInternalNote",
						"FurtherInternalNote");
			} else {
				if (internalNoteChanged) {
					DocumentLink extendedInternalNote = doc
							.documentLinkValue("FurtherInternalNote");
					if (extendedInternalNote != null) {
						extendedInternalNote.setAccessControl(false);
						try {
							application.getDocument(extendedInternalNote)
									.delete(true, true);
						} catch (AccessException ex) {
							throw new ApplicationException(ex);
						}
					}
				}
			}
		}

		// Additional Information
		boolean saveAdditional = false;
		// Additional information is kept only if one of the configured extra fields (customer,
		// occupation, location) has a non-null value in some written period; otherwise the
		// document is removed.
		if (base.getConfig().getExtraCustomer()) {
			for (int i = 0; i < customers.size(); i++) {
				if (!customers.get(i).isNull()) {
					saveAdditional = true;
					break;
				}
			}
		}
		if (base.getConfig().getExtraOccupation()) {
			for (int i = 0; i < occupations.size(); i++) {
				if (!occupations.get(i).isNull()) {
					saveAdditional = true;
					break;
				}
			}
		}
		if (base.getConfig().getExtraLocation()) {
			for (int i = 0; i < locations.size(); i++) {
				if (!locations.get(i).isNull()) {
					saveAdditional = true;
					break;
				}
			}
		}

		// All three collections are written together, including those whose option is off.
		if (saveAdditional) {
			Document additional = doc.getAdditionalInformation(true);
			additional.setValue("Collection01", customers);
			additional.setValue("Collection02", occupations);
			additional.setValue("Collection03", locations);
			setAccessRights(additional);
			additional.save(true);
		} else
			removeAdditional(doc);

		if (changes) {
			// update lastTimeTracking in job
			application.getCurrentDatastore().activateActions(false);
			try {
				Document jobDocument = base.getJobInternal(base
						.getJobIndexInternal(job));
				jobDocument.reload();
				DateTime now = application.now();
				DateTime lastTimeTracking = jobDocument
						.dateTimeValue("LastTimeTracking");
				if (lastTimeTracking == null
						|| now.compareTo(lastTimeTracking) > 0) {
					jobDocument.setValue("LastTimeTracking", now);
				}
				Job.updateWorkflowInformation(jobDocument);
			} catch (DatastoreException ex) {
				application.getCurrentDatastore().activateActions(true);
				throw ex;
			} catch (ApplicationException ex) {
				application.getCurrentDatastore().activateActions(true);
				throw ex;
			} catch (Exception ex) {
				application.getCurrentDatastore().activateActions(true);
				throw new ApplicationException(ex);
			}
			application.getCurrentDatastore().activateActions(true);
		}

	}

	private void savePresence(Vector periods) throws DatastoreException,
			ApplicationException {
		// Writes the WorkingTime document of this employee, day and presence; unlike saveJob there
		// is no change tracking, so each call that doesn't delete saves the document.
		if (periods.size() == 0)
			return;
		String presence = ((DependentTimePeriod) periods.elementAt(0))
				.getName();
		Query q = new Query();
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		q.setAccessControl(false);
		q.setDocumentType("WorkingTime");
		q.add(Query.exp("Employee", "=", new Value(new DocumentLink(employee))));
		q.add(Query.exp("Presence", "=", new Value(presence)));
		q.add(Query.exp("Date", "=", new Value(day)));
		CollectionDocument matches = application.performQuery(q);
		Document doc = null;
		if (matches.getDocumentCount() != 0)
			doc = matches.getDocument(0);
		else {
			// new one
			doc = application.createDocument("WorkingTime");
			doc.setValue("Date", day);
			doc.setValue("Employee", new DocumentLink(employee));
			doc.setValue("Presence", new Value(presence));
		}

		TimePeriods time = new TimePeriods();
		Vector unfixed = new Vector();
		double totalUnfixed = 0.0;
		ItemString note = new ItemString("\n");
		ItemString internalNote = new ItemString("\n");
		String unfixedNote = "";
		String unfixedInternalNote = "";
		byte mode = 0;
		for (int i = 0; i < periods.size(); i++) {
			DependentTimePeriod period = (DependentTimePeriod) periods
					.elementAt(i);
			// The first period with a nonzero mode decides the mode and ends the loop; periods
			// after it are not read, and in modes 1 and 2 the Duration comes from the estimate
			// rather than from the periods.
			if (period.getMode() != 0) {
				mode = period.getMode();
				break;
			} else if (period.isHoursOnly()) {
				totalUnfixed += period.getHours();
				unfixed.add(new Double(period.getHours()));
				if (period.getNote() != null)
					unfixedNote = unfixedNote + period.getNote();
				if (period.getInternalNote() != null)
					unfixedInternalNote = unfixedInternalNote
							+ period.getInternalNote();
			} else {
				if (period.getHours() != 0.0 || period.isOpen()) {
					// Unlike saveJob, presence periods aren't checked for being covered already,
					// so every nonzero or running period is written.
					time.add(new TimePeriod(period));
					String notePeriod = period.getNote();
					if (notePeriod == null)
						notePeriod = "";
					notePeriod = StringUtils.change("\\", "\\\\", notePeriod);
					notePeriod = StringUtils.change("\n", "\\n", notePeriod);
					note.add(notePeriod);
					String internalNotePeriod = period.getInternalNote();
					if (internalNotePeriod == null)
						internalNotePeriod = "";
					internalNotePeriod = StringUtils.change("\\", "\\\\",
							internalNotePeriod);
					internalNotePeriod = StringUtils.change("\n", "\\n",
							internalNotePeriod);
					internalNote.add(internalNotePeriod);
				}
			}
		}

		unfixedNote = StringUtils.change("\\", "\\\\", unfixedNote);
		unfixedNote = StringUtils.change("\n", "\\n", unfixedNote);
		note.add(unfixedNote);
		unfixedInternalNote = StringUtils.change("\\", "\\\\",
				unfixedInternalNote);
		unfixedInternalNote = StringUtils.change("\n", "\\n",
				unfixedInternalNote);
		internalNote.add(unfixedInternalNote);

		// The document is deleted only with no times, no unfixed hours, mode 0 and a nonzero
		// doc.getState().
		if (time.periodCount() == 0 && totalUnfixed == 0.0
				&& mode == 0 && doc.getState() != 0) {
			// no times and no special mode, so remove whole doc
			try {
				doc.delete(true, true);
			} catch (AccessException ex) {
			}
			return;
		}

		// Mode 0 stores the summed hours as Duration; unlike saveJob, each unfixed amount is
		// listed separately after the TimePeriods text, joined with ';', followed by '>i' markers
		// for zero-hour periods.
		if (mode == 0) {
			String times = time.toString();
			for (int i = 0; i < unfixed.size(); i++) {
				if (times.length() > 0)
					times = times + ";";
				times = times + ((Double) unfixed.elementAt(i)).toString();
			}
			// Mark periods of zero length
			for (int i = 0; i < time.periodCount(); i++) {
				TimePeriod period = time.getPeriod(i);
				if (period.getHours() == 0.0)
					times = times + ">" + i;
			}

			doc.setValue("Duration", time.getTimeInHours() + totalUnfixed);
			doc.setValue("Times", times);
			doc.setValue("Mode", 0);
		} else if (mode == 1) {
			doc.setValue("Mode", mode);
			if (new Employee(base.getEmployee()).getCalendar().isWorkingDay(
					day) == 1)
				doc.setValue("Duration", new Employee(base.getEmployee())
						.getEstimatedWorkingTime(day));
			else
				doc.setValue("Duration", new Employee(base.getEmployee())
						.getEstimatedWorkingTime(day) / 2.0);
		} else {
			doc.setValue("Mode", 2);
			doc.setValue("Duration", new Employee(base.getEmployee())
					.getEstimatedWorkingTime(day));
		}

		// Note handling matches saveJob, including the split into Note and an ExtendedNote beyond
		// the field size.
		String extendedNoteString = null;
		boolean noteChanged = false;
		String noteString = note.toString();
		if (doc.documentLinkValue("FurtherNote") != null) { // extended schema
			String oldNote = new WorkingTime(doc).getNote();
			if (!noteString.equals(oldNote))
				noteChanged = true;
		} else {
			if (!noteString.equals(doc.stringValue("Note"))
					&& (!noteString.equals("") || !doc.getValue("Note")
							.isNull()))
				noteChanged = true;
		}

		String extendedInternalNoteString = null;
		boolean internalNoteChanged = false;
		String internalNoteString = internalNote.toString();
		if (doc.documentLinkValue("FurtherInternalNote") != null) { // extended
																	// schema
			String oldInternalNote = new WorkingTime(doc)
					.getInternalNote();
			if (!internalNoteString.equals(oldInternalNote))
				internalNoteChanged = true;
		} else {
			if (!internalNoteString.equals(doc
					.stringValue("InternalNote"))
					&& (!internalNoteString.equals("") || !doc.getValue(
							"InternalNote").isNull()))
				internalNoteChanged = true;
		}

		if (noteChanged) {
			int size = 50;
			if (doc.getProperty("Note", "Size") != null)
				size = doc.getProperty("Note", "Size").intValue();
			if (noteString.length() > size) {
				String notePart = noteString.substring(0, size);
				extendedNoteString = noteString.substring(size);
				doc.setValue("Note", notePart);
			} else
				doc.setValue("Note", noteString);
		}

		if (internalNoteChanged) {
			int size = 50;
			if (doc.getProperty("InternalNote", "Size") != null)
				size = doc.getProperty("InternalNote", "Size")
						.intValue();
			if (internalNoteString.length() > size) {
				String internalNotePart = internalNoteString.substring(0, size);
				extendedInternalNoteString = internalNoteString.substring(size);
				doc.setValue("InternalNote", internalNotePart);
			} else
				doc.setValue("InternalNote", internalNoteString);
		}

		setAccessRights(doc);
		doc.save(true);
		if (extendedNoteString != null) {
			ExtendedNote.createNote(application, new DocumentLink(doc), doc
					.documentLinkValue("FurtherNote"), extendedNoteString,
					"ExtendedNote", "FurtherNote");
		} else {
			if (noteChanged) {
				DocumentLink extendedNote = doc
						.documentLinkValue("FurtherNote");
				if (extendedNote != null) {
					extendedNote.setAccessControl(false);
					try {
						application.getDocument(extendedNote).delete(true, true);
					} catch (AccessException ex) {
						throw new ApplicationException(ex);
					}
				}
			}
		}
		if (extendedInternalNoteString != null) {
			ExtendedNote.createNote(application, new DocumentLink(doc), doc
					.documentLinkValue("FurtherInternalNote"),
					extendedInternalNoteString, "ExtendedInternalNote",
					"FurtherInternalNote");
		} else {
			if (internalNoteChanged) {
				DocumentLink extendedInternalNote = doc
						.documentLinkValue("FurtherInternalNote");
				if (extendedInternalNote != null) {
					extendedInternalNote.setAccessControl(false);
					try {
						application.getDocument(extendedInternalNote).delete(true, true);
					} catch (AccessException ex) {
						throw new ApplicationException(ex);
					}
				}
			}
		}
	}

	/**
	 * Adds the running periods that load() queued, once all closed periods are in the tables.
	 */
	public void setupComplete() {
		open();
	}

	public TimePeriods getTimePeriodsFor(TTType type, String name) {
		// Fixed periods of one type and name taken from getTimes(), as new TimePeriods; hours-only
		// entries are skipped.
		TimePeriods periods = new TimePeriods();
		Hashtable all = getTimes();
		Hashtable typeTable = (Hashtable) all.get(type);
		if (typeTable != null) {
			Vector items = (Vector) typeTable.get(name);
			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
					DependentTimePeriod tmp = (DependentTimePeriod) items.get(i);
					if (!tmp.isHoursOnly()) {
						TimePeriod period = (TimePeriod) items.get(i);
						periods.add(new TimePeriod(period));
					}
				}
			}
		}
		return periods;
	}

	/**
	 * Sums the unfixed time of a day.
	 * 
	 * @param type
	 *            the period type of the unfixed time.
	 * @param name
	 *            the period name of the unfixed time.
	 */
	public double getUnfixedTime(TTType type, String name) {
		double time = 0.0;
		// Only unfixedPeriods is summed; hours-only entries held in the tables are not read here.
		for (int i = 0; i < unfixedPeriods.size(); i++) {
			DependentTimePeriod period = (DependentTimePeriod) unfixedPeriods
					.get(i);
			if (period.getType() == type) {
				if (period.getName().equals(name))
					time = time + period.getHours();
			}
		}
		return time;
	}

	/**
	 * Sums the unfixed time of a day.
	 * 
	 * @param type
	 *            the period type of the unfixed time.
	 */
	public double getUnfixedTime(TTType type) {
		double time = 0.0;
		for (int i = 0; i < unfixedPeriods.size(); i++) {
			DependentTimePeriod period = (DependentTimePeriod) unfixedPeriods
					.get(i);
			if (period.getType() == type) {
				time = time + period.getHours();
			}
		}
		return time;
	}
	
	/**
	 * Groups all periods of all tables by type and name.
	 */
	public Hashtable getTimes() {

		// Create list
		List allPeriods = getPeriods(false, true, true);

		// Each type maps to a Hashtable from name to a Vector of periods, unfixed ones first, then
		// fixed ones in getPeriods order.
		Hashtable result = new Hashtable();
		for (int i = 0; i < allPeriods.size(); i++) {
			DependentTimePeriod period = (DependentTimePeriod) allPeriods
					.get(i);
			Hashtable names = (Hashtable) result.get(period.getType());
			if (names == null) {
				names = new Hashtable();
				result.put(period.getType(), names);
			}

			Vector items = (Vector) names.get(period.getName());
			if (items == null) {
				items = new Vector();
				names.put(period.getName(), items);
			}

			items.addElement(period);
		}

		return result;
	}

	/**
	 * Returns the latest of the first times of all tables.
	 */
	public DateTime getFirstTime(TTType type, String name) {
		DateTime latest = null;
		Iterator i = tables.getAll().iterator();
		while (i.hasNext()) {
			Table table = (Table) i.next();
			DateTime actualLates = table.getFirst();
			if (latest == null) {
				latest = actualLates;
				continue;
			}
			// A table's value replaces the current one when compare returns -1, which keeps the
			// latest first time.
			if (latest.compare(actualLates) == -1)
				latest = actualLates;
		}

		if (latest == null)
			return latest;
		return new DateTime(latest);
	}

	/**
	 * Returns the latest of the latest times of all tables.
	 */
	public DateTime getStartTime(TTType type, String name) {
		DateTime latest = null;
		Iterator i = tables.getAll().iterator();
		while (i.hasNext()) {
			Table table = (Table) i.next();
			DateTime actualLates = table.getLatest();
			// Tables without a latest time are skipped.
			if (actualLates == null)
				continue;
			if (latest == null) {
				latest = actualLates;
				continue;
			}
			if (latest.compare(actualLates) == -1)
				latest = actualLates;
		}

		if (latest == null)
			return latest;
		return new DateTime(latest);
	}

	/**
	 * Returns the earliest of the latest times of all tables.
	 */
	public DateTime getLastTime(TTType type, String name) {
		DateTime latest = null;
		Iterator i = tables.getAll().iterator();
		while (i.hasNext()) {
			Table table = (Table) i.next();
			DateTime actualLates = table.getLatest();
			if (latest == null) {
				latest = actualLates;
				continue;
			}
			// Here compare returning 1 replaces the current value, so the earliest of the latest
			// times wins.
			if (latest.compare(actualLates) == 1)
				latest = actualLates;
		}

		if (latest == null)
			return latest;
		return new DateTime(latest);
	}

	/**
	 * Returns the number of table of this day.
	 */
	public int tableCount(boolean onlyVisible) {
		int tableCount = 0;
		Iterator i = tables.getAll().iterator();
		while (i.hasNext()) {
			Table table = (Table) i.next();
			if (onlyVisible
					&& !base.getModel().getIsTableVisible(table.getName()))
				continue;
			tableCount++;
		}
		return tableCount;
	}

	/**
	 * Returns the names of all tables.
	 */
	public Vector tableNames(boolean onlyVisible) {
		Vector names = new Vector();
		Iterator i = tables.getAll().iterator();
		while (i.hasNext()) {
			Table table = (Table) i.next();
			if (onlyVisible
					&& !base.getModel().getIsTableVisible(table.getName()))
				continue;
			names.addElement(table.getName());
		}
		return names;
	}

	/**
	 * Returns whether or not any period is running.
	 */
	public boolean isRunning() {
		// Only visible tables are checked.
		Vector tables = tableNames(true);
		for (int i = 0; i < tables.size(); i++) {
			String table = (String) tables.get(i);
			if (getOpenPeriod(table) != null)
				return true;
		}
		return false;
	}

	/**
	 * Returns whether or not a period of the given type and name is running.
	 */
	public boolean isRunning(TTType type, String name) {
		// Only the tables this type and name are stored in are checked, and the running period
		// must match both.
		List tables = base.getModel().findTables(type, name);
		for (int i = 0; i < tables.size(); i++) {
			String table = (String) tables.get(i);
			DependentTimePeriod actualPeriod = getOpenPeriod(table);
			if (actualPeriod != null) {
				if (actualPeriod.getType() == type
						&& actualPeriod.getName().equals(name))
					return true;
			}
		}
		return false;
	}

	public void stop(TTType type, String name, DateTime time) {
		// For each table of the type and name, a matching running period is closed at time; when
		// the table has nothing running, its last entry of that type and name before time is made
		// to end at time. A running period of another type is left alone, and both cases are added
		// with allowEmpty set.
		time = new DateTime(time);
		List tableTemplates = base.getModel().findTables(type, name);
		for (int i = 0; i < tableTemplates.size(); i++) {
			String tableName = (String) tableTemplates.get(i);
			DependentTimePeriod actualPeriod = getOpenPeriod(tableName);
			if (actualPeriod != null) {
				if (actualPeriod.getType() == type
						&& actualPeriod.getName().equals(name)) {
					DependentTimePeriod temp = new DependentTimePeriod(
							actualPeriod);
					temp.close(time);
					addEntry(temp, false, false, true, false);
				}
			} else {
				Table table = (Table) tables.get(tableName);
				actualPeriod = table.getLastEntryOfTypeBefore(type, name, time);
				if (actualPeriod != null) {
					actualPeriod = new DependentTimePeriod(actualPeriod);
					actualPeriod.setEnd(time);
					addEntry(actualPeriod, false, false, true, false);
				}
			}
		}
	}

	/**
	 * Returns the number of periods. If <code>visible</code> only the periods
	 * of visible tables are counted. If <code>fixed</code>, the fixed periods
	 * are counted, split periods twice. If <code>unfixed</code>, the unfixed
	 * periods are counted.
	 */
	public int periodCount(boolean visible, int splitMode, boolean fixed,
			boolean unfixed) {
		// Counts the elements getPeriod walks through with the same arguments: a running fixed
		// period once, a closed one twice when its table splits and once otherwise, plus every
		// unfixed period. Example: one splitting table with a closed and a running period and two
		// unfixed periods give 2 + 1 + 2 = 5.
		int periodCount = 0;
		Iterator t = tables.getAll().iterator();
		while (t.hasNext()) {
			Table table = (Table) t.next();
			String tableName = table.getName();
			boolean splitStartEnd = getSplitMode(tableName, splitMode);

			boolean isVisible = base.getModel().getIsTableVisible(tableName);
			if (visible && !isVisible)
				continue;
			if (!fixed)
				continue;

			for (int i = 0; i < table.size(); i++) {
				DependentTimePeriod period = table.get(i);
				if (period.isOpen())
					periodCount++;
				else if (splitStartEnd)
					periodCount = periodCount + 2;
				else
					periodCount++;
			}
		}
		if (unfixed)
			periodCount = periodCount + unfixedPeriods.size();

		return periodCount;
	}

	/**
	 * Updates an existing period of a given index.
	 */
	public void updatePeriod(int index, boolean visible, String note,
			String internalNote, TimePeriod newPeriod, Double time,
			Value assessableTime, Value normalizedTime,
			DocumentLink customer, DocumentLink occupation, String location) {
		// 1. update the period
		// 2. delete it and re-add it

		DependentTimePeriod period = getPeriod(index, visible, -2, true, true); // fetch
																				// current
																				// value
		if (base.isModifyAble(period) == 0) {

			// With overlapping allowed, the old period is removed and the new range is freed in
			// its tables by giving the period the new times just for freeAffected; the old times
			// are then restored so the checks below can compare old and new. Without overlapping
			// only its own old time is freed.
			if (base.getConfig().getOverlapping()) {
				remove(period);
				// Free the new time range, then restore the old times
				DateTime start = period.getStart();
				DateTime end = period.getEnd();
				period.setStart(newPeriod.getStart());
				period.setEnd(newPeriod.getEnd());
				Set overwritten = freeAffected(period, period, true);
				period.setStart(start);
				period.setEnd(end);
				if (base.getConfig().getWarnOnOverwrite()
						&& overwritten.size() > 0)
					logOverwrites(overwritten);
			} else
				freeAffected(period, period, false);

			period.setNote(note);
			period.setInternalNote(internalNote);
			// If the period had an assessable value and the caller passes a Value without text
			// while the fixed times change, the assessable time follows the new length; otherwise
			// the caller's value is taken, and the normalized time below follows the same rule.
			// Example: 2 h changed to 3 h with an empty Value passed gives 3.
			if (period.getAssessableTime() != null) {
				if (assessableTime != null
						&& assessableTime.stringValue() == null
						&& !period.isHoursOnly()
						&& (period.getStart().compare(newPeriod.getStart()) != 0 || period
								.getEnd().compare(newPeriod.getEnd()) != 0))
					period.setAssessableTime(new Value(newPeriod.getHours()));
				else
					period.setAssessableTime(assessableTime);
			} else {
				period.setAssessableTime(assessableTime);
			}
			if (period.getNormalizedTime() != null) {
				if (normalizedTime != null
						&& normalizedTime.stringValue() == null
						&& !period.isHoursOnly()
						&& (period.getStart().compare(newPeriod.getStart()) != 0 || period
								.getEnd().compare(newPeriod.getEnd()) != 0))
					period.setNormalizedTime(new Value(newPeriod.getHours()));
				else
					period.setNormalizedTime(normalizedTime);
			} else {
				period.setNormalizedTime(normalizedTime);
			}

			// Hours-only periods take the new hours, running ones only the new start, closed ones
			// both ends.
			if (period.isHoursOnly())
				period.setTimeInHours(time);
			else if (period.isOpen()) {
				period.setStart(newPeriod.getStart());
			} else
				period.set(newPeriod.getStart(), newPeriod.getEnd());

			period.setCustomer(customer);
			period.setOccupation(occupation);
			period.setLocation(location);

			// getPeriod returned a copy, so nothing stored changed before this re-add, which runs
			// with the normal restrictions.
			addEntry(period, false, false, false, false);
		}
	}

	/*
	 * Re-adds an already modified period.
	 */
	public void updatePeriod(DependentTimePeriod period) {
		// Re-adds a period the caller already changed, freeing its time first as the indexed
		// variant does.
		if (base.isModifyAble(period) == 0) {
			if (base.getConfig().getOverlapping()) {
				remove(period);
				freeAffected(period, period, true);
			} else
				freeAffected(period, period, false);
			addEntry(period, false, false, false, false);
		}
	}

	private boolean getSplitMode(String tableName, int splitMode) {
		boolean splitStartEnd = false;
		int tableSplitMode = 0;
		// The table's SplitTimes attribute, read as an int, can override the caller's preference
		// and counts as 0 when missing.
		String splitAttribute = base.getModel().getTableAttribute(tableName,
				"SplitTimes");
		if (splitAttribute != null)
			tableSplitMode = new Value(splitAttribute).intValue();

		// -2 never splits; FORCE_TIMES_COMBINED splits only for tables forcing split;
		// PREFER_TIMES_SPLIT splits unless the table forces combined; FORCE_TIMES_SPLIT always
		// splits; PREFER_TIMES_COMBINED and other values split unless the table prefers or forces
		// combined, so a missing attribute with caller mode 0 never splits. Example:
		// PREFER_TIMES_SPLIT with SplitTimes -1 gives no split.
		switch (splitMode) {
		case -2:
			splitStartEnd = false;
			break;
		case FORCE_TIMES_COMBINED:
			splitStartEnd = false;
			if (tableSplitMode == FORCE_TIMES_SPLIT)
				splitStartEnd = true;
			break;
		case PREFER_TIMES_SPLIT:
			splitStartEnd = true;
			if (tableSplitMode == FORCE_TIMES_COMBINED)
				splitStartEnd = false;
			break;
		case FORCE_TIMES_SPLIT:
			splitStartEnd = true;
			break;
		default:
			splitStartEnd = true;
			if (tableSplitMode == FORCE_TIMES_COMBINED
					|| tableSplitMode == PREFER_TIMES_COMBINED)
				splitStartEnd = false;
		}
		return splitStartEnd;
	}

	/**
	 * Returns a copy of the period with the given index. Unfixed periods come
	 * first, followed by the fixed periods of all tables in time order, where
	 * <code>splitMode</code> decides whether start and end of a fixed period
	 * count separately. If <code>onlyVisible</code> only visible tables are
	 * taken into account.
	 */
	public DependentTimePeriod getPeriod(int index, boolean onlyVisible,
			int splitMode, boolean fixed, boolean unfixed) {

		if (!fixed && !unfixed)
			return null;

		int actualIndex = 0;

		// Indexes 0 to unfixedPeriods.size() - 1 address unfixed periods; fixed periods continue
		// from there.
		if (unfixed) {
			if (index < unfixedPeriods.size())
				// Return a copy so that callers can't change the stored period
				return new DependentTimePeriod((DependentTimePeriod) unfixedPeriods.get(index));

			if (!fixed)
				return null;
			actualIndex = unfixedPeriods.size();
		}

		// Create map from TableName -> Int (actual index to look at)
		Hashtable indexMap = new Hashtable();
		// Every considered table starts at position 0; indexMap also decides which tables the
		// merge looks at.
		Iterator i = tables.getAll().iterator();
		while (i.hasNext()) {
			Table table = (Table) i.next();
			String tableName = table.getName();
			if (onlyVisible
					&& !base.getModel().getIsTableVisible(tableName))
				continue;
			indexMap.put(tableName, new Integer(0));
		}

		// Create map from Tablename -> Vector<DependentTimePeriod>
		// Which is the list of periods this table has
		Hashtable splitted = new Hashtable();
		Iterator t = tables.getAll().iterator();
		while (t.hasNext()) {
			Table table = (Table) t.next();
			String tableName = table.getName();
			boolean splitStartEnd = getSplitMode(tableName, splitMode);

			Table original = (Table) tables.get(tableName);
			// Split periods into start and end if required
			Vector copy = new Vector();
			for (int originalIndex = 0; originalIndex < original.size(); originalIndex++) {
				DependentTimePeriod period = original.get(originalIndex);
				// Running periods stay whole and are marked with time mode 2; with splitting, a
				// closed period becomes a zero-length start marker (mode 2) and an end marker at
				// its end (mode 1), so both ends get their own index.
				if (period.isOpen()) {
					period = new DependentTimePeriod(period);
					period.setTimeMode((byte) 2);
					copy.addElement(period);
				} else if (splitStartEnd) {
					DependentTimePeriod startPeriod = new DependentTimePeriod(
							period);
					startPeriod.setEnd(startPeriod.getStart());
					startPeriod.setTimeMode((byte) 2);
					copy.addElement(startPeriod);

					DependentTimePeriod endPeriod = new DependentTimePeriod(
							period);
					endPeriod.setStart(endPeriod.getEnd());
					endPeriod.setTimeMode((byte) 1);
					copy.addElement(endPeriod);
				} else
					copy.addElement(period);
			}
			splitted.put(tableName, copy);
		}

		// Find DependentTimePeriod at position idx
		DependentTimePeriod period = getEarliest(indexMap, splitted);
		boolean searchEqual = true;
		while (actualIndex < index) {
			if (!searchEqual) {
				// If we search between the table times
				// just continue with the earliest from here
				period = getEarliest(indexMap, splitted);
				searchEqual = !searchEqual;
				actualIndex++;
				continue;
			}

			// Create map between DependentTimePeriod->Priority
			Hashtable priorityMap = new Hashtable();
			// Now search for all tables which have a period equal to the
			// period we currently search for
			Iterator indexedTables = indexMap.keySet().iterator();
			while (indexedTables.hasNext()) {
				String tableName = (String) indexedTables.next();
				Vector table = (Vector) splitted.get(tableName);
				int localIndex = ((Integer) indexMap.get(tableName))
						.intValue();
				if (localIndex >= table.size())
					continue;
				DependentTimePeriod actualPeriod = (DependentTimePeriod) table
						.get(localIndex);
				// Only periods starting at the same time
				if (period == null && actualPeriod == null
						|| period != null
						&& period.getStart().compare(actualPeriod.getStart()) != 0)
					continue;
				// The table's position moves past this element so it isn't taken again.
				indexMap.put(tableName, new Integer(localIndex + 1));

				// Now search Priority
				int priority = 0; // Default priority
				String priorityType = "Priority";
				if (actualPeriod.getTimeMode() == 2)
					priorityType = "PriorityStart";
				if (actualPeriod.getTimeMode() == 1)
					priorityType = "PriorityEnd";
				String priorityString = base.getModel()
						.getTableAttribute(tableName, priorityType);
				if (priorityString != null)
					priority = new Value(priorityString).intValue();
				priorityMap.put(actualPeriod, new Integer(priority));
			}

			// Among equal priorities the first one met in the Hashtable's enumeration is taken.
			while (priorityMap.size() > 0 && actualIndex < index) {
				// Find period with highest priority
				Enumeration periods = priorityMap.keys();
				DependentTimePeriod localPeriod = null;
				int localPriority = 0;
				while (periods.hasMoreElements()) {
					DependentTimePeriod actualPeriod = (DependentTimePeriod) periods
							.nextElement();
					int actualPriority = ((Integer) priorityMap
							.get(actualPeriod)).intValue();

					if (localPeriod == null) {
						localPeriod = actualPeriod;
						localPriority = actualPriority;
						continue;
					}

					if (localPriority < actualPriority) {
						localPeriod = actualPeriod;
						localPriority = actualPriority;
					}
				}
				period = localPeriod;
				actualIndex++;
				priorityMap.remove(localPeriod);
			}
			searchEqual = !searchEqual;
		}
		// Null when index lies beyond the last element; otherwise a copy is returned.
		if (period == null)
			return null;
		return new DependentTimePeriod(period);
	}

	public List getPeriods(boolean onlyVisible, boolean fixed, boolean unfixed) {
		// Create list of all periods
		List result = new ArrayList();

		// Fixed periods are ordered by a compound key of start, the table's priority for the time
		// mode, type and name; periods with equal keys share one entry, so a period stored in
		// several tables with the same priority appears once.
		SortedMap sorted = new TreeMap();

		// Unfixed periods come first, in their stored order.
		if (unfixed)
			// Include unfixed periods
			result.addAll(unfixedPeriods);

		if (fixed) {
			Iterator i = tables.getAll().iterator();
			while (i.hasNext()) {
				Table table = (Table) i.next();
				String tableName = table.getName();
				if (onlyVisible
						&& !base.getModel().getIsTableVisible(tableName))
					continue;
				for (int p = 0; p < table.size(); p++) {
					DependentTimePeriod period = (DependentTimePeriod) table
							.get(p);
					DateTime start = period.getStartObject();
					Integer priority = base.getModel().getPriorityForTimeMode(
							tableName, period.getTimeMode());
					SimpleCompoundComparable key = new SimpleCompoundComparable(
							start, priority, period.getType(), period.getName());
					sorted.put(key, period);
				}
			}
		}

		result = (List) CollectionUtils.add(result, sorted.values()
				.iterator());

		return result;
	}

	private DependentTimePeriod getEarliest(Hashtable indexMap, Hashtable splitted) {
		// Picks the table head with the earliest start; on equal starts the higher table priority
		// wins and ties keep the earlier pick. Only the chosen table's position is advanced, and
		// null is returned when every table is exhausted.
		DependentTimePeriod period = null;
		DateTime periodStart = null;
		Enumeration tables = indexMap.keys();
		String earliestName = null;
		int priority = -1;
		while (tables.hasMoreElements()) {
			String tableName = (String) tables.nextElement();
			Vector table = (Vector) splitted.get(tableName);
			int index = ((Integer) indexMap.get(tableName)).intValue();
			if (table.size() > index) {
				DependentTimePeriod actual = (DependentTimePeriod) table.get(index);

				int compare = 0;
				// compare returning -1 keeps the current pick, 1 replaces it, and 0 falls to the
				// priority comparison.
				if (period != null)
					compare = periodStart.compare(actual.getStartObject());
				if (period != null && compare == -1)
					;
				else if (period == null || compare == 1) {
					// Set period as new current period
					period = actual;
					periodStart = actual.getStartObject();
					// Remember the table to advance its index
					earliestName = tableName;
					// Set priority of new priority
					String priorityType = "Priority";
					if (actual.getTimeMode() == 2)
						priorityType = "PriorityStart";
					if (actual.getTimeMode() == 1)
						priorityType = "PriorityEnd";
					String priorityString = base.getModel()
							.getTableAttribute(tableName, priorityType);
					if (priorityString != null)
						priority = new Value(priorityString).intValue();
					else
						priority = 0;
				} else {
					String priorityType = "Priority";
					if (actual.getTimeMode() == 2)
						priorityType = "PriorityStart";
					if (actual.getTimeMode() == 1)
						priorityType = "PriorityEnd";
					String priorityString = base.getModel()
							.getTableAttribute(tableName, priorityType);
					int actualPriority = 0;
					if (priorityString != null)
						actualPriority = new Value(priorityString).intValue();
					if (priority < actualPriority) {
						period = actual;
						earliestName = tableName;
						priority = actualPriority;
					}
				}
			}
		}
		if (earliestName != null) {
			int index = ((Integer) indexMap.get(earliestName)).intValue();
			indexMap.put(earliestName, new Integer(index + 1));
		}
		return period;
	}

	/**
	 * Returns the open period or null if there isn't any.
	 */
	public DependentTimePeriod getOpenPeriod(String tableName) {
		Table table = (Table) tables.get(tableName);
		return table.getOpenPeriod();
	}

	/**
	 * Returns the whole stored period that a split start or end period
	 * belongs to, or null if there is none. Periods that are not split are
	 * returned as they are.
	 */
	public DependentTimePeriod getWholePeriod(DependentTimePeriod period) {
		// Just return time if there is no timeMode specified
		if (period.getTimeMode() == 0)
			return period;
		// Unsplit, running and hours-only periods need no lookup.
		if (period.isOpen())
			return period;
		if (period.isHoursOnly())
			return period;

		List tableTemplates = base.getModel().findTables(period.getType(),
				period.getName());
		for (int i = 0; i < tableTemplates.size(); i++) {
			String tableName = (String) tableTemplates.get(i);
			Table table = (Table) tables.get(tableName);
			for (int j = 0; j < table.size(); j++) {
				DependentTimePeriod actual = table.get(j);
				if (actual.getType() == period.getType()
						&& actual.getName().equals(period.getName())
						&& actual.overlaps(period)) {
					// A start marker (mode 2) matches the stored period of the same type and name
					// with the same start; an end marker, whose start getPeriod set to the
					// period's end, matches the stored period ending there. A match is copied, and
					// a running copy is marked with mode 2.
					if (period.getTimeMode() == 2) {
						if (actual.getStart().compare(period.getStart()) == 0) {
							actual = new DependentTimePeriod(actual);
							if (actual.isOpen())
								actual.setTimeMode((byte) 2);
							return actual;
						}
					} else if (actual.getEnd().compare(period.getStart()) == 0) {
						actual = new DependentTimePeriod(actual);
						if (actual.isOpen())
							actual.setTimeMode((byte) 2);
						return actual;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Queues a period to be opened by open().
	 */
	public void open(DependentTimePeriod period) {
		open.addElement(period);
	}

	/**
	 * Opens and adds all queued periods.
	 */
	protected void open() {
		// Each queued period is marked running and added with allowEmpty set; the queue is then
		// replaced by an empty one.
		for (int i = 0; i < open.size(); i++) {
			DependentTimePeriod period = (DependentTimePeriod) open.get(i);
			period.open();
			addEntry(period, false, false, true, false);
		}
		open = new Vector();
	}

	/**
	 * Inserts an entry.
	 * 
	 * @param force
	 *            forces to overwrite automatic entries, too.
	 * @param ignoreRestrictions
	 *            ignores the restrictions
	 * @return 0 on success, otherwise an error code.
	 * @param allowEmpty
	 *            whether or not to allow empty (hours, customer, occupation or
	 *            location) periods to be added.
	 */
	public byte addEntry(DependentTimePeriod period, boolean force,
			boolean ignoreRestrictions, boolean allowEmpty,
			boolean removeRunning) {
		DependentTimePeriod[] addPeriods;
		// copy is what the restriction checks may change, while the original stays the template
		// for every piece so each piece starts from the caller's values.
		DependentTimePeriod copy = new DependentTimePeriod(period);
		TimePeriods periods = null;

		if (period.isHoursOnly()) {
			// An hours-only period is checked and trimmed by base; if no hours are left, code 19
			// is returned. Example: 3 h restricted down to 0 h returns 19 and adds nothing.
			if (ignoreRestrictions)
				return addEntryInternal(copy, ignoreRestrictions,
						removeRunning);

			byte check = base.checkHoursPeriod(copy, this, day);
			if (check != 0)
				return check;

			base.restrictHoursPeriod(copy, this, day);
			if (copy.getHours() <= 0.0)
				return 19;

			return addEntryInternal(copy, ignoreRestrictions, removeRunning);
		} else {
			// A fixed period becomes a set of pieces: the whole period when restrictions are
			// ignored, otherwise what base.restrictPeriod allows.
			if (ignoreRestrictions) {
				periods = new TimePeriods();
				periods.add(new TimePeriod(period));
			} else
				periods = base.restrictPeriod(copy, this);

		}

		// checkAllowOverwrite trims the pieces in place, then each piece is colorized into one or
		// more periods that are added one by one; refusals inside addEntryInternal reach the user
		// as messages, and this path returns 0.
		checkAllowOverwrite(periods, copy, force);
		for (int i = 0; i < periods.periodCount(); i++) {
			TimePeriod timePeriod = periods.getPeriod(i);
			DependentTimePeriod localPeriod = new DependentTimePeriod(period);
			localPeriod.setStart(timePeriod.getStart());
			localPeriod.setEnd(timePeriod.getEnd());
			addPeriods = base.getModel().getColorization().colorize(localPeriod,
					this, allowEmpty);
			for (int j = 0; j < addPeriods.length; j++)
				addEntryInternal(addPeriods[j], ignoreRestrictions,
						removeRunning);
		}
		return 0;
	}

	/**
	 * Adds a period to all its tables, freeing the periods it overlaps unless
	 * overlapping is allowed. Returns 0 or the code why the period can't be
	 * added.
	 */
	private byte addEntryInternal(DependentTimePeriod period,
			boolean ignoreRestrictions, boolean removeOverlappingRunning) {
		// base.isAddAble decides first; a refusal adds an error message naming the period and the
		// reason from TimeTrackerMessages and returns that code.
		if (!ignoreRestrictions) {
			byte isAddable = base.isAddAble(period);
			if (isAddable != 0) {
				LocalizedString reason = TimeTrackerMessages.get(isAddable);
				Application application = base.getApplication();
				base.addMessage(
						day,
						(byte) 2,
						new LocalizedString(
								null,
								application.getCaption("TimeTracker",
										"Unable to add period")
										+ " "
										+ period.getName()
										+ " "
										+ application.getCaption(
												"TimeTracker", "during period")
										+ " "
										+ new TimePeriod(period).toString()
										+ ": "
										+ application
												.getCaption(
														"TimeTracker",
														"Disallowed add for this entry")
										+ (reason != null ? " ("
												+ reason.toString(application)
												+ ")" : "")));
				return isAddable;
			}
		}

		List tableTemplates = base.getModel().findTables(period.getType(),
				period.getName());
		Set overwritten = new HashSet();
		for (int i = 0; i < tableTemplates.size(); i++) {
			String tableName = (String) tableTemplates.get(i);
			Table table = (Table) tables.get(tableName);
			// Hours-only periods are added to each table as they are; unfixedPeriods is updated
			// once below.
			if (period.isHoursOnly())
				table.add(new DependentTimePeriod(period), false);
			else {
				boolean alreadyExists = false;
				// Without overlapping, the periods already in this table during the new one are
				// cleared first: if the only one equals the new period nothing changes, a running
				// one is removed whole, and a closed one has the new period's time freed from it
				// in all of its tables.
				if (!base.getConfig().getOverlapping()) {
					List affected = table.getEntriesDuringPeriod(period,
							removeOverlappingRunning);
					for (int j = 0; j < affected.size(); j++) {
						DependentTimePeriod affectedPeriod = (DependentTimePeriod) affected
								.get(j);
						if (affectedPeriod.equals(period)
								&& affected.size() == 1) {
							// Don't decompose, just go home
							alreadyExists = true;
							break;
						}
						if (affectedPeriod.isOpen()) {
							// A running period is removed instead of being
							// shortened
							Set set = freeAffected(affectedPeriod,
									affectedPeriod, false);
							overwritten.addAll(set);
						} else {
							Set set = freeAffected(affectedPeriod, period, false);
							overwritten.addAll(set);
						}
					}
				}
				// The table receives its own copy and the name is scheduled for saving.
				if (!alreadyExists) {
					base.scheduleForSave(day, period.getType(), period
							.getName());
					tables.get(tableName)
							.add(new DependentTimePeriod(period), false);
				}
			}
		}
		// Hours-only time also goes into unfixedPeriods, merged by uniteWith into the first stored
		// period that accepts it, or else appended as a copy.
		if (period.isHoursOnly()) {
			boolean united = false;
			for (int i = 0; i < unfixedPeriods.size(); i++) {
				DependentTimePeriod local = (DependentTimePeriod) unfixedPeriods.get(i);
				if (local.isUniteAble(period)) {
					united = true;
					local.uniteWith(period);
					break;
				}
			}
			if (!united) {
				unfixedPeriods.addElement(new DependentTimePeriod(period));
			}
			base.scheduleForSave(day, period.getType(), period.getName());
		}
		// Overwrites collected across all tables are reported together when the config asks for
		// warnings.
		if (base.getConfig().getWarnOnOverwrite() && overwritten.size() > 0)
			logOverwrites(overwritten);
		return 0;
	}

	/**
	 * Frees the tables of <code>old</code> from the time of
	 * <code>added</code>.
	 * 
	 * @param old
	 *            decides the tables and, for unfixed time, the period to
	 *            reduce.
	 * @param added
	 *            the time to free.
	 * @param sameCustomer
	 *            passed on when freeing fixed periods.
	 * @return the periods overwritten.
	 */
	private Set freeAffected(DependentTimePeriod old,
			DependentTimePeriod added, boolean sameCustomer) {
		List tableTemplates = base.getModel().findTables(old.getType(),
				old.getName());
		Set result = new HashSet();
		for (int i = 0; i < tableTemplates.size(); i++) {
			String tableName = (String) tableTemplates.get(i);
			Table table = (Table) tables.get(tableName);

			// Per table: hours-only periods are freed by hours, a running added period removes the
			// open one, and a closed one frees its time and collects the periods it overwrote.
			if (old.isHoursOnly())
				table.freeHours(old, added);
			else if (added.isOpen()) {
				table.removeOpen(added);
			} else {
				result.addAll(table.free(added, sameCustomer));
			}
		}
		// For hours-only time the first unfixed period of the same type and name is reduced by the
		// added hours, or removed when they cover it. Example: 3 h stored and 1 h freed leaves 2
		// h, 3 h freed removes it.
		if (old.isHoursOnly()) {
			for (int i = 0; i < unfixedPeriods.size(); i++) {
				DependentTimePeriod unfixedPeriod = (DependentTimePeriod) unfixedPeriods.get(i);
				if (unfixedPeriod.getType() == old.getType()) {
					if (unfixedPeriod.getName().equals(old.getName())) {
						double unfixedPeriodHours = unfixedPeriod.getHours();
						double freeHours = added.getHours();
						if (freeHours >= unfixedPeriodHours)
							unfixedPeriods.remove(i);
						else
							unfixedPeriod.setTimeInHours(unfixedPeriodHours
									- freeHours);
						base.scheduleForSave(day, added.getType(), added
								.getName());
						return result;
					}
				}
			}
			return result;
		} else
			return result;
	}

	/**
	 * Removes an entry.
	 */
	public void remove(int index) {
		// Resolves the index in the same sequence as getPeriod over visible tables, unsplit, with
		// fixed and unfixed periods.
		remove(getPeriod(index, true, -2, true, true));
	}

	/**
	 * Removes a period.
	 */
	private void remove(DependentTimePeriod period) {
		// Nothing happens unless base allows deleting. Normal fixed periods are found and removed
		// in each table; hours-only and mode periods are freed by hours in the tables, and the
		// first unfixed period with the same type and name is dropped entirely.
		if (base.isDeleteAble(period) == 0) {
			List tableTemplates = base.getModel().findTables(
					period.getType(), period.getName());
			for (int i = 0; i < tableTemplates.size(); i++) {
				String tableName = (String) tableTemplates.get(i);
				Table table = (Table) tables.get(tableName);
				if (period.getMode() == 0 && !period.isHoursOnly()) {
					int periodIndex = table.find(period);
					if (periodIndex != -1) {
						table.remove(periodIndex);
						base
								.scheduleForSave(day, period.getType(), period
										.getName());
					}
				} else {
					table.freeHours(period, period);
				}
			}

			if (period.getMode() != 0 || period.isHoursOnly()) {
				for (int i = 0; i < unfixedPeriods.size(); i++) {
					DependentTimePeriod unfixedPeriod = (DependentTimePeriod) unfixedPeriods
							.get(i);
					if (unfixedPeriod.getType() == period.getType()
							&& unfixedPeriod.getName().equals(
									period.getName())) {
						unfixedPeriods.remove(i);
						base.scheduleForSave(day, period.getType(), period
								.getName());
						return;
					}
				}
			}
		}
	}

	/**
	 * Returns whether this day is of the given type; results are cached.
	 */
	public boolean isDayType(DayType dayType) {
		Boolean result = (Boolean) dayTypes.get(dayType);

		if (result == null) {
			boolean b = base.isDayType(day, dayType);
			dayTypes.put(dayType, new Boolean(b));
			return b;
		} else {
			return result.booleanValue();
		}
	}

	/**
	 * Restricts the given periods in place to what may be added: the maximum
	 * time of the tables and, unless overlapping is allowed, the periods that
	 * must not be overwritten.
	 */
	public void checkAllowOverwrite(TimePeriods periods,
			DependentTimePeriod period, boolean force) {
		// We have to limit the times so that we are not over the time limit for
		// this table

		List tableTemplates = base.getModel().findTables(period.getType(),
				period.getName());
		Application application = base.getApplication();
		for (int i = 0; i < tableTemplates.size(); i++) {
			String table = (String) tableTemplates.get(i);
			Table t = (Table) tables.get(table);
			// MaxTime per table: missing or 0 means no limit, -1 means the working time base
			// reports for the day, anything else is hours.
			String maxTime = base.getModel().getTableAttribute(t.getName(),
					"MaxTime");
			if (maxTime == null)
				continue;
			double hours = new Value(maxTime).doubleValue();
			if (hours == 0.0)
				continue; // unlimited available
			if (hours == -1.0)
				// -1 stands for the working time of the day
				hours = base.getWorkingTimeDay(day);

			double actual = t.getTotal();
			// A table already above its limit refuses every piece, each with a message, and ends
			// the whole check, including the overlap step below.
			if (hours < actual) {
				while (periods.periodCount() > 0) {
					TimePeriod restricted = periods.getPeriod(0);
					base
							.addMessage(
									day,
									(byte) 2,
									new LocalizedString(
											null,
											application
													.getCaption("TimeTracker",
															"Unable to add period")
													+ " "
													+ period.getName()
													+ " "
													+ application
															.getCaption(
																	"TimeTracker",
																	"during period")
													+ " "
													+ restricted
													+ ": "
													+ application
															.getCaption(
																	"TimeTracker",
																	"Time Exceeds Allowed Time")));
					periods.remove(0);
				}
				return;
			}
			// If the pieces fit into what is left, this table changes nothing.
			double total = periods.getTimeInHours();
			if (actual + total <= hours)
				continue;
			hours = hours - actual; // this is allowed now

			// Cut the new periods down to the remaining time
			actual = 0.0;
			TimePeriod addPeriod = null;
			int j = 0;
			// Pieces are kept in order while they fit; the first that would exceed the rest is cut
			// at its start plus the remaining allowance times 60, truncated to an int, and the
			// part cut away is reported; pieces after it are dropped without a message. Example:
			// limit 8, table total 6, pieces of 1 h and 2 h: 2 h remain, the 1 h piece fits, the 2
			// h piece is cut to 1 h and 1 h is reported.
			while (j < periods.periodCount()) {
				TimePeriod localPeriod = (TimePeriod) periods.getPeriod(j);
				double local = localPeriod.getHours();
				if (actual + local > hours) {
					addPeriod = new TimePeriod(localPeriod);
					DateTime end = new DateTime(addPeriod.getStart());
					end.add(12, (int) ((hours - actual) * 60.0));
					addPeriod.setEnd(end);
					TimePeriods restricted = localPeriod
							.cutOut(addPeriod);
					for (int x = 0; x < restricted.periodCount(); x++)
						base.addMessage(
										day,
										(byte) 2,
										new LocalizedString(
												null,
												application
														.getCaption("TimeTracker",
																"Unable to add period")
														+ " "
														+ period.getName()
														+ " "
														+ application
																.getCaption(
																		"TimeTracker",
																		"during period")
														+ " "
														+ restricted
																.getPeriod(x)
														+ ": "
														+ application
																.getCaption(
																		"TimeTracker",
																		"Time Exceeds Allowed Time")));
					break;
				}
				actual = actual + local;
				j++;
			}

			while (periods.periodCount() > j)
				periods.remove(j);
			if (addPeriod != null)
				periods.add(addPeriod);
		}

		// Without overlapping, each period already in the tables during the new one is checked:
		// its time is cut out of the pieces when force is set, when it is CUSTOM, when its
		// AutoOverwrite attribute is false, or when base refuses deleting it (first branch) or
		// modifying it (second). Otherwise the pieces keep that time and addEntryInternal frees
		// the old period later.
		if (!base.getConfig().getOverlapping()) {
			for (int i = 0; i < tableTemplates.size(); i++) {
				String tableName = (String) tableTemplates.get(i);
				Table table = (Table) tables.get(tableName);
				List affected = table.getEntriesDuringPeriod(period, false);
				for (int j = 0; j < affected.size(); j++) {
					DependentTimePeriod affectedPeriod = (DependentTimePeriod) affected.get(j);
					Value attribute = base.getAttribute(affectedPeriod, "AutoOverwrite");
					boolean fixed = false;
					if (affectedPeriod.getType() == TTType.CUSTOM)
						fixed = true;
					if (period.isBefore(affectedPeriod.getStart())
							&& period.isAfter(affectedPeriod.getEnd())) {
						if (base.isDeleteAble(affectedPeriod) == 0) {
							if (force)
								periods.free(affectedPeriod);
							else if (fixed || (attribute != null && !attribute.booleanValue()))
								periods.free(affectedPeriod);
						} else {
							periods.free(affectedPeriod);
						}
					} else {
						if (base.isModifyAble(affectedPeriod) == 0) {
							if (force)
								periods.free(affectedPeriod);
							else if (fixed || (attribute != null && !attribute.booleanValue()))
								periods.free(affectedPeriod);
						} else {
							periods.free(affectedPeriod);
						}
					}
				}
			}
		}

	}

	/**
	 * Returns the periods of the given table.
	 */
	public TimePeriods getPeriodsOfTable(String tableName) {
		TimePeriods periods = new TimePeriods();
		Table table = (Table) tables.get(tableName);
		// An unknown table name yields an empty set.
		if (table == null)
			return periods;

		for (int i = 0; i < table.size(); i++) {
			periods.add(new TimePeriod(table.get(i)));
		}
		return periods;
	}

	/**
	 * Returns a debug dump of the contents of this day.
	 */
	public String toString() {
		ItemString str = new ItemString("\n");
		str
				.add("---------------------------------------------------------------------------");
		str.add("DependentTimePeriods:");
		str.add("Day= " + day);
		Iterator i = tables.getAll().iterator();
		while (i.hasNext()) {
			Table table = (Table) i.next();
			String tableName = table.getName();
			table.toString1();
			str.add("Table: " + tableName + "\n" + table.toString());
		}
		str
				.add("---------------------------------------------------------------------------");
		return str.toString();
	}

	public double getTableTotal(String tableName) {
		Table table = (Table) tables.get(tableName);
		// An unknown table name yields 0.
		if (table == null)
			return 0.0;
		return table.getTotal();
	}

	/**
	 * returns the associated instance of TimeTrackerBase.
	 */
	public TimeTrackerBase getBase() {
		return base;
	}

	/**
	 * Returns the total presence time except time for spare time compensation.
	 */
	public double getTotalPresenceTime() {
		double result = getPeriods(TTType.PRESENCE).getTimeInHours()
				+ getUnfixedTime(TTType.PRESENCE);
		String spareTimeCompensation = base.getProjectile()
				.getSpareTimeCompensation();
		// When a spare-time compensation presence is configured, its fixed and unfixed hours are
		// subtracted. Example: 9 h presence including 1 h of compensation gives 8 h.
		if (spareTimeCompensation != null) {
			result -= getPeriods(TTType.PRESENCE, spareTimeCompensation)
					.getTimeInHours();
			result -= getUnfixedTime(TTType.PRESENCE, spareTimeCompensation);
		}
		return result;
	}

	/**
	 * Returns the total project time.
	 */
	public double getTotalProjectTime() {
		return getPeriods(TTType.JOB).getTimeInHours()
				+ getUnfixedTime(TTType.JOB);
	}

	private void logOverwrites(Set overwritten) {
		// Periods are deduplicated by their text, so one freed in several tables is reported once,
		// and the warnings come out sorted by that text.
		Map uniques = new TreeMap();
		Iterator i = overwritten.iterator();
		while (i.hasNext()) {
			TimePeriod timePeriod = (TimePeriod) i.next();
			uniques.put(timePeriod.toString(), timePeriod);
		}
		Application application = base.getApplication();
		for (Iterator valueIterator = uniques.values().iterator(); valueIterator
				.hasNext();) {
			TimePeriod timePeriod = (TimePeriod) valueIterator.next();
			base
					.addMessage(
							day,
							(byte) 1,
							new LocalizedString("TimeTracker",
									"Warning, time period $0 was overwritten",
									timePeriod.toString()));
		}
	}
}
