/*
 * Reads an item sheet document held in the inherited bobData field: its count, selling price,
 * total, cash-up flag and the linked cost and item documents. Both price methods multiply the
 * sheet's Number by a unit price. The internal price takes that unit price from the linked Item's
 * PurchasePrice, and the external price takes it from the sheet's own SellingPrice.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

public class ItemSheet extends DirectProjectDependant {

	public ItemSheet( Document bobData ) {
		super( bobData );
	}

	public double getSellingPrice() {
		return bobData.doubleValue( "SellingPrice" );
	}

	public double getAmountTotal() {
		return bobData.doubleValue( "AmountTotal" );
	}

	public int getNumber() {
		return bobData.intValue( "Number" );
	}

	/** Shall we cash up the result value or not?
	*/
	public boolean isCashUp() {
        boolean cashUp = false;
        // Falls back to false only when getValue returns no Value object at all.
        Value cashUpSet = bobData.getValue( "CashUp" );
        if( cashUpSet != null )
            cashUp = cashUpSet.booleanValue();
        return cashUp;
	}

    /** Returns the selected external cost document for this item sheet.
    */
    public Document getCost() {
        // An empty Cost link yields null. Access or not-found errors go to the application's
        // handleException, and null is still returned.
        if( bobData.getValue( "Cost" ).isNull() )
            return null;
        DocumentLink documentLink = bobData.documentLinkValue( "Cost" );
        Document document = null;
        Application application = bobData.getApplication();
        try {
            document = application.getDocument( documentLink );
        } catch( AccessException ex ) {
            application.handleException( ex );
        } catch( DataNotFoundException ex ) {
            application.handleException( ex );
        }
        return document;
    }

    /** Returns the partial internal price based on the item's purchase price.
    */
    public double getPriceInternal() throws AccessException, DatastoreException {
        Document item = null;
        Application application = bobData.getApplication();
        // Unlike getCost, errors from loading the linked Item are not caught here; they propagate
        // to the caller.
        item = application.getDocument( bobData.documentLinkValue( "Item" ) );
        // Number is read as a double, so fractional counts are kept; for example 3 × PurchasePrice
        // 12.50 = 37.50.
        return bobData.doubleValue( "Number" ) * item.doubleValue( "PurchasePrice" );
    }

    /** Returns the partial external price based on the item's selling price.
    */
    public double getPriceExternal() {
        // Uses the sheet's own SellingPrice, with no document lookup; for example Number 2.5 × 40
        // = 100.
        return bobData.doubleValue( "Number" ) * bobData.doubleValue( "SellingPrice" );
    }

}
