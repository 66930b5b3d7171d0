/*
 * Holds an employee contract as a set of separate attribute holders, each a SnapshotValue, and
 * serves them through the EmployeeContract accessors. Values arrive in one of two ways: the copy
 * constructor reads every attribute from another EmployeeContract through its getters and writes
 * it through this class's setters, or the setters are called one by one after the no-arg
 * constructor. Each attribute has four methods that share one field: the getter falls back to a
 * default when its getNull_ method reports null, the setter swaps in a new holder, and setNull_
 * drops it. has(String) reports holder presence by field name, and the contract key doubles as the
 * entity id. The remaining entity methods do no work and answer with null or a fixed constant.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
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
import de.norvovex.pmkernel2.entities.EmployeeContract;

import java.util.Date;

/**
 * Arbeitsvertrag
 */
public class EmployeeContractSnapshot extends AbstractSnapshotEntity implements EmployeeContract {

    /**
     * Each field holds one contract attribute in a SnapshotValue. A null reference means the
     * attribute was never set or was cleared by its setNull_ method.
     */
    private SnapshotValue employeeContract;

    /**
     * Written only by setEmployee and read back by getEmployee through entityValue() with a cast
     * to Employee. It is the only attribute holder that stores an entity rather than a date,
     * string, number or flag.
     */
    private SnapshotValue employee;

    /**
     * Read through dateValue(). It is stored apart from contractEnd, so nothing in this class
     * keeps the begin date on or before the end date.
     */
    private SnapshotValue contractBegin;

    private SnapshotValue contractEnd;

    /**
     * This and the other double holders are read through doubleValue() and read as 0d when absent.
     * The string holders use stringValue() and fall back to their DEFAULT_ constants instead.
     */
    private SnapshotValue salary;

    private SnapshotValue internalPrice;

    private SnapshotValue externalPrice;

    private SnapshotValue yearlyVacation;

    private SnapshotValue totalVacation;

    private SnapshotValue maxFlexibleWorkingHours;

    private SnapshotValue minFlexibleWorkingHours;

    private SnapshotValue maxSpecialTime;

    private SnapshotValue minSpecialTime;

    /**
     * One holder per weekday from Monday to Sunday, each set and read on its own. No method here
     * adds them up or compares them with workTime or period.
     */
    private SnapshotValue plannedTimeMonday;

    private SnapshotValue plannedTimeTuesday;

    private SnapshotValue plannedTimeWednesday;

    private SnapshotValue plannedTimeThursday;

    private SnapshotValue plannedTimeFriday;

    private SnapshotValue plannedTimeSaturday;

    private SnapshotValue plannedTimeSunday;

    private SnapshotValue period;

    private SnapshotValue maxCapability;

    /**
     * Returned as stored. It is not derived from the seven planned weekday times, and setting
     * those leaves this holder unchanged.
     */
    private SnapshotValue workTime;

    private SnapshotValue note;

    private SnapshotValue maxFlexibleTimeGrowth;

    /**
     * The only boolean attribute. It is read through booleanValue() and falls back to false.
     */
    private SnapshotValue noUnionContract;


    /**
     * Leaves every field null, so every getNull_ method returns true and every getter returns its
     * default until a setter is called.
     */
    public EmployeeContractSnapshot() {

    }


