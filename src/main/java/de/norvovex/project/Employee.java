/*
 * Wraps one employee document and derives scheduling and time-account figures from it by querying
 * the datastore for the employee's Job, WorkingTime, TimeTracking, contract and
 * EmployeeTimeAccountChange documents. Capacity methods weigh planned job hours and absences
 * against the hours the branch calendar and the contracts make available; EmployeeCapacity and
 * PeriodCapacityResult load those documents once and then answer repeated questions from memory.
 * The calculate methods walk day by day from the last booking date and return time account change
 * documents, which calculateAndSetTimes saves before it moves the DateEntry fields forward and
 * rebuilds the sums with recalculateTimes. Static helpers keep access groups, the rights user and
 * the project choice lists in step with an employee.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.AccessManagerImpl;
import com.infodesire.v20.access.User;
import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.access.password.PasswordManager;
import com.infodesire.v20.access.persistence.RoleLink;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Fullname;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.common.constants.TimeInterval;
import com.infodesire.v20.datastore.CollectionManager;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueComparator;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.view.FieldComponent;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ObjectUtils;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimePeriods;

import de.norvovex.calendar.Calendar;
import de.norvovex.config.ProjectileSettings;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.InvalidDateException;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Employee utilities
 */
public class Employee {

	/**
	 * Employee document
	 */
	protected Document employee = null;



	/**
	 * Constructor
	 */
	public Employee( Document employee ) {
		// The wrapped document is held by reference, so later calls read it and some of them write
		// and save it; changes made to the same document elsewhere are seen here.
		this.employee = employee;
	}



	/**
	 * Return employee document
	 */
	public Document getDocument() {
		// Returns the same wrapped instance, including any values that methods such as
		// recalculateTimes have set on it.
		return employee;
	}



	/**
	 * Get employee set day begin
	 */
	public DateTime getWorkBegin() {

		// validate employee work begin
		if ( !employee.hasValue( "WorkBegin" ) || employee.dateTimeValue( "WorkBegin" ) == null ) {

			// The employee's own WorkBegin wins when it is present and readable as a date-time.
			// Otherwise the branch calendar's work begin is used. If that is null, or the lookup
			// throws, the exception goes to the application's handler and a fixed 08:00 value
			// built through Value is returned instead.
			try {
				DateTime time = getCalendar().getWorkBegin();

				if ( time != null ) {
					return time;
				}

			} catch ( Exception ex ) {
				employee.getApplication().handleException( ex );
			}

			// hard loaded default value
			return new Value( "08:00", ( byte ) 6 ).dateTimeValue();
		}

		return employee.dateTimeValue( "WorkBegin" );
	}



	/**
	 * Get employee's calendar
	 */
	public Calendar getCalendar() {
		// Looks up the Projectile component on every call and asks it for the calendar of the
		// branch named in the employee's Filiale field, so employees of different branches get
		// different working days, holidays and hours per day. Nothing is cached, so each of the
		// many callers in this class repeats the lookup.
		Application application = employee.getApplication();
		Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
		return projectile.getCalendar( employee.stringValue( "Filiale" ) );
	}



	/**
	 * get employee's name
	 */
	public String getName() {
		// The false argument goes straight to getDisplayName; updateRightsUser makes the same call
		// to fill the user description.
		return employee.getDisplayName( false );
	}



	/**
	 * get employee capacity for period
	 */
	public double getCapacity( DateTime begin, DateTime end ) {
		// Counts absences as well as jobs; pass true to the three-argument overload to count job
		// hours only.
		return this.getCapacity( begin, end, false );
	}



	/**
	 * get employee work capacity
	 */
	public double getCapacity( DateTime begin, DateTime end, boolean projectTimeOnly ) {

		// A null excludeJob adds no restriction to the job query.
		return this.getCapacity( begin, end, projectTimeOnly, null );

	}



