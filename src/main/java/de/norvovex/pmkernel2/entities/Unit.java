/*
 * Declares the contract for an organisational unit. It holds a name, a description, a note,
 * collections of managers, members and subunits, and a parent link. Every field has a null
 * DEFAULT_ constant plus getter, setter, getNull_ test and setNull_ reset. Only the parent getter
 * declares DataNotFoundException; the three collections are raw and untyped.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.entity.Entity;

import java.util.Collection;

public interface Unit extends Entity {

    public final static String DEFAULT_Unit = null;
    public final static String DEFAULT_Description = null;
    public final static Collection DEFAULT_UnitManagers = null;
    public final static Collection DEFAULT_UnitMembers = null;
    /**
     * Typed as the generic Entity rather than Unit, so code climbing the hierarchy must cast the
     * parent itself.
     */
    public final static Entity DEFAULT_ParentUnit = null;
    public final static Collection DEFAULT_Subunits = null;
    public final static String DEFAULT_Note = null;

    public String getUnit();
    public void setUnit( String value );
    public boolean getNull_Unit();
    public void setNull_Unit();

    public String getDescription();
    public void setDescription( String value );
    public boolean getNull_Description();
    public void setNull_Description();

    public Collection getUnitManagers();
    public void setUnitManagers( Collection value );
    public boolean getNull_UnitManagers();
    public void setNull_UnitManagers();

    public Collection getUnitMembers();
    public void setUnitMembers( Collection value );
    public boolean getNull_UnitMembers();
    public void setNull_UnitMembers();

    /**
     * The only accessor here that may fail on lookup, because it resolves a single referenced
     * entity.
     */
    public Entity getParentUnit() throws DataNotFoundException;
    public void setParentUnit( Entity value );
    public boolean getNull_ParentUnit();
    public void setNull_ParentUnit();

    public Collection getSubunits();
    public void setSubunits( Collection value );
    public boolean getNull_Subunits();
    public void setNull_Subunits();

    public String getNote();
    public void setNote( String value );
    public boolean getNull_Note();
    public void setNull_Note();

}
