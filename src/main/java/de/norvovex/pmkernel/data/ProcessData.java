/*
 * Presents a process as a view over its list of jobs. Most getters read the first job, and most
 * setters write the same value into every job, so the jobs are kept in step. The jobs list and the
 * incoming and outgoing timing lists are loaded lazily through abstract methods that a subclass
 * implements. When there are no jobs, getters return fixed defaults: null for objects, false for
 * most flags, 0.0 for begin time, 1.0 for end time, and true for customer approval and for the
 * null-end-time flag. Equality and hash code are both taken from a cached EntityAddress.
 */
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
import de.norvovex.pmkernel.ProjectTiming;

import java.util.Date;

public abstract class ProcessData implements de.norvovex.pmkernel.Process {
	
	/**
	 * Source of nearly every property of this process; only the id and the two timing lists are
	 * stored here.
	 */
	private EntityList<Job> jobs;
	private String id;
	private EntityList<ProjectTiming> incomingTimings;
	private EntityList<ProjectTiming> outgoingTimings;

	private EntityAddress entityAddress;
	
	
	

	@Override
	public EntityType getEntityType() {
		return EntityType.PROCESS;
	}
	
	
	public String getId() {
		return id;
	}
	public void setId( String id ) {
		this.id = id;
	}

	
	@Override
	public EntityList<Job> getJobs() {
		// While the field is null, each call runs loadJobs again; every delegating method below
		// calls getJobs, often several times, so a loader that leaves it null gives a
		// NullPointerException there.
		if ( jobs == null )
			loadJobs();
		return jobs;
	}
	
	
	public void setJobs(EntityList<Job> jobs) {
		this.jobs = jobs;
	}


	/**
	 * Subclass may call setJobs() to pre-load the referenced entities.
	 */
	protected abstract void loadJobs();
	
	
	@Override
	public boolean getHasSapCommissionNumber() {
		// The first job stands for the whole process; with no jobs the answer is false.
		if ( getJobs().size() == 0 )
			return false;
		else
			return getJobs().getEntity( 0 ).getHasSapCommissionNumber();
	}


	@Override
	public String getSapCommissionNumber() {
		if ( getJobs().size() == 0 )
			return null;
		else
			return getJobs().getEntity( 0 ).getSapCommissionNumber();
	}
	
	
	@Override
	public void setSapCommissionNumber( String sapCommissionNumber ) {
		// Writes the value into each job; with no jobs nothing is stored, and a later get returns
		// the empty-list default.
		for ( int i=0; i<getJobs().size(); i++ )
			getJobs().getEntity( i ).setSapCommissionNumber( sapCommissionNumber );
	}


	@Override
	public String getDescription() {
		if ( getJobs().size() == 0 )
			return null;
		else
			return getJobs().getEntity( 0 ).getDescription();
	}
	
	
	@Override
	public void setDescription( String description ) {
		for ( int i=0; i<getJobs().size(); i++ )
			getJobs().getEntity( i ).setDescription( description );
	}
	
	
	public void setSupportAareonSapCo( boolean supportAareonSapCo ) {
		for ( int i=0; i<getJobs().size(); i++ ) {
			// Casts each job to JobData, so a Job of any other class causes a ClassCastException.
			JobData jobData = (JobData) getJobs().getEntity( i );
			jobData.setHasSapCommissionNumber( supportAareonSapCo );
		}
	}
	
	
	public String getCaption( boolean includeType ) {
		return (includeType ? getEntityType().toString() : "") + " " + getId();
	}

	
	
	/**
	 * Timings received by this Process.
	 */
	@Override
	public EntityList<ProjectTiming> getIncomingTimings() {
		// Loaded lazily: while the field is null, each call runs loadIncomingTimings again.
		if ( incomingTimings == null )
			loadIncomingTimings();
		return incomingTimings;
	}
	
	
	public void setIncomingTimings(EntityList<ProjectTiming> incomingTimings) {
		this.incomingTimings = incomingTimings;
	}
	
	
	/**
	 * Subclass may call setIncomingTimings() to pre-load the referenced entities.
	 */
	protected abstract void loadIncomingTimings();
	
	

