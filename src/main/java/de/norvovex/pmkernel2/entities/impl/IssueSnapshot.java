/*
 * Holds an in-memory copy of an Issue's ten values, each kept in its own SnapshotValue field. The
 * copying constructor fills the fields through the setters, and the no-argument constructor leaves
 * all of them null. Each property has four members that share one field: the getter returns the
 * DEFAULT_ constant when getNull_ reports the field empty, the setter stores a new SnapshotValue,
 * and setNull_ drops the reference. has checks only the reference, so it can be true while
 * getNull_ is also true if the stored SnapshotValue reports isNull. The remaining Entity methods
 * return fixed values and keep no state.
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

import de.norvovex.pmkernel2.entities.Call;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Issue;
import de.norvovex.pmkernel2.entities.Ticket;

import java.util.Collection;
import java.util.Date;

public class IssueSnapshot
	extends AbstractSnapshotEntity
	implements Issue {

    
    /**
     * A null reference means the field was never set or was cleared by setNull_; a non-null
     * SnapshotValue can still report isNull, and every getNull_ checks both cases.
     */
    private SnapshotValue id;
    private SnapshotValue call;
    private SnapshotValue name;
    private SnapshotValue priority;
    private SnapshotValue state;
    private SnapshotValue deadline;
    private SnapshotValue note;
    private SnapshotValue ticket;
    private SnapshotValue responsible;
    private SnapshotValue messages;

    /**
     * Every field stays null, so each getter returns its DEFAULT_ constant and has returns false
     * for all ten names until a setter is called.
     */
    public IssueSnapshot() {
    }

    /**
     * Copies the values by calling each getter of original once and passing the result to the
     * matching setter. For call, ticket and responsible, a DataNotFoundException from the
     * original's getter is caught and ignored, and that field stays null, so the snapshot reports
     * it as null instead of failing. Exceptions from the other getters are not caught and leave
     * construction unfinished.
     */
    public IssueSnapshot( Issue original ) {
        super();
        
        setId( original.getId() );
        try {
            setCall( original.getCall() );
        } catch( DataNotFoundException ex ) {
        }
        setName( original.getName() );
        setPriority( original.getPriority() );
        setState( original.getState() );
        setDeadline( original.getDeadline() );
        setNote( original.getNote() );
        try {
            setTicket( original.getTicket() );
        } catch( DataNotFoundException ex ) {
        }
        try {
            setResponsible( original.getResponsible() );
        } catch( DataNotFoundException ex ) {
        }
        setMessages( original.getMessages() );

    }

    
    /**
     * Returns DEFAULT_Id when the field is missing or wraps a null value, and otherwise the
     * wrapped string. The other getters follow the same two steps, each with its own DEFAULT_
     * constant and typed accessor.
     */
    public String getId() {
        if( getNull_Id() ) {
            return DEFAULT_Id;
        }
        return id.stringValue();
    }

    /**
     * Always replaces the field with a fresh SnapshotValue, even when value is null, so has("id")
     * becomes true. Only setNull_Id removes the reference.
     */
    public void setId( String value ) {
        this.id = new SnapshotValue( value );
    }

    public boolean getNull_Id() {
        return( id == null || id.isNull() );
    }

    public void setNull_Id() {
        this.id = null;
    }


    /**
     * Same pattern as getId, but the wrapped value is read with entityValue and cast to Call.
     * Callers must handle the declared DataNotFoundException, which the copying constructor
     * catches for this field.
     */
    public Call getCall() throws DataNotFoundException {
        if( getNull_Call() ) {
            return DEFAULT_Call;
        }
        return (Call) call.entityValue();
    }

    public void setCall( Call value ) {
        this.call = new SnapshotValue( value );
    }

    public boolean getNull_Call() {
        return( call == null || call.isNull() );
    }

    public void setNull_Call() {
        this.call = null;
    }


    public String getName() {
        if( getNull_Name() ) {
            return DEFAULT_Name;
        }
        return name.stringValue();
    }

    public void setName( String value ) {
        this.name = new SnapshotValue( value );
    }

    public boolean getNull_Name() {
        return( name == null || name.isNull() );
    }

    public void setNull_Name() {
        this.name = null;
    }


    public String getPriority() {
        if( getNull_Priority() ) {
            return DEFAULT_Priority;
        }
        return priority.stringValue();
    }

    public void setPriority( String value ) {
        this.priority = new SnapshotValue( value );
    }

    public boolean getNull_Priority() {
        return( priority == null || priority.isNull() );
    }

    public void setNull_Priority() {
        this.priority = null;
    }


    public String getState() {
        if( getNull_State() ) {
            return DEFAULT_State;
        }
        return state.stringValue();
    }

    public void setState( String value ) {
        this.state = new SnapshotValue( value );
    }

    public boolean getNull_State() {
        return( state == null || state.isNull() );
    }

    public void setNull_State() {
        this.state = null;
    }


    /**
     * Reads the wrapped value with dateValue instead of stringValue; a missing field yields
     * DEFAULT_Deadline.
     */
    public Date getDeadline() {
        if( getNull_Deadline() ) {
            return DEFAULT_Deadline;
        }
        return deadline.dateValue();
    }

    public void setDeadline( Date value ) {
        this.deadline = new SnapshotValue( value );
    }

    public boolean getNull_Deadline() {
        return( deadline == null || deadline.isNull() );
    }

    public void setNull_Deadline() {
        this.deadline = null;
    }


    public String getNote() {
        if( getNull_Note() ) {
            return DEFAULT_Note;
        }
        return note.stringValue();
    }

    public void setNote( String value ) {
        this.note = new SnapshotValue( value );
    }

    public boolean getNull_Note() {
        return( note == null || note.isNull() );
    }

    public void setNull_Note() {
        this.note = null;
    }


    public Ticket getTicket() throws DataNotFoundException {
        if( getNull_Ticket() ) {
            return DEFAULT_Ticket;
        }
        return (Ticket) ticket.entityValue();
    }

    public void setTicket( Ticket value ) {
        this.ticket = new SnapshotValue( value );
    }

    public boolean getNull_Ticket() {
        return( ticket == null || ticket.isNull() );
    }

    public void setNull_Ticket() {
        this.ticket = null;
    }


    public Employee getResponsible() throws DataNotFoundException {
        if( getNull_Responsible() ) {
            return DEFAULT_Responsible;
        }
        return (Employee) responsible.entityValue();
    }

    public void setResponsible( Employee value ) {
        this.responsible = new SnapshotValue( value );
    }

    public boolean getNull_Responsible() {
        return( responsible == null || responsible.isNull() );
    }

    public void setNull_Responsible() {
        this.responsible = null;
    }


    /**
     * Returns the untyped Collection from collectionValue, and no element types are checked here.
     */
    public Collection getMessages() {
        if( getNull_Messages() ) {
            return DEFAULT_Messages;
        }
        return messages.collectionValue();
    }

    public void setMessages( Collection values ) {
        this.messages = new SnapshotValue( values );
    }

    public boolean getNull_Messages() {
        return( messages == null || messages.isNull() );
    }

    public void setNull_Messages() {
        this.messages = null;
    }

    

    /**
     * Checks only whether the field reference is null, not isNull(). It is false after setNull_ or
     * when the field was never set, and true after any setter call. Names are the lowerCamel
     * field names: "note" matches, "Note" does not. Unknown names return false.
     */
    public boolean has( String field ) {
        if( field.equals( "id" ) ) {
            return id != null;
        }
        if( field.equals( "call" ) ) {
            return call != null;
        }
        if( field.equals( "name" ) ) {
            return name != null;
        }
        if( field.equals( "priority" ) ) {
            return priority != null;
        }
        if( field.equals( "state" ) ) {
            return state != null;
        }
        if( field.equals( "deadline" ) ) {
            return deadline != null;
        }
        if( field.equals( "note" ) ) {
            return note != null;
        }
        if( field.equals( "ticket" ) ) {
            return ticket != null;
        }
        if( field.equals( "responsible" ) ) {
            return responsible != null;
        }
        if( field.equals( "messages" ) ) {
            return messages != null;
        }
        return false;
    }


    /**
     * The remaining Entity methods do no work: save, reload and remove do nothing, the accessors
     * for type, realm, validity, caption, view and access rights return null, update and read are
     * reported as allowed, removal as not allowed, and the snapshot reports itself as not
     * persistent.
     */
    public EntityType getEntityType() { return null; }
    public EntityRealm getRealm() { return null; }
    public DocumentValidity checkValid() { return null; }
    public void save() throws ApplicationException, DatastoreException {}
    public void save(UpdateHints uh) throws ApplicationException, DatastoreException {}
    public void remove() throws ApplicationException, DatastoreException {}
    public boolean getRemoveAllowed() { return false; }
    public boolean getUpdateAllowed() { return true; }
    public String getCaption(boolean uc) { return null; }
    public void reload() throws DatastoreException {}
    /**
     * Returns false for every argument, including this same object. It overloads equals, so it is
     * chosen only when the argument's static type is Entity.
     */
    public boolean equals(Entity e) { return false; }
    public boolean isPersistent() { return false; }
    public boolean getReadAllowed() { return true; }
    public View createView(Application a) { return null; }
    public IndividualAccessRights getIndividualAccessRights() { return null; }
    public void setIndividualAccessRights(IndividualAccessRights i) {  }
    public boolean rightsHaveChanged() { return false; }

}
