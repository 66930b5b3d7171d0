/*
 * Abstract base for an employee's contract. It holds the contract period, work time and
 * capability, planned hours for each weekday, vacation, salary and a section, and loads the cost
 * center and employee lazily through abstract hooks. A per-weekday lookup maps a Calendar day
 * constant onto one of the seven planned-time fields. Two flags mark whether the contract carries
 * a cost center and an effort type, and one setter switches both together. Identity, hashing and
 * toString follow the same cached-address and caption scheme as the other entity bases.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.CostCenter;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EmployeeContract;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;

import java.util.Calendar;
import java.util.Date;

public abstract class EmployeeContractData implements EmployeeContract {

	@Override
	public EntityType getEntityType() {
		return EntityType.EMPLOYEE_CONTRACT;
	}
	
	private String id;
	
	private Date begin;
	
	private Date end;
	
	private CostCenter costCenter;
	
	/**
	 * These flags are stored apart from the values they describe, so changing a flag leaves
	 * costCenter and the effort-type string as they are.
	 */
	private boolean hasCostCenter;
	
	private boolean hasSapEffortType;
	
	private String sapEffortType;
	
	private EntityAddress entityAddress;
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public Date getBegin() {
		return begin;
	}

	@Override
	public void setBegin(Date begin) {
		this.begin = begin;
	}

	@Override
	public Date getEnd() {
		return end;
	}

	@Override
	public void setEnd(Date end) {
		this.end = end;
	}
	
	@Override
	public boolean getHasCostCenter() {
		return hasCostCenter;
	}
	
	@Override
	public void setHasCostCenter(boolean hasCostCenter) {
		this.hasCostCenter = hasCostCenter;
	}
	
	public CostCenter getCostCenter() {
		// The load runs whenever the field is null, whatever hasCostCenter holds. Null is returned
		// if the hook assigns nothing.
		if(costCenter == null)
			loadCostCenter();
		return costCenter;
	}

	@Override
	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}
	
	protected abstract void loadCostCenter();
	
	@Override
	public boolean getHasSapEffortType() {
		return hasSapEffortType;
	}
	
	@Override
	public void setHasSapEffortType(boolean hasSapEffortType) {
		this.hasSapEffortType = hasSapEffortType;
	}

	@Override
	public String getSapEffortType() {
		return sapEffortType;
	}

	@Override
	public void setSapEffortType(String sapEffortType) {
		this.sapEffortType = sapEffortType;
	}
	
	@Override
	public void setSupportAareonSapCo(boolean supportAareonSapCo) {
		// Sets both flags to the one value, so false clears both and true sets both. The cost
		// center and effort-type values themselves stay untouched.
		hasCostCenter = supportAareonSapCo;
		hasSapEffortType = supportAareonSapCo;
	}
	
	public String getCaption(boolean includeType) {
		// Type text, a space, then the id. With includeType false an id of "3" yields " 3".
		return (includeType ? getEntityType().toString() : "") + " " + getId();
	}
	
	public int hashCode() {
		// Consistent with equals, since both read the same entity address.
		return getEntityAddress().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		// Only the addresses are compared; an object that is no Entity is not equal.
		return obj instanceof Entity && getEntityAddress().equals(((Entity)obj).getEntityAddress());
	}
	
	@Override
	public EntityAddress getEntityAddress() {
		// Built from this object on first access and reused on every later call.
		if(entityAddress == null)
			entityAddress = new EntityAddress(this);
		return entityAddress;
	}

	@Override
	public String toString() {
		return getCaption(true);
	}
	
	private double maxCapability;
	
	private double workTime;
	
	/**
	 * The seven planned times are read back by getWeekdayCapacity, one per Calendar day constant.
	 */
	private double plannedTimeMonday;
	
	private double plannedTimeTuesday;
	
	private double plannedTimeWednesday;
	
	private double plannedTimeThursday;
	
	private double plannedTimeFriday;
	
	private double plannedTimeSaturday;
	
	private double plannedTimeSunday;
	
	/**
	 * Stored as given. The weekday lookup below does not read it.
	 */
	private boolean hasWeekdayCapacities; 
	
	private double yearlyVacation;

	/**
	 * Kept as a separate value from yearlyVacation, and no relation between the two is computed
	 * here.
	 */
	private double totalVacation;
	
	private boolean hasYearlySalary;
	
	private double yearlySalary;
	
	private Employee employee;
	
	private double salary;
	
	private String section;
	
	@Override
	public double getMaxCapability() {
		return maxCapability;
	}

	@Override
	public void setMaxCapability(double maxCapability) {
		this.maxCapability = maxCapability;
	}
	
	@Override
	public double getWorkTime() {
		return workTime;
	}
	
	@Override
	public void setWorkTime(double workTime) {
		this.workTime = workTime;
	}

	@Override
	public double getPlannedTimeMonday() {
		return plannedTimeMonday;
	}
	
	@Override
	public void setPlannedTimeMonday(double plannedTimeMonday) {
		this.plannedTimeMonday = plannedTimeMonday;
	}

	@Override
	public double getPlannedTimeTuesday() {
		return plannedTimeTuesday;
	}

	@Override
	public void setPlannedTimeTuesday(double plannedTimeTuesday) {
		this.plannedTimeTuesday = plannedTimeTuesday;
	}

	@Override
	public double getPlannedTimeWednesday() {
		return plannedTimeWednesday;
	}

	@Override
	public void setPlannedTimeWednesday(double plannedTimeWednesday) {
		this.plannedTimeWednesday = plannedTimeWednesday;
	}

	@Override
	public double getPlannedTimeThursday() {
		return plannedTimeThursday;
	}

	@Override
	public void setPlannedTimeThursday(double plannedTimeThursday) {
		this.plannedTimeThursday = plannedTimeThursday;
	}

	@Override
	public double getPlannedTimeFriday() {
		return plannedTimeFriday;
	}

	@Override
	public void setPlannedTimeFriday(double plannedTimeFriday) {
		this.plannedTimeFriday = plannedTimeFriday;
	}

	@Override
	public double getPlannedTimeSaturday() {
		return plannedTimeSaturday;
	}

	@Override
	public void setPlannedTimeSaturday(double plannedTimeSaturday) {
		this.plannedTimeSaturday = plannedTimeSaturday;
	}

	@Override
	public double getPlannedTimeSunday() {
		return plannedTimeSunday;
	}

	@Override
	public void setPlannedTimeSunday(double plannedTimeSunday) {
		this.plannedTimeSunday = plannedTimeSunday;
	}
	
	@Override
	public boolean getHasWeekdayCapacities() {
		return hasWeekdayCapacities;
	}
	
	@Override
	public void setHasWeekdayCapacities(boolean hasWeekdayCapacities) {
		this.hasWeekdayCapacities = hasWeekdayCapacities;
	}

	/**
	 * Any value outside the seven day constants, such as 0 or 8, ends in an unchecked
	 * RuntimeException rather than a zero capacity.
	 */
	@Override
	public double getWeekdayCapacity(int dayOfWeek) {
		// Dispatches on the java.util.Calendar constants, where SUNDAY is 1 and SATURDAY is 7.
		// Passing Calendar.MONDAY, which is 2, returns the Monday planned time, so a caller
		// holding a Calendar can pass its DAY_OF_WEEK field directly.
		if(dayOfWeek == Calendar.MONDAY) return getPlannedTimeMonday();
		else if(dayOfWeek == Calendar.TUESDAY) return this.getPlannedTimeTuesday();
		else if(dayOfWeek == Calendar.WEDNESDAY) return getPlannedTimeWednesday(); 
		else if(dayOfWeek == Calendar.THURSDAY) return getPlannedTimeThursday();
		else if(dayOfWeek == Calendar.FRIDAY) return getPlannedTimeFriday();
		else if(dayOfWeek == Calendar.SATURDAY) return getPlannedTimeSaturday();
		else if(dayOfWeek == Calendar.SUNDAY) return getPlannedTimeSunday();
		else throw new RuntimeException("Invalid constant for day of week: " + dayOfWeek);
	}
	
	@Override
	public double getYearlyVacation() {
		return yearlyVacation;
	}
	
	@Override
	public void setYearlyVacation(double yearlyVacation) {
		this.yearlyVacation = yearlyVacation;
	}
	
	@Override
	public double getTotalVacation() {
		return totalVacation;
	}
	
	@Override
	public void setTotalVacation(double totalVacation) {
		this.totalVacation = totalVacation;
	}

	@Override
	public boolean getHasYearlySalary() {
		return hasYearlySalary;
	}
	
	@Override
	public double getYearlySalary() {
		return yearlySalary;
	}	
	
	@Override
	public void setYearlySalary(double yearlySalary) {
		this.yearlySalary = yearlySalary;
	}
	
	@Override
	public Employee getEmployee() {
		// Lazy as with the cost center: loadEmployee runs only while the field is null, and the
		// field's state after that call is returned.
		if(employee == null)
			loadEmployee();
		return employee;
	}
	
	@Override
	public void setEmployee(Employee employee) {
		this.employee = employee;
	}
	
	protected abstract void loadEmployee();
	
	/**
	 * A separate field from yearlySalary, and neither is derived from the other in this class.
	 */
	@Override
	public double getSalary() {
		return salary;
	}
	
	@Override
	public void setSalary(double salary) {
		this.salary = salary;
	}
	
	@Override
	public String getSection() {
		return section;
	}
	
	@Override
	public void setSection(String section) {
		this.section = section;
	}
	
}
