/*
 * Presents an invoice recipient as typed getters and setters over the named data store held in the
 * inherited data field, reading and writing each value under its FIELD_ key. The four constructors
 * differ only in where that store comes from: passed in, built around a document, created empty,
 * or taken from another entity. Each passes an empty string where IssueImpl passes its id field
 * name, and getId instead combines the project and the customer on each call.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;
import com.infodesire.v20.entity.util.EntityUtils;

import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.InvoiceRecipient;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

public class InvoiceRecipientImpl
    extends
        AbstractEntityImpl
    implements
        InvoiceRecipient
{
	
	public InvoiceRecipientImpl( EntityRealm realm, NamedDataSupport data )
	{
		super( realm, PMKernelEntityRealmType.INVOICE_RECIPIENT, data, "" );
	}
	
	/**
	 * The realm must be an AbstractEntityRealm; any other realm type makes the cast throw
	 * ClassCastException.
	 */
	public InvoiceRecipientImpl( EntityRealm realm, Document document )
	{
		super(
			realm,
			PMKernelEntityRealmType.INVOICE_RECIPIENT,
			new DocumentNamedDataSupport( (AbstractEntityRealm)realm, document ),
			""
		);
	}
	
	/**
	 * Starts from a new SimpleNamedDataSupport rather than a document.
	 */
	public InvoiceRecipientImpl( EntityRealm realm )
	{
		super(
			realm,
			PMKernelEntityRealmType.INVOICE_RECIPIENT,
			new SimpleNamedDataSupport(),
			""
		);
	}
	
	/**
	 * Takes over the data object returned by entity.getData() instead of creating one.
	 */
	public InvoiceRecipientImpl( EntityRealm realm, AbstractEntityImpl entity )
	{
		super(
			realm,
			PMKernelEntityRealmType.INVOICE_RECIPIENT,
			entity.getData(),
			""
		);
	}

	public Entity getProject() throws DataNotFoundException
	{
		return data.entityValue( FIELD_PROJECT );
	}

	public void setProject( Entity value )
	{
		data.setValue( FIELD_PROJECT, value );
	}

	public boolean getNull_Project()
	{
		return data.getNull( FIELD_PROJECT );
	}

	public void setNull_Project()
	{
		data.setNull( FIELD_PROJECT );
	}

	/**
	 * The stored entity is cast to Customer, so a value of another type ends in
	 * ClassCastException.
	 */
	public Customer getCustomer() throws DataNotFoundException
	{
		return (Customer)data.entityValue( FIELD_CUSTOMER );
	}

	public void setCustomer( Customer value )
	{
		data.setValue( FIELD_CUSTOMER, value );
	}

	public boolean getNull_Customer()
	{
		return data.getNull( FIELD_CUSTOMER );
	}

	public void setNull_Customer()
	{
		data.setNull( FIELD_CUSTOMER );
	}

	public Entity getContact() throws DataNotFoundException
	{
		return data.entityValue( FIELD_CONTACT );
	}

	public void setContact( Entity value )
	{
		data.setValue( FIELD_CONTACT, value );
	}

	public boolean getNull_Contact()
	{
		return data.getNull( FIELD_CONTACT );
	}

	public void setNull_Contact()
	{
		data.setNull( FIELD_CONTACT );
	}

	public double getPercentage()
	{
		return data.doubleValue( FIELD_PERCENTAGE );
	}

	public void setPercentage( double value )
	{
		data.setValue( FIELD_PERCENTAGE, value );
	}

	public boolean getNull_Percentage()
	{
		return data.getNull( FIELD_PERCENTAGE );
	}

	public void setNull_Percentage()
	{
		data.setNull( FIELD_PERCENTAGE );
	}

	public String getNote()
	{
		return data.stringValue( FIELD_NOTE );
	}

	public void setNote( String value )
	{
		data.setValue( FIELD_NOTE, value );
	}

	public boolean getNull_Note()
	{
		return data.getNull( FIELD_NOTE );
	}

	public void setNull_Note()
	{
		data.setNull( FIELD_NOTE );
	}

	/**
	 * The id is combined from the project and the customer; a failed lookup, including
	 * DataNotFoundException, returns null instead of throwing.
	 */
	public String getId()
	{
		try {
			return EntityUtils.getId(
				getProject(),
				getCustomer()
			);
		} catch( Exception ex ) {
			return null;
		}
	}

	/**
	 * Ignored, because getId always derives the id.
	 */
	public void setId( String value )
	{
	}	
	
}
