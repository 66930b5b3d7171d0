/*
 * Holds employee property values in memory, apart from any datastore, behind the Employee
 * interface. Each property lives in one SnapshotValue field that is read or written directly only
 * by its own getter, setter, getNull_ and setNull_ methods and by has(). Setters swap in a new
 * wrapper and setNull_ methods drop it. The copy constructor fills every field from another
 * Employee's getters, while the no-argument constructor leaves them all empty. has() reports by
 * property name whether a wrapper is present, getId and setId route to the employee property, and
 * the remaining methods return fixed values or do nothing without reading any field.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.UpdateHints;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.base.AbstractSnapshotEntity;
import com.infodesire.v20.entity.base.SnapshotValue;
import com.infodesire.v20.gui.View;

import de.norvovex.pmkernel2.entities.Employee;

/**
 * Detached copy of an Employee. Every property is held in its own SnapshotValue, and a property
 * counts as unset when either the field is null or its wrapper reports isNull(). Reads of unset
 * properties fall back to a DEFAULT_ constant for object types, and to 0, 0.0 or false for
 * primitive types.
 */
public class EmployeeSnapshot extends AbstractSnapshotEntity implements Employee
{



	/**
	 * One wrapper per property. A null field means the property was never set or was cleared by
	 * its setNull_ method. Setters always replace the wrapper and never mutate it, so a wrapper
	 * handed out earlier keeps its old value.
	 */
	private SnapshotValue employee;
	/**
	 * The fields are declared in the same order as the copy constructor's setter calls and the
	 * has() tests, so a property can be checked line by line across all three places.
	 */
	private SnapshotValue personalNumber;
	/**
	 * Only setActive(boolean) assigns a non-null wrapper here, so a present wrapper was built from
	 * a primitive boolean. A null field comes from construction or from setNull_Active().
	 */
	private SnapshotValue active;
	private SnapshotValue usergroup;
	private SnapshotValue unit;
	private SnapshotValue login;
	private SnapshotValue status;
	private SnapshotValue filiale;
	private SnapshotValue gender;
	private SnapshotValue title;
	private SnapshotValue name;
	private SnapshotValue firstName;
	private SnapshotValue language;
	private SnapshotValue skills;
	private SnapshotValue address;
	private SnapshotValue postalCode;
	private SnapshotValue city;
	private SnapshotValue country;
	private SnapshotValue workPhone;
	private SnapshotValue homePhone;
	private SnapshotValue handy;
	private SnapshotValue email;
	private SnapshotValue department;
	private SnapshotValue function;
	private SnapshotValue costCenter;
	/**
	 * This is the first of thirteen double-valued wrappers. The others are internalPrice,
	 * externalPrice and maxCapability through payedOffTime, each read back with doubleValue() and
	 * falling back to 0.0.
	 */
	private SnapshotValue salary;
	private SnapshotValue internalPrice;
	private SnapshotValue externalPrice;
	/**
	 * This is one of nine date-valued wrappers, together with dateHired, the five dateEntry fields
	 * and the two trackingRestriction fields. Each is read through dateValue() and falls back to
	 * its own DEFAULT_ constant.
	 */
	private SnapshotValue birthdate;
	private SnapshotValue dateHired;
	private SnapshotValue maxCapability;
	private SnapshotValue workTime;
	private SnapshotValue overtime;
	private SnapshotValue overtimeTopical;
	private SnapshotValue holiday;
	private SnapshotValue holidayTopical;
	private SnapshotValue flexibleTime;
	private SnapshotValue specialTime;
	private SnapshotValue timeStorage;
	private SnapshotValue payedOffTime;
	private SnapshotValue dateEntry;
	private SnapshotValue dateEntryOvertime;
	private SnapshotValue dateEntryHoliday;
	private SnapshotValue dateEntryFlexibleTime;
	private SnapshotValue dateEntrySpecialTime;
	private SnapshotValue trackingRestriction;
	private SnapshotValue trackingRestrictionPrev;
	private SnapshotValue bank;
	private SnapshotValue contracts;
	private SnapshotValue link;
	private SnapshotValue note;
	private SnapshotValue pop3Username;
	private SnapshotValue pop3Password;
	private SnapshotValue importUseDefault;
	private SnapshotValue pop3Server;
	/**
	 * One of three int wrappers, with onReceiption and importSizeLimit, each read with intValue().
	 */
	private SnapshotValue pop3Port;
	private SnapshotValue onReceiption;
	private SnapshotValue importSizeLimit;

	

	/**
	 * All wrappers start null, so every getNull_ method returns true and every getter returns its
	 * fallback until a setter runs.
	 */
	public EmployeeSnapshot() {
	}



