/*
 * Holds the data of an occupation: caption, description, three hourly prices, a note, an id, and
 * links to a parent occupation and to sub-occupations. The two links are filled lazily: their
 * getters call an abstract load method, which a subclass implements, while the field is still
 * null. Equality and hash code are both taken from one EntityAddress, which is built from this
 * object on first use and then cached.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Occupation;

public abstract class OccupationData implements Occupation {
	
	private String occupation;
	private String description;
	private double hourlyPrice;
	private double hourlyPriceInternal;
	private double hourlyPriceProduction;
	private Occupation parentOccupation;
	private EntityList subOccupations;
	private String note;

	private String id;

	private EntityAddress entityAddress;
	
	
	

	@Override
	public String getOccupation() {
		return occupation;
	}

	
	/**
	 * Occupation caption.
	 */
	public void setOccupation(String occupation) {
		this.occupation = occupation;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	

	public double getHourlyPrice() {
		return hourlyPrice;
	}


	public void setHourlyPrice(double hourlyPrice) {
		this.hourlyPrice = hourlyPrice;
	}


	public double getHourlyPriceInternal() {
		return hourlyPriceInternal;
	}


	public void setHourlyPriceInternal(double hourlyPriceInternal) {
		this.hourlyPriceInternal = hourlyPriceInternal;
	}


	public double getHourlyPriceProduction() {
		return hourlyPriceProduction;
	}


	public void setHourlyPriceProduction(double hourlyPriceProduction) {
		this.hourlyPriceProduction = hourlyPriceProduction;
	}


	@Override
	public Occupation getParentOccupation() {
		// A top occupation returns null at once, so no parent load is tried for it.
		if ( getIsTopOccupation() )
			return null;
		// If loadParentOccupation does not call setParentOccupation, null is returned, and the
		// load runs again on every later call.
		if (parentOccupation == null)
			loadParentOccupation();
		return parentOccupation;
	}
	
	
	/**
	 * Gives subclasses the raw field without starting a load, for example so loadParentOccupation
	 * can check whether a parent is already set.
	 */
	protected Occupation getParentOccupationRef() {
		return parentOccupation;
	}


	public void setParentOccupation(Occupation parentOccupation) {
		this.parentOccupation = parentOccupation;
	}
	
	/**
	 * Subclass is responsible to call setParentOccupation() if a referenced entity
	 * is identified/existing.
	 */
	protected abstract void loadParentOccupation();

	
	@Override
	public EntityList getSubOccupations() {
		// Stays lazy until setSubOccupations stores a non-null list; while the field is null, each
		// call runs loadSubOccupations again.
		if ( subOccupations == null )
			loadSubOccupations();
		return subOccupations;
	}
	
	
	public void setSubOccupations(EntityList subOccupations) {
		this.subOccupations = subOccupations;
	}
	
	
	/**
	 * Subclass may call setSubOccupations() to pre-load the reference entities.
	 */
	protected abstract void loadSubOccupations();
	
	
	
	public String getNote() {
		return note;
	}


	public void setNote(String note) {
		this.note = note;
	}


	@Override
	public EntityType getEntityType() {
		return EntityType.OCCUPATION;
	}
	
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getCaption(boolean includeType) {
		// Without the type the caption still starts with a space: id "42" gives " 42", and with
		// the type it gives the entity type's text followed by " 42".
		return (includeType ? getEntityType().toString() : "") + " " + getId();
	}

	@Override
	public int hashCode() {
		EntityAddress localEntityAddr = getEntityAddress();
		return localEntityAddr.hashCode();
	}

	@Override
	public boolean equals(Object that) {
		// Null and non-Entity arguments return false before the address is built.
		if (!(that instanceof Entity))
			return false;
		EntityAddress localEntityAddr = getEntityAddress();
		return localEntityAddr.equals(((Entity)that).getEntityAddress());
	}
	

	@Override
	public EntityAddress getEntityAddress() {
		// Built once and reused, so hashCode and equals always use the same address object.
		if (entityAddress == null)
			entityAddress = new EntityAddress(this);
		return entityAddress;
	}
	
	@Override
	public String toString() {
		return getCaption(true);
	}

}
