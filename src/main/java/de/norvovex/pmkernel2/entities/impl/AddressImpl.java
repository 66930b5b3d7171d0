package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Address;
import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

/**
 * This is the implementation of the bean interface {@link Address}
 *
 */
public class AddressImpl
    extends AbstractEntityImpl
    implements Address
{

    /**
     * Generic constructor
     *
     * @param datastore
     *          The datastore within which the new address should be created.
     * @param data
     *            Data source from which to create the address.
     */
    public AddressImpl(
        EntityRealm datastore,
        NamedDataSupport data )
    {
        // All four constructors fix the realm type to ADDRESS and the last argument to "Address".
        // They differ only in where the field values come from.
        super( datastore, PMKernelEntityRealmType.ADDRESS, data, "Address" );
    }


    /**
     * Constructor from document.
     *
     * @param datastore
     *          The datastore within which the new address should be created.
     * @param document
     *            Document from which to create the address.
     */
    public AddressImpl(
        EntityRealm datastore,
        Document document )
    {
        // The cast requires the realm to be an AbstractEntityRealm. Any other EntityRealm
        // implementation fails here with a ClassCastException.
        super( datastore, PMKernelEntityRealmType.ADDRESS,
               new DocumentNamedDataSupport( (AbstractEntityRealm)datastore, document ),
               "Address" );
    }


    /**
     * Constructor with default values.
     *
     * @param datastore
     *          The datastore within which the new address should be created.
     */
    public AddressImpl(
        EntityRealm datastore )
    {
        // The data starts as a fresh SimpleNamedDataSupport, so every field is unset until a
        // setter runs.
        super( datastore, PMKernelEntityRealmType.ADDRESS,
               new SimpleNamedDataSupport(), "Address" );
    }


    /**
     * Constructor that sources from another entity of the same type. The other entity's
     * data source will be used.
     *
     * @param datastore
     *          The datastore within which the new address should be created.
     * @param other
     *            The other entity that shares the same bean interface.
     */
    public AddressImpl(
        EntityRealm datastore,
        AbstractEntityImpl other )
    {
        // The type of other is not checked. Its data is read by the field names used below,
        // whatever entity other is.
        super( datastore, PMKernelEntityRealmType.ADDRESS,
               other.getData(), "Address" );
    }


    public String getAddress(
        )
    {
        // These field name strings must match the datastore names. No constants class is used
        // here, unlike BankImpl, so renaming a field means editing each accessor.
        return data.stringValue( "Address" );
    }


    public void setAddress(
        String value )
    {
        data.setValue( "Address", value );
    }


    public boolean getNull_Address()
    {
        return data.getNull( "Address" );
    }


    public void setNull_Address()
    {
        data.setNull( "Address" );
    }


    public Customer getCustomer(
        ) throws DataNotFoundException
    {
        // This field is resolved to an entity on read, which is why only this getter can throw
        // DataNotFoundException. The cast assumes the referenced entity implements Customer.
        return (Customer)data.entityValue( "Customer" );
    }


    public void setCustomer(
        Customer value )
    {
        data.setValue( "Customer", value );
    }


    public boolean getNull_Customer()
    {
        return data.getNull( "Customer" );
    }


    public void setNull_Customer()
    {
        data.setNull( "Customer" );
    }


    public String getStreet(
        )
    {
        return data.stringValue( "Street" );
    }


    public void setStreet(
        String value )
    {
        data.setValue( "Street", value );
    }


    public boolean getNull_Street()
    {
        return data.getNull( "Street" );
    }


    public void setNull_Street()
    {
        data.setNull( "Street" );
    }


    public String getPostalCode(
        )
    {
        return data.stringValue( "PostalCode" );
    }


    public void setPostalCode(
        String value )
    {
        data.setValue( "PostalCode", value );
    }


    public boolean getNull_PostalCode()
    {
        return data.getNull( "PostalCode" );
    }


    public void setNull_PostalCode()
    {
        data.setNull( "PostalCode" );
    }


    public String getCity(
        )
    {
        return data.stringValue( "City" );
    }


    public void setCity(
        String value )
    {
        data.setValue( "City", value );
    }


    public boolean getNull_City()
    {
        return data.getNull( "City" );
    }


    public void setNull_City()
    {
        data.setNull( "City" );
    }


    public String getCountry(
        )
    {
        return data.stringValue( "Country" );
    }


    public void setCountry(
        String value )
    {
        data.setValue( "Country", value );
    }


    public boolean getNull_Country()
    {
        return data.getNull( "Country" );
    }


    public void setNull_Country()
    {
        data.setNull( "Country" );
    }


    public String getAddressCode(
        )
    {
        return data.stringValue( "AddressCode" );
    }


    public void setAddressCode(
        String value )
    {
        data.setValue( "AddressCode", value );
    }


    public boolean getNull_AddressCode()
    {
        return data.getNull( "AddressCode" );
    }


    public void setNull_AddressCode()
    {
        data.setNull( "AddressCode" );
    }


    public String getAddressType(
        )
    {
        return data.stringValue( "AddressType" );
    }


    public void setAddressType(
        String value )
    {
        data.setValue( "AddressType", value );
    }


    public boolean getNull_AddressType()
    {
        return data.getNull( "AddressType" );
    }


    public void setNull_AddressType()
    {
        data.setNull( "AddressType" );
    }


    /**
     * This default implementation uses the field Address as id.
     *
     * @return That field
     */
    public String getId()
    {
        // The id is the Address field itself, so setId and setAddress write the same value.
        // Changing the id changes the address.
        return getAddress();
    }


    public void setId( String id )
    {
        setAddress( id );
    }


}