	/**
	 * get employee work capacity for job excluding own
	 */
	public double getCapacity( DateTime begin, DateTime end, boolean projectTimeOnly, Document excludeJob ) {

		// Returns the load as a percentage of available hours. Each job adds its estimated time
		// scaled by how much of its planning lies in the period, absences inside the period are
		// added, and the sum is divided by getAvailableTime, multiplied by 100 and rounded to two
		// places. Example: jobs worth 24 h plus absences of 8 h against 160 h available give 32 /
		// 160 * 100 = 20.0.
		Application application = employee.getApplication();
		// Looked up once and reused below; a null string leaves the spare-time condition out of
		// the absence query.
		String spareTimeCompensation = WorkingTimeType.SPARE_TIME_COMPENSATION.toString();

		// Query
		Query q = new Query();
		q.setDocumentType( "Job" );
		// Access control is off, so every job of the employee counts, including jobs the current
		// user may not see.
		q.setAccessControl( false );
		q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
		q.addQueryExpression( new QueryExpression( "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );
		if ( excludeJob != null ) {
			// A condition on the Job field is built from excludeJob's own Job value; the Javadoc
			// describes it as leaving that job out, and it is only added when a job is given.
			q.addQueryExpression( new QueryExpression( "Job", ( byte ) 1, excludeJob.getValue( "Job" ) ) );
		}


		CollectionDocument jobs = application.performQuery( q );
		double jobTime = 0.0;
		// Each job contributes getWorkingTimeJob, its EstimatedTime times the share of its planned
		// working days that lies inside begin..end; jobs without planning dates contribute 0.
		for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
			Document job = jobs.getDocument( i );
			jobTime = jobTime + getWorkingTimeJob( job, begin, end );
		}

		double plannedTime = 0.0;
		// With projectTimeOnly the absence query is skipped entirely and plannedTime stays 0.
		if ( !projectTimeOnly ) {
			// Query
			q = new Query();
			q.setDocumentType( "WorkingTime" );
			q.setAccessControl( false );
			q.addQueryExpression( new QueryExpression( "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );
			// Present and planned-present entries are recorded working time rather than absences,
			// so the query leaves them out; getWorkingTimeExceptPresence checks the same types
			// again for each document.
			q.add( com.infodesire.v20.datastore.Query.exp( "Presence", "!=", new Value( WorkingTimeType.PRESENT.toString() ) ) );
			q.add( com.infodesire.v20.datastore.Query.exp( "Presence", "!=", new Value( WorkingTimeType.PRESENT_PLANNED.toString() ) ) );
			if ( spareTimeCompensation != null ) {
				q.add( com.infodesire.v20.datastore.Query.exp( "Presence", "!=", new Value( spareTimeCompensation ) ) );
			}
			// get preliminary absences of types
			List<?> preliminaryAbsences = WorkingTimeType.getAllPreliminary();
			// Preliminary absence types, as listed by WorkingTimeType, are also excluded, so only
			// firm absences reduce capacity.
			for(Iterator<?> iterator = preliminaryAbsences.iterator();iterator.hasNext();) {
				WorkingTimeType type = (WorkingTimeType)iterator.next();
				q.add( com.infodesire.v20.datastore.Query.exp( "Presence", "!=", new Value( type.toString() ) ) );
			}

			// The absence query has no date condition. The period filter happens per document in
			// getWorkingTimeExceptPresence, which returns 0 for entries dated outside begin..end.
			CollectionDocument absences = application.performQuery( q );
			for ( int i = 0; i < absences.getDocumentCount(); i++ ) {
				Document absent = absences.getDocument( i );
				plannedTime = plannedTime + getWorkingTimeExceptPresence( absent, begin, end );
			}
		}

		double availableTime = getAvailableTime( begin, end );
		// No available time, for example a period lying wholly before DateHired or after
		// Extradate, is reported as fully loaded (100) instead of dividing by zero.
		if ( availableTime == 0.0 ) {
			return 100.0;
		}

		// The ratio is passed through Value and then rounded to two decimals with Value.round.
		Value temp = new Value(( jobTime + plannedTime ) / availableTime * 100.0 );
		double capacity = Value.round( temp.doubleValue(), 2 );

		return capacity;

	}



	/**
	 * Get Employee Capacity ( estimated capacity )
	 */
	public double getEstimatedCapacity( DateTime begin, DateTime end ) {
		// Passing null means no job is left out.
		return getEstimatedCapacity( begin, end, null );

	}



	/**
	 * get employee work capacity
	 */
	public double getEstimatedCapacity( DateTime begin, DateTime end, Document excludeJob ) {
		// Same shape as getCapacity, but each job's hours are weighted by the Probability of its
		// project, in percent with a default of 100, and absences are always counted. Example: a
		// job worth 16 h in the period on a project with Probability 50 adds 8 h; with 160 h
		// available and no absences the result is 5.0.
		Application application = employee.getApplication();

		// Query
		Query q = new Query();
		q.setDocumentType( "Job" );
		q.setAccessControl( false );
		q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
		q.addQueryExpression( new QueryExpression( "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );
		if ( excludeJob != null ) {
			q.addQueryExpression( new QueryExpression( "Job", ( byte ) 1, excludeJob.getValue( "Job" ) ) );
		}


		CollectionDocument jobs = application.performQuery( q );
		double jobTime = 0.0;
		for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
			Document job = jobs.getDocument( i );
			double localJobTime = getWorkingTimeJob( job, begin, end );

			double probability = 100;
			// Jobs without a Project link keep the full 100 percent weight.
			DocumentLink projectLink = job.documentLinkValue( "Project" );

			if ( projectLink != null ) {

				// The project is loaded with the link's access control switched off, in the same
				// way the queries here run.
				projectLink.setAccessControl( false );

				try {
					Document project = application.getDocument( projectLink );

					if ( project.hasValue( "Probability" ) && !project.getValue( "Probability" ).isNull() ) {
						// An empty or missing Probability keeps the default of 100; a Probability
						// of 0 removes the job from the estimate.
						probability = project.doubleValue( "Probability" );
					}

				} catch ( DatastoreException ex ) {
					// A datastore failure goes to the application's handler and the job still
					// counts at 100 percent; an access failure is swallowed with the same result.
					application.handleException( ex );

				} catch ( AccessException ex ) {

				}
			}

			// Probability is a percentage, so a value of 50 halves the job's hours.
			jobTime = jobTime + ( localJobTime * probability ) / 100.0;
		}

		q = new Query();
		q.setDocumentType( "WorkingTime" );
		q.setAccessControl( false );
		q.addQueryExpression( new QueryExpression( "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );
		// This absence query matches the one in getCapacity except that spare-time compensation is
		// not excluded here; such entries still return 0 from getWorkingTimeExceptPresence, so
		// they do not change the sum.
		q.add( com.infodesire.v20.datastore.Query.exp( "Presence", "!=", new Value( WorkingTimeType.PRESENT.toString() ) ) );
		q.add( com.infodesire.v20.datastore.Query.exp( "Presence", "!=", new Value( WorkingTimeType.PRESENT_PLANNED.toString() ) ) );
		List<?> preliminaryAbsences = WorkingTimeType.getAllPreliminary();
		for(Iterator<?> iterator = preliminaryAbsences.iterator();iterator.hasNext();) {
			WorkingTimeType type = (WorkingTimeType)iterator.next();
			q.add( com.infodesire.v20.datastore.Query.exp( "Presence", "!=", new Value( type.toString() ) ) );
		}

		CollectionDocument absences = application.performQuery( q );
		double plannedTime = 0.0;
		for ( int i = 0; i < absences.getDocumentCount(); i++ ) {
			Document absent = absences.getDocument( i );
			plannedTime = plannedTime + getWorkingTimeExceptPresence( absent, begin, end );
		}

		double availableTime = getAvailableTime( begin, end );

		// Zero available time is again reported as 100 percent.
		if ( availableTime == 0.0 ) {
			return 100.0;
		}

		double result = ( jobTime + plannedTime ) / availableTime * 100.0;

		return Value.round( result, 2 );


	}



	/**
	 * get Employee max available time
	 */
	public double getAvailableTime( DateTime begin, DateTime end ) {
		// Clamps the period to the employment, raising begin to DateHired and lowering end to
		// Extradate, then multiplies the calendar's working days in the clamped span by the hours
		// of one working day. Example: 20 working days, an 8-hour calendar day and WorkTime 50
		// give 20 * 4 = 80 hours. A hire date after end or a leaving date before begin returns 0.
		double days;
		Calendar calendar = getCalendar();

		// employee date hired
		DateTime employeeHired = null;
		if ( employee.hasValue( "DateHired" ) && !employee.getValue( "DateHired" ).isNull() ) {
			employeeHired = employee.dateValue( "DateHired" );
		}

		if ( employeeHired != null ) {

			if ( employeeHired.compare( end ) > 0 ) {
				return 0.0;
			}

			if ( begin.compare( employeeHired ) < 0 ) {
				// begin is replaced by a new DateTime built from the hire date, so the caller's
				// begin object is not modified.
				begin = new DateTime( employeeHired );
			}
		}

		// employee departure date
		DateTime employeeQuit = null;
		if ( employee.hasValue( "Extradate" ) && !employee.getValue( "Extradate" ).isNull() ) {
			employeeQuit = employee.dateValue( "Extradate" );
		}

		if ( employeeQuit != null ) {

			if ( employeeQuit.compare( begin ) < 0 ) {
				return 0.0;
			}

			if ( end.compare( employeeQuit ) > 0 ) {
				// end is replaced the same way, so the caller's end object stays as passed.
				end = new DateTime( employeeQuit );
			}
		}


		// day to calculate
		days = calendar.getWorkingDays( new DateTime( begin ), new DateTime( end ) );

		// The calendar receives copies of begin and end. The daily rate is taken for the clamped
		// begin day only and applied to every day, so a contract change inside the period does not
		// change the rate used here.
		return days * getWorkingTimeDay( begin );

	}



	/**
	 * get employee working time in a period of working time
	 */
	public double getWorkTime( DateTime begin, DateTime end ) {

		// Returns available hours from getAvailableTime minus the summed Duration of holiday
		// entries in the period, floored at 0. Example: 160 available hours and two holiday
		// entries of 8 hours give 144.
		Application application = employee.getApplication();

		Query vacationQuery = new Query();
		vacationQuery.setAccessControl( false );
		vacationQuery.setDocumentType( "WorkingTime" );
		vacationQuery.addQueryExpression( new QueryExpression( "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );
		// Only the HOLIDAY type is subtracted; sickness and other absences are not.
		vacationQuery.addQueryExpression( new QueryExpression( "Presence", ( byte ) 0, new Value( WorkingTimeType.HOLIDAY.toString() ) ) );
		vacationQuery.addQueryExpression( new QueryExpression( "Date", ( byte ) 5, new Value( begin ) ) );
		vacationQuery.addQueryExpression( new QueryExpression( "Date", ( byte ) 2, new Value( end ) ) );

		double allVacations = 0.0;

		CollectionDocument vacations = application.performQuery( vacationQuery );
		for ( int i = 0; i < vacations.getDocumentCount(); i++ ) {
			allVacations = allVacations + vacations.getDocument( i ).doubleValue( "Duration" );
		}

		// Durations are subtracted as stored; the floor keeps heavy holiday bookings from
		// producing a negative result.
		double time = getAvailableTime( begin, end ) - allVacations;
		if ( time < 0.0 ) {
			return 0.0;
		}

		return time;

	}



	/**
	 * get employee working time for job document ( in period )
	 */
	public double getWorkingTimeJob( Document job, DateTime begin, DateTime end ) {
		// Without a cache each working-day count is computed afresh by the calendar.
		return getWorkingTimeJob( job, begin, end, null );
	}



	/**
	 * get employee working time for job document ( in period ), using cache
	 */
	public double getWorkingTimeJob( Document job, DateTime begin, DateTime end, Hashtable cache ) {

		// Scales the job's EstimatedTime by the share of its planned working days that falls
		// inside begin..end. Example: a 40-hour job planned over 5 working days, 3 of which lie in
		// the period, yields 0.6 * 40 = 24 hours. Missing planning dates give a share of 0.
		double percent = getOverlappingPercentage( begin, end, job.dateTimeValue( "BeginDatePlanning" ), job.dateTimeValue( "EndDatePlanning" ), cache );
		double estimatedTime = job.doubleValue( "EstimatedTime" );
		// A negative estimate is clamped to 0, so it cannot lower the sum built from the other
		// jobs.
		if ( estimatedTime < 0.0 ) {
			estimatedTime = 0.0;
		}

		return percent * estimatedTime;

	}



	/**
	 * get percentage of overlapping
	 */
	protected double getOverlappingPercentage( DateTime timeBegin, DateTime timeEnd, DateTime jobBegin, DateTime jobEnd ) {
		// Same as the cached form, with no cache.
		return getOverlappingPercentage( timeBegin, timeEnd, jobBegin, jobEnd, null );
	}



	/**
	 * get percentage of overlapping, using cache
	 */
	protected double getOverlappingPercentage( DateTime timeBegin, DateTime timeEnd, DateTime jobBegin, DateTime jobEnd, Hashtable cache ) {
		// percentage of the job's working days that lie inside the time from begin to end

		// all dates of the filter and the job have to be set
		if ( timeBegin == null || timeEnd == null ) {
			// Returns a fraction, not a percent: 0 without all four dates or without overlap, 1.0
			// when the period covers the whole job, otherwise overlap working days over job
			// working days. The branches test compare for exactly 1 and -1, so they rely on it
			// returning those values.
			return 0.0;
		}

		if ( jobBegin == null || jobEnd == null ) {
			return 0.0;
		}

		// The period starts after the job ends: no overlap.
		if ( timeBegin.compare( jobEnd ) == 1 ) {
			return 0.0;
		}

		// The period ends before the job starts: no overlap.
		if ( timeEnd.compare( jobBegin ) == -1 ) {
			return 0.0;
		}

		// time does not cover the whole job - partial overlapping
		if ( timeBegin.compare( jobBegin ) == 1 ||
		            timeEnd.compare( jobEnd ) == -1 ) {

			// Clip the period to the job: start at the later of the two begins and end at the
			// earlier of the two ends.
			DateTime startTime = timeBegin;

			if ( startTime.compare( jobBegin ) == -1 ) {
				startTime = jobBegin;
			}

			DateTime endTime = timeEnd;

			if ( endTime.compare( jobEnd ) == 1 ) {
				endTime = jobEnd;
			}

			// Example: a job spanning 10 working days and a period that overlaps 4 of them gives 4
			// / 10 = 0.4. The cache is passed on to the calendar for both counts.
			int workingDays = getWorkingDays( startTime, endTime, cache );

			if ( workingDays == 0 ) {
				return 0.0;
			}

			int jobDays = getWorkingDays( jobBegin, jobEnd, cache );

			// A job whose span holds no working days contributes nothing instead of dividing by
			// zero.
			if ( jobDays == 0 ) {
				return 0.0;
			}

			double percentage = ( (double) workingDays / (double) jobDays );

			return percentage;

		}

		// The period covers the job completely, so the whole estimate counts.
		return 1.0;
	}



	/**
	 * get count working days in a time span
	 */
	public int getWorkingDays( DateTime begin, DateTime end ) {
		return getWorkingDays( begin, end, null );
	}



	/**
	 * get count working days in a time span, use cache
	 */
	public int getWorkingDays( DateTime begin, DateTime end, Hashtable cache ) {
		// The calendar's count is cast to int, which drops any fraction: 4.5 days become 4. The
		// trailing false is passed to the calendar unchanged.
		int totalDays = 0;
		Calendar calendar = getCalendar();
		totalDays = (int) calendar.getWorkingDays( begin, end, cache, false );
		return totalDays;
	}



	/**
	 * get employee working time for non presence document ( in period )
	 */
	protected double getWorkingTimeExceptPresence( Document workingTime, DateTime begin, DateTime end ) {

		// Returns the stored Duration of one absence entry when its Date lies within begin..end,
		// both ends included, and 0 otherwise. Present, planned-present and spare-time
		// compensation entries always give 0, so callers may pass any WorkingTime document.
		if ( workingTime.stringValue( "Presence" ).equals( WorkingTimeType.PRESENT.toString() ) ) {
			return 0.0;
		}
		if ( workingTime.stringValue( "Presence" ).equals( WorkingTimeType.PRESENT_PLANNED.toString() ) ) {
			return 0.0;
		}

		// check special types of presence
		String spareTimeCompensation = WorkingTimeType.SPARE_TIME_COMPENSATION.toString();
		// The spare-time check is skipped when the type's string is null.
		if ( spareTimeCompensation != null && workingTime.stringValue( "Presence" ).equals( spareTimeCompensation ) ) {
			return 0.0;
		}

		// Date is expected to be set, since it is compared directly below.
		DateTime day = workingTime.dateTimeValue( "Date" );

		if ( begin.compare( day ) == 1 ) {
			return 0.0;
		}

		if ( end.compare( day ) == -1 ) {
			return 0.0;
		}


		return workingTime.doubleValue( "Duration" );
	}



	/**
	 * get Working Time of Employee in One Day
	 */
	public double getWorkingTimeDay( DateTime day ) {

		// not checking for dates before DateHired and dates after DateQuit

		if ( day != null && useContracts() ) {
			// Hours of one working day for this employee: the calendar's hours per day scaled by
			// the WorkTime percentage of the contract valid at day. The employee's own WorkTime is
			// used when contracts are not used, no contract covers the day or its WorkTime is
			// empty. Example: 8 calendar hours and WorkTime 75 give 6 hours.
			Document contract = getContract( day );

			if ( contract != null && !contract.getValue( "WorkTime" ).isNull() ) {
				return this.getCalendar().getWorkingHoursDay() * contract.doubleValue( "WorkTime" ) / 100;
			}

		}

		// A null day skips the contract lookup and uses the employee's WorkTime.
		return this.getCalendar().getWorkingHoursDay() * employee.doubleValue( "WorkTime" ) / 100;
	}



	/**
	 * Get Working Days per week
	 */
	public double getWorkingDaysWeek() {
		// Comes from the branch calendar only; contracts are not consulted.
		return this.getCalendar().getWorkingDaysWeek();
	}



	/**
	 * Get Maximum Percentage of Capacity
	 */
	public double getMaxCapacity( DateTime day ) {
		// not checking date before DateHired dates after DateQuit
		// same as WorkingTimeDay

		if ( day != null && useContracts() ) {
			// Same contract-first rule as getWorkingTimeDay, applied to MaxCapability: the value
			// of the contract valid at day when contracts are used and it has one, otherwise the
			// employee's own MaxCapability.
			Document contract = getContract( day );

			if ( contract != null && !contract.getValue( "MaxCapability" ).isNull() ) {
				return contract.doubleValue( "MaxCapability" );
			}

		}

		return employee.doubleValue( "MaxCapability" );
	}



	/**
	 * Count Holidays of Employee
	 *
	 */
	public double employeeHolidays( DateTime begin, DateTime end ) {
		// Counts matching WorkingTime entries, not hours or days: three holiday entries give 3
		// whatever their Duration. The query keeps the Query default for access control and
		// matches the Presence literal Holyday, the same literal getTimesForPeriod and
		// calculateHoliday use.
		double holidays = 0;

		Application application = employee.getApplication();
		Query query = new Query();

		query.setDocumentType( "WorkingTime" );
		query.addQueryExpression( new QueryExpression( "Presence", ( byte ) 0, new Value( "Holyday" ) ) );
		query.addQueryExpression( new QueryExpression( "Date", ( byte ) 5, new Value( begin ) ) );
		query.addQueryExpression( new QueryExpression( "Date", ( byte ) 3, new Value( end ) ) );
		query.addQueryExpression( new QueryExpression( "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );

		CollectionDocument holidaysColl = application.performQuery( query );

		holidays = holidaysColl.getDocumentCount();

		return holidays;

	}



	/**
	 * Employee work time in period
	 */
	public double workTime( DateTime begin, DateTime end ) {
		// Sums Duration over every WorkingTime entry of the employee in the period, leaving out
		// spare-time compensation and the preliminary types returned by getAllPreliminary(true);
		// presence and absence entries are both included.
		double workTime = 0;

		Application application = employee.getApplication();
		String spareTimeCompensation = WorkingTimeType.SPARE_TIME_COMPENSATION.toString();

		Query query = new Query();
		query.setDocumentType( "WorkingTime" );
		query.addQueryExpression( new QueryExpression( "Date", ( byte ) 5, new Value( begin ) ) );
		query.addQueryExpression( new QueryExpression( "Date", ( byte ) 3, new Value( end ) ) );
		query.addQueryExpression( new QueryExpression( "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );
		if ( spareTimeCompensation != null ) {
			query.add( com.infodesire.v20.datastore.Query.exp( "Presence", "!=", new Value( spareTimeCompensation ) ) );
		}
		// get preliminary absences of types
		List<?> preliminaryAbsences = WorkingTimeType.getAllPreliminary( true );
		for(Iterator<?> iterator = preliminaryAbsences.iterator();iterator.hasNext();) {
			WorkingTimeType type = (WorkingTimeType)iterator.next();
			query.add( com.infodesire.v20.datastore.Query.exp( "Presence", "!=", new Value( type.toString() ) ) );
		}

		CollectionDocument workingTimeColl = application.performQuery( query );
		// The loop bound is the size of the underlying collection while documents are read by
		// index, so both are expected to hold the same entries.
		for ( int i = 0; i < workingTimeColl.getCollection().size(); i++ ) {
			workTime += workingTimeColl.getDocument( i ).doubleValue( "Duration" );
		}

		return workTime;

	}



	/**
	 * Employee work time except overtime in period
	 */
	public double workTimeExceptOverTime( DateTime begin, DateTime end ) {
		// Like workTime, but adds a condition on Presence against the literal OverTime and
		// excludes the preliminary types of getAllPreliminary() without the true argument used in
		// workTime; spare-time compensation is excluded when its name is not null.
		double workTime = 0;

		Application application = employee.getApplication();
		String spareTimeCompensation = WorkingTimeType.SPARE_TIME_COMPENSATION.toString();

		Query query = new Query();
		query.setDocumentType( "WorkingTime" );
		query.addQueryExpression( new QueryExpression( "Date", ( byte ) 5, new Value( begin ) ) );
		query.addQueryExpression( new QueryExpression( "Date", ( byte ) 3, new Value( end ) ) );
		query.addQueryExpression( new QueryExpression( "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );
		query.addQueryExpression( new QueryExpression( "Presence", ( byte ) 1, new Value( "OverTime" ) ) );
		List<?> preliminaryAbsences = WorkingTimeType.getAllPreliminary();
		for(Iterator<?> iterator = preliminaryAbsences.iterator();iterator.hasNext();) {
			WorkingTimeType type = (WorkingTimeType)iterator.next();
			query.add( com.infodesire.v20.datastore.Query.exp( "Presence", "!=", new Value( type.toString() ) ) );
		}
		if ( spareTimeCompensation != null ) {
			query.add( com.infodesire.v20.datastore.Query.exp( "Presence", "!=", new Value( spareTimeCompensation ) ) );
		}

		CollectionDocument workingTimeColl = application.performQuery( query );
		for ( int i = 0; i < workingTimeColl.getCollection().size(); i++ ) {
			workTime += workingTimeColl.getDocument( i ).doubleValue( "Duration" );
		}

		return workTime;

	}



	/**
	 * get true if the employee should track his job states ( currently never )
	 */
	public boolean trackJobStates() {

		return false;

	}



	/**
	 * get employee jobs
	 */
	public CollectionDocument getJobs( boolean useAccessControl ) {

		// Unlike the capacity queries, the caller chooses whether access control applies, so a
		// user-facing caller sees only jobs it may see.
		Query q = new Query();
		q.setAccessControl( useAccessControl );
		q.setDocumentType( "Job" );
		q.addQueryExpression( new QueryExpression( "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );
		q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

		return employee.getApplication().performQuery( q );

	}



	/**
	 * get times for certain period
	 * @param jobs jobs to check, if null all jobs of the employee are loaded
	 * @return working time and time tracked on jobs for certain period
	 */
	public double[] getTimesForPeriod( DateTime beginDate, DateTime endDate, boolean useAccessControl, CollectionDocument jobs ) {

		// Collects the time trackings of each job with one query per job, then the employee's
		// relevant WorkingTime entries, and hands both to getTimes. A null beginDate or endDate
		// leaves that side of the date range open. Returns working time at index 0 and job time at
		// index 1, in hours.
		Application application = employee.getApplication();
		Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );

		// Get Job Documents of Employee if job documents null
		if ( jobs == null ) {
			jobs = getJobs( useAccessControl );
		}

		// Get all time trackings of the employee
		CollectionDocument timeTrackings = new CollectionDocumentImpl( application, "" );

		// One query runs per job, so the cost grows with the number of jobs; each result is merged
		// into the in-memory collection created above.
		for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
			Query q = new Query();
			q.setAccessControl( useAccessControl );
			q.setDocumentType( "TimeTracking" );
			q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			if ( beginDate != null ) {
				q.addQueryExpression( new QueryExpression( "Date", ( byte ) 5, new Value( beginDate ) ) );
			}
			if ( endDate != null ) {
				q.addQueryExpression( new QueryExpression( "Date", ( byte ) 3, new Value( endDate ) ) );
			}
			q.addQueryExpression( new QueryExpression( "Job", ( byte ) 0, jobs.getDocument( i ).getValue( "Job" ) ) );
			timeTrackings.add( application.performQuery( q ), false );
		}

		// Query the full time of the employee
		Query q = new Query();
		q.setAccessControl( useAccessControl );
		q.setDocumentType( "WorkingTime" );
		q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
		if ( beginDate != null ) {
			q.addQueryExpression( new QueryExpression( "Date", ( byte ) 5, new Value( beginDate ) ) );
		}
		if ( endDate != null ) {
			q.addQueryExpression( new QueryExpression( "Date", ( byte ) 3, new Value( endDate ) ) );
		}
		q.addQueryExpression( new QueryExpression( "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );

		// When project time counts as working time, presence entries are not fetched and getTimes
		// adds the tracked job time instead; otherwise presence and planned presence are fetched
		// together with holiday and sickness.
		if ( projectile.getSettings().getProjectTimeIsWorkingTime() ) {
			q.addQueryExpression( new QueryExpression( false,
			                                           new QueryExpression( "Presence", ( byte ) 0, new Value( "Holyday" ) ),
			                                           new QueryExpression( "Presence", ( byte ) 0, new Value( "Sickness" ) ) ) );
		} else {
			QueryExpression[] subExp = new QueryExpression[4];
			subExp[0] = new QueryExpression( "Presence", ( byte ) 0, new Value( "Holyday" ) );
			subExp[1] = new QueryExpression( "Presence", ( byte ) 0, new Value( "Sickness" ) );
			subExp[2] = new QueryExpression( "Presence", ( byte ) 0, new Value( WorkingTimeType.PRESENT.toString() ) );
			subExp[3] = new QueryExpression( "Presence", ( byte ) 0, new Value( WorkingTimeType.PRESENT_PLANNED.toString() ) );

			q.addQueryExpression( new QueryExpression( false, subExp ) );
		}

		CollectionDocument workingTimes = application.performQuery( q );

		return getTimes( timeTrackings, workingTimes, application );
	}



	/**
	 * Sum up working time and tracked job time
	 * @return index 0: working time, index 1: job time
	 */
	public static double[] getTimes( CollectionDocument timeTrackings, CollectionDocument workingTimes, Application application ) {

		// Job time is the sum of Time over all trackings. Working time sums Duration of holiday,
		// special-vacation and sickness entries, plus presence entries when project time is not
		// working time; when it is, job time is added on top. Example with the setting on: 8 h
		// holiday and 30 h tracked give {38, 30}.
		Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
		boolean projectTimeIsWorkingTime = projectile.getSettings().getProjectTimeIsWorkingTime();

		double workingTime = 0.0;
		double jobTime = 0.0;

		for ( int j = 0; j < timeTrackings.getDocumentCount(); j++ ) {
			jobTime += timeTrackings.getDocument( j ).doubleValue( "Time" );
		}

		for ( int j = 0; j < workingTimes.getDocumentCount(); j++ ) {
			Document document = workingTimes.getDocument( j );
			String presence = document.stringValue( "Presence" );

			boolean isSpecialVacation = false;
			try {
				// Presence strings WorkingTimeType cannot resolve throw ClassNotFoundException and
				// are treated as not special vacation.
				WorkingTimeType wtt = WorkingTimeType.forName( presence );
				isSpecialVacation = WorkingTimeType.isSpecialVacation( wtt );
			} catch ( ClassNotFoundException ex ) {
				// unknown working time type - no special vacation
			}

			if ( presence.equals( WorkingTimeType.HOLIDAY.toString() )
			            || isSpecialVacation
			            || presence.equals( WorkingTimeType.SICKNESS.toString() )
			            || ( !projectTimeIsWorkingTime && ( presence.equals( WorkingTimeType.PRESENT.toString() )
			                                                || presence.equals( WorkingTimeType.PRESENT_PLANNED.toString() ) ) ) ) {

				workingTime += document.doubleValue( "Duration" );
			}
		}

		// project time counts as working time
		if ( projectTimeIsWorkingTime ) {
			// The setting read once above decides both which presence types count and whether job
			// time is added here.
			workingTime += jobTime;
		}

		double[] times = new double[2];

		times[0] = workingTime;
		times[1] = jobTime;

		return times;
	}



	/**
	 * Get Capacity Class
	 */
	public EmployeeCapacity getCapacity() {

		// Every call builds a new snapshot and runs both queries in its constructor, so keep the
		// instance when asking many questions.
		return new EmployeeCapacity();

	}



	/**
	 * Contains Capacity Documents for Employee
	 */
	public class EmployeeCapacity {

		/**
		 * all jobs of this employee (over all times)
		 */
		protected CollectionDocument jobs = null;

		/**
		 * all absence working times of this employee
		 */
		protected CollectionDocument workingTimes = null;

		/**
		 * Planned times with date
		 */
		protected Hashtable planned = null;

		/**
		 * Cache of working days
		 */
		protected Hashtable cache = null;



		/**
		 * Constructor
		 */
		public EmployeeCapacity() {
			// Loads all jobs and all firm absence entries of the employee once, with no date
			// limit, so later capacity questions for any period are answered from memory. The
			// absence filter mirrors getCapacity: presence, planned presence, spare-time
			// compensation and preliminary types are left out.
			Application application = employee.getApplication();
			String spareTimeCompensation = WorkingTimeType.SPARE_TIME_COMPENSATION.toString();

			// Query
			Query q = new Query();
			q.setDocumentType( "Job" );
			q.setAccessControl( false );
			q.addQueryExpression( new QueryExpression( "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );
			q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			jobs = application.performQuery( q );

			q = new Query();
			q.setDocumentType( "WorkingTime" );
			q.setAccessControl( false );
			q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			q.addQueryExpression( new QueryExpression( "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );
			q.add( com.infodesire.v20.datastore.Query.exp( "Presence", "!=", new Value( WorkingTimeType.PRESENT.toString() ) ) );
			q.add( com.infodesire.v20.datastore.Query.exp( "Presence", "!=", new Value( WorkingTimeType.PRESENT_PLANNED.toString() ) ) );
			if ( spareTimeCompensation != null ) {
				q.add( com.infodesire.v20.datastore.Query.exp( "Presence", "!=", new Value( spareTimeCompensation ) ) );
			}
			// get preliminary absences of types
			List<?> preliminaryAbsences = WorkingTimeType.getAllPreliminary();
			for(Iterator<?> iterator = preliminaryAbsences.iterator();iterator.hasNext();) {
				WorkingTimeType type = (WorkingTimeType)iterator.next();
				q.add( com.infodesire.v20.datastore.Query.exp( "Presence", "!=", new Value( type.toString() ) ) );
			}

			workingTimes = application.performQuery( q );

			// planned starts empty and is filled only by plan; cache is passed to the calendar for
			// every job overlap this instance computes.
			planned = new Hashtable();
			cache = new Hashtable();

		}



		/**
		 * remove all jobs of given document
		 */
		public void removeJob( DocumentLink job ) {
			// Removes the job from the in-memory snapshot only; nothing is deleted in the
			// datastore, and later calls on this instance no longer count it.
			jobs.removeDocument( job );
		}



		/**
		 * get employee work capacity for job excluding own
		 */
		public double getCapacity( DateTime begin, DateTime end, boolean projectTimeOnly, DocumentLink excludeJob, String excludeLabel ) {

			// Adds the overlap-scaled hours of the snapshot jobs, absences inside the period
			// unless projectTimeOnly, and the items added through plan, then divides by available
			// time. excludeJob drops the job whose link equals it and excludeLabel drops the
			// planned item with that label, so one item can be weighed against everything else.
			// The result is a percent rounded to two places, or 100 when no time is available.
			double time = 0.0;

			for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {

				Document job = jobs.getDocument( i );

				// Jobs are compared by a fresh DocumentLink built from each document against the
				// given link.
				if ( ( excludeJob == null ) || ( ( excludeJob != null ) && ( !( new DocumentLink( job ).equals( excludeJob ) ) ) ) ) {
					time = time + getWorkingTimeJob( job, begin, end, cache );
				}
			}

			if ( !projectTimeOnly ) {
				for ( int i = 0; i < workingTimes.getDocumentCount(); i++ ) {
					Document absent = workingTimes.getDocument( i );
					time = time + getWorkingTimeExceptPresence( absent, begin, end );
				}
			}

			Enumeration plannedList = planned.keys();

			while ( plannedList.hasMoreElements() ) {

				String itemName = (String) plannedList.nextElement();
				if ( excludeLabel != null && itemName.equals( excludeLabel ) ) {
					continue;
				}

				PlannedItem item = (PlannedItem) planned.get( itemName );
				// Planned items use the overlap share without the cache, so each one asks the
				// calendar for its working days again.
				time = time + getOverlappingPercentage( begin, end, item.begin, item.end ) * item.time;
			}

			double availableTime = getAvailableTime( begin, end );

			if ( availableTime == 0.0 ) {
				return 100.0;
			}

			return Value.round( ( time / availableTime ) * 100.0, 2 );
		}



		/**
		 * get estimated employee work capacity for job excluding own
		 */
		public double getEstimatedCapacity( DateTime begin, DateTime end, boolean projectTimeOnly, DocumentLink excludeJob, String excludeLabel ) {
			// Same sum as getCapacity, but jobs are weighted by their project's Probability and
			// planned items by their own probability, both in percent. Example: a planned item of
			// 40 h lying fully inside the period with probability 50 adds 20 h.
			Application application = employee.getApplication();

			double time = 0.0;
			for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
				Document job = jobs.getDocument( i );

				if ( ( excludeJob == null ) || ( ( excludeJob != null ) && ( !( new DocumentLink( job ).equals( excludeJob ) ) ) ) ) {
					double probability = 100.0;
					DocumentLink projectLink = job.documentLinkValue( "Project" );

					if ( projectLink != null ) {

						projectLink.setAccessControl( false );

						try {
							Document project = application.getDocument( projectLink );

							// An empty Probability keeps the 100 percent default.
							if ( !project.getValue( "Probability" ).isNull() ) {
								probability = project.doubleValue( "Probability" );
							}

						} catch ( DatastoreException ex ) {
							application.handleException( ex );

						} catch ( AccessException ex ) {

						}
					}

					time = time + ( getWorkingTimeJob( job, begin, end, cache ) * probability / 100.0 );
				}
			}

			if ( !projectTimeOnly ) {
				for ( int i = 0; i < workingTimes.getDocumentCount(); i++ ) {
					Document absent = workingTimes.getDocument( i );
					time = time + getWorkingTimeExceptPresence( absent, begin, end );
				}
			}

			Enumeration plannedList = planned.keys();

			while ( plannedList.hasMoreElements() ) {

				String itemName = (String) plannedList.nextElement();
				if ( excludeLabel != null && itemName.equals( excludeLabel ) ) {
					continue;
				}

				PlannedItem item = (PlannedItem) planned.get( itemName );
				time = time + ( getOverlappingPercentage( begin, end, item.begin, item.end ) * item.time * item.probability / 100.0 );
			}

			double availableTime = getAvailableTime( begin, end );

			if ( availableTime == 0.0 ) {
				return 100.0;
			}

			return Value.round( ( time / availableTime ) * 100.0, 2 );
		}



		/**
		 * clear Planned List
		 */
		public void clearPlanned() {
			// Drops all planned items; the loaded jobs and absences stay.
			planned.clear();
		}



		/**
		 * put Item to planned List
		 */
		public void plan( String label, double estimatedTime, double probability, DateTime begin, DateTime end ) {
			// A second call with the same label replaces the earlier item, because labels are
			// Hashtable keys. begin and end are copied, so the caller may reuse its DateTime
			// objects; probability is a percent used only by getEstimatedCapacity.
			PlannedItem item = new PlannedItem();

			item.time = estimatedTime;
			item.probability = probability;
			item.begin = new DateTime( begin );
			item.end = new DateTime( end );

			planned.put( label, item );

		}



		/**
		 * Planned Item in Capacity
		 */
		private class PlannedItem {

			/**
			 * estimated time
			 */
			protected double time = 0.0;

			/**
			 * probability
			 */
			protected double probability = 0.0;

			/**
			 * begin date
			 */
			protected DateTime begin = null;

			/**
			 * end date
			 */
			protected DateTime end = null;
		}

	}


    // periodCapacityResult with relevants Projects
    public PeriodCapacityResult getDetailedCapacity( final DateTime start, final DateTime end,
                                             final int period, final int factor,
                                             final ValueList relevantProjectActivities )
            throws DataNotFoundException
    {
        // All the work happens in the PeriodCapacityResult constructor: it loads the employee's
        // jobs for start..end, splits the range into periods with Projectile.createPeriodIntervals
        // using period and factor, and precomputes per-job capacities and per-period available
        // hours.
        PeriodCapacityResult result =
            new PeriodCapacityResult( start, end, period, factor, relevantProjectActivities );

        return result;
    }

    // Klasse fuer DetailedEmployeeCapacity-Params
    public class PeriodCapacityResult {

        /**
         * Projects of the loaded jobs whose Active value passes the relevantProjectActivities
         * filter; getProjects reads from it.
         */
        protected CollectionDocument relevantProjects;
        /**
         * Filled once in the constructor from Job.getCapacity, one array slot per period interval;
         * getCapacity and getTotalCapacity add these arrays up.
         */
        protected Hashtable          capacities; // maps <DocumentLink>->double[Period]
        /**
         * Jobs loaded by the constructor's query; with both dates given, only jobs matching the
         * planning-date conditions are included.
         */
        protected CollectionDocument allJobs;
        protected Application        application;
        protected Projectile         projectile;
        /**
         * TimePeriod elements from Projectile.createPeriodIntervals; their position is the period
         * index used by every array in this class.
         */
        protected Vector             periodIntervals;
        /**
         * Available hours per period, parallel to periodIntervals and filled by createWorkTimes.
         */
        protected Vector             workTimes;   // double-Objects
        /**
         * Null or empty means every project is relevant; otherwise only projects whose Active
         * value it contains.
         */
        private ValueList            relevantProjectActivities;

        protected PeriodCapacityResult( final DateTime begin, final DateTime end,
                                 final int period, final int factor,
                                 final ValueList relevantProjectActivities ) throws DataNotFoundException
        {
            application = employee.getApplication();
            projectile = (Projectile) application.getData( "Projectile" );

            this.relevantProjectActivities = relevantProjectActivities;

            Query jobQuery = new Query();
            jobQuery.setAccessControl( false );
            jobQuery.setDocumentType( "Job" );
            jobQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            jobQuery.addQueryExpression( new QueryExpression(
                                              "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );
            // Without both dates no date condition is added and every job of the employee loads.
            // With both, three pairs of conditions on EndDatePlanning and BeginDatePlanning,
            // comparing them with begin, with end, and with begin and end together, are combined
            // into one expression.
            if ( begin != null && end != null )
            {
                QueryExpression [] qes1 = new QueryExpression[2];
                QueryExpression [] qes2 = new QueryExpression[2];
                QueryExpression [] qes3 = new QueryExpression[2];

                QueryExpression [] qesCompound = new QueryExpression[3];
                qes1[0] = new QueryExpression( "EndDatePlanning", ( byte ) 5, new Value( begin ) );
                qes1[1] = new QueryExpression( "BeginDatePlanning", ( byte ) 3, new Value( begin ) );
                qesCompound[0] = new QueryExpression( true, qes1 );
                qes2[0] = new QueryExpression( "EndDatePlanning", ( byte ) 5, new Value( end ) );
                qes2[1] = new QueryExpression( "BeginDatePlanning", ( byte ) 3, new Value( end ) );
                qesCompound[1] = new QueryExpression( true, qes2 );
                qes3[0] = new QueryExpression( "EndDatePlanning", ( byte ) 3, new Value( end ) );
                qes3[1] = new QueryExpression( "BeginDatePlanning", ( byte ) 5, new Value( begin ) );
                qesCompound[2] = new QueryExpression( true, qes3 );

                jobQuery.addQueryExpression( new QueryExpression( false, qesCompound ) );
            }

            allJobs = application.performQuery( jobQuery );


            relevantProjects = new CollectionDocumentImpl( application, "" );
            capacities = new Hashtable();

            // The intervals must exist before createWorkTimes, which iterates over them, and
            // before the per-job capacities, which are computed for the same intervals.
            periodIntervals = Projectile.createPeriodIntervals( begin, end, period, factor );
            createWorkTimes();

            // Jobs without a project are skipped here; they still get an entry in capacities below
            // and can be read through getCapacity with a null link.
            for ( int i = 0; i < allJobs.getDocumentCount(); i++ ) {
                Document job = allJobs.getDocument( i );
                DocumentLink projectLink = job.documentLinkValue( "Project" );

                if ( projectLink == null ) continue;

                projectLink.setAccessControl( false );
                try {
                    Document project = application.getDocument( projectLink );
                    // Access failures skip the project silently and datastore failures go to the
                    // handler; the project document is fetched again when it is added.
                    if ( relevantProjectActivities == null ||
                         relevantProjectActivities.size() == 0 ||
                         relevantProjectActivities.contains(
                             project.getValue( "Active" ) ) )
                             relevantProjects.addDocument( application.getDocument( projectLink ), ( byte ) 1 );
                } catch ( DatastoreException ex ) {
                    application.handleException( ex );
                } catch ( AccessException ex ) {}
            }

            for ( int i = 0; i < allJobs.getDocumentCount(); i++ ) {
                Document job = allJobs.getDocument( i );
                // Job is a helper in this package; its getCapacity returns one value per period
                // interval, stored under a new link to the job.
                Job jobUtil = new Job( job );

                capacities.put(
                    new DocumentLink( job ), jobUtil.getCapacity( periodIntervals ) );
            }
        }

        public TimePeriod getPeriodInterval( final int periodIndex ) {
            // Returns a copy, so callers may change it without altering the stored interval.
            return new TimePeriod( ( TimePeriod ) periodIntervals.elementAt( periodIndex ) );
        }

        public int periodCount() {
            return periodIntervals.size();
        }

        private void createWorkTimes() {
            workTimes = new Vector();

            for ( int i = 0; i < periodCount(); i++ ) {
                TimePeriod period = getPeriodInterval( i );
                // getAvailableTime is given the day after the period end, not the end itself.
                DateTime dayAfterEnd = new DateTime( period.getEnd() );
                dayAfterEnd.add( java.util.Calendar.DATE, 1 );

                workTimes.addElement( new Double( getAvailableTime( period.getStart(), dayAfterEnd ) ) );
            }
        }

        public double getWorkTime( final int periodIndex ) {
            // The index must be below periodCount; the value is what createWorkTimes stored.
            return ( ( Double ) workTimes.elementAt( periodIndex ) ).doubleValue();
        }

        public Collection getProjects( final boolean deep ) {
            // deep returns every relevant project; otherwise Projectile.getTopProjects reduces
            // them to top projects.
            if ( deep )
                return relevantProjects.getCollection();
            else
                return projectile.getTopProjects( relevantProjects ).getCollection();
        }

        public double[] getCapacity( final DocumentLink projectLink, final boolean deep )
        {
            // Returns, per period, the summed precomputed capacity of the chosen jobs divided by
            // that period's available hours, a fraction rather than a percent. Example: jobs
            // contributing 8 and 4 in a period with 40 available hours give 0.3. A null
            // projectLink selects the employee's jobs without a project; a project that cannot be
            // loaded returns null after the handler has seen the error.
            CollectionDocument jobs = null;

            if ( projectLink == null ) {
                Query jobQuery = new Query();
                jobQuery.setAccessControl( false );
                jobQuery.setDocumentType( "Job" );
                jobQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
                jobQuery.addQueryExpression( new QueryExpression(
                                                  "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );

                // jobs without project
                jobQuery.add( Query.exp( "Project", "=", new Value( ( byte ) 8 ) ) );

                jobs = application.performQuery( jobQuery );

            } else {
                projectLink.setAccessControl( false );

                Document project = null;
                try {
                    projectLink.setAccessControl( false );
                    project = application.getDocument( projectLink );
                } catch ( Exception ex ) {
                    application.handleException( ex );
                    return null;
                }

                // Project jobs come from the Project helper and may include jobs of other
                // employees; only links present in capacities, which holds this employee's loaded
                // jobs, are summed.
                Project projectUtil = projectile.createProject( project );

                jobs = projectUtil.getJobs( deep, false );
            }

            double[] capacity = new double[ periodCount() ];
            for ( int i = 0; i < periodCount(); i++ ) {
                capacity[ i ] = 0.0;
            }

            for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
                double[] jobCapacity = null;

                // Jobs with no entry in capacities, for example jobs outside the constructor's
                // date conditions, add nothing.
                jobCapacity = ( double[] ) capacities.get( jobs.getDocumentLink( i ) );
                if ( jobCapacity != null ) {
                    for ( int p = 0; p < periodCount(); p++ ) {
                        capacity[ p ] += jobCapacity[ p ];
                    }
                }
            }

            for ( int i = 0; i < periodCount(); i++ ) {
                double estimated = getWorkTime( i );
                // A period with no available hours reports 0 instead of dividing by zero.
                if ( estimated == 0 ) {
                    capacity[ i ] = 0.0;
                } else {
                    capacity[ i ] /= estimated;
                }
            }

            return capacity;
        }

        public double[] getTotalCapacity() {

            // Sums the capacity arrays of all loaded jobs, skipping jobs whose project's Active
            // value is not in relevantProjectActivities, then divides each period by its available
            // hours. Jobs without a project, and jobs whose project fails to load, are always
            // counted; such a failure is only logged.
            double[] capacity = new double[ periodCount() ];

            for ( int i = 0; i < periodCount(); i++ ) {
                capacity[ i ] = 0.0;
            }

            Enumeration jobs = capacities.keys();
            while ( jobs.hasMoreElements() ) {

                Object o = jobs.nextElement();
                DocumentLink jobLink = ( DocumentLink ) o;
                Document job = jobLink.getDocument();
                DocumentLink projectLink = job.documentLinkValue( "Project" );
                if ( projectLink != null ) {
                    projectLink.setAccessControl( false );
                    try {
                        Document project = application.getDocument( projectLink );
                        if ( relevantProjectActivities != null &&
                             relevantProjectActivities.size() != 0 &&
                             !relevantProjectActivities.contains(
                                 project.getValue( "Active" ) ) ) {

                            // skip this job
                            continue;
                        }
                    } catch ( Exception ex ) {
                        application.log( ex );
                    }
                }

                double[] jobCapacity = ( double[] ) capacities.get( o );
                for ( int p = 0; p < periodCount(); p++ ) {
                    capacity[ p ] += jobCapacity[ p ];
                }
            }

            for ( int i = 0; i < periodCount(); i++ ) {
                double estimated = getWorkTime( i );
                if ( estimated == 0 ) {
                    capacity[ i ] = 0.0;
                } else {
                    capacity[ i ] /= estimated;
                }
            }

            return capacity;
        }
    }



	/**
	 * Create / Rights for a new Employee Document
	 */
	public static void createRights( Document employee ) throws DatastoreException, ApplicationException {

		// Grants rights by rebuilding the employee's groups from its Unit list; a save failure
		// inside updateGroups is logged there, not thrown.
		updateGroups( employee.getApplication(), employee.collectionValue( "Unit" ), employee );

	}



	/**
	 * Function sets group for a new Employee Document
	 */
	public static void updateGroups( Application application, ValueList units, Document employee ) throws DatastoreException, ApplicationException, ApplicationException {

		// For each unit, gathers its manager and member group names from Unit and passes them to
		// updateAccessGroup for the employee's own two groups, with an empty list as the second
		// argument. It then sets the individual relatives and friends ids that Projectile computes
		// and saves the employee. An empty units list still rebuilds both groups, with no unit
		// groups.
		ValueList unitManagerGroups = new ValueListImpl( application );
		ValueList unitMemberGroups = new ValueListImpl( application );

		for ( int i = 0; i < units.size(); i++ ) {
			unitManagerGroups.add( new Value( Unit.getManagerGroupName( units.get( i ).documentLinkValue() ) ) );
			unitMemberGroups.add( new Value( Unit.getMemberGroupName( units.get( i ).documentLinkValue() ) ) );
		}

		Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );

		// create new Groups
		projectile.updateAccessGroup( getUnitManagersGroupName( new DocumentLink( employee ) ), new ValueListImpl( application ), unitManagerGroups );

		projectile.updateAccessGroup( getUnitMembersGroupName( new DocumentLink( employee ) ), new ValueListImpl( application ), unitMemberGroups );

		// update rights
		Integer[] access = projectile.getAccessIDs( employee );

		// The rights object is read from the employee with the flag true and changed before the
		// save below.
		IndividualAccessRights accessRights = AccessManagerImpl.getRights( employee, true );
		accessRights.setRelatives( access[0] );
		accessRights.setFriends( access[1] );

		try {
			// A failed save is logged, not thrown, even though the signature allows
			// ApplicationException.
			employee.save( true );
		} catch ( ApplicationException ex ) {
			application.log( ex );
		}

	}



	/**
	 * remove rights for employee group
	 */

	public static void removeRightsGroups( Document unit ) throws DatastoreException {
		// Builds the group names with the same helpers as updateGroups, from the first key of the
		// given document's link, and removes both groups.
		Application application = unit.getApplication();
		Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );

		projectile.removeGroup( getUnitManagersGroupName( new DocumentLink( unit ) ) );
		projectile.removeGroup( getUnitMembersGroupName( new DocumentLink( unit ) ) );
	}



	/**
	 * Get Unit Manager Groupname
	 */
	public static String getUnitManagersGroupName( DocumentLink employee ) {
		// Key 0 of the link is the prefix: a key of 42 gives "42_Employee_UnitManagers".
		return employee.getKey( 0 ) + "_Employee_UnitManagers";
	}



	/**
	 * Get Unit Member Groupname
	 */
	public static String getUnitMembersGroupName( DocumentLink employee ) {
		// Both names must match what updateGroups created for removeRightsGroups to find the
		// groups.
		return employee.getKey( 0 ) + "_Employee_UnitMembers";
	}



	/**
	 * Create or Update End-User of employee
	 */
	public static void updateRightsUser( Document employee, boolean force ) {

		// Keeps the access manager's user named by the Employee field in step with the employee:
		// creates it when missing, syncs the active flag, login, SSO key, client data,
		// description, email and language, updates the default role, prepares a charts directory
		// and may give a new user a random password. Most failures are logged and the remaining
		// steps go on; if no user can be found or created, the method returns early.
		Application application = employee.getApplication();
		Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );

		ProjectileSettings projectileSettings = projectile.getSettings();

		// An empty DefaultRole is filled from the settings before the role comparison below.
		if ( employee.getValue( "DefaultRole" ).isNull() ) {
			employee.setValue( "DefaultRole", projectileSettings.getDefaultRole() );
		}

		// Load stored data of the document
		Document oldUser = null;
		// For a document whose state is not 0, a new document built from the employee is reloaded
		// to read the previously stored DefaultRole; reload failures are ignored.
		if ( employee.getState() != 0 ) {

			oldUser = new DocumentImpl( employee, true, false );

			try {
				oldUser.reload();

			} catch ( Exception ex ) {

			}

		}

		// user parameters to compare
		String userName = employee.stringValue( "Employee" );

		AccessManager accessManager = application.getAccessManager();
		String clientId = employee.getClientId();
		// Users are looked up by client id and the Employee field, so changing the Employee field
		// leads to a new user being created instead of the old one being renamed.
		User rightsUser = accessManager.getUserByName( clientId, userName );
		boolean userCreated = false; // true if user will be created
		boolean userChanged = false;

		if ( rightsUser == null ) {

			try {
				accessManager.createUser( clientId, userName );
				userCreated = true;

				rightsUser = accessManager.getUserByName( clientId, userName );

			} catch ( Exception ex ) {
				application.log( ex );
			}

		}

		// Stops here when the user neither existed nor could be created.
		if ( rightsUser == null ) return;

		// check active / de-active
		try {
			// The user is fetched again for the active check; a missing user counts as inactive,
			// so an active employee then triggers setUserActive.
			User user = accessManager.getUserByName( clientId, userName );

			boolean userActive = ( user != null ) ? user.getActive() : false;
			boolean employeeActive = employee.booleanValue( "Active" );

			if ( userActive != employeeActive ) {

				accessManager.setUserActive( clientId, userName, employeeActive );
				userChanged = true;
			}

		} catch ( DatastoreException ex ) {
			application.log( ex );
		}

		// Compare relevant user data, change if changed
		String login = employee.stringValue( "Login" );
		// Each field is compared with StringUtils.equal using the same flags and written only when
		// it differs, so userChanged tells whether an update is needed.
		if ( !StringUtils.equal( rightsUser.getLogin(), login, true, true, false ) ) {
			rightsUser.setLogin( login );
			userChanged = true;
		}
		String ssoKey = employee.stringValue( "SSOKey" );
		if ( !StringUtils.equal( rightsUser.getSSOKey(), ssoKey, true, true, false ) ) {
			rightsUser.setSSOKey( ssoKey );
			userChanged = true;
		}

		// ClientId User from Settings
		if ( employee.has( "ClientAccessMask" ) ) {

			if ( !StringUtils.equal( rightsUser.getClientId(), clientId, true, true, false ) ) {
				rightsUser.setClientId( clientId );
				userChanged = true;
			}

			String clientAccessMask = employee.stringValue( "ClientAccessMask" );
			if ( !StringUtils.equal( rightsUser.getClientAccessMask(), clientAccessMask, true, true, false ) ) {
				rightsUser.setClientAccessMask( clientAccessMask );
				userChanged = true;
			}
		}

		String description = employee.getDisplayName( false );
		if ( !StringUtils.equal( rightsUser.getDescription(), description, true, true, false ) ) {
			rightsUser.setDescription( description );
			userChanged = true;
		}

		String email = employee.stringValue( "Email" );
		if ( !StringUtils.equal( rightsUser.getEmail(), email, true, true, false ) ) {
			rightsUser.setEmail( email );
			userChanged = true;
		}

		String language = employee.stringValue( "Language" );
		if ( !StringUtils.equal( rightsUser.getLanguage(), language, true, true, false ) ) {
			rightsUser.setLanguage( language );
			userChanged = true;
		}


		// Special settings if user was created
		if ( userCreated ) {

			// set dummy password
			rightsUser.setPassword( "d40afa0d1c6d69fde58fd31b7f884" );

			// set user active if Employee active
			rightsUser.setActive( employee.booleanValue( "Active" ) );
		}

		// store changes if necessary
		if ( userChanged || userCreated ) {

			try {
				// All changes are written in one update; if the updated user is the one logged in
				// to this application, the session's user object is replaced so it shows the new
				// values.
				accessManager.update( rightsUser );

				if ( rightsUser.getId().equals( employee.getApplication().getUser().getId() ) ) {
					employee.getApplication().setUser( rightsUser );
				}

			} catch ( DatastoreException ex ) {
				application.log( ex );
			}

		}


		// --- change default role ---
		userName = employee.stringValue( "Employee" );

		// role reference to set into user
		RoleLink oldRole = null;
		if ( oldUser != null ) {
			// oldRole stays null when no stored copy was loaded; force makes the role update run
			// even when old and new roles are equal.
			oldRole = new RoleLink( oldUser.documentLinkValue( "DefaultRole" ) );
		}

		RoleLink newRole = new RoleLink( employee.documentLinkValue( "DefaultRole" ) );

		// if the role has changed
		if ( force || !ObjectUtils.equal( oldRole, newRole, true ) ) {

			accessManager.updateDefaultRole( clientId, userName, oldRole, newRole );
		}


		// local chart directory for user
		userName = userName.replace( ' ', '_' );
		// Spaces become underscores before purifyFileName, so a user name "Sales Team" is
		// "Sales_Team" at that point; mkdirs then creates the directory under charts.
		userName = StringUtils.purifyFileName( userName );

		// local chart directory
		String filename = Fullname.fullname( "charts/" + userName );
		new File( filename ).mkdirs();


		if ( userCreated ) {

			PasswordManager passwordManager = (PasswordManager) application.getComponentOfType( PasswordManager.class );
			// A random password is set only for a user created in this call and only when the
			// password configuration asks for one; otherwise the fixed initial password set above
			// remains.
			if ( passwordManager.getConfig().getNewRandomPassword() ) {
				try {
					passwordManager.setPassword( rightsUser, passwordManager.newRandomPassword(), new ArrayList<Object>(), application.getLocalTime().now().getTime() );
				} catch ( DatastoreException ex ) {
					application.log( ex, "Error while setting random password" );
				}
			}

		}

	}



	/**
	 * Calculate Employee Time Account Changes for overtime
	 * @param tillExclusive - end date (exclusive)
	 * @param calculateOnly - calculate but don't store
	 */
	public Vector calculateOvertime( DateTime tillExclusive, boolean calculateOnly ) throws InvalidDateException {
		// Builds the overtime account entries up to the day before tillExclusive: the existing
		// bookings read from the datastore plus one new entry holding the starting balance and all
		// OverTime durations since the calculation begin. Nothing is saved here;
		// calculateAndSetTimes saves the returned documents.
		double time;

		Vector<Document> timeAccountChanges = new Vector<Document>();
		Application application = employee.getApplication();

		if ( tillExclusive == null ) {
			throw new InvalidDateException( application.getCaption( "End time for Calculation missing" ) );
		}

		// Not allow calculation later than yesterday
		if ( !calculateOnly &&
		            ( ( new Value( tillExclusive ).dateValue().compare( new Value( Server.getServer().now() ).dateValue() ) ) >
		              0 ) ) {
			// Only the date parts are compared, so in booking mode tillExclusive may be today at
			// the latest, which books through yesterday.
			throw new InvalidDateException( application.getCaption( "End time for Calculation later than yesterday" ) );
		}

		// ---  Gather Data ---
		Query overtimeQuery = new Query();

		if ( employee.dateTimeValue( "DateEntryOvertime" ) != null ) {

			DateTime lastBooking = employee.dateTimeValue( "DateEntryOvertime" );

			// last booking before end date: calculate from last booking
			if ( lastBooking.compare( tillExclusive ) < 0 ) {
				// A last booking before tillExclusive forces booking mode, so the run continues
				// from that booking instead of starting again from the very beginning.
				calculateOnly = false;
			}
		}

		// get date to begin calculation
		DateTime calculationBegin = getCalculationBegin( "DateEntryOvertime", calculateOnly );
		// With no booking date, contract or hire date, a single zero entry is returned stating
		// that tracked overtime before that day is ignored.
		if ( calculationBegin == null ) {
			DateTime yesterday = new DateTime( tillExclusive );
			yesterday.add( java.util.Calendar.DAY_OF_YEAR, -1 );

			timeAccountChanges.add( createTimeAccountChange( yesterday, 0.0,
			                                                 "Overtime",
			                                                 application.getCaption( "Tracked Overtime Startup" ),
			                                                 application.getCaption(
			                                                  "All Tracked Overtime before" ) + " " + yesterday.getDateString() + " " + application.getCaption(
			                                                   "is ignored" ),
			                                                 true ) );
			return timeAccountChanges;
		}

		if ( !calculateOnly ) {
			// In booking mode a begin after tillExclusive means the account is already booked past
			// the requested day.
			if ( calculationBegin.compare( tillExclusive ) > 0 ) {
				throw new InvalidDateException( application.getCaption( "End time for Calculation before last DateEntry" ) );
			}
		}

		// date >= calculationBegin
		overtimeQuery.add( com.infodesire.v20.datastore.Query.exp( "Date", ">=", new Value( calculationBegin ) ) );

		time = 0;

		if ( !calculateOnly ) {

			// In booking mode the running total starts from the employee's stored Overtime; in
			// calculate-only mode it starts at 0.
			if ( employee.hasValue( "Overtime" ) && !employee.getValue( "Overtime" ).isNull() ) {
				time = employee.doubleValue( "Overtime" );
			}
		}

		overtimeQuery.setAccessControl( false );
		overtimeQuery.setDocumentType( "WorkingTime" );
		overtimeQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

		overtimeQuery.add( com.infodesire.v20.datastore.Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
		overtimeQuery.add( com.infodesire.v20.datastore.Query.exp( "Presence", "=", new Value( "OverTime" ) ) );
		overtimeQuery.add( com.infodesire.v20.datastore.Query.exp( "Date", "<", new Value( tillExclusive ) ) );

		CollectionDocument overtimes = application.performQuery( overtimeQuery );

		Query overTimeChangesQuery = new Query();

		overTimeChangesQuery.setDocumentType( "EmployeeTimeAccountChange" );

		overTimeChangesQuery.add( com.infodesire.v20.datastore.Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
		overTimeChangesQuery.setAccessControl( false );

		if ( !calculateOnly ) {
			if ( employee.dateTimeValue( "DateEntryOvertime" ) != null ) {
				// Booking mode reads bookings dated after the last booking; calculate-only mode
				// reads only entries whose SystemGenerated is "0", leaving out the system bookings
				// this run recomputes.
				overTimeChangesQuery.add( com.infodesire.v20.datastore.Query.exp( "BookingDate", ">", employee.getValue( "DateEntryOvertime" ) ) );
			}
		} else {
			overTimeChangesQuery.add( com.infodesire.v20.datastore.Query.exp( "SystemGenerated", "=", new Value( "0" ) ) );
		}

		overTimeChangesQuery.add( com.infodesire.v20.datastore.Query.exp( "BookingDate", "<", new Value( tillExclusive ) ) );
		overTimeChangesQuery.add( com.infodesire.v20.datastore.Query.exp( "EmployeeTimeAccountChangeType", "=", new Value( "Overtime" ) ) );

		Sorting s = new Sorting( application );
		s.sort( "BookingDate", true );
		overTimeChangesQuery.setSorting( s );

		// These entries only go into the result list; their amounts are not added to time, which
		// holds just the stored balance and the tracked overtime.
		CollectionDocument overTimeChanges = application.perform( overTimeChangesQuery );
		for ( int i = 0; i < overTimeChanges.getDocumentCount(); i++ ) {
			timeAccountChanges.add( overTimeChanges.getDocument( i ) );
		}

		for ( int i = 0; i < overtimes.getDocumentCount(); i++ ) {
			time = time + overtimes.getDocument( i ).doubleValue( "Duration" );
		}

		// no overtime - no new entry
		if ( time == 0.0 ) {
			// No overtime means no new entry, but the existing entries are still returned.
			return timeAccountChanges;
		}

		DateTime yesterday = new DateTime( tillExclusive );
		yesterday.add( java.util.Calendar.DAY_OF_YEAR, -1 );

		// Example: a stored balance of 5 h and tracked overtime of 2 h and 1.5 h give one entry of
		// 8.5 h dated the day before tillExclusive.
		timeAccountChanges.add( createTimeAccountChange( yesterday,
		                                                 time,
		                                                 "Overtime",
		                                                 application.getCaption( "Tracked Overtime till" ) + " " + yesterday.getDateString(),
		                                                 null, true ) );
		return timeAccountChanges;
	}



	/**
	 * Function to calculate and book special time account for one employee
	 */
	public Vector calculateSpecialTime( DateTime tillExclusive, boolean calculateOnly ) throws InvalidDateException, DatastoreException {

		// Replays the special-time account day by day from the calculation begin to the day before
		// tillExclusive. Each day adds the SpecialTime durations tracked on it and the amounts of
		// existing entries booked on or before it; with contracts, each period start caps the
		// running total at the contract's MaxSpecialTime. Per-period sums become new entries,
		// returned together with the existing ones.
		Application application = employee.getApplication();
		if ( tillExclusive == null ) {
			throw new InvalidDateException( application.getCaption( "End time for Calculation missing" ) );
		}

		// Not allow calculation later than yesterday
		if ( !calculateOnly &&
		            ( ( new Value( tillExclusive ).dateValue().compare( new Value( Server.getServer().now() ).dateValue() ) ) >
		              0 ) ) {
			throw new InvalidDateException( application.getCaption( "End time for Calculation later than yesterday" ) );
		}

		// get last booking date
		if ( employee.dateTimeValue( "DateEntrySpecialTime" ) != null ) {

			DateTime lastBooking = employee.dateTimeValue( "DateEntrySpecialTime" );
			if ( lastBooking.compare( tillExclusive ) < 0 ) {
				// An earlier last booking forces booking mode, so the replay starts the day after
				// it.
				calculateOnly = false;
			}
		}

		Vector<Document> timeAccountChanges = new Vector<Document>();

		// get date to begin calculation
		DateTime calculationBegin = getCalculationBegin( "DateEntrySpecialTime", calculateOnly );

		// Without any begin date only a zero startup entry is returned.
		if ( calculationBegin == null ) {
			DateTime yesterday = new DateTime( tillExclusive );
			yesterday.add( java.util.Calendar.DAY_OF_YEAR, -1 );

			timeAccountChanges.addElement( createTimeAccountChange( yesterday, 0.0, "SpecialTime",
			                                                        application.getCaption( "Tracked SpecialTime Startup" ),
			                                                        application.getCaption( "All Tracked SpecialTime before" ) + " " + yesterday.getDateString() + " " + application.getCaption(
			                                                         "is ignored" ),
			                                                        true ) );

			return timeAccountChanges;
		}

		if ( !calculateOnly ) {

			if ( calculationBegin.compare( tillExclusive ) > 0 ) {
				throw new InvalidDateException( application.getCaption( "End time for Calculation before last DateEntry" ) );
			}
		}

		Query specialTimeChangesQuery = new Query();

		specialTimeChangesQuery.add( com.infodesire.v20.datastore.Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
		specialTimeChangesQuery.setDocumentType( "EmployeeTimeAccountChange" );
		specialTimeChangesQuery.setAccessControl( false );

		if ( !calculateOnly ) {
			if ( employee.dateTimeValue( "DateEntrySpecialTime" ) != null ) {
				specialTimeChangesQuery.add( com.infodesire.v20.datastore.Query.exp( "BookingDate", ">", employee.getValue( "DateEntrySpecialTime" ) ) );
			}
		} else {
			// In calculate-only mode only entries with SystemGenerated "0" are read, since the
			// replay produces the system entries itself.
			specialTimeChangesQuery.add( com.infodesire.v20.datastore.Query.exp( "SystemGenerated", "=", new Value( "0" ) ) );
		}

		specialTimeChangesQuery.add( com.infodesire.v20.datastore.Query.exp( "BookingDate", "<", new Value( tillExclusive ) ) );
		specialTimeChangesQuery.add( com.infodesire.v20.datastore.Query.exp( "EmployeeTimeAccountChangeType", "=", new Value( "SpecialTime" ) ) );
		Sorting s = new Sorting( application );
		s.sort( "BookingDate", true );
		specialTimeChangesQuery.setSorting( s );

		// Sorted by BookingDate so the replay can consume them with a single index moving forward.
		CollectionDocument specialTimeChanges = application.perform( specialTimeChangesQuery );

		for ( int i = 0; i < specialTimeChanges.getDocumentCount(); i++ ) {
			timeAccountChanges.add( specialTimeChanges.getDocument( i ) );
		}

		// Query for special working time
		Query specialtimeQuery = new Query();

		// date >= calculationBegin
		specialtimeQuery.add( com.infodesire.v20.datastore.Query.exp( "Date", ">=", new Value( calculationBegin ) ) );

		double time = 0;

		if ( !calculateOnly ) {

			// The stored SpecialTime balance is the starting point only in booking mode.
			if ( employee.hasValue( "SpecialTime" ) && !employee.getValue( "SpecialTime" ).isNull() ) {
				time = employee.doubleValue( "SpecialTime" );
			}
		}

		specialtimeQuery.setAccessControl( false );
		specialtimeQuery.setDocumentType( "WorkingTime" );
		specialtimeQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

		// fill in other Query fields
		specialtimeQuery.add( com.infodesire.v20.datastore.Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
		specialtimeQuery.add( com.infodesire.v20.datastore.Query.exp( "Presence", "=", new Value( "SpecialTime" ) ) );
		specialtimeQuery.add( com.infodesire.v20.datastore.Query.exp( "Date", "<", new Value( tillExclusive ) ) );

		// Do Query, get Data from "Working Time"
		CollectionDocument specialtimes = application.performQuery( specialtimeQuery );

		// Hashtable to store special times day related
		Hashtable<String, Value> dayTimes = new Hashtable<String, Value>();

		// Durations are summed per date string, so several entries on one day merge into one
		// total; the key must match actualDay.getDateString() below for the day to be found.
		for ( int i = 0; i < specialtimes.getDocumentCount(); i++ ) {
			String day = specialtimes.getDocument( i ).stringValue( "Date" );
			double timeAmount = (specialtimes.getDocument( i ).doubleValue( "Duration" )) ;

			Value amount = dayTimes.get( day );

			// first entry for day
			if ( amount == null ) {
				amount = new Value( 0.0 );
				dayTimes.put( day, amount );
			}

			// add up
			amount.setValue( amount.doubleValue() + timeAmount );

		}

		double actualPeriod = 0;

		int specialTimeChangesIndex = 0;

		// actualDay is a copy advanced in place each iteration; nextPeriodBegin marks the first
		// day of the following contract period.
		DateTime actualDay = new DateTime( calculationBegin );
		DateTime nextPeriodBegin = getNextPeriodBegin( calculationBegin );
		while ( actualDay.compare( tillExclusive ) < 0 ) {

			// At a period start the next boundary is searched from tomorrow, because
			// getNextPeriodBegin returns the given day itself when that day qualifies.
			if ( useContracts() && ( actualDay.compare( nextPeriodBegin ) == 0 ) ) {
				// reset next period begin
				DateTime tomorrow = new DateTime( actualDay );
				tomorrow.add( java.util.Calendar.DAY_OF_YEAR, 1 );
				nextPeriodBegin = getNextPeriodBegin( tomorrow );

				Document contract = getContract( actualDay );
				if ( contract != null ) {
					if ( contract.hasValue( "MaxSpecialTime" ) && !contract.getValue( "MaxSpecialTime" ).isNull() ) {
						double maxSpecialTime = contract.doubleValue( "MaxSpecialTime" );
						// Example: a running total of 50 h against MaxSpecialTime 40 books -10 h
						// with the surplus caption and continues from 40.
						if ( time > maxSpecialTime ) {
							double surplusModificator = maxSpecialTime - time;
							time = maxSpecialTime;
							timeAccountChanges.addElement( createTimeAccountChange( actualDay, surplusModificator,
							                                                        "SpecialTime", application.getCaption( "SpecialTime Period Surplus" ) + " " + actualDay.getDateString(),
							                                                        null, true ) );
						}
					}
				}
			}

			// actualPeriod sums only the tracked hours of the current period, while time also
			// holds the stored balance and the existing entries.
			Value dayTime = dayTimes.get( actualDay.getDateString() );
			if ( dayTime != null ) {
				actualPeriod += dayTime.doubleValue();
				time += dayTime.doubleValue();
			}
			if ( useContracts() ) {
				DateTime tomorrow = new DateTime( actualDay );

				tomorrow.add( java.util.Calendar.DAY_OF_YEAR, 1 );
				// On the last day of a period the period's tracked hours are booked and the period
				// sum restarts at 0.
				if ( tomorrow.compare( nextPeriodBegin ) == 0 ) {
					timeAccountChanges.addElement( createTimeAccountChange( actualDay, actualPeriod, "SpecialTime",
					                                                        application.getCaption( "Tracked SpecialTime till" ) + " " + actualDay.getDateString(),
					                                                        null, true ) );
					actualPeriod = 0;
				}
			}

			// get TimeAccountChanges for this day
			while ( ( ( specialTimeChangesIndex < specialTimeChanges.getDocumentCount() ) &&
			          ( specialTimeChanges.getDocument( specialTimeChangesIndex ).dateValue( "BookingDate" ).compare( actualDay ) <=
			            0 ) ) ) {


				// Existing entries dated on or before this day are applied once each in
				// BookingDate order; they change the running total used for the cap, not the
				// period sum.
				Document specialTimeChange = specialTimeChanges.getDocument( specialTimeChangesIndex );
				specialTimeChangesIndex++;

				time += specialTimeChange.doubleValue( "Amount" );
			}


			// Next day
			actualDay.add( java.util.Calendar.DAY_OF_YEAR, 1 );
		}

		// Hours of an unfinished period, or all hours when contracts are not used, are booked on
		// the day before tillExclusive.
		if ( actualPeriod != 0 ) {
			DateTime yesterday = new DateTime( tillExclusive );
			yesterday.add( java.util.Calendar.DAY_OF_YEAR, -1 );

			timeAccountChanges.addElement( createTimeAccountChange( yesterday,
			                                                        actualPeriod,
			                                                        "SpecialTime",
			                                                        application.getCaption( "Tracked SpecialTime till" ) + " " + yesterday.getDateString(),
			                                                        null, true ) );
		}
		return timeAccountChanges;
	}



	/**
	 * Determines if Union Contracts should be used for an employee in a day
	 * If no contract exists, union contract is assumed
	 */

	public boolean isUnionContract( DateTime day ) throws DatastoreException {
		// Without a contract at day, the last contract that ended before it decides; an employee
		// with no contracts at all counts as having a union contract. Only a NoUnionContract value
		// of true returns false.
		Document contract = getContract( day );

		// no contract at that day: use the contract before
		if ( contract == null ) {
			contract = getContractBefore( day );
		}

		if ( contract != null ) {
			if ( contract.hasValue( "NoUnionContract" ) && contract.booleanValue( "NoUnionContract" ) ) {
				return false;
			}
		}

		return true;
	}



	/**
	 * Function to calculate and book flexible time for one employee
	 *
	 * @param tillExclusive day to calculate exclusive
	 * @param calculateOnly calculate only or store
	 */

	public Vector calculateFlexibleTime( DateTime tillExclusive, boolean calculateOnly ) throws InvalidDateException, DatastoreException {
		// Computes flexible-time entries up to the day before tillExclusive. The daily mode
		// compares each day's recorded hours with its expected hours; the weekly mode chosen by
		// useTimeCheating does the same per calendar week with the FlexibleTimeRequirement rule.
		// Contract periods cap the balance, limit growth and book per-period totals, and days
		// under a no-union contract wipe the balance. Existing entries are returned with the new
		// ones and nothing is saved.
		Application application = employee.getApplication();

		// Map of all contracts of the employee, the contract begins
		// are used as keys
		SortedMap<DateTime, Document> contractsCache = new TreeMap<DateTime, Document>();
		// Contracts are mapped by their begin date so the daily loop can find the valid contract
		// without loading documents each day; contracts without ContractBegin are left out.
		CollectionDocument contracts = getContracts();

		for ( int contractIndex = 0; contractIndex < contracts.getDocumentCount(); contractIndex++ ) {
			Document contractDoc = contracts.getDocument( contractIndex );

			DateTime dateBegin = null;

			if ( !contractDoc.getValue( "ContractBegin" ).isNull() ) {
				dateBegin = contractDoc.dateValue( "ContractBegin" );
			}

			if ( dateBegin != null ) {

				// to avoid a mutable key change -> clone DateTime used as a key
				contractsCache.put( new DateTime( dateBegin ), contractDoc );
			}
		}

		if ( tillExclusive == null ) {
			throw new InvalidDateException(
			 application.getCaption( "End time for Calculation missing" ) );
		}

		// Not allow calculation later than yesterday
		if ( !calculateOnly &&
		            ( ( new Value( tillExclusive ).dateValue().compare(
		             new Value(
		              Server.getServer().now() ).dateValue() ) ) > 0 ) ) {
			throw new InvalidDateException( application.getCaption( "End time for Calculation later than yesterday" ) );
		}

		// ---  Gather Data ---
		Vector<Document> timeAccountChanges = new Vector<Document>();

		// Read once and used throughout the daily loop.
		boolean useContracts = useContracts();

		QueryExpression dateStart = null;

		// get last Booking Date
		if ( employee.dateTimeValue( "DateEntryFlexibleTime" ) != null ) {

			DateTime lastBooking = employee.dateTimeValue( "DateEntryFlexibleTime" );

			// last booking before end date: calculate from last booking
			if ( lastBooking.compare( tillExclusive ) < 0 ) {
				calculateOnly = false;
			}
		}

		// get date from where to calculate
		DateTime calculationBegin = getCalculationBegin( "DateEntryFlexibleTime", calculateOnly );
		// Without a begin date only a zero startup entry is returned.
		if ( calculationBegin == null ) {
			DateTime yesterday = new DateTime( tillExclusive );
			yesterday.add( java.util.Calendar.DAY_OF_YEAR, -1 );

			timeAccountChanges.addElement( createTimeAccountChange( yesterday, 0.0, "Flexible Time",
			                                                        application.getCaption( "Tracked FlexibleTime Startup" ),
			                                                        application.getCaption( "All Tracked FlexibleTime before" ) + " " + yesterday.getDateString() + " " + application.getCaption(
			                                                         "is ignored" ),
			                                                        true ) );
			return timeAccountChanges;
		}
		if ( !calculateOnly ) {
			if ( calculationBegin.compare( tillExclusive ) > 0 ) {
				throw new InvalidDateException( application.getCaption( "End time for Calculation before last DateEntry" ) );
			}
		}

		// date >= calculationBegin
		dateStart = com.infodesire.v20.datastore.Query.exp( "Date", ">=", new Value( calculationBegin ) );

		double time = 0;
		if ( !calculateOnly ) {
			if ( employee.hasValue( "FlexibleTime" ) && !employee.getValue( "FlexibleTime" ).isNull() ) {
				// The stored FlexibleTime balance is the starting point only in booking mode.
				time = employee.doubleValue( "FlexibleTime" );
			}
		}

		Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
		// The customization document is looked up once; the tracking import below depends on its
		// ProjectTimeIsWorkingTime field.
		Document config = projectile.getCustomization( "Projectile" );

		// Query for existing FlexibleTime TAC since last calculation
		Query flexibleTimeChangesQuery = new Query();

		flexibleTimeChangesQuery.setDocumentType( "EmployeeTimeAccountChange" );
		flexibleTimeChangesQuery.setAccessControl( false );

		if ( !calculateOnly ) {
			if ( employee.dateTimeValue( "DateEntryFlexibleTime" ) != null ) {
				flexibleTimeChangesQuery.add( com.infodesire.v20.datastore.Query.exp( "BookingDate", ">", employee.getValue( "DateEntryFlexibleTime" ) ) );
			}
		} else {
			flexibleTimeChangesQuery.add( com.infodesire.v20.datastore.Query.exp( "SystemGenerated", "=", new Value( "0" ) ) );
		}

		flexibleTimeChangesQuery.add( com.infodesire.v20.datastore.Query.exp( "BookingDate", "<", new Value( tillExclusive ) ) );
		flexibleTimeChangesQuery.add( com.infodesire.v20.datastore.Query.exp( "EmployeeTimeAccountChangeType", "=", new Value( "Flexible Time" ) ) );
		flexibleTimeChangesQuery.add( com.infodesire.v20.datastore.Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );

		Sorting s = new Sorting( application );
		s.sort( "BookingDate", true );
		flexibleTimeChangesQuery.setSorting( s );


		CollectionDocument flexibleTimeChanges = new CollectionDocumentImpl( application );
		flexibleTimeChanges = application.perform( flexibleTimeChangesQuery );

		for ( int i = 0; i < flexibleTimeChanges.getDocumentCount(); i++ ) {
			timeAccountChanges.add( flexibleTimeChanges.getDocument( i ) );
		}

		// --- IMPORT OF FLEXIBLETIME DOCUMENT ---
		// Query for Flexibletime Documents ( < tillExclusive and date >= calculationBegin )
		Query flexibletimeQuery = new Query();

		flexibletimeQuery.setAccessControl( false );
		flexibletimeQuery.setDocumentType( "WorkingTime" );
		flexibletimeQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

		// fill in other Query fields
		flexibletimeQuery.add( com.infodesire.v20.datastore.Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );

		// Special time and overtime are handled by their own accounts and planned presence is not
		// recorded work, so none of them count toward flexible time.
		flexibletimeQuery.add( com.infodesire.v20.datastore.Query.exp( "Presence", "!=", new Value( "SpecialTime" ) ) );
		flexibletimeQuery.add( com.infodesire.v20.datastore.Query.exp( "Presence", "!=", new Value( "OverTime" ) ) );
		// Spare time compensation -> don't account
		flexibletimeQuery.add( com.infodesire.v20.datastore.Query.exp( "Presence", "!=", new Value( WorkingTimeType.SPARE_TIME_COMPENSATION.toString() ) ) );

		// Presence "Planned" is not taken into account in calculation
		flexibletimeQuery.add( com.infodesire.v20.datastore.Query.exp( "Presence", "!=", new Value( WorkingTimeType.PRESENT_PLANNED.toString() ) ) );


		// exclude preliminary time types
		List<?> preliminaryAbsences = WorkingTimeType.getAllPreliminary();
		for(Iterator<?> iterator = preliminaryAbsences.iterator();iterator.hasNext();) {
			WorkingTimeType type = (WorkingTimeType)iterator.next();
			flexibletimeQuery.add( com.infodesire.v20.datastore.Query.exp( "Presence", "!=", new Value( type.toString() ) ) );
		}


		// date <tillExclusive
		flexibletimeQuery.add( com.infodesire.v20.datastore.Query.exp( "Date", "<", new Value( tillExclusive ) ) );

		// date >=calculationBegin
		if ( dateStart != null ) {
			flexibletimeQuery.add( dateStart );
		}

		// when Project Time is Working Time -> do not take Presence Types into account
		if ( projectile.getSettings().getProjectTimeIsWorkingTime() ) {
			// This condition reads the settings object, while the tracking import below reads the
			// customization document's ProjectTimeIsWorkingTime field.
			flexibletimeQuery.add( com.infodesire.v20.datastore.Query.exp( "Presence", "!=", new Value( WorkingTimeType.PRESENT.toString() ) ) );
			flexibletimeQuery.add( com.infodesire.v20.datastore.Query.exp( "Presence", "!=", new Value( WorkingTimeType.PRESENT_PLANNED.toString() ) ) );
		}


		// --- IMPORT OF NO FLEXIBLE TIME DOCUMENTS ---
		// Query for special time and overtime documents
		Query notOverlapQuery = new Query();

		notOverlapQuery.setAccessControl( false );
		notOverlapQuery.setDocumentType( "WorkingTime" );
		notOverlapQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

		// fill in other Query fields
		notOverlapQuery.add( com.infodesire.v20.datastore.Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
		// This query has no date limit; it only serves to remove special time and overtime periods
		// from days that already have flexible hours.
		notOverlapQuery.add( com.infodesire.v20.datastore.Query.or( com.infodesire.v20.datastore.Query.exp( "Presence", "=", new Value( "SpecialTime" ) ),
		                                                            com.infodesire.v20.datastore.Query.exp( "Presence", "=", new Value( "OverTime" ) ) ) );


		// Do Query, get flexible time documents
		CollectionDocument flexibletimes = application.performQuery( flexibletimeQuery );

		// Do Query, get Data from "Overtime / Special Time"
		CollectionDocument notOverlapDocuments = application.performQuery( notOverlapQuery );

		// Initialize empty Hashtable, for the flexible dates
		Hashtable<String, TimePeriods> dayTimes = new Hashtable<String, TimePeriods>();

		// Hashtable to save times from documents that have the hours only option
		Hashtable<String, Double> hoursOnlyTimes = new Hashtable<String, Double>();

		// WorkingTime
		for ( int i = 0; i < flexibletimes.getDocumentCount(); i++ ) {

			// Fill FlexibleTimes into HashTable
			String day = flexibletimes.getDocument( i ).stringValue( "Date" );

			// The periods of all entries on one day go into one TimePeriods set, so the day's
			// hours come from getTimeInHours of that set rather than from the stored Durations.
			TimePeriods times = dayTimes.get( day );

			// first entry for day
			if ( times == null ) {
				times = new TimePeriods();
				dayTimes.put( day, times );
			}

			WorkingTime wt = new WorkingTime( flexibletimes.getDocument( i ) );

			for ( int j = 0; j < wt.getPeriodCount(); j++ ) {
				// getDependentPeriod is used for working-time entries, getPeriod for the trackings
				// below.
				times.add( wt.getDependentPeriod( j ) );
			}
		}

		// if Projects times are working times
		if ( config != null && config.hasValue( "ProjectTimeIsWorkingTime" ) && config.booleanValue( "ProjectTimeIsWorkingTime" ) == true ) {

			Query timetrackingQuery = new Query();

			timetrackingQuery.setAccessControl( false );
			timetrackingQuery.setDocumentType( "TimeTracking" );
			timetrackingQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

			// fill in other Query fields
			timetrackingQuery.add( com.infodesire.v20.datastore.Query.exp( "Job.Employee", "=", new Value( new DocumentLink( employee ) ) ) );
			// The tracking query joins Job to TimeTracking through Job.Job and keeps only
			// trackings of this employee's jobs with a positive Time.
			timetrackingQuery.add( com.infodesire.v20.datastore.Query.exp( "TimeTracking.Job", "=", "Job.Job" ) );
			timetrackingQuery.add( com.infodesire.v20.datastore.Query.exp( "TimeTracking.Time", ">", new Value( 0.0 ) ) );

			// date <tillExclusive
			timetrackingQuery.add( com.infodesire.v20.datastore.Query.exp( "Date", "<", new Value( tillExclusive ) ) );

			// date >=calculationBegin
			if ( dateStart != null ) {
				timetrackingQuery.add( dateStart );
			}

			// Fill Projects Times in
			CollectionDocument timetrackings = application.performQuery( timetrackingQuery );
			for ( int i = 0; i < timetrackings.getDocumentCount(); i++ ) {

				String day = timetrackings.getDocument( i ).stringValue( "Date" );
				TimePeriods times = dayTimes.get( day );

				if ( times == null ) {
					times = new TimePeriods();
					dayTimes.put( day, times );
				}

				TimeTracking tt = new TimeTracking( timetrackings.getDocument( i ) );
				for ( int j = 0; j < tt.getPeriodCount(); j++ ) {
					// Hours-only parts are not added as periods; their getPeriodTime values are
					// summed per day in hoursOnlyTimes and added to the day later.
					if ( !tt.isHoursOnly( j ) ) {
						TimePeriod dtPeriod = tt.getPeriod( j );
						times.add( dtPeriod );
					} else {
						double hoursOnlyTime = tt.getPeriodTime( j );
						if ( hoursOnlyTimes.containsKey( day ) ) {
							hoursOnlyTime = hoursOnlyTime + hoursOnlyTimes.get( day ).doubleValue();
						}
						hoursOnlyTimes.put( day, new Double( hoursOnlyTime ) );
					}
				}
			}
		}

		// HANDLING OF NONFLEXIBLE EXCEPTIONS
		for ( int i = 0; i < notOverlapDocuments.getDocumentCount(); i++ ) {

			// Eliminate times marked not flexible from FlexibleTimes
			String day = notOverlapDocuments.getDocument( i ).stringValue( "Date" );
			TimePeriods times = dayTimes.get( day );

			// eliminate / free times from HashTable
			if ( times != null ) {

				// Each period of a special time or overtime entry is freed from that day's set, so
				// those hours do not also count as flexible time. Example: 8:00 to 17:00 recorded
				// with overtime from 15:00 to 17:00 leaves 7 hours for the day.
				WorkingTime wt = new WorkingTime( notOverlapDocuments.getDocument( i ) );


				for ( int j = 0; j < wt.getPeriodCount(); j++ ) {
					times.free( wt.getDependentPeriod( j ) );
				}
			}
		}

		// initialize contract period to check employee contract settings and contract begin
		DateTime currentPeriodBegin = new DateTime( calculationBegin );
		// currentPeriodBegin dates the weekly mode's period entries; nextPeriodBegin is null when
		// contracts are not used.
		DateTime nextPeriodBegin = getNextPeriodBegin( calculationBegin );

		double estimatedWorkingTime = 0;

		double actualPeriod = 0.0;

		Calendar calendar = getCalendar();

		// useTimeCheating chooses the weekly mode; otherwise the daily replay runs.
		if ( !useTimeCheating() ) {

			// check if employee contract gives range for flexible time growing
			if ( application.getTemplate( "EmployeeContract" ) != null &&
			     application.getTemplate( "EmployeeContract" ).hasValue( "MaxFlexibleTimeGrowth" ) ) {

				// With a growth limit, booking is allowed only when tillExclusive is itself a
				// period begin, so the run always ends on the last day of a period.
				DateTime tillInclusive = new DateTime( tillExclusive );
				tillInclusive.add( java.util.Calendar.DATE, -1 );
				// get contract at day before end date
				Document contract = getContractFromCache( contractsCache, tillInclusive );
				if ( contract != null ) {
					// with max growing time calculation is only allowed at period end
					if ( !contract.getValue( "MaxFlexibleTimeGrowth" ).isNull() ) {
						if ( !calculateOnly ) {
							if ( tillExclusive.compare( getNextPeriodBegin( tillExclusive ) ) != 0 ) {
								throw new InvalidDateException( application.getCaption(
								 "Error",
								 "Cannot calculate Employee FlexibleTime for other days than period end, since employee contract has maximum flexible time growth"
								) );

							}
						}
					}
				}
			}


			DateTime actualDay = new DateTime( calculationBegin );

			int flexibleTimeChangeIndex = 0;

			while ( actualDay.compare( tillExclusive ) < 0 ) {

				// get contract at actual day
				Document contract = null;


				// The contract comes from the map built at the start.
				contract = getContractFromCache( contractsCache, actualDay );


				// A day under a contract flagged NoUnionContract applies the existing entries due
				// by then, books the negative of the whole balance and moves on without counting
				// that day's hours. Example: a balance of 12.5 h is cancelled with -12.5 h.
				if ( useContracts && contract != null ) {
					// check contract.NoUnionContract and dont count
					if ( contract.hasValue( "NoUnionContract" ) && contract.booleanValue( "NoUnionContract" ) ) {

						// get FlexibleTimeChanges for this day
						while ( ( ( flexibleTimeChangeIndex < flexibleTimeChanges.getDocumentCount() ) &&
						          ( flexibleTimeChanges.getDocument( flexibleTimeChangeIndex ).dateValue( "BookingDate" ).compare( actualDay ) <=
						            0 ) ) ) {


							Document flexibleTimeChange = flexibleTimeChanges.getDocument( flexibleTimeChangeIndex );
							flexibleTimeChangeIndex++;

							time += flexibleTimeChange.doubleValue( "Amount" );
						}

						// cancel total flexible time
						if ( time != 0 ) {

							timeAccountChanges.addElement( createTimeAccountChange( actualDay,
							                                                        // create booking of other sign
							                                                        -1.0 * time, "Flexible Time",
							                                                        application.getCaption( "No Union Contract" ) + " " + actualDay.getDateString(),
							                                                        null, true ) );

							time = 0.0;
						}

						// Next day
						actualDay.add( java.util.Calendar.DAY_OF_YEAR, 1 );
						continue;
					}
				}

				// At a period start the balance is capped at MaxFlexibleWorkingHours: a balance of
				// 30 h with a cap of 20 h books -10 h.
				if ( useContracts && ( actualDay.compare( nextPeriodBegin ) == 0 ) ) {
					currentPeriodBegin = new DateTime( actualDay );
					DateTime tomorrow = new DateTime( actualDay );
					tomorrow.add( java.util.Calendar.DAY_OF_YEAR, 1 );
					nextPeriodBegin = getNextPeriodBegin( tomorrow );

					if ( contract != null ) {

						if ( !contract.getValue( "MaxFlexibleWorkingHours" ).isNull() ) {
							double maxFlexibleTime = contract.doubleValue( "MaxFlexibleWorkingHours" );
							if ( time > maxFlexibleTime ) {
								double surplusModificator = maxFlexibleTime - time;
								time = maxFlexibleTime;
								timeAccountChanges.addElement( createTimeAccountChange( actualDay, surplusModificator,
								                                                        "Flexible Time", application.getCaption( "FlexibleTime Period Surplus" ) + " " + actualDay.getDateString(),
								                                                        null, true ) );
							}
						}
					}
				}

				// Calculate Estimated Working Time
				estimatedWorkingTime = getEstimatedWorkingTime( actualDay, contractsCache );
				// Each day first loses its expected hours, so days without records pull the
				// balance down. Example: 8 expected hours and 9.5 recorded hours add 1.5 h.
				time -= estimatedWorkingTime;
				actualPeriod -= estimatedWorkingTime;

				TimePeriods dayTime = dayTimes.get( actualDay.getDateString() );
				if ( dayTime != null ) {
					double dayTimeDouble = dayTime.getTimeInHours();

					actualPeriod += dayTimeDouble;
					time += dayTimeDouble;
				}

				// add hours only times within the time period
				if ( hoursOnlyTimes.containsKey( actualDay.getDateString() ) ) {

					double hoursOnly = hoursOnlyTimes.get( actualDay.getDateString() ).doubleValue();
					actualPeriod += hoursOnly;
					time += hoursOnly;
				}

				if ( useContracts ) {
					DateTime tomorrow = new DateTime( actualDay );
					tomorrow.add( java.util.Calendar.DAY_OF_YEAR, 1 );

					// On a period's last day the growth limit is checked first: if the period
					// gained more than MaxFlexibleTimeGrowth, the excess is booked as a negative
					// entry and taken off the balance, while the period entry still books the full
					// period sum. Example: a gain of 12 h with a limit of 10 h books -2 h and then
					// 12 h, a net of 10 h.
					if ( tomorrow.compare( nextPeriodBegin ) == 0 ) {
						// Check if the max growth is set for contract and check
						if ( contract != null ) {

							if ( contract.hasValue( "MaxFlexibleTimeGrowth" ) && !contract.getValue( "MaxFlexibleTimeGrowth" ).isNull() ) {


								double maxFlexibleTimeGrowth = contract.doubleValue( "MaxFlexibleTimeGrowth" );
								if ( actualPeriod > maxFlexibleTimeGrowth ) {
									// cap times that are over the max flexible time growth
									double growthModificator = maxFlexibleTimeGrowth - actualPeriod;
									time += growthModificator;
									timeAccountChanges.addElement( createTimeAccountChange( actualDay, growthModificator,
									                                                        "Flexible Time", application.getCaption( "FlexibleTime Period Growth Limit" ) + " " + actualDay.getDateString(),
									                                                        null, true ) );
								}
							}
						}

						timeAccountChanges.addElement( createTimeAccountChange( actualDay,
						                                                        actualPeriod, "Flexible Time",
						                                                        application.getCaption( "Tracked FlexibleTime till" ) + " " + actualDay.getDateString(),
						                                                        null, true ) );
						actualPeriod = 0.0;
					}
				}

				// get FlexibleTimeChanges for this day
				while ( ( ( flexibleTimeChangeIndex < flexibleTimeChanges.getDocumentCount() ) &&
				          ( flexibleTimeChanges.getDocument( flexibleTimeChangeIndex ).dateValue( "BookingDate" ).compare( actualDay ) <=
				            0 ) ) ) {


					// Existing entries booked on or before this day are applied after the day's
					// hours, each once, in BookingDate order.
					Document flexibleTimeChange = flexibleTimeChanges.getDocument( flexibleTimeChangeIndex );
					flexibleTimeChangeIndex++;

					time += flexibleTimeChange.doubleValue( "Amount" );

				}


				// Next day
				actualDay.add( java.util.Calendar.DAY_OF_YEAR, 1 );
			}

		} else {

			// weekly calculation is only allowed till a Monday ( day of week 2 )
			if ( !calculateOnly ) {
				// In weekly booking mode tillExclusive must be a Monday, so every counted week
				// ends on the Sunday before it.
				if ( tillExclusive.get( java.util.Calendar.DAY_OF_WEEK ) != java.util.Calendar.MONDAY ) {
					throw new InvalidDateException( application.getCaption(
					 "Error",
					 "Cannot calculate Employee FlexibleTime for other days than Sunday since Employee uses weekly FlexibleTime Calculation"
					) );

				}
			}

			// ------- WEEKLY CALCULATION --------
			// the days time is added up weekly

			// weekly time storage
			// key: year_week
			// value: time
			TreeMap<String, Value> weeklyTimes = new TreeMap<String, Value>();
			// Both maps use the same year_week key, so every week present in weeklyTimes also has
			// a planned total.
			TreeMap<String, Value> weeklyPlannedTimes = new TreeMap<String, Value>();

			// holidays per week
			// key: year_week
			// value: vector with holiday types of the week
			TreeMap<String, Vector<Byte>> holidaysInWeek = new TreeMap<String, Vector<Byte>>();

			DateTime actualDay = new DateTime( calculationBegin );
			while ( actualDay.compare( tillExclusive ) < 0 ) {

				// get planned working time for day
				estimatedWorkingTime = getEstimatedWorkingTime( actualDay );

				// get time for day
				TimePeriods dayTime = dayTimes.get( actualDay.getDateString() );

				// add time for day to weekly hashtable
				double presentHoursDay = 0;
				// In this mode getEstimatedWorkingTime runs without the contract map and only
				// clocked periods count; the hours-only tracking totals are not added.
				if ( dayTime != null ) {
					presentHoursDay = dayTime.getTimeInHours();
				}
				Value v;
				Value vP;
				double d;
				double dP;

				// Monday of the week ( day of week 2 ), key from year and week of year
				DateTime weekDate = new DateTime( actualDay );
				// The key is built from the Monday of actualDay's week; when that Monday lies in
				// December but java.util.Calendar already counts it as week 1, the year is raised
				// by one, so the key reads the next year followed by _01.
				weekDate.set( java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY );
				int weekYear = weekDate.get( java.util.Calendar.YEAR );
				if ( weekDate.get( java.util.Calendar.WEEK_OF_YEAR ) == 1 && weekDate.get( java.util.Calendar.MONTH ) == java.util.Calendar.DECEMBER ) weekYear++;
				String year = new Value( weekYear ).stringValue();
				String yearWeek = year + "_" + StringUtils.writeDigits( weekDate.get( java.util.Calendar.WEEK_OF_YEAR ), 2 );

				if ( !weeklyTimes.containsKey( yearWeek ) ) {
					weeklyTimes.put( yearWeek, new Value( presentHoursDay ) );
					weeklyPlannedTimes.put( yearWeek, new Value( estimatedWorkingTime ) );
				} else {
					v = weeklyTimes.get( yearWeek );
					d = v.doubleValue() + presentHoursDay;
					weeklyTimes.put( yearWeek, new Value( d ) );

					vP = weeklyPlannedTimes.get( yearWeek );
					dP = vP.doubleValue() + estimatedWorkingTime;
					weeklyPlannedTimes.put( yearWeek, new Value( dP ) );
				}

				// Every holiday in the week is stored with its type so the weekly requirement can
				// be lowered later.
				byte holidayType = calendar.isHoliday( actualDay );
				if ( holidayType != Calendar.NO_HOLIDAY ) {
					if ( !holidaysInWeek.containsKey( yearWeek ) ) {
						Vector<Byte> holidays = new Vector<Byte>();

						// add new holiday
						holidays.addElement( new Byte( holidayType ) );
						holidaysInWeek.put( yearWeek, holidays );
					} else {
						// get holiday vector
						// add new holiday
						Vector<Byte> holidays = holidaysInWeek.get( yearWeek );
						holidays.addElement( new Byte( holidayType ) );
						holidaysInWeek.put( yearWeek, holidays );

					}
				}

				// Next day
				actualDay.add( java.util.Calendar.DAY_OF_YEAR, 1 );
			}

			// get Required flexible Time Weekly to reduce Weekly Time Account
			Document calendarDoc = calendar.getDocument();

			// Missing calendar fields count as 0; a requirement of 0 cannot exceed the weekly
			// hours, so the no-holiday requirement rule below then never applies.
			double flexibleTimeWeekly = 0;
			if ( calendarDoc.hasValue( "FlexibleTimeRequirement" ) ) {
				flexibleTimeWeekly = calendarDoc.doubleValue( "FlexibleTimeRequirement" );
			}

			// get Working Hours Weekly
			double workingHoursWeek = 0;
			if ( calendarDoc.hasValue( "WorkingHoursWeek" ) ) {
				workingHoursWeek = calendarDoc.doubleValue( "WorkingHoursWeek" );
			}

			// book weekly time for each week
			double weekTime = 0;
			double weekTimePlanned = 0;

			// initialize TAC Index
			int flexibleTimeChangeIndex = 0;

			for ( Iterator iterator = weeklyTimes.keySet().iterator(); iterator.hasNext(); ) {
				String yearWeek = (String) iterator.next();

				weekTime = weeklyTimes.get( yearWeek ).doubleValue();
				weekTimePlanned = weeklyPlannedTimes.get( yearWeek ).doubleValue();

				// week without holidays
				if ( !holidaysInWeek.containsKey( yearWeek ) ) {

					// check weekly worktime for flexibletimerequirement
					if ( weekTime > weekTimePlanned && flexibleTimeWeekly > workingHoursWeek ) {
						// In a week without holidays and with a requirement above the normal
						// weekly hours, only hours beyond the requirement earn flexible time.
						// Example: planned 40, requirement 42 and recorded 45 give 45 + 40 - 42 =
						// 43, so +3 h; recorded 41 is set back to 40, so 0 h.
						if ( weekTime > flexibleTimeWeekly ) {
							weekTime = weekTime + weekTimePlanned - flexibleTimeWeekly;
						} else {
							weekTime = weekTimePlanned;
						}
					}
				} else {
					// get holiday vector
					Vector holidays = holidaysInWeek.get( yearWeek );

					// subtract false worktimes
					double reduceFlexibleWeekly = 0;

					// value of day off is 1/5 * worktime value week
					double workTimeDay = workingHoursWeek / 5;


					// subtract a day or half a day from the requirement for each holiday
					for ( int holidayIndex = 0; holidayIndex < holidays.size(); holidayIndex++ ) {
						byte holidayType = ( (Byte) holidays.elementAt( holidayIndex ) ).byteValue();

						if ( holidayType == Calendar.FULL_HOLIDAY ) {
							reduceFlexibleWeekly += workTimeDay;
						} else // half day is deducted
						{
							reduceFlexibleWeekly += ( workTimeDay / 2 );
						}
					}

					double flexibleTimeWeeklyHoliday = flexibleTimeWeekly - reduceFlexibleWeekly;

					if ( weekTime > weekTimePlanned ) {
						if ( weekTime > flexibleTimeWeeklyHoliday ) {
							weekTime = weekTime + weekTimePlanned - flexibleTimeWeeklyHoliday;
						} else {
							weekTime = weekTimePlanned;
						}
					}
				}

				// weekly time difference is booked to the flexible account
				time += ( weekTime - weekTimePlanned );
				// The week's difference goes both into the balance and into the running period
				// sum.
				actualPeriod += ( weekTime - weekTimePlanned );

				// set date to the Sunday of this week ( Monday + 6 days )
				DateTime insertDate = new DateTime();

				insertDate.setMidnight( false );
				insertDate.set( java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY );
				insertDate.set( java.util.Calendar.YEAR, new Value( yearWeek.substring( 0, 4 ) ).intValue() );
				insertDate.set( java.util.Calendar.WEEK_OF_YEAR, new Value( yearWeek.substring( 5 ) ).intValue() );
				insertDate.add( java.util.Calendar.DATE, 6 );

				// Entries booked before the week's Sunday are applied before the period handling,
				// entries on the Sunday itself only after it.
				while ( ( ( flexibleTimeChangeIndex < flexibleTimeChanges.getDocumentCount() ) &&
				          ( flexibleTimeChanges.getDocument( flexibleTimeChangeIndex ).dateValue( "BookingDate" ).compare(
				           insertDate ) <
				            0 ) ) ) {


					Document flexibleTimeChange = flexibleTimeChanges.getDocument( flexibleTimeChangeIndex );
					flexibleTimeChangeIndex++;

					time += flexibleTimeChange.doubleValue( "Amount" );
				}


				// check if new period started
				if ( insertDate.compare( nextPeriodBegin ) >= 0 ) {

					// A period boundary is reached when the week's Sunday is at or past
					// nextPeriodBegin; the period's entries are dated at the new period begin, and
					// the next search starts from the day after because getNextPeriodBegin returns
					// a qualifying day itself.
					currentPeriodBegin = new DateTime( nextPeriodBegin );
					DateTime tomorrow = new DateTime( nextPeriodBegin );
					tomorrow.add( java.util.Calendar.DAY_OF_YEAR, 1 );
					nextPeriodBegin = getNextPeriodBegin( tomorrow );

					// The contract is looked up directly here instead of in the map. Under
					// NoUnionContract the balance is cancelled and continue skips the rest of this
					// week's handling, including the period entry and the Sunday bookings loop.
					Document contract = getContract( insertDate );

					if ( contract != null && contract.hasValue( "NoUnionContract" ) && contract.booleanValue( "NoUnionContract" ) ) {
						// reduce all time until now
						if ( time != 0 ) {
							timeAccountChanges.addElement( createTimeAccountChange( currentPeriodBegin,
							                                                        -1.0 * time, "Flexible Time",
							                                                        application.getCaption( "No Union Contract" ) + " " + currentPeriodBegin.getDateString(),
							                                                        null, true ) );
							time = 0.0;
						}

						// no time is carried to next period
						continue;
					}

					// Growth and surplus caps work as in the daily mode, but their entries are
					// dated at the new period begin.
					if ( contract != null && contract.hasValue( "MaxFlexibleTimeGrowth" ) && !contract.getValue( "MaxFlexibleTimeGrowth" ).isNull() ) {

						double maxFlexibleTimeGrowth = contract.doubleValue( "MaxFlexibleTimeGrowth" );
						if ( actualPeriod > maxFlexibleTimeGrowth ) {
							double growthModificator = maxFlexibleTimeGrowth - actualPeriod;
							time += growthModificator;
							timeAccountChanges.addElement( createTimeAccountChange( currentPeriodBegin,
							                                                        growthModificator, "Flexible Time",
							                                                        application.getCaption( "FlexibleTime Period Growth Limit" ) + " " + currentPeriodBegin.getDateString(),
							                                                        null, true ) );
						}
					}

					if ( contract != null ) {

						if ( !contract.getValue( "MaxFlexibleWorkingHours" ).isNull() ) {
							double maxFlexibleTime = contract.doubleValue( "MaxFlexibleWorkingHours" );
							if ( time > maxFlexibleTime ) {
								double surplusModificator = maxFlexibleTime - time;
								time = maxFlexibleTime;
								timeAccountChanges.addElement( createTimeAccountChange( currentPeriodBegin,
								                                                        surplusModificator,
								                                                        "Flexible Time",
								                                                        application.getCaption( "FlexibleTime Period Surplus" ) + " " + currentPeriodBegin.getDateString(),
								                                                        null, true ) );
							}
						}
					}

					timeAccountChanges.addElement( createTimeAccountChange( currentPeriodBegin, actualPeriod,
					                                                        "Flexible Time",
					                                                        application.getCaption( "Tracked FlexibleTime till" ) + " " + currentPeriodBegin.getDateString(),
					                                                        null, true ) );

					actualPeriod = 0.0;
				}

				while ( ( ( flexibleTimeChangeIndex < flexibleTimeChanges.getDocumentCount() ) &&
				          ( flexibleTimeChanges.getDocument( flexibleTimeChangeIndex ).dateValue( "BookingDate" ).compare(
				           insertDate ) ==
				            0 ) ) ) {


					Document flexibleTimeChange = flexibleTimeChanges.getDocument( flexibleTimeChangeIndex );
					flexibleTimeChangeIndex++;

					time += flexibleTimeChange.doubleValue( "Amount" );
				}

			}

			// In weekly mode the closing entry is always added, even with a zero amount, and
			// actualPeriod is reset so the shared closing block below does not add a second one.
			DateTime yesterday = new DateTime( tillExclusive );
			yesterday.add( java.util.Calendar.DAY_OF_YEAR, -1 );

			timeAccountChanges.addElement( createTimeAccountChange( yesterday, actualPeriod, "Flexible Time",
			                                                        application.getCaption( "Tracked FlexibleTime till" ) + " " + yesterday.getDateString(),
			                                                        null, true ) );
			actualPeriod = 0;

		}

		// The daily mode closes an unfinished period on the day before tillExclusive; a zero
		// remainder adds nothing.
		if ( actualPeriod != 0.0 ) {

			DateTime yesterday = new DateTime( tillExclusive );
			yesterday.add( java.util.Calendar.DAY_OF_YEAR, -1 );

			timeAccountChanges.addElement( createTimeAccountChange( yesterday, actualPeriod, "Flexible Time",
			                                                        application.getCaption( "Tracked FlexibleTime till" ) + " " + yesterday.getDateString(),
			                                                        null, true ) );
		}

		return timeAccountChanges;
	}



	/**
	 * Function to calculate and book Vacation for an employee
	 *
	 * @param tillExclusive - date and time till calculation happens ( not including this moment)
	 * @param calculateOnly - only get calculated values, dont store them
	 */
	public Vector calculateHoliday( DateTime tillExclusive, boolean calculateOnly ) throws InvalidDateException, DatastoreException {

		// Booking runs also store DateContractEnd on the employee through the three-argument form;
		// calculate-only runs do not.
		return calculateHoliday( tillExclusive, calculateOnly, !calculateOnly );
	}



	/**
	 * Function to calculate and book Vacation for an employee
	 *
	 * @param tillExclusive - date and time till calculation happens ( not including this moment)
	 * @param calculateOnly - only get calculated values, dont store them
	 * @param bookingsWillBeSaved - if bookings will be saved right after calculation
	 */
	public Vector calculateHoliday( DateTime tillExclusive, boolean calculateOnly, boolean bookingsWillBeSaved ) throws InvalidDateException, DatastoreException {

		// Replays the vacation account, in days, from the calculation begin to the day before
		// tillExclusive. Each taken vacation entry costs half or a whole day, every first of
		// January books last year's taken days and adds the yearly entitlement, and on the
		// calendar's VacationExpiresDate any balance above one yearly entitlement expires. New
		// entries are returned with the existing bookings and nothing is saved.
		Application application = employee.getApplication();

		if ( tillExclusive == null ) {
			throw new InvalidDateException(
			 application.getCaption( "End time for Calculation missing" ) );
		}

		// Not allow calculation later than yesterday
		if ( !calculateOnly &&
		            ( ( new Value( tillExclusive ).dateValue().compare(
		             new Value(
		              Server.getServer().now() ).dateValue() ) ) > 0 ) ) {
			throw new InvalidDateException( application.getCaption( "End time for Calculation later than yesterday" ) );
		}

		// ---  Gather Data ---
		Vector<Document> timeAccountChanges = new Vector<Document>();

		DateTime firstBookingDate = null;

		double time = 0;
		double actualPeriod = 0.0;
		DateTime lastBooking = null;

		// get last Booking date
		if ( employee.dateTimeValue( "DateEntryHoliday" ) != null ) {

			lastBooking = employee.dateTimeValue( "DateEntryHoliday" );

			// last booking before end date: calculate from last booking
			if ( lastBooking.compare( tillExclusive ) < 0 ) {

				// include Holiday in Topical if only Calculation Requested
				if ( calculateOnly ) {
					// In calculate-only mode with an earlier booking, the stored HolidayTopical
					// seeds the period sum, and booking mode is then forced as in the other
					// calculations.
					actualPeriod += employee.doubleValue( "HolidayTopical" );
				}

				calculateOnly = false;
			}
		}

		Query vacationQuery = new Query();

		// get date to begin calculation
		DateTime calculationBegin = getCalculationBegin( "DateEntryHoliday", calculateOnly );

		// In booking mode, a contract change that moved the last contract end later in the year
		// adds extra entitlement, dated at the calculation begin.
		if ( !calculateOnly ) {

			// Booking: Contract TAC for Contract Vacation
			double additionTime = calculateAdditionVacationEntitlement( tillExclusive, bookingsWillBeSaved );

			// When bookings will be saved, this also stores DateContractEnd on the employee and
			// saves it, even when nothing is added.
			if ( additionTime > 0 ) {

				timeAccountChanges.addElement( createTimeAccountChange( calculationBegin, additionTime, "Vacation",
				                                                        application.getCaption( "Contract Vacation Startup" ), null, true ) );

				time += additionTime;
			}

		}  // End of Contract Vacation Booking

		// Without a begin date only a zero startup entry is returned.
		if ( calculationBegin == null ) {

			DateTime yesterday = new DateTime( tillExclusive );
			yesterday.add( java.util.Calendar.DAY_OF_YEAR, -1 );

			timeAccountChanges.addElement( createTimeAccountChange( yesterday, 0.0,
			                                                        "Vacation",
			                                                        application.getCaption(
			                                                         "Tracked Vacation Startup" ),
			                                                        application.getCaption(
			                                                         "All Tracked Vacation before" ) + " " + yesterday.getDateString() + " " + application.getCaption(
			                                                          "is ignored" ),
			                                                        true ) );
			return timeAccountChanges;
		}

		// A first run, or a calculate-only run, starts with one yearly entitlement at the
		// calculation begin; firstBookingDate keeps the first-of-year step from adding it again on
		// that same day.
		if ( ( employee.dateTimeValue( "DateEntryHoliday" ) == null ) || calculateOnly ) {

			double timeBegin = getYearlyVacation( calculationBegin, application );

			timeAccountChanges.addElement( createTimeAccountChange( calculationBegin, timeBegin, "Vacation",
			                                                        application.getCaption( "Contract Vacation Startup" ), null, true ) );


			firstBookingDate = new DateTime( calculationBegin );
			time += timeBegin;
		}

		if ( !calculateOnly ) {

			if ( calculationBegin.compare( tillExclusive ) > 0 ) {
				throw new InvalidDateException( application.getCaption( "End time for Calculation before last DateEntry" ) );
			}
		}

		// date >= calculationBegin
		vacationQuery.add( com.infodesire.v20.datastore.Query.exp( "Date", ">=", new Value( calculationBegin ) ) );


		// Always look for adjustments to vacations
		if ( ( employee.hasValue( "HolidayTopical" ) ) && !calculateOnly ) {
			// In booking mode the stored HolidayTopical is added to the running balance, so the
			// expiry check compares against the whole account.
			time += employee.doubleValue( "HolidayTopical" );
		}

		vacationQuery.setAccessControl( false );

		vacationQuery.setDocumentType( "WorkingTime" );
		vacationQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
		// fill in other Query fields

		vacationQuery.add( com.infodesire.v20.datastore.Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );

		// Presence is matched on the literal Holyday; results are sorted by Date so the day loop
		// can consume them with one index.
		vacationQuery.add( com.infodesire.v20.datastore.Query.exp( "Presence", "=", new Value( "Holyday" ) ) );

		vacationQuery.add( com.infodesire.v20.datastore.Query.exp( "Date", "<", new Value( tillExclusive ) ) );

		Sorting sorting = new Sorting( application );
		sorting.sort( "Date", true );

		vacationQuery.setSorting( sorting );
		// Do Query, get Data
		CollectionDocument vacations = application.performQuery( vacationQuery );

		// get existing TACs before tillExclusive
		Query vacationChangesQuery = new Query();

		vacationChangesQuery.setAccessControl( false );
		vacationChangesQuery.setDocumentType( "EmployeeTimeAccountChange" );

		vacationChangesQuery.add( com.infodesire.v20.datastore.Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
		vacationChangesQuery.add( com.infodesire.v20.datastore.Query.exp( "BookingDate", "<", new Value( tillExclusive ) ) );
		vacationChangesQuery.add( com.infodesire.v20.datastore.Query.exp( "EmployeeTimeAccountChangeType", "=", new Value( "Vacation" ) ) );

		if ( !calculateOnly ) {
			if ( lastBooking != null ) {

				lastBooking.get( java.util.Calendar.DAY_OF_YEAR );
				lastBooking.setMidnight( true );

				// Booking mode reads entries from the last booking day on, with >=, while the
				// other accounts read strictly after their last booking.
				vacationChangesQuery.add( com.infodesire.v20.datastore.Query.exp( "BookingDate", ">=", new Value( lastBooking ) ) );
			}
		} else {

			vacationChangesQuery.add( com.infodesire.v20.datastore.Query.exp( "SystemGenerated", "=", new Value( "0" ) ) );

		}


		Sorting s = new Sorting( application );
		s.sort( "BookingDate", true );
		vacationChangesQuery.setSorting( s );
		CollectionDocument vacationChanges = application.perform( vacationChangesQuery );

		for ( int i = 0; i < vacationChanges.getDocumentCount(); i++ ) {
			timeAccountChanges.add( vacationChanges.getDocument( i ) );
		}

		int vacationIndex = 0;
		int vacationChangesIndex = 0;

		// get expires date from calendar
		DateTime expiresDate = getCalendar().getDocument().dateTimeValue( "VacationExpiresDate" );

		Calendar calendar = getCalendar();

		DateTime actualDay = new DateTime( calculationBegin );

		while ( actualDay.compare( tillExclusive ) < 0 ) {

			// book vacation taken so far at begin of year
			if ( actualDay.get( java.util.Calendar.DAY_OF_YEAR ) == 1 && ( firstBookingDate == null || actualDay.compare( firstBookingDate ) > 0 ) ) {
				// On each first of January after the start, the days taken in the past year are
				// booked as one entry and the period sum restarts.
				timeAccountChanges.addElement( createTimeAccountChange( actualDay,
				                                                        actualPeriod, "Vacation",
				                                                        application.getCaption( "Vacation taken till" ) + " " + actualDay.getDateString(),
				                                                        null, true ) );
				actualPeriod = 0.0;
			}

			// calculate taken vacation on that day
			while ( vacationIndex < vacations.getDocumentCount() ) {
				// Only an entry whose Date compares equal to actualDay is consumed; the first one
				// that does not stops the scan for this day and waits for a later day.
				Document vacation = vacations.getDocument( vacationIndex );
				// Vacations are sorted by Date, so the entries of this day follow each other from
				// the index.
				if ( vacation.dateTimeValue( "Date" ).compare( actualDay ) == 0 ) {
					vacationIndex++;

					int mode = 0;
					if ( vacation.hasValue( "Mode" ) && !vacation.getValue( "Mode" ).isNull() ) {
						mode = vacation.intValue( "Mode" );
					}

					// In case of full day: check users workingtime to determine correct amount
					double hoursTaken;
					// Mode 0 turns hours into days using the day's expected hours and then rounds
					// to 0.5 or 1. Example: 3 h on an 8-hour day is 0.375, raised to 0.5; 5 h is
					// 0.625, set to 1; on a half holiday any entry costs 0.5. An expected time of
					// 0 deducts nothing.
					if ( mode == 0 ) {
						double workingTimeDay = getEstimatedWorkingTime( actualDay );
						hoursTaken = vacation.doubleValue( "Duration" );

						if ( workingTimeDay != 0.0 ) {
							double div = hoursTaken / workingTimeDay;

							// check max 1 day for one entry
							if ( div > 1 ) {
								div = 1;
							}

							// vacation on half holiday is reduced to one half
							byte holidayType = calendar.isHoliday( actualDay );

							if ( holidayType == Calendar.HALF_HOLIDAY ) {
								div = 0.5;
							}

							// check min 1/2 day for one entry
							if ( ( div > 0 ) && ( div < 0.5 ) ) {
								div = 0.5;
							}
							// check for approximation mistakes
							else if ( div > 0.5 ) {
								div = 1;
							}

							time -= div;
							actualPeriod -= div;
						}
					} else if ( mode == 1 ) {

						// Mode 1 always costs half a day and mode 2 a whole day, whatever the
						// Duration; entries with other modes are consumed without any deduction.
						hoursTaken = 0.5;
						time -= hoursTaken;
						actualPeriod -= hoursTaken;
					} else if ( mode == 2 ) {

						hoursTaken = 1.0;
						time -= hoursTaken;
						actualPeriod -= hoursTaken;
					}
				} else {
					break;
				}
			}

			// The yearly entitlement is added on each first of January after the start unless an
			// entry whose Description equals the Contract Vacation Startup caption is already
			// booked on that day.
			if ( ( actualDay.get( java.util.Calendar.DAY_OF_YEAR ) == 1 ) && ( ( firstBookingDate == null ) || ( actualDay.compare( firstBookingDate ) > 0 ) ) ) {

				// get Vacation Entitlement, only add if there isn't a Contract Vacation TAC
				boolean addYearlyHoliday = true;

				// if beginning of period then verify if no contract holiday added
				if ( actualDay.get( java.util.Calendar.DAY_OF_YEAR ) < 365 ) {
					DateTime firstOfYear = new DateTime( actualDay );
					firstOfYear.set( java.util.Calendar.DAY_OF_YEAR, 1 );

					Query q = new Query();
					q.setAccessControl( false );
					q.setDocumentType( "EmployeeTimeAccountChange" );
					q.add( com.infodesire.v20.datastore.Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
					q.add( com.infodesire.v20.datastore.Query.exp( "BookingDate", "=", new Value( firstOfYear ) ) );
					q.add( com.infodesire.v20.datastore.Query.exp( "EmployeeTimeAccountChangeType", "=", new Value( "Vacation" ) ) );
					q.add( com.infodesire.v20.datastore.Query.exp( "Description", "=", new Value( application.getCaption( "Contract Vacation Startup" ) ) ) );

					CollectionDocument tacs = application.performQuery( q );
					if ( tacs.getDocumentCount() > 0 ) {
						addYearlyHoliday = false;
					}
				}

				if ( addYearlyHoliday ) {
					double vacationPerYear = getYearlyVacation( actualDay, application );
					time += vacationPerYear;

					timeAccountChanges.addElement( createTimeAccountChange( actualDay, vacationPerYear, "Vacation",
					                                                        application.getCaption( "Vacation added for" ) + " " + actualDay.get( java.util.Calendar.YEAR ),
					                                                        null, true ) );
				}
			}

			// The expiry date's year is overwritten with the current day's year on every
			// iteration, so only its month and day matter.
			if ( expiresDate != null ) {
				// Set the same year as current day
				expiresDate.set( java.util.Calendar.YEAR, actualDay.get( java.util.Calendar.YEAR ) );

				if ( actualDay.compare( expiresDate ) == 0 ) {

					// Vacation Expires On This Day - calculate expiration
					double maxVacation = getYearlyVacation( actualDay, application );

					// Example: a balance of 35 days against a yearly entitlement of 30 expires 5
					// days; the days taken so far are booked first so that entry precedes the
					// expiry entry on that day.
					if ( time > maxVacation ) {

						double surplusModificator = maxVacation - time;
						time = maxVacation;

						if ( actualPeriod != 0.0 ) {
							timeAccountChanges.addElement( createTimeAccountChange( actualDay,
							                                                        actualPeriod, "Vacation",
							                                                        application.getCaption( "Vacation taken till" ) + " " + actualDay.getDateString(),
							                                                        null, true ) );
							actualPeriod = 0.0;
						}

						timeAccountChanges.addElement( createTimeAccountChange( actualDay,
						                                                        surplusModificator,
						                                                        "Vacation",
						                                                        application.getCaption( "Vacation Expired on" ) + " " + actualDay.getDateString(),
						                                                        null, true ) );
					}
				}
			}

			// Existing entries up to this day change the balance in BookingDate order, which
			// affects later expiry checks.
			while ( ( ( vacationChangesIndex < vacationChanges.getDocumentCount() ) &&
			          ( vacationChanges.getDocument( vacationChangesIndex ).dateValue( "BookingDate" ).compare( actualDay ) <=
			            0 ) ) ) {


				Document vacationChange = vacationChanges.getDocument( vacationChangesIndex );
				vacationChangesIndex++;

				time += vacationChange.doubleValue( "Amount" );
			}

			// Next day
			actualDay.add( java.util.Calendar.DAY_OF_YEAR, 1 );
		}

		// Days taken since the last first of January are booked on the day before tillExclusive.
		if ( actualPeriod != 0.0 ) {

			// Save Vacation taken before tillExclusive
			DateTime yesterday = new DateTime( tillExclusive );
			yesterday.add( java.util.Calendar.DAY_OF_YEAR, -1 );

			timeAccountChanges.addElement( createTimeAccountChange( yesterday,
			                                                        actualPeriod, "Vacation",
			                                                        application.getCaption( "Vacation taken till" ) + " " + yesterday.getDateString(),
			                                                        null, true ) );
		}

		return timeAccountChanges;
	}



	/**
	 * Gets remaining holiday days of employee
	 */
	public double calculateRemaningHoliday( DateTime tillExclusive ) throws InvalidDateException, DatastoreException {
		// Adds up the Amount of every entry a calculateHoliday run with calculateOnly true
		// returns. Example: an entitlement of 30 days, -12 days taken and a manual +2 give 20.
		double daysOff = 0;

		Vector taChanges = calculateHoliday( tillExclusive, true );

		for ( int i = 0; i < taChanges.size(); i++ ) {
			daysOff += ( (Document) taChanges.elementAt( i ) ).doubleValue( "Amount" );
		}

		return daysOff;
	}



	/**
	 * Calculate time storage for a certain employee
	 */
	public Vector calculateTimeStorage( DateTime tillExclusive, boolean calculateOnly ) throws InvalidDateException {
		// Unlike the other calculations this one reads no working-time entries: in booking mode it
		// books the stored TimeStorage balance as one entry dated the day before tillExclusive,
		// after listing existing TimeStorage entries. It shares DateEntryOvertime as its last
		// booking date, and its startup entry carries the Overtime type with TimeStorage captions.
		Vector<Document> timeAccountChanges = new Vector<Document>();

		Application application = employee.getApplication();

		// Check for undefined date
		if ( !calculateOnly && ( tillExclusive == null ) ) {
			// Only booking mode requires tillExclusive here.
			throw new InvalidDateException( application.getCaption( "End time for Calculation missing" ) );
		}

		// time storage uses the last booking date of overtime
		if ( employee.dateTimeValue( "DateEntryOvertime" ) != null ) {

			DateTime lastBooking = employee.dateTimeValue( "DateEntryOvertime" );
			// last booking before end date: calculate from last booking
			if ( lastBooking.compare( tillExclusive ) < 0 ) {
				calculateOnly = false;
			}
		}

		// get date to begin calculation
		DateTime calculationBegin = getCalculationBegin( "DateEntryOvertime", calculateOnly );

		// booking begin date
		if ( calculationBegin == null ) {
			DateTime yesterday = new DateTime( tillExclusive );
			yesterday.add( java.util.Calendar.DAY_OF_YEAR, -1 );

			timeAccountChanges.add( createTimeAccountChange( yesterday, 0.0,
			                                                 "Overtime",
			                                                 application.getCaption( "TimeStorage Startup" ),
			                                                 application.getCaption(
			                                                  "All TimeStorage before" ) + " " + yesterday.getDateString() + " " + application.getCaption(
			                                                   "is ignored" ),
			                                                 true ) );
			return timeAccountChanges;
		}
		if ( !calculateOnly ) {

			if ( calculationBegin.compare( tillExclusive ) > 0 ) {
				throw new InvalidDateException( application.getCaption( "End time for Calculation before last DateEntry" ) );
			}
		}


		double time = 0;
		// get TimeStorage Saldo in Employee
		if ( !calculateOnly ) {
			if ( employee.hasValue( "TimeStorage" ) && !employee.getValue( "TimeStorage" ).isNull() ) {
				// The stored TimeStorage balance is read only in booking mode.
				time = employee.doubleValue( "TimeStorage" );
			}
		}

		// get existing TACs before tillExclusive
		Query query = new Query();
		query.setDocumentType( "EmployeeTimeAccountChange" );

		query.add( com.infodesire.v20.datastore.Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );

		query.setAccessControl( false );

		if ( !calculateOnly ) {
			if ( employee.dateTimeValue( "DateEntryOvertime" ) != null ) {
				query.add( com.infodesire.v20.datastore.Query.exp( "BookingDate", ">", employee.getValue( "DateEntryOvertime" ) ) );
			}
		} else {
			query.add( com.infodesire.v20.datastore.Query.exp( "SystemGenerated", "=", new Value( "0" ) ) );
		}

		query.add( com.infodesire.v20.datastore.Query.exp( "BookingDate", "<", new Value( tillExclusive ) ) );
		query.add( com.infodesire.v20.datastore.Query.exp( "EmployeeTimeAccountChangeType", "=", new Value( "TimeStorage" ) ) );

		Sorting s = new Sorting( application );
		s.sort( "BookingDate", true );
		query.setSorting( s );

		CollectionDocument timeStorageChanges = application.perform( query );

		for ( int i = 0; i < timeStorageChanges.getDocumentCount(); i++ ) {
			timeAccountChanges.add( timeStorageChanges.getDocument( i ) );
		}

		// add TACs
		if ( time == 0 ) {
			// With a zero balance, which includes every run that stays calculate-only, no new
			// entry is made.
			return timeAccountChanges;
		}

		DateTime yesterday = new DateTime( tillExclusive );
		yesterday.add( java.util.Calendar.DAY_OF_YEAR, -1 );

		timeAccountChanges.add( createTimeAccountChange( yesterday,
		                                                 time,
		                                                 "TimeStorage",
		                                                 application.getCaption( "TimeStorage till" ) + " " + yesterday.getDateString(),
		                                                 null, true ) );
		return timeAccountChanges;
	}



	/**
	 * The yearly vacation entitlement, with the settings of the employee's application.
	 */
	public double getYearlyVacation( DateTime year ) throws DatastoreException {
		// Uses the employee's own application for the settings lookup.
		return getYearlyVacation( year, employee.getApplication() );
	}


	/**
	 * Calculate the yearly vacation entitlement for the Employee in a given year
	 * - day or month based depending on the settings
	 * @param year - given day in a year to calculate entitlement
	 */
	public double getYearlyVacation( DateTime year, Application application ) throws DatastoreException {

		// The settings' VacationCalculationTimeBasis string decides: the DAILY interval name
		// selects the day-based rule and any other value the month-based one.
		Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );

		ProjectileSettings settings = projectile.getSettings();

		// check if day or month time Basis Vacation calculation should be used
		if ( settings.getVacationCalculationTimeBasis().equals( TimeInterval.DAILY.toString() ) ) {
			return this.getYearlyVacationDay( year );
		} else {
			return this.getYearlyVacationMonth( year );
		}
	}



	/**
	 * Calculate the yearly vacation entitlement for the Employee in a given year, day based
	 * - round vacation to half day can be set in the settings
	 *
	 * @param year - given day in a year to calculate entitlement
	 */
	public double getYearlyVacationDay( DateTime year ) throws DatastoreException {

		// Pro-rates each visible contract's entitlement by the days it covers in the year of the
		// given date and rounds the total with the quarter and half-day rule below. A contract
		// that began before the year with no end returns its YearlyVacation at once, as does one
		// running past the year when YearlyVacation is set; the other contracts are then ignored.
		if ( !employee.hasValue( "Contracts" ) ) {
			return 0;
		}

		// The employee is reloaded so the Contracts list is read from the stored document.
		employee.reload();

		DateTime yearBegin = new DateTime( year );
		DateTime nextYearBegin;
		// get start of year
		yearBegin.set( java.util.Calendar.DAY_OF_YEAR, 1 );
		yearBegin.set( java.util.Calendar.HOUR_OF_DAY, 0 );
		yearBegin.set( java.util.Calendar.MINUTE, 0 );
		yearBegin.set( java.util.Calendar.SECOND, 0 );
		yearBegin.set( java.util.Calendar.MILLISECOND, 0 );
		nextYearBegin = new DateTime( yearBegin );
		nextYearBegin.add( java.util.Calendar.YEAR, 1 );

		// get all contracts of employee
		ValueList contracts = employee.collectionValue( "Contracts" );

		Application application = employee.getApplication();
		Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );

		double totalVacation = 0;
		int daysOfYear = 365;
		int yearInt = year.get( java.util.Calendar.YEAR );

		// Years divisible by 4 count 366 days in the pro-rating.
		if ( ( yearInt % 4 ) == 0 ) {
			daysOfYear = 366;
		}

		// get vacation entitlement for contracts
		for ( int i = 0; i < contracts.size(); i++ ) {
			// get DocumentLink
			DocumentLink contractLink = contracts.get( i ).documentLinkValue();
			contractLink.setAccessControl( false );
			contractLink.setDocument( null );

			try {
				// Contract Document
				Document contract = application.getDocument( contractLink );

				// contract valid from
				DateTime contractBegin = contract.dateTimeValue( "ContractBegin" );
				DateTime contractEnd = contract.dateTimeValue( "ContractEnd" );

				// Get contract duration in days
				EmployeeContract util = new EmployeeContract( contract );

				// daysWithinContract is the contract's length from EmployeeContract and divides
				// TotalVacation, so TotalVacation is an entitlement for the whole contract rather
				// than per year.
				int daysWithinContract = util.contractTimeSpanDays();

				if ( contractBegin.get( java.util.Calendar.YEAR ) == year.get( java.util.Calendar.YEAR ) ) {
					int startDay = contractBegin.get( java.util.Calendar.DAY_OF_YEAR );
					// startDay is the number of days of the year before the contract begins.
					// Example: a contract beginning on day 183 of a 365-day year, with no end and
					// YearlyVacation 30, covers 365 - 182 = 183 days and earns 30 * 183 / 365,
					// about 15.04 days.
					startDay--;

					if ( contractEnd != null ) {

						if ( contractEnd.compare( nextYearBegin ) >= 0 ) {
							int contractDaysInYear = ( daysOfYear - startDay );

							// if contract.yearlyVacation is set use this as basis
							if ( !contract.getValue( "YearlyVacation" ).isNull() ) {
								totalVacation = totalVacation + ( ( contract.doubleValue( "YearlyVacation" ) * contractDaysInYear ) / daysOfYear );
							}
							else {

								totalVacation = totalVacation + ( ( contract.doubleValue( "TotalVacation" ) * contractDaysInYear ) /
								                                  daysWithinContract );
							}
						} else {


							// With an end inside the year the covered days are endDay - startDay,
							// which counts both the begin day and the end day.
							int endDay = contractEnd.get( java.util.Calendar.DAY_OF_YEAR );
							int contractDaysInYear = ( endDay - startDay );

							// if contract.yearlyVacation is set use this as basis
							if ( !contract.getValue( "YearlyVacation" ).isNull() ) {
								totalVacation = totalVacation + ( ( contract.doubleValue( "YearlyVacation" ) * contractDaysInYear ) / daysOfYear );
							}
							else {

								totalVacation = totalVacation + ( ( contract.doubleValue( "TotalVacation" ) * contractDaysInYear ) /
								                                  daysWithinContract );
							}
						}
					} else {
						int contractDaysInYear = ( daysOfYear - startDay );

						// if contract.yearlyVacation is set use this as basis
						if ( !contract.getValue( "YearlyVacation" ).isNull() ) {
							totalVacation = totalVacation + ( ( contract.doubleValue( "YearlyVacation" ) * contractDaysInYear ) / daysOfYear );
						}
						else {

							totalVacation = totalVacation + ( ( contract.doubleValue( "TotalVacation" ) * contractDaysInYear ) / daysWithinContract );
						}

					}

				}


				// contract began before current year
				if ( contractBegin.compare( yearBegin ) < 0 ) {
					// For a contract that began before the year only the part from the first of
					// January counts; an end inside the year covers its day-of-year count, and a
					// contract ending before the year adds nothing.
					if ( contractEnd != null ) {
						if ( contractEnd.compare( yearBegin ) >= 0 ) {

							if ( contractEnd.compare( nextYearBegin ) >= 0 ) {
								// vacation for full time contract for this year
								if ( !contract.getValue( "YearlyVacation" ).isNull() ) {
									return contract.doubleValue( "YearlyVacation" );
								}
								else {

									// TotalVacation is scaled by the year's days over the contract
									// length.
									totalVacation = totalVacation +
									 ( contract.doubleValue( "TotalVacation" ) * ( ( double ) daysOfYear /
									                                               daysWithinContract ) );
								}
							} else {
								// end before end of current year
								int contractDaysInYear = contractEnd.get( java.util.Calendar.DAY_OF_YEAR );

								// if contract.yearlyVacation is set use this as basis
								if ( !contract.getValue( "YearlyVacation" ).isNull() ) {
									totalVacation = totalVacation + ( ( contract.doubleValue( "YearlyVacation" ) * contractDaysInYear ) / daysOfYear );
								}
								else {

									totalVacation = totalVacation + ( ( contract.doubleValue( "TotalVacation" ) * contractDaysInYear ) /
									                                  daysWithinContract );
								}
							}
						}
					} else {
						// no end date - continues in next year
						return contract.doubleValue( "YearlyVacation" );
					}
				}
			} catch ( AccessException ex ) {
				// employee contract is hidden
			}
		}

		// Round vacation in whole days
		int fullDays = new Value( totalVacation ).intValue();
		double rest = 0;

		// fullDays is taken from Value.intValue and rest is the remaining fraction, or the whole
		// total when fullDays is 0. A rest up to 0.25 is dropped, a rest above 0.25 and below 0.5
		// adds a half day only when the half-day setting is on, and 0.5 or more adds a whole day:
		// rests of 0.2, 0.4 and 0.6 add 0, 0.5 or 0, and 1.
		if ( fullDays > 0 ) {
			Value temp = new Value( totalVacation % fullDays );
			rest = temp.doubleValue();
		} else {
			rest = totalVacation;
		}

		// if rest up to 0.25 days - ignore
		// if rest above 0.25 days and less 0.5 days - round if settings parameter roundVacationHalfDay is set
		// else round to full day

		if ( rest <= 0.25 ) {
			totalVacation = fullDays;
		} else if ( ( rest > 0.25 ) && ( rest < 0.5 ) ) {
			boolean roundVacationHalfDay = projectile.getSettings().getVacationRoundToHalfDay();

			if ( roundVacationHalfDay ) {
				totalVacation = fullDays + 0.5;
			} else {
				totalVacation = fullDays;
			}
		} else if ( rest >= 0.5 ) {
			totalVacation = fullDays + 1;
		}


		return totalVacation;

	}



	/**
	 * Calculate the yearly vacation entitlement for the Employee in a given year, month based
	 * - round vacation to half day can be set in the settings
	 * - yearlyVacation in Contract and TotalVacation in Contract is taken where defined
	 *
	 * @param year - given day in a year to calculate entitlement
	 */
	public double getYearlyVacationMonth( DateTime year ) throws DatastoreException {
		// Month-based variant: each contract's entitlement is split per month, YearlyVacation over
		// 12 months and TotalVacation over the contract's months, and multiplied by the months it
		// covers in the year as computed by EmployeeContract.timeSpanInMonths with the settings.
		// Example: YearlyVacation 30 and 6 months in the year give 15. Contracts without an end
		// run to the next year's begin, contracts with neither field add nothing, and rounding
		// follows the day-based rule.
		if ( !employee.hasValue( "Contracts" ) ) {
			return 0;
		}

		double totalVacation = 0;
		DateTime yearBegin = new DateTime( year );
		DateTime nextYearBegin;
		// get start of year
		yearBegin.set( java.util.Calendar.DAY_OF_YEAR, 1 );
		yearBegin.set( java.util.Calendar.HOUR_OF_DAY, 0 );
		yearBegin.set( java.util.Calendar.MINUTE, 0 );
		yearBegin.set( java.util.Calendar.SECOND, 0 );
		yearBegin.set( java.util.Calendar.MILLISECOND, 0 );
		nextYearBegin = new DateTime( yearBegin );
		nextYearBegin.add( java.util.Calendar.YEAR, 1 );

		// get all contracts of employee
		ValueList contracts = employee.collectionValue( "Contracts" );

		Application application = employee.getApplication();
		Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );

		// get vacation entitlement for contracts
		for ( int i = 0; i < contracts.size(); i++ ) {
			// get DocumentLink
			DocumentLink contractLink = contracts.get( i ).documentLinkValue();
			contractLink.setAccessControl( false );

			try {
				// Contract Document
				Document contract = application.getDocument( contractLink );

				// contract valid from
				DateTime contractBegin = contract.dateTimeValue( "ContractBegin" );
				DateTime contractEnd = contract.dateTimeValue( "ContractEnd" );

				// If no end date is set use begin of next year
				if ( contractEnd == null ) {
					contractEnd = new DateTime( nextYearBegin );
				}

				// Contracts without ContractBegin are skipped.
				if ( ( contractBegin != null ) && ( contractEnd != null ) ) {
					double vacationEntitlement = 0;
					double contractSpanInMonths = 0;
					double monthInContractInYear = 0;

					// If vacation in days is given
					if ( !contract.getValue( "YearlyVacation" ).isNull() ) {

						vacationEntitlement = contract.doubleValue( "YearlyVacation" );

						// get timespan in contract within a year
						monthInContractInYear = EmployeeContract.timeSpanInMonths( contractBegin, contractEnd, yearBegin,
						                                                           nextYearBegin,
						                                                           projectile.getSettings() );

						// month contract lasts overall
						contractSpanInMonths = 12.0;

					} else if ( !contract.getValue( "TotalVacation" ).isNull() ) {
						vacationEntitlement = contract.doubleValue( "TotalVacation" );

						// get timespan in contract within a year
						monthInContractInYear = EmployeeContract.timeSpanInMonths( contractBegin, contractEnd, yearBegin,
						                                                           nextYearBegin,
						                                                           projectile.getSettings() );

						// month contract lasts overall
						contractSpanInMonths = EmployeeContract.timeSpanInMonths( contractBegin, contractEnd, null,
						                                                          null,
						                                                          projectile.getSettings() );
					}

					// calc Vacation Entitlement within the Year - don't divide by zero
					if ( monthInContractInYear != 0.0 ) {
						// The division is guarded only by the months in the year; with
						// YearlyVacation the divisor is a fixed 12.
						totalVacation += ( ( vacationEntitlement / contractSpanInMonths ) *
						                   monthInContractInYear );
					}
				}
			}
			catch ( AccessException ex ) {
				// hidden contract
			}
		}

		// Round vacation in whole days
		int fullDays = new Value( totalVacation ).intValue();
		double rest = 0;

		if ( fullDays > 0 ) {
			Value temp = new Value( totalVacation % fullDays );
			rest = temp.doubleValue();
		} else {
			rest = totalVacation;
		}

		// if rest up to 0.25 days - ignore
		// if rest above 0.25 days and less 0.5 days - round if settings parameter roundVacationHalfDay is set
		// else round to full day

		if ( rest <= 0.25 ) {
			totalVacation = fullDays;
		} else if ( ( rest > 0.25 ) && ( rest < 0.5 ) ) {
			boolean roundVacationHalfDay = projectile.getSettings().getVacationRoundToHalfDay();

			if ( roundVacationHalfDay ) {
				totalVacation = fullDays + 0.5;
			} else {
				totalVacation = fullDays;
			}
		} else if ( rest >= 0.5 ) {
			totalVacation = fullDays + 1;
		}
		return totalVacation;
	}



	/**
	 * Calculate the vacation entitlement of contracts beginning within the given time span
	 */
	public double getVacationEntitlement( DateTime begin, DateTime end ) throws DatastoreException {

		// Adds the pro-rated entitlement of contracts whose begin lies in the begin..end span,
		// with the same formulas getYearlyVacationDay uses for contracts starting in the year,
		// taking the year length and the next year's begin from begin. Contracts that began
		// earlier add nothing. calculateAdditionVacationEntitlement uses it for contracts added
		// after the last booking.
		if ( !employee.hasValue( "Contracts" ) ) {
			return 0;
		}

		employee.reload();

		// begin of next year
		DateTime nextYearBegin;

		nextYearBegin = new DateTime( begin );

		// get Start of Year
		nextYearBegin.set( java.util.Calendar.DAY_OF_YEAR, 1 );
		nextYearBegin.set( java.util.Calendar.HOUR_OF_DAY, 0 );
		nextYearBegin.set( java.util.Calendar.MINUTE, 0 );
		nextYearBegin.set( java.util.Calendar.SECOND, 0 );
		nextYearBegin.set( java.util.Calendar.MILLISECOND, 0 );

		// begin of next year
		nextYearBegin.add( java.util.Calendar.YEAR, 1 );

		// get all contracts of employee
		ValueList contracts = employee.collectionValue( "Contracts" );

		Application application = employee.getApplication();

		double totalVacation = 0;
		int daysOfYear = 365;
		int yearInt = begin.get( java.util.Calendar.YEAR );

		if ( ( yearInt % 4 ) == 0 ) {
			daysOfYear = 366;
		}

		// Timespan to calculate
		TimePeriod timePeriod = new TimePeriod( begin, end );

		for ( int i = 0; i < contracts.size(); i++ ) {
			// get DocumentLink
			DocumentLink contractLink = contracts.get( i ).documentLinkValue();
			contractLink.setAccessControl( false );
			contractLink.setDocument( null );

			try {
				// Contract Document
				Document contract = application.getDocument( contractLink );

				// contract begin / end
				DateTime contractBegin = contract.dateTimeValue( "ContractBegin" );
				DateTime contractEnd = contract.dateTimeValue( "ContractEnd" );

				// Get contract duration in days
				EmployeeContract util = new EmployeeContract( contract );

				int daysWithinContract = util.contractTimeSpanDays();

				// The span check uses TimePeriod.isInside on the contract begin only; the contract
				// end only shapes the covered days.
				if ( timePeriod.isInside( contractBegin ) ) {
					int startDay = contractBegin.get( java.util.Calendar.DAY_OF_YEAR );
					startDay--;

					if ( contractEnd != null ) {
						if ( contractEnd.compare( nextYearBegin ) >= 0 ) {
							int contractDaysInYear = ( daysOfYear - startDay );

							if ( !contract.getValue( "YearlyVacation" ).isNull() ) {
								totalVacation += ( ( contract.doubleValue( "YearlyVacation" ) * contractDaysInYear ) / daysOfYear );
							}
							else {

								totalVacation += ( ( contract.doubleValue( "TotalVacation" ) * contractDaysInYear ) /
								                   daysWithinContract );
							}
						} else {


							int endDay = contractEnd.get( java.util.Calendar.DAY_OF_YEAR );
							int contractDaysInYear = ( endDay - startDay );

							if ( !contract.getValue( "YearlyVacation" ).isNull() ) {
								totalVacation += ( ( contract.doubleValue( "YearlyVacation" ) * contractDaysInYear ) / daysOfYear );
							}
							else {

								totalVacation += ( ( contract.doubleValue( "TotalVacation" ) * contractDaysInYear ) /
								                   daysWithinContract );
							}
						}
					} else {
						int contractDaysInYear = ( daysOfYear - startDay );

						if ( !contract.getValue( "YearlyVacation" ).isNull() ) {
							totalVacation += ( ( contract.doubleValue( "YearlyVacation" ) * contractDaysInYear ) / daysOfYear );
						}
						else {

							totalVacation += ( ( contract.doubleValue( "TotalVacation" ) * contractDaysInYear ) /
							                   daysWithinContract );
						}

					}
				}
			} catch ( AccessException ex ) {
				// employee contract is hidden
			}
		}

		// Round vacation in whole days
		int fullDays = new Value( totalVacation ).intValue();
		double rest = 0;

		if ( fullDays > 0 ) {
			Value temp = new Value( totalVacation % fullDays );
			rest = temp.doubleValue();
		} else {
			rest = totalVacation;
		}


		// if rest up to 0.25 days - ignore
		// if rest above 0.25 days and up to 0.5 days - round if settings parameter roundVacationHalfDay is set
		// else round to full day
		if ( rest <= 0.25 ) {
			// Here a rest of exactly 0.5 falls into the half-day branch, while the two yearly
			// methods round it up to a whole day.
			totalVacation = fullDays;
		} else if ( ( rest > 0.25 ) && ( rest <= 0.5 ) ) {
			Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
			boolean roundVacationHalfDay = projectile.getSettings().getVacationRoundToHalfDay();

			if ( roundVacationHalfDay ) {
				totalVacation = fullDays + 0.5;
			} else {
				totalVacation = fullDays;
			}
		} else if ( rest > 0.5 ) {

			totalVacation = fullDays + 1;
		}

		return totalVacation;
	}



	/**
	 * Return the last contract end date in the year of the given date
	 * return null, if no contract overlaps the year
	 */
	public DateTime getLastContractDateInYear( DateTime date ) {

		// Returns the latest ContractEnd among contracts overlapping the date's year, or the next
		// year's begin when a contract without an end begins before it; that case replaces
		// lastDate whatever it held. Returns null when no contract overlaps.
		DateTime lastDate = null;

		DateTime yearBegin = new DateTime( date );

		// get Start of Year
		yearBegin.set( java.util.Calendar.DAY_OF_YEAR, 1 );
		yearBegin.set( java.util.Calendar.HOUR_OF_DAY, 0 );
		yearBegin.set( java.util.Calendar.MINUTE, 0 );
		yearBegin.set( java.util.Calendar.SECOND, 0 );
		yearBegin.set( java.util.Calendar.MILLISECOND, 0 );

		// begin of next year
		DateTime nextYearBegin = new DateTime( yearBegin );
		nextYearBegin.add( java.util.Calendar.YEAR, 1 );

		// end of date year
		DateTime yearEnd = new DateTime( nextYearBegin );
		yearEnd.add( java.util.Calendar.DATE, -1 );

		// get all contracts of employee
		ValueList contracts = employee.collectionValue( "Contracts" );

		Application application = employee.getApplication();

		TimePeriod yearPeriod = new TimePeriod( yearBegin, nextYearBegin );

		for ( int i = 0; i < contracts.size(); i++ ) {
			// get DocumentLink
			DocumentLink contractLink = contracts.get( i ).documentLinkValue();
			contractLink.setAccessControl( false );


			try {
				// Contract Document
				Document contract = application.getDocument( contractLink );
				// contract begin and end
				if ( contract != null ) {
					DateTime contractBegin = contract.dateTimeValue( "ContractBegin" );

					if ( !contract.getValue( "ContractEnd" ).isNull() ) {
						// if contract overlaps the year
						DateTime contractEnd = contract.dateTimeValue( "ContractEnd" );

						TimePeriod contractPeriod = new TimePeriod( contractBegin, contractEnd );

						if ( yearPeriod.overlaps( contractPeriod ) ) {
							if ( lastDate == null ) {
								lastDate = contractEnd;
							} else {
								if ( lastDate.compare( contractEnd ) < 0 ) {
									lastDate = contractEnd;

								}

							}
						}

					}
					// no end date in contract
					else
					// contract begins before next year
					if ( contractBegin.compare( nextYearBegin ) < 0 ) {
						lastDate = nextYearBegin;
					}
				}


			} // employee contract is hidden
			catch ( AccessException ex ) {

			} catch ( DatastoreException ex ) {
				// Hidden contracts are skipped silently; other datastore failures are logged and
				// the loop continues.
				application.log( ex );
			}
		}

		return lastDate;
	}



	/**
	 * calculate the additional vacation entitlement if the last contract end in the year
	 * moved behind the contract end stored at the employee
	 *
	 * - store done calculation in employee "DateContractEnd"
	 */
	public double calculateAdditionVacationEntitlement( DateTime date, boolean setDate ) {
		// Example: the stored DateContractEnd lies mid-year and a contract added since moves the
		// year's last contract end to year end; the entitlement of contracts beginning between the
		// two dates is returned. Nothing is added when the field is missing or empty.
		double addVacation = 0;

		if ( employee.hasValue( "DateContractEnd" ) ) {

			DateTime lastContractEndInYear = getLastContractDateInYear( date );

			DateTime contractEndInYearLastBooking = null;

			if ( !employee.getValue( "DateContractEnd" ).isNull() ) {
				contractEndInYearLastBooking = employee.dateValue( "DateContractEnd" );
				// contract end changed since last booking?
				if ( ( contractEndInYearLastBooking != null ) &&
				            ( contractEndInYearLastBooking.compare( lastContractEndInYear ) != 0 ) ) {
					// was contract end after last booking in that year?
					if ( contractEndInYearLastBooking.compare( lastContractEndInYear ) < 0 ) {
						// Runs only when the stored end is earlier than the current last contract
						// end in the year. It adds the entitlement of contracts beginning in
						// between; a datastore failure returns 0 and keeps the stored end.
						try {
							// time from contractEndInYearLastBooking to lastContractEndInYear
							addVacation = getVacationEntitlement( contractEndInYearLastBooking, lastContractEndInYear );
						} catch ( DatastoreException ex ) {
							employee.getApplication().log( ex );
							return 0;
						}
					}
				}
			}

			// date of LastContractEnd:
			if ( setDate ) {
				// Without any overlapping contract the stored value becomes the first of the year,
				// so the next comparison starts from there.
				if ( lastContractEndInYear == null ) {

					DateTime yearBegin = new DateTime( date );
					yearBegin.set( java.util.Calendar.DAY_OF_YEAR, 1 );
					yearBegin.set( java.util.Calendar.HOUR_OF_DAY, 0 );
					yearBegin.set( java.util.Calendar.MINUTE, 0 );
					yearBegin.set( java.util.Calendar.SECOND, 0 );
					yearBegin.set( java.util.Calendar.MILLISECOND, 0 );

					employee.setValue( "DateContractEnd", yearBegin );
				} else {
					employee.setValue( "DateContractEnd", lastContractEndInYear );
				}


				// DateContractEnd is internal field
				try {
					// Save failures are logged and the computed addition is still returned.
					employee.save( true, false );
				} catch ( ApplicationException ex1 ) {
					employee.getApplication().log( ex1 );
				} catch ( DatastoreException ex1 ) {
					employee.getApplication().log( ex1 );

				}
			}
		}


		return addVacation;
	}



	/**
	 * Estimated working time for a certain day
	 * depending on work time percentage ( and period availability if set)
	 *
	 * @throws DatastoreException
	 */
	public double getEstimatedWorkingTime( DateTime day ) throws DatastoreException {
		// Works without the contract map, loading contracts as needed.
		return getEstimatedWorkingTime( day, null );

	}



	/**
	 * Estimated working time for a certain day
	 * depending on work time percentage ( and period availability if set)
	 */
	public double getEstimatedWorkingTime( DateTime day, SortedMap contractsCache ) throws DatastoreException {
		// One day is the span from day to the next day; the span form stops before its end.
		DateTime day2 = new DateTime( day );
		day2.add( java.util.Calendar.DAY_OF_YEAR, 1 );

		return getEstimatedWorkingTime( day, day2, contractsCache );
	}



	/**
	 * Estimated working time for a time span
	 * depending on work time percentage ( and period availability if set)
	 * Using contractsCache
	 */
	public double getEstimatedWorkingTime( DateTime begin, DateTime end, SortedMap contractsCache ) throws DatastoreException {

		// Calendar
		Calendar calendar = getCalendar();

		// Without contracts: working days times hours per day times the employee's WorkTime
		// percent, for example 5 days * 8 h * 80 / 100 = 32 h. With contracts it starts at the
		// contract valid at begin, or the next one, and walks through each following contract
		// until end, adding the calendar hours or the contract's weekday planned times, scaled by
		// its WorkTime. Gaps between contracts add nothing.
		DateTime actualDay = new DateTime( begin );
		if ( !useContracts() ) {
			return calendar.getWorkingDays( actualDay, end ) * calendar.getWorkingHoursDay() * employee.doubleValue( "WorkTime" ) / 100;
		}

		double workTime = 0;
		Document contract = null;
		if ( contractsCache == null ) {
			// The contract map is used only for this first lookup; later contracts come from
			// getContractAfter.
			contract = getContract( begin );
		} else {

			contract = getContractFromCache( contractsCache, begin );
		}

		if ( contract == null ) {
			// no contract at begin: start with next contract
			contract = getContractAfter( actualDay );
			if ( contract == null ) {
				// No contract at or after begin means no expected working time.
				return 0;
			}

			actualDay = new DateTime( contract.dateTimeValue( "ContractBegin" ) );
		}

		// loop through all contracts until end date
		while ( actualDay.compare( end ) < 0 ) {
			// check contract end
			if ( contract.dateTimeValue( "ContractEnd" ) == null ) {

				EmployeeContract employeeContractUtil = new EmployeeContract( contract );
				double[] weekdayTimes = employeeContractUtil.plannedTimesForWeekDays();


				// no planned time given in contract
				if ( weekdayTimes == null ) {

					double workingDays = calendar.getWorkingDays( actualDay, end );
					workTime += ( workingDays * calendar.getWorkingHoursDay() * contract.doubleValue( "WorkTime" ) / 100 );

				}
				// planned times for weekdays are given in contract
				else {

					workTime += this.processWeekDayPlannedTimes( actualDay, end, weekdayTimes ) * contract.doubleValue( "WorkTime" ) / 100;

				}

				// An open-ended contract covers the rest of the span, so the loop ends here.
				break;
			} else {
				// contract has an end: calculate till contract end or end date
				DateTime localEnd = contract.dateTimeValue( "ContractEnd" );
				// The contract end is inclusive, so one day is added to get an exclusive end,
				// clipped to end below.
				localEnd.add( java.util.Calendar.DAY_OF_YEAR, 1 );

				// end date lies before the contract end
				if ( localEnd.compare( end ) > 0 ) {
					localEnd = new DateTime( end );
				}

				// get Working time of contract
				EmployeeContract employeeContractUtil = new EmployeeContract( contract );
				double[] weekdayTimes = employeeContractUtil.plannedTimesForWeekDays();

				if ( weekdayTimes == null ) {
					double workingDays = calendar.getWorkingDays( actualDay, localEnd );
					workTime += ( workingDays * calendar.getWorkingHoursDay() * contract.doubleValue( "WorkTime" ) / 100 );
				} else {
					workTime += this.processWeekDayPlannedTimes( actualDay, localEnd, weekdayTimes ) * contract.doubleValue( "WorkTime" ) / 100;
				}
			}

			// get working time of next contracts
			contract = getContractAfter( actualDay );
			if ( contract == null ) {
				break;
			}

			actualDay = new DateTime( contract.dateTimeValue( "ContractBegin" ) );
		}

		return workTime;
	}



	/**
	 * Returns the contract of the employee valid at the given day
	 */
	public Document getContract( DateTime day ) {
		// Returns the first contract in list order whose dates cover the day, both ends included;
		// an open-ended contract covers every day from its begin. Hidden or missing contracts are
		// skipped, and null is returned without contracts or without the EmployeeContract
		// template.
		if ( !employee.hasValue( "Contracts" ) ) {
			return null;
		}

		if ( employee.getApplication().getTemplate( "EmployeeContract" ) == null ) {
			return null;
		}


		// Only the date part of day is compared with the contract dates.
		day = new Value( day ).dateValue();

		// get all contracts of employee
		ValueList contracts = employee.collectionValue( "Contracts" );
		Application application = employee.getApplication();

		for ( int i = 0; i < contracts.size(); i++ ) {

			// get DocumentLink
			DocumentLink contractLink = contracts.get( i ).documentLinkValue();
			contractLink.setAccessControl( false );

			try {
				// Contract Document
				Document contract = application.getDocument( contractLink );

				// test if there is an contract end date
				if ( contract.dateTimeValue( "ContractEnd" ) != null ) {
					if ( ( day.compare( contract.dateTimeValue( "ContractBegin" ) ) >= 0 ) &&
					            ( day.compare( contract.dateTimeValue( "ContractEnd" ) ) <= 0 ) ) {
						return contract;
					}
				} else {
					if ( day.compare( contract.dateTimeValue( "ContractBegin" ) ) < 0 ) {
						continue;
					}

					return contract;

				}
			} catch ( AccessException ex ) {

			} // contract target hidden
			catch ( DataNotFoundException ex ) {

				// contract does not exist
			}
		}

		return null;
	}



	/**
	 * Returns all contracts from collection of employee
	 * - empty if no contract
	 */
	public CollectionDocument getContracts() throws DatastoreException {

		// Returns an empty collection when the employee has no contracts or the EmployeeContract
		// template is missing; hidden contracts are left out.
		Application application = employee.getApplication();
		CollectionDocument contracts = new CollectionDocumentImpl( application );

		// check if employee has contract
		if ( !employee.hasValue( "Contracts" ) ) {
			return contracts;
		}

		// or contract datatype is even defined
		if ( employee.getApplication().getTemplate( "EmployeeContract" ) == null ) {
			return contracts;
		}

		// get all contracts of employee
		ValueList cc = employee.collectionValue( "Contracts" );

		for ( int i = 0; i < cc.size(); i++ ) {

			// get DocumentLink
			DocumentLink contractLink = cc.get( i ).documentLinkValue();
			contractLink.setAccessControl( false );

			try {
				// Contract Document
				Document contract = null;

				contract = application.getDocument( contractLink );

				if ( contract != null ) {
					contracts.addDocument( contract );
				}
			} catch ( AccessException ex ) {

			}
		}

		return contracts;

	}



	/**
	 * should employees use contracts for time calculation or not?
	 */
	public boolean useContracts() {
		// Contracts drive the time calculations only when the EmployeeContract template exists and
		// the employee's Contracts list is non-empty; otherwise calendar and employee settings are
		// used.
		if ( employee.getApplication().getTemplate( "EmployeeContract" ) == null ) {
			return false;
		}

		// employee has no contract - just use calendar settings
		if ( !employee.hasValue( "Contracts" ) ||
		            employee.collectionValue( "Contracts" ).size() == 0 ) {
			return false;
		}

		return true;
	}



	/**
	 * Returns the first contract beginning after given day
	 */
	public Document getContractAfter( DateTime day ) throws DatastoreException {
		// check if employee has contract
		if ( !employee.hasValue( "Contracts" ) ) {
			// Returns the visible contract with the earliest ContractBegin strictly after day; a
			// contract beginning on day itself is not returned.
			return null;
		}

		if ( employee.getApplication().getTemplate( "EmployeeContract" ) == null ) {
			return null;
		}


		// get all contracts of employee
		ValueList contracts = employee.collectionValue( "Contracts" );
		Application application = employee.getApplication();

		// first contract after date
		Document firstContract = null;


		for ( int i = 0; i < contracts.size(); i++ ) {

			// get DocumentLink
			DocumentLink contractLink = contracts.get( i ).documentLinkValue();
			contractLink.setAccessControl( false );

			try {
				// Contract Document
				Document contract = application.getDocument( contractLink );

				// contract has to start after date
				if ( contract.dateTimeValue( "ContractBegin" ).compare( day ) > 0 ) {
					if ( firstContract == null ) {
						firstContract = contract;

					} else {
						if ( firstContract.dateTimeValue( "ContractBegin" ).compare( contract.dateTimeValue( "ContractBegin" ) ) >
						         0 ) {

							firstContract = contract;
						}
					}
				}
			} catch ( AccessException ex ) {}
		}

		return firstContract;
	}



	/**
	 * Returns previous contract of employee given day
	 */
	public Document getContractBefore( DateTime day ) throws DatastoreException {
		// check if employee has contract
		if ( !employee.hasValue( "Contracts" ) ) {
			// Returns the contract with the latest ContractEnd strictly before day; open-ended
			// contracts never qualify. Unlike getContract and getContractAfter it does not check
			// the EmployeeContract template.
			return null;
		}


		// get all contracts of employee
		ValueList contracts = employee.collectionValue( "Contracts" );
		Application application = employee.getApplication();

		// last contract ending before date
		Document lastContract = null;

		for ( int i = 0; i < contracts.size(); i++ ) {

			// get DocumentLink
			DocumentLink contractLink = contracts.get( i ).documentLinkValue();
			contractLink.setAccessControl( false );

			try {
				// Contract Document
				Document contract = application.getDocument( contractLink );

				// contract has to end before date
				if ( contract.dateTimeValue( "ContractEnd" ) != null ) {
					if ( contract.dateTimeValue( "ContractEnd" ).compare( day ) < 0 ) {
						if ( lastContract == null ) {
							lastContract = contract;
						} else {
							if ( lastContract.dateTimeValue( "ContractEnd" ).compare( contract.dateTimeValue( "ContractEnd" ) ) <
							         0 ) {
								lastContract = contract;
							}
						}
					}
				}
			} catch ( AccessException ex ) {}
		}

		return lastContract;
	}



	/**
	 * Function to calculate and set OverTime, FlexibleTime. SpecialTime and Vacation.
	 *
	 * Booking depending on default DateEntry
	 */
	public void calculateAndSetTimes( DateTime day ) throws InvalidDateException, DatastoreException, ApplicationException {

		// All four calculations run in booking mode before anything is saved; only the vacation
		// calculation is told that bookings will be saved, which lets it store DateContractEnd.
		// The entries are then saved one by one without recalculation, the four DateEntry fields
		// move to the day before day, the sums are rebuilt once, and a no-union contract on that
		// last day resets FlexibleTime.
		Vector overtime = calculateOvertime( day, false );
		Vector specialTime = calculateSpecialTime( day, false );
		Vector flexibleTime = calculateFlexibleTime( day, false );
		Vector vacation = calculateHoliday( day, false, true );

		// Save Calculated values
		for ( int i = 0; i < overtime.size(); i++ ) {
			saveTimeAccountChange( (Document) overtime.elementAt( i ), false );
		}

		for ( int i = 0; i < vacation.size(); i++ ) {
			saveTimeAccountChange( (Document) vacation.elementAt( i ), false );
		}

		for ( int i = 0; i < specialTime.size(); i++ ) {
			saveTimeAccountChange( (Document) specialTime.elementAt( i ), false );
		}

		for ( int i = 0; i < flexibleTime.size(); i++ ) {
			saveTimeAccountChange( (Document) flexibleTime.elementAt( i ), false );
		}

		// The previous day - till exclusive the employee Time Account changes
		// were booked
		DateTime endDate = new DateTime( day );
		// Entries cover everything up to but excluding day, so the last booked day is the day
		// before it.
		endDate.add( java.util.Calendar.DAY_OF_YEAR, -1 );

		// Reloading before setting the dates picks up values stored during the calculations, such
		// as DateContractEnd.
		employee.reload();

		employee.setValue( "DateEntryFlexibleTime", endDate );
		employee.setValue( "DateEntryHoliday", endDate );
		employee.setValue( "DateEntrySpecialTime", endDate );
		employee.setValue( "DateEntryOvertime", endDate );
		employee.save( true );

		// Recalculate Employees sum fields depending on Date Entries
		recalculateTimes();

		// recalculateTimes saves the employee itself; reloading gives the stored sums before the
		// union check.
		employee.reload();

		// no union contract at the last calculated day: reset flexible time
		if ( !isUnionContract( endDate ) ) {
			employee.setValue( "FlexibleTime", new Value( ( byte ) 2 ) );
			employee.save( true );
		}
	}



	/**
	 * Get begin date for the next TAC booking: the day after the last booking,
	 * else the first contract begin, else the date hired.
	 * @param skipLastBooking - used to re-calculate last booking
	 *
	 * @return first relevant day
	 */
	protected DateTime getCalculationBegin( String field, boolean skipLastBooking ) {
		// Example: a stored date in the field gives the following day. With skipLastBooking, or
		// without that date, the earliest ContractBegin is used; without contracts, DateHired,
		// which may be null and then sends callers to their startup entry. Contract loading
		// failures go to the handler and that contract is skipped.
		if ( ( !skipLastBooking ) && employee.hasValue( field ) && ( employee.dateTimeValue( field ) != null ) ) {

			DateTime begin = new DateTime( employee.dateTimeValue( field ) );

			begin.add( java.util.Calendar.DAY_OF_YEAR, 1 );

			return begin;

		}

		// booking begin date
		if ( employee.hasValue( "Contracts" ) ) {
			// loop contracts
			Application application = employee.getApplication();

			ValueList contracts = employee.collectionValue( "Contracts" );
			DateTime begin = null;

			for ( int i = 0; i < contracts.size(); i++ ) {
				DocumentLink contractLink = ( contracts.get( i ) ).documentLinkValue();
				contractLink.setAccessControl( false );

				try {
					Document contract = application.getDocument( contractLink );

					DateTime contractBegin = contract.dateTimeValue( "ContractBegin" );
					if ( ( begin == null ) || ( contractBegin.compare( begin ) < 0 ) ) {
						begin = contractBegin;
					}

				} catch ( Exception ex ) {
					application.handleException( ex );
				}

			}

			if ( begin != null ) {
				// return a copy
				return new DateTime( begin );
			}
		}

		return employee.dateTimeValue( "DateHired" );
	}



	/**
	 * Get the starting date of the next period calculation. When
	 * no contract is valid at the day the next contract's begin is used.
	 *
	 * @param day - day to start search from
	 */
	protected DateTime getNextPeriodBegin( DateTime day ) throws DatastoreException {
		// Walks forward from day, day itself included, to the first day that starts a period of
		// the valid contract's Period type: any day for Daily or an empty type, Mondays for
		// Weekly, the first of the month for Monthly, the first of January, April, July or October
		// for Quartal, of January or July for Halfyearly, and the first day of the year for
		// Yearly. Reaching a contract's end switches to the next contract's begin; null means
		// contracts are not used or none follows.
		if ( !useContracts() ) {
			return null;
		}

		DateTime actualDay = new DateTime( day );

		// actual contract
		Document contract = getContract( actualDay );
		if ( contract == null ) {
			contract = getContractAfter( actualDay );
			if ( contract == null ) {
				return null;
			}

			actualDay = new DateTime( contract.dateTimeValue( "ContractBegin" ) );
		}

		while ( true ) {
			// check contract end
			if ( contract.dateTimeValue( "ContractEnd" ) != null &&
			            actualDay.compare( contract.dateTimeValue( "ContractEnd" ) ) >= 0 ) {
				contract = getContractAfter( actualDay );
				if ( contract == null ) {
					return null;
				}

				actualDay = new DateTime( contract.dateTimeValue( "ContractBegin" ) );
			}

			String periodType = contract.stringValue( "Period" );
			if ( periodType == null ) {
				return actualDay;
			}

			if ( periodType.equals( "Daily" ) ) {
				return actualDay;
			}
			// Monday
			if ( ( periodType.equals( "Weekly" ) ) && ( actualDay.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.MONDAY ) ) {
				return actualDay;
			}
			// first of month
			if ( ( periodType.equals( "Monthly" ) ) && ( actualDay.get( java.util.Calendar.DATE ) == 1 ) ) {
				return actualDay;
			}
			// first of January, April, July or October
			if ( ( periodType.equals( "Quartal" ) ) &&
			            ( actualDay.get( java.util.Calendar.DATE ) == 1 ) &&
			            ( ( actualDay.get( java.util.Calendar.MONTH ) == java.util.Calendar.JANUARY ) || ( actualDay.get( java.util.Calendar.MONTH ) == java.util.Calendar.APRIL ) ||
			              ( actualDay.get( java.util.Calendar.MONTH ) == java.util.Calendar.JULY ) ||
			              ( actualDay.get( java.util.Calendar.MONTH ) == java.util.Calendar.OCTOBER ) ) ) {
				return actualDay;
			}
			// first of January or July
			if ( ( periodType.equals( "Halfyearly" ) ) &&
			            ( actualDay.get( java.util.Calendar.DATE ) == 1 ) &&
			            ( ( actualDay.get( java.util.Calendar.MONTH ) == java.util.Calendar.JANUARY ) || ( actualDay.get( java.util.Calendar.MONTH ) == java.util.Calendar.JULY ) ) ) {
				return actualDay;
			}
			// first day of year
			if ( ( periodType.equals( "Yearly" ) ) && ( actualDay.get( java.util.Calendar.DAY_OF_YEAR ) == 1 ) ) {
				return actualDay;
			}


			// Next day
			actualDay.add( java.util.Calendar.DAY_OF_YEAR, 1 );
		}

	}



	/**
	 * Make a new time account change document
	 */
	public Document createTimeAccountChange( DateTime date,
	                                         double amount, String type,
	                                         String description, String note,
	                                         boolean systemGenerated ) {
		// Builds an unsaved EmployeeTimeAccountChange with the given values; Employee and Date are
		// filled only by saveTimeAccountChange, and SystemGenerated is set only when the document
		// has that field.
		Application application = employee.getApplication();
		Document timeAccountChange = application.createDocument( "EmployeeTimeAccountChange" );

		timeAccountChange.setValue( "BookingDate", date );
		timeAccountChange.setValue( "Amount", amount );
		timeAccountChange.setValue( "EmployeeTimeAccountChangeType", type );
		timeAccountChange.setValue( "Description", description );
		timeAccountChange.setValue( "Note", note );


		if ( timeAccountChange.hasValue( "SystemGenerated" ) ) {
			timeAccountChange.setValue( "SystemGenerated", systemGenerated );
		}

		return timeAccountChange;
	}



	/**
	 * Save a time account change document and put user rights on them,
	 * optionally recalculate the sums on the employee
	 */
	public void saveTimeAccountChange( Document timeAccountChange, boolean recalculateTimes ) throws DatastoreException, ApplicationException {

		// Documents in state 1 are left untouched; others get the employee link and the current
		// time as Date before EmployeeTimeAccountChange.createRights is called, and the sums are
		// rebuilt when asked.
		if ( timeAccountChange.getState() != 1 ) {
			timeAccountChange.setValue( "Employee", new DocumentLink( employee ) );
			timeAccountChange.setValue( "Date", new DateTime() );

			EmployeeTimeAccountChange.createRights( timeAccountChange );

			if ( recalculateTimes ) {
				recalculateTimes();
			}
		}
	}



	/**
	 * check if weekly flexible time calculation is needed:
	 * contracts are used, the contract template has a flexible time requirement
	 * and the first contract has a work time of at least 100 percent
	 */
	public boolean useTimeCheating() throws DatastoreException {
		// no contracts - no special calculation
		if ( !useContracts() ) {
			// Only the first contract in the Contracts list is checked, whatever its dates; a
			// WorkTime of at least 100 turns on the weekly calculation. Datastore errors are
			// rethrown, and any other failure is logged and means false.
			return false;
		}

		// no flexible time requirement - no special calculation
		if ( !employee.getApplication().getTemplate( "EmployeeContract" ).hasValue( "FlexibleTimeRequirement" ) ) {
			return false;
		}

		// get all contracts of employee
		ValueList contracts = employee.collectionValue( "Contracts" );
		Application application = employee.getApplication();

		// get DocumentLink
		DocumentLink contractLink = contracts.get( 0 ).documentLinkValue();
		contractLink.setAccessControl( false );

		try {
			// Contract Document
			Document contract = application.getDocument( contractLink );

			if ( contract != null ) {
				if ( contract.doubleValue( "WorkTime" ) >= 100.0 ) {
					return true;
				}

			}
		}

		catch ( DatastoreException ex ) {
			throw ex;
		} // other exception: no special calculation
		catch ( Exception ex ) {
			application.log( ex );
		}

		return false;
	}



	/**
	 * sum planned times of weekdays within given interval
	 */
	protected double processWeekDayPlannedTimes( DateTime begin, DateTime end, double[] weekDayTimes ) {
		// weekDayTimes is indexed by java.util.Calendar DAY_OF_WEEK, 1 for Sunday to 7 for
		// Saturday, so it needs at least eight slots. Full holidays add nothing and half holidays
		// half the planned time. Example: 8 h on each of five weekdays in a week with one half
		// holiday gives 36 h.
		Calendar calendar = getCalendar();
		double sumTime = 0;

		DateTime actualDay = new DateTime( begin );

		// loop for every day : weekday
		while ( actualDay.compare( end ) < 0 ) {
			// day of week from date
			int weekDay = actualDay.get( java.util.Calendar.DAY_OF_WEEK );
			double weekDayTime = weekDayTimes[weekDay];

			byte holidayType = calendar.isHoliday( actualDay );

			// only add if no holiday, half holidays count half
			if ( weekDayTime > 0 ) {
				if ( holidayType == Calendar.NO_HOLIDAY ) {
					sumTime += weekDayTime;
				} else if ( holidayType == Calendar.HALF_HOLIDAY ) {
					sumTime += ( weekDayTime / 2 );
				}
			}

			// next day
			actualDay.add( java.util.Calendar.DAY_OF_YEAR, 1 );
		}

		return sumTime;
	}



	/**
	 * check if employee works full time: employee work time, overridden by
	 * the current ( or next ) contract's work time if contracts are used
	 */
	public boolean isFullTimeEmployee() {

		// Starts from the employee's WorkTime, an empty value counting as full time, then lets the
		// contract valid now, or the next one, decide when its WorkTime is set. Example: employee
		// WorkTime 100 with a current contract at 80 is not full time.
		boolean isFullTimeEmployee = true;

		// check employee work time
		if ( !employee.getValue( "WorkTime" ).isNull() ) {
			double workTime = employee.doubleValue( "WorkTime" );
			if ( workTime < 100.0 ) {
				isFullTimeEmployee = false;
			}
		}

		if ( !this.useContracts() ) {
			return isFullTimeEmployee;
		}

		try {
			// check contract for current datetime
			Document contract = this.getContract( new DateTime() );

			// Current contract not exist
			if ( contract == null ) {
				contract = this.getContractAfter( new DateTime() );
				if ( contract == null ) {
					return isFullTimeEmployee;
				}

				if ( !contract.getValue( "WorkTime" ).isNull() ) {
					double workTime = contract.doubleValue( "WorkTime" );
					if ( workTime < 100.0 ) {
						isFullTimeEmployee = false;
					} else {
						isFullTimeEmployee = true;
					}
				}
			} else {
				if ( !contract.getValue( "WorkTime" ).isNull() ) {
					double workTime = contract.doubleValue( "WorkTime" );
					if ( workTime < 100.0 ) {
						isFullTimeEmployee = false;
					} else {
						isFullTimeEmployee = true;
					}
				}
			}
		} catch ( DatastoreException ex ) {
			employee.getApplication().handleException( ex );
		}

		return isFullTimeEmployee;
	}



	/**
	 * Function to get the number of an employee at a customer
	 *
	 * @param employeeLink documentLink of employee
	 * @param customerLink documentLink of customer
	 */
	public static String getCustomerEmployeeNumber( Application application, DocumentLink employeeLink, DocumentLink customerLink ) {
		// Returns "" when the Employee template has no CustomerMappings field, when no mapping
		// exists or when its EmployeeNumber is empty; with several mappings the first result wins.
		String customerNumber = "";
		DocumentTemplate employeeTemplate = application.getTemplate( "Employee" );

		if ( employeeTemplate.hasValue( "CustomerMappings" ) ) {
			Query query = new Query();
			query.setAccessControl( false );
			query.setDocumentType( "EmployeeCustomerMapping" );
			query.add( Query.exp( "Employee", "=", new Value( employeeLink ) ) );
			query.add( Query.exp( "Customer", "=", new Value( customerLink ) ) );

			CollectionDocument result = application.performQuery( query );

			if ( result.getDocumentCount() > 0 ) {
				Document mapping = null;

				mapping = result.getDocument( 0 );

				if ( mapping != null && !mapping.getValue( "EmployeeNumber" ).isNull() ) {
					customerNumber = mapping.stringValue( "EmployeeNumber" );
				}
			}
		}

		return customerNumber;
	}



	/**
	 * Function to recalculate Sums on Employee from TAC list
	 * up to the DateEntry dates
	 */
	public void recalculateTimes() throws DatastoreException, ApplicationException {

		// Rebuilds each account sum on the employee as the total Amount of its entries booked up
		// to its DateEntry date, then saves once. Overtime goes to OvertimeTopical and vacation to
		// HolidayTopical; PayedOffTime and TimeStorage use DateEntryFlexibleTime as their cutoff.
		// Without a DateEntry date the field is set to a byte-built Value instead of a sum.
		Application application = employee.getApplication();

		// recalc flexible time
		if ( employee.hasValue( "DateEntryFlexibleTime" ) &&
		            ( employee.dateTimeValue( "DateEntryFlexibleTime" ) != null ) ) {

			// get TAC list
			Query tacQuery = new Query();
			tacQuery.setAccessControl( false );
			tacQuery.setDocumentType( "EmployeeTimeAccountChange" );
			tacQuery.add( com.infodesire.v20.datastore.Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
			tacQuery.add( com.infodesire.v20.datastore.Query.exp( "EmployeeTimeAccountChangeType", "=", new Value( "Flexible Time" ) ) );

			// query all internal fields
			tacQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

			// date of calculation
			tacQuery.add( com.infodesire.v20.datastore.Query.exp( "BookingDate", "<=", employee.getValue( "DateEntryFlexibleTime" ) ) );

			CollectionDocument tacs = application.perform( tacQuery );
			// recalculate time account from entries
			double amount = 0;
			for ( int i = 0; i < tacs.getDocumentCount(); i++ ) {
				amount += tacs.getDocument( i ).doubleValue( "Amount" );
			}

			employee.setValue( "FlexibleTime", amount );
		} else {
			employee.setValue( "FlexibleTime", new Value( ( byte ) 2 ) );
		}

		// recalc special time
		if ( employee.hasValue( "DateEntrySpecialTime" ) &&
		       ( employee.dateTimeValue( "DateEntrySpecialTime" ) != null ) ) {

			// get TAC list
			Query tacQuery = new Query();
			tacQuery.setAccessControl( false );
			tacQuery.setDocumentType( "EmployeeTimeAccountChange" );
			tacQuery.add( com.infodesire.v20.datastore.Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
			tacQuery.add( com.infodesire.v20.datastore.Query.exp( "EmployeeTimeAccountChangeType", "=", new Value( "SpecialTime" ) ) );

			// query all internal fields
			tacQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

			tacQuery.add( com.infodesire.v20.datastore.Query.exp( "BookingDate", "<=", employee.getValue( "DateEntrySpecialTime" ) ) );

			CollectionDocument tacs = application.perform( tacQuery );
			// recalculate time account from entries
			double amount = 0;
			for ( int i = 0; i < tacs.getDocumentCount(); i++ ) {
				amount += tacs.getDocument( i ).doubleValue( "Amount" );
			}

			employee.setValue( "SpecialTime", amount );
		} else {
			employee.setValue( "SpecialTime", new Value( ( byte ) 2 ) );
		}

		// recalc overtime
		if ( employee.hasValue( "DateEntryOvertime" ) &&
		            ( employee.dateTimeValue( "DateEntryOvertime" ) != null ) ) {

			// get TAC list
			Query tacQuery = new Query();
			tacQuery.setAccessControl( false );
			tacQuery.setDocumentType( "EmployeeTimeAccountChange" );
			tacQuery.add( com.infodesire.v20.datastore.Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
			tacQuery.add( com.infodesire.v20.datastore.Query.exp( "EmployeeTimeAccountChangeType", "=", new Value( "Overtime" ) ) );

			// query all internal fields
			tacQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			tacQuery.add( com.infodesire.v20.datastore.Query.exp( "BookingDate", "<=", employee.getValue( "DateEntryOvertime" ) ) );

			CollectionDocument tacs = application.perform( tacQuery );
			// recalculate time account from entries
			double amount = 0;
			for ( int i = 0; i < tacs.getDocumentCount(); i++ ) {
				amount += tacs.getDocument( i ).doubleValue( "Amount" );
			}

			employee.setValue( "OvertimeTopical", amount );
		} else {
			employee.setValue( "OvertimeTopical", new Value( ( byte ) 2 ) );
		}

		// recalc holidays
		if ( employee.hasValue( "DateEntryHoliday" ) &&
		            ( employee.dateTimeValue( "DateEntryHoliday" ) != null ) ) {

			// get TAC list
			Query tacQuery = new Query();
			tacQuery.setAccessControl( false );
			tacQuery.setDocumentType( "EmployeeTimeAccountChange" );
			tacQuery.add( com.infodesire.v20.datastore.Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
			tacQuery.add( com.infodesire.v20.datastore.Query.exp( "EmployeeTimeAccountChangeType", "=", new Value( "Vacation" ) ) );

			// query all internal fields
			tacQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			tacQuery.add( com.infodesire.v20.datastore.Query.exp( "BookingDate", "<=", employee.getValue( "DateEntryHoliday" ) ) );

			CollectionDocument tacs = application.perform( tacQuery );
			// recalculate time account from entries
			double amount = 0;

			for ( int i = 0; i < tacs.getDocumentCount(); i++ ) {
				amount += tacs.getDocument( i ).doubleValue( "Amount" );
			}

			employee.setValue( "HolidayTopical", amount );
		} else {
			employee.setValue( "HolidayTopical", new Value( ( byte ) 2 ) );
		}

		// recalc flexible time payed off
		if ( employee.hasValue( "DateEntryFlexibleTime" ) &&
		            ( employee.dateTimeValue( "DateEntryFlexibleTime" ) != null ) ) {

			// get TAC list
			Query tacQuery = new Query();
			tacQuery.setAccessControl( false );
			tacQuery.setDocumentType( "EmployeeTimeAccountChange" );
			tacQuery.add( com.infodesire.v20.datastore.Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
			tacQuery.add( com.infodesire.v20.datastore.Query.exp( "EmployeeTimeAccountChangeType", "=", new Value( "PayedOffTime" ) ) );

			// query all internal fields
			tacQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

			tacQuery.add( com.infodesire.v20.datastore.Query.exp( "BookingDate", "<=", employee.getValue( "DateEntryFlexibleTime" ) ) );

			CollectionDocument tacs = application.perform( tacQuery );
			// recalculate time account from entries
			double amount = 0;
			for ( int i = 0; i < tacs.getDocumentCount(); i++ ) {
				amount += tacs.getDocument( i ).doubleValue( "Amount" );
			}

			employee.setValue( "PayedOffTime", amount );
		} else {
			employee.setValue( "PayedOffTime", new Value( ( byte ) 2 ) );
		}

		// recalc time storage
		if ( employee.hasValue( "DateEntryFlexibleTime" ) &&
		       ( employee.dateTimeValue( "DateEntryFlexibleTime" ) != null ) ) {

			// get TAC list
			Query tacQuery = new Query();
			tacQuery.setAccessControl( false );
			tacQuery.setDocumentType( "EmployeeTimeAccountChange" );
			tacQuery.add( com.infodesire.v20.datastore.Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
			tacQuery.add( com.infodesire.v20.datastore.Query.exp( "EmployeeTimeAccountChangeType", "=", new Value( "TimeStorage" ) ) );

			// query all internal fields
			tacQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

			tacQuery.add( com.infodesire.v20.datastore.Query.exp( "BookingDate", "<=", employee.getValue( "DateEntryFlexibleTime" ) ) );

			CollectionDocument tacs = application.perform( tacQuery );
			// recalculate time account from entries
			double amount = 0;
			for ( int i = 0; i < tacs.getDocumentCount(); i++ ) {
				amount += tacs.getDocument( i ).doubleValue( "Amount" );
			}

			employee.setValue( "TimeStorage", amount );
		} else {
			employee.setValue( "TimeStorage", new Value( ( byte ) 2 ) );
		}

		employee.save( true );
	}



	/**
	 * get contract for the given day from a map of contracts keyed by contract begin
	 */
	public static Document getContractFromCache( SortedMap contractsCache, DateTime actualDay ) {
		// Walks contracts in ascending begin order and returns the first one that begins on the
		// day, has no end, or ends on or after the day; its begin is not otherwise compared with
		// the day. With no match the last contract examined is returned, and null only for a null
		// or empty map or a null day.
		Document contract = null;

		if ( ( contractsCache == null ) || ( actualDay == null ) ) {
			return contract;
		}

		for ( Iterator iterator = contractsCache.keySet().iterator(); iterator.hasNext(); ) {
			// get curent date
			DateTime dateKey = (DateTime) iterator.next();

			// get contract cache element
			contract = (Document) contractsCache.get( dateKey );

			// beginDate of contract
			if ( actualDay.compare( dateKey ) == 0 ) {
				return contract;
			}

			// contract without end
			if ( contract.getValue( "ContractEnd" ).isNull() ) {
				return contract;
			}

			// get contract end from contract
			DateTime contractEnd = new DateTime( contract.dateValue( "ContractEnd" ) );

			// return found contract if actual day is not after contract end
			if ( actualDay.compare( contractEnd ) <= 0 ) {
				return contract;
			}

		}

		return contract;
	}



	/**
	 * function to load projects (for employee choice)
	 */
	public static void loadProjects( View view ) {


		// Refills the Project field's choice list from the employee chosen in the view's document.
		// Without an employee the shared EmptyProject collection is cleared and the Project value
		// set to a byte-built Value; with one, a collection named after the employee's string form
		// receives the projects it manages or works on. The view is redisplayed either way.
		Application application = view.getApplication();
		Document document = view.getDocument();

		Document employee = null;
		DocumentLink employeeLink = null;

		try {
			// A missing link leaves employee null; load errors are logged and access errors
			// ignored, both leading to the empty choice.
			employeeLink = document.getValue( "Employee" ).documentLinkValue();

			if ( employeeLink != null ) {
				employee = application.getDocument( employeeLink );
			}
		} catch ( DatastoreException ex ) {

			application.log( ex );
		} catch ( AccessException ex ) {

		}

		// Nothing changes when the view has no Project component.
		if ( view.get( "Project" ) != null ) {
			if ( employee == null ) {
				// set empty collection
				CollectionManager collectionManager = application.getCollectionManager();

				ValueList coll = collectionManager.getCollection( "EmptyProject" );
				coll.clear();

				( (FieldComponent) view.get( "Project" ) ).setQuery( null );
				( (FieldComponent) view.get( "Project" ) ).setCollection( "EmptyProject" );

				document.setValue( "Project", new Value( ( byte ) 8 ) );
			} else {
				// load possible projects into project component
				String collectionName = "Projects_Of_" + employee;

				( (FieldComponent) view.get( "Project" ) ).setQuery( null );
				( (FieldComponent) view.get( "Project" ) ).setCollection( collectionName );

				// The document's Query property is removed and its Collection property set,
				// matching what the component receives just above.
				document.removeProperty( document.getIndex( "Project" ), "Query" );
				document.setProperty( "Project", "Collection", new Value( collectionName ) );

				CollectionDocument projects = new Employee( employee ).loadProjects();
				application.getCollectionManager().setCollection( collectionName, projects.getCollection() );


				if ( !projects.getCollection().contains( document.getValue( "Project" ) ) ) {
				}
			}
		}

		view.redisplay();
	}



	/**
	 * Function to load top projects (for employee choice)
	 */
	public static void loadTopProjects( View view ) {

		// Same flow as loadProjects(View), but the list comes from loadTopProjects.
		Application application = view.getApplication();
		Document document = view.getDocument();

		Document employee = null;
		DocumentLink employeeLink = null;

		// update allowed Projects
		try {
			employeeLink = document.getValue( "Employee" ).documentLinkValue();

			if ( employeeLink != null ) {
				employee = application.getDocument( employeeLink );
			}

		} catch ( DatastoreException ex ) {

			application.log( ex );
		} catch ( AccessException ex ) {

		}

		if ( view.get( "Project" ) != null ) {
			if ( employee == null ) {
				// set empty collection
				CollectionManager collectionManager = application.getCollectionManager();

				ValueList coll = collectionManager.getCollection( "EmptyProject" );
				coll.clear();

				( (FieldComponent) view.get( "Project" ) ).setQuery( null );
				( (FieldComponent) view.get( "Project" ) ).setCollection( "EmptyProject" );

				document.setValue( "Project", new Value( ( byte ) 8 ) );
			} else {
				String collectionName = "Projects_Of_" + employee;

				( (FieldComponent) view.get( "Project" ) ).setQuery( null );
				( (FieldComponent) view.get( "Project" ) ).setCollection( collectionName );

				document.removeProperty( document.getIndex( "Project" ), "Query" );
				document.setProperty( "Project", "Collection", new Value( collectionName ) );

				CollectionDocument projects = new Employee( employee ).loadTopProjects();
				application.getCollectionManager().setCollection( collectionName, projects.getCollection() );


				if ( !projects.getCollection().contains( document.getValue( "Project" ) ) ) {
				}
			}
		}

		view.redisplay();
	}



	/**
	 * get all projects of an employee
	 */
	public CollectionDocument loadProjects() {
		// Runs two queries with access control on, for projects listing the employee in
		// ProjectManagers and in ProjectTeam; the second result is merged into the first and the
		// whole sorted with ValueComparator.
		Application application = employee.getApplication();

		Value employeeValue = new Value( employee.createDocumentLink() );

		Query query = new Query();
		query.setType( "Project" );
		query.setAccessControl( true );
		query.add( com.infodesire.v20.datastore.Query.exp( "ProjectManagers", "contains", employeeValue ) );
		CollectionDocument result = application.performQuery( query );

		query = new Query();
		query.setDocumentType( "Project" );
		query.setAccessControl( true );
		query.add( com.infodesire.v20.datastore.Query.exp( "ProjectTeam", "contains", employeeValue ) );
		result.add( application.performQuery( query ), false, ( byte ) 1 );

		result.sort( new ValueComparator( application ) );
		return result;
	}



	/**
	 * get active top projects of an employee
	 */
	public CollectionDocument loadTopProjects() {
		// Runs the same two queries, each with an added ParentProject condition, then keeps only
		// projects whose Active value matches "Active", in sorted order.
		Application application = employee.getApplication();

		Value employeeValue = new Value( employee.createDocumentLink() );

		// Load first level projects where employee is project manager
		Query query = new Query();
		query.setType( "Project" );
		query.setAccessControl( true );
		query.add( com.infodesire.v20.datastore.Query.exp( "ParentProject", "=", new Value( ( byte ) 8 ) ) );

		query.add( com.infodesire.v20.datastore.Query.exp( "ProjectManagers", "contains", employeeValue ) );
		CollectionDocument result = application.performQuery( query );

		// Load first level projects where employee is project team member
		query = new Query();
		query.setDocumentType( "Project" );
		query.setAccessControl( true );

		query.add( com.infodesire.v20.datastore.Query.exp( "ParentProject", "=", new Value( ( byte ) 8 ) ) );

		query.add( com.infodesire.v20.datastore.Query.exp( "ProjectTeam", "contains", employeeValue ) );
		result.add( application.performQuery( query ), false, ( byte ) 1 );

		result.sort( new ValueComparator( application ) );
		CollectionDocument activeProjects = new CollectionDocumentImpl( application );

		// Filter inactive projects
		for ( int i = 0; i < result.getDocumentCount(); i++ ) {
			Document projectDoc = result.getDocument( i );

			if ( projectDoc.getValue( "Active" ).compareTo( ( byte ) 0, new Value( "Active" ) ) ) {
				activeProjects.addDocument( projectDoc );
			}
		}

		return activeProjects;
	}



	/**
	 * check if given period overlaps the employee's entry and leaving date
	 */
	public static boolean checkEmployeeDates( Document employeeDoc, DateTime begin, DateTime end ) {

		// True unless the employee left before begin or was hired after end; a null bound or a
		// missing date skips that check. Example: an Extradate before begin excludes the employee.
		boolean useEmployee = true;

		DateTime entryDate = null;
		DateTime departureDate = null;

		if ( !employeeDoc.getValue( "DateHired" ).isNull() ) {
			entryDate = employeeDoc.dateValue( "DateHired" );
		}
		if ( employeeDoc.hasValue( "Extradate" ) && !employeeDoc.getValue( "Extradate" ).isNull() ) {
			departureDate = employeeDoc.dateValue( "Extradate" );
		}

		if ( begin != null ) {
			// departure date is < begin
			if ( departureDate != null && departureDate.compareTo( begin ) < 0 ) {
				useEmployee = false;
			}
		}

		if ( end != null ) {
			// end < entryDate
			if ( entryDate != null && end.compareTo( entryDate ) < 0 ) {
				useEmployee = false;
			}
		}

		return useEmployee;
	}



	/**
	 * get all member employees of all units that are managed by given employee
	 */
	public static ValueList getUnitSubordinates( Document employee, Application application ) {
		// Collects the units the employee manages plus all their sub-units from Unit.getSubUnits,
		// then merges the UnitMembers of every collected unit into one list. A null employee gives
		// an empty list. The unit query keeps the Query default for access control, unlike most
		// queries in this class.
		ValueList subordinates = new ValueListImpl( application );

		if ( employee != null ) {

			CollectionDocument allUnits = new CollectionDocumentImpl( application );

			// all units where employee is manager and all sub units of that unit
			Query unitQuery = new Query();
			unitQuery.setDocumentType( "Unit" );
			unitQuery.add( com.infodesire.v20.datastore.Query.exp( "UnitManagers", "contains", new Value( employee.createDocumentLink() ) ) );

			CollectionDocument result = application.performQuery( unitQuery );

			for ( int unitIndex = 0; unitIndex < result.getDocumentCount(); unitIndex++ ) {

				Document unitDoc = result.getDocument( unitIndex );
				allUnits.addDocument( unitDoc, ( byte ) 1 );

				Unit unitUtil = new Unit( unitDoc );
				CollectionDocument subUnits = unitUtil.getSubUnits( true, true );

				// Add all sub units and their subunits
				for ( int subIndex = 0; subIndex < subUnits.getDocumentCount(); subIndex++ ) {

					Document subUnitDoc = subUnits.getDocument( subIndex );
					allUnits.addDocument( subUnitDoc, ( byte ) 1 );
				}
			}

			// Check all units for member employees
			for ( int unitIndex = 0; unitIndex < allUnits.getDocumentCount(); unitIndex++ ) {

				Document unitDoc = allUnits.getDocument( unitIndex );
				ValueList members = unitDoc.collectionValue( "UnitMembers" );
				subordinates.add( members, false, ( byte ) 1 );
			}

		}

		return subordinates;
	}

}
