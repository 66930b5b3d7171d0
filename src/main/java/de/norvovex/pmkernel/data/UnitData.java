/*
 * Holds a unit with a description and an id, typed as EntityType.UNIT. Equality and hashing go
 * through a cached EntityAddress created from the object, and the caption combines type and id.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Unit;

public abstract class UnitData implements Unit
{
    public String getDescription()
    {
        return description;
    }

    private String description;

    public EntityType getEntityType()
    {
        return EntityType.UNIT;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    private String id;

    public String getCaption(boolean includeType)
    {
        // Without the type, id "3" gives " 3".
        return ((includeType) ? (getEntityType().toString()) : ("")) + " " + getId();
    }

    @Override
    public int hashCode()
    {
        return getEntityAddress().hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        // null or a non-Entity gives false; otherwise the addresses decide.
        return obj instanceof Entity && getEntityAddress().equals(((Entity) obj).getEntityAddress());
    }

    public EntityAddress getEntityAddress()
    {
        if (entityAddress == null)
        {
            entityAddress = new EntityAddress(this);
        }

        return entityAddress;
    }

    private EntityAddress entityAddress;

    public String debug()
    {
        // Unless a subclass overrides toString, this is Object's form: class name, "@" and the hex
        // of hashCode, which here comes from the entity address.
        return toString();
    }
}
