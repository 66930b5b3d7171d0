/*
 * Represents one planned slot of work for a job: a start and an end PersonDayTime plus a number of
 * hours. The job itself is loaded lazily through loadJob on first request. Identity rests on an
 * EntityAddress that is built from the object and cached. That address drives hashCode and equals
 * and also breaks ties between equal starts in compareTo.
 */
package de.norvovex.pmkernel.data;

import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.StringList;
import com.infodesire.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.ProjectPlanning;

/**
 * Plannings are ordered by start, then by address, and the sorted set of plannings relies on that
 * order.
 */
abstract public class ProjectPlanningData implements ProjectPlanning, Comparable {

	private Job job;
	private PersonDayTime start;
	private PersonDayTime end;
	private double time;
	private String id;
	private EntityAddress entityAddress;

	/**
	 * Loads the job only while the field is null. A loader that leaves it null is called again on
	 * every access.
	 */
	public Job getJob() {
		if (this.job == null) {
			loadJob();
		}
		return this.job;
	}
	public void setJob(Job job) {
		this.job = job;
	}
	abstract protected void loadJob();
	public PersonDayTime getStart() {
		return this.start;
	}
	public void setStart(PersonDayTime start) {
		this.start = start;
	}
	public PersonDayTime getEnd() {
		return this.end;
	}
	public void setEnd(PersonDayTime end) {
		this.end = end;
	}
	public double getTime() {
		return this.time;
	}
	public void setTime(double time) {
		this.time = time;
	}
	public EntityType getEntityType() {
		return EntityType.PROJECT_PLANNING;
	}
	public String getId() {
		return this.id;
	}
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * Prints start, end and the unrounded time with "h" attached directly, for example " s - e
	 * 7.5h" when includeType is false.
	 */
	public String getCaption(boolean includeType) {
		return (includeType ? getEntityType().toString() : "") + " " + getStart() + " - " + getEnd() + " " + getTime() + "h";
	}
	@Override
	public int hashCode() {
		return getEntityAddress().hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Entity && getEntityAddress().equals(((Entity) obj).getEntityAddress());
	}
	public EntityAddress getEntityAddress() {
		if (this.entityAddress == null) {
			this.entityAddress = new EntityAddress(this);
		}
		return this.entityAddress;
	}
        
	@Override
	public String toString() {
		// Unlike getCaption, this shows a missing start or end as the word null, joins all parts
		// with single spaces and runs the time through Value.round with 2 before adding " h".
		StringList result = new StringList(" ");
		PersonDayTime start = getStart();
		if(start==null) {
			result.add("null");	
		} else {
			result.add(start.toString());
		}
		result.add("-");
		PersonDayTime end = getEnd();
		if(end==null) {
			result.add("null");	
		} else {
			result.add(end.toString());
		}
		result.add(Value.round(getTime(), 2) + " h");
		return result.toString();
	}
	/**
	 * Both plannings need a non-null start. Two plannings with the same start are ordered by their
	 * addresses, so a sorted set keeps both unless they are equal.
	 */
	public int compareTo(Object object) {
		// A null start on either side throws here. The argument must be both a ProjectPlanning and
		// an Entity, because of the two casts.
		int result = getStart().compareTo(((ProjectPlanning) object).getStart());
		if (result == 0 && !equals(object)) {
			result = getEntityAddress().format().compareTo(((Entity) object).getEntityAddress().format());
		}
		return result;
	}
}
