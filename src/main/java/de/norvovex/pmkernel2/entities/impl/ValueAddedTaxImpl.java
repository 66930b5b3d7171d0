/*
 * Exposes a value added tax entity's fields ValueAddedTax, Date, Description, Country, TaxAmount
 * and BillexTaxCode as typed getters and setters over the inherited data support, each field
 * addressed by its name string. Every constructor passes the realm, the VALUE_ADDED_TAX realm
 * type, a data support and "ValueAddedTax" as the key field name to the superclass; only the data
 * support's source differs. Each field also has a getNull_ test and a setNull_ marker.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Date;

/**
 * Implementierung für ValueAddedTax. The key field is ValueAddedTax.
 */
public class ValueAddedTaxImpl extends AbstractEntityImpl implements de.norvovex.pmkernel2.entities.ValueAddedTax {

	public ValueAddedTaxImpl( EntityRealm realm, NamedDataSupport data ) {

		super( realm, PMKernelEntityRealmType.VALUE_ADDED_TAX, data, "ValueAddedTax" );

	}


	/**
	 * Builds the field data from a document. The realm must be an AbstractEntityRealm.
	 */
	public ValueAddedTaxImpl( EntityRealm realm, Document document ) {

		// The cast throws ClassCastException when the realm is not an AbstractEntityRealm.
		super( realm, PMKernelEntityRealmType.VALUE_ADDED_TAX,
				new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ), "ValueAddedTax" );

	}


	/**
	 * Starts from a new SimpleNamedDataSupport, to be filled through the setters.
	 */
	public ValueAddedTaxImpl( EntityRealm realm ) {

		super( realm, PMKernelEntityRealmType.VALUE_ADDED_TAX, new SimpleNamedDataSupport(), "ValueAddedTax" );

	}


	/**
	 * Reuses the data support returned by the other entity's getData() instead of building one.
	 */
	public ValueAddedTaxImpl( EntityRealm realm, AbstractEntityImpl entity ) {

		super( realm, PMKernelEntityRealmType.VALUE_ADDED_TAX, entity.getData(), "ValueAddedTax" );

	}


	/**
	 * The key field ValueAddedTax is read as a string, like Description and Country.
	 */
	public String getValueAddedTax() {

		return data.stringValue( "ValueAddedTax" );

	}


	public void setValueAddedTax( String value ) {

		data.setValue( "ValueAddedTax", value );

	}


	public boolean getNull_ValueAddedTax() {

		return data.getNull( "ValueAddedTax" );

	}


	public void setNull_ValueAddedTax() {

		data.setNull( "ValueAddedTax" );

	}


	public Date getDate() {

		// Read through dateValue as a java.util.Date.
		return data.dateValue( "Date" );

	}


	public void setDate( Date value ) {

		data.setValue( "Date", value );

	}


	public boolean getNull_Date() {

		return data.getNull( "Date" );

	}


	public void setNull_Date() {

		data.setNull( "Date" );

	}


	public String getDescription() {

		return data.stringValue( "Description" );

	}


	public void setDescription( String value ) {

		data.setValue( "Description", value );

	}


	public boolean getNull_Description() {

		return data.getNull( "Description" );

	}


	public void setNull_Description() {

		data.setNull( "Description" );

	}


	public String getCountry() {

		return data.stringValue( "Country" );

	}


	public void setCountry( String value ) {

		data.setValue( "Country", value );

	}


	public boolean getNull_Country() {

		return data.getNull( "Country" );

	}


	public void setNull_Country() {

		data.setNull( "Country" );

	}


	public double getTaxAmount() {

		// TaxAmount comes back as a primitive double, which cannot be null, so getNull_TaxAmount
		// is the only way here to tell an unset amount from a stored one.
		return data.doubleValue( "TaxAmount" );

	}


	public void setTaxAmount( double value ) {

		data.setValue( "TaxAmount", value );

	}


	public boolean getNull_TaxAmount() {

		return data.getNull( "TaxAmount" );

	}


	public void setNull_TaxAmount() {

		data.setNull( "TaxAmount" );

	}


	public String getBillexTaxCode() {

		return data.stringValue( "BillexTaxCode" );

	}


	public void setBillexTaxCode( String value ) {

		data.setValue( "BillexTaxCode", value );

	}


	public boolean getNull_BillexTaxCode() {

		return data.getNull( "BillexTaxCode" );

	}


	public void setNull_BillexTaxCode() {

		data.setNull( "BillexTaxCode" );

	}

}
