/*
 * Column for the Occupation reference, 20 text columns wide. getAbsent returns true for milestones
 * and projects, which have no Occupation case in EntityUtils, and leaves every other entity,
 * including null, to ProcessBasedColumn.
 */
package de.norvovex.projectPlanning.config;

import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;

public class OccupationColumn extends ProcessBasedColumn {
    
    public final static String FIELD_NAME = "Occupation";


    public OccupationColumn () {
        super();
        setCaption (new LocalizedString("Document", "Occupation"));
        setField (FIELD_NAME);
        setTextColumns (20);
    }

    
    public boolean getAbsent (Entity entity, boolean firstOfGroup) {
        if (entity != null && ((entity.getEntityType () == EntityType.MILESTONE) || (entity.getEntityType () == EntityType.PROJECT)))
            return true;
        else
        	return super.getAbsent(entity, firstOfGroup);
    }

    
}
