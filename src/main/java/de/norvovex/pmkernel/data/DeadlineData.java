/*
 * Abstract entity base for a deadline that is tied to a milestone and an employee, both fetched
 * lazily through loadMilestone and loadEmployee, which a subclass must implement. The report date
 * and milestone date are plain values held apart from the milestone relation. debug adds the
 * formatted milestone date to the caption. Identity comes from an EntityAddress created on first
 * use.
 */
package de.norvovex.pmkernel.data;

import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Deadline;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Milestone;

import java.util.Date;

/**
 * DeadlineData
 *
 */
public abstract class DeadlineData implements Deadline {

	private String deadline;
	/**
	 * Null until setMilestone is called or loadMilestone fills it.
	 */
	private Milestone milestone;
	private Date reportDate;
	/**
	 * Held in its own field and set only through setMilestoneDate; loading the milestone does not
	 * change it.
	 */
	private Date milestoneDate;
	/**
	 * Null until setEmployee is called or loadEmployee fills it.
	 */
	private Employee employee;
	private String note;
	private String id;
	private EntityAddress entityAddress;

	/**
	 * Constructor
	 */
	public DeadlineData () {
	// Implementation of abstract class
		
	}

	/**
	 * Implementation
	 */
	@Override
	public String getDeadline () {

		return deadline;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setDeadline ( String deadline ) {

		this.deadline = deadline;
	}

	/**
	 * Implementation
	 */
	@Override
	public Milestone getMilestone () {

		// The loader runs whenever the field is null, so a deadline without a milestone reloads on
		// every call.
		if ( milestone == null ) {
			loadMilestone();
		}
		return milestone;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setMilestone ( Milestone milestone ) {

		// Storing a milestone here stops getMilestone from calling the loader while the value is
		// non-null.
		this.milestone = milestone;
	}

	/**
	 * Load the relation 'Milestone'.
	 */
	protected abstract void loadMilestone ();

	/**
	 * Implementation
	 */
	@Override
	public Date getReportDate () {

		return reportDate;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setReportDate ( Date reportDate ) {

		this.reportDate = reportDate;
	}

	/**
	 * Implementation
	 */
	@Override
	public Date getMilestoneDate () {

		return milestoneDate;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setMilestoneDate ( Date milestoneDate ) {

		this.milestoneDate = milestoneDate;
	}

	/**
	 * Implementation
	 */
	@Override
	public Employee getEmployee () {

		// Loaded only while null; a loader that leaves it null runs again on each call.
		if ( employee == null ) {
			loadEmployee();
		}
		return employee;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setEmployee ( Employee employee ) {

		this.employee = employee;
	}

	/**
	 * Load the relation 'Employee'.
	 */
	protected abstract void loadEmployee ();

	/**
	 * Implementation
	 */
	@Override
	public String getNote () {

		return note;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setNote ( String note ) {

		this.note = note;
	}

	/**
	 * Implementation
	 */
	@Override
	public EntityType getEntityType () {

		return EntityType.DEADLINE;
	}

	/**
	 * Implementation
	 */
	@Override
	public String getId () {

		return id;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setId ( String id ) {

		this.id = id;
	}

	/**
	 * Implementation
	 */
	@Override
	public String getCaption ( boolean includeType ) {

		// The id always follows a space; with includeType false and id "D3" this gives " D3".
		return ( includeType ? getEntityType().toString() : "" ) + " " + getId();
	}

	/**
	 * Implementation
	 */
	@Override
	public String toString () {

		return getCaption( true );
	}

	/**
	 * Implementation
	 */
	@Override
	public String debug () {

		// Reads milestoneDate, not the loaded milestone, and formats it with
		// DateTime.getDateString after the caption.
		return toString() + " " + new DateTime( getMilestoneDate() ).getDateString();
	}

	/**
	 * Implementation
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode () {

		// Uses the same entity address as equals so that the two agree.
		return getEntityAddress().hashCode();
	}
	
	/**
	 * Implementation
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals ( Object obj ) {

		// Matches any Entity whose address equals this one's, so equality follows EntityAddress.
		return obj instanceof Entity && getEntityAddress().equals(
			( ( Entity )obj ).getEntityAddress() );
	}

	/**
	 * Implementation
	 */
	public EntityAddress getEntityAddress () {
		
		if ( entityAddress == null ) {

			// Created from this object on first use and reused by every later call.
			entityAddress = new EntityAddress( this );
		}
		return entityAddress;
	}
}
