/*
 * Declares the contract for a working-time calendar record: daily and weekly hours, working days
 * per week, bounds for flexible and special time, a vacation expiry date, a period and an integer
 * time difference. Numeric properties are primitives with zero defaults, so their unset state
 * shows only through the getNull_ methods. Because the type is named Calendar, code that also uses
 * java.util.Calendar must write one of the two by its full name.
 */
package de.norvovex.pmkernel2.entities;

import java.util.Date;

import de.norvovex.pmkernel2.entities.impl.CalendarFields;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface Calendar extends com.infodesire.v20.entity.Entity, CalendarFields {

  String DEFAULT_Filiale = null;

  String getFiliale();
  void setFiliale( String value );
  boolean getNull_Filiale();
  void setNull_Filiale();

  String DEFAULT_Description = null;

  String getDescription();
  void setDescription( String value );
  boolean getNull_Description();
  void setNull_Description();

  /**
   * All hour and day counts are doubles, so fractional values such as 7.5 hours a day fit; a
   * default of 0.0d cannot be told from a real zero without getNull_WorkingHoursDay.
   */
  double DEFAULT_WorkingHoursDay = 0.0d;

  double getWorkingHoursDay();
  void setWorkingHoursDay( double value );
  boolean getNull_WorkingHoursDay();
  void setNull_WorkingHoursDay();

  double DEFAULT_WorkingHoursWeek = 0.0d;

  double getWorkingHoursWeek();
  void setWorkingHoursWeek( double value );
  boolean getNull_WorkingHoursWeek();
  void setNull_WorkingHoursWeek();

  double DEFAULT_WorkingDaysWeek = 0.0d;

  double getWorkingDaysWeek();
  void setWorkingDaysWeek( double value );
  boolean getNull_WorkingDaysWeek();
  void setNull_WorkingDaysWeek();

  Date DEFAULT_VacationExpiresDate = null;

  Date getVacationExpiresDate();
  void setVacationExpiresDate( Date value );
  boolean getNull_VacationExpiresDate();
  void setNull_VacationExpiresDate();

  /**
   * The Max and Min values are independent properties; the interface declares no check that one is
   * not below the other.
   */
  double DEFAULT_MaxFlexibleWorkingHours = 0.0d;

  double getMaxFlexibleWorkingHours();
  void setMaxFlexibleWorkingHours( double value );
  boolean getNull_MaxFlexibleWorkingHours();
  void setNull_MaxFlexibleWorkingHours();

  double DEFAULT_MinFlexibleWorkingHours = 0.0d;

  double getMinFlexibleWorkingHours();
  void setMinFlexibleWorkingHours( double value );
  boolean getNull_MinFlexibleWorkingHours();
  void setNull_MinFlexibleWorkingHours();

  double DEFAULT_MaxSpecialTime = 0.0d;

  double getMaxSpecialTime();
  void setMaxSpecialTime( double value );
  boolean getNull_MaxSpecialTime();
  void setNull_MaxSpecialTime();

  double DEFAULT_MinSpecialTime = 0.0d;

  double getMinSpecialTime();
  void setMinSpecialTime( double value );
  boolean getNull_MinSpecialTime();
  void setNull_MinSpecialTime();

  String DEFAULT_Period = null;

  String getPeriod();
  void setPeriod( String value );
  boolean getNull_Period();
  void setNull_Period();

  /**
   * The only int property here, so it holds whole values only; its default is 0.
   */
  int DEFAULT_TimeDifference = 0;

  int getTimeDifference();
  void setTimeDifference( int value );
  boolean getNull_TimeDifference();
  void setNull_TimeDifference();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();
  String getId();
  void setId( String value );

}