	/**
	 * Copies each property through the original's getters, not its getNull_ methods. Afterwards
	 * every field holds a fresh wrapper, even for properties the original had unset. The snapshot
	 * then stores the original's fallback value, such as 0.0, false or the DEFAULT_ constant, and
	 * cannot tell it apart from an explicitly stored value. The setters are independent of each
	 * other, so their order carries no meaning. A null original fails with a NullPointerException
	 * on the first call, before any field is written.
	 */
	public EmployeeSnapshot(Employee original) {
		// Example: an original whose employee property is unset hands over DEFAULT_Employee.
		// Afterwards has("employee") is true, and getNull_Employee() depends only on whether the
		// wrapper built from that constant reports isNull().
		setEmployee(original.getEmployee());
		setPersonalNumber(original.getPersonalNumber());
		// getActive() on the original yields false when unset, so an unset flag becomes a stored
		// false here.
		setActive(original.getActive());
		setUsergroup(original.getUsergroup());
		setUnit(original.getUnit());
		setLogin(original.getLogin());
		setStatus(original.getStatus());
		setFiliale(original.getFiliale());
		setGender(original.getGender());
		setTitle(original.getTitle());
		setName(original.getName());
		setFirstName(original.getFirstName());
		setLanguage(original.getLanguage());
		setSkills(original.getSkills());
		setAddress(original.getAddress());
		setPostalCode(original.getPostalCode());
		setCity(original.getCity());
		setCountry(original.getCountry());
		setWorkPhone(original.getWorkPhone());
		setHomePhone(original.getHomePhone());
		setHandy(original.getHandy());
		setEmail(original.getEmail());
		setDepartment(original.getDepartment());
		setFunction(original.getFunction());
		setCostCenter(original.getCostCenter());
		// An unset salary on the original arrives as 0.0 and is stored as a real zero. The same
		// holds for every double and int property copied below.
		setSalary(original.getSalary());
		setInternalPrice(original.getInternalPrice());
		setExternalPrice(original.getExternalPrice());
		// Unset dates on the original arrive as their DEFAULT_ constants, so has("birthdate")
		// becomes true here however the original held it.
		setBirthdate(original.getBirthdate());
		setDateHired(original.getDateHired());
		setMaxCapability(original.getMaxCapability());
		setWorkTime(original.getWorkTime());
		setOvertime(original.getOvertime());
		setOvertimeTopical(original.getOvertimeTopical());
		setHoliday(original.getHoliday());
		setHolidayTopical(original.getHolidayTopical());
		setFlexibleTime(original.getFlexibleTime());
		setSpecialTime(original.getSpecialTime());
		setTimeStorage(original.getTimeStorage());
		setPayedOffTime(original.getPayedOffTime());
		setDateEntry(original.getDateEntry());
		setDateEntryOvertime(original.getDateEntryOvertime());
		setDateEntryHoliday(original.getDateEntryHoliday());
		setDateEntryFlexibleTime(original.getDateEntryFlexibleTime());
		setDateEntrySpecialTime(original.getDateEntrySpecialTime());
		setTrackingRestriction(original.getTrackingRestriction());
		setTrackingRestrictionPrev(original.getTrackingRestrictionPrev());
		// The snapshot wraps whatever collection the original's getter returns, including that
		// original's DEFAULT_ fallback when the property is unset there.
		setBank(original.getBank());
		setContracts(original.getContracts());
		setLink(original.getLink());
		setNote(original.getNote());
		setPop3Username(original.getPop3Username());
		setPop3Password(original.getPop3Password());
		setImportUseDefault(original.getImportUseDefault());
		setPop3Server(original.getPop3Server());
		setPop3Port(original.getPop3Port());
		setOnReceiption(original.getOnReceiption());
		// Last property copied. A property added to the fields must also be added here, or copies
		// will leave it unset.
		setImportSizeLimit(original.getImportSizeLimit());
	}

	

	/**
	 * Unset (null field or null wrapper) yields DEFAULT_Employee, which is not declared in this
	 * class. Check getNull_Employee() to tell a stored value from the fallback.
	 */
	public String getEmployee() {
		// getNull_Employee() covers both the missing field and the null-valued wrapper, so
		// stringValue() below only runs on a wrapper that holds a value.
		if (getNull_Employee()) return DEFAULT_Employee;
		return employee.stringValue();
	}



	/**
	 * Wraps the value in a new SnapshotValue. Passing null still leaves a non-null field, so
	 * unset-ness then depends on what the wrapper's isNull() reports.
	 */
	public void setEmployee(String value) {
		// Example: after setEmployee(null), has("employee") is true because the field is non-null.
		// getEmployee() still returns DEFAULT_Employee if the new wrapper's isNull() reports true.
		employee = new SnapshotValue(value);
	}



	/**
	 * True in two cases: the field was never assigned or was cleared, or it holds a wrapper that
	 * itself reports null. Every getNull_ method below follows this same two-part test.
	 */
	public boolean getNull_Employee() {
		return employee==null || employee.isNull();
	}



	/**
	 * Clears by dropping the wrapper rather than storing a null-valued one. Afterwards the getter
	 * returns its fallback and getNull_Employee() returns true.
	 */
	public void setNull_Employee() {
		// After this, has("employee") returns false as well, since has() tests only whether the
		// field is non-null.
		employee = null;
	}

	

	public String getPersonalNumber() {
		if (getNull_PersonalNumber()) return DEFAULT_PersonalNumber;
		return personalNumber.stringValue();
	}



	public void setPersonalNumber(String value) {
		personalNumber = new SnapshotValue(value);
	}



	public boolean getNull_PersonalNumber() {
		return personalNumber==null || personalNumber.isNull();
	}



	public void setNull_PersonalNumber() {
		personalNumber = null;
	}

	

	/**
	 * An unset flag reads as false, the same as a stored false. Only getNull_Active()
	 * distinguishes the two.
	 */
	public boolean getActive() {
		// The getNull_Active() test must come first, because booleanValue() would otherwise be
		// called on a null field when the flag was never set.
		if (getNull_Active()) return false;
		return active.booleanValue();
	}



