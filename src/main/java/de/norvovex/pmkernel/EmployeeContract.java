/*
 * Declares an employment contract entity with begin and end Dates and an Employee back-link. It
 * holds capability and work time, seven per-weekday planned times with a flag and an int-indexed
 * lookup, vacation figures and salary. Cost-center and effort-type data are each paired with a
 * has-flag.
 */
package de.norvovex.pmkernel;

import com.infodesire.v20.locale.LocalizedString;
import java.awt.Color;
import java.util.Date;

public interface EmployeeContract extends Entity {

	public void setId(String id);

	public Date getBegin();

	public void setBegin(Date begin);

	public Date getEnd();

	public void setEnd(Date end);

	public boolean getHasCostCenter();

	public void setHasCostCenter(boolean hasCostCenter);

	public CostCenter getCostCenter();

	public void setCostCenter(CostCenter costCenter);

	public boolean getHasSapEffortType();

	public void setHasSapEffortType(boolean hasSapEffortType);

	public String getSapEffortType();

	public void setSapEffortType(String sapEffortType);

	/**
	 * This setter has no getter in this interface, so the value cannot be read back through it.
	 */
	public void setSupportAareonSapCo(boolean supportAareonSapCo);

	public double getMaxCapability();

	public void setMaxCapability(double maxCapability);

	public double getWorkTime();

	public void setWorkTime(double workTime);

	/**
	 * Seven planned times, Monday to Sunday, are doubles with one setter each, beside the
	 * int-indexed getWeekdayCapacity and the weekday-capacity flag.
	 */
	public double getPlannedTimeMonday();

	public void setPlannedTimeMonday(double plannedTimeMonday);

	public double getPlannedTimeTuesday();

	public void setPlannedTimeTuesday(double plannedTimeTuesday);

	public double getPlannedTimeWednesday();

	public void setPlannedTimeWednesday(double plannedTimeWednesday);

	public double getPlannedTimeThursday();

	public void setPlannedTimeThursday(double plannedTimeThursday);

	public double getPlannedTimeFriday();

	public void setPlannedTimeFriday(double plannedTimeFriday);

	public double getPlannedTimeSaturday();

	public void setPlannedTimeSaturday(double plannedTimeSaturday);

	public double getPlannedTimeSunday();

	public void setPlannedTimeSunday(double plannedTimeSunday);

	public boolean getHasWeekdayCapacities();

	public void setHasWeekdayCapacities(boolean hasWeekdayCapacities);

	/**
	 * dayOfWeek is a plain int and this interface does not fix its numbering, so callers must
	 * match the implementation.
	 */
	public double getWeekdayCapacity(int dayOfWeek);

	public double getYearlyVacation();

	public void setYearlyVacation(double yearlyVacation);

	public double getTotalVacation();

	public void setTotalVacation(double totalVacation);

	/**
	 * getHasYearlySalary and getHasTotalVacation have no setters here, unlike the other has-flags
	 * above.
	 */
	public boolean getHasYearlySalary();

	public double getYearlySalary();

	public void setYearlySalary(double yearlySalary);

	public Employee getEmployee();

	public void setEmployee(Employee employee);

	public double getSalary();

	public void setSalary(double salary);

	public String getSection();

	public void setSection(String section);

	public LocalizedString getStateValue();

	public Color getStateColor();

	public boolean getHasTotalVacation();

}
