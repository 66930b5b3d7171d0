/*
 * Maps an employee record onto a keyed value store: each property is a group of four methods that
 * read, write, test for null, or clear one entry under a fixed string key in the inherited data
 * object. The constructors only decide where that data object comes from: a given store, a
 * document, a fresh empty store, or another entity. All of them tag the entity with the EMPLOYEE
 * realm type. The class declares no fields of its own, so every read and write goes straight to
 * the data object and calls can come in any order. The id is not stored separately; getId and
 * setId read and write the same entry as getEmployee and setEmployee.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

/**
 * Implements the Employee interface purely by delegation. Every override is a single call on data,
 * so type conversion and null handling happen in whichever NamedDataSupport the chosen constructor
 * handed to the superclass.
 */
public class EmployeeImpl extends AbstractEntityImpl
      implements Employee {
  /**
   * Uses the caller's store as it is. The fourth argument "Employee" is the same string as the key
   * that getId reads through getEmployee, and every constructor here passes it.
   */
  public EmployeeImpl( EntityRealm realm, NamedDataSupport data ) {
    super( realm, PMKernelEntityRealmType.EMPLOYEE, data, "Employee" );
  }

  /**
   * Wraps the document in a DocumentNamedDataSupport so the properties draw on that document. The
   * cast runs while the arguments are evaluated, before the superclass constructor is entered, so
   * a realm that is not an AbstractEntityRealm throws ClassCastException at that point.
   */
  public EmployeeImpl( EntityRealm realm, Document document ) {
    super( realm, PMKernelEntityRealmType.EMPLOYEE,
           new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ),
           "Employee" );
  }

  /**
   * Starts from an empty SimpleNamedDataSupport, for an employee built up in memory through the
   * setters rather than loaded from a document.
   */
  public EmployeeImpl( EntityRealm realm ) {
    super( realm, PMKernelEntityRealmType.EMPLOYEE,
           new SimpleNamedDataSupport(),
           "Employee" );
  }

  /**
   * Re-types an existing entity by passing the result of entity.getData() to the superclass
   * unchanged, so the new object reads those entries under the EMPLOYEE type. A null entity throws
   * NullPointerException at the getData() call.
   */
  public EmployeeImpl( EntityRealm realm, AbstractEntityImpl entity ) {
    super( realm, PMKernelEntityRealmType.EMPLOYEE, entity.getData(), "Employee" );
  }

  /**
   * Each property below repeats one pattern with a single literal key. The getter converts the
   * entry with the typed accessor that matches its return type, the setter stores the value,
   * getNull_ reports whether the entry is null, and setNull_ marks it null. The four literals of a
   * group must stay identical: a typo in one silently addresses a different entry, and renaming a
   * key leaves any value stored under the old name unread. This particular key also backs getId
   * and setId.
   */
  @Override
  public String getEmployee() {
    return data.stringValue( "Employee" );
  }
  @Override
  public void setEmployee( java.lang.String value ) {
    data.setValue( "Employee", value );
  }
  /**
   * Tests the entry that doubles as the id, so it also tells whether the entity currently has an
   * id value set.
   */
  @Override
  public boolean getNull_Employee() {
    return data.getNull( "Employee" );
  }
  @Override
  public void setNull_Employee() {
    data.setNull( "Employee" );
  }
  /**
   * Held as a string, so a personal number keeps leading zeros or letters exactly as given;
   * nothing in this class checks its format or uniqueness.
   */
  @Override
  public String getPersonalNumber() {
    return data.stringValue( "PersonalNumber" );
  }
  @Override
  public void setPersonalNumber( java.lang.String value ) {
    data.setValue( "PersonalNumber", value );
  }
  @Override
  public boolean getNull_PersonalNumber() {
    return data.getNull( "PersonalNumber" );
  }
  @Override
  public void setNull_PersonalNumber() {
    data.setNull( "PersonalNumber" );
  }
  /**
   * Because the return type is a primitive boolean, getActive cannot show that the flag was never
   * set. Callers that need that distinction ask getNull_Active first, and setNull_Active is the
   * only way to clear the flag, since setActive accepts only true or false.
   */
  @Override
  public boolean getActive() {
    return data.booleanValue( "Active" );
  }
  @Override
  public void setActive( boolean value ) {
    data.setValue( "Active", value );
  }
  @Override
  public boolean getNull_Active() {
    return data.getNull( "Active" );
  }
  @Override
  public void setNull_Active() {
    data.setNull( "Active" );
  }
  @Override
  public String getUsergroup() {
    return data.stringValue( "Usergroup" );
  }
  @Override
  public void setUsergroup( java.lang.String value ) {
    data.setValue( "Usergroup", value );
  }
  @Override
  public boolean getNull_Usergroup() {
    return data.getNull( "Usergroup" );
  }
  @Override
  public void setNull_Usergroup() {
    data.setNull( "Usergroup" );
  }
  /**
   * Unit is read through collectionValue as a raw java.util.Collection. This class fixes no
   * element type, so callers cast the elements themselves, and the setter stores whatever
   * collection it is given without inspecting it.
   */
  @Override
  public java.util.Collection getUnit() {
    return data.collectionValue( "Unit" );
  }
  @Override
  public void setUnit( java.util.Collection value ) {
    data.setValue( "Unit", value );
  }
  @Override
  public boolean getNull_Unit() {
    return data.getNull( "Unit" );
  }
  @Override
  public void setNull_Unit() {
    data.setNull( "Unit" );
  }
  @Override
  public String getLogin() {
    return data.stringValue( "Login" );
  }
  @Override
  public void setLogin( java.lang.String value ) {
    data.setValue( "Login", value );
  }
  @Override
  public boolean getNull_Login() {
    return data.getNull( "Login" );
  }
  @Override
  public void setNull_Login() {
    data.setNull( "Login" );
  }
  @Override
  public String getStatus() {
    return data.stringValue( "Status" );
  }
  @Override
  public void setStatus( java.lang.String value ) {
    data.setValue( "Status", value );
  }
  @Override
  public boolean getNull_Status() {
    return data.getNull( "Status" );
  }
  @Override
  public void setNull_Status() {
    data.setNull( "Status" );
  }
  /**
   * The same key name appears in HolydayImpl, where it is part of the holiday id; here it is a
   * plain string property with no role in getId.
   */
  @Override
  public String getFiliale() {
    return data.stringValue( "Filiale" );
  }
  @Override
  public void setFiliale( java.lang.String value ) {
    data.setValue( "Filiale", value );
  }
  @Override
  public boolean getNull_Filiale() {
    return data.getNull( "Filiale" );
  }
  @Override
  public void setNull_Filiale() {
    data.setNull( "Filiale" );
  }
  @Override
  public String getGender() {
    return data.stringValue( "Gender" );
  }
  @Override
  public void setGender( java.lang.String value ) {
    data.setValue( "Gender", value );
  }
  @Override
  public boolean getNull_Gender() {
    return data.getNull( "Gender" );
  }
  @Override
  public void setNull_Gender() {
    data.setNull( "Gender" );
  }
  @Override
  public String getTitle() {
    return data.stringValue( "Title" );
  }
  @Override
  public void setTitle( java.lang.String value ) {
    data.setValue( "Title", value );
  }
  @Override
  public boolean getNull_Title() {
    return data.getNull( "Title" );
  }
  @Override
  public void setNull_Title() {
    data.setNull( "Title" );
  }
  /**
   * Name and FirstName are separate entries. No accessor here joins them, so a full name has to be
   * assembled by the caller.
   */
  @Override
  public String getName() {
    return data.stringValue( "Name" );
  }
  @Override
  public void setName( java.lang.String value ) {
    data.setValue( "Name", value );
  }
  @Override
  public boolean getNull_Name() {
    return data.getNull( "Name" );
  }
  @Override
  public void setNull_Name() {
    data.setNull( "Name" );
  }
  @Override
  public String getFirstName() {
    return data.stringValue( "FirstName" );
  }
  @Override
  public void setFirstName( java.lang.String value ) {
    data.setValue( "FirstName", value );
  }
  @Override
  public boolean getNull_FirstName() {
    return data.getNull( "FirstName" );
  }
  @Override
  public void setNull_FirstName() {
    data.setNull( "FirstName" );
  }
  @Override
  public String getLanguage() {
    return data.stringValue( "Language" );
  }
  @Override
  public void setLanguage( java.lang.String value ) {
    data.setValue( "Language", value );
  }
  @Override
  public boolean getNull_Language() {
    return data.getNull( "Language" );
  }
  @Override
  public void setNull_Language() {
    data.setNull( "Language" );
  }
  /**
   * Same raw-collection handling as Unit: no element type is enforced and the setter passes the
   * collection through as given.
   */
  @Override
  public java.util.Collection getSkills() {
    return data.collectionValue( "Skills" );
  }
  @Override
  public void setSkills( java.util.Collection value ) {
    data.setValue( "Skills", value );
  }
  @Override
  public boolean getNull_Skills() {
    return data.getNull( "Skills" );
  }
  @Override
  public void setNull_Skills() {
    data.setNull( "Skills" );
  }
  /**
   * Address, PostalCode, City and Country are four independent string entries. Setting one leaves
   * the others untouched, and none is checked against the others.
   */
  @Override
  public String getAddress() {
    return data.stringValue( "Address" );
  }
  @Override
  public void setAddress( java.lang.String value ) {
    data.setValue( "Address", value );
  }
  @Override
  public boolean getNull_Address() {
    return data.getNull( "Address" );
  }
  @Override
  public void setNull_Address() {
    data.setNull( "Address" );
  }
  @Override
  public String getPostalCode() {
    return data.stringValue( "PostalCode" );
  }
  @Override
  public void setPostalCode( java.lang.String value ) {
    data.setValue( "PostalCode", value );
  }
  @Override
  public boolean getNull_PostalCode() {
    return data.getNull( "PostalCode" );
  }
  @Override
  public void setNull_PostalCode() {
    data.setNull( "PostalCode" );
  }
  @Override
  public String getCity() {
    return data.stringValue( "City" );
  }
  @Override
  public void setCity( java.lang.String value ) {
    data.setValue( "City", value );
  }
  @Override
  public boolean getNull_City() {
    return data.getNull( "City" );
  }
  @Override
  public void setNull_City() {
    data.setNull( "City" );
  }
  @Override
  public String getCountry() {
    return data.stringValue( "Country" );
  }
  @Override
  public void setCountry( java.lang.String value ) {
    data.setValue( "Country", value );
  }
  @Override
  public boolean getNull_Country() {
    return data.getNull( "Country" );
  }
  @Override
  public void setNull_Country() {
    data.setNull( "Country" );
  }
  @Override
  public String getWorkPhone() {
    return data.stringValue( "WorkPhone" );
  }
  @Override
  public void setWorkPhone( java.lang.String value ) {
    data.setValue( "WorkPhone", value );
  }
  @Override
  public boolean getNull_WorkPhone() {
    return data.getNull( "WorkPhone" );
  }
  @Override
  public void setNull_WorkPhone() {
    data.setNull( "WorkPhone" );
  }
  @Override
  public String getHomePhone() {
    return data.stringValue( "HomePhone" );
  }
  @Override
  public void setHomePhone( java.lang.String value ) {
    data.setValue( "HomePhone", value );
  }
  @Override
  public boolean getNull_HomePhone() {
    return data.getNull( "HomePhone" );
  }
  @Override
  public void setNull_HomePhone() {
    data.setNull( "HomePhone" );
  }
  @Override
  public String getHandy() {
    return data.stringValue( "Handy" );
  }
  @Override
  public void setHandy( java.lang.String value ) {
    data.setValue( "Handy", value );
  }
  @Override
  public boolean getNull_Handy() {
    return data.getNull( "Handy" );
  }
  @Override
  public void setNull_Handy() {
    data.setNull( "Handy" );
  }
  /**
   * Email is stored as a free string; no format check happens before it is written.
   */
  @Override
  public String getEmail() {
    return data.stringValue( "Email" );
  }
  @Override
  public void setEmail( java.lang.String value ) {
    data.setValue( "Email", value );
  }
  @Override
  public boolean getNull_Email() {
    return data.getNull( "Email" );
  }
  @Override
  public void setNull_Email() {
    data.setNull( "Email" );
  }
  /**
   * Department, Function and CostCenter are unrelated string entries; setting one does not look up
   * or adjust the others.
   */
  @Override
  public String getDepartment() {
    return data.stringValue( "Department" );
  }
  @Override
  public void setDepartment( java.lang.String value ) {
    data.setValue( "Department", value );
  }
  @Override
  public boolean getNull_Department() {
    return data.getNull( "Department" );
  }
  @Override
  public void setNull_Department() {
    data.setNull( "Department" );
  }
  @Override
  public String getFunction() {
    return data.stringValue( "Function" );
  }
  @Override
  public void setFunction( java.lang.String value ) {
    data.setValue( "Function", value );
  }
  @Override
  public boolean getNull_Function() {
    return data.getNull( "Function" );
  }
  @Override
  public void setNull_Function() {
    data.setNull( "Function" );
  }
  @Override
  public String getCostCenter() {
    return data.stringValue( "CostCenter" );
  }
  @Override
  public void setCostCenter( java.lang.String value ) {
    data.setValue( "CostCenter", value );
  }
  @Override
  public boolean getNull_CostCenter() {
    return data.getNull( "CostCenter" );
  }
  @Override
  public void setNull_CostCenter() {
    data.setNull( "CostCenter" );
  }
  /**
   * First double-valued property. doubleValue returns a primitive, so an unset salary cannot come
   * back as null. Test getNull_Salary to tell unset from a number, and call setNull_Salary to
   * clear it, because setSalary(double) cannot take null. The same holds for every double property
   * in this class.
   */
  @Override
  public double getSalary() {
    return data.doubleValue( "Salary" );
  }
  @Override
  public void setSalary( double value ) {
    data.setValue( "Salary", value );
  }
  @Override
  public boolean getNull_Salary() {
    return data.getNull( "Salary" );
  }
  @Override
  public void setNull_Salary() {
    data.setNull( "Salary" );
  }
  /**
   * InternalPrice and ExternalPrice are stored independently of Salary and of each other. Nothing
   * here derives one from another, so each has to be set on its own.
   */
  @Override
  public double getInternalPrice() {
    return data.doubleValue( "InternalPrice" );
  }
  @Override
  public void setInternalPrice( double value ) {
    data.setValue( "InternalPrice", value );
  }
  @Override
  public boolean getNull_InternalPrice() {
    return data.getNull( "InternalPrice" );
  }
  @Override
  public void setNull_InternalPrice() {
    data.setNull( "InternalPrice" );
  }
  @Override
  public double getExternalPrice() {
    return data.doubleValue( "ExternalPrice" );
  }
  @Override
  public void setExternalPrice( double value ) {
    data.setValue( "ExternalPrice", value );
  }
  @Override
  public boolean getNull_ExternalPrice() {
    return data.getNull( "ExternalPrice" );
  }
  @Override
  public void setNull_ExternalPrice() {
    data.setNull( "ExternalPrice" );
  }
  /**
   * Date properties read through dateValue and return java.util.Date, an object type.
   * getNull_Birthdate remains the explicit test for an unset value, rather than inferring it from
   * the returned object.
   */
  @Override
  public java.util.Date getBirthdate() {
    return data.dateValue( "Birthdate" );
  }
  @Override
  public void setBirthdate( java.util.Date value ) {
    data.setValue( "Birthdate", value );
  }
  @Override
  public boolean getNull_Birthdate() {
    return data.getNull( "Birthdate" );
  }
  @Override
  public void setNull_Birthdate() {
    data.setNull( "Birthdate" );
  }
  @Override
  public java.util.Date getDateHired() {
    return data.dateValue( "DateHired" );
  }
  @Override
  public void setDateHired( java.util.Date value ) {
    data.setValue( "DateHired", value );
  }
  @Override
  public boolean getNull_DateHired() {
    return data.getNull( "DateHired" );
  }
  @Override
  public void setNull_DateHired() {
    data.setNull( "DateHired" );
  }
  /**
   * From here to PayedOffTime come ten double-valued time figures, each its own entry. Pairs such
   * as Overtime and OvertimeTopical, or Holiday and HolidayTopical, are not kept in step here, so
   * updating one leaves its partner unchanged.
   */
  @Override
  public double getMaxCapability() {
    return data.doubleValue( "MaxCapability" );
  }
  @Override
  public void setMaxCapability( double value ) {
    data.setValue( "MaxCapability", value );
  }
  @Override
  public boolean getNull_MaxCapability() {
    return data.getNull( "MaxCapability" );
  }
  @Override
  public void setNull_MaxCapability() {
    data.setNull( "MaxCapability" );
  }
  @Override
  public double getWorkTime() {
    return data.doubleValue( "WorkTime" );
  }
  @Override
  public void setWorkTime( double value ) {
    data.setValue( "WorkTime", value );
  }
  @Override
  public boolean getNull_WorkTime() {
    return data.getNull( "WorkTime" );
  }
  @Override
  public void setNull_WorkTime() {
    data.setNull( "WorkTime" );
  }
  @Override
  public double getOvertime() {
    return data.doubleValue( "Overtime" );
  }
  @Override
  public void setOvertime( double value ) {
    data.setValue( "Overtime", value );
  }
  @Override
  public boolean getNull_Overtime() {
    return data.getNull( "Overtime" );
  }
  @Override
  public void setNull_Overtime() {
    data.setNull( "Overtime" );
  }
  @Override
  public double getOvertimeTopical() {
    return data.doubleValue( "OvertimeTopical" );
  }
  @Override
  public void setOvertimeTopical( double value ) {
    data.setValue( "OvertimeTopical", value );
  }
  @Override
  public boolean getNull_OvertimeTopical() {
    return data.getNull( "OvertimeTopical" );
  }
  @Override
  public void setNull_OvertimeTopical() {
    data.setNull( "OvertimeTopical" );
  }
  @Override
  public double getHoliday() {
    return data.doubleValue( "Holiday" );
  }
  @Override
  public void setHoliday( double value ) {
    data.setValue( "Holiday", value );
  }
  @Override
  public boolean getNull_Holiday() {
    return data.getNull( "Holiday" );
  }
  @Override
  public void setNull_Holiday() {
    data.setNull( "Holiday" );
  }
  @Override
  public double getHolidayTopical() {
    return data.doubleValue( "HolidayTopical" );
  }
  @Override
  public void setHolidayTopical( double value ) {
    data.setValue( "HolidayTopical", value );
  }
  @Override
  public boolean getNull_HolidayTopical() {
    return data.getNull( "HolidayTopical" );
  }
  @Override
  public void setNull_HolidayTopical() {
    data.setNull( "HolidayTopical" );
  }
  @Override
  public double getFlexibleTime() {
    return data.doubleValue( "FlexibleTime" );
  }
  @Override
  public void setFlexibleTime( double value ) {
    data.setValue( "FlexibleTime", value );
  }
  @Override
  public boolean getNull_FlexibleTime() {
    return data.getNull( "FlexibleTime" );
  }
  @Override
  public void setNull_FlexibleTime() {
    data.setNull( "FlexibleTime" );
  }
  @Override
  public double getSpecialTime() {
    return data.doubleValue( "SpecialTime" );
  }
  @Override
  public void setSpecialTime( double value ) {
    data.setValue( "SpecialTime", value );
  }
  @Override
  public boolean getNull_SpecialTime() {
    return data.getNull( "SpecialTime" );
  }
  @Override
  public void setNull_SpecialTime() {
    data.setNull( "SpecialTime" );
  }
  @Override
  public double getTimeStorage() {
    return data.doubleValue( "TimeStorage" );
  }
  @Override
  public void setTimeStorage( double value ) {
    data.setValue( "TimeStorage", value );
  }
  @Override
  public boolean getNull_TimeStorage() {
    return data.getNull( "TimeStorage" );
  }
  @Override
  public void setNull_TimeStorage() {
    data.setNull( "TimeStorage" );
  }
  @Override
  public double getPayedOffTime() {
    return data.doubleValue( "PayedOffTime" );
  }
  @Override
  public void setPayedOffTime( double value ) {
    data.setValue( "PayedOffTime", value );
  }
  @Override
  public boolean getNull_PayedOffTime() {
    return data.getNull( "PayedOffTime" );
  }
  @Override
  public void setNull_PayedOffTime() {
    data.setNull( "PayedOffTime" );
  }
  /**
   * DateEntry and the DateEntryOvertime, DateEntryHoliday, DateEntryFlexibleTime and
   * DateEntrySpecialTime dates sit beside the matching figures above, but no method links a date
   * to its figure. Setting a date here does not touch the figure, and the reverse also holds.
   */
  @Override
  public java.util.Date getDateEntry() {
    return data.dateValue( "DateEntry" );
  }
  @Override
  public void setDateEntry( java.util.Date value ) {
    data.setValue( "DateEntry", value );
  }
  @Override
  public boolean getNull_DateEntry() {
    return data.getNull( "DateEntry" );
  }
  @Override
  public void setNull_DateEntry() {
    data.setNull( "DateEntry" );
  }
  @Override
  public java.util.Date getDateEntryOvertime() {
    return data.dateValue( "DateEntryOvertime" );
  }
  @Override
  public void setDateEntryOvertime( java.util.Date value ) {
    data.setValue( "DateEntryOvertime", value );
  }
  @Override
  public boolean getNull_DateEntryOvertime() {
    return data.getNull( "DateEntryOvertime" );
  }
  @Override
  public void setNull_DateEntryOvertime() {
    data.setNull( "DateEntryOvertime" );
  }
  @Override
  public java.util.Date getDateEntryHoliday() {
    return data.dateValue( "DateEntryHoliday" );
  }
  @Override
  public void setDateEntryHoliday( java.util.Date value ) {
    data.setValue( "DateEntryHoliday", value );
  }
  @Override
  public boolean getNull_DateEntryHoliday() {
    return data.getNull( "DateEntryHoliday" );
  }
  @Override
  public void setNull_DateEntryHoliday() {
    data.setNull( "DateEntryHoliday" );
  }
  @Override
  public java.util.Date getDateEntryFlexibleTime() {
    return data.dateValue( "DateEntryFlexibleTime" );
  }
  @Override
  public void setDateEntryFlexibleTime( java.util.Date value ) {
    data.setValue( "DateEntryFlexibleTime", value );
  }
  @Override
  public boolean getNull_DateEntryFlexibleTime() {
    return data.getNull( "DateEntryFlexibleTime" );
  }
  @Override
  public void setNull_DateEntryFlexibleTime() {
    data.setNull( "DateEntryFlexibleTime" );
  }
  @Override
  public java.util.Date getDateEntrySpecialTime() {
    return data.dateValue( "DateEntrySpecialTime" );
  }
  @Override
  public void setDateEntrySpecialTime( java.util.Date value ) {
    data.setValue( "DateEntrySpecialTime", value );
  }
  @Override
  public boolean getNull_DateEntrySpecialTime() {
    return data.getNull( "DateEntrySpecialTime" );
  }
  @Override
  public void setNull_DateEntrySpecialTime() {
    data.setNull( "DateEntrySpecialTime" );
  }
  /**
   * TrackingRestriction and TrackingRestrictionPrev are two independent Date entries.
   * setTrackingRestriction does not move the old value into TrackingRestrictionPrev, so a caller
   * that wants that shift has to read the old value and set both entries.
   */
  @Override
  public java.util.Date getTrackingRestriction() {
    return data.dateValue( "TrackingRestriction" );
  }
  @Override
  public void setTrackingRestriction( java.util.Date value ) {
    data.setValue( "TrackingRestriction", value );
  }
  @Override
  public boolean getNull_TrackingRestriction() {
    return data.getNull( "TrackingRestriction" );
  }
  @Override
  public void setNull_TrackingRestriction() {
    data.setNull( "TrackingRestriction" );
  }
  @Override
  public java.util.Date getTrackingRestrictionPrev() {
    return data.dateValue( "TrackingRestrictionPrev" );
  }
  @Override
  public void setTrackingRestrictionPrev( java.util.Date value ) {
    data.setValue( "TrackingRestrictionPrev", value );
  }
  @Override
  public boolean getNull_TrackingRestrictionPrev() {
    return data.getNull( "TrackingRestrictionPrev" );
  }
  @Override
  public void setNull_TrackingRestrictionPrev() {
    data.setNull( "TrackingRestrictionPrev" );
  }
  /**
   * Bank, Contracts and Link share the raw-collection handling of Unit and Skills: untyped
   * elements, stored as given.
   */
  @Override
  public java.util.Collection getBank() {
    return data.collectionValue( "Bank" );
  }
  @Override
  public void setBank( java.util.Collection value ) {
    data.setValue( "Bank", value );
  }
  @Override
  public boolean getNull_Bank() {
    return data.getNull( "Bank" );
  }
  @Override
  public void setNull_Bank() {
    data.setNull( "Bank" );
  }
  @Override
  public java.util.Collection getContracts() {
    return data.collectionValue( "Contracts" );
  }
  @Override
  public void setContracts( java.util.Collection value ) {
    data.setValue( "Contracts", value );
  }
  @Override
  public boolean getNull_Contracts() {
    return data.getNull( "Contracts" );
  }
  @Override
  public void setNull_Contracts() {
    data.setNull( "Contracts" );
  }
  @Override
  public java.util.Collection getLink() {
    return data.collectionValue( "Link" );
  }
  @Override
  public void setLink( java.util.Collection value ) {
    data.setValue( "Link", value );
  }
  @Override
  public boolean getNull_Link() {
    return data.getNull( "Link" );
  }
  @Override
  public void setNull_Link() {
    data.setNull( "Link" );
  }
  /**
   * Note is a free string entry; it has no link to the Note key of any other entity type.
   */
  @Override
  public String getNote() {
    return data.stringValue( "Note" );
  }
  @Override
  public void setNote( java.lang.String value ) {
    data.setValue( "Note", value );
  }
  @Override
  public boolean getNull_Note() {
    return data.getNull( "Note" );
  }
  @Override
  public void setNull_Note() {
    data.setNull( "Note" );
  }
  @Override
  public String getPop3Username() {
    return data.stringValue( "Pop3Username" );
  }
  @Override
  public void setPop3Username( java.lang.String value ) {
    data.setValue( "Pop3Username", value );
  }
  @Override
  public boolean getNull_Pop3Username() {
    return data.getNull( "Pop3Username" );
  }
  @Override
  public void setNull_Pop3Username() {
    data.setNull( "Pop3Username" );
  }
  @Override
  public String getPop3Password() {
    return data.stringValue( "Pop3Password" );
  }
  @Override
  public void setPop3Password( java.lang.String value ) {
    data.setValue( "Pop3Password", value );
  }
  @Override
  public boolean getNull_Pop3Password() {
    return data.getNull( "Pop3Password" );
  }
  @Override
  public void setNull_Pop3Password() {
    data.setNull( "Pop3Password" );
  }
  /**
   * Second boolean property after Active, with the same rule: getNull_ImportUseDefault is what
   * separates an unset entry from false.
   */
  @Override
  public boolean getImportUseDefault() {
    return data.booleanValue( "ImportUseDefault" );
  }
  @Override
  public void setImportUseDefault( boolean value ) {
    data.setValue( "ImportUseDefault", value );
  }
  @Override
  public boolean getNull_ImportUseDefault() {
    return data.getNull( "ImportUseDefault" );
  }
  @Override
  public void setNull_ImportUseDefault() {
    data.setNull( "ImportUseDefault" );
  }
  /**
   * Pop3Server and Pop3Port are separate entries. This class neither combines them nor checks the
   * port range, so any int given to setPop3Port reaches the store.
   */
  @Override
  public String getPop3Server() {
    return data.stringValue( "Pop3Server" );
  }
  @Override
  public void setPop3Server( java.lang.String value ) {
    data.setValue( "Pop3Server", value );
  }
  @Override
  public boolean getNull_Pop3Server() {
    return data.getNull( "Pop3Server" );
  }
  @Override
  public void setNull_Pop3Server() {
    data.setNull( "Pop3Server" );
  }
  /**
   * First int property. intValue returns a primitive, so an unset port can be told apart only
   * through getNull_Pop3Port. OnReceiption and ImportSizeLimit below follow the same rule.
   */
  @Override
  public int getPop3Port() {
    return data.intValue( "Pop3Port" );
  }
  @Override
  public void setPop3Port( int value ) {
    data.setValue( "Pop3Port", value );
  }
  @Override
  public boolean getNull_Pop3Port() {
    return data.getNull( "Pop3Port" );
  }
  @Override
  public void setNull_Pop3Port() {
    data.setNull( "Pop3Port" );
  }
  @Override
  public int getOnReceiption() {
    return data.intValue( "OnReceiption" );
  }
  @Override
  public void setOnReceiption( int value ) {
    data.setValue( "OnReceiption", value );
  }
  @Override
  public boolean getNull_OnReceiption() {
    return data.getNull( "OnReceiption" );
  }
  @Override
  public void setNull_OnReceiption() {
    data.setNull( "OnReceiption" );
  }
  /**
   * No bound is applied here; zero, negative or very large limits are stored exactly as passed.
   */
  @Override
  public int getImportSizeLimit() {
    return data.intValue( "ImportSizeLimit" );
  }
  @Override
  public void setImportSizeLimit( int value ) {
    data.setValue( "ImportSizeLimit", value );
  }
  @Override
  public boolean getNull_ImportSizeLimit() {
    return data.getNull( "ImportSizeLimit" );
  }
  @Override
  public void setNull_ImportSizeLimit() {
    data.setNull( "ImportSizeLimit" );
  }
  /**
   * The id is the Employee entry itself, so getId returns whatever getEmployee returns. An
   * employee built with the one-argument constructor has an id only once setEmployee or setId has
   * written that entry.
   */
  public String getId() {
    return getEmployee();
  }
  /**
   * Writes through setEmployee, so changing the id and changing the Employee property are one and
   * the same operation, with no second copy to keep in step.
   */
  public void setId( String id ) {
    setEmployee( id );
  }
}