    /**
     * Copies every attribute through the original's getters and this class's setters. For an
     * attribute unset in the original, the snapshot stores the getter's default (0d, false or the
     * DEFAULT_ constant) rather than staying null. The original's getNull_ flags are never
     * consulted, so they are not carried over.
     */
    public EmployeeContractSnapshot(EmployeeContract original) {
        // Copying the key also sets the snapshot's id, because getId and setId both go through
        // this same holder.
        setEmployeeContract(original.getEmployeeContract());
        // getEmployee is the only getter here that can throw DataNotFoundException. Catching it
        // keeps the rest of the copy going.
        try {
            // If this throws, the employee field stays null. The snapshot then reports
            // getNull_Employee() as true and returns DEFAULT_Employee.
            setEmployee(original.getEmployee());
        } catch (DataNotFoundException ex) {
            // leave unset
        }
        // Dates, doubles and the boolean are copied by value into new holders, so later setter
        // calls on the original do not change this snapshot.
        setContractBegin(original.getContractBegin());
        // Each setter writes only its own field, so the order of these calls does not change the
        // result. An unchecked exception from any getter below is not caught and aborts the
        // constructor, unlike the DataNotFoundException from getEmployee above.
        setContractEnd(original.getContractEnd());
        setSalary(original.getSalary());
        setInternalPrice(original.getInternalPrice());
        setExternalPrice(original.getExternalPrice());
        setYearlyVacation(original.getYearlyVacation());
        setTotalVacation(original.getTotalVacation());
        setMaxFlexibleWorkingHours(original.getMaxFlexibleWorkingHours());
        setMinFlexibleWorkingHours(original.getMinFlexibleWorkingHours());
        setMaxSpecialTime(original.getMaxSpecialTime());
        setMinSpecialTime(original.getMinSpecialTime());
        setPlannedTimeMonday(original.getPlannedTimeMonday());
        setPlannedTimeTuesday(original.getPlannedTimeTuesday());
        setPlannedTimeWednesday(original.getPlannedTimeWednesday());
        setPlannedTimeThursday(original.getPlannedTimeThursday());
        setPlannedTimeFriday(original.getPlannedTimeFriday());
        setPlannedTimeSaturday(original.getPlannedTimeSaturday());
        setPlannedTimeSunday(original.getPlannedTimeSunday());
        setPeriod(original.getPeriod());
        setMaxCapability(original.getMaxCapability());
        setWorkTime(original.getWorkTime());
        setNote(original.getNote());
        setMaxFlexibleTimeGrowth(original.getMaxFlexibleTimeGrowth());
        // Every setter above always creates a holder, even when it is handed a default. After
        // construction, has() therefore returns true for all twenty-six field names, with one
        // exception: has("employee") is false when getEmployee threw. For example, an original
        // that never had a salary still yields has("salary") true and getSalary() 0d here.
        setNoUnionContract(original.getNoUnionContract());
    }


    public String getEmployeeContract() {
        // Every getter follows this pattern: if getNull_ reports true, it returns the default
        // without touching the holder. The default is a DEFAULT_ constant for object types, 0d for
        // doubles and false for the boolean.
        if (getNull_EmployeeContract())
            return DEFAULT_EmployeeContract;
        // Reached only when the holder is non-null and not marked null, so stringValue() is never
        // called on a missing holder.
        return employeeContract.stringValue();
    }

    /**
     * This is also the write path for setId, so calling it changes the entity id that getId
     * returns.
     */
    public void setEmployeeContract(String value) {
        // Every setter replaces the holder with a new SnapshotValue and never mutates the previous
        // one. Calling a setter after setNull_ therefore makes the attribute present again.
        employeeContract = new SnapshotValue(value);
    }

    public boolean getNull_EmployeeContract() {
        // Every getNull_ method treats two cases as null: a missing holder and a holder whose own
        // isNull() reports true. Both must stay in the check, or a holder built from a null value
        // would reach the typed accessor.
        return employeeContract == null || employeeContract.isNull();
    }

    public void setNull_EmployeeContract() {
        // Every setNull_ method clears the attribute by dropping the holder, not by storing a null
        // value inside a SnapshotValue.
        employeeContract = null;
    }

    public Employee getEmployee() throws DataNotFoundException {
        // Also returned when the employee could not be read while this snapshot was being built.
        if (getNull_Employee())
            return DEFAULT_Employee;
        // The cast relies on setEmployee being the only writer of this field, so the holder only
        // ever receives an Employee.
        return (Employee) employee.entityValue();
    }

    /**
     * The copy constructor passes the original's getEmployee() result here. That result is
     * DEFAULT_Employee when the original had no employee, so the default ends up stored as a
     * present value, and has("employee") reports true.
     */
    public void setEmployee(Employee value) {
        employee = new SnapshotValue(value);
    }

    public boolean getNull_Employee() {
        return employee == null || employee.isNull();
    }

    public void setNull_Employee() {
        employee = null;
    }

    public Date getContractBegin() {
        if (getNull_ContractBegin())
            return DEFAULT_ContractBegin;
        return contractBegin.dateValue();
    }

    public void setContractBegin(Date value) {
        contractBegin = new SnapshotValue(value);
    }

    public boolean getNull_ContractBegin() {
        return contractBegin == null || contractBegin.isNull();
    }

