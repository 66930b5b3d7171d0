/*
 * Declares an occupation with a plain, an internal and a production hourly price, arranged in a
 * tree through getParentOccupation and getSubOccupations.
 */
package de.norvovex.pmkernel;

import java.util.Set;

public interface Occupation extends Entity {

	public String getOccupation();

	public void setOccupation(String occupation);

	public String getDescription();

	public void setDescription(String description);

	public double getHourlyPrice();

	public void setHourlyPrice(double hourlyPrice);

	public double getHourlyPriceInternal();

	public void setHourlyPriceInternal(double hourlyPriceInternal);

	public double getHourlyPriceProduction();

	public void setHourlyPriceProduction(double hourlyPriceProduction);

	public Occupation getParentOccupation();

	public void setParentOccupation(Occupation parentOccupation);

	public EntityList getSubOccupations();

	public void setSubOccupations(EntityList subOccupations);

	public String getNote();

	public void setNote(String note);

	public void setId(String id);

	/**
	 * Both the states passed in and the employees returned are raw Sets, so element types are
	 * unchecked.
	 */
	public Set getSuitableEmployees(Set plannableStates);

	public boolean getIsTopOccupation();

}
