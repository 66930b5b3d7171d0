/*
 * Computes the planned and actual internal labour cost of a job document, kept apart as salary and
 * as full cost. On first use, load walks the job's planning range, optionally widened to the dates
 * of its time trackings. It cuts that range into PricingPeriod lists at each date where the hourly
 * rate can change. Rates come from the employee's contract or, failing that, from getPricing's
 * fallback chain of employee, project-wise occupation and occupation. createPricing gives each
 * period its share of the job's estimated time by working days in the employee calendar. The
 * estimate getters sum those periods, while getSalary and getFullCost price each time tracking
 * with the period that covers its date, or look up a rate directly when no period does.
 */
package de.norvovex.project.pricing;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.calendar.Calendar;
import de.norvovex.modules.consulting.ConsultingModule;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Employee;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;

import java.util.ArrayList;
import java.util.List;

public class JobPricing
{

	public static final boolean OPTIMIZE_MK = false;

	/**
	 * Employee field that getPricing reads as a directly assigned salary rate; it takes precedence
	 * over occupation rates.
	 */
	private static final String SALARY_FIELD = "Salary";

	/**
	 * Employee field that getPricing reads as the direct full-cost rate; the same name is read
	 * from contracts for full cost in getHourlyPrice, getFullCost and load.
	 */
	private static final String FULL_COST_FIELD = "InternalPrice";

	private Document job;

	private Application application;

	/**
	 * Salary periods in ascending date order, built by load and null until a getter triggers it;
	 * each period stores an inclusive last day.
	 */
	private List<PricingPeriod> periodsSalary;

	/**
	 * Full-cost periods, built in the same load pass as the salary list; their boundaries are
	 * tracked separately and need not match the salary ones.
	 */
	private List<PricingPeriod> periodsFullCost;

	/**
	 * Working-day calendar of the job's employee; load assigns it before its first createPricing
	 * call, and createPricing needs it set.
	 */
	private Calendar calendar;

	/**
	 * Set by load from the Consulting module config when that module exists, so calculateWorkCost
	 * only sees the configured value after load has run.
	 */
	private boolean useAssessableTime = false;

	/**
	 * When true, load derives a missing begin or end bound and widens it to cover the dates of the
	 * job's time trackings.
	 */
	private boolean alsoTrackedInterval;

	/**
	 * Lower bound the periods must reach; load may replace it, and an early value moves the first
	 * period before the planned begin.
	 */
	private DateTime requiredBegin;

	/**
	 * Upper bound; load only uses it to shorten the range below the planned end, never to extend
	 * it.
	 */
	private DateTime requiredEnd;

	/**
	 * Cache that load uses for the employee document and for the job's tracked date range.
	 */
	private ComputationCache recalculateCache;

	/**
	 * Only stores its arguments; no datastore access happens until a getter triggers load.
	 */
	public JobPricing( Document job, ComputationCache recalculateCache, boolean alsoTrackedInterval,
					   DateTime requiredBegin, DateTime requiredEnd ) throws DatastoreException
	{
		this.job = job;
		this.application = job.getApplication();
		this.alsoTrackedInterval = alsoTrackedInterval;
		this.requiredBegin = requiredBegin;
		this.requiredEnd = requiredEnd;
		this.recalculateCache = recalculateCache;
	}

