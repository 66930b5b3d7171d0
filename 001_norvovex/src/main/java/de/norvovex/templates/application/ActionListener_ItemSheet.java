/*
 * Maintains item sheet documents. AfterCreate fills defaults: an Employee link from the current
 * user, today's date, a selling price of zero, CashUp false, and ReceiptDate and Status where
 * those fields exist. valid derives AmountTotal from the selling price and Number, and
 * BeforeDelete refuses to delete a sheet whose CashUp flag is set. A SellingPrice of zero is the
 * signal for valid to copy the linked Item's price, which is why AfterCreate starts it at zero.
 * For a stored sheet, valid also compares the recomputed total with the stored one and flags a
 * cashed-up sheet whose total changed.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
  * An extended action listener
  */
public class ActionListener_ItemSheet implements ExtendedActionListener {

        /** 
          * Constructs a new ActionListener_ItemSheet 
          */
        public ActionListener_ItemSheet () {
        }

        /** 
          * Performs an action on a document
          * @param e The event to be handeled (Command field must contain a project specified command)
          */
        public void actionPerformed ( ActionEvent e ) throws Exception {

                // The event source is cast to Document, so the listener only works when attached
                // to documents.
                Document document = (Document) e.getSource ();

                // dispatch events
                if ( e.getActionCommand () . equals ( "AfterCreate" ) ) {
                    Application application = document.getApplication ();

                    // set employee
                    Projectile projectile = (Projectile) application.getData ( "Projectile" );
                    // The current user comes from the Projectile object held in the application's
                    // data under "Projectile". When getUser returns null, Employee keeps its
                    // initial value.
                    Document user = projectile.getUser ();
                    if ( user != null ) {
                        Value userEmployee = user.getValue ( "Employee" );
                        // Employee receives a link built from the user document returned by
                        // Projectile.
                        document.setValue ( "Employee", new DocumentLink ( user ) ) ;
                    }

                    // set date
                    DateTime today = application.now ();
                    // Date and ReceiptDate both take the same current time, but are wrapped with
                    // different type bytes, 5 here and 4 for ReceiptDate.
                    document.setValue ( "Date", new Value ( today, (byte) 5 ) ) ;

                    // set selling price
                    document.setValue ( "SellingPrice", new Value ( 0 ) ) ;

                    // set 'Cashed Up'
                    if ( document.hasValue ( "CashUp" ) ) {
                        // CashUp, ReceiptDate and Status are optional fields and are only
                        // initialised when hasValue reports them for this document.
                        document.setValue ( "CashUp", new Value ( false ) ) ;
                    }

                    // set 'ReceiptDate'
                    if ( document.hasValue ( "ReceiptDate" ) ) {
                        document.setValue ( "ReceiptDate", new Value ( today, (byte) 4 ) ) ;
                    }

                    // set 'Status'
                    if ( document.hasValue ( "Status" ) ) {
                        // A new sheet starts in the status "Not Included".
                        document.setValue ( "Status", new Value ( "Not Included" ) ) ;
                    }
                }
                else
                    if ( e.getActionCommand () . equals ( "ValidityChecking" ) ) {
                    valid ( document );
                }
                else
                    if ( e.getActionCommand () . equals ( "AcceptChange" ) ) {
                    acceptChange ( document );
                }
                else
                    if ( e.getActionCommand () . equals ( "AfterInsert" ) ) {
                }
                else
                    if ( e.getActionCommand () . equals ( "BeforeDelete" ) ) {
                    Application application = document.getApplication ();
                    boolean isBilled = false;
                    // A missing or null CashUp counts as not invoiced, so such a sheet can be
                    // deleted.
                    if ( document.getValue ( "CashUp" ) != null && !document.getValue ( "CashUp" ) . isNull () ) {
                        isBilled = document.booleanValue ( "CashUp" );
                    }

                    if ( isBilled ) {
                        // Throwing here stops the delete; the message names the sheet through its
                        // display name.
                        throw new ApplicationException ( new LocalizedString ( "Error", "This item sheet has already been invoiced and may not be deleted: '$0' ", document.getDisplayName () ) );
                    }
                }
            }