    public void setNull_ContractBegin() {
        contractBegin = null;
    }

    public Date getContractEnd() {
        if (getNull_ContractEnd())
            return DEFAULT_ContractEnd;
        return contractEnd.dateValue();
    }

    public void setContractEnd(Date value) {
        contractEnd = new SnapshotValue(value);
    }

    public boolean getNull_ContractEnd() {
        return contractEnd == null || contractEnd.isNull();
    }

    public void setNull_ContractEnd() {
        contractEnd = null;
    }

    public double getSalary() {
        // An unset double reads as 0d, the same as an explicit 0. Callers that need to tell them
        // apart must check getNull_ first. This applies to every double attribute below.
        if (getNull_Salary())
            return 0d;
        return salary.doubleValue();
    }

    public void setSalary(double value) {
        salary = new SnapshotValue(value);
    }

    public boolean getNull_Salary() {
        return salary == null || salary.isNull();
    }

    public void setNull_Salary() {
        salary = null;
    }

    public double getInternalPrice() {
        if (getNull_InternalPrice())
            return 0d;
        return internalPrice.doubleValue();
    }

    public void setInternalPrice(double value) {
        internalPrice = new SnapshotValue(value);
    }

    public boolean getNull_InternalPrice() {
        return internalPrice == null || internalPrice.isNull();
    }

    public void setNull_InternalPrice() {
        internalPrice = null;
    }

    public double getExternalPrice() {
        if (getNull_ExternalPrice())
            return 0d;
        return externalPrice.doubleValue();
    }

    public void setExternalPrice(double value) {
        externalPrice = new SnapshotValue(value);
    }

    public boolean getNull_ExternalPrice() {
        return externalPrice == null || externalPrice.isNull();
    }

    public void setNull_ExternalPrice() {
        externalPrice = null;
    }

    /**
     * yearlyVacation and totalVacation are separate holders. Setting one leaves the other
     * unchanged, and no method here derives the total from the yearly amount.
     */
    public double getYearlyVacation() {
        if (getNull_YearlyVacation())
            return 0d;
        return yearlyVacation.doubleValue();
    }

    public void setYearlyVacation(double value) {
        yearlyVacation = new SnapshotValue(value);
    }

    public boolean getNull_YearlyVacation() {
        return yearlyVacation == null || yearlyVacation.isNull();
    }

    public void setNull_YearlyVacation() {
        yearlyVacation = null;
    }

    public double getTotalVacation() {
        if (getNull_TotalVacation())
            return 0d;
        return totalVacation.doubleValue();
    }

    public void setTotalVacation(double value) {
        totalVacation = new SnapshotValue(value);
    }

    public boolean getNull_TotalVacation() {
        return totalVacation == null || totalVacation.isNull();
    }

    public void setNull_TotalVacation() {
        totalVacation = null;
    }

    /**
     * The max and min bounds for flexible hours, and likewise those for special time, are stored
     * and returned as given. A minimum above its maximum is accepted without any check.
     */
    public double getMaxFlexibleWorkingHours() {
        if (getNull_MaxFlexibleWorkingHours())
            return 0d;
        return maxFlexibleWorkingHours.doubleValue();
    }

    public void setMaxFlexibleWorkingHours(double value) {
        maxFlexibleWorkingHours = new SnapshotValue(value);
    }

    public boolean getNull_MaxFlexibleWorkingHours() {
        return maxFlexibleWorkingHours == null || maxFlexibleWorkingHours.isNull();
    }

    public void setNull_MaxFlexibleWorkingHours() {
        maxFlexibleWorkingHours = null;
    }

    public double getMinFlexibleWorkingHours() {
        if (getNull_MinFlexibleWorkingHours())
            return 0d;
        return minFlexibleWorkingHours.doubleValue();
    }

    public void setMinFlexibleWorkingHours(double value) {
        minFlexibleWorkingHours = new SnapshotValue(value);
    }

    public boolean getNull_MinFlexibleWorkingHours() {
        return minFlexibleWorkingHours == null || minFlexibleWorkingHours.isNull();
    }

    public void setNull_MinFlexibleWorkingHours() {
        minFlexibleWorkingHours = null;
    }

    public double getMaxSpecialTime() {
        if (getNull_MaxSpecialTime())
            return 0d;
        return maxSpecialTime.doubleValue();
    }

