/*
 * Exposes a calendar record as typed properties over the NamedDataSupport store held in the
 * inherited data field. Each field has a getter, a setter, a null test and a null setter, and each
 * passes a fixed key to data. The keys are written as literals that equal the constants in
 * CalendarFields but do not refer to them, so renaming a key means changing both places. The four
 * constructors differ only in where the store comes from, and the "Filiale" field serves as the
 * identifier through getId and setId.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Calendar;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Date;

public class CalendarImpl extends AbstractEntityImpl implements Calendar {

    /**
     * Uses the given store directly; the last super argument is "Filiale", the key behind getId.
     */
    public CalendarImpl( EntityRealm realm, NamedDataSupport data ) {
        super( realm, PMKernelEntityRealmType.CALENDAR, data, "Filiale" );
    }

    /**
     * realm must be an AbstractEntityRealm, otherwise the cast throws ClassCastException while the
     * super arguments are evaluated.
     */
    public CalendarImpl( EntityRealm realm, Document document ) {

        super(
                realm,
                PMKernelEntityRealmType.CALENDAR,
                new DocumentNamedDataSupport(
                        (AbstractEntityRealm)realm,
                        document ),
                "Filiale" );

    }

    /**
     * Begins with an empty SimpleNamedDataSupport, so every field starts unset.
     */
    public CalendarImpl( EntityRealm realm ) {
        super( realm, PMKernelEntityRealmType.CALENDAR, new SimpleNamedDataSupport(), "Filiale" );
    }

    /**
     * Reuses the store returned by the other entity's getData() under the CALENDAR type, whichever
     * entity type supplied it.
     */
    public CalendarImpl( EntityRealm realm, AbstractEntityImpl entity ) {
        super( realm, PMKernelEntityRealmType.CALENDAR, entity.getData(), "Filiale" );
    }


	/**
	 * Identifier field: setFiliale and setId write the same key.
	 */
	public String getFiliale() {
		return data.stringValue( "Filiale" );
	}

	public void setFiliale( String value ) {
		data.setValue( "Filiale", value );
	}

	public boolean getNull_Filiale() {
		return data.getNull( "Filiale" );
	}

	public void setNull_Filiale() {
		data.setNull( "Filiale" );
	}

	public String getDescription() {
		return data.stringValue( "Description" );
	}

	public void setDescription( String value ) {
		data.setValue( "Description", value );
	}

	public boolean getNull_Description() {
		return data.getNull( "Description" );
	}

	public void setNull_Description() {
		data.setNull( "Description" );
	}

	/**
	 * Hours per day and per week are kept as independent doubles; nothing here derives one from
	 * the other or from WorkingDaysWeek.
	 */
	public double getWorkingHoursDay() {
		return data.doubleValue( "WorkingHoursDay" );
	}

	public void setWorkingHoursDay( double value ) {
		data.setValue( "WorkingHoursDay", value );
	}

	public boolean getNull_WorkingHoursDay() {
		return data.getNull( "WorkingHoursDay" );
	}

	public void setNull_WorkingHoursDay() {
		data.setNull( "WorkingHoursDay" );
	}

	public double getWorkingHoursWeek() {
		return data.doubleValue( "WorkingHoursWeek" );
	}

	public void setWorkingHoursWeek( double value ) {
		data.setValue( "WorkingHoursWeek", value );
	}

	public boolean getNull_WorkingHoursWeek() {
		return data.getNull( "WorkingHoursWeek" );
	}

	public void setNull_WorkingHoursWeek() {
		data.setNull( "WorkingHoursWeek" );
	}

	/**
	 * Working days per week is a double, so a fractional value such as 4.5 can be stored.
	 */
	public double getWorkingDaysWeek() {
		return data.doubleValue( "WorkingDaysWeek" );
	}

	public void setWorkingDaysWeek( double value ) {
		data.setValue( "WorkingDaysWeek", value );
	}

	public boolean getNull_WorkingDaysWeek() {
		return data.getNull( "WorkingDaysWeek" );
	}

	public void setNull_WorkingDaysWeek() {
		data.setNull( "WorkingDaysWeek" );
	}

	/**
	 * A single date read through data.dateValue and written through setValue with a Date.
	 */
	public Date getVacationExpiresDate() {
		return data.dateValue( "VacationExpiresDate" );
	}

	public void setVacationExpiresDate( Date value ) {
		data.setValue( "VacationExpiresDate", value );
	}

	public boolean getNull_VacationExpiresDate() {
		return data.getNull( "VacationExpiresDate" );
	}

	public void setNull_VacationExpiresDate() {
		data.setNull( "VacationExpiresDate" );
	}

	/**
	 * The maximum and minimum flexible working hours are separate fields with no check that the
	 * minimum stays below the maximum; MaxSpecialTime and MinSpecialTime work the same way.
	 */
	public double getMaxFlexibleWorkingHours() {
		return data.doubleValue( "MaxFlexibleWorkingHours" );
	}

	public void setMaxFlexibleWorkingHours( double value ) {
		data.setValue( "MaxFlexibleWorkingHours", value );
	}

	public boolean getNull_MaxFlexibleWorkingHours() {
		return data.getNull( "MaxFlexibleWorkingHours" );
	}

	public void setNull_MaxFlexibleWorkingHours() {
		data.setNull( "MaxFlexibleWorkingHours" );
	}

	public double getMinFlexibleWorkingHours() {
		return data.doubleValue( "MinFlexibleWorkingHours" );
	}

	public void setMinFlexibleWorkingHours( double value ) {
		data.setValue( "MinFlexibleWorkingHours", value );
	}

	public boolean getNull_MinFlexibleWorkingHours() {
		return data.getNull( "MinFlexibleWorkingHours" );
	}

	public void setNull_MinFlexibleWorkingHours() {
		data.setNull( "MinFlexibleWorkingHours" );
	}

	public double getMaxSpecialTime() {
		return data.doubleValue( "MaxSpecialTime" );
	}

	public void setMaxSpecialTime( double value ) {
		data.setValue( "MaxSpecialTime", value );
	}

	public boolean getNull_MaxSpecialTime() {
		return data.getNull( "MaxSpecialTime" );
	}

	public void setNull_MaxSpecialTime() {
		data.setNull( "MaxSpecialTime" );
	}

	public double getMinSpecialTime() {
		return data.doubleValue( "MinSpecialTime" );
	}

	public void setMinSpecialTime( double value ) {
		data.setValue( "MinSpecialTime", value );
	}

	public boolean getNull_MinSpecialTime() {
		return data.getNull( "MinSpecialTime" );
	}

	public void setNull_MinSpecialTime() {
		data.setNull( "MinSpecialTime" );
	}

	/**
	 * Period is a free string with no check on its format here.
	 */
	public String getPeriod() {
		return data.stringValue( "Period" );
	}

	public void setPeriod( String value ) {
		data.setValue( "Period", value );
	}

	public boolean getNull_Period() {
		return data.getNull( "Period" );
	}

	public void setNull_Period() {
		data.setNull( "Period" );
	}

	/**
	 * The only int field, read through data.intValue; an int cannot hold null, so
	 * getNull_TimeDifference is needed to tell an unset field from a stored 0.
	 */
	public int getTimeDifference() {
		return data.intValue( "TimeDifference" );
	}

	public void setTimeDifference( int value ) {
		data.setValue( "TimeDifference", value );
	}

	public boolean getNull_TimeDifference() {
		return data.getNull( "TimeDifference" );
	}

	public void setNull_TimeDifference() {
		data.setNull( "TimeDifference" );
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
     * Returns the Filiale value unchanged, so the id and that field cannot differ.
     */
    public String getId() {
        return getFiliale();
    }

    public void setId( String value ) {
        setFiliale( value );
    }

}
