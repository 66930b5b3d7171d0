/*
 * Holds a standalone copy of an Item's values, each field wrapped in its own SnapshotValue or left
 * as a null reference when unset. The copy constructor reads each getter of the original once and
 * routes the value through the matching setter, so later reads on the snapshot touch only its own
 * fields. Each getter asks its getNull_ method first. A null reference or a wrapper reporting
 * isNull() yields the fallback; otherwise the wrapper's typed accessor supplies the value. Each
 * setNull_ method drops the reference, which also makes has() report false for that name. The
 * Entity lifecycle methods at the end are fixed stubs with no store behind them.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.UpdateHints;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.base.AbstractSnapshotEntity;
import com.infodesire.v20.entity.base.SnapshotValue;
import com.infodesire.v20.gui.View;

import de.norvovex.pmkernel2.entities.Item;

/**
 * Detached copy of an Item with one SnapshotValue per field. Unset string and entity fields read
 * back as their DEFAULT_ constants. Unset numeric fields read back as 0.0.
 */
public class ItemSnapshot
	extends AbstractSnapshotEntity
	implements Item {

    
    /**
     * Doubles as the id, because getId and setId read and write this same wrapper.
     */
    private SnapshotValue item;
    private SnapshotValue description;
    private SnapshotValue group;
    private SnapshotValue unit;
    /**
     * For the numeric wrappers, a null reference reads back as a literal 0.0 rather than a
     * DEFAULT_ constant.
     */
    private SnapshotValue purchasePrice;
    private SnapshotValue sellingPrice;
    private SnapshotValue stock;
    private SnapshotValue minStock;
    private SnapshotValue garantie;
    /**
     * Typed only as Entity, so getSupplier returns the wrapped value without a cast.
     */
    private SnapshotValue supplier;
    private SnapshotValue note;

    /**
     * Leaves all eleven fields null, so each getter returns its fallback and has() is false for
     * every name until a setter runs.
     */
    public ItemSnapshot() {
    }

    /**
     * Numeric fields arrive as plain doubles, so an unset number on the original is stored as
     * whatever value its getter returns and counts as set here. A supplier lookup that throws
     * DataNotFoundException is skipped, leaving supplier unset.
     */
    public ItemSnapshot( Item original ) {
        super();
        
        // Each setter wraps its argument in a new SnapshotValue, so even a null string from the
        // original leaves the field reference non-null and has() true for that field.
        setItem( original.getItem() );
        setDescription( original.getDescription() );
        setGroup( original.getGroup() );
        setUnit( original.getUnit() );
        setPurchasePrice( original.getPurchasePrice() );
        setSellingPrice( original.getSellingPrice() );
        setStock( original.getStock() );
        setMinStock( original.getMinStock() );
        setGarantie( original.getGarantie() );
        // This is the only read here guarded against DataNotFoundException. When it fails,
        // supplier stays null, so getSupplier later returns DEFAULT_Supplier and has("supplier")
        // is false.
        try {
            setSupplier( original.getSupplier() );
        } catch( DataNotFoundException ex ) {
        }
        // Runs after the supplier block, so note is copied even when the supplier lookup failed.
        setNote( original.getNote() );

    }

    
    public String getItem() {
        // For example, after setItem("A7") this returns "A7", and after setNull_Item() it returns
        // DEFAULT_Item.
        if( getNull_Item() ) {
            return DEFAULT_Item;
        }
        return item.stringValue();
    }

    /**
     * Any earlier wrapper is discarded and replaced, not updated.
     */
    public void setItem( String value ) {
        this.item = new SnapshotValue( value );
    }

    public boolean getNull_Item() {
        return( item == null || item.isNull() );
    }

    /**
     * has("item") becomes false only because the reference is dropped here; setItem(null) would
     * keep it true.
     */
    public void setNull_Item() {
        this.item = null;
    }


    public String getDescription() {
        if( getNull_Description() ) {
            return DEFAULT_Description;
        }
        return description.stringValue();
    }

    public void setDescription( String value ) {
        this.description = new SnapshotValue( value );
    }

    public boolean getNull_Description() {
        return( description == null || description.isNull() );
    }

    public void setNull_Description() {
        this.description = null;
    }


    public String getGroup() {
        if( getNull_Group() ) {
            return DEFAULT_Group;
        }
        return group.stringValue();
    }

    public void setGroup( String value ) {
        this.group = new SnapshotValue( value );
    }

    public boolean getNull_Group() {
        return( group == null || group.isNull() );
    }

    public void setNull_Group() {
        this.group = null;
    }


    public String getUnit() {
        if( getNull_Unit() ) {
            return DEFAULT_Unit;
        }
        return unit.stringValue();
    }

    public void setUnit( String value ) {
        this.unit = new SnapshotValue( value );
    }

    public boolean getNull_Unit() {
        return( unit == null || unit.isNull() );
    }

    public void setNull_Unit() {
        this.unit = null;
    }


    /**
     * After setNull_PurchasePrice(), this returns 0.0 and getNull_PurchasePrice() returns true.
     * The same holds when 0.0 was stored explicitly, except that getNull_ then depends on
     * isNull().
     */
    public double getPurchasePrice() {
        // The getter alone cannot tell an unset price from a stored 0.0, because both return 0.0.
        // Only getNull_PurchasePrice separates the two cases.
        if( getNull_PurchasePrice() ) {
            return 0.0;
        }
        return purchasePrice.doubleValue();
    }

    /**
     * Takes a primitive double, so no null can be passed; clearing the field needs
     * setNull_PurchasePrice.
     */
    public void setPurchasePrice( double value ) {
        this.purchasePrice = new SnapshotValue( value );
    }

    public boolean getNull_PurchasePrice() {
        return( purchasePrice == null || purchasePrice.isNull() );
    }

    public void setNull_PurchasePrice() {
        this.purchasePrice = null;
    }


    public double getSellingPrice() {
        if( getNull_SellingPrice() ) {
            return 0.0;
        }
        return sellingPrice.doubleValue();
    }

    public void setSellingPrice( double value ) {
        this.sellingPrice = new SnapshotValue( value );
    }

    public boolean getNull_SellingPrice() {
        return( sellingPrice == null || sellingPrice.isNull() );
    }

    public void setNull_SellingPrice() {
        this.sellingPrice = null;
    }


    /**
     * For example, setStock(12.5) makes this return 12.5, and a following setNull_Stock() makes it
     * return 0.0.
     */
    public double getStock() {
        if( getNull_Stock() ) {
            return 0.0;
        }
        return stock.doubleValue();
    }

    public void setStock( double value ) {
        this.stock = new SnapshotValue( value );
    }

    public boolean getNull_Stock() {
        return( stock == null || stock.isNull() );
    }

    public void setNull_Stock() {
        this.stock = null;
    }


    public double getMinStock() {
        if( getNull_MinStock() ) {
            return 0.0;
        }
        return minStock.doubleValue();
    }

    public void setMinStock( double value ) {
        this.minStock = new SnapshotValue( value );
    }

    public boolean getNull_MinStock() {
        return( minStock == null || minStock.isNull() );
    }

    public void setNull_MinStock() {
        this.minStock = null;
    }


    /**
     * Same 0.0 fallback as the other numeric getters; this class stores the double as given, with
     * no rounding or range check.
     */
    public double getGarantie() {
        if( getNull_Garantie() ) {
            return 0.0;
        }
        return garantie.doubleValue();
    }

    public void setGarantie( double value ) {
        this.garantie = new SnapshotValue( value );
    }

    public boolean getNull_Garantie() {
        return( garantie == null || garantie.isNull() );
    }

    public void setNull_Garantie() {
        this.garantie = null;
    }


    /**
     * Declared because the Item interface declares it. It can be thrown by entityValue() when a
     * supplier is set.
     */
    public Entity getSupplier() throws DataNotFoundException {
        if( getNull_Supplier() ) {
            return DEFAULT_Supplier;
        }
        // Returns the plain Entity from the wrapper, matching the parameter type of setSupplier.
        return supplier.entityValue();
    }

    public void setSupplier( Entity value ) {
        this.supplier = new SnapshotValue( value );
    }

    public boolean getNull_Supplier() {
        return( supplier == null || supplier.isNull() );
    }

    public void setNull_Supplier() {
        this.supplier = null;
    }


    public String getNote() {
        if( getNull_Note() ) {
            return DEFAULT_Note;
        }
        return note.stringValue();
    }

    public void setNote( String value ) {
        this.note = new SnapshotValue( value );
    }

    public boolean getNull_Note() {
        return( note == null || note.isNull() );
    }

    public void setNull_Note() {
        this.note = null;
    }

    

    /**
     * The id and the item share one field, so setId overwrites item.
     */
    public String getId() {
      // Delegating keeps the id equal to the item value, including the DEFAULT_Item fallback when
      // item is unset.
      return getItem();
    }

    public void setId( String value ) {
      // No separate id field exists, so has("id") stays false even after this call while
      // has("item") becomes true.
      setItem( value );
    }

    /**
     * Checks only whether the field reference is null, not isNull(). It is false after setNull_ or
     * when the field was never set. Names are the lowerCamel field names, so "purchasePrice"
     * matches while the ItemFields key "PurchasePrice" returns false, as does any unknown name.
     */
    public boolean has( String field ) {
        // Compares the name against each field in declaration order. field must not be null, since
        // field.equals would then throw NullPointerException.
        if( field.equals( "item" ) ) {
            return item != null;
        }
        if( field.equals( "description" ) ) {
            return description != null;
        }
        if( field.equals( "group" ) ) {
            return group != null;
        }
        if( field.equals( "unit" ) ) {
            return unit != null;
        }
        if( field.equals( "purchasePrice" ) ) {
            return purchasePrice != null;
        }
        if( field.equals( "sellingPrice" ) ) {
            return sellingPrice != null;
        }
        if( field.equals( "stock" ) ) {
            return stock != null;
        }
        if( field.equals( "minStock" ) ) {
            return minStock != null;
        }
        if( field.equals( "garantie" ) ) {
            return garantie != null;
        }
        if( field.equals( "supplier" ) ) {
            return supplier != null;
        }
        if( field.equals( "note" ) ) {
            return note != null;
        }
        // Reached for any name outside the eleven above, including "id".
        return false;
    }


    /**
     * No type, realm or store. save, remove and reload do nothing, and isPersistent is false.
     * Updates are allowed but removal is not. equals(Entity) is always false.
     */
    public EntityType getEntityType() { return null; }
    public EntityRealm getRealm() { return null; }
    public DocumentValidity checkValid() { return null; }
    /**
     * Writes nothing, so changes made through the setters exist only in this object.
     */
    public void save() throws ApplicationException, DatastoreException {}
    public void save(UpdateHints uh) throws ApplicationException, DatastoreException {}
    public void remove() throws ApplicationException, DatastoreException {}
    /**
     * Together with the empty remove(), this reports that removal is not permitted even though
     * remove() itself does nothing.
     */
    public boolean getRemoveAllowed() { return false; }
    public boolean getUpdateAllowed() { return true; }
    public String getCaption(boolean uc) { return null; }
    public void reload() throws DatastoreException {}
    /**
     * This overloads rather than overrides equals(Object), so a call whose argument is typed as
     * Object goes to equals(Object), not here.
     */
    public boolean equals(Entity e) { return false; }
    public boolean isPersistent() { return false; }
    public boolean getReadAllowed() { return true; }
    public View createView(Application a) { return null; }
    /**
     * Rights are neither stored nor reported: the setter below discards its argument and this
     * getter returns null.
     */
    public IndividualAccessRights getIndividualAccessRights() { return null; }
    public void setIndividualAccessRights(IndividualAccessRights i) {  }
    /**
     * Fixed at false, consistent with the setter above keeping nothing.
     */
    public boolean rightsHaveChanged() { return false; }

}