    public void setMaxSpecialTime(double value) {
        maxSpecialTime = new SnapshotValue(value);
    }

    public boolean getNull_MaxSpecialTime() {
        return maxSpecialTime == null || maxSpecialTime.isNull();
    }

    public void setNull_MaxSpecialTime() {
        maxSpecialTime = null;
    }

    public double getMinSpecialTime() {
        if (getNull_MinSpecialTime())
            return 0d;
        return minSpecialTime.doubleValue();
    }

    public void setMinSpecialTime(double value) {
        minSpecialTime = new SnapshotValue(value);
    }

    public boolean getNull_MinSpecialTime() {
        return minSpecialTime == null || minSpecialTime.isNull();
    }

    public void setNull_MinSpecialTime() {
        minSpecialTime = null;
    }

    public double getPlannedTimeMonday() {
        if (getNull_PlannedTimeMonday())
            return 0d;
        return plannedTimeMonday.doubleValue();
    }

    public void setPlannedTimeMonday(double value) {
        plannedTimeMonday = new SnapshotValue(value);
    }

    public boolean getNull_PlannedTimeMonday() {
        return plannedTimeMonday == null || plannedTimeMonday.isNull();
    }

    public void setNull_PlannedTimeMonday() {
        plannedTimeMonday = null;
    }

    public double getPlannedTimeTuesday() {
        if (getNull_PlannedTimeTuesday())
            return 0d;
        return plannedTimeTuesday.doubleValue();
    }

    public void setPlannedTimeTuesday(double value) {
        plannedTimeTuesday = new SnapshotValue(value);
    }

    public boolean getNull_PlannedTimeTuesday() {
        return plannedTimeTuesday == null || plannedTimeTuesday.isNull();
    }

    public void setNull_PlannedTimeTuesday() {
        plannedTimeTuesday = null;
    }

    public double getPlannedTimeWednesday() {
        if (getNull_PlannedTimeWednesday())
            return 0d;
        return plannedTimeWednesday.doubleValue();
    }

    public void setPlannedTimeWednesday(double value) {
        plannedTimeWednesday = new SnapshotValue(value);
    }

    public boolean getNull_PlannedTimeWednesday() {
        return plannedTimeWednesday == null || plannedTimeWednesday.isNull();
    }

    public void setNull_PlannedTimeWednesday() {
        plannedTimeWednesday = null;
    }

    public double getPlannedTimeThursday() {
        if (getNull_PlannedTimeThursday())
            return 0d;
        return plannedTimeThursday.doubleValue();
    }

    public void setPlannedTimeThursday(double value) {
        plannedTimeThursday = new SnapshotValue(value);
    }

    public boolean getNull_PlannedTimeThursday() {
        return plannedTimeThursday == null || plannedTimeThursday.isNull();
    }

    public void setNull_PlannedTimeThursday() {
        plannedTimeThursday = null;
    }

    public double getPlannedTimeFriday() {
        if (getNull_PlannedTimeFriday())
            return 0d;
        return plannedTimeFriday.doubleValue();
    }

    public void setPlannedTimeFriday(double value) {
        plannedTimeFriday = new SnapshotValue(value);
    }

    public boolean getNull_PlannedTimeFriday() {
        return plannedTimeFriday == null || plannedTimeFriday.isNull();
    }

    public void setNull_PlannedTimeFriday() {
        plannedTimeFriday = null;
    }

    public double getPlannedTimeSaturday() {
        if (getNull_PlannedTimeSaturday())
            return 0d;
        return plannedTimeSaturday.doubleValue();
    }

    public void setPlannedTimeSaturday(double value) {
        plannedTimeSaturday = new SnapshotValue(value);
    }

    public boolean getNull_PlannedTimeSaturday() {
        return plannedTimeSaturday == null || plannedTimeSaturday.isNull();
    }

    public void setNull_PlannedTimeSaturday() {
        plannedTimeSaturday = null;
    }

    public double getPlannedTimeSunday() {
        if (getNull_PlannedTimeSunday())
            return 0d;
        return plannedTimeSunday.doubleValue();
    }

    public void setPlannedTimeSunday(double value) {
        plannedTimeSunday = new SnapshotValue(value);
    }

