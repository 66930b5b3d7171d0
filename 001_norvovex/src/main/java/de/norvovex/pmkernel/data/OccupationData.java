/*
 * Holds one occupation's name, description, three hourly prices, note and id, and places it in a
 * tree of occupations. The parent and the sub-occupations are fetched on demand through
 * loadParentOccupation and loadSubOccupations, which subclasses supply. Because both fields are
 * private, a loader can fill them only through setParentOccupation and setSubOccupations. Hashing,
 * equality and the caption rest on an EntityAddress built from the object.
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
    
    /**
     * Cached parent; it stays null until it is first read or set, and it is never loaded for a top
     * occupation.
     */
    private Occupation parentOccupation;
    private EntityList subOccupations;
    private String note;
    private String id;
    
    
    public String getOccupation() { 
    	return occupation; 
    }
    
    public void setOccupation( String occupation ) { 
    	this.occupation = occupation; 
    }
    
    public String getDescription() { 
    	return description; 
    }
    
    public void setDescription( String description ) { 
    	this.description = description; 
    }
    
    public double getHourlyPrice() { 
    	return hourlyPrice; 
    }
    
    public void setHourlyPrice( double hourlyPrice ) { 
    	this.hourlyPrice = hourlyPrice; 
    }
    
    public double getHourlyPriceInternal() { 
    	return hourlyPriceInternal; 
    }
    
    public void setHourlyPriceInternal( double hourlyPriceInternal ) { 
    	this.hourlyPriceInternal = hourlyPriceInternal; 
    }
    
    public double getHourlyPriceProduction() { 
    	return hourlyPriceProduction; 
    }
    
    public void setHourlyPriceProduction( double hourlyPriceProduction ) { 
    	this.hourlyPriceProduction = hourlyPriceProduction; 
    }
    
    public Occupation getParentOccupation() {
        // The top check comes first, so a top occupation returns null without calling
        // loadParentOccupation, even when a parent was set. If the loader leaves the field null,
        // every later call loads again.
        if ( getIsTopOccupation() ) return null;
        if ( parentOccupation == null ) loadParentOccupation();
        return parentOccupation;
    }
    
    /**
     * Returns the cached field without triggering a load, so a subclass can test whether the
     * parent is known yet.
     */
    protected Occupation getParentOccupationRef() { 
    	return parentOccupation; 
    }
    
    public void setParentOccupation( Occupation parentOccupation ) { 
    	this.parentOccupation = parentOccupation; 
    }
    
    protected abstract void loadParentOccupation();
    
    
    public EntityList getSubOccupations() {
        // Only null counts as not loaded, so an empty list set through setSubOccupations is kept
        // and never reloaded.
        if ( subOccupations == null ) loadSubOccupations();
        return subOccupations;
    }
    
    public void setSubOccupations( EntityList subOccupations ) { 
    	this.subOccupations = subOccupations; 
    }
    
    protected abstract void loadSubOccupations();
        
    public String getNote() {
        return note;
    }
    
    public void setNote( String note ) {
        this.note = note;
    }
    
    public EntityType getEntityType() { 
    	return EntityType.OCCUPATION; 
    }

    public String getId() { 
    	return id; 
    }
    
    public void setId( String id ) { 
    	this.id = id; 
    }
    
    public String getCaption( boolean includeType ) {
        // With includeType false the result still starts with a space, so id 42 gives " 42". A
        // null id prints as "null".
        return
            (includeType ? getEntityType().toString() : "" ) +
            " " + getId();
    }
    
    public int hashCode() {
        // Derived from the same EntityAddress that equals compares, which keeps hashCode and
        // equals in agreement.
        return new EntityAddress( this ).hashCode();
    }
    
    public boolean equals( Object obj ) {
        // obj must be an Entity, because any other type makes the cast throw ClassCastException.
        return 
            new EntityAddress( this )
                .equals( new EntityAddress( (Entity) obj ));
    }
    
    public String toString() {
        return getCaption( true );
    }    
	
}
