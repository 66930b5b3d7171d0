/*
 * Process-based column editing the Project field with a text width of 20, locked for every job.
 */
package de.norvovex.projectPlanning.config;

import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;

/**
 *
 * Column for project selection.
 */

public class ProjectColumn extends ProcessBasedColumn {

    public static final String FIELD_NAME = "Project";

    public ProjectColumn() {

        setCaption( new LocalizedString( "Document", FIELD_NAME ) );
        setField( FIELD_NAME );
        setTextColumns( 20 );
    }



    /**
     * Jobs are always locked and everything else, including null, never is; the flag from
     * setLocked isn't consulted.
     */
    public boolean getLocked( Entity entity, boolean firstOfGroup ) {

        if( entity != null && entity.getEntityType() == EntityType.JOB ) {
            return true;
        } else {
            return false;
        }
    }


}