	/**
	 * Primitive setter, so it cannot express "unset". Use setNull_Active() for that.
	 */
	public void setActive(boolean value) {
		active = new SnapshotValue(value);
	}



	public boolean getNull_Active() {
		return active==null || active.isNull();
	}



	public void setNull_Active() {
		// After this, getNull_Active() is true, has("active") is false and getActive() returns
		// false. setActive(false) instead leaves a wrapper in place, so has("active") stays true.
		active = null;
	}

	

	public String getUsergroup() {
		if (getNull_Usergroup()) return DEFAULT_Usergroup;
		return usergroup.stringValue();
	}



	public void setUsergroup(String value) {
		usergroup = new SnapshotValue(value);
	}



	public boolean getNull_Usergroup() {
		return usergroup==null || usergroup.isNull();
	}



	public void setNull_Usergroup() {
		usergroup = null;
	}

	

	/**
	 * Returns the wrapper's collection when set, otherwise DEFAULT_Unit. The same pattern applies
	 * to skills, bank, contracts and link.
	 */
	public java.util.Collection getUnit() {
		if (getNull_Unit()) return DEFAULT_Unit;
		return unit.collectionValue();
	}



	/**
	 * A null collection still produces a non-null wrapper. getNull_Unit() then relies on the
	 * wrapper's isNull().
	 */
	public void setUnit(java.util.Collection value) {
		unit = new SnapshotValue(value);
	}



	public boolean getNull_Unit() {
		return unit==null || unit.isNull();
	}



	public void setNull_Unit() {
		unit = null;
	}

	

	public String getLogin() {
		if (getNull_Login()) return DEFAULT_Login;
		return login.stringValue();
	}



	public void setLogin(String value) {
		login = new SnapshotValue(value);
	}



	public boolean getNull_Login() {
		return login==null || login.isNull();
	}



	public void setNull_Login() {
		login = null;
	}

	

	public String getStatus() {
		if (getNull_Status()) return DEFAULT_Status;
		return status.stringValue();
	}



	public void setStatus(String value) {
		status = new SnapshotValue(value);
	}



	public boolean getNull_Status() {
		return status==null || status.isNull();
	}



	public void setNull_Status() {
		status = null;
	}

	

	public String getFiliale() {
		if (getNull_Filiale()) return DEFAULT_Filiale;
		return filiale.stringValue();
	}



	public void setFiliale(String value) {
		filiale = new SnapshotValue(value);
	}



	public boolean getNull_Filiale() {
		return filiale==null || filiale.isNull();
	}



	public void setNull_Filiale() {
		filiale = null;
	}

	

	public String getGender() {
		if (getNull_Gender()) return DEFAULT_Gender;
		return gender.stringValue();
	}



	public void setGender(String value) {
		gender = new SnapshotValue(value);
	}



	public boolean getNull_Gender() {
		return gender==null || gender.isNull();
	}



	public void setNull_Gender() {
		gender = null;
	}

	

	public String getTitle() {
		if (getNull_Title()) return DEFAULT_Title;
		return title.stringValue();
	}



	public void setTitle(String value) {
		title = new SnapshotValue(value);
	}



	public boolean getNull_Title() {
		return title==null || title.isNull();
	}



	public void setNull_Title() {
		title = null;
	}

	

	public String getName() {
		if (getNull_Name()) return DEFAULT_Name;
		return name.stringValue();
	}



	public void setName(String value) {
		name = new SnapshotValue(value);
	}



	public boolean getNull_Name() {
		return name==null || name.isNull();
	}



	public void setNull_Name() {
		name = null;
	}

	

	public String getFirstName() {
		if (getNull_FirstName()) return DEFAULT_FirstName;
		return firstName.stringValue();
	}



	public void setFirstName(String value) {
		firstName = new SnapshotValue(value);
	}



	public boolean getNull_FirstName() {
		return firstName==null || firstName.isNull();
	}



	public void setNull_FirstName() {
		firstName = null;
	}

	

	public String getLanguage() {
		if (getNull_Language()) return DEFAULT_Language;
		return language.stringValue();
	}



	public void setLanguage(String value) {
		language = new SnapshotValue(value);
	}



	public boolean getNull_Language() {
		return language==null || language.isNull();
	}



	public void setNull_Language() {
		language = null;
	}

	

	public java.util.Collection getSkills() {
		if (getNull_Skills()) return DEFAULT_Skills;
		return skills.collectionValue();
	}



	public void setSkills(java.util.Collection value) {
		skills = new SnapshotValue(value);
	}



	public boolean getNull_Skills() {
		return skills==null || skills.isNull();
	}



	public void setNull_Skills() {
		skills = null;
	}

	

	public String getAddress() {
		if (getNull_Address()) return DEFAULT_Address;
		return address.stringValue();
	}



	public void setAddress(String value) {
		address = new SnapshotValue(value);
	}



	public boolean getNull_Address() {
		return address==null || address.isNull();
	}



	public void setNull_Address() {
		address = null;
	}

	

	public String getPostalCode() {
		if (getNull_PostalCode()) return DEFAULT_PostalCode;
		return postalCode.stringValue();
	}



	public void setPostalCode(String value) {
		postalCode = new SnapshotValue(value);
	}