	/**
	 * Timings outgoing of this Process.
	 */
	@Override
	public EntityList<ProjectTiming> getOutgoingTimings() {
		// Loaded lazily in the same way as the incoming timings.
		if ( outgoingTimings == null )
			loadOutgoingTimings();
		return outgoingTimings;
	}
	
	
	public void setOutgoingTimings(EntityList<ProjectTiming> outgoingTimings) {
		this.outgoingTimings = outgoingTimings;
	}
	
	
	/**
	 * Subclass may call setOutgoingTimings() to pre-load the referenced entities.
	 */
	protected abstract void loadOutgoingTimings();


	@Override
	public Project getProject() {
		if ( getJobs().size() == 0 )
			return null;
		else
			return getJobs().getEntity( 0 ).getProject();
	}

	
	@Override
	public void setProject(Project project) {
		for ( int i=0; i<getJobs().size(); i++ )
			getJobs().getEntity( i ).setProject( project );
	}

	
	
	@Override
	public Occupation getOccupation() {
		if ( getJobs().size() == 0 )
			return null;
		else
			return getJobs().getEntity( 0 ).getOccupation();
	}

	
	@Override
	public void setOccupation(Occupation occupation) {
		for ( int i=0; i<getJobs().size(); i++ )
			getJobs().getEntity( i ).setOccupation( occupation );
	}


	public String toString() {
		return getCaption( true );
	}


	@Override
	public Date getBeginDatePlanning() {
		if ( getJobs().size() == 0 )
			return null;
		else
			return getJobs().getEntity( 0 ).getBeginDatePlanning();
	}


	@Override
	public void setBeginDatePlanning(Date date) {
		for ( Job job : getJobs() ) {
			job.setBeginDatePlanning( date );
		}
	}


	@Override
	public double getBeginTime() {
		// With no jobs the begin time defaults to 0.0, while getEndTime defaults to 1.0.
		if ( getJobs().size() == 0 )
			return 0.0;
		else
			return getJobs().getEntity( 0 ).getBeginTime();
	}


	@Override
	public void setBeginTime(double time) {
		for ( int i=0; i<getJobs().size(); i++ )
			getJobs().getEntity( i ).setBeginTime( time );
	}


	@Override
	public Date getEndDatePlanning() {
		if ( getJobs().size() == 0 )
			return null;
		else
			return getJobs().getEntity( 0 ).getEndDatePlanning();
	}


	@Override
	public void setEndDatePlanning(Date date) {
		for ( Job job : getJobs() ) {
			job.setEndDatePlanning( date );
		}
	}


	@Override
	public double getEndTime() {
		if ( getJobs().size() == 0 )
			return 1.0;
		else
			return getJobs().getEntity( 0 ).getEndTime();
	}


	@Override
	public void setEndTime(double time) {
		for ( int i=0; i<getJobs().size(); i++ )
			getJobs().getEntity( i ).setEndTime( time );
	}


	@Override
	public boolean getIsClosed() {
		// True only when there is at least one job and every job has a non-null closed date; for
		// example, with three jobs where only the second has no closed date, the loop returns
		// false.
		if ( getJobs().size() == 0 )
			return false;
		else {
			for ( int i=0; i<getJobs().size(); i++ )
				if ( getJobs().getEntity( i ).getClosed() == null )
					return false;
			return true;
		}
	}


	@Override
	public Date getClosed() {
		// Reads only the first job, so it can return a date while getIsClosed is false because a
		// later job is still open.
		if ( getJobs().size() == 0 )
			return null;
		else
			return getJobs().getEntity( 0 ).getClosed();
	}


	@Override
	public void setClosed(Date closed) {
		for ( int i=0; i<getJobs().size(); i++ )
			getJobs().getEntity( i ).setClosed( closed );
	}


