/*
 * Holds a detached, in-memory copy of an Address's eight values, each wrapped in a SnapshotValue
 * kept in its own field. The copy constructor reads every value from an original through its
 * getters and stores it through this class's setters. After that, the getters answer from the held
 * values and fall back to Address's DEFAULT_ constants when a holder is absent or reports null.
 * has() tells which holders exist, so a field set to a null value can be told apart from one never
 * set or since cleared. The lifecycle methods do no datastore work: save, remove and reload are
 * empty, and the realm, type, caption, view and access rights come back null.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.UpdateHints;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.base.AbstractSnapshotEntity;
import com.infodesire.v20.entity.base.SnapshotValue;
import com.infodesire.v20.gui.View;

import de.norvovex.pmkernel2.entities.Address;
import de.norvovex.pmkernel2.entities.Customer;

/**
 * This is a snapshot implementation of the bean interface {@link Address}.
 * All this does is to return the snapshot values.
 */
public class AddressSnapshot
    extends AbstractSnapshotEntity
    implements Address
{

    /**
     * Address' values are stored here
     */
    private SnapshotValue address;

    /**
     * Address' values are stored here
     */
    private SnapshotValue customer;

    /**
     * Address' values are stored here
     */
    private SnapshotValue street;

    /**
     * Address' values are stored here
     */
    private SnapshotValue postalCode;

    /**
     * Address' values are stored here
     */
    private SnapshotValue city;

    /**
     * Address' values are stored here
     */
    private SnapshotValue country;

    /**
     * Address' values are stored here
     */
    private SnapshotValue addressCode;

    /**
     * Address' values are stored here
     */
    private SnapshotValue addressType;


    /**
     * Empty snapshot
     */
    public AddressSnapshot()
    {
    }


    /**
     * Each value is read once from the original through its getter and stored through the matching
     * setter. Afterwards has() gives true for every field that was set here.
     */
    public AddressSnapshot( Address original )
    {
        // Each setter only replaces its own holder with a new SnapshotValue, so no copy here
        // depends on another and their order does not matter.
        setAddress( original.getAddress() );

        // getCustomer is the only getter copied here that declares DataNotFoundException, so only
        // this copy is guarded. On failure the customer holder is never created, so
        // has("customer") gives false and getCustomer returns the default.
        try
        {
            setCustomer( original.getCustomer() );
        }
        catch( DataNotFoundException ex )
        {
            // ignore, this value stays null
        }

        setStreet( original.getStreet() );
        setPostalCode( original.getPostalCode() );
        setCity( original.getCity() );
        setCountry( original.getCountry() );
        setAddressCode( original.getAddressCode() );
        setAddressType( original.getAddressType() );
    }


    public String getAddress()
    {
        // Testing for null first keeps the stringValue call below from dereferencing a missing
        // holder. A snapshot made with the empty constructor therefore answers
        // Address.DEFAULT_Address.
        if( getNull_Address() )
        {
            return Address.DEFAULT_Address;
        }

        return address.stringValue();
    }


    public void setAddress( String value )
    {
        // A null argument still creates a holder, so setAddress(null) makes has("address") true.
        // setNull_Address instead removes the holder and makes it false.
        this.address = new SnapshotValue( value );
    }


    public boolean getNull_Address()
    {
        // True in two cases: the holder was never created or was cleared, or the held
        // SnapshotValue itself reports null.
        return address == null || address.isNull();
    }


    public void setNull_Address()
    {
        this.address = null;
    }


    public Customer getCustomer() throws DataNotFoundException
    {
        if( getNull_Customer() )
        {
            return Address.DEFAULT_Customer;
        }

        // Any DataNotFoundException from entityValue passes to the caller. The cast holds because
        // setCustomer, the only place this class fills the holder, takes a Customer.
        return (Customer)customer.entityValue();
    }


    public void setCustomer( Customer value )
    {
        this.customer = new SnapshotValue( value );
    }


    public boolean getNull_Customer()
    {
        return customer == null || customer.isNull();
    }


    public void setNull_Customer()
    {
        this.customer = null;
    }


    /**
     * Street, postal code, city, country, address code and address type below repeat the Address
     * pattern: the default on null, a new holder per set, and removal by setNull.
     */
    public String getStreet()
    {
        if( getNull_Street() )
        {
            return Address.DEFAULT_Street;
        }

        return street.stringValue();
    }


    public void setStreet( String value )
    {
        this.street = new SnapshotValue( value );
    }


    public boolean getNull_Street()
    {
        return street == null || street.isNull();
    }


    public void setNull_Street()
    {
        this.street = null;
    }


    public String getPostalCode()
    {
        if( getNull_PostalCode() )
        {
            return Address.DEFAULT_PostalCode;
        }

        return postalCode.stringValue();
    }


    public void setPostalCode( String value )
    {
        this.postalCode = new SnapshotValue( value );
    }


    public boolean getNull_PostalCode()
    {
        return postalCode == null || postalCode.isNull();
    }


    public void setNull_PostalCode()
    {
        this.postalCode = null;
    }


    public String getCity()
    {
        if( getNull_City() )
        {
            return Address.DEFAULT_City;
        }

        return city.stringValue();
    }


    public void setCity( String value )
    {
        this.city = new SnapshotValue( value );
    }


    public boolean getNull_City()
    {
        return city == null || city.isNull();
    }


    public void setNull_City()
    {
        this.city = null;
    }


    public String getCountry()
    {
        if( getNull_Country() )
        {
            return Address.DEFAULT_Country;
        }

        return country.stringValue();
    }


    public void setCountry( String value )
    {
        this.country = new SnapshotValue( value );
    }


    public boolean getNull_Country()
    {
        return country == null || country.isNull();
    }


    public void setNull_Country()
    {
        this.country = null;
    }


    public String getAddressCode()
    {
        if( getNull_AddressCode() )
        {
            return Address.DEFAULT_AddressCode;
        }

        return addressCode.stringValue();
    }


    public void setAddressCode( String value )
    {
        this.addressCode = new SnapshotValue( value );
    }


    public boolean getNull_AddressCode()
    {
        return addressCode == null || addressCode.isNull();
    }


    public void setNull_AddressCode()
    {
        this.addressCode = null;
    }


    public String getAddressType()
    {
        if( getNull_AddressType() )
        {
            return Address.DEFAULT_AddressType;
        }

        return addressType.stringValue();
    }


    public void setAddressType( String value )
    {
        this.addressType = new SnapshotValue( value );
    }


    public boolean getNull_AddressType()
    {
        return addressType == null || addressType.isNull();
    }


    public void setNull_AddressType()
    {
        this.addressType = null;
    }


    /**
     * The id is the Address field itself, so an unset address gives DEFAULT_Address as the id, and
     * setId overwrites the same holder setAddress uses.
     */
    public String getId()
    {
        return getAddress();
    }


    public void setId( String id )
    {
        setAddress( id );
    }


    public boolean has( String field )
    {
        // Names here are the private field names, such as "address" or "postalCode", not the
        // datastore names such as "Address". Any other name, including a differently cased one,
        // gives false, and a null argument throws NullPointerException. A branch returns true only
        // while its holder reference is not null, that is, set and not cleared with setNull.
        if( field.equals( "address" ) )
        {
            return address != null;
        }

        if( field.equals( "customer" ) )
        {
            return customer != null;
        }

        if( field.equals( "street" ) )
        {
            return street != null;
        }

        if( field.equals( "postalCode" ) )
        {
            return postalCode != null;
        }

        if( field.equals( "city" ) )
        {
            return city != null;
        }

        if( field.equals( "country" ) )
        {
            return country != null;
        }

        if( field.equals( "addressCode" ) )
        {
            return addressCode != null;
        }

        if( field.equals( "addressType" ) )
        {
            return addressType != null;
        }


        return false;
    }


    /**
     * No entity type or realm is kept by this class, so both come back null; callers that need
     * either must keep the original entity.
     */
    public EntityType getEntityType()
    {
        return null;
    }


    public EntityRealm getRealm()
    {
        return null;
    }


    /**
     * No validation is done here, so there is no DocumentValidity to inspect.
     */
    public DocumentValidity checkValid()
    {

        return null;
    }


    /**
     * Both save overloads and remove do nothing, so changes made through the setters stay only in
     * this object.
     */
    public void save() throws ApplicationException, DatastoreException
    {
    }


    public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException
    {
    }


    public void remove() throws ApplicationException, DatastoreException
    {
    }


    /**
     * Updating is reported as allowed, since the setters change this copy, while removing is not,
     * as remove has no effect.
     */
    public boolean getRemoveAllowed()
    {
        return false;
    }


    public boolean getUpdateAllowed()
    {
        return true;
    }


    public String getCaption( boolean includeType )
    {
        return null;
    }


    /**
     * Nothing is reread, so the values stay as they were last set.
     */
    public void reload() throws DatastoreException
    {
    }


    /**
     * This overload takes an Entity and returns false for every argument, this snapshot included;
     * equals(Object) is not overridden in this class.
     */
    public boolean equals( Entity other )
    {
        return false;
    }


    /**
     * Always false, since nothing in this class writes to a datastore.
     */
    public boolean isPersistent()
    {
        return false;
    }


    public boolean getReadAllowed()
    {
        return true;
    }


    public View createView( Application application )
    {
        return null;
    }


    /**
     * No access rights are held here: the setter below discards its argument, and
     * rightsHaveChanged always reports false.
     */
    public IndividualAccessRights getIndividualAccessRights()
    {
        return null;
    }


    public void setIndividualAccessRights( IndividualAccessRights irule )
    {

    }


    public boolean rightsHaveChanged()
    {
        return false;
    }


}
