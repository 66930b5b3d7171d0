/*
 * Abstract in-memory holder for a job: identifiers and numbers, description, estimated and actual
 * time, planning dates, phase, priority, commission number, process figures and several flags,
 * each in a private field with a getter and setter. Seven references load on demand: the project,
 * employee, process, occupation, the resource item list, the single resource item and the project
 * plannings. Each of their getters calls an abstract hook while its field is null, and a subclass
 * fills the field back through the matching public setter. Hashing and equality go through
 * EntityAddress, and toString prints the caption. debug adds planning dates, hours and hash codes
 * for tracing, and it needs the runtime object to also be a JobDocument.
 */
package de.norvovex.pmkernel.data;

import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Occupation;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectPlannings;
import de.norvovex.pmkernel.ResourceItem;
import de.norvovex.pmkernel.document.JobDocument;

import java.util.Date;

public abstract class JobData
	implements Job
{

	public EntityType getEntityType()
	{
		return EntityType.JOB;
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

	/**
	 * loadProject runs only while the field is null, and because the field is private it must
	 * store through setProject. A hook that leaves the field null makes every later call load
	 * again.
	 */
	@Override
	public Project getProject()
	{
		if ( project == null )
			loadProject();
		return project;
	}


	@Override
	public void setProject( Project project )
	{
		this.project = project;
	}


	/**
	 * Subclass hook for getProject; it is not called once a project is held, even if that project
	 * was set directly.
	 */
	protected abstract void loadProject();


	@Override
	public Employee getEmployee()
	{
		// Same lazy check as getProject, using loadEmployee and setEmployee.
		if ( employee == null )
			loadEmployee();
		return employee;
	}


	@Override
	public void setEmployee( Employee employee )
	{
		this.employee = employee;
	}


	protected abstract void loadEmployee();


	@Override
	public boolean getHasSapCommissionNumber()
	{
		return hasSapCommissionNumber;
	}


	@Override
	public void setHasSapCommissionNumber( boolean hasSapCommissionNumber )
	{
		this.hasSapCommissionNumber = hasSapCommissionNumber;
	}


	@Override
	public String getSapCommissionNumber()
	{
		return sapCommissionNumber;
	}


	@Override
	public void setSapCommissionNumber( String sapCommissionNumber )
	{
		this.sapCommissionNumber = sapCommissionNumber;
	}


	/**
	 * Only the commission-number flag follows this switch; the commission number string keeps its
	 * value.
	 */
	@Override
	public void setSupportAareonSapCo( boolean supportAareonSapCo )
	{
		this.hasSapCommissionNumber = supportAareonSapCo;
	}


	/**
	 * The fully qualified type keeps this Process apart from java.lang.Process, which every Java
	 * file imports implicitly. The lazy load works as in getProject.
	 */
	@Override
	public de.norvovex.pmkernel.Process getProcess()
	{
		if ( process == null )
			loadProcess();
		return process;
	}


	@Override
	public void setProcess( de.norvovex.pmkernel.Process process )
	{
		this.process = process;
	}


	protected abstract void loadProcess();


	@Override
	public String getDescription()
	{
		return description;
	}


	@Override
	public void setDescription( String description )
	{
		this.description = description;
	}


	@Override
	public double getEstimatedTime()
	{
		return estimatedTime;
	}


	@Override
	public void setEstimatedTime( double estimatedTime )
	{
		this.estimatedTime = estimatedTime;
	}


	/**
	 * Type prefix, a space, then the id; with includeEntityType false the result begins with the
	 * space, e.g. " 42".
	 */
	@Override
	public String getCaption( boolean includeEntityType )
	{
		return ( includeEntityType ? getEntityType().toString() : "" )
			+ " " + getId();
	}


	@Override
	public Occupation getOccupation()
	{
		if ( occupation == null )
			loadOccupation();
		return occupation;
	}


	@Override
	public void setOccupation( Occupation occupation )
	{
		this.occupation = occupation;
	}


	protected abstract void loadOccupation();


	@Override
	public double getActualTime()
	{
		return actualTime;
	}


	@Override
	public void setActualTime( double actualTime )
	{
		this.actualTime = actualTime;
	}


	@Override
	public Date getClosed()
	{
		return closed;
	}


	@Override
	public void setClosed( Date closed )
	{
		this.closed = closed;
	}


	@Override
	public int hashCode()
	{
		// hashCode and equals both use a fresh EntityAddress of this object, so they agree with
		// each other.
		return new EntityAddress( this ).hashCode();
	}


	@Override
	public boolean equals( Object entity )
	{
		// The argument is cast to Entity first, so it must be an Entity; equality is whatever
		// EntityAddress.equals decides.
		return new EntityAddress( this ).equals(
			new EntityAddress( (Entity)entity ) );
	}


	@Override
	public boolean getHasResourceItems()
	{
		return hasResourceItems;
	}


	@Override
	public void setHasResourceItems( boolean hasResourceItems )
	{
		this.hasResourceItems = hasResourceItems;
	}


	/**
	 * The hasResourceItems flag is stored separately and not consulted here, so loadResourceItems
	 * is called whenever the list is null, whatever the flag says.
	 */
	@Override
	public EntityList getResourceItems()
	{
		if ( resourceItems == null )
		{
			loadResourceItems();
		}
		return resourceItems;
	}


	@Override
	public void setResourceItems( EntityList resourceItems )
	{
		this.resourceItems = resourceItems;
	}


	protected abstract void loadResourceItems();


	@Override
	public boolean getHasResourceItem()
	{
		return hasResourceItem;
	}


	@Override
	public void setHasResourceItem( boolean hasResourceItem )
	{
		this.hasResourceItem = hasResourceItem;
	}


	/**
	 * Returns the field as a plain Entity, while the setter accepts only a ResourceItem. The hook
	 * therefore has to fill it via setResourceItem, and hasResourceItem plays no part in the null
	 * check.
	 */
	@Override
	public Entity getResourceItem()
	{
		if ( resourceItem == null )
		{
			loadResourceItem();
		}
		return resourceItem;
	}


	@Override
	public void setResourceItem( ResourceItem resourceItem )
	{
		this.resourceItem = resourceItem;
	}


	protected abstract void loadResourceItem();


	@Override
	public Date getBeginDatePlanning()
	{
		return beginDatePlanning;
	}


	@Override
	public void setBeginDatePlanning( Date beginDatePlanning )
	{
		this.beginDatePlanning = beginDatePlanning;
	}


	@Override
	public Date getEndDatePlanning()
	{
		return endDatePlanning;
	}


	@Override
	public void setEndDatePlanning( Date endDatePlanning )
	{
		this.endDatePlanning = endDatePlanning;
	}


	@Override
	public boolean getHasPhase()
	{
		return hasPhase;
	}


	@Override
	public void setHasPhase( boolean hasPhase )
	{
		this.hasPhase = hasPhase;
	}


	@Override
	public String getPhase()
	{
		return phase;
	}


	@Override
	public void setPhase( String phase )
	{
		this.phase = phase;
	}


	@Override
	public String getNumber()
	{
		return number;
	}


	@Override
	public void setNumber( String number )
	{
		this.number = number;
	}


	public String toString()
	{
		return getCaption( true );
	}


	@Override
	public boolean getFixed()
	{
		return fixed;
	}


	@Override
	public void setFixed( boolean fixed )
	{
		this.fixed = fixed;
	}


	@Override
	public String getPriority()
	{
		return priority;
	}


	@Override
	public void setPriority( String priority )
	{
		this.priority = priority;
	}


	/**
	 * Lazy like the other references: loadProjectPlannings runs while the field is null and must
	 * store through setProjectPlannings.
	 */
	@Override
	public ProjectPlannings getProjectPlannings()
	{
		if ( projectPlannings == null )
		{
			loadProjectPlannings();
		}
		return projectPlannings;
	}


	@Override
	public void setProjectPlannings( ProjectPlannings projectPlannings )
	{
		this.projectPlannings = projectPlannings;
	}


	protected abstract void loadProjectPlannings();


	@Override
	public String getProcessId()
	{
		return processId;
	}


	@Override
	public void setProcessId( String processId )
	{
		this.processId = processId;
	}


	@Override
	public String getProcessNumber()
	{
		return processNumber;
	}


	@Override
	public void setProcessNumber( String processNumber )
	{
		this.processNumber = processNumber;
	}


	public String debug()
	{
		return toString()
			+ " "
			+ ( new DateTime( getBeginDatePlanning() )).getDateString()
			+ " - "
			+ ( new DateTime( getEndDatePlanning() )).getDateString()
			+ " "
			+ getEstimatedTime()
			+ " h ("
			+ hashCode()
			+ ") ["
			+ (((JobDocument)this).getDocument().hashCode())
			+ "]";
	}
	
	
	@Override
	public boolean getAutomatedReleaseForTimeTracker()
	{
		return automatedReleaseForTimeTracker;
	}
	
	
	@Override
	public void setAutomatedReleaseForTimeTracker(
		boolean automatedReleaseForTimeTracker )
	{
		this.automatedReleaseForTimeTracker = automatedReleaseForTimeTracker;
	}


	@Override
	public boolean getExternal()
	{
		return external;
	}
	
	
	@Override
	public void setExternal( boolean external )
	{
		this.external = external;
	}
	
	
	@Override
	public double getProcessEstimatedTime()
	{
		return processEstimatedTime;
	}
	
	
	@Override
	public void setProcessEstimatedTime( double processEstimatedTime )
	{
		this.processEstimatedTime = processEstimatedTime;
	}


	@Override
	public boolean getProcessGroup()
	{
		return processGroup;
	}
	
	
	@Override
	public void setProcessGroup( boolean processGroup )
	{
		this.processGroup = processGroup;
	}


	private String id;

	private Project project;

	private Employee employee;

	/**
	 * Fully qualified for the same reason as getProcess, to avoid java.lang.Process.
	 */
	private de.norvovex.pmkernel.Process process;

	private String sapCommissionNumber;

	private boolean hasSapCommissionNumber;

	/**
	 * debug prints this value followed by "h", so it is read as hours.
	 */
	private double estimatedTime;

	private double actualTime;

	private Occupation occupation;

	private Date closed;
	
	private boolean hasResourceItems;
	
	/**
	 * Null means not loaded yet, independent of the hasResourceItems flag.
	 */
	private EntityList resourceItems;
	
	private boolean hasResourceItem;
	
	/**
	 * Declared as Entity, although setResourceItem only ever assigns a ResourceItem.
	 */
	private Entity resourceItem;
	
	private boolean hasPhase;
	
	private String phase;
	
	private String description;
	
	private Date beginDatePlanning;
	
	private Date endDatePlanning;
	
	private String number;
	
	private boolean fixed;
	
	private String priority;
	
	private ProjectPlannings projectPlannings;
	
	private String processId;
	
	private String processNumber;
	
	private boolean automatedReleaseForTimeTracker;
	
	private boolean external;
	
	/**
	 * Stored independently of estimatedTime; nothing here derives one from the other.
	 */
	private double processEstimatedTime;
	
	private boolean processGroup;

}
