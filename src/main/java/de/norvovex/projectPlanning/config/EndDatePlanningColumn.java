/*
 * Binds the column to the "EndDatePlanning" field, 10 text columns wide. It replaces the inherited
 * absence rule: only milestone rows leave the cell empty, while a null entity, a new row, shows
 * it.
 */
package de.norvovex.projectPlanning.config;

import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;

/**
 * Planned end; milestones have none.
 */
public class EndDatePlanningColumn extends SimpleFieldColumn {

    public final static String FIELD_NAME = "EndDatePlanning";

    public EndDatePlanningColumn() {
        super();
        setCaption( new LocalizedString( "Document", FIELD_NAME ) );
        setField( FIELD_NAME );
        setTextColumns( 10 );
    }

    public boolean getAbsent( Entity entity, boolean firstOfGroup ) {
        return entity != null && entity.getEntityType() == EntityType.MILESTONE;
    }

}
