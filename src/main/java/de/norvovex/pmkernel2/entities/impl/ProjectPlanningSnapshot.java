/*
 * Holds a detached copy of a ProjectPlanning in five SnapshotValue fields, one per property,
 * instead of a NamedDataSupport. A field left null means the value was never set or was cleared,
 * and the getters then answer with a DEFAULT_ constant or 0. The copy constructor fills the fields
 * through the setters from any ProjectPlanning. The remaining Entity methods give fixed answers
 * with no realm, type or datastore behind them, so saving, removing and reloading change nothing.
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

import de.norvovex.pmkernel2.entities.ProjectPlanning;

import java.util.Date;

public class ProjectPlanningSnapshot extends AbstractSnapshotEntity implements ProjectPlanning {

    /**
     * Each field is null until its setter runs and becomes null again after its setNull method;
     * has() tests exactly that, while the getNull methods also count a SnapshotValue that wraps
     * null.
     */
    private SnapshotValue id;
    private SnapshotValue job;
    private SnapshotValue relativeStart;
    private SnapshotValue relativeEnd;
    private SnapshotValue relativeTime;


    /**
     * Leaves all fields null, so every getter returns its default until a setter is called.
     */
    public ProjectPlanningSnapshot() {
    }


    /**
     * Copies each property through the original's getters. If getJob throws DataNotFoundException
     * the exception is dropped and job stays null, so the snapshot reports Job as null. The other
     * four values are always set, even when the original holds null: for the doubles, whatever the
     * original's getter returned for a null value is wrapped like any other value, and has() then
     * returns true for it.
     */
    public ProjectPlanningSnapshot( ProjectPlanning original ) {
        setId( original.getId() );
        try { setJob( original.getJob() ); } catch ( DataNotFoundException ex ) {}
        setRelativeStart( original.getRelativeStart() );
        setRelativeEnd( original.getRelativeEnd() );
        setRelativeTime( original.getRelativeTime() );
    }


    /**
     * Returns DEFAULT_Id when the field is unset or wraps null; otherwise it returns the stored
     * string.
     */
    public String getId() {
        if ( getNull_Id() ) {
            return DEFAULT_Id;
        }
        return id.stringValue();
    }


    public void setId( String value ) {
        id = new SnapshotValue( value );
    }


    public boolean getNull_Id() {
        return id == null || id.isNull();
    }


    public void setNull_Id() {
        this.id = null;
    }


    /**
     * When Job is null, DEFAULT_Job is returned; otherwise entityValue() on the stored
     * SnapshotValue supplies the entity.
     */
    public Entity getJob() throws DataNotFoundException {
        if ( getNull_Job() ) {
            return DEFAULT_Job;
        }
        return job.entityValue();
    }


    public void setJob( Entity value ) {
        job = new SnapshotValue( value );
    }


    public boolean getNull_Job() {
        return job == null || job.isNull();
    }


    public void setNull_Job() {
        this.job = null;
    }


    /**
     * Doubles have no DEFAULT_ constant here, so an unset value reads as 0, which callers can only
     * tell apart from a stored 0 through getNull_RelativeStart.
     */
    public double getRelativeStart() {
        if ( getNull_RelativeStart() ) {
            return 0;
        }
        return relativeStart.doubleValue();
    }


    public void setRelativeStart( double value ) {
        relativeStart = new SnapshotValue( value );
    }


    public boolean getNull_RelativeStart() {
        return relativeStart == null || relativeStart.isNull();
    }


    public void setNull_RelativeStart() {
        this.relativeStart = null;
    }


    /**
     * Falls back to DEFAULT_RelativeEnd rather than 0, since RelativeEnd is a Date.
     */
    public Date getRelativeEnd() {
        if ( getNull_RelativeEnd() ) {
            return DEFAULT_RelativeEnd;
        }
        return relativeEnd.dateValue();
    }


    public void setRelativeEnd( Date value ) {
        relativeEnd = new SnapshotValue( value );
    }


    public boolean getNull_RelativeEnd() {
        return relativeEnd == null || relativeEnd.isNull();
    }


    public void setNull_RelativeEnd() {
        this.relativeEnd = null;
    }


    public double getRelativeTime() {
        if ( getNull_RelativeTime() ) {
            return 0;
        }
        return relativeTime.doubleValue();
    }


    public void setRelativeTime( double value ) {
        relativeTime = new SnapshotValue( value );
    }


    public boolean getNull_RelativeTime() {
        return relativeTime == null || relativeTime.isNull();
    }


    public void setNull_RelativeTime() {
        this.relativeTime = null;
    }


    /**
     * Field names are the lowercase-initial Java field names ("id", "relativeStart"), not the
     * "Id"-style keys of ProjectPlanningImpl. Any other name, including a differently cased one,
     * gives false, and a null name throws NullPointerException from equals.
     */
    @Override
    public boolean has( String field ) {
        if ( field.equals( "id" ) ) {
            return id != null;
        }
        if ( field.equals( "job" ) ) {
            return job != null;
        }
        if ( field.equals( "relativeStart" ) ) {
            return relativeStart != null;
        }
        if ( field.equals( "relativeEnd" ) ) {
            return relativeEnd != null;
        }
        if ( field.equals( "relativeTime" ) ) {
            return relativeTime != null;
        }
        return false;
    }


    /**
     * A snapshot has no type, realm or validity result; these methods return null, so callers must
     * check before using them.
     */
    @Override
    public EntityType getEntityType() {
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
     * Saving, removing and reloading are no-ops: nothing is written back, and isPersistent reports
     * false.
     */
    @Override
    public void save() throws ApplicationException, DatastoreException {
    }


    @Override
    public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {
    }


    @Override
    public void remove() throws ApplicationException, DatastoreException {
    }


    /**
     * Permissions are fixed answers: removal is refused, while update and read are allowed, with
     * no access rights consulted.
     */
    public boolean getRemoveAllowed() {
        return false;
    }


    public boolean getUpdateAllowed() {
        return true;
    }


    public String getCaption( boolean includeType ) {
        return null;
    }


    public void reload() throws DatastoreException {
    }


    /**
     * Returns false for every argument, this snapshot included. It takes an Entity, so it
     * overloads rather than overrides equals(Object).
     */
    public boolean equals( Entity entity ) {
        return false;
    }


    public boolean isPersistent() {
        return false;
    }


    public boolean getReadAllowed() {
        return true;
    }


    public View createView( Application application ) {
        return null;
    }


    /**
     * No individual access rights are kept: the getter returns null, the setter drops its argument
     * and rightsHaveChanged reports false.
     */
    public IndividualAccessRights getIndividualAccessRights() {
        return null;
    }


    public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {
    }


    public boolean rightsHaveChanged() {
        return false;
    }

}
