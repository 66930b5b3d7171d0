/*
 * Computes an item's Total during validity checking from its SellingPrice, the span from DateBegin
 * to DateEnd and a Period keyword, and flags reversed dates on DateEnd. actionPerformed sends
 * ValidityChecking to valid and AcceptChange to acceptChange; AfterInsert and BeforeDelete do
 * nothing. valid merges the generic validator's result with the document's own validity and stores
 * any problem on the document, returning false in that case.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
  * An extended action listener
  */
public class ActionListener_Item implements ExtendedActionListener {

        /** 
          * Constructs a new ActionListener_Item 
          */
        public ActionListener_Item () {
        }

        /** 
          * Performs an action on a document
          * @param e The event to be handeled (Command field must contain a project specified command)
          */
        public void actionPerformed ( ActionEvent e ) throws Exception {

                // Every event source is cast to Document, so this listener must only be attached
                // to documents.
                Document document = (Document) e.getSource ();

                // dispatch events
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
                // A null result from validate means the generic validator found nothing, and the
                // merge below keeps null for that case.
                DocumentValidity validity = validator.validate ( document );
                acceptChange ( document );
                if ( validity == null )
                    validity = document.getValidity ();
                else
                    validity.add ( document.getValidity () );

                // fill total amount if there is enought information in the item (DateBegin, DateEnd, Period, Total)
                if ( document.hasValue ( "DateBegin" ) &&
                     document.hasValue ( "DateEnd" ) &&
                     document.hasValue ( "Period" ) &&
                     document.hasValue ( "Total" ) ) {
                    // The Total calculation runs only when hasValue reports all four of DateBegin,
                    // DateEnd, Period and Total; otherwise Total is left untouched.
                    DateTime begin = new DateTime ( document.getValue ( "DateBegin" ) . dateValue () );
                    DateTime end = new DateTime ( document.getValue ( "DateEnd" ) . dateValue () );
                    // The per-period price is read from SellingPrice, and its value is multiplied
                    // by the number of periods counted below.
                    Value amount = document.getValue ( "SellingPrice" );
                    Value period = document.getValue ( "Period" );
                    double netto = 0;
                    netto = amount.doubleValue ();
                    double nettoResult = netto;

                    // if date 'end' earlier than date 'begin'
                    if ( begin.compare ( end ) > 0 ) {
                        // When DateBegin lies after DateEnd, DateEnd is flagged with severity byte
                        // 2 and no Total is written.
                        if ( validity == null )
                            validity = new DocumentValidity ( application, (byte) 2, null );
                        validity.invalidateField ( "DateEnd", (byte) 2, "Dates of begin and end of period in wrong order" );
                    }
                    else {

                        // determine number of periods between 'begin' and 'end'
                        DateTime rangeDate = begin;
                        // rangeDate is the same DateTime object as begin, so the loop advances
                        // begin itself; the loop ends only because add moves rangeDate forward in
                        // place.
                        int periods = 0;

                        // add one period until 'begin' later than date 'end'
                        while ( rangeDate.compare ( end ) <= 0 ) {

                            // add periods
                            if ( period.compareTo ( (byte) 0, new Value ( "Daily" ) ) ) {
                                // The loop counts every started period whose start is on or before
                                // DateEnd, so the end date is inclusive. Example: Daily from the
                                // 1st to the 3rd passes the 1st, 2nd and 3rd and gives 3 periods.
                                rangeDate.add ( Calendar.DAY_OF_YEAR, 1 );
                            }
                            else
                                if ( period.compareTo ( (byte) 0, new Value ( "Weekly" ) ) ) {
                                rangeDate.add ( Calendar.DAY_OF_YEAR, 7 );
                            }
                            else
                                if ( period.compareTo ( (byte) 0, new Value ( "Monthly" ) ) ) {
                                // Example: Monthly from January 1 to January 31 moves once to
                                // February 1, which lies past the end, so the count is 1; ending
                                // on February 1 would give 2.
                                rangeDate.add ( Calendar.MONTH, 1 );
                            }
                            else
                                if ( period.compareTo ( (byte) 0, new Value ( "Quartal" ) ) ) {
                                rangeDate.add ( Calendar.MONTH, 3 );
                            }
                            else
                                if ( period.compareTo ( (byte) 0, new Value ( "Halfyearly" ) ) ) {
                                rangeDate.add ( Calendar.MONTH, 6 );
                            }
                            else
                                if ( period.compareTo ( (byte) 0, new Value ( "Yearly" ) ) ) {
                                rangeDate.add ( Calendar.YEAR, 1 );
                            }
                            else {
                                // 'Once'
                                periods++;
                                // Any period value not matched above, such as Once, counts exactly
                                // one period however far apart the dates are. The extra increment
                                // before the break keeps that count at 1.
                                break;
                            }

                            //increase number of periods
                            periods++;
                        }

                        // caclulate total amount
                        nettoResult *= periods;

                        //set total amount
                        Value total = new Value ( nettoResult );
                        // Example: a SellingPrice of 12.5 over 3 periods gives 37.5, stored in
                        // Total after rounding to six decimals.
                        total.round ( 6 );
                        // Total is written on every valid pass with correctly ordered dates,
                        // overwriting any value entered by hand.
                        document.setValue ( "Total", total );
                    }
                }

                //invalidate document if failed
                if ( validity != null ) {
                    // The stored validity carries both the generic validator's findings and a
                    // DateEnd error, if any.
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

                // Its local validity starts as null and nothing assigns it, so this path leaves
                // the document's validity unchanged and returns true.
                DocumentValidity validity = null;

                //invalidate document if failed
                if ( validity != null ) {
                    document.setValidity ( validity );
                    return false;
                }
                return true;
            }
    }
