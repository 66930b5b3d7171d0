/*
 * Holds the settings of one calendar entity in plain fields: working hours and days, flexible-hour
 * and special-time limits, a vacation expiry date, one integer per month, a note and an id.
 * Holidays are the only part loaded lazily, through loadHolidays, which a subclass supplies.
 * hashCode and equals both go through an EntityAddress built from this object. toString is the
 * caption with its type.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Calendar;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;

import java.util.Date;

public abstract class CalendarData
  implements Calendar {

  private String            filiale;
  private String            description;
  /**
   * Hours per day, hours per week and days per week are independent values; nothing here checks
   * that hours per week equals hours per day times days per week.
   */
  private double            workingHoursDay;
  private double            workingHoursWeek;
  private double            workingDaysWeek;
  private Date              vacationExpiresDate;
  /**
   * Each maximum and minimum is stored separately; no setter checks that the minimum stays at or
   * below the maximum.
   */
  private double            maxFlexibleWorkingHours;
  private double            minFlexibleWorkingHours;
  private double            maxSpecialTime;
  private double            minSpecialTime;
  private String            period;
  private int               timeDifference;
  private String            note;
  /**
   * Twelve int fields, one per calendar month, each with its own getter and setter; no accessor
   * takes a month number.
   */
  private int               fTEJanuary;
  private int               fTEFebruary;
  private int               fTEMarch;
  private int               fTEApril;
  private int               fTEMay;
  private int               fTEJune;
  private int               fTEJuly;
  private int               fTEAugust;
  private int               fTESeptember;
  private int               fTEOctober;
  private int               fTENovember;
  private int               fTEDecember;
  private String            id;
  /**
   * Stays null until setHolidays is called or getHolidays triggers loadHolidays.
   */
  private EntityList        holidays;

  public String getFiliale() {
    return filiale;
  }

  public void setFiliale( String filiale ) {
    this.filiale = filiale;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription( String description ) {
    this.description = description;
  }

  public double getWorkingHoursDay() {
    return workingHoursDay;
  }

  public void setWorkingHoursDay( double workingHoursDay ) {
    this.workingHoursDay = workingHoursDay;
  }

  public double getWorkingHoursWeek() {
    return workingHoursWeek;
  }

  public void setWorkingHoursWeek( double workingHoursWeek ) {
    this.workingHoursWeek = workingHoursWeek;
  }

  public double getWorkingDaysWeek() {
    return workingDaysWeek;
  }

  public void setWorkingDaysWeek( double workingDaysWeek ) {
    this.workingDaysWeek = workingDaysWeek;
  }

  public Date getVacationExpiresDate() {
    return vacationExpiresDate;
  }

  public void setVacationExpiresDate( Date vacationExpiresDate ) {
    this.vacationExpiresDate = vacationExpiresDate;
  }

  public double getMaxFlexibleWorkingHours() {
    return maxFlexibleWorkingHours;
  }

  public void setMaxFlexibleWorkingHours( double maxFlexibleWorkingHours ) {
    this.maxFlexibleWorkingHours = maxFlexibleWorkingHours;
  }

  public double getMinFlexibleWorkingHours() {
    return minFlexibleWorkingHours;
  }

  public void setMinFlexibleWorkingHours( double minFlexibleWorkingHours ) {
    this.minFlexibleWorkingHours = minFlexibleWorkingHours;
  }

  public double getMaxSpecialTime() {
    return maxSpecialTime;
  }

  public void setMaxSpecialTime( double maxSpecialTime ) {
    this.maxSpecialTime = maxSpecialTime;
  }

  public double getMinSpecialTime() {
    return minSpecialTime;
  }

  public void setMinSpecialTime( double minSpecialTime ) {
    this.minSpecialTime = minSpecialTime;
  }

  public String getPeriod() {
    return period;
  }

  public void setPeriod( String period ) {
    this.period = period;
  }

  public int getTimeDifference() {
    return timeDifference;
  }

  public void setTimeDifference( int timeDifference ) {
    this.timeDifference = timeDifference;
  }

  public String getNote() {
    return note;
  }

  public void setNote( String note ) {
    this.note = note;
  }

  public int getFTEJanuary() {
    return fTEJanuary;
  }

  public void setFTEJanuary( int fTEJanuary ) {
    this.fTEJanuary = fTEJanuary;
  }

  public int getFTEFebruary() {
    return fTEFebruary;
  }

  public void setFTEFebruary( int fTEFebruary ) {
    this.fTEFebruary = fTEFebruary;
  }

  public int getFTEMarch() {
    return fTEMarch;
  }

  public void setFTEMarch( int fTEMarch ) {
    this.fTEMarch = fTEMarch;
  }

  public int getFTEApril() {
    return fTEApril;
  }

  public void setFTEApril( int fTEApril ) {
    this.fTEApril = fTEApril;
  }

  public int getFTEMay() {
    return fTEMay;
  }

  public void setFTEMay( int fTEMay ) {
    this.fTEMay = fTEMay;
  }

  public int getFTEJune() {
    return fTEJune;
  }

  public void setFTEJune( int fTEJune ) {
    this.fTEJune = fTEJune;
  }

  public int getFTEJuly() {
    return fTEJuly;
  }

  public void setFTEJuly( int fTEJuly ) {
    this.fTEJuly = fTEJuly;
  }

  public int getFTEAugust() {
    return fTEAugust;
  }

  public void setFTEAugust( int fTEAugust ) {
    this.fTEAugust = fTEAugust;
  }

  public int getFTESeptember() {
    return fTESeptember;
  }

  public void setFTESeptember( int fTESeptember ) {
    this.fTESeptember = fTESeptember;
  }

  public int getFTEOctober() {
    return fTEOctober;
  }

  public void setFTEOctober( int fTEOctober ) {
    this.fTEOctober = fTEOctober;
  }

  public int getFTENovember() {
    return fTENovember;
  }

  public void setFTENovember( int fTENovember ) {
    this.fTENovember = fTENovember;
  }

  public int getFTEDecember() {
    return fTEDecember;
  }

  public void setFTEDecember( int fTEDecember ) {
    this.fTEDecember = fTEDecember;
  }

  /**
   * Fixed to CALENDAR for every instance; getCaption prints it when includeType is true.
   */
  public EntityType getEntityType() {
    return EntityType.CALENDAR;
  }

  public String getId() {
    return id;
  }

  public void setId( String id ) {
    this.id = id;
  }
  
  /**
   * Joins the type text, a space and the id. With includeType false the result still starts with a
   * space, e.g. " C1" for id "C1". An unset id appends as "null".
   */
  public String getCaption( boolean includeType ) {
    return new StringBuffer()
      .append( includeType ? getEntityType().toString() : "" )
      .append( " " )
      .append( getId() )
      .toString();
  }

  
  /**
   * Built from a fresh EntityAddress on each call, to match equals, which compares the same kind
   * of address.
   */
  public int hashCode() {
    return new EntityAddress( this ).hashCode();
  }
  
  
  /**
   * The argument is cast to Entity, so an argument that is not an Entity throws ClassCastException
   * instead of returning false.
   */
  public boolean equals( Object obj ) {
    return new EntityAddress( this ).equals( new EntityAddress( (Entity) obj ) );
  }
  
  
  /**
   * Same as getCaption(true): the type text, a space and the id.
   */
  public String toString() {
    return getCaption( true );
  }

  
  /**
   * Lazy load: while the field is null, this calls loadHolidays. The field is private, so the
   * loader can only store the list through setHolidays. If the loader leaves the field null, every
   * call loads again and returns null. Passing null to setHolidays forces a reload on the next
   * access.
   */
  public EntityList getHolidays() {
    if( holidays == null ) {
      loadHolidays();
    }
    return holidays;
  }
  
  public void setHolidays( EntityList holidays ) {
    this.holidays = holidays;
  }

  /**
   * Called only from getHolidays, and only while the field is null.
   */
  protected abstract void loadHolidays();

}
