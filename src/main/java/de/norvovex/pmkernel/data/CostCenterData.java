/*
 * Abstract entity base for a cost center that holds an id, texts, a booking id and a validity date
 * range, with no lazily loaded relations. The caption joins the entity type and the id, and
 * toString uses it. equals and hashCode delegate to an EntityAddress created on first use.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.CostCenter;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;

import java.util.Date;

/**
 * CostCenterData
 *
 */
public abstract class CostCenterData implements CostCenter {

	private String id;
	private String printConstant;
	private EntityAddress entityAddress;
	private String description;
	private String bookingID;
	/**
	 * The validity dates start as null and are stored as given; this class does not compare begin
	 * with end.
	 */
	private Date validBeginDate;
	private Date validEndDate;
	private String shortText;
	private String note;

	/**
	 * Constructor
	 */
	public CostCenterData () {
	// Implementation of abstract class
		
	}

	/**
	 * Implementation
	 */
	@Override
	public EntityType getEntityType () {

		return EntityType.COST_CENTER;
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

		// Always inserts a space before the id, so with includeType false the caption for id "7"
		// is " 7".
		return ( includeType ? getEntityType().toString() : "" ) + " " + getId();
	}

	/**
	 * Implementation
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode () {

		// Kept in step with equals through the same entity address.
		return getEntityAddress().hashCode();
	}
	
	/**
	 * Implementation
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals ( Object obj ) {

		// Compares against any Entity by address, so the result depends on how EntityAddress
		// defines equality.
		return obj instanceof Entity && getEntityAddress().equals(
			( ( Entity )obj ).getEntityAddress() );
	}

	/**
	 * Implementation
	 */
	public EntityAddress getEntityAddress () {
		
		// Built once from this object and cached; later calls return the same address.
		if ( entityAddress == null ) {

			entityAddress = new EntityAddress( this );
		}
		return entityAddress;
	}

	/**
	 * Implementation
	 */
	@Override
	public String toString () {

		// Uses the caption with the type included.
		return getCaption( true );
	}

	public String getDescription () {
		return description;
	}

	public void setDescription ( String description ) {
		this.description = description;
	}

	public String getBookingID () {
		return bookingID;
	}

	public void setBookingID ( String bookingID ) {
		this.bookingID = bookingID;
	}

	public Date getValidBeginDate () {
		return validBeginDate;
	}

	public void setValidBeginDate ( Date validBeginDate ) {
		this.validBeginDate = validBeginDate;
	}

	public Date getValidEndDate () {
		return validEndDate;
	}

	public void setValidEndDate ( Date validEndDate ) {
		this.validEndDate = validEndDate;
	}

	public String getShortText () {
		return shortText;
	}

	public void setShortText ( String shortText ) {
		this.shortText = shortText;
	}

	public String getNote () {
		return note;
	}

	public void setNote ( String note ) {
		this.note = note;
	}
}
