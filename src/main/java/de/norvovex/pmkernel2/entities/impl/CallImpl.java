package de.norvovex.pmkernel2.entities.impl;

import de.norvovex.pmkernel2.entities.Call;
import de.norvovex.pmkernel2.entities.Contact;
import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

/**
* Implementation of Call
*/
public class CallImpl
    extends
    com.infodesire.v20.entity.base.AbstractEntityImpl
    implements
    Call
{
    /**
     * Creates an instance of Call.
     * @param realm The realm
     * @param init data
     */
    public CallImpl( com.infodesire.v20.entity.EntityRealm realm,
        com.infodesire.v20.entity.base.NamedDataSupport init )
    {
        // All four constructors pass CallFields.FIELD_ID as the key field, so the ID lives in the
        // same named data as the other values and setId() writes it there.
        super( realm, PMKernelEntityRealmType.CALL, init,
            CallFields.FIELD_ID );
    }

    /**
     * Creates an instance of Call.
     * @param realm The realm
     * @param from Document to load data from
     */
    public CallImpl( com.infodesire.v20.entity.EntityRealm realm,
        com.infodesire.v20.document.Document from )
    {
        // The realm is cast to AbstractEntityRealm, so a realm of any other type throws
        // ClassCastException here before any data is read.
        super( realm, PMKernelEntityRealmType.CALL,
            new com.infodesire.v20.entity.base.DocumentNamedDataSupport(
            (com.infodesire.v20.entity.base.AbstractEntityRealm)realm, from ),
            CallFields.FIELD_ID );
    }

    /**
     * Creates an instance of Call.
     * @param realm The realm
     */
    public CallImpl( com.infodesire.v20.entity.EntityRealm realm )
    {
        // Starts from an empty SimpleNamedDataSupport. Every getter then returns whatever the
        // named data gives for a missing key, since this class applies no defaults.
        super( realm, PMKernelEntityRealmType.CALL,
            new com.infodesire.v20.entity.base.SimpleNamedDataSupport(),
            CallFields.FIELD_ID );
    }

    /**
     * Creates an instance of Call with data from an other entity impl object.
     * @param realm The realm
     * @param from The other object.
     */
    public CallImpl( com.infodesire.v20.entity.EntityRealm realm,
        com.infodesire.v20.entity.base.AbstractEntityImpl from )
    {
        // Uses the other object's data as returned by getData() instead of loading from a
        // document.
        super( realm, PMKernelEntityRealmType.CALL,
            from.getData(), CallFields.FIELD_ID );
    }

    /**
     * Get the ID.
     * @return ID
     */
    @Override
    public String getId()
    {
        // Unlike CallSnapshot, the getters here apply no DEFAULT_ constants; the result for an
        // unset field is whatever the named data returns.
        return data.stringValue( CallFields.FIELD_ID );
    }

    /**
     * Set the ID.
     * @param value The ID
     */
    @Override
    public void setId( String value )
    {
        data.setValue( CallFields.FIELD_ID, value );
    }

    /**
     * The getNull_ and setNull_ pairs delegate to the named data, so null handling for every field
     * is decided there.
     */
    @Override
    public boolean getNull_Id()
    {
        return data.getNull( CallFields.FIELD_ID );
    }

    @Override
    public void setNull_Id()
    {
        data.setNull( CallFields.FIELD_ID );
    }

    /**
     * Get Type.
     * @return Type
     */
    @Override
    public String getCallType()
    {
        return data.stringValue( CallFields.FIELD_CALL_TYPE );
    }

    /**
     * Set Type.
     * @param value Type
     */
    @Override
    public void setCallType( String value )
    {
        data.setValue( CallFields.FIELD_CALL_TYPE, value );
    }

    @Override
    public boolean getNull_CallType()
    {
        return data.getNull( CallFields.FIELD_CALL_TYPE );
    }

    @Override
    public void setNull_CallType()
    {
        data.setNull( CallFields.FIELD_CALL_TYPE );
    }

    /**
     * Get Media.
     * @return Media
     */
    @Override
    public String getCallMedia()
    {
        return data.stringValue( CallFields.FIELD_CALL_MEDIA );
    }

    /**
     * Set Media.
     * @param value Media
     */
    @Override
    public void setCallMedia( String value )
    {
        data.setValue( CallFields.FIELD_CALL_MEDIA, value );
    }

    @Override
    public boolean getNull_CallMedia()
    {
        return data.getNull( CallFields.FIELD_CALL_MEDIA );
    }

    @Override
    public void setNull_CallMedia()
    {
        data.setNull( CallFields.FIELD_CALL_MEDIA );
    }

    /**
     * Get State.
     * @return State
     */
    @Override
    public String getState()
    {
        return data.stringValue( CallFields.FIELD_STATE );
    }

    /**
     * Set State.
     * @param value State
     */
    @Override
    public void setState( String value )
    {
        data.setValue( CallFields.FIELD_STATE, value );
    }

    @Override
    public boolean getNull_State()
    {
        return data.getNull( CallFields.FIELD_STATE );
    }

    @Override
    public void setNull_State()
    {
        data.setNull( CallFields.FIELD_STATE );
    }

    /**
     * Get Date.
     * @return Date
     */
    @Override
    public java.util.Date getDate()
    {
        // Read with dateTimeValue(), the same accessor CallSnapshot uses for its copy.
        return data.dateTimeValue( CallFields.FIELD_DATE );
    }

    /**
     * Set Date.
     * @param value Date
     */
    @Override
    public void setDate( java.util.Date value )
    {
        data.setValue( CallFields.FIELD_DATE, value );
    }

    @Override
    public boolean getNull_Date()
    {
        return data.getNull( CallFields.FIELD_DATE );
    }

    @Override
    public void setNull_Date()
    {
        data.setNull( CallFields.FIELD_DATE );
    }

    /**
     * Get Customer.
     * @return Customer
     */
    @Override
    public Customer getCustomer()
        throws com.infodesire.v20.datastore.DataNotFoundException
    {
        // Resolving the referenced Customer can throw DataNotFoundException. The cast throws
        // ClassCastException if the stored entity is not a Customer.
        return (Customer)data.entityValue( CallFields.FIELD_CUSTOMER );
    }

    /**
     * Set Customer.
     * @param value Customer
     */
    @Override
    public void setCustomer( Customer value )
    {
        data.setValue( CallFields.FIELD_CUSTOMER, value );
    }

    @Override
    public boolean getNull_Customer()
    {
        return data.getNull( CallFields.FIELD_CUSTOMER );
    }

    @Override
    public void setNull_Customer()
    {
        data.setNull( CallFields.FIELD_CUSTOMER );
    }

    /**
     * Get Contact.
     * @return Contact
     */
    @Override
    public Contact getContact()
        throws com.infodesire.v20.datastore.DataNotFoundException
    {
        return (Contact)data.entityValue( CallFields.FIELD_CONTACT );
    }

    /**
     * Set Contact.
     * @param value Contact
     */
    @Override
    public void setContact( Contact value )
    {
        data.setValue( CallFields.FIELD_CONTACT, value );
    }

    @Override
    public boolean getNull_Contact()
    {
        return data.getNull( CallFields.FIELD_CONTACT );
    }

    @Override
    public void setNull_Contact()
    {
        data.setNull( CallFields.FIELD_CONTACT );
    }

    /**
     * Get the employee handling the call.
     * @return Employee
     */
    @Override
    public Employee getHandledBy()
        throws com.infodesire.v20.datastore.DataNotFoundException
    {
        // As with Customer and Contact, a referenced Employee that cannot be found surfaces as
        // DataNotFoundException.
        return (Employee)data.entityValue( CallFields.FIELD_HANDLED_BY );
    }

    /**
     * Set the employee handling the call.
     * @param value Employee
     */
    @Override
    public void setHandledBy( Employee value )
    {
        data.setValue( CallFields.FIELD_HANDLED_BY, value );
    }

    @Override
    public boolean getNull_HandledBy()
    {
        return data.getNull( CallFields.FIELD_HANDLED_BY );
    }

    @Override
    public void setNull_HandledBy()
    {
        data.setNull( CallFields.FIELD_HANDLED_BY );
    }

    /**
     * Get Note.
     * @return Note
     */
    @Override
    public String getNote()
    {
        return data.stringValue( CallFields.FIELD_NOTE );
    }

    /**
     * Set Note.
     * @param value Note
     */
    @Override
    public void setNote( String value )
    {
        data.setValue( CallFields.FIELD_NOTE, value );
    }

    @Override
    public boolean getNull_Note()
    {
        return data.getNull( CallFields.FIELD_NOTE );
    }

    @Override
    public void setNull_Note()
    {
        data.setNull( CallFields.FIELD_NOTE );
    }

    /**
     * Get Issues.
     * @return Issues
     */
    @Override
    public java.util.Collection getIssues()
    {
        // Returns a raw Collection; the element type is not checked here.
        return data.collectionValue( CallFields.FIELD_ISSUES );
    }

    /**
     * Set Issues.
     * @param value Issues
     */
    @Override
    public void setIssues( java.util.Collection value )
    {
        data.setValue( CallFields.FIELD_ISSUES, value );
    }

    @Override
    public boolean getNull_Issues()
    {
        return data.getNull( CallFields.FIELD_ISSUES );
    }

    @Override
    public void setNull_Issues()
    {
        data.setNull( CallFields.FIELD_ISSUES );
    }

}
