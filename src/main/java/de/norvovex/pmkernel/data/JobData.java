package de.norvovex.pmkernel.data;

import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.time.PersonDayTime;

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
import de.norvovex.pmkernel.StandbyMode;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;

import java.util.Date;

/** A job combines an assignment of an employee to a project and a process
 * with a given estimated time. There are several stages of the job as
 * well as the actual work done.
 */
public abstract class JobData
	extends Object
	implements Job
	{
	
	/**
	 * Reference fields (project, employee, process, occupation, resource items, responsible,
	 * project plannings) use null to mean "not loaded yet". Their getters then call the matching
	 * abstract loader, which is expected to store its result through the setter. Every other field
	 * is a plain value and holds Java's default (null, false or 0.0) until it is set.
	 */
	private String				id;
	private Project				project;
	private Employee			employee;
	private de.norvovex.pmkernel.Process			process;
	private String				sapCommissionNumber;
	/**
	 * Each has-flag is stored apart from the value it goes with. No setter here changes the flag
	 * when the value changes, or the reverse, so callers keep each pair consistent themselves.
	 */
	private boolean				hasSapCommissionNumber;
	private double				estimatedTime;
	private double				targetTime;
	private double				clearedEstimatedTime;
	private double				actualTime;
	private Occupation			occupation;
	private Date				closed;
	private boolean				hasResourceItems;
	private EntityList			resourceItems;
	private boolean				hasResourceItem;
	private Entity				resourceItem;
	private Employee			responsible;
	private boolean				hasPhase;
	private String				phase;
	private boolean				hasProgressCalculation;
	private String				progressCalculation;
	private double				profitability;
	private String				description;
	private EntityAddress		entityAddress;
	private Date				beginDatePlanning;
	private Date				endDatePlanning;
	private Date				clearedBeginDatePlanning;
	private Date				clearedEndDatePlanning;
	private boolean				hasProfitability;
	private String				number;
	private boolean				fixed;
	private String				priority;
	private ProjectPlannings	projectPlannings;
	private String				processId;
	private String				processNumber;
	private boolean				automatedReleaseForTimeTracker;
	private boolean				external;
	/**
	 * Boxed so that "no external price" can be told apart from a price of zero. See
	 * getIsNull_ExternalPrice.
	 */
	private Double				externalPrice;
	private double				processEstimatedTime;
	private StandbyMode standbyMode;
	private boolean hasResponsible;
	private boolean hasCustomerApproved;
	private boolean customerApproved;
	private boolean hasRelevantForUtilization;
	private boolean isRelevantForUtilization;
	
	/** Creates a new instance of JobData */
	protected JobData()
		{
		super();
		}

	public EntityType getEntityType()
		{
		return EntityType.JOB;
		}

	public String getId()
		{
		return id;
		}
	
	public void setId( String pId )
		{
		id = pId;
		}
	
	/** Gets a Project.
	 * @return a Project.
	 */
	public Project getProject()
		{
		// Null stands for both "not loaded" and "loaded but absent". If the loader leaves the
		// project null, every later call loads again. Calling setProject with a non-null value
		// first skips loading entirely, and setProject(null) makes the next call load again.
		if( project == null )
			{
			loadProject();
			}
		return project;
		}
	
	
	/** Sets given Project.
	 * @param project the Project to set.
	 */
	public void setProject( Project project )
		{
		this.project = project;
		}
	
	/** Loads the Project.
	 */
	protected abstract void loadProject();
	
	/** Gets a Employee.
	 * @return a Employee.
	 */
	public Employee getEmployee()
		{
		// Same load-on-null rule as getProject: if the loader finds no employee, the field stays
		// null and the loader runs again on the next call.
		if( employee == null )
			{
			loadEmployee();
			}
		return employee;
		}
	
	
	/** Sets given Employee.
	 * @param pEmployee the Employee to set.
	 */
	public void setEmployee( Employee pEmployee )
		{
		employee = pEmployee;
		}
	
	/** Loads the Employee.
	 */
	protected abstract void loadEmployee();
	
	
	public boolean getHasSapCommissionNumber()
		{
		return hasSapCommissionNumber;
		}
	
	
	public void setHasSapCommissionNumber( boolean pHasSapCommissionNumber )
		{
		hasSapCommissionNumber = pHasSapCommissionNumber;
		}
	
	
	public String getSapCommissionNumber()
		{
		return sapCommissionNumber;
		}
	
	
	public void setSapCommissionNumber( String pSapCommissionNumber )
		{
		sapCommissionNumber = pSapCommissionNumber;
		}
	
	
	public void setSupportAareonSapCo( boolean pHasSapComissionNumber )
		{
		hasSapCommissionNumber = pHasSapComissionNumber;
		}
	
	/** Gets a Process.
	 * @return a Process.
	 */
	public de.norvovex.pmkernel.Process getProcess()
		{
		if( process == null )
			{
			loadProcess();
			}
		return process;
		}
	
	
	/** Sets given Process.
	 * @param process the Process to set.
	 */
	public void setProcess( de.norvovex.pmkernel.Process process )
		{
		this.process = process;
		}
	
	/** Loads the Process.
	 */
	protected abstract void loadProcess();
	
	
	/** Gets a String.
	 * @return a String.
	 */
	public String getDescription()
		{
		return description;
		}
	
	
	/** Sets given String.
	 * @param description the String to set.
	 */
	public void setDescription( String description )
		{
		this.description = description;
		}
	
	/** Gets a double.
	 * @return a double.
	 */
	public double getEstimatedTime()
		{
		return estimatedTime;
		}

	/** Gets a double.
	 * @return a double.
	 */
	public double getTargetTime()
		{
		return targetTime;
		}
	
	
	/** Sets given double.
	 * @param estimatedTime the double to set.
	 */
	public void setEstimatedTime( double estimatedTime )
		{
		this.estimatedTime = estimatedTime;
		}
	
	
	/** Gets a double.
	 * @return a double.
	 */
	public double getClearedEstimatedTime()
		{
		return clearedEstimatedTime;
		}
	
	
	/** Sets given double.
	 * @param clearedEstimatedTime the double to set.
	 */
	public void setClearedEstimatedTime( double clearedEstimatedTime )
		{
		this.clearedEstimatedTime = clearedEstimatedTime;
		}
	
	public String getCaption( boolean includingType )
		{
		// Without the type, the result still begins with the separating space, so an id of "17"
		// gives " 17". With the type, it is the entity type's text, a space, then the id.
		return( includingType ? getEntityType().toString() : "" ) + " " + getId();
		}
	
	/** Gets a Occupation.
	 * @return a Occupation.
	 */
	public Occupation getOccupation()
		{
		// getOccupation declares no throws clause, so BrokenLinkException must be unchecked. A
		// broken link raised by the loader reaches the caller of this getter unchanged.
		if( occupation == null )
			{
			loadOccupation();
			}
		return occupation;
		}
	
	
	/** Sets given Occupation.
	 * @param occupation the Occupation to set.
	 */
	public void setOccupation( Occupation occupation )
		{
		this.occupation = occupation;
		}
	
	/** Loads the Occupation.
	 */
	protected abstract void loadOccupation()
		throws BrokenLinkException;
	
	/** Gets a double.
	 * @return a double.
	 */
	public double getActualTime()
		{
		return actualTime;
		}
	
	
	/** Sets given double.
	 * @param actualTime the double to set.
	 */
	public void setActualTime( double actualTime )
		{
		this.actualTime = actualTime;
		}
	
	/** Gets a Date.
	 * @return a Date.
	 */
	public Date getClosed()
		{
		return closed;
		}
	
	
	/** Sets given Date.
	 * @param closed the Date to set.
	 */
	public void setClosed( Date closed )
		{
		this.closed = closed;
		}
	
	/** Gets a double.
	 * @return a double.
	 */
	public double getProfitability()
		{
		return profitability;
		}
	
	
	/** Sets given double.
	 * @param profitability the double to set.
	 */
	public void setProfitability( double profitability )
		{
		this.profitability = profitability;
		}
	
	public int hashCode()
		{
		// Hash and equality both come from the entity address. Two instances with the same address
		// count as the same key in hashed collections, whatever their other fields hold.
		return getEntityAddress().hashCode();
		}
	
	public boolean equals( Object o )
		{
		// Only the addresses are compared; an object that is no Entity is not equal.
		return o instanceof Entity && getEntityAddress().equals( ( (Entity) o ).getEntityAddress() );
		}
	
	public EntityAddress getEntityAddress()
		{
		if( entityAddress == null )
			{
			// Created on first use. The same address object then serves every later hashCode and
			// equals call on this instance.
			entityAddress = new EntityAddress( this );
			}
		return entityAddress;
		}
	
	/** Gets a boolean.
	 * @return a boolean.
	 */
	public boolean getHasResourceItems()
		{
		return hasResourceItems;
		}
	
	
	/** Sets given boolean.
	 * @param hasResourceItems the boolean to set.
	 */
	public void setHasResourceItems( boolean hasResourceItems )
		{
		this.hasResourceItems = hasResourceItems;
		}
	
	/** Gets a EntityList.
	 * @return a EntityList.
	 */
	public EntityList getResourceItems()
		{
		if( resourceItems == null )
			{
			// The loader runs even when getHasResourceItems is false, because that flag is not
			// consulted here.
			loadResourceItems();
			}
		return resourceItems;
		}
	
	
	/** Sets given EntityList.
	 * @param resourceItems the EntityList to set.
	 */
	public void setResourceItems( EntityList resourceItems )
		{
		this.resourceItems = resourceItems;
		}
	
	/** Loads the ResourceItems.
	 */
	protected abstract void loadResourceItems();
	
	/** Gets a boolean.
	 * @return a boolean.
	 */
	public boolean getHasResourceItem()
		{
		return hasResourceItem;
		}
	
	
	/** Sets given boolean.
	 * @param hasResourceItem the boolean to set.
	 */
	public void setHasResourceItem( boolean hasResourceItem )
		{
		this.hasResourceItem = hasResourceItem;
		}
	
	/** Gets a Entity.
	 * @return a Entity.
	 */
	public Entity getResourceItem()
		{
		if( resourceItem == null )
			{
			loadResourceItem();
			}
		return resourceItem;
		}
	
	
	/** Sets given Entity.
	 * @param resourceItem the Entity to set.
	 */
	public void setResourceItem( ResourceItem resourceItem )
		{
		this.resourceItem = resourceItem;
		}
	
	/** Loads the ResourceItem.
	 */
	protected abstract void loadResourceItem();
	
	/** Gets a Date.
	 * @return a Date.
	 */
	public Date getBeginDatePlanning()
		{
		return beginDatePlanning;
		}
	
	
	/** Sets given Date.
	 * @param beginDatePlanning the Date to set.
	 */
	public void setBeginDatePlanning( Date beginDatePlanning )
		{
		this.beginDatePlanning = beginDatePlanning;
		}
	
	/** Gets a Date.
	 * @return a Date.
	 */
	public Date getEndDatePlanning()
		{
		return endDatePlanning;
		}
	
	
	/** Sets given Date.
	 * @param endDatePlanning the Date to set.
	 */
	public void setEndDatePlanning( Date endDatePlanning )
		{
		this.endDatePlanning = endDatePlanning;
		}
	
	/** Gets a Date.
	 * @return a Date.
	 */
	public Date getClearedBeginDatePlanning()
		{
		return clearedBeginDatePlanning;
		}
	
	
	/** Sets given Date.
	 * @param clearedBeginDatePlanning the Date to set.
	 */
	public void setClearedBeginDatePlanning( Date clearedBeginDatePlanning )
		{
		this.clearedBeginDatePlanning = clearedBeginDatePlanning;
		}
	
	/** Gets a Date.
	 * @return a Date.
	 */
	public Date getClearedEndDatePlanning()
		{
		return clearedEndDatePlanning;
		}
	
	
	/** Sets given Date.
	 * @param clearedEndDatePlanning the Date to set.
	 */
	public void setClearedEndDatePlanning( Date clearedEndDatePlanning )
		{
		this.clearedEndDatePlanning = clearedEndDatePlanning;
		}
	
	/** Gets a boolean.
	 * @return a boolean.
	 */
	public boolean getHasPhase()
		{
		return hasPhase;
		}
	
	
	/** Sets given boolean.
	 * @param hasPhase the boolean to set.
	 */
	public void setHasPhase( boolean hasPhase )
		{
		this.hasPhase = hasPhase;
		}
	
	/** Gets a String.
	 * @return a String.
	 */
	public String getPhase()
		{
		return phase;
		}
	
	
	/** Sets given String.
	 * @param phase the String to set.
	 */
	public void setPhase( String phase )
		{
		this.phase = phase;
		}
	
	
	/** Gets a boolean.
	 * @return a boolean.
	 */
	public boolean getHasProfitability()
		{
		return hasProfitability;
		}
	
	
	/** Sets given boolean.
	 * @param hasProfitability the boolean to set.
	 */
	public void setHasProfitability( boolean hasProfitability )
		{
		this.hasProfitability = hasProfitability;
		}
	
	/** Gets a String.
	 * @return a String.
	 */
	public String getNumber()
		{
		return number;
		}
	
	
	/** Sets given String.
	 * @param number the String to set.
	 */
	public void setNumber( String number )
		{
		this.number = number;
		}
	
	public String toString()
		{
		return getCaption( true );
		}
	
	/** Gets a boolean.
	 * @return a boolean.
	 */
	public boolean getFixed()
		{
		return fixed;
		}
	
	
	/** Sets given boolean.
	 * @param fixed the boolean to set.
	 */
	public void setFixed( boolean fixed )
		{
		this.fixed = fixed;
		}
	
	/** Gets a String.
	 * @return a String.
	 */
	public String getPriority()
		{
		return priority;
		}
	
	
	/** Sets given String.
	 * @param priority the String to set.
	 */
	public void setPriority( String priority )
		{
		this.priority = priority;
		}
	
	/** Gets a ProjectPlannings.
	 * @return a ProjectPlannings.
	 */
	public ProjectPlannings getProjectPlannings()
		{
		if( projectPlannings == null )
			{
			loadProjectPlannings();
			}
		return projectPlannings;
		}
	
	
	/** Sets given ProjectPlannings.
	 * @param projectPlannings the ProjectPlannings to set.
	 */
	public void setProjectPlannings( ProjectPlannings projectPlannings )
		{
		this.projectPlannings = projectPlannings;
		}
	
	/** Loads the ProjectPlannings.
	 */
	protected abstract void loadProjectPlannings();
	
	
	/** Gets a String.
	 * @return a String.
	 */
	public String getProcessId()
		{
		return processId;
		}
	
	
	/** Sets given String.
	 * @param processId the String to set.
	 */
	public void setProcessId( String processId )
		{
		this.processId = processId;
		}
	
	
	/** Gets a String.
	 * @return a String.
	 */
	public String getProcessNumber()
		{
		return processNumber;
		}
	
	
	/** Sets given String.
	 * @param processNumber the String to set.
	 */
	public void setProcessNumber( String processNumber )
		{
		this.processNumber = processNumber;
		}
	
	public String debug()
		{
		// Only usable on instances that also implement JobDocument, since the cast throws
		// ClassCastException otherwise. The output puts the address-based hashCode next to the
		// hash of the owning document.
		return
			toString() +
			" " +
			new DateTime( getBeginDatePlanning() ).getDateString() +
			" - " +
			new DateTime( getEndDatePlanning() ).getDateString() +
			" " +
			getEstimatedTime() +
			" h" +
			" (" +
			hashCode() +
			") [" +
			( (JobDocument) this ).getDocument().hashCode() +
			"]";
		}
	
	
	/** Gets a boolean.
	 * @return a boolean.
	 */
	public boolean getAutomatedReleaseForTimeTracker()
		{
		return automatedReleaseForTimeTracker;
		}
	
	
	/** Sets given boolean.
	 * @param automatedReleaseForTimeTracker the boolean to set.
	 */
	public void setAutomatedReleaseForTimeTracker( boolean automatedReleaseForTimeTracker )
		{
		this.automatedReleaseForTimeTracker = automatedReleaseForTimeTracker;
		}
	
	
	/** Gets a boolean.
	 * @return a boolean.
	 */
	public boolean getExternal()
		{
		return external;
		}
	
	
	/** Sets given boolean.
	 * @param external the boolean to set.
	 */
	public void setExternal( boolean external )
		{
		this.external = external;
		}
	
	
	/** Gets a double.
	 * @return a double.
	 */
	public double getExternalPrice()
		{
		// An unset price reads as 0.0. Use getIsNull_ExternalPrice to tell it apart from an
		// explicit zero.
		return externalPrice == null ? 0.0 : externalPrice.doubleValue();
		}


	public boolean getIsNull_ExternalPrice()
		{
		return externalPrice == null;
		}
	
	
	/** Sets given Double.
	 * @param externalPrice the Double to set.
	 */
	public void setExternalPrice( Double externalPrice )
		{
		// Passing null returns the job to the "no external price" state.
		this.externalPrice = externalPrice;
		}
	
	
	/** Sets given double.
	 * @param externalPrice the double to set.
	 */
	public void setExternalPrice( double externalPrice )
		{
		// Boxes the value, so after this call getIsNull_ExternalPrice is false even for 0.0.
		this.externalPrice = new Double( externalPrice );
		}
	
	
	/** Gets a double.
	 * @return a double.
	 */
	public double getProcessEstimatedTime()
		{
		return processEstimatedTime;
		}
	
	
	/** Sets given double.
	 * @param processEstimatedTime the double to set.
	 */
	public void setProcessEstimatedTime( double processEstimatedTime )
		{
		this.processEstimatedTime = processEstimatedTime;
		}
	
	
	/** Gets a boolean.
	 * @return a boolean.
	 */
	public boolean getHasProgressCalculation()
		{
		return hasProgressCalculation;
		}
	
	
	/** Gets a String.
	 * @return a String.
	 */
	public String getProgressCalculation()
		{
		return progressCalculation;
		}
	
	
	/** Sets given boolean.
	 * @param hasProgressCalculation the boolean to set.
	 */
	public void setHasProgressCalculation( boolean hasProgressCalculation )
		{
		this.hasProgressCalculation = hasProgressCalculation;
		}
	
	
	/** Sets given String.
	 * @param progressCalculation the String to set.
	 */
	public void setProgressCalculation( String progressCalculation )
		{
		this.progressCalculation = progressCalculation;
		}
	
	
	/** Gets a StandbyMode.
	 * @return a StandbyMode.
	 */
	public StandbyMode getStandbyMode()
		{
		return standbyMode;
		}
	
	
	/** Sets given StandbyMode.
	 * @param standbyMode the StandbyMode to set.
	 */
	public void setStanbyMode( StandbyMode standbyMode )
		{
		this.standbyMode = standbyMode;
		}
	
	
	/** Gets a boolean.
	 * @return a boolean.
	 */
	public boolean getHasResponsible()
		{
		return hasResponsible;
		}
	
	
	/** Sets given boolean.
	 * @param hasResponsible the boolean to set.
	 */
	public void setHasResponsible( boolean hasResponsible )
		{
		this.hasResponsible = hasResponsible;
		}
	
	/** Loads the Responsible.
	 */
	protected abstract void loadResponsible();
	
	/** Gets a Employee.
	 * @return a Employee.
	 */
	public Employee getResponsible()
		{
		if( responsible == null )
			{
			// Loading runs regardless of getHasResponsible, which is only stored and never checked
			// here.
			loadResponsible();
			}
		return responsible;
		}
	
	
	/** Sets given Employee.
	 * @param employee the Employee to set.
	 */
	public void setResponsible( Employee employee )
		{
		this.responsible = employee;
		}
	
	
	/** Gets a boolean.
	 * @return a boolean.
	 */
	public boolean getHasCustomerApproved()
		{
		return hasCustomerApproved;
		}
	
	
	/** Sets given boolean.
	 * @param hasCustomerApproved the boolean to set.
	 */
	public void setHasCustomerApproved( boolean hasCustomerApproved )
		{
		this.hasCustomerApproved = hasCustomerApproved;
		}
	
	
	/** Gets a boolean.
	 * @return a boolean.
	 */
	public boolean getCustomerApproved()
		{
		return customerApproved;
		}
	
	
	/** Sets given boolean.
	 * @param customerApproved the boolean to set.
	 */
	public void setCustomerApproved( boolean customerApproved )
		{
		this.customerApproved = customerApproved;
		}
	
	
	/** Gets a boolean.
	 * @return a boolean.
	 */
	public boolean getHasRelevantForUtilization()
		{
		return hasRelevantForUtilization;
		}
	
	
	/** Gets a boolean.
	 * @return a boolean.
	 */
	public boolean getIsRelevantForUtilization()
		{
		return isRelevantForUtilization;
		}
	
	
	/** Sets given boolean.
	 * @param relevantForUtilization the boolean to set.
	 */
	public void setIsRelevantForUtilization( boolean relevantForUtilization )
		{
		this.isRelevantForUtilization = relevantForUtilization;
		}
	
	
	public PersonDayTime getStartTimepoint()
		{
		// Uses the begin date plus the begin time as the day part. Unlike the end timepoint,
		// nothing here substitutes a value when the begin time is unset.
		double dayPart = getBeginTime();
		return new PersonDayTime( getBeginDatePlanning(), dayPart );
		}
	
	
	public PersonDayTime getEndTimepoint()
		{
		double dayPart = getEndTime();
		// without an end time the job lasts until the end of the day
		if( getIsNull_EndTime() )
			{
			dayPart = 1;
			}
		// Only the time of day is defaulted; the end date is used as stored.
		return new PersonDayTime( getEndDatePlanning(), dayPart );
		}
	
	
	public void setStartTimepoint( PersonDayTime start )
		{
		// Splits the timepoint into the two stored fields so that getStartTimepoint rebuilds the
		// same day and person time. The argument must not be null.
		setBeginDatePlanning( start.getDay() );
		setBeginTime( start.getPersonTime() );
		}
	
	
	public void setEndTimepoint( PersonDayTime end )
		{
		// Mirror of setStartTimepoint, writing the end date and end time.
		setEndDatePlanning( end.getDay() );
		setEndTime( end.getPersonTime() );
		}
	
	}
