/*
 * Holds a resource assignment as plain fields: resource, amount, type, prices, start and end
 * dates, branch, an overlap flag and a note. The occupation, the responsible employee and the unit
 * and employee lists are loaded lazily through abstract methods that a subclass must implement. A
 * getter calls its load method only while its field is null, and that method is expected to fill
 * the field through the matching setter. Equality and hashing both go through a cached
 * EntityAddress created from the object, and toString shows the entity type followed by the id.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Occupation;
import de.norvovex.pmkernel.ResourceItem;

import java.util.Date;

public abstract class ResourceItemData implements ResourceItem
{
    public String getResource()
    {
        return resource;
    }

    public void setResource(String resource)
    {
        this.resource = resource;
    }

    private String resource;

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    private String description;

    /**
     * A primitive double, so an amount that was never set reads as 0.0.
     */
    public double getAmount()
    {
        return amount;
    }

    public void setAmount(double amount)
    {
        this.amount = amount;
    }

    private double amount;

    public String getEntity()
    {
        return entity;
    }

    public void setEntity(String entity)
    {
        this.entity = entity;
    }

    private String entity;

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    private String type;

    public Occupation getOccupation()
    {
        // A null field triggers loadOccupation before it is read. If that leaves it null, null is
        // returned and the next call loads again.
        if (occupation == null)
        {
            loadOccupation();
        }

        return occupation;
    }

    public void setOccupation(Occupation occupation)
    {
        this.occupation = occupation;
    }

    private Occupation occupation;

    /**
     * The field is private, so an implementation must store its result through setOccupation for
     * getOccupation to see it.
     */
    abstract protected void loadOccupation();

    public double getPriceInternal()
    {
        return priceInternal;
    }

    public void setPriceInternal(double priceInternal)
    {
        this.priceInternal = priceInternal;
    }

    private double priceInternal;

    /**
     * The internal and external prices are independent stored values; neither is derived from the
     * other or from amount here.
     */
    public double getPriceExternal()
    {
        return priceExternal;
    }

    public void setPriceExternal(double priceExternal)
    {
        this.priceExternal = priceExternal;
    }

    private double priceExternal;

    public Date getStart()
    {
        return start;
    }

    public void setStart(Date start)
    {
        this.start = start;
    }

    private Date start;

    public Date getEnd()
    {
        return end;
    }

    public void setEnd(Date end)
    {
        this.end = end;
    }

    private Date end;

    public Employee getResponsible()
    {
        // Same lazy rule: an employee set through setResponsible beforehand means loadResponsible
        // never runs.
        if (responsible == null)
        {
            loadResponsible();
        }

        return responsible;
    }

    public void setResponsible(Employee responsible)
    {
        this.responsible = responsible;
    }

    private Employee responsible;

    abstract protected void loadResponsible();

    public String getFiliale()
    {
        return filiale;
    }

    public void setFiliale(String filiale)
    {
        this.filiale = filiale;
    }

    private String filiale;

    public EntityList getUnit()
    {
        // The unit and employee lists load independently, each only while its own field is null.
        if (unit == null)
        {
            loadUnit();
        }

        return unit;
    }

    public void setUnit(EntityList unit)
    {
        this.unit = unit;
    }

    private EntityList unit;

    abstract protected void loadUnit();

    public EntityList getEmployees()
    {
        if (employees == null)
        {
            loadEmployees();
        }

        return employees;
    }

    public void setEmployees(EntityList employees)
    {
        this.employees = employees;
    }

    private EntityList employees;

    abstract protected void loadEmployees();

    public boolean getOverlap()
    {
        // Returns only the stored flag, false until set; it is not computed from start and end
        // here.
        return overlap;
    }

    public void setOverlap(boolean overlap)
    {
        this.overlap = overlap;
    }

    private boolean overlap;

    public String getNote()
    {
        return note;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    private String note;

    public EntityType getEntityType()
    {
        return EntityType.RESOURCE_ITEM;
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
        // With includeType false and id "7" the caption is " 7", keeping the leading space.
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
        // A null argument fails instanceof and gives false. Any Entity with an equal address
        // matches, whatever its concrete class.
        if (!(obj instanceof Entity))
        {
            return false;
        }

        return getEntityAddress().equals(((Entity) obj).getEntityAddress());
    }

    public EntityAddress getEntityAddress()
    {
        if (entityAddress == null)
        {
            // Created once on first use and then reused; later setters do not replace it.
            entityAddress = new EntityAddress(this);
        }

        return entityAddress;
    }

    private EntityAddress entityAddress;

    @Override
    public String toString()
    {
        return getCaption(true);
    }
}
