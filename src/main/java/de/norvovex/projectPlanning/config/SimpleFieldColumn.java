/*
 * Column bound to one document field: reading, localized display, writing and new values all go
 * through EntityUtils with the field name held here. It also stores read-only, locked and text
 * width settings, which ignore the entity unless a subclass overrides the getter, as ProjectColumn
 * does for getLocked.
 */
package de.norvovex.projectPlanning.config;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.ViewComponent;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.projectPlanning.FieldColumn;
import de.norvovex.projectPlanning.column.PlanningColumns;

/**
 * Easiest column.
 */

public class SimpleFieldColumn extends AbstractColumn implements FieldColumn {

    public static final String FIELD_NAME = "Simple";

    /**
     * Type code 3; the icon and button columns use 1 and 2.
     */
    public byte getType() {
        return 3;
    }

    @Override
    public String getLocalizedValue( Entity entity, PlanningColumns columns ) {

        return EntityUtils.getLocalizedValue( entity, getField(), columns );
    }

    public Value getValue( Entity entity, PlanningColumns columns ) {

        return EntityUtils.getValue( entity, getField(), columns );
    }

    public void setValue( DocumentEntityFactory factory, Entity entity, Value value, PlanningColumns columns ) {

        EntityUtils.setValue( factory, entity, getField(), value, columns );
    }

    /**
     * Null until setField; the column subclasses here set it in their constructors.
     */
    private String field;

    public String getField() {
        return field;
    }

    public void setField( String field ) {
        this.field = field;
    }

    public void tuneComponent( ViewComponent component, Document document ) {

        // The default -1 means no width was set, so the component keeps its own.
        if( textColumns != -1 ) {
            component.setTextColumns( textColumns );
        }
    }

    public Value newValue() {
        return EntityUtils.newValue( getField() );
    }

    private boolean readOnly = false;

    public boolean isReadOnly( Entity entity, boolean firstOfGroup ) {
        // Ignores the entity and group flag and returns the one stored setting.
        return readOnly;
    }

    public void setReadOnly( boolean readOnly ) {
        this.readOnly = readOnly;
    }

    private boolean locked = false;

    public boolean getLocked( Entity entity, boolean firstOfGroup ) {
        return locked;
    }

    /**
     * The same in every view mode.
     */
    public boolean getLocked( Entity entity, boolean firstOfGroup, byte viewMode, boolean reload ) {
        // Delegates to the two-argument form, so overriding that form, as ProjectColumn does,
        // changes this one too.
        return getLocked( entity, firstOfGroup );
    }

    public void setLocked( boolean locked ) {
        this.locked = locked;
    }

    /**
     * -1 means unset; tuneComponent skips it.
     */
    private int textColumns = -1;

    public int getTextColumns() {
        return textColumns;
    }

    public void setTextColumns( int textColumns ) {
        this.textColumns = textColumns;
    }

    public String getFieldName() {
        // Returns this class's constant "Simple" whatever field is configured; FIELD_NAME
        // constants in subclasses don't change it.
        return FIELD_NAME;
    }

}
