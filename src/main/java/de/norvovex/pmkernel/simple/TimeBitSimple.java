package de.norvovex.pmkernel.simple;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.DocumentValidity;

import de.norvovex.pmkernel.CostUnit;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Occupation;
import de.norvovex.pmkernel.TimeBit;
import de.norvovex.pmkernel.TimeTracking;

import java.util.Date;

/**
 * One period of a time tracking, held in memory. It has no record of its own: it is stored in the
 * Times field of its time tracking, so saving it saves the time tracking. Two bits are the same
 * only if they are the same object, since their ids are only unique within one time tracking.
 */
public class TimeBitSimple implements TimeBit {

	private String id;
	private boolean fixed;
	private String note;
	private double duration;
	private Date start;
	private Date end;
	private TimeTracking timeTracking;
	private Occupation occupation;
	private CostUnit costUnit;

	public TimeBitSimple() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean getFixed() {
		return fixed;
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public TimeTracking getTimeTracking() {
		return timeTracking;
	}

	public void setTimeTracking(TimeTracking timeTracking) {
		this.timeTracking = timeTracking;
	}

	/**
	 * The occupation the period was booked as, if it names one.
	 */
	public Occupation getOccupation() {
		return occupation;
	}

	public void setOccupation(Occupation occupation) {
		this.occupation = occupation;
	}

	/**
	 * The cost unit the period was booked on, if it names one.
	 */
	public CostUnit getCostUnit() {
		return costUnit;
	}

	public void setCostUnit(CostUnit costUnit) {
		this.costUnit = costUnit;
	}

	public EntityType getEntityType() {
		return EntityType.TIME_BIT;
	}

	public EntityAddress getEntityAddress() {
		return new EntityAddress(this);
	}

	/**
	 * The period as start-end when it is fixed, else its duration in hours.
	 */
	public String getCaption(boolean includeType) {
		String period = fixed && start != null && end != null
			? start + " - " + end
			: duration + " h";
		return (includeType ? getEntityType() + " " : "") + period;
	}

	/**
	 * The bit with the given id among the periods of the same time tracking; null if there is
	 * none or this bit belongs to no time tracking.
	 */
	public Entity find(String id) {
		if (timeTracking == null) {
			return null;
		}
		EntityList periods = timeTracking.getPeriods();
		for (int i = 0; i < periods.size(); i++) {
			Entity period = periods.getEntity(i);
			if (id != null && id.equals(period.getId())) {
				return period;
			}
		}
		return null;
	}

	/**
	 * Saves the time tracking that holds this bit.
	 */
	public void save() throws ApplicationException, DatastoreException {
		if (timeTracking != null) {
			timeTracking.save();
		}
	}

	/**
	 * A bit is removed by changing the times of its time tracking, not on its own.
	 */
	public void remove() throws ApplicationException, DatastoreException {
		throw new UnsupportedOperationException(
			"A time bit is removed by changing the times of its time tracking");
	}

	/**
	 * A bit has no record of its own to reload; reload its time tracking instead.
	 */
	public void reload() throws DatastoreException {
	}

	public DocumentValidity checkValid() {
		return null;
	}

	public String toString() {
		return getCaption(true);
	}

}
