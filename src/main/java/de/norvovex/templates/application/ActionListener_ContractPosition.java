/*
 * Handles commands on a contract position. When the amount or the item changes, and an item is set
 * with a positive amount, it loads the item. It prices the position as amount times the item's
 * selling and purchase prices and copies the item's description. Validation merges the generic
 * validator's findings with the document's own validity and stores them.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import java.awt.event.ActionEvent;

public class ActionListener_ContractPosition implements ExtendedActionListener {

public void actionPerformed( final ActionEvent actionEvent )
    throws
        Exception {

    Document                 invoicelinedocument;
    DocumentLink             documentlink;
    Application              application;
    Document                 supportingdocument;
    double                   amount;

    // The event source is the position document; its application is used below to load the linked
    // item.
    invoicelinedocument = (Document)actionEvent.getSource();
    application         = invoicelinedocument.getApplication();

     if( actionEvent.getActionCommand().equals( "OnChange_Amount" ) ||
            actionEvent.getActionCommand().equals( "OnChange_Item" ) ) {

        // An empty item or an amount of zero or less leaves the amounts and the description
        // unchanged.
        if( !invoicelinedocument.getValue( "Item" ).isNull() && invoicelinedocument.doubleValue( "Amount" ) > 0.0 ) {

            amount    = invoicelinedocument.doubleValue( "Amount" );
            documentlink = invoicelinedocument.documentLinkValue( "Item" );
            // The item is loaded through the application using the link held in Item.
            supportingdocument     = application.getDocument( documentlink );
            // Example: amount 3 with SellingPrice 40 and PurchasePrice 25 gives AmountExternal 120
            // and AmountInternal 75.
            invoicelinedocument.setValue( "AmountExternal", amount * supportingdocument.doubleValue( "SellingPrice" ) );
            invoicelinedocument.setValue( "AmountInternal", amount * supportingdocument.doubleValue( "PurchasePrice" ) );
            // The description is overwritten with the item's description on every qualifying
            // change.
            invoicelinedocument.setValue( "Description", supportingdocument.stringValue( "Description" ) );

        }

    }
    else if( actionEvent.getActionCommand().equals( "ValidityChecking" ) ) {

        valid( invoicelinedocument );

    }
    else if( actionEvent.getActionCommand().equals( "AcceptChange" ) ) {

       acceptChange( invoicelinedocument );

    }
    else if( actionEvent.getActionCommand().equals( "AfterInsert" ) ||
                 actionEvent.getActionCommand().equals( "AfterUpdate" ) ||
                 actionEvent.getActionCommand().equals( "BeforeDelete" ) ) {
    }

}  /* actionPerformed */



/**
 * Returns false and stores the merged validity when either the generic validator or the document's
 * own validity reports something.
 */
protected boolean valid(
final Document document
) {

    DocumentValidator documentvalidator;
    DocumentValidity documentvalidity;
    Document originaldocument;

    final Application application = document.getApplication();

    // Perform the generic sanity checks
    documentvalidator = new DocumentValidator();
    documentvalidity = documentvalidator.validate( document );

    // Perform individual sanity test
    acceptChange( document );

    // They were successful
    if( documentvalidity == null )
        documentvalidity = document.getValidity();
    else
        documentvalidity.add( document.getValidity() );

    originaldocument = null;

    // A non-null merged validity is written back to the document so the application can report it.
    if( documentvalidity != null ) {
        document.setValidity( documentvalidity );
        return false;
    }

    return true;

}  /* valid */



/**
 * holdvalidity is only ever null, so this returns true and sets nothing.
 */
protected boolean acceptChange(
    final Document document
) {

    DocumentValidity holdvalidity;

   holdvalidity = null;

    // Report validity errors to the application
    if( holdvalidity != null ) {
        document.setValidity( holdvalidity );
        return false;
    }

    return true;

} /* acceptChange */



}  /* ActionListener_ContractPosition */
