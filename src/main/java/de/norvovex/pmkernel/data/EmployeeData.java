package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Calendar;
import de.norvovex.pmkernel.CostCenter;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EmployeeContract;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Unit;

import java.util.Set;

/**
 * EmployeeData: the employee's relations, each loaded on first access by the subclass. The
 * subclass reads and writes the plain fields through its document.
 */
public abstract class EmployeeData implements Employee {

	protected Calendar calendar;
	private EntityList<EmployeeContract> contracts;
	protected Set<Job> jobs;
	private CostCenter costCenterDocument;
	private EntityList<Unit> units;
	private EntityAddress entityAddress;

	/**
	 * Constructor
	 */
	public EmployeeData () {
	// Implementation of abstract class

	}

	/**
	 * Implementation
	 */
	public Calendar getCalendar () {

		// While the field stays null, every call loads again.
		if ( calendar == null ) {
			loadCalendar();
		}
		return calendar;
	}

	/**
	 * Implementation
	 */
	public void setCalendar ( Calendar calendar ) {

		this.calendar = calendar;
	}

	/**
	 * Load the relation 'Calendar'.
	 */
	protected abstract void loadCalendar ();

	/**
	 * Implementation
	 */
	public EntityList<EmployeeContract> getContracts () {

		// While the field stays null, every call loads again.
		if ( contracts == null ) {
			loadContracts();
		}
		return contracts;
	}

	/**
	 * Implementation
	 */
	public void setContracts ( EntityList<EmployeeContract> contracts ) {

		this.contracts = contracts;
	}

	/**
	 * Load the relation 'Contracts'.
	 */
	protected abstract void loadContracts ();

	/**
	 * Implementation
	 */
	public Set<Job> getJobs () {

		// While the field stays null, every call loads again.
		if ( jobs == null ) {
			loadJobs();
		}
		return jobs;
	}

	/**
	 * Implementation
	 */
	public void setJobs ( Set<Job> jobs ) {

		this.jobs = jobs;
	}

	/**
	 * Load the relation 'Jobs'.
	 */
	protected abstract void loadJobs ();

	/**
	 * Implementation
	 */
	public CostCenter getCostCenterDocument () {

		// While the field stays null, every call loads again.
		if ( costCenterDocument == null ) {
			loadCostCenterDocument();
		}
		return costCenterDocument;
	}

	/**
	 * Implementation
	 */
	public void setCostCenterDocument ( CostCenter costCenterDocument ) {

		this.costCenterDocument = costCenterDocument;
	}

	/**
	 * Load the relation 'CostCenterDocument'.
	 */
	protected abstract void loadCostCenterDocument ();

	/**
	 * Implementation
	 */
	public EntityList<Unit> getUnits () {

		// While the field stays null, every call loads again.
		if ( units == null ) {
			loadUnits();
		}
		return units;
	}

	/**
	 * Implementation
	 */
	public void setUnits ( EntityList<Unit> units ) {

		this.units = units;
	}

	/**
	 * Load the relation 'Units'.
	 */
	protected abstract void loadUnits ();

	/**
	 * Implementation
	 */
	public EntityType getEntityType () {

		return EntityType.EMPLOYEE;
	}

	/**
	 * Implementation
	 *
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode () {

		return getEntityAddress().hashCode();
	}

	/**
	 * Implementation
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals ( Object obj ) {

		return obj instanceof Entity && getEntityAddress().equals(
			( ( Entity )obj ).getEntityAddress() );
	}

	/**
	 * Implementation
	 */
	public EntityAddress getEntityAddress () {

		// The address is created on the first request, and later calls return that same instance.
		if ( entityAddress == null ) {

			entityAddress = new EntityAddress( this );
		}
		return entityAddress;
	}

	/**
	 * Implementation
	 */
	public String toString () {

		return getCaption( true );
	}
}
