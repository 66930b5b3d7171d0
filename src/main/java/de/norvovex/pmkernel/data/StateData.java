/*
 * Holds a progress report for a project: number, report date, a numeric state, note and
 * explanation. The project and the reporting employee are loaded lazily through abstract methods
 * while their fields are null. getID and getId keep separate fields, and only getId feeds the
 * caption. Equality and hashing go through a cached EntityAddress created from the object.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.State;

import java.util.Date;

public abstract class StateData implements State
{
    public String getNumber()
    {
        return number;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }

    private String number;

    public Project getProject()
    {
        // loadProject runs only while the field is null and must fill it through setProject; a
        // null result means the next call loads again.
        if (project == null)
        {
            loadProject();
        }

        return project;
    }

    public void setProject(Project project)
    {
        this.project = project;
    }

    private Project project;

    abstract protected void loadProject();

    public Date getReportDate()
    {
        return reportDate;
    }

    public void setReportDate(Date reportDate)
    {
        this.reportDate = reportDate;
    }

    private Date reportDate;

    public double getState()
    {
        // A primitive double, so an unset state reads as 0.0.
        return state;
    }

    public void setState(double state)
    {
        this.state = state;
    }

    private double state;

    public Employee getEmployee()
    {
        if (employee == null)
        {
            // Same lazy rule as the project, applied to the employee.
            loadEmployee();
        }

        return employee;
    }

    public void setEmployee(Employee employee)
    {
        this.employee = employee;
    }

    private Employee employee;

    abstract protected void loadEmployee();

    public String getNote()
    {
        return note;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    private String note;

    public String getExplanation()
    {
        return explanation;
    }

    public void setExplanation(String explanation)
    {
        this.explanation = explanation;
    }

    private String explanation;

    public String getID()
    {
        // Stored apart from id; setting one never changes the other.
        return iD;
    }

    public void setID(String iD)
    {
        this.iD = iD;
    }

    private String iD;

    public EntityType getEntityType()
    {
        return EntityType.STATE;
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
        // Uses getId, not getID, so id "5" without the type gives " 5".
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
        // null fails instanceof and returns false; otherwise addresses decide, across entity
        // classes.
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
            // Built once on first call and reused afterwards, so hashCode stays tied to that first
            // address object.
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
