/*
 * Holds a time-tracking record for a job: date, time values, a time-to-completion and a state,
 * each of these two with its own presence flag. The job and the list of periods are loaded lazily
 * through abstract methods while their fields are null. getNotes walks the periods, loading them
 * if needed, and gathers their non-empty notes. Equality and hashing go through a cached
 * EntityAddress created from the object, and toString shows the entity type and id.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.TimeBit;
import de.norvovex.pmkernel.TimeTracking;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class TimeTrackingData implements TimeTracking
{
    public EntityType getEntityType()
    {
        return EntityType.TIME_TRACKING;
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

    public Date getDate()
    {
        return date;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    private Date date;

    public Job getJob()
    {
        // loadJob runs only while the field is null and must fill it through setJob; a null result
        // means the next call tries again.
        if (job == null)
        {
            loadJob();
        }

        return job;
    }

    public void setJob(Job job)
    {
        this.job = job;
    }

    private Job job;

    abstract protected void loadJob();

    public EntityList getPeriods()
    {
        // A list stored through setPeriods before the first get means loadPeriods never runs.
        if (periods == null)
        {
            loadPeriods();
        }

        return periods;
    }

    public void setPeriods(EntityList periods)
    {
        this.periods = periods;
    }

    private EntityList periods;

    abstract protected void loadPeriods();

    /**
     * The notes of the periods, in period order. Periods without note (null or empty) are left
     * out, so the list can be shorter than the periods.
     */
    public List<String> getNotes()
    {
        // A new list on every call, so callers can change it without touching the periods.
        List<String> notes = new ArrayList<String>();
        EntityList periods = getPeriods();
        // Goes through getPeriods, so it may trigger loadPeriods; a list that is still null yields
        // an empty result.
        if (periods == null)
        {
            return notes;
        }
        for (int i = 0; i < periods.size(); i++)
        {
            // Each element must be a TimeBit, otherwise the cast throws ClassCastException. For
            // notes "a", null, "" and "b" the result is ["a", "b"].
            String note = ((TimeBit) periods.get(i)).getNote();
            if (note != null && note.length() > 0)
            {
                notes.add(note);
            }
        }
        return notes;
    }

    public String getCaption(boolean includeType)
    {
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
        // && stops at a failed instanceof, so null or a non-Entity gives false without building an
        // address.
        return obj instanceof Entity && getEntityAddress().equals(((Entity) obj).getEntityAddress());
    }

    public EntityAddress getEntityAddress()
    {
        if (entityAddress == null)
        {
            // Built once and reused on later calls; setters do not replace it.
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

    public double getTime()
    {
        return time;
    }

    public void setTime(double time)
    {
        this.time = time;
    }

    private double time;

    public double getAssessableTime(boolean takeTime)
    {
        return assessableTime;
    }

    public void setAssessableTime(double assessableTime)
    {
        this.assessableTime = assessableTime;
    }

    private double assessableTime;

    public double getTimeToCompletion()
    {
        return timeToCompletion;
    }

    public void setTimeToCompletion(double timeToCompletion)
    {
        this.timeToCompletion = timeToCompletion;
    }

    private double timeToCompletion;

    /**
     * Set only through its own setter; setTimeToCompletion leaves it unchanged, and it starts
     * false.
     */
    public boolean getHasTimeToCompletion()
    {
        return hasTimeToCompletion;
    }

    public void setHasTimeToCompletion(boolean hasTimeToCompletion)
    {
        this.hasTimeToCompletion = hasTimeToCompletion;
    }

    private boolean hasTimeToCompletion = false;

    public double getState()
    {
        return state;
    }

    public void setState(double state)
    {
        this.state = state;
    }

    private double state;

    /**
     * Like the time-to-completion flag, it starts false and setState does not change it.
     */
    public boolean getHasState()
    {
        return hasState;
    }

    public void setHasState(boolean hasState)
    {
        this.hasState = hasState;
    }

    private boolean hasState = false;

    public String getTimes()
    {
        return times;
    }

    public void getTimes(String times)
    {
        this.times = times;
    }

    private String times;
}
