/*
 * Abstract in-memory holder for a milestone: name, number, description, dates, note, sort index, a
 * project id string and a fixed flag, all kept in plain fields. The project, the employee, the
 * deadlines and the incoming and outgoing timing lists load on demand. Each of their getters calls
 * an abstract hook while its field is null, and the subclass fills the field through the public
 * setter, since the fields are private. Hashing and equality delegate to EntityAddress, toString
 * prints the caption, and debug appends the milestone date.
 */
package de.norvovex.pmkernel.data;

import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Project;

import java.util.Date;

public abstract class MilestoneData implements Milestone
{

	public String getMilestone()
	{
		return milestone;
	}


	@Override
	public void setMilestone( String milestone )
	{
		this.milestone = milestone;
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


	/**
	 * loadProject runs only while the field is null and must store via setProject. If it leaves
	 * the field null, every later call runs it again.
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


	protected abstract void loadProject();


	@Override
	public Date getDate()
	{
		return date;
	}


	@Override
	public void setDate( Date date )
	{
		this.date = date;
	}


	@Override
	public Employee getEmployee()
	{
		// Same lazy check, using loadEmployee and setEmployee.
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
	public Date getDefinitionDate()
	{
		return definitionDate;
	}


	@Override
	public void setDefinitionDate( Date definitionDate )
	{
		this.definitionDate = definitionDate;
	}


	@Override
	public String getNote()
	{
		return note;
	}


	@Override
	public void setNote( String note )
	{
		this.note = note;
	}


	/**
	 * Lazy list: loadDeadlines fills it through setDeadlines the first time it is read while null.
	 */
	@Override
	public EntityList getDeadlines()
	{
		if ( deadlines == null )
			loadDeadlines();
		return deadlines;
	}


	@Override
	public void setDeadlines( EntityList deadlines )
	{
		this.deadlines = deadlines;
	}


	protected abstract void loadDeadlines();


	@Override
	public String getMSProjectId()
	{
		return mSProjectId;
	}


	@Override
	public void setMSProjectId( String mSProjectId )
	{
		this.mSProjectId = mSProjectId;
	}


	@Override
	public String getSortIndex()
	{
		return sortIndex;
	}


	@Override
	public void setSortIndex( String sortIndex )
	{
		this.sortIndex = sortIndex;
	}


	public EntityType getEntityType()
	{
		return EntityType.MILESTONE;
	}


	@Override
	public String getId()
	{
		return id;
	}


	@Override
	public void setId( String id )
	{
		this.id = id;
	}


	/**
	 * Type prefix, a space, then the id; with includeEntityType false the text starts with the
	 * space.
	 */
	@Override
	public String getCaption( boolean includeEntityType )
	{
		return ( includeEntityType ? getEntityType().toString() : "" )
			+ " " + getId();
	}


	@Override
	public int hashCode()
	{
		return new EntityAddress( this ).hashCode();
	}


	@Override
	public boolean equals( Object entity )
	{
		// The argument is cast to Entity before the EntityAddress comparison, so it must be an
		// Entity.
		return new EntityAddress( this ).equals(
			new EntityAddress( (Entity)entity ) );
	}


	/**
	 * Incoming and outgoing timings are separate lists with separate hooks, so loading one does
	 * not fill the other.
	 */
	@Override
	public EntityList getIncomingTimings()
	{
		if ( incomingTimings == null )
		{
			loadIncomingTimings();
		}
		return incomingTimings;
	}
	
	
	@Override
	public void setIncomingTimings( EntityList incomingTimings )
	{
		this.incomingTimings = incomingTimings;
	}
	
	
	protected abstract void loadIncomingTimings();


	@Override
	public EntityList getOutgoingTimings()
	{
		if ( outgoingTimings == null )
		{
			loadOutgoingTimings();
		}
		return outgoingTimings;
	}
	
	
	@Override
	public void setOutgoingTimings( EntityList outgoingTimings )
	{
		this.outgoingTimings = outgoingTimings;
	}
	
	
	protected abstract void loadOutgoingTimings();
	
	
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
	
	
	/**
	 * The caption, a space, then the milestone date formatted by DateTime.getDateString.
	 */
	public String debug()
	{
		return toString()
			+ " "
			+ ( new DateTime( getDate() )).getDateString();
	}

	private String milestone;

	private String number;

	private String description;

	private Project project;

	private Date date;

	private Employee employee;

	private Date definitionDate;

	private String note;

	/**
	 * Null means not loaded yet; getDeadlines then calls loadDeadlines.
	 */
	private EntityList deadlines;

	private String mSProjectId;

	private String sortIndex;

	private String id;
	
	private EntityList incomingTimings;
	
	private EntityList outgoingTimings;
	
	private boolean fixed;

}
