package de.norvovex.projectPlanning;

import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.ViewComponent;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.document.DocumentEntityFactory;

/**
 * Field Column
 */
public interface FieldColumn
        extends PlanViewColumn {
    
    
    
    String getField();
    
    
    String getLocalizedValue( Entity entity );
    
    
    public Value getValue( Entity entity );
    
    
    public void tuneComponent( ViewComponent component );
    
    public void setValue( DocumentEntityFactory factory, Entity entity, Value value );

    
    public Value newValue();

    /**
     * firstOfGroup tells whether the entity is first in its group, as in the absence check of the
     * button columns.
     */
    public boolean isReadOnly( Entity entity, boolean firstOfGroup );

    public void setReadOnly( boolean readOnly );

    public boolean getLocked(Entity entity, boolean firstOfGroup);
        public int getTextColumns();
    

    public void setTextColumns( int textColumns );
    
    public String getFieldName();


    
    
} // interface
