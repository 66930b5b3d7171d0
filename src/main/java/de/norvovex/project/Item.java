package de.norvovex.project;

import com.infodesire.v20.document.Document;

/**
 * An article: what it costs (PurchasePrice) and what it is sold for (SellingPrice), each per
 * unit.
 */
public class Item {

    private Document item;

    public Item( Document item ) {
        this.item = item;
    }

    public double getPurchasePrice() {
        return item.doubleValue( "PurchasePrice" );
    }

    public double getSellingPrice() {
        return item.doubleValue( "SellingPrice" );
    }

}
