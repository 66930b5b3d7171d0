/*
 * Keeps an in-memory copy of an invoice recipient's five values, each in its own SnapshotValue
 * holder, and answers the InvoiceRecipient interface from them. The copying constructor resolves
 * the source's three entity references one by one and skips any that throw DataNotFoundException,
 * then copies the percentage and the note. Getters return the interface's DEFAULT_ values, or 0.0
 * for percentage, when a holder is missing or wraps null. The id is not stored but derived from
 * the project and the customer with the same call InvoiceRecipientImpl makes.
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
import com.infodesire.v20.entity.util.EntityUtils;
import com.infodesire.v20.gui.View;

import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.InvoiceRecipient;

public class InvoiceRecipientSnapshot
    extends
        AbstractSnapshotEntity 
    implements
        InvoiceRecipient
{
	/**
	 * Each holder is null until its setter runs; has() reports only that, while getNull_* also
	 * counts a holder that wraps null.
	 */
	private SnapshotValue project;
	private SnapshotValue customer;
	private SnapshotValue contact;
	private SnapshotValue percentage;
	private SnapshotValue note;
	
	/**
	 * All holders start null, so every getter returns its default and has() is false for every
	 * name.
	 */
	public InvoiceRecipientSnapshot()
	{
	}
	
	/**
	 * Each reference sits in its own try so one missing entity does not stop the rest. Example: if
	 * only getCustomer throws, customer stays null, has("customer") is false and getCustomer later
	 * returns DEFAULT_Customer, while the other four values are copied.
	 */
	public InvoiceRecipientSnapshot( InvoiceRecipient original )
	{
		try {
			setProject( original.getProject() );
		} catch( DataNotFoundException ex ) {
		}
		try {
			setCustomer( original.getCustomer() );
		} catch( DataNotFoundException ex ) {
		}
		try {
			setContact( original.getContact() );
		} catch( DataNotFoundException ex ) {
		}
		// These two getters declare no checked exception, so they are copied without a guard.
		setPercentage( original.getPercentage() );
		setNote( original.getNote() );
	}
	
	/**
	 * The null check comes first so entityValue() is only called on a holder that exists and is
	 * not null.
	 */
	public Entity getProject() throws DataNotFoundException
	{
		if( getNull_Project() ) {
			return DEFAULT_Project;
		} else {
			return project.entityValue();
		}
	}

	public void setProject( Entity value )
	{
		project = new SnapshotValue( value );
	}

	public boolean getNull_Project()
	{
		return (( project == null || project.isNull() ));
	}

	public void setNull_Project()
	{
		project = null;		
	}

	public Customer getCustomer() throws DataNotFoundException
	{
		if( getNull_Customer() ) {
			return DEFAULT_Customer;
		} else {
			// The cast means a holder storing a non-Customer entity ends in ClassCastException.
			return (Customer)customer.entityValue();
		}
	}

	public void setCustomer( Customer value )
	{
		customer = new SnapshotValue( value );
	}

	public boolean getNull_Customer()
	{
		return (( customer == null || customer.isNull() ));
	}

	public void setNull_Customer()
	{
		customer = null;		
	}

	public Entity getContact() throws DataNotFoundException
	{
		if( getNull_Contact() ) {
			return DEFAULT_Contact;
		} else {
			return contact.entityValue();
		}
	}

	public void setContact( Entity value )
	{
		contact = new SnapshotValue( value );
	}

	public boolean getNull_Contact()
	{
		return (( contact == null || contact.isNull() ));
	}

	public void setNull_Contact()
	{
		contact = null;		
	}

	/**
	 * Uses the literal 0.0 when unset, since a primitive double has no null to fall back to.
	 */
	public double getPercentage()
	{
		if( getNull_Percentage() ) {
			return 0.0D;
		} else {
			return percentage.doubleValue();
		}
	}

	/**
	 * A primitive cannot carry null, so only setNull_Percentage makes this field unset.
	 */
	public void setPercentage( double value )
	{
		percentage = new SnapshotValue( value );
	}

	public boolean getNull_Percentage()
	{
		return (( percentage == null || percentage.isNull() ));
	}

	public void setNull_Percentage()
	{
		percentage = null;		
	}

	public String getNote()
	{
		if( getNull_Note() ) {
			return DEFAULT_Note;
		} else {
			return note.stringValue();
		}
	}

	public void setNote( String value )
	{
		note = new SnapshotValue( value );
	}

	public boolean getNull_Note()
	{
		return (( note == null || note.isNull() ));
	}

	public void setNull_Note()
	{
		note = null;		
	}

	/**
	 * Makes the same EntityUtils.getId call on the project and the customer as
	 * InvoiceRecipientImpl; any exception yields null.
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
	 * Ignored, because the id is always derived.
	 */
	public void setId( String value )
	{
	}	
	
	/**
	 * A null name throws NullPointerException because equals is called on it.
	 */
	public boolean has( String field ) {
		// Case-sensitive match on the lower-case field names. The result is true only when that
		// holder is not null, and false for unknown names.
		if( field.equals( "project" ) ) {
			return project != null;
		} else if( field.equals( "customer" ) ) {
			return customer != null;
		} else if( field.equals( "contact" ) ) {
			return contact != null;
		} else if( field.equals( "percentage" ) ) {
			return percentage != null;
		} else if( field.equals( "note" ) ) {
			return note != null;
		} else {
			return false;
		}
	}

	@Override
	public EntityType getEntityType()
	{
		return null;
	}

	@Override
	public EntityRealm getRealm()
	{
		return null;
	}

	@Override
	public DocumentValidity checkValid()
	{
		return null;
	}

	@Override
	public void save() throws ApplicationException, DatastoreException
	{
	}

	@Override
	public void save( UpdateHints updateHints ) throws ApplicationException,
	    DatastoreException
	{
	}

	@Override
	public void remove() throws ApplicationException, DatastoreException
	{
	}

	@Override
	public boolean getRemoveAllowed()
	{
		return false;
	}

	@Override
	public boolean getUpdateAllowed()
	{
		return true;
	}

	@Override
	public String getCaption( boolean includeType )
	{
		return null;
	}

	@Override
	public void reload() throws DatastoreException
	{
	}

	@Override
	public boolean equals( Entity entity )
	{
		return false;
	}

	@Override
	public boolean isPersistent()
	{
		return false;
	}

	@Override
	public boolean getReadAllowed()
	{
		return true;
	}

	@Override
	public View createView( Application application )
	{
		return null;
	}

	@Override
	public IndividualAccessRights getIndividualAccessRights()
	{
		return null;
	}

	@Override
	public void setIndividualAccessRights(
	    IndividualAccessRights individualAccessRights )
	{
	}

	@Override
	public boolean rightsHaveChanged()
	{
		return false;
	}
	
}
