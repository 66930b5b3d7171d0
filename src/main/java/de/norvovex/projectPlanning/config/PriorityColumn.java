/*
 * Column for the Priority field. Unlike JobBasedColumn, getAbsent also returns false for projects,
 * which hold their own priority. A process returns true only when it has more than one job, and
 * milestones and any other types always return true.
 */
package de.norvovex.projectPlanning.config;

import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;

public class PriorityColumn extends SimpleFieldColumn {
    
    
    public PriorityColumn () {
        super();
        setCaption (new LocalizedString("Document", "Priority"));
        setField ("Priority");
    }

    
    public boolean getAbsent (Entity entity, boolean firstOfGroup) {
    	if ((entity == null) || ((entity.getEntityType() == EntityType.JOB) || (entity.getEntityType() == EntityType.PROJECT)))
    		return false;
    	if (entity.getEntityType() == EntityType.PROCESS) {
    		return ((de.norvovex.pmkernel.Process)entity).getJobs().size() > 1;
    	}
    	else
    		return true;
    }

    
}
