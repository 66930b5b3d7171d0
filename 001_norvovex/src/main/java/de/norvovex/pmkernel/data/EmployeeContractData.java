/*
 * Abstract in-memory holder for an employee contract: dates, cost-center and effort-type flags,
 * capacity and working-time figures, one planned time per weekday, vacation, salary and section,
 * each kept in a private field behind a getter and setter. The cost center and the employee are
 * the two references fetched on demand. Each of their getters calls an abstract hook that a
 * subclass implements, but only while the field is still null. Hashing and equality are delegated
 * to an EntityAddress built from the object, and toString reuses the caption. getWeekdayCapacity
 * maps a java.util.Calendar day constant to the matching per-day getter.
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

public abstract class EmployeeContractData
	implements EmployeeContract
{

	/**
	 * Fixed type tag that getCaption prints when asked to include the entity type.
	 */
	public EntityType getEntityType()
	{
		return EntityType.EMPLOYEE_CONTRACT;
	}


	@Override
	public String getId()
	{
		return id;
	}


	public void setId( String id )
	{
		this.id = id;
	}

	@Override
	public java.util.Date getBegin()
	{
		return begin;
	}


	public void setBegin( java.util.Date begin )
	{
		this.begin = begin;
	}

	@Override
	public java.util.Date getEnd()
	{
		return end;
	}


	public void setEnd( java.util.Date end )
	{
		this.end = end;
	}


	@Override
	public boolean getHasCostCenter()
	{
		return hasCostCenter;
	}


	@Override
	public void setHasCostCenter( boolean hasCostCenter )
	{
		this.hasCostCenter = hasCostCenter;
	}


	/**
	 * Lazy read: loadCostCenter is called only while the field is null, and whatever the field
	 * holds afterwards is returned. The field is private, so the hook can only fill it through
	 * setCostCenter. If the hook leaves it null, null is returned and the next call tries loading
	 * again.
	 */
	@Override
	public CostCenter getCostCenter()
	{
		if ( costCenter == null )
			loadCostCenter();
		return costCenter;
	}


	/**
	 * Subclass hook, run by getCostCenter only while no cost center is held; it must store its
	 * result via setCostCenter for the getter to see it.
	 */
	protected abstract void loadCostCenter();


	/**
	 * Passing null here clears the held value, so the next getCostCenter call runs loadCostCenter
	 * again.
	 */
	@Override
	public void setCostCenter( CostCenter costCenter )
	{
		this.costCenter = costCenter;
	}


	@Override
	public boolean getHasSapEffortType()
	{
		return hasSapEffortType;
	}


	@Override
	public void setHasSapEffortType( boolean hasSapEffortType )
	{
		this.hasSapEffortType = hasSapEffortType;
	}


	@Override
	public String getSapEffortType()
	{
		return sapEffortType;
	}


	@Override
	public void setSapEffortType( String sapEffortType )
	{
		this.sapEffortType = sapEffortType;
	}


	/**
	 * Sets the cost-center flag and the effort-type flag to the same value in one call. The cost
	 * center itself and the effort type string are left unchanged.
	 */
	@Override
	public void setSupportAareonSapCo( boolean supportAareonSapCo )
	{
		this.hasCostCenter = supportAareonSapCo;
		this.hasSapEffortType = supportAareonSapCo;
	}


	/**
	 * Joins an optional type prefix, a space and the id. The space is added in both cases, so with
	 * includeEntityType false and id "17" the result is " 17". A null id shows up as the text
	 * "null".
	 */
	@Override
	public String getCaption( boolean includeEntityType )
	{
		return ( includeEntityType ? getEntityType().toString() : "" )
			+ " " + getId();
	}


	/**
	 * hashCode and equals both go through a new EntityAddress of this object, which keeps them
	 * consistent with each other; a fresh address is built on every call.
	 */
	@Override
	public int hashCode()
	{
		return new EntityAddress( this ).hashCode();
	}


	/**
	 * The argument is cast to Entity before comparison, so it must be an Entity; the outcome is
	 * whatever EntityAddress.equals decides.
	 */
	@Override
	public boolean equals( Object entity )
	{
		return new EntityAddress( this ).equals(
			new EntityAddress( (Entity)entity ) );
	}


	public String toString()
	{
		return getCaption( true );
	}


	@Override
	public double getMaxCapability()
	{
		return maxCapability;
	}


	@Override
	public void setMaxCapability( double maxCapability )
	{
		this.maxCapability = maxCapability;
	}


	@Override
	public double getWorkTime()
	{
		return workTime;
	}


	@Override
	public void setWorkTime( double workTime )
	{
		this.workTime = workTime;
	}


	@Override
	public double getPlannedTimeMonday()
	{
		return plannedTimeMonday;
	}


	@Override
	public void setPlannedTimeMonday( double plannedTimeMonday )
	{
		this.plannedTimeMonday = plannedTimeMonday;
	}


	@Override
	public double getPlannedTimeTuesday()
	{
		return plannedTimeTuesday;
	}


	@Override
	public void setPlannedTimeTuesday( double plannedTimeTuesday )
	{
		this.plannedTimeTuesday = plannedTimeTuesday;
	}


	@Override
	public double getPlannedTimeWednesday()
	{
		return plannedTimeWednesday;
	}


	@Override
	public void setPlannedTimeWednesday( double plannedTimeWednesday )
	{
		this.plannedTimeWednesday = plannedTimeWednesday;
	}


	@Override
	public double getPlannedTimeThursday()
	{
		return plannedTimeThursday;
	}


	@Override
	public void setPlannedTimeThursday( double plannedTimeThursday )
	{
		this.plannedTimeThursday = plannedTimeThursday;
	}


	@Override
	public double getPlannedTimeFriday()
	{
		return plannedTimeFriday;
	}


	@Override
	public void setPlannedTimeFriday( double plannedTimeFriday )
	{
		this.plannedTimeFriday = plannedTimeFriday;
	}


	@Override
	public double getPlannedTimeSaturday()
	{
		return plannedTimeSaturday;
	}


	@Override
	public void setPlannedTimeSaturday( double plannedTimeSaturday )
	{
		this.plannedTimeSaturday = plannedTimeSaturday;
	}


	@Override
	public double getPlannedTimeSunday()
	{
		return plannedTimeSunday;
	}


	@Override
	public void setPlannedTimeSunday( double plannedTimeSunday )
	{
		this.plannedTimeSunday = plannedTimeSunday;
	}


	@Override
	public boolean getHasWeekdayCapacities()
	{
		return hasWeekdayCapacities;
	}


	@Override
	public void setHasWeekdayCapacities( boolean hasWeekdayCapacities )
	{
		this.hasWeekdayCapacities = hasWeekdayCapacities;
	}


	/**
	 * Expects a java.util.Calendar constant, where SUNDAY is 1 and SATURDAY is 7. For example,
	 * Calendar.WEDNESDAY (4) returns getPlannedTimeWednesday(), and any other value such as 0 or 8
	 * throws a RuntimeException naming it. The hasWeekdayCapacities flag is not consulted. The
	 * per-day getters are called rather than the fields, so subclass overrides of those getters
	 * take effect.
	 */
	@Override
	public double getWeekdayCapacity( int dayOfWeek )
	{
		if ( dayOfWeek == Calendar.MONDAY )
		{
			return getPlannedTimeMonday();
		}
		else if ( dayOfWeek == Calendar.TUESDAY )
		{
			return getPlannedTimeTuesday();
		}
		else if ( dayOfWeek == Calendar.WEDNESDAY )
		{
			return getPlannedTimeWednesday();
		}
		else if ( dayOfWeek == Calendar.THURSDAY )
		{
			return getPlannedTimeThursday();
		}
		else if ( dayOfWeek == Calendar.FRIDAY )
		{
			return getPlannedTimeFriday();
		}
		else if ( dayOfWeek == Calendar.SATURDAY )
		{
			return getPlannedTimeSaturday();
		}
		else if ( dayOfWeek == Calendar.SUNDAY )
		{
			return getPlannedTimeSunday();
		}
		else
		{
			throw new RuntimeException(
				"Invalid constant for day of week: " + dayOfWeek );
		}
	}


	@Override
	public double getYearlyVacation()
	{
		return yearlyVacation;
	}


	@Override
	public void setYearlyVacation( double yearlyVacation )
	{
		this.yearlyVacation = yearlyVacation;
	}


	@Override
	public double getTotalVacation()
	{
		return totalVacation;
	}


	@Override
	public void setTotalVacation( double totalVacation )
	{
		this.totalVacation = totalVacation;
	}


	/**
	 * Same lazy pattern as getCostCenter: loadEmployee runs only while the field is null and has
	 * to store its result through setEmployee.
	 */
	@Override
	public Employee getEmployee()
	{
		if ( employee == null )
		{
			loadEmployee();
		}
		return employee;
	}


	@Override
	public void setEmployee( Employee employee )
	{
		this.employee = employee;
	}


	/**
	 * Subclass hook for getEmployee; it is called again on every read for as long as it leaves the
	 * employee null.
	 */
	protected abstract void loadEmployee();


	@Override
	public double getSalary()
	{
		return salary;
	}


	@Override
	public void setSalary( double salary )
	{
		this.salary = salary;
	}


	@Override
	public String getSection()
	{
		return section;
	}


	@Override
	public void setSection( String section )
	{
		this.section = section;
	}

	private String id;

	private Date begin;

	private Date end;

	/**
	 * Null means not loaded yet, and getCostCenter treats it as the trigger for loadCostCenter.
	 */
	private CostCenter costCenter;

	/**
	 * Set on its own or together with hasSapEffortType by the combined setter; getCostCenter does
	 * not check it.
	 */
	private boolean hasCostCenter;

	private boolean hasSapEffortType;

	private String sapEffortType;

	private double maxCapability;

	private double workTime;

	private double plannedTimeMonday;

	private double plannedTimeTuesday;

	private double plannedTimeWednesday;

	private double plannedTimeThursday;

	private double plannedTimeFriday;

	private double plannedTimeSaturday;

	private double plannedTimeSunday;

	/**
	 * Stored flag only; getWeekdayCapacity answers from the per-day fields whatever its value.
	 */
	private boolean hasWeekdayCapacities;

	private double yearlyVacation;

	private double totalVacation;

	/**
	 * Null means not loaded yet; getEmployee then calls loadEmployee.
	 */
	private Employee employee;

	private double salary;

	private String section;

}
