/*
 * Declares the accessor contract of the employee entity: personal and contact details,
 * organisational strings, numeric amounts and time balances, several dates, raw Collection
 * properties, and POP3 and import settings. Each property is read with getX and written with setX,
 * while getNull_X and setNull_X read and set its unset state. A caller that must tell an absent
 * value from a stored zero or false checks getNull_X before trusting getX. The DEFAULT_ constants
 * are implicitly public static final, and each equals the Java default for its type. No getter
 * here declares an exception, unlike the entity references in several other interfaces.
 */
package de.norvovex.pmkernel2.entities;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface Employee extends com.infodesire.v20.entity.Entity {

  /**
   * This Employee property is a plain String, not a reference. getEmployee here returns String,
   * while EmployeeContract and Job return an Employee from their getEmployee and Milestone returns
   * an Entity.
   */
  String DEFAULT_Employee = null;

  String getEmployee();
  void setEmployee( java.lang.String value );
  boolean getNull_Employee();
  void setNull_Employee();

  String DEFAULT_PersonalNumber = null;

  String getPersonalNumber();
  void setPersonalNumber( java.lang.String value );
  boolean getNull_PersonalNumber();
  void setNull_PersonalNumber();

  /**
   * Active is a primitive boolean defaulting to false, so getActive alone can't tell an unset flag
   * from an explicit false; getNull_Active makes that distinction.
   */
  boolean DEFAULT_Active = false;

  boolean getActive();
  void setActive( boolean value );
  boolean getNull_Active();
  void setNull_Active();

  String DEFAULT_Usergroup = null;

  String getUsergroup();
  void setUsergroup( java.lang.String value );
  boolean getNull_Usergroup();
  void setNull_Usergroup();

  /**
   * Unit is a raw Collection with no element type, so callers must cast its elements; the same
   * holds for Skills, Bank, Contracts and Link. DEFAULT_Unit is null, so code that falls back to
   * it must check for null before iterating.
   */
  java.util.Collection DEFAULT_Unit = null;

  java.util.Collection getUnit();
  void setUnit( java.util.Collection value );
  boolean getNull_Unit();
  void setNull_Unit();

  String DEFAULT_Login = null;

  String getLogin();
  void setLogin( java.lang.String value );
  boolean getNull_Login();
  void setNull_Login();

  String DEFAULT_Status = null;

  String getStatus();
  void setStatus( java.lang.String value );
  boolean getNull_Status();
  void setNull_Status();

  String DEFAULT_Filiale = null;

  String getFiliale();
  void setFiliale( java.lang.String value );
  boolean getNull_Filiale();
  void setNull_Filiale();

  String DEFAULT_Gender = null;

  String getGender();
  void setGender( java.lang.String value );
  boolean getNull_Gender();
  void setNull_Gender();

  String DEFAULT_Title = null;

  String getTitle();
  void setTitle( java.lang.String value );
  boolean getNull_Title();
  void setNull_Title();

  String DEFAULT_Name = null;

  String getName();
  void setName( java.lang.String value );
  boolean getNull_Name();
  void setNull_Name();

  String DEFAULT_FirstName = null;

  String getFirstName();
  void setFirstName( java.lang.String value );
  boolean getNull_FirstName();
  void setNull_FirstName();

  String DEFAULT_Language = null;

  String getLanguage();
  void setLanguage( java.lang.String value );
  boolean getNull_Language();
  void setNull_Language();

  java.util.Collection DEFAULT_Skills = null;

  java.util.Collection getSkills();
  void setSkills( java.util.Collection value );
  boolean getNull_Skills();
  void setNull_Skills();

  String DEFAULT_Address = null;

  String getAddress();
  void setAddress( java.lang.String value );
  boolean getNull_Address();
  void setNull_Address();

  String DEFAULT_PostalCode = null;

  String getPostalCode();
  void setPostalCode( java.lang.String value );
  boolean getNull_PostalCode();
  void setNull_PostalCode();

  String DEFAULT_City = null;

  String getCity();
  void setCity( java.lang.String value );
  boolean getNull_City();
  void setNull_City();

  String DEFAULT_Country = null;

  String getCountry();
  void setCountry( java.lang.String value );
  boolean getNull_Country();
  void setNull_Country();

  String DEFAULT_WorkPhone = null;

  String getWorkPhone();
  void setWorkPhone( java.lang.String value );
  boolean getNull_WorkPhone();
  void setNull_WorkPhone();

  String DEFAULT_HomePhone = null;

  String getHomePhone();
  void setHomePhone( java.lang.String value );
  boolean getNull_HomePhone();
  void setNull_HomePhone();

  String DEFAULT_Handy = null;

  String getHandy();
  void setHandy( java.lang.String value );
  boolean getNull_Handy();
  void setNull_Handy();

  String DEFAULT_Email = null;

  String getEmail();
  void setEmail( java.lang.String value );
  boolean getNull_Email();
  void setNull_Email();

  String DEFAULT_Department = null;

  String getDepartment();
  void setDepartment( java.lang.String value );
  boolean getNull_Department();
  void setNull_Department();

  String DEFAULT_Function = null;

  String getFunction();
  void setFunction( java.lang.String value );
  boolean getNull_Function();
  void setNull_Function();

  String DEFAULT_CostCenter = null;

  String getCostCenter();
  void setCostCenter( java.lang.String value );
  boolean getNull_CostCenter();
  void setNull_CostCenter();

  /**
   * Salary, InternalPrice and ExternalPrice are primitive doubles defaulting to 0.0d, so a stored
   * 0.0 and the default have the same value; getNull_Salary and its siblings tell them apart.
   * EmployeeContract declares properties with the same three names and types.
   */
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
   * The Date properties default to null, unlike the doubles, which default to 0.0d, so a caller
   * comparing or formatting these dates must handle null.
   */
  java.util.Date DEFAULT_Birthdate = null;

  java.util.Date getBirthdate();
  void setBirthdate( java.util.Date value );
  boolean getNull_Birthdate();
  void setNull_Birthdate();

  java.util.Date DEFAULT_DateHired = null;

  java.util.Date getDateHired();
  void setDateHired( java.util.Date value );
  boolean getNull_DateHired();
  void setNull_DateHired();

  /**
   * The time figures from MaxCapability through PayedOffTime are all doubles with default 0.0d; as
   * with Salary, a zero read back says nothing about whether the value was ever set.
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

  double DEFAULT_Overtime = 0.0d;

  double getOvertime();
  void setOvertime( double value );
  boolean getNull_Overtime();
  void setNull_Overtime();

  double DEFAULT_OvertimeTopical = 0.0d;

  double getOvertimeTopical();
  void setOvertimeTopical( double value );
  boolean getNull_OvertimeTopical();
  void setNull_OvertimeTopical();

  double DEFAULT_Holiday = 0.0d;

  double getHoliday();
  void setHoliday( double value );
  boolean getNull_Holiday();
  void setNull_Holiday();

  double DEFAULT_HolidayTopical = 0.0d;

  double getHolidayTopical();
  void setHolidayTopical( double value );
  boolean getNull_HolidayTopical();
  void setNull_HolidayTopical();

  double DEFAULT_FlexibleTime = 0.0d;

  double getFlexibleTime();
  void setFlexibleTime( double value );
  boolean getNull_FlexibleTime();
  void setNull_FlexibleTime();

  double DEFAULT_SpecialTime = 0.0d;

  double getSpecialTime();
  void setSpecialTime( double value );
  boolean getNull_SpecialTime();
  void setNull_SpecialTime();

  double DEFAULT_TimeStorage = 0.0d;

  double getTimeStorage();
  void setTimeStorage( double value );
  boolean getNull_TimeStorage();
  void setNull_TimeStorage();

  double DEFAULT_PayedOffTime = 0.0d;

  double getPayedOffTime();
  void setPayedOffTime( double value );
  boolean getNull_PayedOffTime();
  void setNull_PayedOffTime();

  /**
   * DateEntryOvertime, DateEntryHoliday, DateEntryFlexibleTime and DateEntrySpecialTime share
   * their name suffixes with the Overtime, Holiday, FlexibleTime and SpecialTime balances above.
   * Each is an independent Date property with its own getNull_/setNull_ pair.
   */
  java.util.Date DEFAULT_DateEntry = null;

  java.util.Date getDateEntry();
  void setDateEntry( java.util.Date value );
  boolean getNull_DateEntry();
  void setNull_DateEntry();

  java.util.Date DEFAULT_DateEntryOvertime = null;

  java.util.Date getDateEntryOvertime();
  void setDateEntryOvertime( java.util.Date value );
  boolean getNull_DateEntryOvertime();
  void setNull_DateEntryOvertime();

  java.util.Date DEFAULT_DateEntryHoliday = null;

  java.util.Date getDateEntryHoliday();
  void setDateEntryHoliday( java.util.Date value );
  boolean getNull_DateEntryHoliday();
  void setNull_DateEntryHoliday();

  java.util.Date DEFAULT_DateEntryFlexibleTime = null;

  java.util.Date getDateEntryFlexibleTime();
  void setDateEntryFlexibleTime( java.util.Date value );
  boolean getNull_DateEntryFlexibleTime();
  void setNull_DateEntryFlexibleTime();

  java.util.Date DEFAULT_DateEntrySpecialTime = null;

  java.util.Date getDateEntrySpecialTime();
  void setDateEntrySpecialTime( java.util.Date value );
  boolean getNull_DateEntrySpecialTime();
  void setNull_DateEntrySpecialTime();

  /**
   * TrackingRestriction and TrackingRestrictionPrev are two independent Date properties of the
   * same shape; this interface sets no order or relation between them.
   */
  java.util.Date DEFAULT_TrackingRestriction = null;

  java.util.Date getTrackingRestriction();
  void setTrackingRestriction( java.util.Date value );
  boolean getNull_TrackingRestriction();
  void setNull_TrackingRestriction();

  java.util.Date DEFAULT_TrackingRestrictionPrev = null;

  java.util.Date getTrackingRestrictionPrev();
  void setTrackingRestrictionPrev( java.util.Date value );
  boolean getNull_TrackingRestrictionPrev();
  void setNull_TrackingRestrictionPrev();

  /**
   * Bank, Contracts and Link are raw Collection properties like Unit. getContracts declares no
   * DataNotFoundException, while EmployeeContract.getEmployee, a single entity reference, does.
   */
  java.util.Collection DEFAULT_Bank = null;

  java.util.Collection getBank();
  void setBank( java.util.Collection value );
  boolean getNull_Bank();
  void setNull_Bank();

  java.util.Collection DEFAULT_Contracts = null;

  java.util.Collection getContracts();
  void setContracts( java.util.Collection value );
  boolean getNull_Contracts();
  void setNull_Contracts();

  java.util.Collection DEFAULT_Link = null;

  java.util.Collection getLink();
  void setLink( java.util.Collection value );
  boolean getNull_Link();
  void setNull_Link();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( java.lang.String value );
  boolean getNull_Note();
  void setNull_Note();

  /**
   * Pop3Server, Pop3Port, Pop3Username and Pop3Password are separate properties, each with its own
   * null pair, so a caller assembling them must check each one's unset state.
   */
  String DEFAULT_Pop3Username = null;

  String getPop3Username();
  void setPop3Username( java.lang.String value );
  boolean getNull_Pop3Username();
  void setNull_Pop3Username();

  String DEFAULT_Pop3Password = null;

  String getPop3Password();
  void setPop3Password( java.lang.String value );
  boolean getNull_Pop3Password();
  void setNull_Pop3Password();

  /**
   * ImportUseDefault is a boolean defaulting to false; getNull_ImportUseDefault tells an unset
   * flag from an explicit false.
   */
  boolean DEFAULT_ImportUseDefault = false;

  boolean getImportUseDefault();
  void setImportUseDefault( boolean value );
  boolean getNull_ImportUseDefault();
  void setNull_ImportUseDefault();

  String DEFAULT_Pop3Server = null;

  String getPop3Server();
  void setPop3Server( java.lang.String value );
  boolean getNull_Pop3Server();
  void setNull_Pop3Server();

  /**
   * Pop3Port, OnReceiption and ImportSizeLimit are the only int properties of this entity, and
   * each defaults to 0.
   */
  int DEFAULT_Pop3Port = 0;

  int getPop3Port();
  void setPop3Port( int value );
  boolean getNull_Pop3Port();
  void setNull_Pop3Port();

  int DEFAULT_OnReceiption = 0;

  int getOnReceiption();
  void setOnReceiption( int value );
  boolean getNull_OnReceiption();
  void setNull_OnReceiption();

  int DEFAULT_ImportSizeLimit = 0;

  int getImportSizeLimit();
  void setImportSizeLimit( int value );
  boolean getNull_ImportSizeLimit();
  void setNull_ImportSizeLimit();
  /**
   * The id accessors come after all the properties and, unlike them, have no DEFAULT_ constant and
   * no getNull_/setNull_ pair.
   */
  String getId();
  void setId( String id );

}
