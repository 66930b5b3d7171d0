/*
 * Abstract entity base for a calendar that holds plain values set through its setters: working
 * hours, flexible and special time limits, the per-month FTE figures, and texts. Holidays are a
 * relation fetched lazily through loadHolidays, which a subclass must implement. Identity comes
 * from an EntityAddress built on first use: equals and hashCode both delegate to it. The caption
 * and toString combine the entity type with the id.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Calendar;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.WorkingTimeType;

import java.util.Date;

/**
 * CalendarData
 *
 */
public abstract class CalendarData implements Calendar {

	/**
	 * Stored and returned exactly as set; nothing in this class reads it.
	 */
	private String filiale;
	private String description;
	/**
	 * The numeric fields are Java primitives, so they read as 0 until a setter is called; nothing
	 * here tells "unset" apart from zero.
	 */
	private double workingHoursDay;
	private double workingHoursWeek;
	private double workingDaysWeek;
	/**
	 * Null until set.
	 */
	private Date vacationExpiresDate;
	/**
	 * The min and max pairs are stored as given; this class does not relate either pair to the
	 * other or to the working hours.
	 */
	private double maxFlexibleWorkingHours;
	private double minFlexibleWorkingHours;
	private double maxSpecialTime;
	private double minSpecialTime;
	private String period;
	/**
	 * An int, so it defaults to 0 when never set.
	 */
	private int timeDifference;
	private String note;
	/**
	 * Twelve independent monthly int values; each getter and setter touches only its own month,
	 * and every month defaults to 0.
	 */
	private int fTEJanuary;
	private int fTEFebruary;
	private int fTEMarch;
	private int fTEApril;
	private int fTEMay;
	private int fTEJune;
	private int fTEJuly;
	private int fTEAugust;
	private int fTESeptember;
	private int fTEOctober;
	private int fTENovember;
	private int fTEDecember;
	/**
	 * The id feeds the caption; because the entity address is built from this object, the id
	 * should be set before equals or hashCode is first used.
	 */
	private String id;
	/**
	 * Null until setHolidays is called or loadHolidays fills it.
	 */
	private EntityList holidays;
	private Double vacationLimit;
	private EntityAddress entityAddress;

	/**
	 * Constructor
	 */
	public CalendarData () {
	// Implementation of abstract class
		
	}

