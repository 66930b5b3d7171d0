package de.norvovex.projectPlanning.column;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.projectPlanning.FieldColumn;

/**
 * A field column that reads and writes its field itself, for the fields the planning view does
 * not know on its own.
 */
public interface PlanningColumn extends FieldColumn {

    /**
     * True if entities of the type have the column's field.
     */
    boolean supports( EntityType entityType );

    Value getValue( Entity entity );

    void setValue( Entity entity, Value value );

    /**
     * Sets the properties of the view field the column is shown in.
     */
    void tuneField( Document document, String fieldName );

}
