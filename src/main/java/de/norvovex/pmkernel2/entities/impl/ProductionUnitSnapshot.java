/*
 * Holds a detached copy of a production unit's id, name, description and requirements, each
 * wrapped in a SnapshotValue, so the values can be read without a datastore record behind them.
 * The copy constructor fills all four fields through the setters. Each getter falls back to its
 * DEFAULT_ constant when the field is unset or its SnapshotValue reports null. The
 * entity-lifecycle methods do nothing or return fixed answers, so the object is never saved,
 * removed or reloaded.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.UpdateHints;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.base.AbstractSnapshotEntity;
import com.infodesire.v20.entity.base.SnapshotValue;
import com.infodesire.v20.gui.View;

import de.norvovex.pmkernel2.entities.ProductionUnit;

import java.util.Collection;

public class ProductionUnitSnapshot extends AbstractSnapshotEntity implements ProductionUnit {


    /**
     * A null field means the value was never set or was cleared by setNull_; has() looks only at
     * this, while getNull_ also counts a SnapshotValue that reports null.
     */
    private SnapshotValue id;
    private SnapshotValue name;
    private SnapshotValue description;
    private SnapshotValue requirements;

    public ProductionUnitSnapshot() {
    }

    /**
     * Every value goes through its setter, so afterwards all four fields are non-null and has()
     * returns true for each known name. A null original throws NullPointerException on the first
     * call.
     */
    public ProductionUnitSnapshot( ProductionUnit original ) {
        setId( original.getId() );
        setName( original.getName() );
        setDescription( original.getDescription() );
        setRequirements( original.getRequirements() );
    }

    public String getId() {
        if ( getNull_Id() ) return DEFAULT_Id;
        return id.stringValue();
    }

    public void setId( String value ) {
        this.id = new SnapshotValue( value );
    }

    public boolean getNull_Id() {
        return id == null || id.isNull();
    }

    /**
     * Puts the field back to unset, so has("id") then returns false; the other setNull_ methods do
     * the same for their own fields.
     */
    public void setNull_Id() {
        this.id = null;
    }

    public String getName() {
        if ( getNull_Name() ) return DEFAULT_Name;
        return name.stringValue();
    }

    public void setName( String value ) {
        this.name = new SnapshotValue( value );
    }

    public boolean getNull_Name() {
        return name == null || name.isNull();
    }

    public void setNull_Name() {
        this.name = null;
    }

    public String getDescription() {
        if ( getNull_Description() ) return DEFAULT_Description;
        return description.stringValue();
    }

    public void setDescription( String value ) {
        this.description = new SnapshotValue( value );
    }

    public boolean getNull_Description() {
        return description == null || description.isNull();
    }

    public void setNull_Description() {
        this.description = null;
    }

    public Collection getRequirements() {
        if ( getNull_Requirements() ) return DEFAULT_Requirements;
        return requirements.collectionValue();
    }

    public void setRequirements( Collection value ) {
        this.requirements = new SnapshotValue( value );
    }

    public boolean getNull_Requirements() {
        return requirements == null || requirements.isNull();
    }

    public void setNull_Requirements() {
        this.requirements = null;
    }

    /**
     * Matches only the exact lower-case names id, name, description and requirements. Any other
     * name, including "Id", yields false, and a null name throws NullPointerException.
     */
    public boolean has( String field ) {

        if ( field.equals( "id" ) ) {
            return id != null;
        }
        if ( field.equals( "name" ) ) {
            return name != null;
        }
        if ( field.equals( "description" ) ) {
            return description != null;
        }
        if ( field.equals( "requirements" ) ) {
            return requirements != null;
        }

        return false;
    }

    public EntityType getEntityType() {
        return null;
    }

    public EntityRealm getRealm() {
        return null;
    }

    public DocumentValidity checkValid() {
        return null;
    }

    /**
     * These methods are empty, so a call writes nothing and never throws.
     */
    public void save() throws ApplicationException, DatastoreException {

    }

    public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {

    }

    public void remove() throws ApplicationException, DatastoreException {

    }

    /**
     * Removal is refused while updates and reads are allowed; these answers are constants and do
     * not depend on any rights.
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
     * Returns false for every argument, even this same snapshot.
     */
    public boolean equals( Entity other ) {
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

    public IndividualAccessRights getIndividualAccessRights() {
        return null;
    }

    /**
     * The rights passed in are dropped, so getIndividualAccessRights() still returns null and
     * rightsHaveChanged() still returns false.
     */
    public void setIndividualAccessRights( IndividualAccessRights rights ) {

    }


    public boolean rightsHaveChanged() {
        return false;
    }

}
