package de.norvovex.pmkernel.model;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.range.Range;
import com.infodesire.v20.util.range.SimpleRange;
import com.infodesire.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.ProjectPlanning;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.data.ProjectPlanningsData;
import de.norvovex.projectPlanning.util.ProjectPlanningUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The plannings of one job: how many of its hours are planned in which period. A planning's hours
 * spread over its period as the employee works: by the employee's planned working time per day,
 * a day counted in part where the planning starts or ends within it (a time point's person time
 * is the share of its day already passed).
 */
public abstract class ProjectPlanningsModel extends ProjectPlanningsData implements Container {

	/**
	 * The ids of the plannings as last loaded, so save() can delete those removed since.
	 */
	protected Set<String> loadedPlannings = new HashSet<String>();

	/**
	 * The job's period (as positions) on which the plannings' start and end were laid when they
	 * were loaded or set; null while the job has no dates.
	 */
	private double[] laidOn;

	private static final long DAY = 24L * 60 * 60 * 1000;

	// event notification ///////////////////////////////////////////////////////

	public void notifyAdd( EntityList list, int pos, Entity entity ) {
	// processing when other entities are added to this entity
	}

	public void notifyRemove( EntityList list, int pos, Entity entity ) {
	// processing when the entity has been removed from this container
	}

	/**
	 * Performs domain logic validation.
	 */
	public DocumentValidity checkValid() {
	// No domain rules are checked; callers get null rather than a validity object.
	return null;
	}

	// planned time /////////////////////////////////////////////////////////////

	/**
	 * All hours planned for the job.
	 */
	public double getPlannedTime() {
		double result = 0.0;
		for( ProjectPlanning planning : getPlannings() ) {
			result += planning.getTime();
		}
		return result;
	}

	/**
	 * Sets all hours planned for the job. Existing plannings keep their proportions; without any
	 * hours yet, each gets an equal share. Without plannings, one planning over the whole job
	 * period takes the hours. Plannings are never removed here.
	 */
	public void setPlannedTime( double time ) {
		SortedSet<ProjectPlanning> plannings = getPlannings();
		if( plannings.isEmpty() ) {
			if( time > 0.0 ) {
				ProjectPlanning planning = createProjectPlanning( getJob() );
				planning.setStart( getJob().getStartTimepoint() );
				planning.setEnd( getJob().getEndTimepoint() );
				planning.setTime( time );
				plannings.add( planning );
			}
			return;
		}
		double current = getPlannedTime();
		for( ProjectPlanning planning : plannings ) {
			planning.setTime( current > 0.0
				? planning.getTime() * time / current
				: time / plannings.size() );
		}
	}

	/**
	 * The hours planned from start (inclusive) to end (exclusive).
	 */
	public double getPlannedTime( PersonDayTime start, PersonDayTime end,
		ComputationCache computationCache, boolean considerAbsences ) {
		double result = 0.0;
		for( ProjectPlanning planning : getPlannings() ) {
			result += planning.getTime()
				* share( planning, start, end, computationCache, considerAbsences );
		}
		return result;
	}

	/**
	 * The hours planned on the days from start (inclusive) to end (exclusive).
	 */
	public double getPlannedTime( Date start, Date end,
		ComputationCache computationCache, boolean considerAbsences ) {
		return getPlannedTime( new PersonDayTime( start, 0.0 ), new PersonDayTime( end, 0.0 ),
			computationCache, considerAbsences );
	}

	/**
	 * Plans the given hours from start (inclusive) to end (exclusive). Existing plannings lose
	 * what lies in that period: each is cut into the parts outside it, which keep their share of
	 * its hours.
	 */
	public void setPlannedTime( PersonDayTime start, PersonDayTime end, double time,
		ComputationCache computationCache, boolean considerAbsences ) {
		ProjectPlanning planning = createProjectPlanning( getJob() );
		planning.setStart( start );
		planning.setEnd( end );
		planning.setTime( time );

		SortedSet<ProjectPlanning> plannings = getPlannings();
		List<ProjectPlanning> overlapping = new ArrayList<ProjectPlanning>();
		for( ProjectPlanning other : plannings ) {
			if( position( other.getStart() ) < position( end )
				&& position( start ) < position( other.getEnd() ) ) {
				overlapping.add( other );
			}
		}
		for( ProjectPlanning other : overlapping ) {
			plannings.remove( other );
			ProjectPlanning[] rest = planning.pasteOver( other, computationCache );
			for( int i = 0; i < rest.length; i++ ) {
				if( rest[ i ].getTime() > 0.0 ) {
					plannings.add( rest[ i ] );
				}
			}
		}
		if( time > 0.0 ) {
			plannings.add( planning );
		}
	}

