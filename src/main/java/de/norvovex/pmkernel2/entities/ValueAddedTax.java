/*
 * Declares the contract for a tax rate record: a key, a date, a description, a country, a numeric
 * amount and a further tax code string. Each field comes with a DEFAULT_ constant and getter,
 * setter, getNull_ test and setNull_ reset. No field refers to another entity, so no getter
 * declares DataNotFoundException.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.entity.Entity;

import java.util.Date;

public interface ValueAddedTax extends Entity {

    public final static String DEFAULT_ValueAddedTax = null;

    public final static Date DEFAULT_Date = null;

    public final static String DEFAULT_Description = null;

    public final static String DEFAULT_Country = null;

    /**
     * A primitive double cannot hold null, so getNull_TaxAmount is what tells an absent amount
     * apart from a stored 0.
     */
    public final static double DEFAULT_TaxAmount = 0;

    public final static String DEFAULT_BillexTaxCode = null;

    public String getValueAddedTax();
    public void setValueAddedTax( String value );
    public boolean getNull_ValueAddedTax();
    public void setNull_ValueAddedTax();

    public Date getDate();
    public void setDate( Date value );
    public boolean getNull_Date();
    public void setNull_Date();

    public String getDescription();
    public void setDescription( String value );
    public boolean getNull_Description();
    public void setNull_Description();

    public String getCountry();
    public void setCountry( String value );
    public boolean getNull_Country();
    public void setNull_Country();

    public double getTaxAmount();
    public void setTaxAmount( double value );
    public boolean getNull_TaxAmount();
    public void setNull_TaxAmount();

    public String getBillexTaxCode();
    public void setBillexTaxCode( String value );
    public boolean getNull_BillexTaxCode();
    public void setNull_BillexTaxCode();

}