	public boolean getNull_PostalCode() {
		return postalCode==null || postalCode.isNull();
	}



	public void setNull_PostalCode() {
		postalCode = null;
	}

	

	public String getCity() {
		if (getNull_City()) return DEFAULT_City;
		return city.stringValue();
	}



	public void setCity(String value) {
		city = new SnapshotValue(value);
	}



	public boolean getNull_City() {
		return city==null || city.isNull();
	}



	public void setNull_City() {
		city = null;
	}

	

	public String getCountry() {
		if (getNull_Country()) return DEFAULT_Country;
		return country.stringValue();
	}



	public void setCountry(String value) {
		country = new SnapshotValue(value);
	}



	public boolean getNull_Country() {
		return country==null || country.isNull();
	}



	public void setNull_Country() {
		country = null;
	}

	

	public String getWorkPhone() {
		if (getNull_WorkPhone()) return DEFAULT_WorkPhone;
		return workPhone.stringValue();
	}



	public void setWorkPhone(String value) {
		workPhone = new SnapshotValue(value);
	}



	public boolean getNull_WorkPhone() {
		return workPhone==null || workPhone.isNull();
	}



	public void setNull_WorkPhone() {
		workPhone = null;
	}

	

	public String getHomePhone() {
		if (getNull_HomePhone()) return DEFAULT_HomePhone;
		return homePhone.stringValue();
	}



	public void setHomePhone(String value) {
		homePhone = new SnapshotValue(value);
	}



	public boolean getNull_HomePhone() {
		return homePhone==null || homePhone.isNull();
	}



	public void setNull_HomePhone() {
		homePhone = null;
	}

	

	public String getHandy() {
		if (getNull_Handy()) return DEFAULT_Handy;
		return handy.stringValue();
	}



	public void setHandy(String value) {
		handy = new SnapshotValue(value);
	}



	public boolean getNull_Handy() {
		return handy==null || handy.isNull();
	}



	public void setNull_Handy() {
		handy = null;
	}

	

	public String getEmail() {
		if (getNull_Email()) return DEFAULT_Email;
		return email.stringValue();
	}



	public void setEmail(String value) {
		email = new SnapshotValue(value);
	}



	public boolean getNull_Email() {
		return email==null || email.isNull();
	}



	public void setNull_Email() {
		email = null;
	}

	

	public String getDepartment() {
		if (getNull_Department()) return DEFAULT_Department;
		return department.stringValue();
	}



	public void setDepartment(String value) {
		department = new SnapshotValue(value);
	}



	public boolean getNull_Department() {
		return department==null || department.isNull();
	}



	public void setNull_Department() {
		department = null;
	}

	

	public String getFunction() {
		if (getNull_Function()) return DEFAULT_Function;
		return function.stringValue();
	}



	public void setFunction(String value) {
		function = new SnapshotValue(value);
	}



	public boolean getNull_Function() {
		return function==null || function.isNull();
	}



	public void setNull_Function() {
		function = null;
	}

	

	public String getCostCenter() {
		if (getNull_CostCenter()) return DEFAULT_CostCenter;
		return costCenter.stringValue();
	}



	public void setCostCenter(String value) {
		costCenter = new SnapshotValue(value);
	}



	public boolean getNull_CostCenter() {
		return costCenter==null || costCenter.isNull();
	}



	public void setNull_CostCenter() {
		costCenter = null;
	}

	

	/**
	 * An unset salary reads as 0.0, indistinguishable from a stored zero. Callers that must tell
	 * them apart should check getNull_Salary(). The same applies to every double getter below.
	 */
	public double getSalary() {
		// The fallback is a literal 0.0 rather than a DEFAULT_ constant, unlike the String, Date
		// and Collection getters.
		if (getNull_Salary()) return 0.0;
		return salary.doubleValue();
	}



	public void setSalary(double value) {
		// Example: setSalary(0.0) makes has("salary") true. A later setNull_Salary() makes
		// has("salary") false and getNull_Salary() true, while getSalary() returns 0.0.
		salary = new SnapshotValue(value);
	}



	public boolean getNull_Salary() {
		return salary==null || salary.isNull();
	}



	public void setNull_Salary() {
		salary = null;
	}

	

	public double getInternalPrice() {
		if (getNull_InternalPrice()) return 0.0;
		return internalPrice.doubleValue();
	}



	public void setInternalPrice(double value) {
		internalPrice = new SnapshotValue(value);
	}



	public boolean getNull_InternalPrice() {
		return internalPrice==null || internalPrice.isNull();
	}



	public void setNull_InternalPrice() {
		internalPrice = null;
	}

	

	public double getExternalPrice() {
		if (getNull_ExternalPrice()) return 0.0;
		return externalPrice.doubleValue();
	}



	public void setExternalPrice(double value) {
		externalPrice = new SnapshotValue(value);
	}



	public boolean getNull_ExternalPrice() {
		return externalPrice==null || externalPrice.isNull();
	}



	public void setNull_ExternalPrice() {
		externalPrice = null;
	}

	

	/**
	 * Unset dates fall back to DEFAULT_Birthdate rather than null, so callers should not test the
	 * result against null to detect absence.
	 */
	public java.util.Date getBirthdate() {
		if (getNull_Birthdate()) return DEFAULT_Birthdate;
		return birthdate.dateValue();
	}



