package de.norvovex.pmkernel.model;

import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.util.time.PersonDayTime;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.data.ProjectTimingData;

import java.util.Date;

/**
 * A dependency between two jobs, milestones or processes, with its buffer times.
 */
public abstract class ProjectTimingModel extends ProjectTimingData implements Container {

	// buffer times ////////////////////////////////////////////////////////////

	/**
	 * Moves the date by the minimum buffer (MinTime days), later when forward, else earlier.
	 */
	public Date applyMinBufferTime( Date date, boolean forward ) {
		return applyBufferTime( date, getMinTime(), forward );
	}

	/**
	 * Moves the date by the maximum buffer (MaxTime days), later when forward, else earlier.
	 */
	public Date applyMaxBufferTime( Date date, boolean forward ) {
		return applyBufferTime( date, getMaxTime(), forward );
	}

	/**
	 * The day of the time point moves by the minimum buffer; the time within the day stays.
	 */
	public PersonDayTime applyMinBufferTime( PersonDayTime time, boolean forward ) {
		return new PersonDayTime( applyMinBufferTime( time.getDay(), forward ), time.getPersonTime() );
	}

	/**
	 * Counts the given number of days from the date on, as Project.passTime does: only the first
	 * DaysPerWeek days of each week (Monday first) count, so with 5 a buffer passes over weekends.
	 * Any DaysPerWeek outside 1 to 6 counts every day. A negative buffer goes the other way.
	 */
	private Date applyBufferTime( Date date, int days, boolean forward ) {
		if( date == null ) {
			return null;
		}
		if( days < 0 ) {
			days = -days;
			forward = !forward;
		}
		int weeklyLimit = getDaysPerWeek() >= 1 && getDaysPerWeek() <= 6 ? getDaysPerWeek() : 7;
		java.util.Calendar day = java.util.Calendar.getInstance();
		day.setTime( date );
		int daysPassed = 0;
		while( daysPassed < days ) {
			// Monday is day 1 of the week, Sunday day 7
			int weekDay = ( day.get( java.util.Calendar.DAY_OF_WEEK ) + 5 ) % 7 + 1;
			if( weekDay <= weeklyLimit ) {
				daysPassed++;
			}
			day.add( java.util.Calendar.DAY_OF_MONTH, forward ? 1 : -1 );
		}
		return day.getTime();
	}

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

}
