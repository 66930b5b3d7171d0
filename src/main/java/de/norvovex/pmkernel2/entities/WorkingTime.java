/*
 * Declares the contract for one working-time entry of an employee on a date. It holds presence,
 * duration, times, mode and two kinds of note. Each field has a DEFAULT_ constant and getter,
 * setter, getNull_ test and setNull_ reset. The employee and the two further notes are references
 * typed only as Entity, and their getters declare DataNotFoundException. Note and InternalNote, by
 * contrast, are plain strings.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.entity.Entity;

import java.util.Date;

public interface WorkingTime extends Entity {

    /**
     * Typed as Entity rather than Employee, so callers must cast the result of getEmployee.
     */
    public final static Entity DEFAULT_Employee = null;

    public final static Date DEFAULT_Date = null;

    public final static String DEFAULT_Presence = null;

    /**
     * Duration and Mode are primitives defaulting to 0, so only getNull_Duration and getNull_Mode
     * distinguish an unset value from a real zero.
     */
    public final static double DEFAULT_Duration = 0;

    /**
     * Times is a free String; its format is not fixed by this interface.
     */
    public final static String DEFAULT_Times = null;

    public final static int DEFAULT_Mode = 0;

    public final static String DEFAULT_Note = null;

    public final static String DEFAULT_InternalNote = null;

    /**
     * These two further notes are entity references, unlike the String Note and InternalNote above
     * them, so reading them can fail with DataNotFoundException.
     */
    public final static Entity DEFAULT_FurtherNote = null;

    public final static Entity DEFAULT_FurtherInternalNote = null;

    public Entity getEmployee() throws DataNotFoundException;
    public void setEmployee( Entity value );
    public boolean getNull_Employee();
    public void setNull_Employee();

    public Date getDate();
    public void setDate( Date value );
    public boolean getNull_Date();
    public void setNull_Date();

    public String getPresence();
    public void setPresence( String value );
    public boolean getNull_Presence();
    public void setNull_Presence();

    public double getDuration();
    public void setDuration( double value );
    public boolean getNull_Duration();
    public void setNull_Duration();

    public String getTimes();
    public void setTimes( String value );
    public boolean getNull_Times();
    public void setNull_Times();

    public int getMode();
    public void setMode( int value );
    public boolean getNull_Mode();
    public void setNull_Mode();

    public String getNote();
    public void setNote( String value );
    public boolean getNull_Note();
    public void setNull_Note();

    public String getInternalNote();
    public void setInternalNote( String value );
    public boolean getNull_InternalNote();
    public void setNull_InternalNote();

    public Entity getFurtherNote() throws DataNotFoundException;
    public void setFurtherNote( Entity value );
    public boolean getNull_FurtherNote();
    public void setNull_FurtherNote();

    public Entity getFurtherInternalNote() throws DataNotFoundException;
    public void setFurtherInternalNote( Entity value );
    public boolean getNull_FurtherInternalNote();
    public void setNull_FurtherInternalNote();

}