	/**
	 * Implementation
	 */
	@Override
	public String getFiliale () {

		return filiale;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setFiliale ( String filiale ) {

		this.filiale = filiale;
	}

	/**
	 * Implementation
	 */
	@Override
	public String getDescription () {

		return description;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setDescription ( String description ) {

		this.description = description;
	}

	/**
	 * Implementation
	 */
	@Override
	public double getWorkingHoursDay () {

		return workingHoursDay;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setWorkingHoursDay ( double workingHoursDay ) {

		this.workingHoursDay = workingHoursDay;
	}

	/**
	 * Implementation
	 */
	@Override
	public double getWorkingHoursWeek () {

		return workingHoursWeek;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setWorkingHoursWeek ( double workingHoursWeek ) {

		this.workingHoursWeek = workingHoursWeek;
	}

	/**
	 * Implementation
	 */
	@Override
	public double getWorkingDaysWeek () {

		return workingDaysWeek;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setWorkingDaysWeek ( double workingDaysWeek ) {

		this.workingDaysWeek = workingDaysWeek;
	}

	/**
	 * Implementation
	 */
	@Override
	public Date getVacationExpiresDate () {

		return vacationExpiresDate;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setVacationExpiresDate ( Date vacationExpiresDate ) {

		this.vacationExpiresDate = vacationExpiresDate;
	}

	/**
	 * Implementation
	 */
	@Override
	public double getMaxFlexibleWorkingHours () {

		return maxFlexibleWorkingHours;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setMaxFlexibleWorkingHours ( double maxFlexibleWorkingHours ) {

		this.maxFlexibleWorkingHours = maxFlexibleWorkingHours;
	}

	/**
	 * Implementation
	 */
	@Override
	public double getMinFlexibleWorkingHours () {

		return minFlexibleWorkingHours;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setMinFlexibleWorkingHours ( double minFlexibleWorkingHours ) {

		this.minFlexibleWorkingHours = minFlexibleWorkingHours;
	}

	/**
	 * Implementation
	 */
	@Override
	public double getMaxSpecialTime () {

		return maxSpecialTime;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setMaxSpecialTime ( double maxSpecialTime ) {

		this.maxSpecialTime = maxSpecialTime;
	}

	/**
	 * Implementation
	 */
	@Override
	public double getMinSpecialTime () {

		return minSpecialTime;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setMinSpecialTime ( double minSpecialTime ) {

		this.minSpecialTime = minSpecialTime;
	}

	/**
	 * Implementation
	 */
	@Override
	public String getPeriod () {

		return period;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setPeriod ( String period ) {

		this.period = period;
	}

	/**
	 * Implementation
	 */
	@Override
	public int getTimeDifference () {

		return timeDifference;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setTimeDifference ( int timeDifference ) {

		this.timeDifference = timeDifference;
	}

	/**
	 * Implementation
	 */
	@Override
	public String getNote () {

		return note;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setNote ( String note ) {

		this.note = note;
	}

	/**
	 * Implementation
	 */
	@Override
	public int getFTEJanuary () {

		return fTEJanuary;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setFTEJanuary ( int fTEJanuary ) {

		this.fTEJanuary = fTEJanuary;
	}

	/**
	 * Implementation
	 */
	@Override
	public int getFTEFebruary () {

		return fTEFebruary;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setFTEFebruary ( int fTEFebruary ) {

		this.fTEFebruary = fTEFebruary;
	}

	/**
	 * Implementation
	 */
	@Override
	public int getFTEMarch () {

		return fTEMarch;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setFTEMarch ( int fTEMarch ) {

		this.fTEMarch = fTEMarch;
	}

	/**
	 * Implementation
	 */
	@Override
	public int getFTEApril () {

		return fTEApril;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setFTEApril ( int fTEApril ) {

		this.fTEApril = fTEApril;
	}

	/**
	 * Implementation
	 */
	@Override
	public int getFTEMay () {

		return fTEMay;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setFTEMay ( int fTEMay ) {

		this.fTEMay = fTEMay;
	}

	/**
	 * Implementation
	 */
	@Override
	public int getFTEJune () {

		return fTEJune;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setFTEJune ( int fTEJune ) {

		this.fTEJune = fTEJune;
	}

	/**
	 * Implementation
	 */
	@Override
	public int getFTEJuly () {

		return fTEJuly;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setFTEJuly ( int fTEJuly ) {

		this.fTEJuly = fTEJuly;
	}

	/**
	 * Implementation
	 */
	@Override
	public int getFTEAugust () {

		return fTEAugust;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setFTEAugust ( int fTEAugust ) {

		this.fTEAugust = fTEAugust;
	}

	/**
	 * Implementation
	 */
	@Override
	public int getFTESeptember () {

		return fTESeptember;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setFTESeptember ( int fTESeptember ) {

		this.fTESeptember = fTESeptember;
	}

	/**
	 * Implementation
	 */
	@Override
	public int getFTEOctober () {

		return fTEOctober;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setFTEOctober ( int fTEOctober ) {

		this.fTEOctober = fTEOctober;
	}

	/**
	 * Implementation
	 */
	@Override
	public int getFTENovember () {

		return fTENovember;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setFTENovember ( int fTENovember ) {

		this.fTENovember = fTENovember;
	}

	/**
	 * Implementation
	 */
	@Override
	public int getFTEDecember () {

		return fTEDecember;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setFTEDecember ( int fTEDecember ) {

		this.fTEDecember = fTEDecember;
	}

	/**
	 * Implementation
	 */
	@Override
	public EntityType getEntityType () {

		return EntityType.CALENDAR;
	}

	/**
	 * Implementation
	 */
	@Override
	public String getId () {

		return id;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setId ( String id ) {

		this.id = id;
	}

	/**
	 * Implementation
	 */
	@Override
	public String getCaption ( boolean includeType ) {

		// Concatenation always puts a space before the id. With includeType false and id "K1" the
		// caption is " K1", and a null id appears as "null".
		return ( includeType ? getEntityType().toString() : "" ) + " " + getId();
	}

	/**
	 * Implementation
	 */
	@Override
	public String toString () {

		// Uses the caption with the type included, so log output names both the type and the id.
		return getCaption( true );
	}

	/**
	 * Implementation
	 */
	@Override
	public EntityList getHolidays () {

		// The loader runs whenever the field is null. If loadHolidays leaves it null, or
		// setHolidays(null) was called, every later call loads again.
		if ( holidays == null ) {
			loadHolidays();
		}
		// Whatever loadHolidays assigned through setHolidays, or left as it was, is returned here.
		return holidays;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setHolidays ( EntityList holidays ) {

		// Setting a list here skips the lazy load in getHolidays; the subclass loader is expected
		// to store its result through this setter.
		this.holidays = holidays;
	}

	/**
	 * Load the relation 'Holidays'.
	 */
	protected abstract void loadHolidays ();

	public Double getVacationLimit ( WorkingTimeType workingTimeType ) {
		return vacationLimit;
	}

	/**
	 * Implementation
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode () {

		// Delegates to the entity address so that hashCode agrees with equals.
		return getEntityAddress().hashCode();
	}
	
	/**
	 * Implementation
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals ( Object obj ) {

		// Accepts any Entity, not only calendars; whether two objects are equal depends entirely
		// on how their EntityAddress values compare.
		return obj instanceof Entity && getEntityAddress().equals(
			( ( Entity )obj ).getEntityAddress() );
	}

	/**
	 * Implementation
	 */
	public EntityAddress getEntityAddress () {
		
		// The address is created on the first call and then reused, so every later call returns
		// the same instance.
		if ( entityAddress == null ) {

			entityAddress = new EntityAddress( this );
		}
		return entityAddress;
	}
}