	/**
	 * Builds one period for the half-open range from start up to end, and gives it the share of
	 * the job's EstimatedTime that falls inside the planning range. Example: the planning range
	 * covers 20 working days, the range covers 5 of them and EstimatedTime is 80, so timeFactor is
	 * 0.25 and the period gets 20 hours.
	 */
	private PricingPeriod createPricing( DateTime start, DateTime end, Value hourlyPrice, DocumentLink source )
	{
		// Turns the exclusive end boundary into the inclusive last day that the period stores and
		// that getSalary and getFullCost compare tracking dates against.
		if ( end != null )
		{
			end = new DateTime( end );
			end.add( java.util.Calendar.DATE, -1 );
		}
		DateTime jobEnd = job.dateTimeValue( "EndDatePlanning" );
		DateTime jobBegin = job.dateTimeValue( "BeginDatePlanning" );
		// The copies keep the clamping and day shifting of the interval separate from jobBegin and
		// jobEnd, which are still compared below.
		DateTime intervalStart = new DateTime( jobBegin );
		DateTime intervalEnd = new DateTime( jobEnd );

		// Clamps the interval to the planning range, so days outside it receive no estimated time.
		if ( start != null && start.compareTo( intervalStart ) > 0 )
		{
			intervalStart = new DateTime( start );
		}

		if ( end != null && end.compareTo( intervalEnd ) < 0 )
		{
			intervalEnd = new DateTime( end );
		}

		// Both ends become exclusive again for getWorkingDays; an end that lay inside the planning
		// range is now back at the boundary the caller passed.
		jobEnd.add( java.util.Calendar.DATE, 1 );
		intervalEnd.add( java.util.Calendar.DATE, 1 );
		double jobDays = calendar.getWorkingDays( jobBegin, jobEnd );
		// A planning range with no working days would leave the ratio undefined; only a period
		// spanning that whole range receives all estimated time, with factor 1.0.
		if ( jobDays == 0.0 && jobBegin.compare( intervalStart ) == 0 &&
			 jobEnd.compare( intervalEnd ) == 0 )
		{
			// No working days, but interval matches the complete job
			return new PricingPeriod( start, end, hourlyPrice, job.doubleValue( "EstimatedTime" ), 1.0, source );
		}

		double intervalDays = calendar.getWorkingDays( intervalStart, intervalEnd );

		// A zero-day planning range that the interval does not fully cover gets no time at all.
		double timeFactor = ( jobDays == 0.0 ? 0.0 : intervalDays / jobDays );
		double time = job.doubleValue( "EstimatedTime" ) * timeFactor;

		// The period keeps the unclamped start and the inclusive end, so its dates can reach
		// outside the planning range even though its time comes only from the overlap.
		return new PricingPeriod( start, end, hourlyPrice, time, timeFactor, source );

	}


	/**
	 * Resolves the requested salary and/or full-cost hourly rate from the employee, then from the
	 * project's project-wise occupation, then from the job's occupation. Result layout: slot 0
	 * holds the salary rate and slot 2 the full-cost rate; slots 4 and 5 link to the document each
	 * rate came from; load reads slots 1 and 3 through dateTimeValue as a possible next change
	 * date.
	 */
	private static Value[] getPricing( Application application, Document job, DateTime date, Document employee,
									   boolean calculateSalary, boolean calculateFullCost,
									   ComputationCache recalculateCache ) throws DatastoreException
	{

		// Order of preference:
		// 1. Employee
		// 2. Project-wise Occupation
		// 3. Occupation
		Value[] data = new Value[ 6 ];
		if ( calculateSalary &&
			 employee.hasValue( SALARY_FIELD ) && !employee.getValue( SALARY_FIELD ).isNull() )
		{
			data[ 0 ] = employee.getValue( SALARY_FIELD );
			data[ 1 ] = new Value( ( byte ) 5 );
			data[ 4 ] = new Value( new DocumentLink( employee ) );
		}
		if ( calculateFullCost &&
			 employee.hasValue( FULL_COST_FIELD ) && !employee.getValue( FULL_COST_FIELD ).isNull() )
		{
			data[ 2 ] = employee.getValue( FULL_COST_FIELD );
			data[ 3 ] = new Value( ( byte ) 5 );
			data[ 5 ] = new Value( new DocumentLink( employee ) );
		}

		// Later levels run only while a requested rate is still missing; a rate found at an
		// earlier level is never overwritten.
		if ( ( calculateSalary && data[ 0 ] == null ) || ( calculateFullCost && data[ 2 ] == null ) )
		{
			// When the project lookup yields null, the project-wise level is skipped and the
			// occupation level decides.
			Document project = recalculateCache.getDocument( application, job.documentLinkValue( "Project" ), true );
			if ( project != null )
			{
				Project projectUtil = new Project( project );
				// The project-wise occupation is looked up by the first key of the job's
				// occupation link.
				Document projectWise = projectUtil.getProjectWiseOccupation(
					job.documentLinkValue( "Occupation" ).getKey( 0 ), recalculateCache );
				if ( projectWise != null )
				{
					if ( calculateSalary && data[ 0 ] == null && !projectWise.getValue( "HourlyPriceInternal" ).isNull() )
					{
						data[ 0 ] = projectWise.getValue( "HourlyPriceInternal" );
						data[ 1 ] = new Value( ( byte ) 5 );
						data[ 4 ] = new Value( new DocumentLink( projectWise ) );
					}

					if ( calculateFullCost && data[ 2 ] == null && !projectWise.getValue( "HourlyPriceInternal" ).isNull() )
					{
						data[ 2 ] = projectWise.getValue( "HourlyPriceInternal" );
						data[ 3 ] = new Value( ( byte ) 5 );
						data[ 5 ] = new Value( new DocumentLink( projectWise ) );
					}

				}
			}
		}

		if ( ( calculateSalary && data[ 0 ] == null ) || ( calculateFullCost && data[ 2 ] == null ) )
		{
			// Last level: the salary rate comes from HourlyPriceInternal and the full-cost rate
			// from HourlyPriceProduction of the occupation.
			Document occupation = recalculateCache.getDocument( application, job.documentLinkValue( "Occupation" ), false );
			if ( calculateSalary && data[ 0 ] == null && !occupation.getValue( "HourlyPriceInternal" ).isNull() )
			{
				data[ 0 ] = occupation.getValue( "HourlyPriceInternal" );
				data[ 1 ] = new Value( ( byte ) 5 );
				data[ 4 ] = new Value( new DocumentLink( occupation ) );
			}
			if ( calculateFullCost && data[ 2 ] == null && !occupation.getValue( "HourlyPriceProduction" ).isNull() )
			{
				data[ 2 ] = occupation.getValue( "HourlyPriceProduction" );
				data[ 3 ] = new Value( ( byte ) 5 );
				data[ 5 ] = new Value( new DocumentLink( occupation ) );
			}
		}

		// Unfilled slots, including those of a kind that was not requested, get a placeholder
		// Value, so callers can dereference every slot.
		for ( int i = 0; i < 6; i++ )
		{
			if ( data[ i ] == null )
			{
				data[ i ] = new Value( ( byte ) 2 );
			}
		}


		return data;
	}


