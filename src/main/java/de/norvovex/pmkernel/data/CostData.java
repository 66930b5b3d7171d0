/*
 * Abstract entity base for a cost entry in a hierarchy: a parent cost and a list of subcosts are
 * fetched lazily through loadParentCost and loadSubcosts, which a subclass must implement. Plain
 * values are the cost text, description, account and note. Identity comes from an EntityAddress
 * created on first use, and the caption joins the type and the id.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Cost;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;

/**
 * CostData
 *
 */
public abstract class CostData implements Cost {

	private String cost;
	private String description;
	/**
	 * Null until setParentCost is called or loadParentCost fills it.
	 */
	private Cost parentCost;
	/**
	 * Null until setSubcosts is called or loadSubcosts fills it.
	 */
	private EntityList subcosts;
	private String datevCostAccount;
	private String note;
	private String id;
	private EntityAddress entityAddress;

	/**
	 * Constructor
	 */
	public CostData () {
	// Implementation of abstract class
		
	}

	/**
	 * Implementation
	 */
	@Override
	public String getCost () {

		return cost;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setCost ( String cost ) {

		this.cost = cost;
	}

	/**
	 * Implementation
	 */
	@Override
	public String getDescription () {

		return description;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setDescription ( String description ) {

		this.description = description;
	}

	/**
	 * Implementation
	 */
	@Override
	public Cost getParentCost () {

		// A top-level cost whose loader leaves the field null triggers the loader again on every
		// call.
		if ( parentCost == null ) {
			loadParentCost();
		}
		return parentCost;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setParentCost ( Cost parentCost ) {

		// Storing a parent here stops getParentCost from calling the loader while the value is
		// non-null.
		this.parentCost = parentCost;
	}

	/**
	 * Load the relation 'ParentCost'.
	 */
	protected abstract void loadParentCost ();

	/**
	 * Implementation
	 */
	@Override
	public EntityList getSubcosts () {

		// Loaded only while null; a loader that leaves it null runs again on the next call.
		if ( subcosts == null ) {
			loadSubcosts();
		}
		return subcosts;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setSubcosts ( EntityList subcosts ) {

		// Storing a list here, even an empty one, stops getSubcosts from calling the loader again.
		this.subcosts = subcosts;
	}

	/**
	 * Load the relation 'Subcosts'.
	 */
	protected abstract void loadSubcosts ();

	/**
	 * Implementation
	 */
	@Override
	public String getDatevCostAccount () {

		return datevCostAccount;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setDatevCostAccount ( String datevCostAccount ) {

		this.datevCostAccount = datevCostAccount;
	}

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

		return EntityType.COST;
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

		// The id always follows a space; with includeType false and id "A1" this gives " A1".
		return ( includeType ? getEntityType().toString() : "" ) + " " + getId();
	}

	/**
	 * Implementation
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode () {

		// Shares the entity address with equals so that the two agree.
		return getEntityAddress().hashCode();
	}
	
	/**
	 * Implementation
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals ( Object obj ) {

		// Matches any Entity whose address equals this one's, not only costs.
		return obj instanceof Entity && getEntityAddress().equals(
			( ( Entity )obj ).getEntityAddress() );
	}

	/**
	 * Implementation
	 */
	public EntityAddress getEntityAddress () {
		
		if ( entityAddress == null ) {

			// Created once from this object and reused by every later call.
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
}
