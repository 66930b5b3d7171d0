/*
 * Holds a detached, in-memory copy of a Deadline's attribute values, with no realm or datastore
 * behind it. Each attribute lives in its own SnapshotValue field, where a null reference means the
 * attribute was never set or was cleared with a setNull_ call. Getters fall back to the DEFAULT_
 * constant whenever the field is null or the SnapshotValue reports null. The copying constructor
 * fills the fields from any Deadline, and has() tells which fields were set. The entity lifecycle
 * and access methods return fixed values or do nothing, so saving, removing or reloading a
 * snapshot has no effect.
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

import de.norvovex.pmkernel2.entities.Deadline;
import de.norvovex.pmkernel2.entities.Milestone;

import java.util.Date;

public class DeadlineSnapshot extends AbstractSnapshotEntity
                               implements Deadline {

    /**
     * Each of these six fields is either null or a SnapshotValue, and has() reports exactly which
     * of the two states a field is in.
     */
    private SnapshotValue _deadline;
    private SnapshotValue _milestone;
    private SnapshotValue _reportDate;
    private SnapshotValue _milestoneDate;
    private SnapshotValue _employee;
    private SnapshotValue _note;


    /**
     * Leaves all six fields null, so every getter returns its DEFAULT_ value and has() is false
     * for every name.
     */
    public DeadlineSnapshot() {
    }


    /**
     * Copies field by field through the original's getters. Each setter wraps its argument even
     * when that argument is null, so an attribute that was null in the original still leaves a
     * non-null field here, and has() reports true for it.
     */
    public DeadlineSnapshot( Deadline original ) {
        
        setDeadline( original.getDeadline() );
        
        // A missing Milestone entity is skipped rather than stopping the copy. This leaves
        // _milestone null, so the snapshot reports getNull_Milestone as true and has("milestone")
        // as false.
        try {
            setMilestone( original.getMilestone() );
        }
        catch( DataNotFoundException ex ) {
            // ignored
        }
        
        setReportDate( original.getReportDate() );
        
        setMilestoneDate( original.getMilestoneDate() );
        
        // Handled the same way as Milestone: a DataNotFoundException leaves _employee unset, and
        // the remaining fields are still copied.
        try {
            setEmployee( original.getEmployee() );
        }
        catch( DataNotFoundException ex ) {
            // ignored
        }
        
        setNote( original.getNote() );
    }


    // =========================================================================
    // ATTRIBUTE deadline
    // =========================================================================

    @Override
    public String getDeadline() {
        // Checking getNull_Deadline first keeps stringValue from being called on a null field; a
        // SnapshotValue that holds null also yields the default.
        if( getNull_Deadline() ) {
            return DEFAULT_Deadline;
        }
        return _deadline.stringValue();
    }


    @Override
    public void setDeadline( String value ) {
        // Always creates a new SnapshotValue, even for null. Both this and setNull_Deadline make
        // getNull_Deadline true, but only this one makes has("deadline") true.
        _deadline = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_Deadline() {
        return ( _deadline == null || _deadline.isNull() );
    }


    @Override
    public void setNull_Deadline() {
        _deadline = null;
    }


    // =========================================================================
    // ATTRIBUTE milestone
    // =========================================================================

    @Override
    public Milestone getMilestone() throws DataNotFoundException {
        if( getNull_Milestone() ) {
            return DEFAULT_Milestone;
        }
        // The cast holds for values stored through setMilestone, because that setter accepts only
        // a Milestone.
        return ( Milestone ) _milestone.entityValue();
    }


    @Override
    public void setMilestone( Milestone value ) {
        _milestone = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_Milestone() {
        return ( _milestone == null || _milestone.isNull() );
    }


    @Override
    public void setNull_Milestone() {
        _milestone = null;
    }


    // =========================================================================
    // ATTRIBUTE reportDate
    // =========================================================================

    @Override
    public Date getReportDate() {
        if( getNull_ReportDate() ) {
            return DEFAULT_ReportDate;
        }
        return _reportDate.dateValue();
    }


    @Override
    public void setReportDate( Date value ) {
        _reportDate = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_ReportDate() {
        return ( _reportDate == null || _reportDate.isNull() );
    }


    @Override
    public void setNull_ReportDate() {
        _reportDate = null;
    }


    // =========================================================================
    // ATTRIBUTE milestoneDate
    // =========================================================================

    @Override
    public Date getMilestoneDate() {
        if( getNull_MilestoneDate() ) {
            return DEFAULT_MilestoneDate;
        }
        return _milestoneDate.dateValue();
    }


    @Override
    public void setMilestoneDate( Date value ) {
        _milestoneDate = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_MilestoneDate() {
        return ( _milestoneDate == null || _milestoneDate.isNull() );
    }


    @Override
    public void setNull_MilestoneDate() {
        _milestoneDate = null;
    }


    // =========================================================================
    // ATTRIBUTE employee
    // =========================================================================

    @Override
    public Entity getEmployee() throws DataNotFoundException {
        if( getNull_Employee() ) {
            return DEFAULT_Employee;
        }
        // Returned as a plain Entity, the same type that setEmployee accepts.
        return _employee.entityValue();
    }


    @Override
    public void setEmployee( Entity value ) {
        _employee = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_Employee() {
        return ( _employee == null || _employee.isNull() );
    }


    @Override
    public void setNull_Employee() {
        _employee = null;
    }


    // =========================================================================
    // ATTRIBUTE note
    // =========================================================================

    @Override
    public String getNote() {
        if( getNull_Note() ) {
            return DEFAULT_Note;
        }
        return _note.stringValue();
    }


    @Override
    public void setNote( String value ) {
        _note = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_Note() {
        return ( _note == null || _note.isNull() );
    }


    @Override
    public void setNull_Note() {
        _note = null;
    }


    // =========================================================================
    // KEYS
    // =========================================================================

    @Override
    public String getId() {
        // The id and the Deadline attribute share the _deadline field, so setId also changes what
        // has("deadline") reports.
        return getDeadline();
    }


    @Override
    public void setId( String id ) {
        setDeadline( id );
    }


    // =========================================================================
    // HAS DELTA
    // =========================================================================

    @Override
    public boolean has( String fieldName ) {
        // Field names here are lower camel case, unlike the keys in DeadlineImpl, and any other
        // name gives false. Each check is true only when the field reference is not null. So after
        // setDeadline(null), has("deadline") is true, while after setNull_Deadline it is false.
        if( fieldName.equals( "deadline" ) ) {
            return _deadline != null;
        }
        if( fieldName.equals( "milestone" ) ) {
            return _milestone != null;
        }
        if( fieldName.equals( "reportDate" ) ) {
            return _reportDate != null;
        }
        if( fieldName.equals( "milestoneDate" ) ) {
            return _milestoneDate != null;
        }
        if( fieldName.equals( "employee" ) ) {
            return _employee != null;
        }
        if( fieldName.equals( "note" ) ) {
            return _note != null;
        }
        return false;
    }


    // =========================================================================
    // DUMMY IMPLEMENTATION
    // =========================================================================

    @Override
    public EntityType getEntityType() {
        // The methods from here down give fixed answers. Those that return an object, such as the
        // entity type, realm, validity result, caption, view and access rights, all return null.
        return null;
    }


    @Override
    public EntityRealm getRealm() {
        return null;
    }


    @Override
    public DocumentValidity checkValid() {
        return null;
    }


    /**
     * Saving, removing and reloading do nothing and throw nothing, so these calls never send a
     * snapshot to a datastore.
     */
    @Override
    public void save()
      throws ApplicationException, DatastoreException {
    }


    @Override
    public void save( UpdateHints updateHints )
      throws ApplicationException, DatastoreException {
    }


    @Override
    public void remove()
      throws ApplicationException, DatastoreException {
    }


    /**
     * The permission answers are fixed: reading and updating are allowed, removal is not.
     */
    @Override
    public boolean getRemoveAllowed() {
        return false;
    }


    @Override
    public boolean getUpdateAllowed() {
        return true;
    }


    @Override
    public String getCaption( boolean includeType ) {
        return null;
    }


    @Override
    public void reload()
      throws DatastoreException {
    }


    /**
     * Returns false for every argument, so this method never reports a snapshot as equal to any
     * entity.
     */
    @Override
    public boolean equals( Entity entity ) {
        return false;
    }


    @Override
    public boolean isPersistent() {
        // Always false, in line with the empty save and reload methods.
        return false;
    }


    @Override
    public boolean getReadAllowed() {
        return true;
    }


    @Override
    public View createView( Application application ) {
        return null;
    }

    
    @Override
    public IndividualAccessRights getIndividualAccessRights() {
        return null;
    }
    
    
    /**
     * The rights passed in are dropped, so getIndividualAccessRights stays null and
     * rightsHaveChanged stays false.
     */
    @Override
    public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {
    }
    
    
    @Override
    public boolean rightsHaveChanged() {
        return false;
    }
}