    public boolean getNull_PlannedTimeSunday() {
        return plannedTimeSunday == null || plannedTimeSunday.isNull();
    }

    public void setNull_PlannedTimeSunday() {
        plannedTimeSunday = null;
    }

    /**
     * Returns the stored string as given. No method here interprets it or relates it to the
     * weekday planned times.
     */
    public String getPeriod() {
        if (getNull_Period())
            return DEFAULT_Period;
        return period.stringValue();
    }

    public void setPeriod(String value) {
        period = new SnapshotValue(value);
    }

    public boolean getNull_Period() {
        return period == null || period.isNull();
    }

    public void setNull_Period() {
        period = null;
    }

    /**
     * Stored and returned as a plain double. Nothing here limits its range or ties it to workTime.
     */
    public double getMaxCapability() {
        if (getNull_MaxCapability())
            return 0d;
        return maxCapability.doubleValue();
    }

    public void setMaxCapability(double value) {
        maxCapability = new SnapshotValue(value);
    }

    public boolean getNull_MaxCapability() {
        return maxCapability == null || maxCapability.isNull();
    }

    public void setNull_MaxCapability() {
        maxCapability = null;
    }

    public double getWorkTime() {
        if (getNull_WorkTime())
            return 0d;
        return workTime.doubleValue();
    }

    public void setWorkTime(double value) {
        workTime = new SnapshotValue(value);
    }

    public boolean getNull_WorkTime() {
        return workTime == null || workTime.isNull();
    }

    public void setNull_WorkTime() {
        workTime = null;
    }

    public String getNote() {
        if (getNull_Note())
            return DEFAULT_Note;
        return note.stringValue();
    }

    public void setNote(String value) {
        note = new SnapshotValue(value);
    }

    public boolean getNull_Note() {
        return note == null || note.isNull();
    }

    public void setNull_Note() {
        note = null;
    }

    public double getMaxFlexibleTimeGrowth() {
        if (getNull_MaxFlexibleTimeGrowth())
            return 0d;
        return maxFlexibleTimeGrowth.doubleValue();
    }

    public void setMaxFlexibleTimeGrowth(double value) {
        maxFlexibleTimeGrowth = new SnapshotValue(value);
    }

    public boolean getNull_MaxFlexibleTimeGrowth() {
        return maxFlexibleTimeGrowth == null || maxFlexibleTimeGrowth.isNull();
    }

    public void setNull_MaxFlexibleTimeGrowth() {
        maxFlexibleTimeGrowth = null;
    }

    public boolean getNoUnionContract() {
        // An unset flag reads as false, the same as an explicit false. Use
        // getNull_NoUnionContract() to tell them apart.
        if (getNull_NoUnionContract())
            return false;
        return noUnionContract.booleanValue();
    }

    public void setNoUnionContract(boolean value) {
        noUnionContract = new SnapshotValue(value);
    }

    public boolean getNull_NoUnionContract() {
        return noUnionContract == null || noUnionContract.isNull();
    }

    public void setNull_NoUnionContract() {
        noUnionContract = null;
    }


    /**
     * The contract key doubles as the entity id. An unset key therefore yields
     * DEFAULT_EmployeeContract.
     */
    public String getId() {
        return getEmployeeContract();
    }

    public void setId(String value) {
        // Goes through setEmployeeContract, so changing the id also changes getEmployeeContract()
        // and replaces that holder.
        setEmployeeContract(value);
    }