	/**
	 * From the start of the first planning to the end of the last; null without plannings.
	 */
	public Range<PersonDayTime> getMaxPlanningPeriod() {
		PersonDayTime first = null;
		PersonDayTime last = null;
		for( ProjectPlanning planning : getPlannings() ) {
			if( first == null || position( planning.getStart() ) < position( first ) ) {
				first = planning.getStart();
			}
			if( last == null || position( planning.getEnd() ) > position( last ) ) {
				last = planning.getEnd();
			}
		}
		if( first == null ) {
			return null;
		}
		return new SimpleRange( first, true, last, true );
	}

	// persistence //////////////////////////////////////////////////////////////

	@Override
	public void setPlannings( SortedSet<ProjectPlanning> plannings ) {
		super.setPlannings( plannings );
		laidOn = jobPeriod();
	}

	/**
	 * Saves every planning and deletes those loaded before but removed since. Plannings are stored
	 * relative to the job: where its dates changed since they were laid (as the plan changes
	 * them), they first move and stretch with it.
	 */
	public void save() throws ApplicationException, DatastoreException {
		Set<String> current = new HashSet<String>();
		double[] period = jobPeriod();
		for( ProjectPlanning planning : getPlannings() ) {
			if( laidOn != null && period != null && laidOn[ 1 ] > laidOn[ 0 ]
				&& !Arrays.equals( laidOn, period ) ) {
				planning.setStart( ProjectPlanningUtils.absoluteTimepoint( getJob(),
					( position( planning.getStart() ) - laidOn[ 0 ] ) / ( laidOn[ 1 ] - laidOn[ 0 ] ),
					true ) );
				planning.setEnd( ProjectPlanningUtils.absoluteTimepoint( getJob(),
					( position( planning.getEnd() ) - laidOn[ 0 ] ) / ( laidOn[ 1 ] - laidOn[ 0 ] ),
					false ) );
			}
			planning.save();
			current.add( planning.getId() );
		}
		for( String id : loadedPlannings ) {
			if( !current.contains( id ) ) {
				Entity removed = createProjectPlanning( getJob() ).find( id );
				if( removed != null ) {
					removed.remove();
				}
			}
		}
		loadedPlannings = current;
		laidOn = period;
	}

	/**
	 * Deletes all plannings of the job.
	 */
	public void removeAll() throws ApplicationException, DatastoreException {
		for( ProjectPlanning planning : getPlannings() ) {
			planning.remove();
		}
		setPlannings( new TreeSet<ProjectPlanning>() );
		loadedPlannings = new HashSet<String>();
	}

	/**
	 * A new planning of the given job, not yet saved.
	 */
	protected abstract ProjectPlanning createProjectPlanning( Job job );

	// helpers //////////////////////////////////////////////////////////////////

	/**
	 * The job's start and end as positions; null while it lacks a date.
	 */
	private double[] jobPeriod() {
		Job job = getJob();
		if( job == null || job.getBeginDatePlanning() == null || job.getEndDatePlanning() == null ) {
			return null;
		}
		return new double[] { position( job.getStartTimepoint() ), position( job.getEndTimepoint() ) };
	}

	/**
	 * A time point as days since the epoch plus the share of its day already passed.
	 */
	private static double position( PersonDayTime time ) {
		DateTime day = new DateTime( time.getDay() );
		day.setMidnight( false );
		long local = day.getTime().getTime()
			+ java.util.TimeZone.getDefault().getOffset( day.getTime().getTime() );
		return Math.floor( (double) local / DAY ) + time.getPersonTime();
	}

	/**
	 * The share of the planning's hours that falls from start to end: the employee's planned
	 * working time in the overlap over that in the whole planning, or, if the employee plans no
	 * working time then, the share of the planning's span.
	 */
	private double share( ProjectPlanning planning, PersonDayTime start, PersonDayTime end,
		ComputationCache computationCache, boolean considerAbsences ) {
		double from = position( planning.getStart() );
		double to = position( planning.getEnd() );
		double overlapFrom = Math.max( from, position( start ) );
		double overlapTo = Math.min( to, position( end ) );
		if( overlapTo <= overlapFrom || to <= from ) {
			return 0.0;
		}
		Employee employee = getJob() == null ? null : getJob().getEmployee();
		double total = 0.0;
		double part = 0.0;
		DateTime day = new DateTime( planning.getStart().getDay() );
		day.setMidnight( false );
		for( double d = Math.floor( from ); d < to; d += 1.0 ) {
			double hours = employee == null ? 1.0
				: employee.findPlannedWorkingTime( day.getTime(), computationCache, false,
					considerAbsences );
			total += hours * ( Math.min( d + 1.0, to ) - Math.max( d, from ) );
			part += hours * Math.max( 0.0, Math.min( d + 1.0, overlapTo ) - Math.max( d, overlapFrom ) );
			day.add( java.util.Calendar.DAY_OF_MONTH, 1 );
		}
		if( total <= 0.0 ) {
			return ( overlapTo - overlapFrom ) / ( to - from );
		}
		return part / total;
	}

}
