package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.ProjectPlanning;

import java.util.Date;

/**
 * One planned slot of a job, with a start, an end and a time in hours. Natural order is by start
 * date, then by address.
 */
public abstract class ProjectPlanningData implements ProjectPlanning, Comparable {
    
    
    // Job to plan
    private Job job;
    
    private Date start;
    
    private Date end;
    
    // Time in hours
    private double time;
    
    private String id;
    
    
    public Job getJob() {
        if ( job == null ) loadJob();
        return job;
    }
    
    public void setJob( Job job ) { 
    	this.job = job; 
    }
    
    protected abstract void loadJob();

    
    public Date getStart() {
        return start;
    }
    
    public void setStart( Date start ) {
        this.start = start;
    }
    
    public Date getEnd() {
        return end;
    }
    
    public void setEnd( Date end ) {
        this.end = end;
    }
    
    
    public double getTime() {
        return time;
    }
    
    public void setTime( double time ) {
        this.time = time;
    }
    
    public EntityType getEntityType() { 
    	return EntityType.PROJECT_PLANNING; 
    }
    
    public String getId() { 
    	return id; 
    }
    
    public void setId( String id ) { 
    	this.id = id; 
    }
    
    
    /**
     * A slot of 8 hours ends in "8.0h", because the double is appended as it is.
     */
    public String getCaption( boolean includeType ) {
        return
            (includeType ? getEntityType().toString() : "" ) +
            " " + getStart() +
            " - " + getEnd() +
            " " + getTime() + "h";
    }
    
    
    public int hashCode() {
        return new EntityAddress( this ).hashCode();
    }
    
    
    public boolean equals( Object obj ) {
        return 
            new EntityAddress( this )
                .equals( new EntityAddress( (Entity) obj ));
    }
    

    public String toString() {
        return getCaption( true );
    }
    

    /**
     * Both starts must be non-null. Plannings with equal starts are ordered by their addresses, so
     * a SortedSet using this order keeps both unless they are equal.
     */
    public int compareTo( Object object ) {
        int result = getStart().compareTo( ((ProjectPlanning) object).getStart() );
        if ( result == 0 && !equals( object ) ) {
            result = new EntityAddress( this ).format()
                .compareTo( new EntityAddress( (Entity) object ).format() );
        }
        return result;
    }
    
    
}
