/*
 * Represents a process as a view over its jobs. Apart from the id and the timing lists, it keeps
 * no values of its own. Each getter reads its value from the first job and returns null or false
 * when there are no jobs, while each setter writes the value into every job. The jobs therefore
 * agree as long as they are changed only through this class. Jobs and the incoming and outgoing
 * timings are fetched on demand through abstract load methods that subclasses implement.
 */
package de.norvovex.pmkernel.data;

import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Occupation;
import de.norvovex.pmkernel.Project;

import java.util.Date;

public abstract class ProcessData implements de.norvovex.pmkernel.Process {
    
    /**
     * Cached job list; null means it has not been loaded yet. Every delegating getter and setter
     * goes through getJobs(), so the first such call triggers loadJobs().
     */
    private EntityList jobs;
    private boolean hasSapCommissionNumber;
    
    private String id;
    
    private EntityList incomingTimings;
    private EntityList outgoingTimings;
    
    private Date beginDatePlanning;
    private Date endDatePlanning;
    
    
    public EntityType getEntityType() { 
    	return EntityType.PROCESS; 
    }

    public String getId() { 
    	return id; 
    }
    
    public void setId( String id ) { 
    	this.id = id; 
    }
         
    public EntityList getJobs() {
        if ( jobs == null ) loadJobs();
        return jobs;
    }       
           
    public void setJobs( EntityList jobs ) { 
    	this.jobs = jobs; 
    }
    
    protected abstract void loadJobs();

    
    public boolean getHasSapCommissionNumber() {
        if ( getJobs().size() == 0    ) return false;
        // Only the first job is asked; if the jobs disagree, the values of the others are not
        // seen.
        return ((Job) getJobs().get( 0 )).getHasSapCommissionNumber();
    }

    
    public String getSapCommissionNumber() {
        if ( getJobs().size() == 0    ) return null;
        return ((Job) getJobs().get( 0 )).getSapCommissionNumber();
    }
    
    
    public void setSapCommissionNumber( String sapCommissionNumber ) {
        // With no jobs the loop does nothing and the value is dropped, so a later
        // getSapCommissionNumber() still returns null.
        for ( int i = 0; i < getJobs().size(); i++ ) {
            ((Job) getJobs().get( i )).setSapCommissionNumber( sapCommissionNumber );
        }
    }

    
    public String getDescription() {
        if ( getJobs().size() == 0    ) return null;
        return ((Job) getJobs().get( 0 )).getDescription();
    }

    
    public void setDescription( String description ) {
        for ( int i = 0; i < getJobs().size(); i++ ) {
            ((Job) getJobs().get( i )).setDescription( description );
        }
    }

    
    /**
     * Unlike the other setters, this casts each job to JobData, so every job in the list must be a
     * JobData or the cast throws ClassCastException. It sets the per-job flag that
     * getHasSapCommissionNumber reads back from the first job.
     */
    public void setSupportAareonSapCo( boolean supportAareonSapCo ) {
        for ( int i = 0; i < getJobs().size(); i++ ) {
            ((JobData) getJobs().get( i )).setHasSapCommissionNumber( supportAareonSapCo );
        }
    }    
    
    public String getCaption( boolean includeType ) {
        return
            (includeType ? getEntityType().toString() : "" ) +
            " " + getId();
    }
    
    
    public EntityList getIncomingTimings() {
        // Loaded once; a loader that leaves the field null makes each call load again.
        if ( incomingTimings == null ) loadIncomingTimings();
        return incomingTimings;
    }
    
    public void setIncomingTimings( EntityList incomingTimings ) { 
    	this.incomingTimings = incomingTimings; 
    }
    
    protected abstract void loadIncomingTimings();

    
    public EntityList getOutgoingTimings() {
        if ( outgoingTimings == null ) loadOutgoingTimings();
        return outgoingTimings;
    }
    
    public void setOutgoingTimings( EntityList outgoingTimings ) { 
    	this.outgoingTimings = outgoingTimings; 
    }
    
    protected abstract void loadOutgoingTimings();

    
    public Project getProject() {
        if ( getJobs().size() == 0    ) return null;
        return ((Job) getJobs().get( 0 )).getProject();
    }

    
    public void setProject( Project project ) {
        for ( int i = 0; i < getJobs().size(); i++ ) {
            ((Job) getJobs().get( i )).setProject( project );
        }
    }

    public Occupation getOccupation() {
        if ( getJobs().size() == 0 ) return null;
        return ((Job) getJobs().get( 0 )).getOccupation();
    }

    public void setOccupation( Occupation occupation ) {
        for ( int i = 0; i < getJobs().size(); i++ ) {
            ((Job) getJobs().get( i )).setOccupation( occupation );
        }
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

    
    public Date getBeginDatePlanning() {
        if ( getJobs().size() == 0 ) return null;
        return ((Job) getJobs().get( 0 )).getBeginDatePlanning();
    }

    
    public void setBeginDatePlanning( Date beginDatePlanning ) {
        for ( int i = 0; i < getJobs().size(); i++ ) {
            ((Job) getJobs().get( i )).setBeginDatePlanning( beginDatePlanning );
        }
    }

    
    public Date getEndDatePlanning() {
        if ( getJobs().size() == 0 ) return null;
        return ((Job) getJobs().get( 0 )).getEndDatePlanning();
    }

    
    public void setEndDatePlanning( Date endDatePlanning ) {
        for ( int i = 0; i < getJobs().size(); i++ ) {
            ((Job) getJobs().get( i )).setEndDatePlanning( endDatePlanning );
        }
    }
    
    
    public boolean getIsClosed() {
        // A process without jobs counts as not closed.
        if ( getJobs().size() == 0 ) return false;
        // The process is closed only when every job has a closed date. With three jobs where the
        // second has none, the loop returns false at i = 1; if all three have one, the result is
        // true.
        for ( int i = 0; i < getJobs().size(); i++ ) {
            if ( ((Job) (getJobs().get( i ))).getClosed() == null ) {
                return false;
            }
        }
        return true;
    }
    
    
    public Date getClosed() {
        // Returns only the first job's date, so it can be non-null while getIsClosed() is false
        // because another job has no closed date.
        if ( getJobs().size() == 0 ) return null;
        return ((Job) getJobs().get( 0 )).getClosed();
    }
    
    public void setClosed( Date closed ) {
        for ( int i = 0; i < getJobs().size(); i++ ) {
            ((Job) getJobs().get( i )).setClosed( closed );
        }
    }
    
    
    public boolean getFixed() {
        if ( getJobs().size() == 0 ) return false;
        return ((Job) getJobs().get( 0 )).getFixed();
    }
    
    
    public void setFixed( boolean fixed ) {
        for ( int i = 0; i < getJobs().size(); i++ ) {
            ((Job) getJobs().get( i )).setFixed( fixed );
        }
    }
    
    
    public String debug() {
        // Both planning dates come from the first job, so with no jobs null dates are handed to
        // DateTime.
        return
            toString() + " " +
            new DateTime( getBeginDatePlanning() ).getDateString() + " - " +
            new DateTime( getEndDatePlanning()   ).getDateString() + " " +
            getEstimatedTime() + " h"
            ;
    }
    
    
    public String getNumber() {
        if ( getJobs().size() == 0 ) return null;
        // The process number is stored on each job as its process number, and here it is read from
        // the first job.
        return ((Job) getJobs().get( 0 )).getProcessNumber();
    }
    
    
    public void setNumber( String number ) {
        for ( int i = 0; i < getJobs().size(); i++ ) {
            ((Job) getJobs().get( i )).setProcessNumber( number );
        }
    }
    
    
    
}
