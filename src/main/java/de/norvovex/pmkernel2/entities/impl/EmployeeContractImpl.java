/*
 * Implements the employee-contract entity by keeping every property in the named-data store held
 * as data by the AbstractEntityImpl supertype, each under a fixed string key such as "Salary" or
 * "PlannedTimeMonday". Each property has a getter, a setter, a null test and a null-clearing call,
 * and all four must use the same key or reads and writes miss each other. The constructors differ
 * only in where that store comes from: passed in, built over a Document, created empty, or taken
 * from another entity. Values pass straight through to the store with no defaults, validation or
 * arithmetic.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.EmployeeContract;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Date;

/**
 * Every constructor passes the realm type EMPLOYEE_CONTRACT and the string "EmployeeContract" to
 * the supertype, and that string is also the key of the id property.
 */
public class EmployeeContractImpl extends AbstractEntityImpl implements EmployeeContract {
    /**
     * Hands the caller's store to the supertype, so its keys must match the ones the accessors
     * below use.
     */
    public EmployeeContractImpl( EntityRealm realm, NamedDataSupport dataAccess ){
        super( realm, PMKernelEntityRealmType.EMPLOYEE_CONTRACT, dataAccess, "EmployeeContract" );
    }

    /**
     * The realm is cast to AbstractEntityRealm while the arguments are evaluated, so another
     * EntityRealm implementation fails with ClassCastException before the supertype constructor
     * runs.
     */
    public EmployeeContractImpl( EntityRealm realm, Document document ){
        super( realm, PMKernelEntityRealmType.EMPLOYEE_CONTRACT, new DocumentNamedDataSupport( (AbstractEntityRealm)realm, document ), "EmployeeContract" );
    }

    /**
     * Starts from a fresh SimpleNamedDataSupport, so no property has been written yet.
     */
    public EmployeeContractImpl( EntityRealm realm ){
        super( realm, PMKernelEntityRealmType.EMPLOYEE_CONTRACT, new SimpleNamedDataSupport(), "EmployeeContract" );
    }

    /**
     * Builds on whatever other.getData() returns. other can be any AbstractEntityImpl, and this
     * class only reads the keys named below from it.
     */
    public EmployeeContractImpl( EntityRealm realm, AbstractEntityImpl other ){
        super( realm, PMKernelEntityRealmType.EMPLOYEE_CONTRACT, other.getData(), "EmployeeContract" );
    }

    @Override
    public String getEmployeeContract(){
        // getId and setId route through this same key, so writing the contract string also changes
        // the id.
        return data.stringValue( "EmployeeContract" );
    }

    @Override
    public void setEmployeeContract( String value ){
        data.setValue( "EmployeeContract", value );
    }

    @Override
    public boolean getNull_EmployeeContract(){
        return data.getNull( "EmployeeContract" );
    }

    @Override
    public void setNull_EmployeeContract(){
        data.setNull( "EmployeeContract" );
    }

    @Override
    public Employee getEmployee() throws DataNotFoundException{
        // The store returns a generic entity that is cast to Employee, so anything else stored
        // under "Employee" raises ClassCastException. DataNotFoundException comes from entityValue
        // and is passed on.
        return (Employee)data.entityValue( "Employee" );
    }

    @Override
    public void setEmployee( Employee value ){
        data.setValue( "Employee", value );
    }

    @Override
    public boolean getNull_Employee(){
        return data.getNull( "Employee" );
    }

    @Override
    public void setNull_Employee(){
        data.setNull( "Employee" );
    }

    @Override
    public Date getContractBegin(){
        // Begin and end are separate keys set independently, so either can be empty while the
        // other holds a date.
        return data.dateValue( "ContractBegin" );
    }

    @Override
    public void setContractBegin( Date value ){
        data.setValue( "ContractBegin", value );
    }

    @Override
    public boolean getNull_ContractBegin(){
        return data.getNull( "ContractBegin" );
    }

    @Override
    public void setNull_ContractBegin(){
        data.setNull( "ContractBegin" );
    }

