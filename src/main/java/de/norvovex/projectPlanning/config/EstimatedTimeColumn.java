/*
 * Defines the EstimatedTime column, shown with a localized caption and 8 text columns. getAbsent
 * returns true only for milestones, for which EntityUtils rejects this field. getLocked returns
 * true for projects and for processes with more than one job, the case where EntityUtils cannot
 * forward the estimate to a single job; a null entity returns false from both.
 */
package de.norvovex.projectPlanning.config;

import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;

public class EstimatedTimeColumn extends SimpleFieldColumn {
    
    public final static String FIELD_NAME = "EstimatedTime";
    

    public EstimatedTimeColumn () {
        super();
        setCaption (new LocalizedString ("Document", "EstimatedTime"));
        setField (FIELD_NAME);
        setTextColumns (8);
    }

    
    public boolean isTimeColumn() {
        return true;
    }

    public boolean getAbsent (Entity entity, boolean firstOfGroup) {
    	if (entity == null) {
    		return false;
    	}
    	return entity.getEntityType () == EntityType.MILESTONE;
    }

    
    public boolean getLocked (Entity entity, boolean firstOfGroup) {
    	if (entity == null) {
    		return false;
    	}
    	if (entity.getEntityType () == EntityType.PROJECT) {
    		return true;
    	}
    	else if (entity.getEntityType () == EntityType.PROCESS) {
    		de.norvovex.pmkernel.Process process = (de.norvovex.pmkernel.Process) entity;
    		if (process.getJobs().size() > 1) {
    			return true;
    		}
    		return false;
    	}
    	else {
    		return false;
    	}
    }
    
    
}
