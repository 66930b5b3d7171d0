/*
 * Implements the ProjectTiming entity over the inherited NamedDataSupport, with accessors for two
 * job references ("JobA", "JobB"), a project reference, a project order string, three int values
 * and a note. Each key gets a getter, a setter, a null test and a null setter that go straight to
 * the data object. Unlike ProjectPlanningImpl, its id is not read from a key: getId builds it from
 * the two job entities through EntityUtils, and setId ignores its argument.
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
import com.infodesire.v20.entity.util.EntityUtils;

import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.ProjectTiming;

public class ProjectTimingImpl extends AbstractEntityImpl implements ProjectTiming {

    /**
     * Passes an empty string as the last super argument where ProjectPlanningImpl passes "Id"; no
     * key holds this entity's id.
     */
    public ProjectTimingImpl( EntityRealm realm, NamedDataSupport data ) {
        super( realm, PMKernelEntityRealmType.PROJECT_TIMING, data, "" );
        
    }


    /**
     * The realm must be an AbstractEntityRealm, or the cast made for DocumentNamedDataSupport
     * throws ClassCastException.
     */
    public ProjectTimingImpl( EntityRealm realm, Document document ) {
        super( realm, PMKernelEntityRealmType.PROJECT_TIMING,
            new DocumentNamedDataSupport( ( AbstractEntityRealm ) realm, document ), "" );
    }


    /**
     * Starts with a new, empty SimpleNamedDataSupport instead of document-backed data.
     */
    public ProjectTimingImpl( final EntityRealm realm ) {
        super( realm, PMKernelEntityRealmType.PROJECT_TIMING, new SimpleNamedDataSupport(), "" );
    }


    /**
     * Wraps the data returned by another AbstractEntityImpl's getData, so it can be read through
     * the ProjectTiming accessors.
     */
    public ProjectTimingImpl( EntityRealm realm, AbstractEntityImpl base ) {
        super( realm, PMKernelEntityRealmType.PROJECT_TIMING, base.getData(), "" );
    }


    /**
     * JobA and JobB are the two inputs to getId, so changing either one changes the id this entity
     * reports.
     */
    public Entity getJobA() throws DataNotFoundException {
        return data.entityValue( "JobA" );
    }


    public void setJobA( Entity value ) {
        data.setValue( "JobA", value );
    }


    public boolean getNull_JobA() {
        return data.getNull( "JobA" );
    }


    public void setNull_JobA() {
        data.setNull( "JobA" );
    }


    public Entity getJobB() throws DataNotFoundException {
        return data.entityValue( "JobB" );
    }


    public void setJobB( Entity value ) {
        data.setValue( "JobB", value );
    }


    public boolean getNull_JobB() {
        return data.getNull( "JobB" );
    }


    public void setNull_JobB() {
        data.setNull( "JobB" );
    }


    public Entity getProject() throws DataNotFoundException {
        return data.entityValue( "Project" );
    }


    public void setProject( Entity value ) {
        data.setValue( "Project", value );
    }


    public boolean getNull_Project() {
        return data.getNull( "Project" );
    }


    public void setNull_Project() {
        data.setNull( "Project" );
    }


    public String getProjectOrder() {
        return data.stringValue( "ProjectOrder" );
    }


    public void setProjectOrder( String value ) {
        data.setValue( "ProjectOrder", value );
    }


    public boolean getNull_ProjectOrder() {
        return data.getNull( "ProjectOrder" );
    }


    public void setNull_ProjectOrder() {
        data.setNull( "ProjectOrder" );
    }


    /**
     * MinTime, MaxTime and DaysPerWeek are ints read with intValue and stored as given; nothing
     * here relates them to each other or limits their range.
     */
    public int getMinTime() {
        return data.intValue( "MinTime" );
    }


    public void setMinTime( int value ) {
        data.setValue( "MinTime", value );
    }


    public boolean getNull_MinTime() {
        return data.getNull( "MinTime" );
    }


    public void setNull_MinTime() {
        data.setNull( "MinTime" );
    }


    public int getMaxTime() {
        return data.intValue( "MaxTime" );
    }


    public void setMaxTime( int value ) {
        data.setValue( "MaxTime", value );
    }


    public boolean getNull_MaxTime() {
        return data.getNull( "MaxTime" );
    }


    public void setNull_MaxTime() {
        data.setNull( "MaxTime" );
    }


    public int getDaysPerWeek() {
        return data.intValue( "DaysPerWeek" );
    }


    public void setDaysPerWeek( int value ) {
        data.setValue( "DaysPerWeek", value );
    }


    public boolean getNull_DaysPerWeek() {
        return data.getNull( "DaysPerWeek" );
    }


    public void setNull_DaysPerWeek() {
        data.setNull( "DaysPerWeek" );
    }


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


    /**
     * Computes the id from JobA and JobB on every call. Any exception, whether
     * DataNotFoundException from either job lookup or a failure inside EntityUtils.getId, is
     * swallowed and turns into a null id.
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
     * Any value passed in is discarded, so the only way to change the id is to set JobA or JobB.
     */
    public void setId( String id ) {
        // the id is derived from JobA and JobB
    }

}