    @Override
    public Date getContractEnd(){
        return data.dateValue( "ContractEnd" );
    }

    @Override
    public void setContractEnd( Date value ){
        data.setValue( "ContractEnd", value );
    }

    @Override
    public boolean getNull_ContractEnd(){
        return data.getNull( "ContractEnd" );
    }

    @Override
    public void setNull_ContractEnd(){
        data.setNull( "ContractEnd" );
    }

    @Override
    public double getSalary(){
        // Returns a primitive double, so an empty salary cannot show up as null here. Callers
        // check getNull_Salary to tell an empty value from a stored one, and the same holds for
        // every double property below.
        return data.doubleValue( "Salary" );
    }

    @Override
    public void setSalary( double value ){
        data.setValue( "Salary", value );
    }

    @Override
    public boolean getNull_Salary(){
        return data.getNull( "Salary" );
    }

    @Override
    public void setNull_Salary(){
        data.setNull( "Salary" );
    }

    @Override
    public double getInternalPrice(){
        // Internal and external prices are separate keys, and neither is derived from Salary in
        // this class.
        return data.doubleValue( "InternalPrice" );
    }

    @Override
    public void setInternalPrice( double value ){
        data.setValue( "InternalPrice", value );
    }

    @Override
    public boolean getNull_InternalPrice(){
        return data.getNull( "InternalPrice" );
    }

    @Override
    public void setNull_InternalPrice(){
        data.setNull( "InternalPrice" );
    }

    @Override
    public double getExternalPrice(){
        return data.doubleValue( "ExternalPrice" );
    }

    @Override
    public void setExternalPrice( double value ){
        data.setValue( "ExternalPrice", value );
    }

    @Override
    public boolean getNull_ExternalPrice(){
        return data.getNull( "ExternalPrice" );
    }

    @Override
    public void setNull_ExternalPrice(){
        data.setNull( "ExternalPrice" );
    }

    @Override
    public double getYearlyVacation(){
        // Yearly and total vacation are stored separately; TotalVacation is not computed from
        // YearlyVacation here.
        return data.doubleValue( "YearlyVacation" );
    }

    @Override
    public void setYearlyVacation( double value ){
        data.setValue( "YearlyVacation", value );
    }

    @Override
    public boolean getNull_YearlyVacation(){
        return data.getNull( "YearlyVacation" );
    }

    @Override
    public void setNull_YearlyVacation(){
        data.setNull( "YearlyVacation" );
    }

    @Override
    public double getTotalVacation(){
        return data.doubleValue( "TotalVacation" );
    }

    @Override
    public void setTotalVacation( double value ){
        data.setValue( "TotalVacation", value );
    }

    @Override
    public boolean getNull_TotalVacation(){
        return data.getNull( "TotalVacation" );
    }

    @Override
    public void setNull_TotalVacation(){
        data.setNull( "TotalVacation" );
    }

    @Override
    public double getMaxFlexibleWorkingHours(){
        // The max and min bounds for flexible hours, and those for special time below, are
        // independent keys. This class keeps no ordering between a pair, so a comparison should
        // first check both getNull_ methods.
        return data.doubleValue( "MaxFlexibleWorkingHours" );
    }

    @Override
    public void setMaxFlexibleWorkingHours( double value ){
        data.setValue( "MaxFlexibleWorkingHours", value );
    }

    @Override
    public boolean getNull_MaxFlexibleWorkingHours(){
        return data.getNull( "MaxFlexibleWorkingHours" );
    }

    @Override
    public void setNull_MaxFlexibleWorkingHours(){
        data.setNull( "MaxFlexibleWorkingHours" );
    }

    @Override
    public double getMinFlexibleWorkingHours(){
        return data.doubleValue( "MinFlexibleWorkingHours" );
    }

    @Override
    public void setMinFlexibleWorkingHours( double value ){
        data.setValue( "MinFlexibleWorkingHours", value );
    }

