package de.norvovex.project;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Capacity of one employee split into periods (days, weeks, months ... as given by the period
 * constant and factor of CapacityChart): the planned hours per job and per project, the hours
 * the employee is absent, and the total.
 * <p>
 * The job figures come from Employee.getDetailedCapacity(), which loads the employee's jobs whose
 * planning meets the range and asks each job for its hours per period. Every getter can return
 * hours (relative == false) or the share of the employee's working time in the period
 * (relative == true, 0.5 for half of it; a period without working time gives 0).
 */
public class PeriodicEmployeeCapacity {

	/**
	 * Employee document
	 */
	protected Document employee;

	/**
	 * Per-job capacities and period intervals
	 */
	protected Employee.PeriodCapacityResult result;

	/**
	 * Cache for computations, handed through from the caller
	 */
	protected ComputationCache cache;

	/**
	 * Absent hours per period, computed on first use
	 */
	private double[] absences = null;



	/**
	 * Constructor
	 *
	 * @param employee                  the EMPLOYEE document
	 * @param begin                     first day (null: no lower bound for the jobs)
	 * @param end                       last day (null: no upper bound for the jobs)
	 * @param period                    period constant (CapacityChart.periodString2Constant)
	 * @param factor                    number of period units per interval
	 *                                  (CapacityChart.periodString2Factor)
	 * @param relevantProjectActivities project Active values to consider (null or empty: all)
	 * @param cache                     computation cache
	 */
	public PeriodicEmployeeCapacity( Document employee, DateTime begin, DateTime end, int period, int factor,
	                                 ValueList relevantProjectActivities, ComputationCache cache )
	        throws DataNotFoundException {
		this.employee = employee;
		this.cache = cache;
		result = new Employee( employee ).getDetailedCapacity( begin, end, period, factor, relevantProjectActivities );
	}



	/**
	 * Number of periods
	 */
	public int periodCount() {
		return result.periodCount();
	}



	/**
	 * Interval of the period with the given index (a copy)
	 */
	public TimePeriod getPeriodInterval( int periodIndex ) {
		return result.getPeriodInterval( periodIndex );
	}



	/**
	 * Projects the employee has jobs on (links). deep: every project holding a job; otherwise
	 * their top projects.
	 */
	public ValueList getProjects( boolean deep ) {
		Collection projects = result.getProjects( deep );
		return projects;
	}



	/**
	 * Hours per period of every job of the employee, keyed by the job's DocumentLink
	 * (double[periodCount()]).
	 */
	public Hashtable getJobCapacities() {
		return result.capacities;
	}



	/**
	 * Capacity the employee spends on a project per period.
	 *
	 * @param projectLink the project; null for the jobs without project
	 * @param deep        true: also the jobs of the subprojects
	 * @param relative    true: share of the working time, false: hours
	 * @return one value per period; null if the project cannot be read
	 */
	public double[] getCapacity( DocumentLink projectLink, boolean deep, boolean relative ) {
		double[] capacity = new double[ periodCount() ];
		Hashtable capacities = result.capacities;

		if ( projectLink == null ) {
			// jobs of the employee without project
			Enumeration jobs = capacities.keys();
			while ( jobs.hasMoreElements() ) {
				DocumentLink jobLink = ( DocumentLink ) jobs.nextElement();
				Document job = jobLink.getDocument();
				if ( job != null && job.documentLinkValue( "Project" ) == null ) {
					add( capacity, ( double[] ) capacities.get( jobLink ) );
				}
			}
		} else {
			Document project;
			try {
				projectLink.setAccessControl( false );
				project = result.application.getDocument( projectLink );
			} catch ( Exception ex ) {
				result.application.handleException( ex );
				return null;
			}
			CollectionDocument jobs = result.projectile.createProject( project ).getJobs( deep, false );
			for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
				add( capacity, ( double[] ) capacities.get( jobs.getDocumentLink( i ) ) );
			}
		}