	public void setBirthdate(java.util.Date value) {
		birthdate = new SnapshotValue(value);
	}



	public boolean getNull_Birthdate() {
		return birthdate==null || birthdate.isNull();
	}



	public void setNull_Birthdate() {
		birthdate = null;
	}

	

	public java.util.Date getDateHired() {
		if (getNull_DateHired()) return DEFAULT_DateHired;
		return dateHired.dateValue();
	}



	public void setDateHired(java.util.Date value) {
		dateHired = new SnapshotValue(value);
	}



	public boolean getNull_DateHired() {
		return dateHired==null || dateHired.isNull();
	}



	public void setNull_DateHired() {
		dateHired = null;
	}

	

	/**
	 * Unset reads as 0.0, the same fallback used by all double properties from salary through
	 * payedOffTime.
	 */
	public double getMaxCapability() {
		if (getNull_MaxCapability()) return 0.0;
		return maxCapability.doubleValue();
	}



	public void setMaxCapability(double value) {
		maxCapability = new SnapshotValue(value);
	}



	public boolean getNull_MaxCapability() {
		return maxCapability==null || maxCapability.isNull();
	}



	public void setNull_MaxCapability() {
		maxCapability = null;
	}

	

	public double getWorkTime() {
		if (getNull_WorkTime()) return 0.0;
		return workTime.doubleValue();
	}



	public void setWorkTime(double value) {
		workTime = new SnapshotValue(value);
	}



	public boolean getNull_WorkTime() {
		return workTime==null || workTime.isNull();
	}



	public void setNull_WorkTime() {
		workTime = null;
	}

	

	public double getOvertime() {
		if (getNull_Overtime()) return 0.0;
		return overtime.doubleValue();
	}



	public void setOvertime(double value) {
		overtime = new SnapshotValue(value);
	}



	public boolean getNull_Overtime() {
		return overtime==null || overtime.isNull();
	}



	public void setNull_Overtime() {
		overtime = null;
	}

	

	public double getOvertimeTopical() {
		if (getNull_OvertimeTopical()) return 0.0;
		return overtimeTopical.doubleValue();
	}



	public void setOvertimeTopical(double value) {
		overtimeTopical = new SnapshotValue(value);
	}



	public boolean getNull_OvertimeTopical() {
		return overtimeTopical==null || overtimeTopical.isNull();
	}



	public void setNull_OvertimeTopical() {
		overtimeTopical = null;
	}

	

	public double getHoliday() {
		if (getNull_Holiday()) return 0.0;
		return holiday.doubleValue();
	}



	public void setHoliday(double value) {
		holiday = new SnapshotValue(value);
	}



	public boolean getNull_Holiday() {
		return holiday==null || holiday.isNull();
	}



	public void setNull_Holiday() {
		holiday = null;
	}

	

	public double getHolidayTopical() {
		if (getNull_HolidayTopical()) return 0.0;
		return holidayTopical.doubleValue();
	}



	public void setHolidayTopical(double value) {
		holidayTopical = new SnapshotValue(value);
	}



	public boolean getNull_HolidayTopical() {
		return holidayTopical==null || holidayTopical.isNull();
	}



	public void setNull_HolidayTopical() {
		holidayTopical = null;
	}

	

	public double getFlexibleTime() {
		if (getNull_FlexibleTime()) return 0.0;
		return flexibleTime.doubleValue();
	}



	public void setFlexibleTime(double value) {
		flexibleTime = new SnapshotValue(value);
	}



	public boolean getNull_FlexibleTime() {
		return flexibleTime==null || flexibleTime.isNull();
	}



	public void setNull_FlexibleTime() {
		flexibleTime = null;
	}

	

	public double getSpecialTime() {
		if (getNull_SpecialTime()) return 0.0;
		return specialTime.doubleValue();
	}



	public void setSpecialTime(double value) {
		specialTime = new SnapshotValue(value);
	}



	public boolean getNull_SpecialTime() {
		return specialTime==null || specialTime.isNull();
	}



	public void setNull_SpecialTime() {
		specialTime = null;
	}

	

	public double getTimeStorage() {
		if (getNull_TimeStorage()) return 0.0;
		return timeStorage.doubleValue();
	}



	public void setTimeStorage(double value) {
		timeStorage = new SnapshotValue(value);
	}



	public boolean getNull_TimeStorage() {
		return timeStorage==null || timeStorage.isNull();
	}



	public void setNull_TimeStorage() {
		timeStorage = null;
	}

	

	public double getPayedOffTime() {
		if (getNull_PayedOffTime()) return 0.0;
		return payedOffTime.doubleValue();
	}



	public void setPayedOffTime(double value) {
		payedOffTime = new SnapshotValue(value);
	}



	public boolean getNull_PayedOffTime() {
		return payedOffTime==null || payedOffTime.isNull();
	}



	public void setNull_PayedOffTime() {
		payedOffTime = null;
	}

	

	/**
	 * Date fallback pattern, shared by the dateEntry and trackingRestriction getters below.
	 */
	public java.util.Date getDateEntry() {
		if (getNull_DateEntry()) return DEFAULT_DateEntry;
		return dateEntry.dateValue();
	}



	public void setDateEntry(java.util.Date value) {
		dateEntry = new SnapshotValue(value);
	}



	public boolean getNull_DateEntry() {
		return dateEntry==null || dateEntry.isNull();
	}



