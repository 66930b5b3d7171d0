package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.base.AbstractSnapshotEntity;
import com.infodesire.v20.gui.View;

import de.norvovex.pmkernel2.entities.Call;
import de.norvovex.pmkernel2.entities.Contact;
import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.Employee;

import java.util.Collection;

/**
* Snapshot class for entity Call.
*/
public class CallSnapshot
    extends AbstractSnapshotEntity
    implements Call
{
    /**
     * A null field means never set or cleared, and any setter call, even with null, makes it set.
     * getNull_ is true in both cases, while has() is false only in the first.
     */
    private com.infodesire.v20.entity.base.SnapshotValue id;
    private com.infodesire.v20.entity.base.SnapshotValue callType;
    private com.infodesire.v20.entity.base.SnapshotValue callMedia;
    private com.infodesire.v20.entity.base.SnapshotValue state;
    private com.infodesire.v20.entity.base.SnapshotValue date;
    private com.infodesire.v20.entity.base.SnapshotValue customer;
    private com.infodesire.v20.entity.base.SnapshotValue contact;
    private com.infodesire.v20.entity.base.SnapshotValue handledBy;
    private com.infodesire.v20.entity.base.SnapshotValue note;
    private com.infodesire.v20.entity.base.SnapshotValue issues;

    /**
     * Creates an empty snapshot.
     */
    public CallSnapshot()
    {
    }

    /**
     * Creates a snapshot from another Call.
     * @param original The original Call to create a snapshot from.
     */
    public CallSnapshot( Call original )
    {
        // Each plain field goes through its setter, so it counts as set afterwards even if the
        // original value was null.
        setId( original.getId() );
        setCallType( original.getCallType() );
        setCallMedia( original.getCallMedia() );
        setState( original.getState() );
        setDate( original.getDate() );
        // If a referenced entity cannot be loaded, the DataNotFoundException is swallowed and the
        // setter never runs. That field then stays unset: its getter returns the DEFAULT_ constant
        // and has() reports false. The remaining fields are still copied.
        try { setCustomer( original.getCustomer() ); } catch (
            com.infodesire.v20.datastore.DataNotFoundException dne ) { }
        try { setContact( original.getContact() ); } catch (
            com.infodesire.v20.datastore.DataNotFoundException dne ) { }
        try { setHandledBy( original.getHandledBy() ); } catch (
            com.infodesire.v20.datastore.DataNotFoundException dne ) { }
        setNote( original.getNote() );
        // Issues are taken from the original's getIssues() as a single value; this constructor
        // makes no per-element copy.
        setIssues( original.getIssues() );
    }

    /**
     * Get Id.
     * If not set, returns default value.
     * @return Id
     */
    public String getId()
    {
        // Unset or null values fall back to the Call.DEFAULT_ constants, unlike CallImpl, which
        // returns what its named data holds.
        if ( ( getNull_Id() ) )
        {
            return Call.DEFAULT_Id;
        }
        // The ID is a field of its own here, unlike the Calendar snapshot, where it maps to
        // Filiale.
        return (java.lang.String)id.stringValue();
    }

    /**
     * Set Id.
     * @param value Id
     */
    public void setId( String value )  
    {
        this.id = new com.infodesire.v20.entity.base.SnapshotValue( value );
    }

    /**
     * Check for null value.
     * @return true, if the value is null
     */
    public boolean getNull_Id()
    {
        return id == null || id.isNull();
    }

    /**
     * Set null. Note that after calling this method, {@link #getNull_Id()} returns true.
     */
    public void setNull_Id()
    {
        this.id = null;
    }

    /**
     * Get Type.
     * If not set, returns default value.
     * @return Type
     */
    public String getCallType()
    {
        if ( ( getNull_CallType() ) )
        {
            return Call.DEFAULT_CallType;
        }
        return (java.lang.String)callType.stringValue();
    }

    /**
     * Set Type.
     * @param value Type
     */
    public void setCallType( String value )  
    {
        this.callType = new com.infodesire.v20.entity.base.SnapshotValue(
            value );
    }

    /**
     * Check for null value.
     * @return true, if the value is null
     */
    public boolean getNull_CallType()
    {
        return callType == null || callType.isNull();
    }

    /**
     * Set null. Note that after calling this method, {@link #getNull_CallType()} returns true.
     */
    public void setNull_CallType()
    {
        this.callType = null;
    }

    /**
     * Get Media.
     * If not set, returns default value.
     * @return Media
     */
    public String getCallMedia()
    {
        if ( ( getNull_CallMedia() ) )
        {
            return Call.DEFAULT_CallMedia;
        }
        return (java.lang.String)callMedia.stringValue();
    }

    /**
     * Set Media.
     * @param value Media
     */
    public void setCallMedia( String value )  
    {
        this.callMedia = new com.infodesire.v20.entity.base.SnapshotValue(
            value );
    }

    /**
     * Check for null value.
     * @return true, if the value is null
     */
    public boolean getNull_CallMedia()
    {
        return callMedia == null || callMedia.isNull();
    }

    /**
     * Set null. Note that after calling this method, {@link #getNull_CallMedia()} returns true.
     */
    public void setNull_CallMedia()
    {
        this.callMedia = null;
    }

    /**
     * Get State.
     * If not set, returns default value.
     * @return State
     */
    public String getState()
    {
        if ( ( getNull_State() ) )
        {
            return Call.DEFAULT_State;
        }
        return (java.lang.String)state.stringValue();
    }

    /**
     * Set State.
     * @param value State
     */
    public void setState( String value )  
    {
        this.state = new com.infodesire.v20.entity.base.SnapshotValue( value );
    }

    /**
     * Check for null value.
     * @return true, if the value is null
     */
    public boolean getNull_State()
    {
        return state == null || state.isNull();
    }

    /**
     * Set null. Note that after calling this method, {@link #getNull_State()} returns true.
     */
    public void setNull_State()
    {
        this.state = null;
    }

    /**
     * Get Date.
     * If not set, returns default value.
     * @return Date
     */
    public java.util.Date getDate()
    {
        if ( ( getNull_Date() ) )
        {
            return Call.DEFAULT_Date;
        }
        // Read with dateTimeValue(), matching CallImpl.getDate().
        return (java.util.Date)date.dateTimeValue();
    }

    /**
     * Set Date.
     * @param value Date
     */
    public void setDate( java.util.Date value )  
    {
        this.date = new com.infodesire.v20.entity.base.SnapshotValue( value );
    }

    /**
     * Check for null value.
     * @return true, if the value is null
     */
    public boolean getNull_Date()
    {
        return date == null || date.isNull();
    }

    /**
     * Set null. Note that after calling this method, {@link #getNull_Date()} returns true.
     */
    public void setNull_Date()
    {
        this.date = null;
    }

    /**
     * Get Customer.
     * If not set, returns default value.
     * @return Customer
     */
    public Customer getCustomer()
        throws com.infodesire.v20.datastore.DataNotFoundException
    {
        // The throws clause comes from the Call interface. A null or missing wrapper returns
        // Call.DEFAULT_Customer without calling entityValue().
        if ( ( getNull_Customer() ) )
        {
            return Call.DEFAULT_Customer;
        }
        // The cast throws ClassCastException if the stored entity is not a Customer.
        return (Customer)customer.entityValue();
    }

    /**
     * Set Customer.
     * @param value Customer
     */
    public void setCustomer( Customer value )  
    {
        // Passing null still makes the field count as set for has(); only setNull_Customer()
        // restores the unset state.
        this.customer = new com.infodesire.v20.entity.base.SnapshotValue(
            value );
    }

    /**
     * Check for null value.
     * @return true, if the value is null
     */
    public boolean getNull_Customer()
    {
        return customer == null || customer.isNull();
    }

    /**
     * Set null. Note that after calling this method, {@link #getNull_Customer()} returns true.
     */
    public void setNull_Customer()
    {
        this.customer = null;
    }

    /**
     * Get Contact.
     * If not set, returns default value.
     * @return Contact
     */
    public Contact getContact()
        throws com.infodesire.v20.datastore.DataNotFoundException
    {
        if ( ( getNull_Contact() ) )
        {
            return Call.DEFAULT_Contact;
        }
        return (Contact)contact.entityValue();
    }

    /**
     * Set Contact.
     * @param value Contact
     */
    public void setContact( Contact value )  
    {
        this.contact = new com.infodesire.v20.entity.base.SnapshotValue( value )
            ;
    }

    /**
     * Check for null value.
     * @return true, if the value is null
     */
    public boolean getNull_Contact()
    {
        return contact == null || contact.isNull();
    }

    /**
     * Set null. Note that after calling this method, {@link #getNull_Contact()} returns true.
     */
    public void setNull_Contact()
    {
        this.contact = null;
    }

    /**
     * Get the employee handling the call.
     * If not set, returns default value.
     * @return Employee
     */
    public Employee getHandledBy()
        throws com.infodesire.v20.datastore.DataNotFoundException
    {
        if ( ( getNull_HandledBy() ) )
        {
            return Call.DEFAULT_HandledBy;
        }
        return (Employee)handledBy.entityValue();
    }

    /**
     * Set the employee handling the call.
     * @param value Employee
     */
    public void setHandledBy( Employee value )  
    {
        this.handledBy = new com.infodesire.v20.entity.base.SnapshotValue(
            value );
    }

    /**
     * Check for null value.
     * @return true, if the value is null
     */
    public boolean getNull_HandledBy()
    {
        return handledBy == null || handledBy.isNull();
    }

    /**
     * Set null. Note that after calling this method, {@link #getNull_HandledBy()} returns true.
     */
    public void setNull_HandledBy()
    {
        this.handledBy = null;
    }

    /**
     * Get Note.
     * If not set, returns default value.
     * @return Note
     */
    public String getNote()
    {
        if ( ( getNull_Note() ) )
        {
            return Call.DEFAULT_Note;
        }
        return (java.lang.String)note.stringValue();
    }

    /**
     * Set Note.
     * @param value Note
     */
    public void setNote( String value )  
    {
        this.note = new com.infodesire.v20.entity.base.SnapshotValue( value );
    }

    /**
     * Check for null value.
     * @return true, if the value is null
     */
    public boolean getNull_Note()
    {
        return note == null || note.isNull();
    }

    /**
     * Set null. Note that after calling this method, {@link #getNull_Note()} returns true.
     */
    public void setNull_Note()
    {
        this.note = null;
    }

    /**
     * Get Issues.
     * If not set, returns default value.
     * @return Issues
     */
    public Collection getIssues()
    {
        if ( ( getNull_Issues() ) )
        {
            return Call.DEFAULT_Issues;
        }
        // Cast to the raw Collection type; element types are not checked.
        return (java.util.Collection)issues.collectionValue();
    }

    /**
     * Set Issues.
     * @param value Issues
     */
    public void setIssues( Collection value ) 
        
    {
        this.issues = new com.infodesire.v20.entity.base.SnapshotValue( value );
    }

    /**
     * Check for null value.
     * @return true, if the value is null
     */
    public boolean getNull_Issues()
    {
        return issues == null || issues.isNull();
    }

    /**
     * Set null. Note that after calling this method, {@link #getNull_Issues()} returns true.
     */
    public void setNull_Issues()
    {
        this.issues = null;
    }

    /**
     * Check the snapshot state of a field.
     * @param field The field name.
     * @return true, if the field has been set in this snapshot
     */
    public boolean has( String field )
    {
        // Field names are lower camel case ("id", not "Id" as in CallFields.FIELD_ID) and are
        // compared case-sensitively; a null name throws NullPointerException. Returns true when
        // the field is set, and false for unknown names.
        if ( field.equals( "id" ) )
        {
            return id != null;
        }
        if ( field.equals( "callType" ) )
        {
            return callType != null;
        }
        if ( field.equals( "callMedia" ) )
        {
            return callMedia != null;
        }
        if ( field.equals( "state" ) )
        {
            return state != null;
        }
        if ( field.equals( "date" ) )
        {
            return date != null;
        }
        if ( field.equals( "customer" ) )
        {
            return customer != null;
        }
        if ( field.equals( "contact" ) )
        {
            return contact != null;
        }
        if ( field.equals( "handledBy" ) )
        {
            return handledBy != null;
        }
        if ( field.equals( "note" ) )
        {
            return note != null;
        }
        if ( field.equals( "issues" ) )
        {
            return issues != null;
        }
        return false;
    }

    /**
     * Get the entity type. A snapshot has none.
     * @return null
     */
    @Override
    public EntityType getEntityType()
    {
        // Callers must handle a null type and a null realm.
        return null;
    }

    /**
     * Get the realm. A snapshot has none.
     * @return null
     */
    @Override
    public EntityRealm getRealm()
    {
        return null;
    }

    /**
     * Validity is not checked for a snapshot.
     * @return null
     */
    @Override
    public DocumentValidity checkValid()
    {
        // Returns null instead of a DocumentValidity, so callers must check before use.
        return null;
    }

    /**
     * Does nothing, a snapshot is not saved.
     * @exception ApplicationException An application exception occurred.
     * @exception DatastoreException An datastore exception occurred.
     */
    @Override
    public void save()
        throws ApplicationException,
            DatastoreException
    {
    }

    /**
     * Does nothing, a snapshot is not saved.
     * @param updateHints update hints
     * @exception ApplicationException An application exception occurred.
     * @exception DatastoreException An datastore exception occurred.
     */
    @Override
    public void save( com.infodesire.v20.datastore.UpdateHints updateHints )
        throws ApplicationException,
            DatastoreException
    {
    }

    /**
     * Does nothing, a snapshot is not removed.
     * @exception ApplicationException An application exception occurred.
     * @exception DatastoreException An datastore exception occurred.
     */
    @Override
    public void remove()
        throws ApplicationException,
            DatastoreException
    {
    }

    /**
     * Check if the entity can be removed.
     * @return false
     */
    @Override
    public boolean getRemoveAllowed()
    {
        // Removal is refused and updates are allowed, yet save() and remove() do nothing, so
        // changes stay in this object.
        return false;
    }

    /**
     * Check if the entity can be updated.
     * @return true
     */
    @Override
    public boolean getUpdateAllowed()
    {
        return true;
    }

    /**
     * A snapshot has no caption.
     * @param includeType include a short id of the type
     * @return null
     */
    @Override
    public String getCaption( boolean includeType )
    {
        return null;
    }

    /**
     * Does nothing for a snapshot.
     */
    @Override
    public void reload()
        throws DatastoreException
    {
    }

    /**
     * A snapshot never equals another entity.
     * @return false
     */
    @Override
    public boolean equals( Entity entity )
    {
        // Overloads equals for Entity arguments only and leaves equals(Object) untouched; this
        // returns false even for the same snapshot.
        return false;
    }

    /**
     * A snapshot is never persistent.
     * @return false
     */
    @Override
    public boolean isPersistent()
    {
        return false;
    }

    /**
     * Check if the entity can be read.
     * @return true
     */
    @Override
    public boolean getReadAllowed()
    {
        return true;
    }

    /**
     * No view is created for a snapshot.
     * @param app Base Application.
     *  @return null
     */
    @Override
    public View createView( Application app )
    {
        // No view is created; callers that open entities in the GUI must handle null.
        return null;
    }

    /**
     * A snapshot has no individual access rights.
     * @return null
     */
    @Override
    public IndividualAccessRights getIndividualAccessRights()
    {
        return null;
    }

    /**
     * Ignored for a snapshot.
     * @param individualAccessRights The IndividualAccessRights
     */
    @Override
    public void setIndividualAccessRights( IndividualAccessRights individualAccessRights )
    {
    }

    /**
     * Rights of a snapshot never change.
     * @return false
     */
    @Override
    public boolean rightsHaveChanged()
    {
        return false;
    }

}