    /**
     * Answers by field name whether the attribute's holder exists, not whether it holds a usable
     * value. It ignores isNull(), so it can return true where the matching getNull_ method also
     * returns true. Names must match the field names exactly, case included: has("Salary") returns
     * false, while has("salary") follows the salary holder. A null argument throws
     * NullPointerException on the first equals call.
     */
    public boolean has(String field) {
        if (field.equals("employeeContract"))
            return (employeeContract != null);
        if (field.equals("employee"))
            return (employee != null);
        if (field.equals("contractBegin"))
            return (contractBegin != null);
        if (field.equals("contractEnd"))
            return (contractEnd != null);
        if (field.equals("salary"))
            return (salary != null);
        if (field.equals("internalPrice"))
            return (internalPrice != null);
        if (field.equals("externalPrice"))
            return (externalPrice != null);
        if (field.equals("yearlyVacation"))
            return (yearlyVacation != null);
        if (field.equals("totalVacation"))
            return (totalVacation != null);
        if (field.equals("maxFlexibleWorkingHours"))
            return (maxFlexibleWorkingHours != null);
        if (field.equals("minFlexibleWorkingHours"))
            return (minFlexibleWorkingHours != null);
        if (field.equals("maxSpecialTime"))
            return (maxSpecialTime != null);
        if (field.equals("minSpecialTime"))
            return (minSpecialTime != null);
        if (field.equals("plannedTimeMonday"))
            return (plannedTimeMonday != null);
        if (field.equals("plannedTimeTuesday"))
            return (plannedTimeTuesday != null);
        if (field.equals("plannedTimeWednesday"))
            return (plannedTimeWednesday != null);
        if (field.equals("plannedTimeThursday"))
            return (plannedTimeThursday != null);
        if (field.equals("plannedTimeFriday"))
            return (plannedTimeFriday != null);
        if (field.equals("plannedTimeSaturday"))
            return (plannedTimeSaturday != null);
        if (field.equals("plannedTimeSunday"))
            return (plannedTimeSunday != null);
        if (field.equals("period"))
            return (period != null);
        if (field.equals("maxCapability"))
            return (maxCapability != null);
        if (field.equals("workTime"))
            return (workTime != null);
        if (field.equals("note"))
            return (note != null);
        if (field.equals("maxFlexibleTimeGrowth"))
            return (maxFlexibleTimeGrowth != null);
        if (field.equals("noUnionContract"))
            return (noUnionContract != null);
        // Any name outside the twenty-six field names lands here and returns false. For example,
        // has("id") is false even when getId returns a stored key, because the id has no field of
        // its own.
        return false;
    }

    /**
     * No entity type is attached to a snapshot. This method returns null, and so does getRealm
     * below.
     */
    public EntityType getEntityType() {
        return null;
    }

    public EntityRealm getRealm() {
        return null;
    }

    /**
     * Performs no validation. It returns null instead of a DocumentValidity result, whatever the
     * attribute values are.
     */
    public DocumentValidity checkValid() {
        return null;
    }

    /**
     * Writes nothing, so values set through the setters are not stored anywhere by this call. The
     * declared exceptions are never thrown here.
     */
    public void save() throws ApplicationException, DatastoreException {

    }

    /**
     * Ignores updateHints and, like save(), does nothing.
     */
    public void save(UpdateHints updateHints) throws ApplicationException, DatastoreException {

    }

    /**
     * Empty: the snapshot keeps all its holders, and no exception is thrown.
     */
    public void remove() throws ApplicationException, DatastoreException {

    }

    /**
     * Fixed at false, while getUpdateAllowed and getReadAllowed below are fixed at true. None of
     * the three depends on the attribute values or on any access rights.
     */
    public boolean getRemoveAllowed() {
        return false;
    }

    public boolean getUpdateAllowed() {
        return true;
    }

    /**
     * Returns null for both values of includeType, so no caption text is built from the contract
     * fields.
     */
    public String getCaption(boolean includeType) {
        return null;
    }

    /**
     * Does nothing, so the values stay as last set instead of being read back from a datastore.
     */
    public void reload() throws DatastoreException {

    }

    /**
     * Returns false for every argument, this snapshot included. It takes an Entity parameter, so
     * it overloads rather than overrides equals(Object). A call with an Object-typed argument does
     * not reach it.
     */
    public boolean equals(Entity entity) {
        return false;
    }

    /**
     * Always false, matching save and remove, which do nothing here.
     */
    public boolean isPersistent() {
        return false;
    }

    public boolean getReadAllowed() {
        return true;
    }

    /**
     * Builds no View for the given application and returns null.
     */
    @Override
    public View createView(Application application) {
        return null;
    }

    /**
     * Always null. Rights passed to setIndividualAccessRights below are discarded, so a set
     * followed by a get still returns null.
     */
    @Override
    public IndividualAccessRights getIndividualAccessRights() {
        return null;
    }

    @Override
    public void setIndividualAccessRights(IndividualAccessRights individualAccessRights) {

    }

    /**
     * Fixed at false, which matches setIndividualAccessRights never storing anything.
     */
    @Override
    public boolean rightsHaveChanged() {
        return false;
    }
}
