/*
 * Column editing the ResourceItem field with a text width of 20, built on JobBasedColumn.
 */
package de.norvovex.projectPlanning.config;

import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;

/**
 * Column applies to resources.
 */

public class ResourceColumn extends JobBasedColumn {

    public static final String FIELD_NAME = "ResourceItem";

    public ResourceColumn() {

        setCaption( new LocalizedString( "Document", FIELD_NAME ) );
        setField( FIELD_NAME );
        setTextColumns( 20 );
    }



    public boolean getAbsent( Entity entity, boolean firstOfGroup ) {

        // Processes, projects and milestones hide the cell; jobs, any other type and a null entity
        // show it.
        if( entity != null &&
                ( entity.getEntityType() == EntityType.PROCESS ||
                        entity.getEntityType() == EntityType.PROJECT ||
                        entity.getEntityType() == EntityType.MILESTONE ) ) {

            return true;
        } else {
            return false;
        }
    }


}
