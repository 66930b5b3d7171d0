/*
 * Binds a Deadline entity to the entity framework by storing each attribute under a fixed string
 * key in the inherited data object and reading it back through typed accessors. The four
 * constructors differ only in where that data object comes from, and all of them register the
 * DEADLINE realm type. Each attribute has four methods: a typed getter, a setter, a null test and
 * a null setter. Each of these goes straight to data with no field of its own in between. The
 * Deadline attribute also serves as the entity's id.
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

import de.norvovex.pmkernel2.entities.Deadline;
import de.norvovex.pmkernel2.entities.Milestone;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Date;

public class DeadlineImpl extends AbstractEntityImpl
                          implements Deadline {
                              

    /**
     * Uses the given data object as the backing store for every accessor below; the realm type and
     * the fourth argument are the same in all four constructors.
     */
    public DeadlineImpl( EntityRealm realm, NamedDataSupport data ) {
        super( realm, PMKernelEntityRealmType.DEADLINE, data, "Deadline" );
    }


    /**
     * Wraps a document for the realm. Because of the cast, a realm that is not an
     * AbstractEntityRealm fails here with a ClassCastException, before the super constructor runs.
     */
    public DeadlineImpl( EntityRealm realm, Document document ) {
        super( realm, PMKernelEntityRealmType.DEADLINE,
               new DocumentNamedDataSupport( ( AbstractEntityRealm ) realm, document ),
               "Deadline" );
    }


    /**
     * Starts from a new SimpleNamedDataSupport instead of reading a document or another entity's
     * data.
     */
    public DeadlineImpl( EntityRealm realm ) {
        super( realm, PMKernelEntityRealmType.DEADLINE,
               new SimpleNamedDataSupport(), "Deadline" );
    }


    public DeadlineImpl( EntityRealm realm, AbstractEntityImpl entity ) {
        // Takes whatever entity.getData() returns, so a Deadline can be built over another
        // entity's data object; a null entity ends in a NullPointerException.
        super( realm, PMKernelEntityRealmType.DEADLINE, entity.getData(), "Deadline" );
    }


    // =========================================================================
    // ATTRIBUTE Deadline
    // =========================================================================

    public String getDeadline() {
        // The key string must match in all four Deadline accessors, because getId and setId go
        // through them; changing the key in one place alone would make reads and writes use
        // different keys.
        return data.stringValue( "Deadline" );
    }
    
    
    public void setDeadline( String value ) {
        data.setValue( "Deadline", value );
    }


    public boolean getNull_Deadline() {
        return data.getNull( "Deadline" );
    }


    public void setNull_Deadline() {
        data.setNull( "Deadline" );
    }


    // =========================================================================
    // ATTRIBUTE Milestone
    // =========================================================================

    public Milestone getMilestone() throws DataNotFoundException {
        // The stored entity is cast to Milestone, so an entity of another type under this key ends
        // in a ClassCastException; a DataNotFoundException from the lookup passes on to the
        // caller.
        return ( Milestone ) data.entityValue( "Milestone" );
    }
    
    
    public void setMilestone( Milestone value ) {
        data.setValue( "Milestone", value );
    }


    public boolean getNull_Milestone() {
        return data.getNull( "Milestone" );
    }


    public void setNull_Milestone() {
        data.setNull( "Milestone" );
    }


    // =========================================================================
    // ATTRIBUTE ReportDate
    // =========================================================================

    public Date getReportDate() {
        return data.dateValue( "ReportDate" );
    }
    
    
    public void setReportDate( Date value ) {
        data.setValue( "ReportDate", value );
    }


    public boolean getNull_ReportDate() {
        return data.getNull( "ReportDate" );
    }


    public void setNull_ReportDate() {
        data.setNull( "ReportDate" );
    }


    // =========================================================================
    // ATTRIBUTE MilestoneDate
    // =========================================================================

    public Date getMilestoneDate() {
        return data.dateValue( "MilestoneDate" );
    }
    
    
    public void setMilestoneDate( Date value ) {
        data.setValue( "MilestoneDate", value );
    }


    public boolean getNull_MilestoneDate() {
        return data.getNull( "MilestoneDate" );
    }


    public void setNull_MilestoneDate() {
        data.setNull( "MilestoneDate" );
    }


    // =========================================================================
    // ATTRIBUTE Employee
    // =========================================================================

    public Entity getEmployee() throws DataNotFoundException {
        // Unlike Milestone, the Employee value is returned as a plain Entity, with no cast.
        return data.entityValue( "Employee" );
    }
    
    
    public void setEmployee( Entity value ) {
        data.setValue( "Employee", value );
    }


    public boolean getNull_Employee() {
        return data.getNull( "Employee" );
    }


    public void setNull_Employee() {
        data.setNull( "Employee" );
    }


    // =========================================================================
    // ATTRIBUTE Note
    // =========================================================================

    public String getNote() {
        return data.stringValue( "Note" );
    }
    
    
    public void setNote( String value ) {
        data.setValue( "Note", value );
    }


    public boolean getNull_Note() {
        return data.getNull( "Note" );
    }


    public void setNull_Note() {
        data.setNull( "Note" );
    }


    // =========================================================================
    // KEYS
    // =========================================================================

    @Override
    public String getId() {
        // The id is the Deadline attribute itself, so getId and getDeadline return the same value,
        // and setId overwrites the Deadline attribute.
        return getDeadline();
    }


    @Override
    public void setId( String id ) {
        setDeadline( id );
    }
}