		return relative ? toRelative( capacity ) : capacity;
	}



	/**
	 * Capacity the employee spends on a project per period, in hours.
	 */
	public double[] getCapacity( DocumentLink projectLink, boolean deep ) {
		return getCapacity( projectLink, deep, false );
	}



	/**
	 * Absences per period: the durations of the employee's working time entries that are neither
	 * presences, nor spare time compensation (it is booked from overtime), nor applied for, nor
	 * denied.
	 *
	 * @param relative true: share of the working time, false: hours
	 */
	public double[] getAbsenceCapacity( boolean relative ) {
		if ( absences == null ) {
			absences = loadAbsences();
		}
		double[] capacity = absences.clone();
		return relative ? toRelative( capacity ) : capacity;
	}



	/**
	 * Total per period: the jobs of relevant projects, the jobs without project and the absences.
	 *
	 * @param relative true: share of the working time, false: hours
	 */
	public double[] getTotalCapacity( boolean relative ) {
		double[] capacity = new double[ periodCount() ];
		Set relevant = new HashSet();
		for ( Iterator it = result.getProjects( true ).iterator(); it.hasNext(); ) {
			relevant.add( ( ( Value ) it.next() ).documentLinkValue() );
		}

		Hashtable capacities = result.capacities;
		Enumeration jobs = capacities.keys();
		while ( jobs.hasMoreElements() ) {
			DocumentLink jobLink = ( DocumentLink ) jobs.nextElement();
			Document job = jobLink.getDocument();
			DocumentLink projectLink = job == null ? null : job.documentLinkValue( "Project" );
			// jobs of projects filtered out by their activity do not count
			if ( projectLink == null || relevant.contains( projectLink ) ) {
				add( capacity, ( double[] ) capacities.get( jobLink ) );
			}
		}
		add( capacity, getAbsenceCapacity( false ) );

		return relative ? toRelative( capacity ) : capacity;
	}



	/**
	 * Total per period in hours
	 */
	public double[] getTotalCapacity() {
		return getTotalCapacity( false );
	}



	/**
	 * Working time (hours the employee is available, holidays taken off) of a period
	 */
	public double getWorkTime( int periodIndex ) {
		return result.getWorkTime( periodIndex );
	}



	private void add( double[] sum, double[] values ) {
		if ( values == null ) {
			return;
		}
		for ( int p = 0; p < sum.length && p < values.length; p++ ) {
			sum[ p ] += values[ p ];
		}
	}



	private double[] toRelative( double[] hours ) {
		double[] shares = new double[ hours.length ];
		for ( int p = 0; p < hours.length; p++ ) {
			double workTime = getWorkTime( p );
			shares[ p ] = workTime == 0 ? 0.0 : hours[ p ] / workTime;
		}
		return shares;
	}



	private double[] loadAbsences() {
		double[] hours = new double[ periodCount() ];
		if ( periodCount() == 0 ) {
			return hours;
		}
		Application application = result.application;

		Set notAbsent = new HashSet();
		notAbsent.add( WorkingTimeType.PRESENT.toString() );
		notAbsent.add( WorkingTimeType.SPARE_TIME_COMPENSATION.toString() );
		for ( Iterator it = WorkingTimeType.getAllDenied().iterator(); it.hasNext(); ) {
			notAbsent.add( it.next().toString() );
		}
		for ( Iterator it = WorkingTimeType.getAllPreliminary().iterator(); it.hasNext(); ) {
			notAbsent.add( it.next().toString() );
		}

		DateTime first = getPeriodInterval( 0 ).getStart();
		DateTime last = getPeriodInterval( periodCount() - 1 ).getEnd();

		Query query = new Query();
		query.setAccessControl( false );
		query.setDocumentType( "WorkingTime" );
		query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) );
		query.add( Query.exp( "Date", ">=", new Value( first ) ) );
		query.add( Query.exp( "Date", "<=", new Value( last ) ) );
		CollectionDocument workingTimes = application.performQuery( query );

		for ( int i = 0; i < workingTimes.getDocumentCount(); i++ ) {
			Document workingTime = workingTimes.getDocument( i );
			String presence = workingTime.stringValue( "Presence" );
			// planned presences carry the shift behind the type name (PresentPlanned_earlyShift)
			if ( presence == null || notAbsent.contains( presence )
			     || presence.startsWith( WorkingTimeType.PRESENT_PLANNED.toString() ) ) {
				continue;
			}
			DateTime date = workingTime.dateValue( "Date" );
			for ( int p = 0; p < periodCount(); p++ ) {
				TimePeriod period = getPeriodInterval( p );
				if ( date.compare( period.getStart() ) >= 0 && date.compare( period.getEnd() ) <= 0 ) {
					hours[ p ] += workingTime.doubleValue( "Duration" );
					break;
				}
			}
		}
		return hours;
	}
}