    @Override
    public boolean getNull_MinFlexibleWorkingHours(){
        return data.getNull( "MinFlexibleWorkingHours" );
    }

    @Override
    public void setNull_MinFlexibleWorkingHours(){
        data.setNull( "MinFlexibleWorkingHours" );
    }

    @Override
    public double getMaxSpecialTime(){
        return data.doubleValue( "MaxSpecialTime" );
    }

    @Override
    public void setMaxSpecialTime( double value ){
        data.setValue( "MaxSpecialTime", value );
    }

    @Override
    public boolean getNull_MaxSpecialTime(){
        return data.getNull( "MaxSpecialTime" );
    }

    @Override
    public void setNull_MaxSpecialTime(){
        data.setNull( "MaxSpecialTime" );
    }

    @Override
    public double getMinSpecialTime(){
        return data.doubleValue( "MinSpecialTime" );
    }

    @Override
    public void setMinSpecialTime( double value ){
        data.setValue( "MinSpecialTime", value );
    }

    @Override
    public boolean getNull_MinSpecialTime(){
        return data.getNull( "MinSpecialTime" );
    }

    @Override
    public void setNull_MinSpecialTime(){
        data.setNull( "MinSpecialTime" );
    }

    @Override
    public double getPlannedTimeMonday(){
        // Planned time is kept per weekday under seven keys, PlannedTimeMonday through
        // PlannedTimeSunday, with no weekly total here. Summing a week means reading all seven and
        // checking each day's getNull_ method, since an empty day still returns a double.
        return data.doubleValue( "PlannedTimeMonday" );
    }

    @Override
    public void setPlannedTimeMonday( double value ){
        data.setValue( "PlannedTimeMonday", value );
    }

    @Override
    public boolean getNull_PlannedTimeMonday(){
        return data.getNull( "PlannedTimeMonday" );
    }

    @Override
    public void setNull_PlannedTimeMonday(){
        data.setNull( "PlannedTimeMonday" );
    }

    @Override
    public double getPlannedTimeTuesday(){
        return data.doubleValue( "PlannedTimeTuesday" );
    }

    @Override
    public void setPlannedTimeTuesday( double value ){
        data.setValue( "PlannedTimeTuesday", value );
    }

    @Override
    public boolean getNull_PlannedTimeTuesday(){
        return data.getNull( "PlannedTimeTuesday" );
    }

    @Override
    public void setNull_PlannedTimeTuesday(){
        data.setNull( "PlannedTimeTuesday" );
    }

    @Override
    public double getPlannedTimeWednesday(){
        return data.doubleValue( "PlannedTimeWednesday" );
    }

    @Override
    public void setPlannedTimeWednesday( double value ){
        data.setValue( "PlannedTimeWednesday", value );
    }

    @Override
    public boolean getNull_PlannedTimeWednesday(){
        return data.getNull( "PlannedTimeWednesday" );
    }

    @Override
    public void setNull_PlannedTimeWednesday(){
        data.setNull( "PlannedTimeWednesday" );
    }

    @Override
    public double getPlannedTimeThursday(){
        return data.doubleValue( "PlannedTimeThursday" );
    }

    @Override
    public void setPlannedTimeThursday( double value ){
        data.setValue( "PlannedTimeThursday", value );
    }

    @Override
    public boolean getNull_PlannedTimeThursday(){
        return data.getNull( "PlannedTimeThursday" );
    }

    @Override
    public void setNull_PlannedTimeThursday(){
        data.setNull( "PlannedTimeThursday" );
    }

    @Override
    public double getPlannedTimeFriday(){
        return data.doubleValue( "PlannedTimeFriday" );
    }

    @Override
    public void setPlannedTimeFriday( double value ){
        data.setValue( "PlannedTimeFriday", value );
    }

    @Override
    public boolean getNull_PlannedTimeFriday(){
        return data.getNull( "PlannedTimeFriday" );
    }

    @Override
    public void setNull_PlannedTimeFriday(){
        data.setNull( "PlannedTimeFriday" );
    }