	public void setNull_DateEntry() {
		dateEntry = null;
	}

	

	public java.util.Date getDateEntryOvertime() {
		if (getNull_DateEntryOvertime()) return DEFAULT_DateEntryOvertime;
		return dateEntryOvertime.dateValue();
	}



	public void setDateEntryOvertime(java.util.Date value) {
		dateEntryOvertime = new SnapshotValue(value);
	}



	public boolean getNull_DateEntryOvertime() {
		return dateEntryOvertime==null || dateEntryOvertime.isNull();
	}



	public void setNull_DateEntryOvertime() {
		dateEntryOvertime = null;
	}

	

	public java.util.Date getDateEntryHoliday() {
		if (getNull_DateEntryHoliday()) return DEFAULT_DateEntryHoliday;
		return dateEntryHoliday.dateValue();
	}



	public void setDateEntryHoliday(java.util.Date value) {
		dateEntryHoliday = new SnapshotValue(value);
	}



	public boolean getNull_DateEntryHoliday() {
		return dateEntryHoliday==null || dateEntryHoliday.isNull();
	}



	public void setNull_DateEntryHoliday() {
		dateEntryHoliday = null;
	}

	

	public java.util.Date getDateEntryFlexibleTime() {
		if (getNull_DateEntryFlexibleTime()) return DEFAULT_DateEntryFlexibleTime;
		return dateEntryFlexibleTime.dateValue();
	}



	public void setDateEntryFlexibleTime(java.util.Date value) {
		dateEntryFlexibleTime = new SnapshotValue(value);
	}



	public boolean getNull_DateEntryFlexibleTime() {
		return dateEntryFlexibleTime==null || dateEntryFlexibleTime.isNull();
	}



	public void setNull_DateEntryFlexibleTime() {
		dateEntryFlexibleTime = null;
	}

	

	public java.util.Date getDateEntrySpecialTime() {
		if (getNull_DateEntrySpecialTime()) return DEFAULT_DateEntrySpecialTime;
		return dateEntrySpecialTime.dateValue();
	}



	public void setDateEntrySpecialTime(java.util.Date value) {
		dateEntrySpecialTime = new SnapshotValue(value);
	}



	public boolean getNull_DateEntrySpecialTime() {
		return dateEntrySpecialTime==null || dateEntrySpecialTime.isNull();
	}



	public void setNull_DateEntrySpecialTime() {
		dateEntrySpecialTime = null;
	}

	

	public java.util.Date getTrackingRestriction() {
		if (getNull_TrackingRestriction()) return DEFAULT_TrackingRestriction;
		return trackingRestriction.dateValue();
	}



	public void setTrackingRestriction(java.util.Date value) {
		trackingRestriction = new SnapshotValue(value);
	}



	public boolean getNull_TrackingRestriction() {
		return trackingRestriction==null || trackingRestriction.isNull();
	}



	public void setNull_TrackingRestriction() {
		trackingRestriction = null;
	}

	

	public java.util.Date getTrackingRestrictionPrev() {
		if (getNull_TrackingRestrictionPrev()) return DEFAULT_TrackingRestrictionPrev;
		return trackingRestrictionPrev.dateValue();
	}



	public void setTrackingRestrictionPrev(java.util.Date value) {
		trackingRestrictionPrev = new SnapshotValue(value);
	}



	public boolean getNull_TrackingRestrictionPrev() {
		return trackingRestrictionPrev==null || trackingRestrictionPrev.isNull();
	}



	public void setNull_TrackingRestrictionPrev() {
		trackingRestrictionPrev = null;
	}

	

	public java.util.Collection getBank() {
		if (getNull_Bank()) return DEFAULT_Bank;
		return bank.collectionValue();
	}



	public void setBank(java.util.Collection value) {
		bank = new SnapshotValue(value);
	}



	public boolean getNull_Bank() {
		return bank==null || bank.isNull();
	}



	public void setNull_Bank() {
		bank = null;
	}

	

	public java.util.Collection getContracts() {
		if (getNull_Contracts()) return DEFAULT_Contracts;
		return contracts.collectionValue();
	}



	public void setContracts(java.util.Collection value) {
		contracts = new SnapshotValue(value);
	}



	public boolean getNull_Contracts() {
		return contracts==null || contracts.isNull();
	}



	public void setNull_Contracts() {
		contracts = null;
	}

	

	public java.util.Collection getLink() {
		if (getNull_Link()) return DEFAULT_Link;
		return link.collectionValue();
	}



	public void setLink(java.util.Collection value) {
		link = new SnapshotValue(value);
	}



	public boolean getNull_Link() {
		return link==null || link.isNull();
	}



	public void setNull_Link() {
		link = null;
	}

	

	public String getNote() {
		if (getNull_Note()) return DEFAULT_Note;
		return note.stringValue();
	}



	public void setNote(String value) {
		note = new SnapshotValue(value);
	}



	public boolean getNull_Note() {
		return note==null || note.isNull();
	}



	public void setNull_Note() {
		note = null;
	}

	

	public String getPop3Username() {
		if (getNull_Pop3Username()) return DEFAULT_Pop3Username;
		return pop3Username.stringValue();
	}



	public void setPop3Username(String value) {
		pop3Username = new SnapshotValue(value);
	}



	public boolean getNull_Pop3Username() {
		return pop3Username==null || pop3Username.isNull();
	}