	@Override
	public boolean getFixed() {
		if ( getJobs().size() == 0 )
			return false;
		else
			return getJobs().getEntity( 0 ).getFixed();
	}


	@Override
	public void setFixed(boolean fixed) {
		for ( int i=0; i<getJobs().size(); i++ )
			getJobs().getEntity( i ).setFixed( fixed );
	}


	@Override
	public String debug() {
		// Joins the caption, the planned begin and end dates formatted by DateTime, and the
		// estimated time followed by " h".
		return toString() + " " + new DateTime( getBeginDatePlanning() ).getDateString() + " - " +
				new DateTime( getEndDatePlanning() ).getDateString() + " " + getEstimatedTime() + " h";
	}


	@Override
	public String getNumber() {
		// The process number is stored on each job as its process number.
		if ( getJobs().size() == 0 )
			return null;
		else
			return getJobs().getEntity( 0 ).getProcessNumber();
	}


	@Override
	public void setNumber(String number) {
		for ( int i=0; i<getJobs().size(); i++ )
			getJobs().getEntity( i ).setProcessNumber( number );
	}


	@Override
	public boolean getHasResponsible() {
		if ( getJobs().size() == 0 )
			return false;
		else
			return getJobs().getEntity( 0 ).getHasResponsible();
	}


	@Override
	public Employee getResponsible() {
		if ( getJobs().size() == 0 )
			return null;
		else
			return getJobs().getEntity( 0 ).getResponsible();
	}


	public boolean getHasCustomerApproved() {
		if ( getJobs().size() == 0 )
			return false;
		else
			return getJobs().getEntity( 0 ).getHasCustomerApproved();
	}

	
	public boolean getCustomerApproved() {
		// With no jobs approval defaults to true, while getHasCustomerApproved defaults to false.
		if ( getJobs().size() == 0 )
			return true;
		else
			return getJobs().getEntity( 0 ).getCustomerApproved();
	}


	@Override
	public PersonDayTime getStartTimepoint() {
		// Returns null without a planned begin date, which includes the case of no jobs.
		Date day = getBeginDatePlanning();
		if ( day == null )
			return null;
		else {
			double dayPart = getBeginTime();
			return new PersonDayTime( day, dayPart );
		}
	}


	@Override
	public PersonDayTime getEndTimepoint() {
		Date day = getEndDatePlanning();
		if ( day == null )
			return null;
		else {
			double dayPart = getEndTime();
			// When the first job marks its end time as null, the end is taken as 1.0 instead of
			// the value getEndTime returned.
			if ( getIsNull_EndTime() )
				dayPart = 1.0;
			return new PersonDayTime( day, dayPart );
		}
	}

	
	@Override
	public boolean getIsNull_EndTime() {
		// With no jobs the end time counts as null, which matches the 1.0 default of getEndTime.
		if ( getJobs().size() == 0 )
			return true;
		else
			return getJobs().getEntity( 0 ).getIsNull_EndTime();
	}


	@Override
	public void setStartTimepoint(PersonDayTime timepoint) {
		// Passes the whole timepoint to each job, so each job sets its own date and time from it.
		for ( Job job : getJobs() ) {
			job.setStartTimepoint( timepoint );
		}
	}


	@Override
	public void setEndTimepoint(PersonDayTime timepoint) {
		for ( Job job : getJobs() ) {
			job.setEndTimepoint( timepoint );
		}
	}


	@Override
	public int hashCode() {
		EntityAddress localEntityAddr = getEntityAddress();
		return localEntityAddr.hashCode();
	}

	@Override
	public boolean equals( Object that ) {
		// Null and non-Entity arguments return false.
		EntityAddress localEntityAddr = getEntityAddress();
		return that instanceof Entity && localEntityAddr.equals( ((Entity) that).getEntityAddress() );
	}

	@Override
	public EntityAddress getEntityAddress() {
		// Built once and reused, so hashCode and equals always use the same address object.
		if (entityAddress == null)
			entityAddress = new EntityAddress( this );
		return entityAddress;
	}

}
