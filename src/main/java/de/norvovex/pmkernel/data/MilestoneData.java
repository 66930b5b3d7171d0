package de.norvovex.pmkernel.data;

import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.Deadline;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectTiming;

import java.util.Date;

public abstract class MilestoneData
	extends Object
	implements Milestone
	{
	
	/**
	 * References (project, employee, deadlines, incoming and outgoing timings) are loaded on
	 * demand. A null field makes the getter call the abstract loader, which is expected to fill it
	 * through the setter. If the loader finds nothing, the field stays null and the loader runs
	 * again on the next call.
	 */
	private String	milestone;
	private String	number;
	private String	description;
	private Project	project;
	private Date	date;
	private Employee	employee;
	private Date	definitionDate;
	private String	note;
	private EntityList<Deadline>	deadlines;
	private String	mSProjectId;
	private String	sortIndex;
	private String	id;
	private EntityAddress	entityAddress;
	private EntityList<ProjectTiming>	incomingTimings;
	private EntityList<ProjectTiming>	outgoingTimings;
	private boolean	fixed;
	/**
	 * Holds 0.0 until set, so a milestone with only a date gets a timepoint at day part 0.
	 */
	private double	time;
	
	/** Creates a new instance of MilestoneData */
	protected MilestoneData()
		{
		super();
		}
	
	
	/** Gets a String.
	 * @return a String.
	 */
	public String getMilestone()
		{
		return milestone;
		}
	
	
	/** Sets given String.
	 * @param milestone the String to set.
	 */
	public void setMilestone( String milestone )
		{
		this.milestone = milestone;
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
	
	public Project getProject()
		{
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
	
	
	/** Gets a Date.
	 * @return a Date.
	 */
	public Date getDate()
		{
		return date;
		}
	
	
	/** Sets given Date.
	 * @param date the Date to set.
	 */
	public void setDate( Date date )
		{
		this.date = date;
		}
	
	public Employee getEmployee()
		{
		if( employee == null )
			{
			loadEmployee();
			}
		return employee;
		}
	
	
	/** Sets given Employee.
	 * @param employee the Employee to set.
	 */
	public void setEmployee( Employee employee )
		{
		this.employee = employee;
		}
	
	/** Loads the Employee.
	 */
	protected abstract void loadEmployee();
	
	
	/** Gets a Date.
	 * @return a Date.
	 */
	public Date getDefinitionDate()
		{
		return definitionDate;
		}
	
	
	/** Sets given Date.
	 * @param definitionDate the Date to set.
	 */
	public void setDefinitionDate( Date definitionDate )
		{
		this.definitionDate = definitionDate;
		}
	
	
	/** Gets a String.
	 * @return a String.
	 */
	public String getNote()
		{
		return note;
		}
	
	
	/** Sets given String.
	 * @param note the String to set.
	 */
	public void setNote( String note )
		{
		this.note = note;
		}
	
	public EntityList<Deadline> getDeadlines()
		{
		if( deadlines == null )
			{
			loadDeadlines();
			}
		return deadlines;
		}
	
	
	/** Sets given EntityList.
	 * @param deadlines the EntityList to set.
	 */
	public void setDeadlines( EntityList<Deadline> deadlines )
		{
		this.deadlines = deadlines;
		}
	
	/** Loads the Deadlines.
	 */
	protected abstract void loadDeadlines();
	
	
	/** Gets a String.
	 * @return a String.
	 */
	public String getMSProjectId()
		{
		return mSProjectId;
		}
	
	
	/** Sets given String.
	 * @param projectId the String to set.
	 */
	public void setMSProjectId( String projectId )
		{
		mSProjectId = projectId;
		}
	
	
	/** Gets a String.
	 * @return a String.
	 */
	public String getSortIndex()
		{
		return sortIndex;
		}
	
	
	/** Sets given String.
	 * @param sortIndex the String to set.
	 */
	public void setSortIndex( String sortIndex )
		{
		this.sortIndex = sortIndex;
		}
	
	public EntityType getEntityType()
		{
		return EntityType.MILESTONE;
		}
	
	public String getId()
		{
		return id;
		}
	
	public void setId( String pId )
		{
		id = pId;
		}
	
	public String getCaption( boolean includingType )
		{
		return( includingType ? getEntityType().toString() : "" ) + " " + getId();
		}
	
	public int hashCode()
		{
		// Identity comes only from the entity address, as in the job class; the other field values
		// play no part in hashCode or equals.
		return getEntityAddress().hashCode();
		}
	
	public boolean equals( Object o )
		{
		if( !( o instanceof Entity ) )
			{
			return false;
			}
		return getEntityAddress().equals( ( (Entity) o ).getEntityAddress() );
		}
	
	public EntityAddress getEntityAddress()
		{
		if( entityAddress == null )
			{
			// Created once on first use and reused for every later hashCode and equals call.
			entityAddress = new EntityAddress( this );
			}
		return entityAddress;
		}
	
	public EntityList<ProjectTiming> getIncomingTimings()
		{
		if( incomingTimings == null )
			{
			// Incoming and outgoing timings come from separate loaders, and nothing here keeps the
			// two lists consistent with each other.
			loadIncomingTimings();
			}
		return incomingTimings;
		}
	
	
	/** Sets given EntityList.
	 * @param incomingTimings the EntityList to set.
	 */
	public void setIncomingTimings( EntityList<ProjectTiming> incomingTimings )
		{
		this.incomingTimings = incomingTimings;
		}
	
	/** Loads the IncomingTimings.
	 */
	protected abstract void loadIncomingTimings();
	
	public EntityList<ProjectTiming> getOutgoingTimings()
		{
		if( outgoingTimings == null )
			{
			loadOutgoingTimings();
			}
		return outgoingTimings;
		}
	
	
	/** Sets given EntityList.
	 * @param outgoingTimings the EntityList to set.
	 */
	public void setOutgoingTimings( EntityList<ProjectTiming> outgoingTimings )
		{
		this.outgoingTimings = outgoingTimings;
		}
	
	/** Loads the OutgoingTimings.
	 */
	protected abstract void loadOutgoingTimings();
	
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


	public String debug()
		{
		// Formats the milestone date only; the time field is not shown.
		return toString() + " " + new DateTime( getDate() ).getDateString();
		}



	public double getTime()
		{
		return time;
		}
	
	public void setTime( double time )
		{
		this.time = time;
		}
	
	
	public PersonDayTime getTimepoint()
		{
		// Takes the day from the date and the time of day from the time field. Unlike a job's end
		// timepoint, no default applies when the time was never set.
		return new PersonDayTime( getDate(), getTime() );
		}
	
	
	public void setTimepoint( PersonDayTime timepoint )
		{
		// Inverse of getTimepoint: it stores the day and the person time so that getTimepoint
		// rebuilds the same value. The argument must not be null.
		setDate( timepoint.getDay() );
		setTime( timepoint.getPersonTime() );
		}


	}
