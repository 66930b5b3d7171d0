package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Budget;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Project;

import java.util.Date;

/**
 * BudgetData
 *
 */
public abstract class BudgetData implements Budget {

	/**
	 * Plain field holder for a Budget. Subclasses fill the Project relation through loadProject.
	 */
	private Date begin, end;
	private String id;
	private Project project;
	private EntityAddress entityAddress;

	/**
	 * Constructor
	 */
	public BudgetData () {
	// Implementation of abstract class
		
	}

	/**
	 * Implementation
	 */
	@Override
	public Date getBegin () {

		return begin;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setBegin ( Date begin ) {

		this.begin = begin;
	}

	/**
	 * Implementation
	 */
	@Override
	public Date getEnd () {

		return end;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setEnd ( Date end ) {

		this.end = end;
	}

	/**
	 * Implementation
	 */
	@Override
	public EntityType getEntityType () {

		return EntityType.BUDGET;
	}

	/**
	 * Implementation
	 */
	@Override
	public String getId () {

		return id;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setId ( String id ) {

		this.id = id;
	}

	/**
	 * Implementation
	 */
	@Override
	public String getCaption ( boolean includeType ) {

		// Gives the type string, a space, then the id. Without the type the leading space stays,
		// as in " 7".
		return ( includeType ? getEntityType().toString() : "" ) + " " + getId();
	}

	/**
	 * Implementation
	 */
	@Override
	public Project getProject () {

		// loadProject is expected to set the relation through setProject. While project stays
		// null, every call loads again.
		if ( project == null ) {
			loadProject();
		}
		return project;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setProject ( Project project ) {

		this.project = project;
	}

	/**
	 * Implementation: the budget takes over the planned begin and end of its project. A date the
	 * project leaves open keeps the budget's own date; a budget without project is unchanged.
	 */
	@Override
	public void applyProjectDates () {

		Project project = getProject();
		if ( project == null ) {
			return;
		}
		if ( project.getProjectBeginDatePlanning() != null ) {
			setBegin( project.getProjectBeginDatePlanning() );
		}
		if ( project.getProjectEndDatePlanning() != null ) {
			setEnd( project.getProjectEndDatePlanning() );
		}
	}

	/**
	 * Load the relation 'Project'.
	 */
	protected abstract void loadProject ();

	/**
	 * Implementation
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode () {

		// Hash and equality both rest on the entity address, so they stay consistent with each
		// other.
		return getEntityAddress().hashCode();
	}
	
	/**
	 * Implementation
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals ( Object obj ) {

		// Two instances with the same entity address are equal, even when other fields differ.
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
}
