/*
 * Abstract entity base for a currency that holds only an id and a print constant. The caption
 * joins the entity type and the id, and toString uses it. equals and hashCode delegate to an
 * EntityAddress created on first use.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Currency;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;

/**
 * CurrencyData
 *
 */
public abstract class CurrencyData implements Currency {

	private String id;
	/**
	 * Stored and returned as set; nothing else in this class reads it.
	 */
	private String printConstant;
	private EntityAddress entityAddress;

	/**
	 * Constructor
	 */
	public CurrencyData () {
	// Implementation of abstract class
		
	}

	/**
	 * Implementation
	 */
	@Override
	public EntityType getEntityType () {

		return EntityType.CURRENCY;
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
	public String getPrintConstant () {

		return printConstant;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setPrintConstant ( String printConstant ) {

		this.printConstant = printConstant;
	}

	/**
	 * Implementation
	 */
	@Override
	public String getCaption ( boolean includeType ) {

		// A space is always placed before the id, so with includeType false id "EUR" gives " EUR".
		return ( includeType ? getEntityType().toString() : "" ) + " " + getId();
	}

	/**
	 * Implementation
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode () {

		return getEntityAddress().hashCode();
	}
	
	/**
	 * Implementation
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals ( Object obj ) {

		// Accepts any Entity and compares addresses, so equality follows EntityAddress.
		return obj instanceof Entity && getEntityAddress().equals(
			( ( Entity )obj ).getEntityAddress() );
	}

	/**
	 * Implementation
	 */
	public EntityAddress getEntityAddress () {
		
		if ( entityAddress == null ) {

			// Built from this object on the first call and cached afterwards.
			entityAddress = new EntityAddress( this );
		}
		return entityAddress;
	}

	/**
	 * Implementation
	 */
	@Override
	public String toString () {

		return getCaption( true );
	}
}
