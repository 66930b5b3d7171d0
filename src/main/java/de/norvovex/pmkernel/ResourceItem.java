/*
 * Entity contract for a resource item, made of getter/setter pairs. It carries a resource name, an
 * amount, internal and external prices, a start/end period, a responsible employee, a filiale,
 * unit and employee lists, an overlap flag and a note.
 */
package de.norvovex.pmkernel;

import java.util.Date;

public interface ResourceItem extends Entity {

    public String getResource();
	
	public void setResource(String resource);
	

    public String getDescription();
	
	public void setDescription(String description);


    /**
     * Primitive double, so an unset amount reads as 0.0.
     */
    public double getAmount();
	
	public void setAmount(double amount);


	/**
	 * The entity is held as a String, not as an Entity reference.
	 */
	public String getEntity();

	public void setEntity(String entity);


    public String getType();
	
	public void setType(String type);


    public Occupation getOccupation();
	
	public void setOccupation(Occupation occupation);


	/**
	 * Internal and external prices are independent doubles; nothing here derives one from the
	 * other.
	 */
	public double getPriceInternal();

	public void setPriceInternal(double priceInternal);

	public double getPriceExternal();

	public void setPriceExternal(double priceExternal);
	
	
    public Date getStart(); 
	
	public void setStart(Date start);


    public Date getEnd(); 
	
	public void setEnd(Date end);


    public Employee getResponsible();
	
	public void setResponsible(Employee employee);


    public String getFiliale();

    public void setFiliale(String filiale);

	
	public EntityList /* of Unit */ getUnit();
	
	public void setUnit(EntityList unit);
	
	
    public EntityList getEmployees();

    public void setEmployees(EntityList employees);
	
	
    /**
     * Boolean getter spelled get rather than is; implementations must keep this exact name.
     */
    public boolean getOverlap();

    public void setOverlap(boolean overlap);

    
    public String getNote();
	
	public void setNote(String note);
	

	/**
	 * Only the setter for the id is declared in this interface.
	 */
	public void setId(String id);

}