	/**
	 * Sums PricingPeriod.getCost over all salary periods; the first call triggers load.
	 */
	public double getEstimatedSalary() throws DatastoreException
	{

		double amount = 0.0;
		for ( int i = 0; i < getPeriodsSalary().size(); i++ )
		{
			PricingPeriod element = ( PricingPeriod ) getPeriodsSalary().get( i );
			amount += element.getCost();
		}
		return amount;

	}


	public int getSalaryPeriodsSize() throws DatastoreException
	{

		return getPeriodsSalary().size();

	}


	public int getFullCostPeriodsSize() throws DatastoreException
	{
		return getPeriodsFullCost().size();

	}


	/**
	 * The index points into the date-ordered list; an index out of range throws the ArrayList's
	 * IndexOutOfBoundsException.
	 */
	public PricingPeriod getSalaryPeriod( int index ) throws DatastoreException
	{
		return ( PricingPeriod ) getPeriodsSalary().get( index );
	}


	public PricingPeriod getFullCostPeriod( int index ) throws DatastoreException
	{
		return ( PricingPeriod ) getPeriodsFullCost().get( index );
	}


	/**
	 * Same summation as getEstimatedSalary, over the full-cost periods.
	 */
	public double getEstimatedFullCost() throws DatastoreException
	{
		double amount = 0.0;
		for ( int i = 0; i < getPeriodsFullCost().size(); i++ )
		{
			PricingPeriod element = ( PricingPeriod ) getPeriodsFullCost().get( i );
			amount += element.getCost();
		}
		return amount;
	}


	/**
	 * Actual salary cost of tracked time: each tracking is priced at the hourly rate valid on its
	 * date, and the products are summed. Trackings passed in are used as given, with no check of
	 * their dates against begin and end.
	 */
	public double getSalary( DateTime begin, DateTime end, CollectionDocument timeTrackings,
							 ComputationCache recalculateCache ) throws DatastoreException
	{

		if ( timeTrackings == null )
		{
			// Without given trackings, the query loads every tracking of this job whose Date lies
			// within the inclusive begin and end; a null bound leaves that side open.
			Query q = new Query();
			q.setType( "TimeTracking" );
			q.setAccessControl( false );

			q.add( Query.exp( "Job", "=", job.getValue( "Job" ) ) );

			// Marks Time and Date, which the loop below reads, as required fields of the query.
			q.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Time" ) );
			q.setSpecialProperty( "SQL_FieldRequired_2", new Value( "Date" ) );

			if ( begin != null )
			{
				q.add( Query.exp( "Date", ">=", new Value( begin ) ) );
			}
			if ( end != null )
			{
				q.add( Query.exp( "Date", "<=", new Value( end ) ) );
			}


			timeTrackings = application.perform( q );
		}

		double result = 0.0;

		for ( int t = 0; t < timeTrackings.getDocumentCount(); t++ )
		{
			Document timeTracking = timeTrackings.getDocument( t );
			DateTime date = timeTracking.dateTimeValue( "Date" );

			boolean haveInterval = false;

			// Takes the first salary period whose inclusive begin and end enclose the tracking
			// date.
			for ( int i = 0; i < getPeriodsSalary().size(); i++ )
			{
				PricingPeriod element = ( PricingPeriod ) getPeriodsSalary().get( i );
				if ( element.getBeginDate().compare( date ) <= 0 && element.getEndDate().compare( date ) >= 0 )
				{
					haveInterval = true;
					result += calculateWorkCost( timeTracking, element.getHourlyPrice().doubleValue() );
					break;
				}
			}

			// No period covers this date, for example a tracking outside the range load covered,
			// so the rate is looked up for that date directly.
			if ( !haveInterval )
			{
				DocumentLink employeeLink = job.documentLinkValue( "Employee" );
				employeeLink.setAccessControl( false );
				try
				{
					// Date is outside any period.
					// Find the cost at this date.
					Document employee = application.getDocument( employeeLink );
					Employee employeeUtil = new Employee( employee );
					// Without contracts, with no contract on the date, or with a contract whose
					// Salary is empty, the rate comes from getPricing slot 0; otherwise the
					// contract's Salary is used.
					if ( !employeeUtil.useContracts() )
					{
						Value[] pricingInfo = getPricing( application, job, date, employee, true, false, recalculateCache );
						Value salary = pricingInfo[ 0 ];
						result += calculateWorkCost( timeTracking, salary.doubleValue() );
					}
					else
					{
						// Use the contract at the date of the tracking
						Document contract = employeeUtil.getContract( date );
						if ( contract == null )
						{
							// No contract found. Use the pricing of the employee.
							Value[] pricingInfo = getPricing( application, job, date, employee, true, false, recalculateCache );
							Value salary = pricingInfo[ 0 ];
							result += calculateWorkCost( timeTracking, salary.doubleValue() );
						}
						else if ( !contract.getValue( "Salary" ).isNull() )
						{
							result += calculateWorkCost( timeTracking, contract.doubleValue( "Salary" ) );
						}
						else
						{
							Value[] pricingInfo = getPricing( application, job, date, employee, true, false, recalculateCache );
							Value salary = pricingInfo[ 0 ];
							result += calculateWorkCost( timeTracking, salary.doubleValue() );

						}
					}
				}
				catch ( AccessException ex )
				{
					application.log( ex );
				}


			}

		}

		return result;

	}


