/*
 * Entity contract for a value-added-tax entry: the tax code as a String, a date, a description, a
 * country, the tax amount as a double, and a BillexTaxCode string.
 */
package de.norvovex.pmkernel;

import java.util.Date;

public interface ValueAddedTax extends Entity {

    public String getValueAddedTax();
	
	public void setValueAddedTax(String valueAddedTax);
	

	public Date getDate();
	
	public void setDate(Date date);
	

    public String getDescription();
	
	public void setDescription(String description);

	
    public String getCountry();

	public void setCountry(String country);
	
	


    /**
     * Primitive double, so an unset amount reads as 0.0.
     */
    public double getTaxAmount();

	public void setTaxAmount(double taxAmount);
	

    public String getBillexTaxCode();

	public void setBillexTaxCode(String billexTaxCode);
	

}
