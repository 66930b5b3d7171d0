/*
 * Base for columns whose field is held by a job. getAbsent returns false for jobs and for null,
 * true for processes with more than one job, and true for every other entity type.
 */
package de.norvovex.projectPlanning.config;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;

public class JobBasedColumn extends SimpleFieldColumn {
    
    
    public JobBasedColumn () {
        super();
    }

    
    public boolean getAbsent (Entity entity, boolean firstOfGroup) {
    	
    	if ((entity == null) || (entity.getEntityType() == EntityType.JOB))
    		return false;
    	if (entity.getEntityType() == EntityType.PROCESS) {
    		return ((de.norvovex.pmkernel.Process)entity).getJobs().size() > 1;
    	}
    	else
    		return true;
    }

    
}
