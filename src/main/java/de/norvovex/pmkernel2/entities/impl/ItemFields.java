/*
 * Holds the key strings under which ItemImpl reads and writes each item property in its named
 * data. The values, not the constant names, are the keys, so changing a value changes which stored
 * entry each accessor uses.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface ItemFields {
    

    public final static String FIELD_ITEM = "Item";
    public final static String FIELD_DESCRIPTION = "Description";
    public final static String FIELD_GROUP = "Group";
    public final static String FIELD_UNIT = "Unit";
    public final static String FIELD_PURCHASE_PRICE = "PurchasePrice";
    public final static String FIELD_SELLING_PRICE = "SellingPrice";
    public final static String FIELD_STOCK = "Stock";
    public final static String FIELD_MIN_STOCK = "MinStock";
    public final static String FIELD_GARANTIE = "Garantie";
    public final static String FIELD_SUPPLIER = "Supplier";
    public final static String FIELD_NOTE = "Note";

}
