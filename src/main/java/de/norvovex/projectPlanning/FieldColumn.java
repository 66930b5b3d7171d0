/*
 * Contract for plan-view columns bound to one document field: values can be read raw or localized,
 * written back through a DocumentEntityFactory, and each entity and row can be asked whether the
 * cell is read-only or locked.
 */
package de.norvovex.projectPlanning;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.ViewComponent;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.projectPlanning.column.PlanningColumns;

/**
 * Field Column
 */
public interface FieldColumn
        extends PlanViewColumn {
    
    
    
    String getField();
    
    
    String getLocalizedValue( Entity entity, PlanningColumns columns );
    
    
    public Value getValue( Entity entity, PlanningColumns columns );
    
    
    public void tuneComponent( ViewComponent component, Document document );
    
    /**
     * Writing takes the factory and the column set alongside the entity, so an implementation can
     * create or update entity data through them.
     */
    public void setValue( DocumentEntityFactory factory, Entity entity, Value value, PlanningColumns columns );

    
    public Value newValue();

    public boolean isReadOnly( Entity entity, boolean firstOfGroup );

    public void setReadOnly( boolean readOnly );

    public boolean getLocked(Entity entity, boolean firstOfGroup);

    /**
     * As getLocked(entity, firstOfGroup), asked in the given view mode.
     */
    public boolean getLocked(Entity entity, boolean firstOfGroup, byte viewMode, boolean reload);
        public int getTextColumns();
    

    public void setTextColumns( int textColumns );
    
    public String getFieldName();


    
    
} // interface
