/*
 * Declares the accessor contract of an employee contract: an Employee reference, begin and end
 * dates, pay and price figures, vacation and flexible or special time limits, planned hours per
 * weekday, and a few further settings. Every property pairs getX/setX with getNull_X/setNull_X.
 * getEmployee is the only getter that returns another entity type, and the only one that declares
 * DataNotFoundException.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;

import java.util.Date;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface EmployeeContract extends com.infodesire.v20.entity.Entity {

  String DEFAULT_EmployeeContract = null;

  String getEmployeeContract();
  void setEmployeeContract( String value );
  boolean getNull_EmployeeContract();
  void setNull_EmployeeContract();

  /**
   * getEmployee returns the Employee entity and may throw DataNotFoundException, so callers must
   * be prepared for it; setEmployee declares nothing.
   */
  Employee DEFAULT_Employee = null;

  Employee getEmployee() throws DataNotFoundException;
  void setEmployee( Employee value );
  boolean getNull_Employee();
  void setNull_Employee();

  /**
   * ContractBegin and ContractEnd are independent Date properties defaulting to null; this
   * interface enforces no begin-before-end order.
   */
  Date DEFAULT_ContractBegin = null;

  Date getContractBegin();
  void setContractBegin( Date value );
  boolean getNull_ContractBegin();
  void setNull_ContractBegin();

  Date DEFAULT_ContractEnd = null;

  Date getContractEnd();
  void setContractEnd( Date value );
  boolean getNull_ContractEnd();
  void setNull_ContractEnd();

  double DEFAULT_Salary = 0.0d;

  double getSalary();
  void setSalary( double value );
  boolean getNull_Salary();
  void setNull_Salary();

  double DEFAULT_InternalPrice = 0.0d;

  double getInternalPrice();
  void setInternalPrice( double value );
  boolean getNull_InternalPrice();
  void setNull_InternalPrice();

  double DEFAULT_ExternalPrice = 0.0d;

  double getExternalPrice();
  void setExternalPrice( double value );
  boolean getNull_ExternalPrice();
  void setNull_ExternalPrice();

  /**
   * YearlyVacation, TotalVacation and the Max/Min pairs for FlexibleWorkingHours and SpecialTime
   * are doubles defaulting to 0.0d. The interface sets no Min-not-above-Max rule, and a stored 0.0
   * can only be told from an unset value through getNull_.
   */
  double DEFAULT_YearlyVacation = 0.0d;

  double getYearlyVacation();
  void setYearlyVacation( double value );
  boolean getNull_YearlyVacation();
  void setNull_YearlyVacation();

  double DEFAULT_TotalVacation = 0.0d;

  double getTotalVacation();
  void setTotalVacation( double value );
  boolean getNull_TotalVacation();
  void setNull_TotalVacation();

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

  /**
   * Seven PlannedTime properties, Monday through Sunday, are separate doubles defaulting to 0.0d.
   * A weekly total must be summed by the caller; for example, 8.0 on Monday to Friday and 0.0 on
   * the weekend gives 5 × 8.0 + 0.0 + 0.0 = 40.0.
   */
  double DEFAULT_PlannedTimeMonday = 0.0d;

  double getPlannedTimeMonday();
  void setPlannedTimeMonday( double value );
  boolean getNull_PlannedTimeMonday();
  void setNull_PlannedTimeMonday();

  double DEFAULT_PlannedTimeTuesday = 0.0d;

  double getPlannedTimeTuesday();
  void setPlannedTimeTuesday( double value );
  boolean getNull_PlannedTimeTuesday();
  void setNull_PlannedTimeTuesday();

  double DEFAULT_PlannedTimeWednesday = 0.0d;

  double getPlannedTimeWednesday();
  void setPlannedTimeWednesday( double value );
  boolean getNull_PlannedTimeWednesday();
  void setNull_PlannedTimeWednesday();

  double DEFAULT_PlannedTimeThursday = 0.0d;

  double getPlannedTimeThursday();
  void setPlannedTimeThursday( double value );
  boolean getNull_PlannedTimeThursday();
  void setNull_PlannedTimeThursday();

  double DEFAULT_PlannedTimeFriday = 0.0d;

  double getPlannedTimeFriday();
  void setPlannedTimeFriday( double value );
  boolean getNull_PlannedTimeFriday();
  void setNull_PlannedTimeFriday();

  double DEFAULT_PlannedTimeSaturday = 0.0d;

  double getPlannedTimeSaturday();
  void setPlannedTimeSaturday( double value );
  boolean getNull_PlannedTimeSaturday();
  void setNull_PlannedTimeSaturday();

  double DEFAULT_PlannedTimeSunday = 0.0d;

  double getPlannedTimeSunday();
  void setPlannedTimeSunday( double value );
  boolean getNull_PlannedTimeSunday();
  void setNull_PlannedTimeSunday();

  /**
   * Period is a free String, so its accepted values are not fixed here.
   */
  String DEFAULT_Period = null;

  String getPeriod();
  void setPeriod( String value );
  boolean getNull_Period();
  void setNull_Period();

  /**
   * MaxCapability, WorkTime and Note share names and types with properties of Employee, but the
   * two interfaces declare them separately.
   */
  double DEFAULT_MaxCapability = 0.0d;

  double getMaxCapability();
  void setMaxCapability( double value );
  boolean getNull_MaxCapability();
  void setNull_MaxCapability();

  double DEFAULT_WorkTime = 0.0d;

  double getWorkTime();
  void setWorkTime( double value );
  boolean getNull_WorkTime();
  void setNull_WorkTime();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();

  double DEFAULT_MaxFlexibleTimeGrowth = 0.0d;

  double getMaxFlexibleTimeGrowth();
  void setMaxFlexibleTimeGrowth( double value );
  boolean getNull_MaxFlexibleTimeGrowth();
  void setNull_MaxFlexibleTimeGrowth();

  /**
   * NoUnionContract is a boolean defaulting to false; only getNull_NoUnionContract separates unset
   * from false.
   */
  boolean DEFAULT_NoUnionContract = false;

  boolean getNoUnionContract();
  void setNoUnionContract( boolean value );
  boolean getNull_NoUnionContract();
  void setNull_NoUnionContract();
  /**
   * The id accessors have no DEFAULT_ constant and no getNull_/setNull_ pair.
   */
  String getId();
  void setId( String id );

}
