package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.base.AbstractSnapshotEntity;
import com.infodesire.v20.gui.View;

import de.norvovex.pmkernel2.entities.Calendar;

/**
* Snapshot class for entity Calendar.
*/
public class CalendarSnapshot
    extends AbstractSnapshotEntity
    implements Calendar
{
    /**
     * Each field stays null until it is set or after it is cleared. Any SnapshotValue marks the
     * field as set, even one wrapping null. getNull_ treats an absent wrapper and a wrapper whose
     * isNull() is true the same way, while has() only looks at whether the wrapper exists.
     */
    private com.infodesire.v20.entity.base.SnapshotValue filiale;
    private com.infodesire.v20.entity.base.SnapshotValue description;
    private com.infodesire.v20.entity.base.SnapshotValue workingHoursDay;
    private com.infodesire.v20.entity.base.SnapshotValue workingHoursWeek;
    private com.infodesire.v20.entity.base.SnapshotValue workingDaysWeek;
    private com.infodesire.v20.entity.base.SnapshotValue
        vacationExpiresDate;
    private com.infodesire.v20.entity.base.SnapshotValue
        maxFlexibleWorkingHours;
    private com.infodesire.v20.entity.base.SnapshotValue
        minFlexibleWorkingHours;
    private com.infodesire.v20.entity.base.SnapshotValue maxSpecialTime;
    private com.infodesire.v20.entity.base.SnapshotValue minSpecialTime;
    private com.infodesire.v20.entity.base.SnapshotValue period;
    private com.infodesire.v20.entity.base.SnapshotValue timeDifference;
    private com.infodesire.v20.entity.base.SnapshotValue note;

    /**
     * Creates an empty snapshot.
     */
    public CalendarSnapshot()
    {
    }

    /**
     * Creates a snapshot from another Calendar.
     * @param original The original Calendar to create a snapshot from.
     */
    public CalendarSnapshot(Calendar original)
    {
        // Every field is copied through its setter, so after this constructor every wrapper is
        // non-null and has() reports true for all thirteen names. The number fields arrive as
        // primitives, so a null in the original cannot survive the copy: it is stored as whatever
        // number the original's getter returns, and getNull_ then reports false for it. Filiale is
        // copied first and also serves as the ID.
        setFiliale( original.getFiliale() );
        setDescription( original.getDescription() );
        setWorkingHoursDay( original.getWorkingHoursDay() );
        setWorkingHoursWeek( original.getWorkingHoursWeek() );
        setWorkingDaysWeek( original.getWorkingDaysWeek() );
        setVacationExpiresDate( original.getVacationExpiresDate() );
        setMaxFlexibleWorkingHours( original.getMaxFlexibleWorkingHours() );
        setMinFlexibleWorkingHours( original.getMinFlexibleWorkingHours() );
        setMaxSpecialTime( original.getMaxSpecialTime() );
        setMinSpecialTime( original.getMinSpecialTime() );
        setPeriod( original.getPeriod() );
        setTimeDifference( original.getTimeDifference() );
        setNote( original.getNote() );
    }

    /**
     * Get Filiale.
     * If not set, returns default value.
     * @return Filiale
     */
    public String getFiliale()
    {
        // A null or absent value falls back to Calendar.DEFAULT_Filiale, so this getter never
        // reveals that the value is null; use getNull_Filiale() for that.
        if ( ( getNull_Filiale() ) )
        {
            return Calendar.DEFAULT_Filiale;
        }
        return (String)filiale.stringValue();
    }

    /**
     * Set Filiale.
     * @param value Filiale
     */
    public void setFiliale( String value )  
    {
        // Passing null still creates a wrapper, so has("filiale") turns true. Whether
        // getNull_Filiale() then reports true depends on SnapshotValue.isNull(). Only
        // setNull_Filiale() returns the field to the unset state.
        this.filiale = new com.infodesire.v20.entity.base.SnapshotValue( value )
            ;
    }

    /**
     * Check for null value.
     * @return true, if the value is null
     */
    public boolean getNull_Filiale()
    {
        return filiale == null || filiale.isNull();
    }

    /**
     * Set null. Note that after calling this method, {@link #getNull_Filiale()} returns true.
     */
    public void setNull_Filiale()
    {
        // Dropping the wrapper altogether is the only way back to the state that has() reports as
        // unset; the same holds for every setNull_ method below.
        this.filiale = null;
    }

    /**
     * Get Description.
     * If not set, returns default value.
     * @return Description
     */
    public String getDescription()
    {
        if ( ( getNull_Description() ) )
        {
            return Calendar.DEFAULT_Description;
        }
        return (String)description.stringValue();
    }

    /**
     * Set Description.
     * @param value Description
     */
    public void setDescription( String value )  
    {
        this.description = new com.infodesire.v20.entity.base.SnapshotValue(
            value );
    }

    /**
     * Check for null value.
     * @return true, if the value is null
     */
    public boolean getNull_Description()
    {
        return description == null || description.isNull();
    }

    /**
     * Set null. Note that after calling this method, {@link #getNull_Description()} returns true.
     */
    public void setNull_Description()
    {
        this.description = null;
    }

    /**
     * Get Working Hours (day).
     * If not set, returns default value.
     * @return Working Hours (day)
     */
    public double getWorkingHoursDay()
    {
        if ( ( getNull_WorkingHoursDay() ) )
        {
            // Number fields fall back to a literal zero rather than a DEFAULT constant, so an
            // unset value and a stored 0.0 read the same. Use getNull_WorkingHoursDay() to tell
            // them apart. The other double fields and timeDifference behave the same way.
            return 0.0;
        }
        return (double)workingHoursDay.doubleValue();
    }

    /**
     * Set Working Hours (day).
     * @param value Working Hours (day)
     */
    public void setWorkingHoursDay( double value ) 
        
    {
        this.workingHoursDay =
        new com.infodesire.v20.entity.base.SnapshotValue( value );
    }

    /**
     * Check for null value.
     * @return true, if the value is null
     */
    public boolean getNull_WorkingHoursDay()
    {
        return workingHoursDay == null || workingHoursDay.isNull();
    }

    /**
     * Set null. Note that after calling this method, {@link #getNull_WorkingHoursDay()} returns true.
     */
    public void setNull_WorkingHoursDay()
    {
        this.workingHoursDay = null;
    }

    /**
     * Get Working Hours (week).
     * If not set, returns default value.
     * @return Working Hours (week)
     */
    public double getWorkingHoursWeek()
    {
        if ( ( getNull_WorkingHoursWeek() ) )
        {
            return 0.0;
        }
        return (double)workingHoursWeek.doubleValue();
    }

    /**
     * Set Working Hours (week).
     * @param value Working Hours (week)
     */
    public void setWorkingHoursWeek( double value ) 
        
    {
        this.workingHoursWeek =
        new com.infodesire.v20.entity.base.SnapshotValue( value );
    }

    /**
     * Check for null value.
     * @return true, if the value is null
     */
    public boolean getNull_WorkingHoursWeek()
    {
        return workingHoursWeek == null || workingHoursWeek.isNull();
    }

    /**
     * Set null. Note that after calling this method, {@link #getNull_WorkingHoursWeek()} returns true.
     */
    public void setNull_WorkingHoursWeek()
    {
        this.workingHoursWeek = null;
    }

    /**
     * Get Working Days (week).
     * If not set, returns default value.
     * @return Working Days (week)
     */
    public double getWorkingDaysWeek()
    {
        if ( ( getNull_WorkingDaysWeek() ) )
        {
            return 0.0;
        }
        return (double)workingDaysWeek.doubleValue();
    }

    /**
     * Set Working Days (week).
     * @param value Working Days (week)
     */
    public void setWorkingDaysWeek( double value ) 
        
    {
        this.workingDaysWeek =
        new com.infodesire.v20.entity.base.SnapshotValue( value );
    }

    /**
     * Check for null value.
     * @return true, if the value is null
     */
    public boolean getNull_WorkingDaysWeek()
    {
        return workingDaysWeek == null || workingDaysWeek.isNull();
    }

    /**
     * Set null. Note that after calling this method, {@link #getNull_WorkingDaysWeek()} returns true.
     */
    public void setNull_WorkingDaysWeek()
    {
        this.workingDaysWeek = null;
    }

    /**
     * Get Vacation expires (Date).
     * If not set, returns default value.
     * @return Vacation expires (Date)
     */
    public java.util.Date getVacationExpiresDate()
    {
        if ( ( getNull_VacationExpiresDate() ) )
        {
            return Calendar.DEFAULT_VacationExpiresDate;
        }
        // Read with dateValue(), whereas the Call entities read their date with dateTimeValue().
        return (java.util.Date)vacationExpiresDate.dateValue();
    }

    /**
     * Set Vacation expires (Date).
     * @param value Vacation expires (Date)
     */
    public void setVacationExpiresDate( java.util.Date value )  
    {
        this.vacationExpiresDate =
        new com.infodesire.v20.entity.base.SnapshotValue( value );
    }

    /**
     * Check for null value.
     * @return true, if the value is null
     */
    public boolean getNull_VacationExpiresDate()
    {
        return vacationExpiresDate == null || vacationExpiresDate.isNull();
    }

    /**
     * Set null. Note that after calling this method, {@link #getNull_VacationExpiresDate()} returns true.
     */
    public void setNull_VacationExpiresDate()
    {
        this.vacationExpiresDate = null;
    }

    /**
     * Get Max. Flexible working hours.
     * If not set, returns default value.
     * @return Max. Flexible working hours
     */
    public double getMaxFlexibleWorkingHours()
    {
        if ( ( getNull_MaxFlexibleWorkingHours() ) )
        {
            return 0.0;
        }
        return (double)maxFlexibleWorkingHours.doubleValue();
    }

    /**
     * Set Max. Flexible working hours.
     * @param value Max. Flexible working hours
     */
    public void setMaxFlexibleWorkingHours( double value ) 
        
    {
        this.maxFlexibleWorkingHours =
        new com.infodesire.v20.entity.base.SnapshotValue( value );
    }

    /**
     * Check for null value.
     * @return true, if the value is null
     */
    public boolean getNull_MaxFlexibleWorkingHours()
    {
        return maxFlexibleWorkingHours == null
            || maxFlexibleWorkingHours.isNull();
    }

    /**
     * Set null. Note that after calling this method, {@link #getNull_MaxFlexibleWorkingHours()} returns true.
     */
    public void setNull_MaxFlexibleWorkingHours()
    {
        this.maxFlexibleWorkingHours = null;
    }

    /**
     * Get Min. Flexible working hours.
     * If not set, returns default value.
     * @return Min. Flexible working hours
     */
    public double getMinFlexibleWorkingHours()
    {
        if ( ( getNull_MinFlexibleWorkingHours() ) )
        {
            return 0.0;
        }
        return (double)minFlexibleWorkingHours.doubleValue();
    }

    /**
     * Set Min. Flexible working hours.
     * @param value Min. Flexible working hours
     */
    public void setMinFlexibleWorkingHours( double value ) 
        
    {
        this.minFlexibleWorkingHours =
        new com.infodesire.v20.entity.base.SnapshotValue( value );
    }

    /**
     * Check for null value.
     * @return true, if the value is null
     */
    public boolean getNull_MinFlexibleWorkingHours()
    {
        return minFlexibleWorkingHours == null
            || minFlexibleWorkingHours.isNull();
    }

    /**
     * Set null. Note that after calling this method, {@link #getNull_MinFlexibleWorkingHours()} returns true.
     */
    public void setNull_MinFlexibleWorkingHours()
    {
        this.minFlexibleWorkingHours = null;
    }

    /**
     * Get Max. special time.
     * If not set, returns default value.
     * @return Max. special time
     */
    public double getMaxSpecialTime()
    {
        if ( ( getNull_MaxSpecialTime() ) )
        {
            return 0.0;
        }
        return (double)maxSpecialTime.doubleValue();
    }

    /**
     * Set Max. special time.
     * @param value Max. special time
     */
    public void setMaxSpecialTime( double value ) 
        
    {
        this.maxSpecialTime =
        new com.infodesire.v20.entity.base.SnapshotValue( value );
    }

    /**
     * Check for null value.
     * @return true, if the value is null
     */
    public boolean getNull_MaxSpecialTime()
    {
        return maxSpecialTime == null || maxSpecialTime.isNull();
    }

    /**
     * Set null. Note that after calling this method, {@link #getNull_MaxSpecialTime()} returns true.
     */
    public void setNull_MaxSpecialTime()
    {
        this.maxSpecialTime = null;
    }

    /**
     * Get Min. special time.
     * If not set, returns default value.
     * @return Min. special time
     */
    public double getMinSpecialTime()
    {
        if ( ( getNull_MinSpecialTime() ) )
        {
            return 0.0;
        }
        return (double)minSpecialTime.doubleValue();
    }

    /**
     * Set Min. special time.
     * @param value Min. special time
     */
    public void setMinSpecialTime( double value ) 
        
    {
        this.minSpecialTime =
        new com.infodesire.v20.entity.base.SnapshotValue( value );
    }

    /**
     * Check for null value.
     * @return true, if the value is null
     */
    public boolean getNull_MinSpecialTime()
    {
        return minSpecialTime == null || minSpecialTime.isNull();
    }

    /**
     * Set null. Note that after calling this method, {@link #getNull_MinSpecialTime()} returns true.
     */
    public void setNull_MinSpecialTime()
    {
        this.minSpecialTime = null;
    }

    /**
     * Get Period.
     * If not set, returns default value.
     * @return Period
     */
    public String getPeriod()
    {
        if ( ( getNull_Period() ) )
        {
            return Calendar.DEFAULT_Period;
        }
        return (String)period.stringValue();
    }

    /**
     * Set Period.
     * @param value Period
     */
    public void setPeriod( String value )  
    {
        this.period = new com.infodesire.v20.entity.base.SnapshotValue( value );
    }

    /**
     * Check for null value.
     * @return true, if the value is null
     */
    public boolean getNull_Period()
    {
        return period == null || period.isNull();
    }

    /**
     * Set null. Note that after calling this method, {@link #getNull_Period()} returns true.
     */
    public void setNull_Period()
    {
        this.period = null;
    }

    /**
     * Get Time Diff..
     * If not set, returns default value.
     * @return Time Diff.
     */
    public int getTimeDifference()
    {
        if ( ( getNull_TimeDifference() ) )
        {
            return 0;
        }
        // timeDifference is the only int field; it is read with intValue() and a missing value
        // gives 0.
        return (int)timeDifference.intValue();
    }

    /**
     * Set Time Diff..
     * @param value Time Diff.
     */
    public void setTimeDifference( int value ) 
        
    {
        this.timeDifference =
        new com.infodesire.v20.entity.base.SnapshotValue( value );
    }

    /**
     * Check for null value.
     * @return true, if the value is null
     */
    public boolean getNull_TimeDifference()
    {
        return timeDifference == null || timeDifference.isNull();
    }

    /**
     * Set null. Note that after calling this method, {@link #getNull_TimeDifference()} returns true.
     */
    public void setNull_TimeDifference()
    {
        this.timeDifference = null;
    }

    /**
     * Get Note.
     * If not set, returns default value.
     * @return Note
     */
    public String getNote()
    {
        if ( ( getNull_Note() ) )
        {
            return Calendar.DEFAULT_Note;
        }
        return (String)note.stringValue();
    }

    /**
     * Set Note.
     * @param value Note
     */
    public void setNote( String value )  
    {
        this.note = new com.infodesire.v20.entity.base.SnapshotValue( value );
    }

    /**
     * Check for null value.
     * @return true, if the value is null
     */
    public boolean getNull_Note()
    {
        return note == null || note.isNull();
    }

    /**
     * Set null. Note that after calling this method, {@link #getNull_Note()} returns true.
     */
    public void setNull_Note()
    {
        this.note = null;
    }

    /**
     * Get the ID.
     * @return ID
     */
    public String getId()
    {
        // The ID is not a separate field but the Filiale value. It falls back to
        // Calendar.DEFAULT_Filiale when unset and always equals getFiliale().
        return getFiliale();
    }

    /**
     * Set the ID.
     * @param value The ID
     */
    public void setId( String value )
    {
        // Writing the ID overwrites Filiale, and setFiliale() likewise changes the ID.
        setFiliale( value );
    }

    /**
     * Check the snapshot state of a field.
     * @param field The field name.
     * @return true, if the field has been set in this snapshot
     */
    public boolean has( String field )
    {
        // Names are the lower camel case field names, compared case-sensitively with
        // String.equals; a null name throws NullPointerException here. This returns false when the
        // field has never been set or was cleared with setNull_, and true once any setter has
        // run, even with a null value.
        if ( field.equals( "filiale" ) )
        {
            return filiale != null;
        }
        if ( field.equals( "description" ) )
        {
            return description != null;
        }
        if ( field.equals( "workingHoursDay" ) )
        {
            return workingHoursDay != null;
        }
        if ( field.equals( "workingHoursWeek" ) )
        {
            return workingHoursWeek != null;
        }
        if ( field.equals( "workingDaysWeek" ) )
        {
            return workingDaysWeek != null;
        }
        if ( field.equals( "vacationExpiresDate" ) )
        {
            return vacationExpiresDate != null;
        }
        if ( field.equals( "maxFlexibleWorkingHours" ) )
        {
            return maxFlexibleWorkingHours != null;
        }
        if ( field.equals( "minFlexibleWorkingHours" ) )
        {
            return minFlexibleWorkingHours != null;
        }
        if ( field.equals( "maxSpecialTime" ) )
        {
            return maxSpecialTime != null;
        }
        if ( field.equals( "minSpecialTime" ) )
        {
            return minSpecialTime != null;
        }
        if ( field.equals( "period" ) )
        {
            return period != null;
        }
        if ( field.equals( "timeDifference" ) )
        {
            return timeDifference != null;
        }
        if ( field.equals( "note" ) )
        {
            return note != null;
        }
        // An unknown field name reports false, the same answer as for a field that has not been set.
        return false;
    }

    /**
     * Get the entity type. A snapshot has none.
     * @return null
     */
    @Override
    public EntityType getEntityType()
    {
        // Callers must cope with a null type and a null realm for snapshots.
        return null;
    }

    /**
     * Get the realm. A snapshot has none.
     * @return null
     */
    @Override
    public EntityRealm getRealm()
    {
        return null;
    }

    /**
     * Validity is not checked for a snapshot.
     * @return null
     */
    @Override
    public DocumentValidity checkValid()
    {
        // Returns null rather than a DocumentValidity, so callers must check for null before
        // reading the result.
        return null;
    }

    /**
     * Does nothing, a snapshot is not saved.
     * @exception ApplicationException An application exception occurred.
     * @exception DatastoreException An datastore exception occurred.
     */
    @Override
    public void save()
        throws ApplicationException,
            DatastoreException
    {
    }

    /**
     * Does nothing, a snapshot is not saved.
     * @param updateHints update hints
     * @exception ApplicationException An application exception occurred.
     * @exception DatastoreException An datastore exception occurred.
     */
    @Override
    public void save( com.infodesire.v20.datastore.UpdateHints updateHints )
        throws ApplicationException,
            DatastoreException
    {
    }

    /**
     * Does nothing, a snapshot is not removed.
     * @exception ApplicationException An application exception occurred.
     * @exception DatastoreException An datastore exception occurred.
     */
    @Override
    public void remove()
        throws ApplicationException,
            DatastoreException
    {
    }

    /**
     * Check if the entity can be removed.
     * @return false
     */
    @Override
    public boolean getRemoveAllowed()
    {
        // Removal is refused while updates are allowed, so a snapshot can be edited in memory, but
        // save() and remove() still do nothing.
        return false;
    }

    /**
     * Check if the entity can be updated.
     * @return true
     */
    @Override
    public boolean getUpdateAllowed()
    {
        return true;
    }

    /**
     * A snapshot has no caption.
     * @param includeType include a short id of the type
     * @return null
     */
    @Override
    public String getCaption( boolean includeType )
    {
        return null;
    }

    /**
     * Does nothing for a snapshot.
     */
    @Override
    public void reload()
        throws DatastoreException
    {
    }

    /**
     * A snapshot never equals another entity.
     * @return false
     */
    @Override
    public boolean equals( Entity entity )
    {
        // This overloads equals for an Entity parameter and leaves equals(Object) untouched. Calls
        // whose argument has the static type Entity get false, even when passed this same
        // snapshot.
        return false;
    }

    /**
     * A snapshot is never persistent.
     * @return false
     */
    @Override
    public boolean isPersistent()
    {
        return false;
    }

    /**
     * Check if the entity can be read.
     * @return true
     */
    @Override
    public boolean getReadAllowed()
    {
        return true;
    }

    /**
     * No view is created for a snapshot.
     * @param app Base Application.
     *  @return null
     */
    @Override
    public View createView( Application app )
    {
        // No view is created; callers that open entities in the GUI must handle null.
        return null;
    }

    /**
     * A snapshot has no individual access rights.
     * @return null
     */
    @Override
    public IndividualAccessRights getIndividualAccessRights()
    {
        return null;
    }

    /**
     * Ignored for a snapshot.
     * @param individualAccessRights The IndividualAccessRights
     */
    @Override
    public void setIndividualAccessRights( IndividualAccessRights individualAccessRights )
    {
    }

    /**
     * Rights of a snapshot never change.
     * @return false
     */
    @Override
    public boolean rightsHaveChanged()
    {
        return false;
    }

}
