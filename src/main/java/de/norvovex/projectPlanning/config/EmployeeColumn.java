/*
 * Binds the column to the "Employee" field, 20 text columns wide, and widens the inherited absence
 * rule so that milestone rows show it too.
 */
package de.norvovex.projectPlanning.config;

import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;

/**
 * Employee of a job, or of a milestone; projects have none.
 */
public class EmployeeColumn extends JobBasedColumn {

    public final static String FIELD_NAME = "Employee";

    public EmployeeColumn() {
        super();
        setCaption( new LocalizedString( "Document", FIELD_NAME ) );
        setField( FIELD_NAME );
        setTextColumns( 20 );
    }

    public boolean getAbsent( Entity entity, boolean firstOfGroup ) {
        // Milestone rows always show the cell; every other row, including a null new row, follows
        // JobBasedColumn.
        if ( entity != null && entity.getEntityType() == EntityType.MILESTONE )
            return false;
        return super.getAbsent( entity, firstOfGroup );
    }

}