        /** 
          * Checks a document 
          * @param document The document to be checked
          */
        protected boolean valid ( Document document ) {

                Application application = document.getApplication ();

                // check self 
                DocumentValidator validator = new DocumentValidator ();
                // The document's own validity is merged in only after acceptChange runs, further
                // down, not at this point.
                DocumentValidity validity = validator.validate ( document );

                // formulate 'AmountTotal'
                DocumentLink link = document.documentLinkValue ( "Item" );
                double sellingPrice = 0;
                // A SellingPrice of 0 marks the price as not set on the sheet, which triggers the
                // copy from the linked Item below.
                double mySellingPrice = document.doubleValue ( "SellingPrice" );
                double number = document.doubleValue ( "Number" );
                Document item = null;
                try {
                    // If the Item cannot be loaded, the error goes to handleException, item stays
                    // null and the sheet's own price is used unchanged.
                    item = application.getDocument ( link );
                }
                catch ( DatastoreException ex ) {
                    application.handleException ( ex );
                }
                catch ( AccessException ex ) {
                    application.handleException ( ex );
                }
                if ( item != null ) {
                    Value selling = item.getValue ( "SellingPrice" );
                    sellingPrice = selling.doubleValue ();
                    // A price of exactly zero is always replaced by the Item's price when the Item
                    // loads, so a sheet cannot keep a zero price while its Item has a non-zero
                    // one.
                    if ( mySellingPrice == 0 ) {
                        document.setValue ( "SellingPrice", new Value ( sellingPrice ) );
                        mySellingPrice = sellingPrice;
                    }
                }
                // Example: an Item price of 12.5 copied into a sheet with Number 3 gives an
                // AmountTotal of 37.5.
                sellingPrice = mySellingPrice * number;
                Value amountValue = new Value ( sellingPrice );
                // The total is stored rounded to six decimals; the invoiced check below compares
                // at two decimals.
                amountValue.round ( 6 );
                document.getValue ( "AmountTotal" ) . setValue ( amountValue.doubleValue () ) ;

                // if item sheet has been invoiced, its 'AmountTotal' may not be changed
                if ( document.getState () != 0 ) {

                    // get original document
                    Document original = null;
                    // Only a sheet in a non-zero state is compared with a reloaded copy, which
                    // holds the stored AmountTotal next to the one just recomputed.
                    original = new DocumentImpl ( document );
                    try {
                        original.cloneFrom ( document, true, false );
                        original.reload ();
                    }
                    catch ( DatastoreException ex ) {
                        // If reloading fails, the error is passed to handleException and the
                        // comparison still runs on the copy.
                        application.handleException ( ex );
                    }

                    Value originalAmountTotal = new Value ( original.doubleValue ( "AmountTotal" ) );
                    originalAmountTotal.round ( 2 );

                    Value amountTotal = new Value ( document.doubleValue ( "AmountTotal" ) );
                    amountTotal.round ( 2 );

                    // Totals that match after rounding to two decimals pass, so a change in
                    // SellingPrice or Number that leaves the total the same is allowed even on an
                    // invoiced sheet.
                    if ( !amountTotal.compareTo ( (byte) 0, originalAmountTotal ) ) {
                        boolean isBilled = false;
                        if ( document.getValue ( "CashUp" ) != null && !document.getValue ( "CashUp" ) . isNull () ) {
                            isBilled = document.booleanValue ( "CashUp" );
                        }

                        // A changed total is rejected only when CashUp is true; a sheet that is
                        // not cashed up may change its total freely.
                        if ( isBilled ) {
                            String message = application.getCaption ( "Error", "This item sheet has already been invoiced and may not be altered" );

                            // When the validator had already reported something, the document's
                            // current validity is merged in before the AmountTotal error is added.
                            if ( validity == null ) {
                                validity = new DocumentValidity ( application, (byte) 2, null );
                            }
                            else {
                                validity.add ( document.getValidity () );
                            }
                            // AmountTotal is marked with severity byte 2 and a localized caption
                            // from the Error group.
                            validity.invalidateField ( "AmountTotal", (byte) 2, message );
                        }
                    }
                }

                // check for change
                acceptChange ( document );
                // The document's own validity is merged in a second time here, after acceptChange,
                // so what acceptChange leaves on the document is included.
                if ( validity == null )
                    validity = document.getValidity ();
                else
                    validity.add ( document.getValidity () );

                //invalidate document if failed
                if ( validity != null ) {
                    // The combined validity replaces the document's validity and the sheet is
                    // reported invalid.
                    document.setValidity ( validity );
                    return false;
                }
                return true;
            }

        /** 
          * Checks a document for a change
          * @param document The document to be checked
          */
        protected boolean acceptChange ( Document document ) {

                // The local validity is always null here, so the method keeps the document's
                // validity as it is and returns true.
                DocumentValidity validity = null;

                //invalidate document if failed
                if ( validity != null ) {
                    document.setValidity ( validity );
                    return false;
                }
                return true;
            }
    }