    @Override
    public double getPlannedTimeSaturday(){
        return data.doubleValue( "PlannedTimeSaturday" );
    }

    @Override
    public void setPlannedTimeSaturday( double value ){
        data.setValue( "PlannedTimeSaturday", value );
    }

    @Override
    public boolean getNull_PlannedTimeSaturday(){
        return data.getNull( "PlannedTimeSaturday" );
    }

    @Override
    public void setNull_PlannedTimeSaturday(){
        data.setNull( "PlannedTimeSaturday" );
    }

    @Override
    public double getPlannedTimeSunday(){
        return data.doubleValue( "PlannedTimeSunday" );
    }

    @Override
    public void setPlannedTimeSunday( double value ){
        data.setValue( "PlannedTimeSunday", value );
    }

    @Override
    public boolean getNull_PlannedTimeSunday(){
        return data.getNull( "PlannedTimeSunday" );
    }

    @Override
    public void setNull_PlannedTimeSunday(){
        data.setNull( "PlannedTimeSunday" );
    }

    @Override
    public String getPeriod(){
        // Period is kept as free text; this class neither parses nor checks it.
        return data.stringValue( "Period" );
    }

    @Override
    public void setPeriod( String value ){
        data.setValue( "Period", value );
    }

    @Override
    public boolean getNull_Period(){
        return data.getNull( "Period" );
    }

    @Override
    public void setNull_Period(){
        data.setNull( "Period" );
    }

    @Override
    public double getMaxCapability(){
        return data.doubleValue( "MaxCapability" );
    }

    @Override
    public void setMaxCapability( double value ){
        data.setValue( "MaxCapability", value );
    }

    @Override
    public boolean getNull_MaxCapability(){
        return data.getNull( "MaxCapability" );
    }

    @Override
    public void setNull_MaxCapability(){
        data.setNull( "MaxCapability" );
    }

    @Override
    public double getWorkTime(){
        return data.doubleValue( "WorkTime" );
    }

    @Override
    public void setWorkTime( double value ){
        data.setValue( "WorkTime", value );
    }

    @Override
    public boolean getNull_WorkTime(){
        return data.getNull( "WorkTime" );
    }

    @Override
    public void setNull_WorkTime(){
        data.setNull( "WorkTime" );
    }

    @Override
    public String getNote(){
        return data.stringValue( "Note" );
    }

    @Override
    public void setNote( String value ){
        data.setValue( "Note", value );
    }

    @Override
    public boolean getNull_Note(){
        return data.getNull( "Note" );
    }

    @Override
    public void setNull_Note(){
        data.setNull( "Note" );
    }

    @Override
    public double getMaxFlexibleTimeGrowth(){
        return data.doubleValue( "MaxFlexibleTimeGrowth" );
    }

    @Override
    public void setMaxFlexibleTimeGrowth( double value ){
        data.setValue( "MaxFlexibleTimeGrowth", value );
    }

    @Override
    public boolean getNull_MaxFlexibleTimeGrowth(){
        return data.getNull( "MaxFlexibleTimeGrowth" );
    }

    @Override
    public void setNull_MaxFlexibleTimeGrowth(){
        data.setNull( "MaxFlexibleTimeGrowth" );
    }

    @Override
    public boolean getNoUnionContract(){
        // Returns a primitive boolean, so an unset flag and an explicit false look alike;
        // getNull_NoUnionContract separates them.
        return data.booleanValue( "NoUnionContract" );
    }

    @Override
    public void setNoUnionContract( boolean value ){
        data.setValue( "NoUnionContract", value );
    }

    @Override
    public boolean getNull_NoUnionContract(){
        return data.getNull( "NoUnionContract" );
    }

    @Override
    public void setNull_NoUnionContract(){
        data.setNull( "NoUnionContract" );
    }

    @Override
    public String getId(){
        // The id and getEmployeeContract read the same key, so they always agree, and setId
        // overwrites that property.
        return getEmployeeContract();
    }

    @Override
    public void setId( String id ){
        setEmployeeContract( id );
    }
}
