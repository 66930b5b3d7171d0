/*
 * Field column shown only for projects.
 */
package de.norvovex.projectPlanning.config;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;

/**
 * Column applies to projects only.
 */

public class ProjectBasedColumn extends SimpleFieldColumn {

    @Override
    public boolean getAbsent( Entity entity, boolean firstOfGroup ) {

        // Any non-null entity other than a project hides the cell; a null entity counts as
        // present.
        if( entity != null && entity.getEntityType() != EntityType.PROJECT ) {
            return true;
        } else {
            return false;
        }
    }


}
