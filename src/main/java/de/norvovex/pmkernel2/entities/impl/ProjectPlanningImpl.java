/*
 * Implements the ProjectPlanning entity on top of the NamedDataSupport held by AbstractEntityImpl.
 * Every accessor reads or writes one named key ("Id", "Job", "RelativeStart", "RelativeEnd",
 * "RelativeTime") in the inherited data object, and nothing is cached in this class. Each key has
 * a getter, a setter, a null test and a null setter. The four constructors differ only in where
 * that data object comes from, and all of them pass the PROJECT_PLANNING type to the superclass.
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

import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.ProjectPlanning;

import java.util.Date;

public class ProjectPlanningImpl extends AbstractEntityImpl implements ProjectPlanning {

    /**
     * Passes "Id" as the last super argument, the same key the id accessors use; ProjectTimingImpl
     * passes an empty string here instead and derives its id.
     */
    public ProjectPlanningImpl( EntityRealm realm, NamedDataSupport data ) {
        super( realm, PMKernelEntityRealmType.PROJECT_PLANNING, data, "Id" );
    }

    /**
     * The realm is cast to AbstractEntityRealm for the document wrapper, so any other EntityRealm
     * implementation fails here with a ClassCastException.
     */
    public ProjectPlanningImpl( final EntityRealm realm, final Document document ) {
        super( realm, PMKernelEntityRealmType.PROJECT_PLANNING,
            new DocumentNamedDataSupport( ( AbstractEntityRealm ) realm, document ), "Id" );
    }

    /**
     * Starts with a new, empty SimpleNamedDataSupport instead of document-backed data.
     */
    public ProjectPlanningImpl( EntityRealm realm ) {
        super( realm, PMKernelEntityRealmType.PROJECT_PLANNING, new SimpleNamedDataSupport(), "Id" );
    }


    /**
     * Uses whatever base.getData() returns, so data loaded for another AbstractEntityImpl can be
     * read through this type's accessors.
     */
    public ProjectPlanningImpl( EntityRealm realm, AbstractEntityImpl base ) {
        super( realm, PMKernelEntityRealmType.PROJECT_PLANNING, base.getData(), "Id" );
    }


    public String getId() {
        return data.stringValue( "Id" );
    }


    public void setId( String value ) {
        data.setValue( "Id", value );
    }


    public boolean getNull_Id() {
        return data.getNull( "Id" );
    }


    public void setNull_Id() {
        data.setNull( "Id" );
    }


    /**
     * Resolves the "Job" key to an entity and may throw DataNotFoundException;
     * ProjectPlanningSnapshot's copy constructor catches it and leaves its own job unset.
     */
    public Entity getJob() throws DataNotFoundException {
        return data.entityValue( "Job" );
    }


    public void setJob( Entity value ) {
        data.setValue( "Job", value );
    }


    public boolean getNull_Job() {
        return data.getNull( "Job" );
    }


    public void setNull_Job() {
        data.setNull( "Job" );
    }


    public double getRelativeStart() {
        return data.doubleValue( "RelativeStart" );
    }


    public void setRelativeStart( double value ) {
        data.setValue( "RelativeStart", value );
    }


    public boolean getNull_RelativeStart() {
        return data.getNull( "RelativeStart" );
    }


    public void setNull_RelativeStart() {
        data.setNull( "RelativeStart" );
    }


    /**
     * RelativeEnd is stored and returned as a Date, unlike RelativeStart and RelativeTime, which
     * are doubles.
     */
    public Date getRelativeEnd() {
        return data.dateValue( "RelativeEnd" );
    }


    public void setRelativeEnd( Date value ) {
        data.setValue( "RelativeEnd", value );
    }


    public boolean getNull_RelativeEnd() {
        return data.getNull( "RelativeEnd" );
    }


    public void setNull_RelativeEnd() {
        data.setNull( "RelativeEnd" );
    }


    public double getRelativeTime() {
        return data.doubleValue( "RelativeTime" );
    }


    public void setRelativeTime( double value ) {
        data.setValue( "RelativeTime", value );
    }


    public boolean getNull_RelativeTime() {
        return data.getNull( "RelativeTime" );
    }


    public void setNull_RelativeTime() {
        data.setNull( "RelativeTime" );
    }

}
