/*
 * Presents an issue as typed getters and setters over the named data store held in the inherited
 * data field, with each value read and written under its FIELD_ key and getNull and setNull
 * delegating the null state to the same store. Unlike the invoice recipient, the id is a stored
 * value: each constructor passes FIELD_ID to the base class, and getId and setId read and write it
 * directly. The call, ticket and responsible references are resolved through entityValue and cast
 * to their types, and may throw DataNotFoundException. The four constructors differ only in where
 * the store comes from.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Call;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Issue;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Ticket;

import java.util.Collection;
import java.util.Date;

public class IssueImpl
    extends
        AbstractEntityImpl
    implements
        Issue
{

    public IssueImpl( EntityRealm realm, NamedDataSupport data )
    {
		super( realm, PMKernelEntityRealmType.ISSUE, data, FIELD_ID );
    }
    
    /**
     * The realm must be an AbstractEntityRealm, or the cast throws ClassCastException.
     */
    public IssueImpl( EntityRealm realm, Document document )
    {
		super(
			realm,
			PMKernelEntityRealmType.ISSUE,
			new DocumentNamedDataSupport( (AbstractEntityRealm)realm, document ),
			FIELD_ID
		);
    }
    
    /**
     * Starts from a new SimpleNamedDataSupport rather than a document.
     */
    public IssueImpl( EntityRealm realm )
    {
		super(
			realm,
			PMKernelEntityRealmType.ISSUE,
			new SimpleNamedDataSupport(),
			FIELD_ID
		);
    }
    
    /**
     * Takes over the data object returned by entity.getData() instead of creating one.
     */
    public IssueImpl( EntityRealm realm, AbstractEntityImpl entity )
    {
		super(
			realm,
			PMKernelEntityRealmType.ISSUE,
			entity.getData(),
			FIELD_ID
		);
    }

	public String getId()
	{
		return data.stringValue( FIELD_ID );
	}

	/**
	 * Writes the id into the store, unlike the snapshot classes, where setId has no effect.
	 */
	public void setId( String value )
	{
		data.setValue( FIELD_ID, value );
	}

	public boolean getNull_Id()
	{
		return data.getNull( FIELD_ID );
	}

	public void setNull_Id()
	{
		data.setNull( FIELD_ID );
	}

	/**
	 * The resolved entity is cast to Call, so an entity of another type ends in
	 * ClassCastException.
	 */
	public Call getCall() throws DataNotFoundException
	{
		return (Call)data.entityValue( FIELD_CALL );
	}

	public void setCall( Call value )
	{
		data.setValue( FIELD_CALL, value );
	}

	public boolean getNull_Call()
	{
		return data.getNull( FIELD_CALL );
	}

	public void setNull_Call()
	{
		data.setNull( FIELD_CALL );
	}

	public String getName()
	{
		return data.stringValue( FIELD_NAME );
	}

	public void setName( String value )
	{
		data.setValue( FIELD_NAME, value );
	}

	public boolean getNull_Name()
	{
		return data.getNull( FIELD_NAME );
	}

	public void setNull_Name()
	{
		data.setNull( FIELD_NAME );
	}

	public String getPriority()
	{
		return data.stringValue( FIELD_PRIORITY );
	}

	public void setPriority( String value )
	{
		data.setValue( FIELD_PRIORITY, value );
	}

	public boolean getNull_Priority()
	{
		return data.getNull( FIELD_PRIORITY );
	}

	public void setNull_Priority()
	{
		data.setNull( FIELD_PRIORITY );
	}

	public String getState()
	{
		return data.stringValue( FIELD_STATE );
	}

	public void setState( String value )
	{
		data.setValue( FIELD_STATE, value );
	}

	public boolean getNull_State()
	{
		return data.getNull( FIELD_STATE );
	}

	public void setNull_State()
	{
		data.setNull( FIELD_STATE );
	}

	public Date getDeadline()
	{
		return data.dateValue( FIELD_DEADLINE );
	}

	public void setDeadline( Date value )
	{
		data.setValue( FIELD_DEADLINE, value );
	}

	public boolean getNull_Deadline()
	{
		return data.getNull( FIELD_DEADLINE );
	}

	public void setNull_Deadline()
	{
		data.setNull( FIELD_DEADLINE );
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
	 * Cast as in getCall; a non-Ticket entity ends in ClassCastException.
	 */
	public Ticket getTicket() throws DataNotFoundException
	{
		return (Ticket)data.entityValue( FIELD_TICKET );
	}

	public void setTicket( Ticket value )
	{
		data.setValue( FIELD_TICKET, value );
	}

	public boolean getNull_Ticket()
	{
		return data.getNull( FIELD_TICKET );
	}

	public void setNull_Ticket()
	{
		data.setNull( FIELD_TICKET );
	}

	/**
	 * Cast as in getCall; a non-Employee entity ends in ClassCastException.
	 */
	public Employee getResponsible() throws DataNotFoundException
	{
		return (Employee)data.entityValue( FIELD_RESPONSIBLE );
	}

	public void setResponsible( Employee value )
	{
		data.setValue( FIELD_RESPONSIBLE, value );
	}

	public boolean getNull_Responsible()
	{
		return data.getNull( FIELD_RESPONSIBLE );
	}

	public void setNull_Responsible()
	{
		data.setNull( FIELD_RESPONSIBLE );
	}

	/**
	 * Returns a raw Collection, so element types are not checked here.
	 */
	public Collection getMessages()
	{
		return data.collectionValue( FIELD_MESSAGES );
	}

	public void setMessages( Collection value )
	{
		data.setValue( FIELD_MESSAGES, value );
	}

	public boolean getNull_Messages()
	{
		return data.getNull( FIELD_MESSAGES );
	}

	public void setNull_Messages()
	{
		data.setNull( FIELD_MESSAGES );
	}
	
}
