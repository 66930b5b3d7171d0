/*
 * Holds the raw text of one employee line together with values that are set one by one through
 * setters after construction. Nothing here parses or checks them. getLine returns the text given
 * to the constructor, so it stays the same whatever the setters change later. The dated fields
 * come in groups: cost center, effort type, internal cost rate and branch each have their own from
 * and until dates, while the two capacities share one pair.
 */
package de.norvovex.modules.aareonSapCo2.employee;

import de.norvovex.modules.aareonSapCo2.ImportRecord;

import java.util.Date;

/**
 * One line of the SAP CO employee file (29 ';'-separated fields): personal data, and the cost
 * center, effort type, internal cost rate, branch and capacities, each with the dates it is valid
 * from and until.
 */
public class EmployeeRecord implements ImportRecord {

    /**
     * The only value the constructor sets. With no setter, it never changes afterwards.
     */
    private String line;
    private String personalNumber;
    /**
     * A primitive boolean, so an unset record reads as inactive.
     */
    private boolean active;
    /**
     * Kept apart from branch below; only branch has validity dates.
     */
    private String branchOffice;
    private String lastName;
    private String firstName;
    private String address;
    private String zipCode;
    private String city;
    private String country;
    private String telephone;
    private String email;
    private String department;
    private String function;
    private String costCenter;
    /**
     * The from and until dates stay null until set, and nothing here checks that from comes before
     * until.
     */
    private Date costCenterFrom;
    private Date costCenterUntil;
    private String sapEffortType;
    private Date sapEffortTypeFrom;
    private Date sapEffortTypeUntil;
    /**
     * A primitive double, so an unset rate reads as 0.0, the same as an explicit zero.
     */
    private double internalCostRate;
    private Date internalCostRateFrom;
    private Date internalCostRateUntil;
    private String branch;
    private Date branchFrom;
    private Date branchUntil;
    /**
     * Both capacities read 0.0 when not set, and both use the single range in capacityFrom and
     * capacityUntil.
     */
    private double maxProjectCapacity;
    private double presenceCapacity;
    private Date capacityFrom;
    private Date capacityUntil;

    /**
     * Only the line is kept. Every other field keeps its Java default (null, false or 0.0) until
     * its setter is called.
     */
    public EmployeeRecord( String line ) {
        this.line = line;
    }

    /**
     * Returns the constructor's text unchanged; the fields set later are not written back into it.
     */
    public String getLine() {
        return line;
    }

    public String getPersonalNumber() {
        return personalNumber;
    }

    public void setPersonalNumber( String personalNumber ) {
        this.personalNumber = personalNumber;
    }

    /**
     * Returns the stored flag only; it is not derived from any of the validity dates.
     */
    public boolean getActive() {
        return active;
    }

    public void setActive( boolean active ) {
        this.active = active;
    }

    public String getBranchOffice() {
        return branchOffice;
    }

    public void setBranchOffice( String branchOffice ) {
        this.branchOffice = branchOffice;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName( String lastName ) {
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName( String firstName ) {
        this.firstName = firstName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress( String address ) {
        this.address = address;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode( String zipCode ) {
        this.zipCode = zipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity( String city ) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry( String country ) {
        this.country = country;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone( String telephone ) {
        this.telephone = telephone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail( String email ) {
        this.email = email;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment( String department ) {
        this.department = department;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction( String function ) {
        this.function = function;
    }

    public String getCostCenter() {
        return costCenter;
    }

    public void setCostCenter( String costCenter ) {
        this.costCenter = costCenter;
    }

    public Date getCostCenterFrom() {
        return costCenterFrom;
    }

    /**
     * The Date is stored by reference, so a caller who later changes that Date object also changes
     * the value seen here.
     */
    public void setCostCenterFrom( Date costCenterFrom ) {
        this.costCenterFrom = costCenterFrom;
    }

    public Date getCostCenterUntil() {
        return costCenterUntil;
    }

    public void setCostCenterUntil( Date costCenterUntil ) {
        this.costCenterUntil = costCenterUntil;
    }

    public String getSapEffortType() {
        return sapEffortType;
    }

    /**
     * Kept as free text; this class does not check the effort type against any list.
     */
    public void setSapEffortType( String sapEffortType ) {
        this.sapEffortType = sapEffortType;
    }

    public Date getSapEffortTypeFrom() {
        return sapEffortTypeFrom;
    }

    public void setSapEffortTypeFrom( Date sapEffortTypeFrom ) {
        this.sapEffortTypeFrom = sapEffortTypeFrom;
    }

    public Date getSapEffortTypeUntil() {
        return sapEffortTypeUntil;
    }

    public void setSapEffortTypeUntil( Date sapEffortTypeUntil ) {
        this.sapEffortTypeUntil = sapEffortTypeUntil;
    }

    public double getInternalCostRate() {
        return internalCostRate;
    }

    /**
     * Any double is accepted, including negative values and NaN, since no range is checked.
     */
    public void setInternalCostRate( double internalCostRate ) {
        this.internalCostRate = internalCostRate;
    }

    public Date getInternalCostRateFrom() {
        return internalCostRateFrom;
    }

    public void setInternalCostRateFrom( Date internalCostRateFrom ) {
        this.internalCostRateFrom = internalCostRateFrom;
    }

    public Date getInternalCostRateUntil() {
        return internalCostRateUntil;
    }

    public void setInternalCostRateUntil( Date internalCostRateUntil ) {
        this.internalCostRateUntil = internalCostRateUntil;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch( String branch ) {
        this.branch = branch;
    }

    public Date getBranchFrom() {
        return branchFrom;
    }

    public void setBranchFrom( Date branchFrom ) {
        this.branchFrom = branchFrom;
    }

    public Date getBranchUntil() {
        return branchUntil;
    }

    public void setBranchUntil( Date branchUntil ) {
        this.branchUntil = branchUntil;
    }

    public double getMaxProjectCapacity() {
        return maxProjectCapacity;
    }

    public void setMaxProjectCapacity( double maxProjectCapacity ) {
        this.maxProjectCapacity = maxProjectCapacity;
    }

    public double getPresenceCapacity() {
        return presenceCapacity;
    }

    public void setPresenceCapacity( double presenceCapacity ) {
        this.presenceCapacity = presenceCapacity;
    }

    public Date getCapacityFrom() {
        return capacityFrom;
    }

    public void setCapacityFrom( Date capacityFrom ) {
        this.capacityFrom = capacityFrom;
    }

    public Date getCapacityUntil() {
        return capacityUntil;
    }

    /**
     * Sets the end of the one range that both capacity values share.
     */
    public void setCapacityUntil( Date capacityUntil ) {
        this.capacityUntil = capacityUntil;
    }

}