	public void setNull_Pop3Username() {
		pop3Username = null;
	}

	

	public String getPop3Password() {
		if (getNull_Pop3Password()) return DEFAULT_Pop3Password;
		return pop3Password.stringValue();
	}



	public void setPop3Password(String value) {
		pop3Password = new SnapshotValue(value);
	}



	public boolean getNull_Pop3Password() {
		return pop3Password==null || pop3Password.isNull();
	}



	public void setNull_Pop3Password() {
		pop3Password = null;
	}

	

	/**
	 * An unset flag reads as false, exactly like getActive().
	 */
	public boolean getImportUseDefault() {
		if (getNull_ImportUseDefault()) return false;
		return importUseDefault.booleanValue();
	}



	public void setImportUseDefault(boolean value) {
		importUseDefault = new SnapshotValue(value);
	}



	public boolean getNull_ImportUseDefault() {
		return importUseDefault==null || importUseDefault.isNull();
	}



	public void setNull_ImportUseDefault() {
		importUseDefault = null;
	}

	

	public String getPop3Server() {
		if (getNull_Pop3Server()) return DEFAULT_Pop3Server;
		return pop3Server.stringValue();
	}



	public void setPop3Server(String value) {
		pop3Server = new SnapshotValue(value);
	}



	public boolean getNull_Pop3Server() {
		return pop3Server==null || pop3Server.isNull();
	}



	public void setNull_Pop3Server() {
		pop3Server = null;
	}

	

	/**
	 * An unset port reads as 0, not as any protocol default. Check getNull_Pop3Port() to tell a
	 * stored 0 from unset.
	 */
	public int getPop3Port() {
		if (getNull_Pop3Port()) return 0;
		return pop3Port.intValue();
	}



	public void setPop3Port(int value) {
		// Stores the int as given, with no range rule applied by the snapshot.
		pop3Port = new SnapshotValue(value);
	}



	public boolean getNull_Pop3Port() {
		return pop3Port==null || pop3Port.isNull();
	}



	public void setNull_Pop3Port() {
		pop3Port = null;
	}

	

	/**
	 * Unset reads as 0, the same as a stored 0.
	 */
	public int getOnReceiption() {
		if (getNull_OnReceiption()) return 0;
		return onReceiption.intValue();
	}



	public void setOnReceiption(int value) {
		onReceiption = new SnapshotValue(value);
	}



	public boolean getNull_OnReceiption() {
		return onReceiption==null || onReceiption.isNull();
	}



	public void setNull_OnReceiption() {
		onReceiption = null;
	}

	

	/**
	 * Unset reads as 0. Only getNull_ImportSizeLimit() separates that from an explicit 0.
	 */
	public int getImportSizeLimit() {
		if (getNull_ImportSizeLimit()) return 0;
		return importSizeLimit.intValue();
	}



	public void setImportSizeLimit(int value) {
		importSizeLimit = new SnapshotValue(value);
	}



	public boolean getNull_ImportSizeLimit() {
		return importSizeLimit==null || importSizeLimit.isNull();
	}



	public void setNull_ImportSizeLimit() {
		importSizeLimit = null;
	}

	
	/**
	 * The id is the employee property itself. When it is unset, this returns DEFAULT_Employee
	 * rather than null.
	 */
	public String getId() {
		return getEmployee();
	}

	/**
	 * Writes the employee property, so setId and setEmployee overwrite each other.
	 */
	public void setId(String value) {
		// setId(null) still leaves a non-null wrapper, so has("employee") turns true even though
		// getId() may then return DEFAULT_Employee.
		setEmployee(value);
	}
	
