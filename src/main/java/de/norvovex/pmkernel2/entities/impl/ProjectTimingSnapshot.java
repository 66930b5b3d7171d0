/*
 * Keeps a detached copy of a ProjectTiming in eight SnapshotValue fields, one per stored property.
 * Setters wrap the value in a new SnapshotValue, setNull methods drop the field to null, and
 * getters fall back to a DEFAULT_ constant or 0 when a field is null or wraps null. The id is
 * recomputed from JobA and JobB in the same way as in ProjectTimingImpl. The Entity methods return
 * null, false or fixed permissions, and the save, remove and reload calls do nothing, so a
 * snapshot can be read and edited but its save does not store anything.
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

import de.norvovex.pmkernel2.entities.ProjectTiming;

public class ProjectTimingSnapshot extends AbstractSnapshotEntity implements ProjectTiming {

    /**
     * A null field means unset or cleared; has() checks only for that, while getNull also counts a
     * SnapshotValue that wraps null.
     */
    private SnapshotValue jobA;
    private SnapshotValue jobB;
    private SnapshotValue project;
    private SnapshotValue projectOrder;
    private SnapshotValue minTime;
    private SnapshotValue maxTime;
    private SnapshotValue daysPerWeek;
    private SnapshotValue note;


    /**
     * Creates an empty snapshot whose getters all return defaults and whose getId is built from
     * DEFAULT_JobA and DEFAULT_JobB.
     */
    public ProjectTimingSnapshot() {
    }


    /**
     * Each entity reference is copied in its own try block, so a DataNotFoundException on JobA
     * still lets JobB and Project be copied; a reference that fails simply stays null. The string
     * and int properties are always copied, so has() reports them present even when the original
     * held null, and for the ints whatever value the original's getter returned in that case is
     * stored.
     */
    public ProjectTimingSnapshot( ProjectTiming original ) {
        try { setJobA( original.getJobA() ); } catch ( DataNotFoundException ex ) {}
        try { setJobB( original.getJobB() ); } catch ( DataNotFoundException ex ) {}
        try { setProject( original.getProject() ); } catch ( DataNotFoundException ex ) {}
        setProjectOrder( original.getProjectOrder() );
        setMinTime( original.getMinTime() );
        setMaxTime( original.getMaxTime() );
        setDaysPerWeek( original.getDaysPerWeek() );
        setNote( original.getNote() );
    }


    /**
     * The getNull_JobA check guards the dereference of jobA; without it an unset field would throw
     * NullPointerException instead of returning DEFAULT_JobA.
     */
    public Entity getJobA() throws DataNotFoundException {
        if ( getNull_JobA() ) {
            return DEFAULT_JobA;
        }
        return jobA.entityValue();
    }


    public void setJobA( Entity value ) {
        jobA = new SnapshotValue( value );
    }


    public boolean getNull_JobA() {
        return jobA == null || jobA.isNull();
    }


    public void setNull_JobA() {
        this.jobA = null;
    }


    public Entity getJobB() throws DataNotFoundException {
        if ( getNull_JobB() ) {
            return DEFAULT_JobB;
        }
        return jobB.entityValue();
    }


    public void setJobB( Entity value ) {
        jobB = new SnapshotValue( value );
    }


    public boolean getNull_JobB() {
        return jobB == null || jobB.isNull();
    }


    public void setNull_JobB() {
        this.jobB = null;
    }


    public Entity getProject() throws DataNotFoundException {
        if ( getNull_Project() ) {
            return DEFAULT_Project;
        }
        return project.entityValue();
    }


    public void setProject( Entity value ) {
        project = new SnapshotValue( value );
    }


    public boolean getNull_Project() {
        return project == null || project.isNull();
    }


    public void setNull_Project() {
        this.project = null;
    }


    /**
     * Returns DEFAULT_ProjectOrder for an unset or null-wrapping value, otherwise the stored
     * string.
     */
    public String getProjectOrder() {
        if ( getNull_ProjectOrder() ) {
            return DEFAULT_ProjectOrder;
        }
        return projectOrder.stringValue();
    }


    public void setProjectOrder( String value ) {
        projectOrder = new SnapshotValue( value );
    }


    public boolean getNull_ProjectOrder() {
        return projectOrder == null || projectOrder.isNull();
    }


    public void setNull_ProjectOrder() {
        this.projectOrder = null;
    }


    /**
     * Int properties fall back to 0, like the doubles in ProjectPlanningSnapshot; use
     * getNull_MinTime to tell an unset value from a stored 0.
     */
    public int getMinTime() {
        if ( getNull_MinTime() ) {
            return 0;
        }
        return minTime.intValue();
    }


    public void setMinTime( int value ) {
        minTime = new SnapshotValue( value );
    }


    public boolean getNull_MinTime() {
        return minTime == null || minTime.isNull();
    }


    public void setNull_MinTime() {
        this.minTime = null;
    }


    public int getMaxTime() {
        if ( getNull_MaxTime() ) {
            return 0;
        }
        return maxTime.intValue();
    }


    public void setMaxTime( int value ) {
        maxTime = new SnapshotValue( value );
    }


    public boolean getNull_MaxTime() {
        return maxTime == null || maxTime.isNull();
    }


    public void setNull_MaxTime() {
        this.maxTime = null;
    }


    public int getDaysPerWeek() {
        if ( getNull_DaysPerWeek() ) {
            return 0;
        }
        return daysPerWeek.intValue();
    }


    public void setDaysPerWeek( int value ) {
        daysPerWeek = new SnapshotValue( value );
    }


    public boolean getNull_DaysPerWeek() {
        return daysPerWeek == null || daysPerWeek.isNull();
    }


    public void setNull_DaysPerWeek() {
        this.daysPerWeek = null;
    }


    public String getNote() {
        if ( getNull_Note() ) {
            return DEFAULT_Note;
        }
        return note.stringValue();
    }


    public void setNote( String value ) {
        note = new SnapshotValue( value );
    }


    public boolean getNull_Note() {
        return note == null || note.isNull();
    }


    public void setNull_Note() {
        this.note = null;
    }


    /**
     * Recomputed on each call from getJobA and getJobB, so an unset job contributes its DEFAULT_
     * constant rather than failing; any exception from EntityUtils.getId yields null.
     */
    public String getId() {
        try {
            return EntityUtils.getId( getJobA(), getJobB() );
        }
        catch( Exception ex ) {
            return null;
        }
    }


    /**
     * Ignores the argument; to change the id, set JobA or JobB.
     */
    public void setId( String id ) {
        // the id is derived from JobA and JobB
    }


    /**
     * Matches the lowercase-initial field names ("jobA", "daysPerWeek") and returns false for
     * anything else, including "id", which has no field because it is derived. A null name throws
     * NullPointerException.
     */
    @Override
    public boolean has( String field ) {
        if ( field.equals( "jobA" ) ) {
            return jobA != null;
        }
        if ( field.equals( "jobB" ) ) {
            return jobB != null;
        }
        if ( field.equals( "project" ) ) {
            return project != null;
        }
        if ( field.equals( "projectOrder" ) ) {
            return projectOrder != null;
        }
        if ( field.equals( "minTime" ) ) {
            return minTime != null;
        }
        if ( field.equals( "maxTime" ) ) {
            return maxTime != null;
        }
        if ( field.equals( "daysPerWeek" ) ) {
            return daysPerWeek != null;
        }
        if ( field.equals( "note" ) ) {
            return note != null;
        }
        return false;
    }


    /**
     * A snapshot has no type, realm or validity information, so each of these returns null.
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
     * Both save overloads and remove are empty, in line with isPersistent returning false; changes
     * made through the setters stay in this object.
     */
    @Override
    public void save() throws ApplicationException, DatastoreException {
    }


    @Override
    public void save( UpdateHints updateHints )
        throws ApplicationException, DatastoreException {
    }


    @Override
    public void remove() throws ApplicationException, DatastoreException {
    }


    /**
     * Fixed permission answers: removal is refused, while update and read are always allowed, with
     * no access rights consulted.
     */
    @Override
    public boolean getRemoveAllowed() {
        return false;
    }


    @Override
    public boolean getUpdateAllowed() {
        return true;
    }


    /**
     * Returns null regardless of the full flag.
     */
    @Override
    public String getCaption( boolean full ) {
        return null;
    }


    @Override
    public void reload() throws DatastoreException {
    }


    /**
     * Returns false for every Entity, this snapshot included; as an overload taking Entity it does
     * not replace equals(Object).
     */
    @Override
    public boolean equals( Entity entity ) {
        return false;
    }


    @Override
    public boolean isPersistent() {
        return false;
    }


    @Override
    public boolean getReadAllowed() {
        return true;
    }


    /**
     * No GUI view is built for a snapshot; callers get null.
     */
    @Override
    public View createView( com.infodesire.v20.application.Application application ) {
        return null;
    }


    /**
     * Access rights are not tracked: the getter returns null, the setter discards its argument and
     * rightsHaveChanged is always false.
     */
    @Override
    public IndividualAccessRights getIndividualAccessRights() {
        return null;
    }


    @Override
    public void setIndividualAccessRights(
        IndividualAccessRights individualAccessRights ) {
    }


    @Override
    public boolean rightsHaveChanged() {
        return false;
    }

}
