/*
 * Item entity whose properties are all stored in the inherited named data, keyed by the ItemFields
 * constants. The four constructors differ only in where that data comes from: a given support
 * object, a document, a new SimpleNamedDataSupport, or another entity's getData(). All four pass
 * PMKernelEntityRealmType.ITEM and "Item" to the superclass. Each property follows one pattern:
 * the getter reads a typed value by key, the setter writes it, getNull_ asks the data whether the
 * key is null, and setNull_ marks it null. There is no separate id field, because getId and setId
 * go through the Item key.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Item;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

public class ItemImpl
extends AbstractEntityImpl
implements Item {
    
    
    public ItemImpl( EntityRealm realm, NamedDataSupport nds ) {
        super( realm, PMKernelEntityRealmType.ITEM, nds, "Item");
    }
    
    public ItemImpl( EntityRealm realm, Document doc ) {
        // The realm must be an AbstractEntityRealm, because any other EntityRealm makes the cast
        // throw ClassCastException before the superclass constructor runs.
        super( realm, PMKernelEntityRealmType.ITEM, new DocumentNamedDataSupport( (AbstractEntityRealm) realm, doc), "Item");
    }
 
    public ItemImpl( EntityRealm realm ) {
        // Starts from a newly created SimpleNamedDataSupport instead of one built over a document.
        super( realm, PMKernelEntityRealmType.ITEM, new SimpleNamedDataSupport(), "Item");
    }
    
    public ItemImpl( EntityRealm realm, AbstractEntityImpl original ) {
        // Uses the original's getData() result as this item's data, and this constructor itself
        // copies no fields. original may be any AbstractEntityImpl, not only an ItemImpl.
        super( realm, PMKernelEntityRealmType.ITEM, original.getData(), "Item");
    }
    

    public String getItem() {
        return data.stringValue( ItemFields.FIELD_ITEM );
    }

    public void setItem( String s ) {
        data.setValue( ItemFields.FIELD_ITEM, s );
    }

    public boolean getNull_Item() {
        return data.getNull( ItemFields.FIELD_ITEM );
    }

    public void setNull_Item() {
        data.setNull( ItemFields.FIELD_ITEM );
    }


    public String getDescription() {
        return data.stringValue( ItemFields.FIELD_DESCRIPTION );
    }

    public void setDescription( String s ) {
        data.setValue( ItemFields.FIELD_DESCRIPTION, s );
    }

    public boolean getNull_Description() {
        return data.getNull( ItemFields.FIELD_DESCRIPTION );
    }

    public void setNull_Description() {
        data.setNull( ItemFields.FIELD_DESCRIPTION );
    }


    public String getGroup() {
        return data.stringValue( ItemFields.FIELD_GROUP );
    }

    public void setGroup( String s ) {
        data.setValue( ItemFields.FIELD_GROUP, s );
    }

    public boolean getNull_Group() {
        return data.getNull( ItemFields.FIELD_GROUP );
    }

    public void setNull_Group() {
        data.setNull( ItemFields.FIELD_GROUP );
    }


    public String getUnit() {
        return data.stringValue( ItemFields.FIELD_UNIT );
    }

    public void setUnit( String s ) {
        data.setValue( ItemFields.FIELD_UNIT, s );
    }

    public boolean getNull_Unit() {
        return data.getNull( ItemFields.FIELD_UNIT );
    }

    public void setNull_Unit() {
        data.setNull( ItemFields.FIELD_UNIT );
    }


    /**
     * Prices, stock, minimum stock and Garantie are read with doubleValue and written as double
     * under their keys, unlike the text properties, which use stringValue.
     */
    public double getPurchasePrice() {
        return data.doubleValue( ItemFields.FIELD_PURCHASE_PRICE );
    }

    public void setPurchasePrice( double d ) {
        data.setValue( ItemFields.FIELD_PURCHASE_PRICE, d );
    }

    public boolean getNull_PurchasePrice() {
        return data.getNull( ItemFields.FIELD_PURCHASE_PRICE );
    }

    public void setNull_PurchasePrice() {
        data.setNull( ItemFields.FIELD_PURCHASE_PRICE );
    }


    public double getSellingPrice() {
        return data.doubleValue( ItemFields.FIELD_SELLING_PRICE );
    }

    public void setSellingPrice( double d ) {
        data.setValue( ItemFields.FIELD_SELLING_PRICE, d );
    }

    public boolean getNull_SellingPrice() {
        return data.getNull( ItemFields.FIELD_SELLING_PRICE );
    }

    public void setNull_SellingPrice() {
        data.setNull( ItemFields.FIELD_SELLING_PRICE );
    }


    public double getStock() {
        return data.doubleValue( ItemFields.FIELD_STOCK );
    }

    public void setStock( double d ) {
        data.setValue( ItemFields.FIELD_STOCK, d );
    }

    public boolean getNull_Stock() {
        return data.getNull( ItemFields.FIELD_STOCK );
    }

    public void setNull_Stock() {
        data.setNull( ItemFields.FIELD_STOCK );
    }


    public double getMinStock() {
        return data.doubleValue( ItemFields.FIELD_MIN_STOCK );
    }

    public void setMinStock( double d ) {
        data.setValue( ItemFields.FIELD_MIN_STOCK, d );
    }

    public boolean getNull_MinStock() {
        return data.getNull( ItemFields.FIELD_MIN_STOCK );
    }

    public void setNull_MinStock() {
        data.setNull( ItemFields.FIELD_MIN_STOCK );
    }


    public double getGarantie() {
        return data.doubleValue( ItemFields.FIELD_GARANTIE );
    }

    public void setGarantie( double d ) {
        data.setValue( ItemFields.FIELD_GARANTIE, d );
    }

    public boolean getNull_Garantie() {
        return data.getNull( ItemFields.FIELD_GARANTIE );
    }

    public void setNull_Garantie() {
        data.setNull( ItemFields.FIELD_GARANTIE );
    }


    /**
     * Supplier is stored as a generic Entity, not a typed entity, and callers must handle the
     * DataNotFoundException this method declares.
     */
    public Entity getSupplier() throws DataNotFoundException {
        return data.entityValue( ItemFields.FIELD_SUPPLIER );
    }

    public void setSupplier( Entity e ) {
        data.setValue( ItemFields.FIELD_SUPPLIER, e );
    }

    public boolean getNull_Supplier() {
        return data.getNull( ItemFields.FIELD_SUPPLIER );
    }

    public void setNull_Supplier() {
        data.setNull( ItemFields.FIELD_SUPPLIER );
    }


    public String getNote() {
        return data.stringValue( ItemFields.FIELD_NOTE );
    }

    public void setNote( String s ) {
        data.setValue( ItemFields.FIELD_NOTE, s );
    }

    public boolean getNull_Note() {
        return data.getNull( ItemFields.FIELD_NOTE );
    }

    public void setNull_Note() {
        data.setNull( ItemFields.FIELD_NOTE );
    }

    /**
     * Maps the id onto the Item key: setId("A1") stores "A1" under "Item", and getItem then
     * returns "A1". Changing FIELD_ITEM changes both the id and the item value.
     */
    public String getId() {
      return getItem();
    }

    public void setId( String value ) {
      setItem( value );
    }
}
