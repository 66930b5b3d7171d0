/*
 * Pairs a job with its plannings, which are kept as a SortedSet. The set is filled through
 * loadPlannings on first access or set directly.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.ProjectPlannings;

import java.util.SortedSet;

public abstract class ProjectPlanningsData implements ProjectPlannings {

    private Job job;
    private SortedSet plannings;
    
    
    public Job getJob() { 
    	return job; 
    }
    
    public void setJob( Job job ) { 
    	this.job = job; 
    }
    
    public SortedSet getPlannings() {
        if ( plannings == null ) loadPlannings();
        return plannings;
    }
    
    protected abstract void loadPlannings();
    
    public void setPlannings( SortedSet plannings ) { 
    	this.plannings = plannings; 
    }
     
    public String toString() {
        // Calling toString triggers loadPlannings when nothing is cached yet.
        return getPlannings().toString();
    }    
    
    
    
}