	/**
	 * Cost of one tracking as hours times hourly rate, for example 7.5 hours at 60 gives 450.
	 * Hours are the Time field or, when assessable time is configured, the value computed by
	 * TimeTracking.
	 */
	private double calculateWorkCost( Document timeTracking, double hourlyPrice )
	{
		double time = 0.0;
		if ( !useAssessableTime )
		{
			time = timeTracking.doubleValue( "Time" );

		}
		else
		{
			TimeTracking ttu = new TimeTracking( timeTracking );
			time = ttu.getAssessableTime();
		}
		double localCost = time * hourlyPrice;
		return localCost;
	}


	/**
	 * Salary variant of getHourlyPrice.
	 */
	public static Value getHourlySalary( Application application,
										 Document job,
										 DateTime date, ComputationCache recalculateCache, boolean plannedCost ) throws DatastoreException
	{
		return getHourlyPrice( application, job, date, true, recalculateCache, plannedCost );
	}


	/**
	 * Returns the hourly salary rate (salary true) or full-cost rate (salary false) of the job's
	 * employee on the given date. A contract valid on that date wins when its field is set. With
	 * contracts in use but none on the date, plannedCost false goes straight to getPricing, while
	 * plannedCost true tries the latest contract begun before the date. Every other case ends in
	 * getPricing.
	 */
	public static Value getHourlyPrice( Application application, Document job, DateTime date, boolean salary,
										ComputationCache recalculateCache, boolean plannedCost ) throws DatastoreException
	{

		Document employee = recalculateCache.getDocument( application, job.documentLinkValue( "Employee" ),
			true );
		Employee employeeUtil = new Employee( employee );

		if ( employeeUtil.useContracts() )
		{
			if ( employeeUtil.getContract( date ) != null )
			{
				Document contract = employeeUtil.getContract( date );
				if ( salary )
				{
					if ( !contract.getValue( "Salary" ).isNull() )
					{
						return contract.getValue( "Salary" );
					}
				}
				else
				{
					if ( !contract.getValue( "InternalPrice" ).isNull() )
					{
						return contract.getValue( "InternalPrice" );
					}
				}
			}
			else
			{
				if ( !plannedCost )
				{
					Value[] data = { new Value( 0.0d ) };
					if ( salary )
					{
						data = getPricing( application, job, date, employee, true, false, recalculateCache );
					}
					else
					{
						data = getPricing( application, job, date, employee, false, true, recalculateCache );
					}
					// Slot 0 of the getPricing result holds the salary rate and slot 2 the
					// full-cost rate.
					return salary ? data[ 0 ] : data[ 2 ];
				}
				// Get last contract before date
				Query query = new Query();
				// Filters on this employee and on a ContractBegin strictly before the date; the
				// result is sorted on ContractBegin, and its first document is taken.
				query.setDocumentType( "EmployeeContract" );
				query.setAccessControl( false );
				query.add( Query.exp( "ContractBegin", "<", new Value( date ) ) );
				query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) );

				Sorting sorting = new Sorting( application );
				sorting.sort( "ContractBegin", false );
				query.setSorting( sorting );

				CollectionDocument contracts = application.performQuery( query );
				// When no such contract exists, or its field is empty, control falls through to
				// getPricing below.
				if ( contracts.getDocumentCount() > 0 )
				{
					Document contract = contracts.getDocument( 0 );
					if ( salary )
					{
						if ( !contract.getValue( "Salary" ).isNull() )
						{
							return contract.getValue( "Salary" );
						}
					}
					else
					{
						if ( !contract.getValue( "InternalPrice" ).isNull() )
						{
							return contract.getValue( "InternalPrice" );
						}
					}
				}
			}
		}

		// Reached when contracts are not used, or when the chosen contract lacks the requested
		// field.
		Value[] data = { new Value( 0.0d ) };
		if ( salary )
		{
			data = getPricing( application, job, date, employee, true, false, recalculateCache );
		}
		else
		{
			data = getPricing( application, job, date, employee, false, true, recalculateCache );
		}

		return salary ? data[ 0 ] : data[ 2 ];

	}


	/**
	 * Gets the internal full cost. Full cost is salary plus company related
	 * operating costs.
	 *
	 * @param begin The begin date from which actual costs should be calculated
	 * @param end The end date from which actual costs should be calculated
	 * @param timeTrackings A collection of trackings used for calculation, or
	 * null for all trackings within begin and end. If not null, you have to
	 * make sure the trackings are within the interval from begin to end! No
	 * check will be performed. null is allowed.
	 */
	public double getFullCost( DateTime begin, DateTime end, CollectionDocument timeTrackings,
							   ComputationCache recalculateCache ) throws DatastoreException
	{

		// Same tracking query as getSalary: this job's trackings with Date in the inclusive range,
		// left open on a null bound.
		if ( timeTrackings == null )
		{
			Query q = new Query();
			q.setType( "TimeTracking" );
			q.setAccessControl( false );

			q.add( Query.exp( "Job", "=", job.getValue( "Job" ) ) );

			q.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Time" ) );
			q.setSpecialProperty( "SQL_FieldRequired_2", new Value( "Date" ) );

			if ( begin != null )
			{
				q.add( Query.exp( "Date", ">=", new Value( begin ) ) );
			}
			if ( end != null )
			{
				q.add( Query.exp( "Date", "<=", new Value( end ) ) );
			}

			timeTrackings = application.perform( q );

		}

		double result = 0.0;

		for ( int t = 0; t < timeTrackings.getDocumentCount(); t++ )
		{
			Document timeTracking = timeTrackings.getDocument( t );
			DateTime date = timeTracking.dateTimeValue( "Date" );

			boolean haveInterval = false;

			// Matches the tracking date against the full-cost periods, whose boundaries can differ
			// from the salary ones.
			for ( int i = 0; i < getPeriodsFullCost().size(); i++ )
			{
				PricingPeriod element = ( PricingPeriod ) getPeriodsFullCost().get( i );
				if ( element.getBeginDate().compare( date ) <= 0 && element.getEndDate().compare( date ) >= 0 )
				{
					haveInterval = true;
					result += calculateWorkCost( timeTracking, element.getHourlyPrice().doubleValue() );
					break;
				}
			}

			// The fallback mirrors getSalary but uses the contract's InternalPrice and getPricing
			// slot 2.
			if ( !haveInterval )
			{
				DocumentLink employeeLink = job.documentLinkValue( "Employee" );
				employeeLink.setAccessControl( false );
				try
				{
					Document employee = application.getDocument( employeeLink );
					Employee employeeUtil = new Employee( employee );
					if ( !employeeUtil.useContracts() )
					{
						Value[] pricingInfo = getPricing( application, job, date, employee, false, true, recalculateCache );
						Value fullCost = pricingInfo[ 2 ];
						result += calculateWorkCost( timeTracking, fullCost.doubleValue() );
					}
					else
					{
						Document contract = employeeUtil.getContract( date );
						if ( contract == null )
						{
							Value[] pricingInfo = getPricing( application, job, date, employee, false, true, recalculateCache );
							Value fullCost = pricingInfo[ 2 ];
							result += calculateWorkCost( timeTracking, fullCost.doubleValue() );
						}
						else if ( !contract.getValue( "InternalPrice" ).isNull() )
						{
							result += calculateWorkCost( timeTracking, contract.doubleValue( "InternalPrice" ) );
						}
						else
						{
							Value[] pricingInfo = getPricing( application, job, date, employee, false, true, recalculateCache );
							Value fullCost = pricingInfo[ 2 ];
							result += calculateWorkCost( timeTracking, fullCost.doubleValue() );

						}
					}
				}
				catch ( AccessException ex )
				{
					// A failed employee read is logged, and the tracking adds no cost.
					application.log( ex );
				}


			}

		}

		return result;

	}


	/**
	 * Gets the pricing periods for the internal full cost calculation.
	 */
	private List getPeriodsFullCost() throws DatastoreException
	{
		// load fills both lists in one pass, so whichever getter runs first builds both; if load
		// throws after creating the lists, later calls see them as non-null and do not retry.
		if ( periodsFullCost == null )
		{
			load();
		}
		return periodsFullCost;
	}


	private List getPeriodsSalary() throws DatastoreException
	{
		if ( periodsSalary == null )
		{
			load();
		}
		return periodsSalary;
	}


	public Document getJob()
	{
		return job;
	}


	/**
	 * Builds both period lists by stepping through the calculation range from one rate change to
	 * the next. Each step re-resolves only the kinds whose pending change date has been reached.
	 * For those kinds it records a period up to their next change, or up to the range end. It then
	 * jumps to the earlier of the two pending change dates.
	 */
	private void load() throws DatastoreException
	{

		// Assigned first, so the lazy getters treat the lists as built even when the range below
		// yields no periods.
		periodsFullCost = new ArrayList<>();
		periodsSalary = new ArrayList<>();

		ConsultingModule consultingModule = ( ConsultingModule ) application.getModule( "Consulting" );
		if ( consultingModule != null )
		{
			// Read here, so the configured setting reaches calculateWorkCost only after load.
			useAssessableTime = consultingModule.getConsultingConfig().getUseAssessableTime();
		}

		if ( alsoTrackedInterval )
		{
			// Only missing bounds are derived; when both were given, tracking dates are not
			// consulted.
			if ( requiredBegin == null || requiredEnd == null )
			{
				if ( requiredBegin == null )
				{
					requiredBegin = job.dateTimeValue( "BeginDatePlanning" );
				}
				if ( requiredEnd == null )
				{
					requiredEnd = job.dateTimeValue( "EndDatePlanning" );
				}
				// The tracked range is cached per job ID; a cached entry replaces both bounds,
				// including one the caller passed.
				if ( recalculateCache.hasTrackingPeriod( job.stringValue( "Job" ) ) )
				{
					TimePeriod trackingPeriod = recalculateCache.getTrackingPeriod( job.stringValue( "Job" ) );
					// A cached null entry leaves the planning-date defaults in place.
					if ( trackingPeriod != null )
					{
						requiredBegin = trackingPeriod.getStart();
						requiredEnd = trackingPeriod.getEnd();
					}
				}
				else
				{
					// Fetches all trackings of the job sorted ascending by Date, so the first and
					// last documents give the earliest and latest tracked day.
					Query q = new Query();
					q.setType( "TimeTracking" );
					q.setAccessControl( false );
					q.setSpecialProperty( "SQL_FieldRequired", new Value( "Date" ) );
					q.add( Query.exp( "Job", "=", job.getValue( "Job" ) ) );

					Sorting sorting = new Sorting( application );
					sorting.sort( "Date", true );
					q.setSorting( sorting );

					CollectionDocument allTimeTrackings = application.perform( q );
					if ( allTimeTrackings.getDocumentCount() > 0 )
					{
						DateTime earliestTrackingDate = allTimeTrackings.getDocument( 0 ).dateTimeValue( "Date" );
						DateTime latestTrackingDate = allTimeTrackings.getDocument( allTimeTrackings.getDocumentCount() - 1 ).
							dateTimeValue( "Date" );
						// Widen only: the range grows to include tracked days outside it and never
						// shrinks.
						if ( earliestTrackingDate.compare( requiredBegin ) < 0 )
						{
							requiredBegin = earliestTrackingDate;
						}
						if ( requiredEnd.compare( latestTrackingDate ) < 0 )
						{
							requiredEnd = latestTrackingDate;
						}
					}
					// The range is stored even when the job has no trackings, so later instances
					// sharing the cache skip this query.
					recalculateCache.putTrackingPeriod( job.stringValue( "Job" ),
						new TimePeriod( requiredBegin, requiredEnd ) );
				}
			}
		}

		// The range starts at the earlier of the planned begin and requiredBegin, and ends at the
		// earlier of the planned end and requiredEnd. Example: planned days 2 to 10 with required
		// days 1 to 12 gives days 1 to 10.
		DateTime currentDate = new DateTime( job.dateTimeValue( "BeginDatePlanning" ) );
		DateTime calculationEnd = new DateTime( job.dateTimeValue( "EndDatePlanning" ) );

		if ( requiredBegin != null && requiredBegin.compare( currentDate ) < 0 )
		{
			currentDate = new DateTime( requiredBegin );
		}
		if ( requiredEnd != null && requiredEnd.compare( calculationEnd ) < 0 )
		{
			calculationEnd = new DateTime( requiredEnd );
		}

		// An end before the start is raised to the start, so at least one day is covered.
		if ( calculationEnd.compare( currentDate ) < 0 )
		{
			calculationEnd = new DateTime( currentDate );
		}

		// From here calculationEnd is exclusive, matching the exclusive boundaries that
		// createPricing expects.
		calculationEnd.add( java.util.Calendar.DATE, 1 );

		Document employee = recalculateCache.getDocument( application, job.documentLinkValue( "Employee" ),
			true );
		Employee employeeUtil = new Employee( employee );
		// Must be set before the first createPricing call in the loop below.
		calendar = employeeUtil.getCalendar();

		// Both change dates start at the range begin, so the first iteration resolves both kinds.
		DateTime nextChangeSalary = new DateTime( currentDate );
		DateTime nextChangeFullCost = new DateTime( currentDate );

		// Ends when the current date reaches the exclusive end, or when neither kind has a pending
		// change left.
		while ( currentDate != null && currentDate.compareTo( calculationEnd ) < 0 )
		{

			// A kind is recomputed only once its pending change date is reached. Its date is then
			// cleared, so the steps below can record the nearest new boundary, keeping the
			// earliest candidate each time.
			boolean calculateSalary = nextChangeSalary != null && nextChangeSalary.compare( currentDate ) <= 0;
			boolean calculateFullCost = nextChangeFullCost != null && nextChangeFullCost.compare( currentDate ) <= 0;

			if ( calculateSalary )
			{
				nextChangeSalary = null;
			}
			if ( calculateFullCost )
			{
				nextChangeFullCost = null;
			}

			Value salary = null;
			Value costFull = null;

			DocumentLink sourceSalary = null;
			DocumentLink sourceFull = null;

			if ( employeeUtil.useContracts() )
			{

				Document contract = employeeUtil.getContract( currentDate );

				if ( contract == null )
				{
					// No contract. Take the one directly after as boundary,
					// not the contract before.
					Document nextContract = employeeUtil.getContractAfter( currentDate );
					if ( nextContract != null )
					{
						if ( calculateSalary &&
							 ( nextChangeSalary == null ||
							   nextChangeSalary.compare( nextContract.dateTimeValue( "ContractBegin" ) ) > 0 ) )
						{

							nextChangeSalary = nextContract.dateTimeValue( "ContractBegin" );
						}
						if ( calculateFullCost &&
							 ( nextChangeFullCost == null ||
							   nextChangeFullCost.compare( nextContract.dateTimeValue( "ContractBegin" ) ) > 0 ) )
						{

							nextChangeFullCost = nextContract.dateTimeValue( "ContractBegin" );
						}

					}

					// Rates come from getPricing; its slots 1 and 3 can supply an earlier
					// boundary, applied only when non-null and earlier than the one already set.
					Value[] pricing = getPricing( application, job, currentDate, employee,
						calculateSalary, calculateFullCost, recalculateCache );
					if ( calculateSalary )
					{
						salary = pricing[ 0 ];
						sourceSalary = pricing[ 4 ].documentLinkValue();
						DateTime nextDate = pricing[ 1 ].dateTimeValue();
						if ( nextDate != null && ( nextChangeSalary == null || nextChangeSalary.compare( nextDate ) > 0 ) )
						{
							nextChangeSalary = nextDate;
						}
					}
					if ( calculateFullCost )
					{
						costFull = pricing[ 2 ];
						sourceFull = pricing[ 5 ].documentLinkValue();
						DateTime nextDate = pricing[ 3 ].dateTimeValue();
						if ( nextDate != null &&
							 ( nextChangeFullCost == null || nextChangeFullCost.compare( nextDate ) > 0 ) )
						{
							nextChangeFullCost = nextDate;
						}
					}

				}
				else
				{

					// A contract on this date supplies both rates and links even for a kind not
					// recomputed now; only recomputed kinds create periods, so the other values
					// are dropped.
					salary = contract.getValue( "Salary" );
					costFull = contract.getValue( "InternalPrice" );

					sourceSalary = new DocumentLink( contract );
					sourceFull = new DocumentLink( contract );

					// Empty contract fields fall back to getPricing for just those kinds.
					if ( ( calculateSalary && salary.isNull() ) ||
						 ( calculateFullCost && costFull.isNull() ) )

					{
						Value[] pricing = getPricing( application, job, currentDate, employee,
							calculateSalary && salary.isNull(),
							calculateFullCost && costFull.isNull(), recalculateCache );
						if ( calculateSalary && salary.isNull() )
						{
							salary = pricing[ 0 ];
							sourceSalary = pricing[ 4 ].documentLinkValue();
							DateTime nextDate = pricing[ 1 ].dateTimeValue();
							if ( nextDate != null &&
								 ( nextChangeSalary == null ||
								   nextChangeSalary.compare( nextDate ) > 0 ) )
							{
								nextChangeSalary = nextDate;
							}
						}
						if ( calculateFullCost && costFull.isNull() )
						{
							costFull = pricing[ 2 ];
							sourceFull = pricing[ 5 ].documentLinkValue();
							DateTime nextDate = pricing[ 3 ].dateTimeValue();
							if ( nextDate != null &&
								 ( nextChangeFullCost == null ||
								   nextChangeFullCost.compare( nextDate ) > 0 ) )
							{

								nextChangeFullCost = nextDate;

							}
						}
					}
					// A contract end closes the period on the following day, for example an end on
					// day 30 makes day 31 the next change.
					DateTime contractEnd = contract.dateTimeValue( "ContractEnd" );

					if ( contractEnd != null )
					{
						DateTime nextDate = new DateTime( contractEnd );
						nextDate.add( java.util.Calendar.DATE, 1 );
						if ( calculateSalary && nextDate != null &&
							 ( nextChangeSalary == null ||
							   nextChangeSalary.compare( nextDate ) > 0 ) )
						{
							nextChangeSalary = nextDate;
						}
						if ( calculateFullCost && nextDate != null &&
							 ( nextChangeFullCost == null ||
							   nextChangeFullCost.compare( nextDate ) > 0 ) )
						{
							nextChangeFullCost = nextDate;
						}
					}
				}

			}
			else
			{
				// Without contracts, getPricing alone supplies the rates and the boundaries.
				Value[] pricing = getPricing( application, job, currentDate, employee,
					calculateSalary, calculateFullCost, recalculateCache );
				if ( calculateSalary )
				{
					salary = pricing[ 0 ];
					sourceSalary = pricing[ 4 ].documentLinkValue();
					DateTime nextDate = pricing[ 1 ].dateTimeValue();
					if ( nextDate != null && ( nextChangeSalary == null ||
											   nextChangeSalary.compare( nextDate ) > 0 ) )
					{
						nextChangeSalary = nextDate;
					}
				}
				if ( calculateFullCost )
				{
					costFull = pricing[ 2 ];
					sourceFull = pricing[ 5 ].documentLinkValue();
					DateTime nextDate = pricing[ 3 ].dateTimeValue();
					if ( nextDate != null && ( nextChangeFullCost == null ||
											   nextChangeFullCost.
											   compare( nextDate ) > 0 ) )
					{
						nextChangeFullCost = nextDate;
					}
				}
			}

			// A period spans from the current date up to its kind's next change, or up to the
			// range end when no change is known; createPricing turns that exclusive boundary into
			// an inclusive last day.
			if ( calculateSalary && salary != null )
			{
				PricingPeriod newElement = null;
				if ( nextChangeSalary == null )
				{
					newElement = createPricing( currentDate, calculationEnd, salary, sourceSalary );
				}
				else
				{
					newElement = createPricing( currentDate, nextChangeSalary, salary, sourceSalary );
				}
				periodsSalary.add( newElement );
			}
			if ( calculateFullCost && costFull != null )
			{
				PricingPeriod newElement = null;
				if ( nextChangeFullCost == null )
				{
					newElement = createPricing( currentDate, calculationEnd, costFull, sourceFull );
				}
				else
				{
					newElement = createPricing( currentDate, nextChangeFullCost, costFull, sourceFull );
				}
				periodsFullCost.add( newElement );
			}

			// Advances to the earlier pending change; a kind not recomputed this step keeps its
			// older pending date, so it still counts. When both are null, currentDate becomes null
			// and the loop ends. Example: salary pending on day 15 and full cost on day 20 makes
			// day 15 next, where only salary is recomputed.
			if ( nextChangeSalary == null )
			{
				currentDate = nextChangeFullCost;
			}
			else if ( nextChangeFullCost == null )
			{
				currentDate = nextChangeSalary;
			}
			else if ( nextChangeSalary.compareTo( nextChangeFullCost ) < 0 )
			{
				currentDate = nextChangeSalary;
			}
			else
			{
				currentDate = nextChangeFullCost;
			}

		}

	}

}