	/**
	 * Reports whether a property's wrapper field is present, matched by exact, case-sensitive name
	 * in the field's own spelling. Presence is not the same as getNull_: a wrapper built from null
	 * counts as present here. Example: setName(null) makes has("name") true, while getNull_Name()
	 * follows the wrapper's isNull(). setNull_Name() makes has("name") false and getNull_Name()
	 * true.
	 */
	public boolean has(String field) {
		

		// A null field name throws NullPointerException here, because equals is called on it
		// before any test can match.
		if (field.equals("employee")) return employee!=null;
		if (field.equals("personalNumber")) return personalNumber!=null;
		if (field.equals("active")) return active!=null;
		if (field.equals("usergroup")) return usergroup!=null;
		if (field.equals("unit")) return unit!=null;
		if (field.equals("login")) return login!=null;
		if (field.equals("status")) return status!=null;
		if (field.equals("filiale")) return filiale!=null;
		if (field.equals("gender")) return gender!=null;
		if (field.equals("title")) return title!=null;
		if (field.equals("name")) return name!=null;
		if (field.equals("firstName")) return firstName!=null;
		if (field.equals("language")) return language!=null;
		if (field.equals("skills")) return skills!=null;
		if (field.equals("address")) return address!=null;
		if (field.equals("postalCode")) return postalCode!=null;
		if (field.equals("city")) return city!=null;
		if (field.equals("country")) return country!=null;
		if (field.equals("workPhone")) return workPhone!=null;
		if (field.equals("homePhone")) return homePhone!=null;
		if (field.equals("handy")) return handy!=null;
		if (field.equals("email")) return email!=null;
		if (field.equals("department")) return department!=null;
		if (field.equals("function")) return function!=null;
		if (field.equals("costCenter")) return costCenter!=null;
		// Each test returns on its first match, so a name is compared with up to 58 literals in
		// order. The order does not change the answer, because the names are distinct.
		if (field.equals("salary")) return salary!=null;
		if (field.equals("internalPrice")) return internalPrice!=null;
		if (field.equals("externalPrice")) return externalPrice!=null;
		if (field.equals("birthdate")) return birthdate!=null;
		if (field.equals("dateHired")) return dateHired!=null;
		if (field.equals("maxCapability")) return maxCapability!=null;
		if (field.equals("workTime")) return workTime!=null;
		if (field.equals("overtime")) return overtime!=null;
		if (field.equals("overtimeTopical")) return overtimeTopical!=null;
		if (field.equals("holiday")) return holiday!=null;
		if (field.equals("holidayTopical")) return holidayTopical!=null;
		if (field.equals("flexibleTime")) return flexibleTime!=null;
		if (field.equals("specialTime")) return specialTime!=null;
		if (field.equals("timeStorage")) return timeStorage!=null;
		if (field.equals("payedOffTime")) return payedOffTime!=null;
		if (field.equals("dateEntry")) return dateEntry!=null;
		if (field.equals("dateEntryOvertime")) return dateEntryOvertime!=null;
		if (field.equals("dateEntryHoliday")) return dateEntryHoliday!=null;
		if (field.equals("dateEntryFlexibleTime")) return dateEntryFlexibleTime!=null;
		if (field.equals("dateEntrySpecialTime")) return dateEntrySpecialTime!=null;
		if (field.equals("trackingRestriction")) return trackingRestriction!=null;
		if (field.equals("trackingRestrictionPrev")) return trackingRestrictionPrev!=null;
		if (field.equals("bank")) return bank!=null;
		if (field.equals("contracts")) return contracts!=null;
		if (field.equals("link")) return link!=null;
		if (field.equals("note")) return note!=null;
		if (field.equals("pop3Username")) return pop3Username!=null;
		if (field.equals("pop3Password")) return pop3Password!=null;
		if (field.equals("importUseDefault")) return importUseDefault!=null;
		if (field.equals("pop3Server")) return pop3Server!=null;
		if (field.equals("pop3Port")) return pop3Port!=null;
		if (field.equals("onReceiption")) return onReceiption!=null;
		if (field.equals("importSizeLimit")) return importSizeLimit!=null;
		
		// Reached for any name that matches none of the 58 properties, such as "Name" or "id",
		// even though getId() exists.
		return false;
	}

	/**
	 * Returns null for every snapshot, so callers that ask for the entity type must handle a null
	 * result.
	 */
	public EntityType getEntityType() {
		return null;
	}

	/**
	 * Likewise null, so no realm is reported for a snapshot.
	 */
	public EntityRealm getRealm() {
		return null;
	}

	/**
	 * No validation runs and no DocumentValidity is built; the result is null whatever the
	 * property values are.
	 */
	public DocumentValidity checkValid() {
		return null;
	}

	/**
	 * Does nothing and never throws, although the signature allows ApplicationException and
	 * DatastoreException. The snapshot's values are not stored anywhere by this call.
	 */
	public void save() throws ApplicationException, DatastoreException {

	}

	/**
	 * The hints are ignored and nothing is written, the same as save().
	 */
	public void save(UpdateHints updateHints) throws ApplicationException, DatastoreException {

	}

	/**
	 * Nothing is removed and every property keeps its value, in line with getRemoveAllowed()
	 * returning false.
	 */
	public void remove() throws ApplicationException, DatastoreException {

	}

	public boolean getRemoveAllowed() {
		return false;
	}

	/**
	 * Update is reported as allowed and remove as not allowed. Both are fixed answers that ignore
	 * every property value and the access rights.
	 */
	public boolean getUpdateAllowed() {
		return true;
	}

	/**
	 * Returns null whether includeType is true or false.
	 */
	public String getCaption(boolean includeType) {
		return null;
	}

	/**
	 * Nothing is reloaded, so every property keeps the value last set through this object.
	 */
	public void reload() throws DatastoreException {

	}

	/**
	 * Declared with an Entity parameter, so it overloads rather than overrides equals(Object).
	 * Calls resolve to it only when the argument's static type is Entity or a subtype. It returns
	 * false for every argument, the snapshot itself included.
	 */
	public boolean equals(Entity entity) {
		return false;
	}

	/**
	 * Always false, which matches save() and reload() storing and loading nothing.
	 */
	public boolean isPersistent() {
		return false;
	}

	/**
	 * Fixed true, independent of getIndividualAccessRights(), which is always null here.
	 */
	public boolean getReadAllowed() {
		return true;
	}

	/**
	 * No view is built for any application; the result is null.
	 */
	public View createView(Application application) {
		return null;
	}

	/**
	 * Always null, whatever was passed to setIndividualAccessRights().
	 */
	public IndividualAccessRights getIndividualAccessRights() {
		return null;
	}

	/**
	 * The argument is discarded, so getIndividualAccessRights() keeps returning null after this
	 * call.
	 */
	public void setIndividualAccessRights(IndividualAccessRights individualAccessRights) {

	}

	/**
	 * Always false, since setIndividualAccessRights() never changes any state.
	 */
	public boolean rightsHaveChanged() {
		return false;
	}
}
