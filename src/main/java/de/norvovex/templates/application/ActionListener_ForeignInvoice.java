/*
 * Reacts to the lifecycle of a foreign invoice document. While the status is NO_INVOICE (an empty
 * status counts as NO_INVOICE), inserts and updates recompute the internal and external totals
 * from the linked invoice lines. Under any other status, inserts and updates instead refresh the
 * assessment data of every project named on those lines, and deletion is refused. Changing the
 * supplier or the invoice date recomputes the due date from the supplier's payment period.
 * Validity checking warns when a billed invoice's total differs from its first foreign payment and
 * rejects a begin date without an end date, or the reverse.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class ActionListener_ForeignInvoice extends DefaultActionListener {

    @Override
    public void afterCreate(ActionEvent evt, Document document) throws Exception {
        Application application = document.getApplication();

        Projectile projectile = 
            (Projectile)application.getComponentOfType( Projectile.class );

        Document user = projectile.getUser();

        if ( user != null ) {
            document.setValue( "Employee", new DocumentLink( user ) );
        }

        DateTime today = new DateTime();

        document.setValue( "InvoiceDate", 
                           new Value( today, (byte) 4 ) );

        if ( document.hasValue( "BookingDate" ) ) {
            document.setValue( "BookingDate", 
                               new Value( today, (byte) 4 ) );
        }

        document.setValue( "InvoiceStatus", new Value( InvoiceStatus.NO_INVOICE.toString() ) );
    }


    @Override
    public void beforeInsert(ActionEvent evt, Document document) throws Exception {
        String foreignInvoiceStatus = InvoiceStatus.NO_INVOICE.toString();

        if ( ! document.getValue( "InvoiceStatus" ).isNull() ) {
            foreignInvoiceStatus = document.stringValue( "InvoiceStatus" );
        }

        // Before saving, an invoice still at NO_INVOICE gets its totals recomputed from its lines.
        // Any other status leaves the totals as they are and updates the projects instead.
        if ( foreignInvoiceStatus.equals( InvoiceStatus.NO_INVOICE.toString() ) ) {
            sumPositions( document );

        } else {
            updateProjects( document );
        }
    }


    @Override
    public void beforeUpdate(ActionEvent evt, Document document) throws Exception {
        String foreignInvoiceStatus = InvoiceStatus.NO_INVOICE.toString();

        if ( ! document.getValue( "InvoiceStatus" ).isNull() ) {
            foreignInvoiceStatus = document.stringValue( "InvoiceStatus" );
        }

        // Makes the same decision as beforeInsert, so once the status leaves NO_INVOICE the totals
        // are no longer recomputed here.
        if ( foreignInvoiceStatus.equals( InvoiceStatus.NO_INVOICE.toString() ) ) {
            sumPositions( document );

        } else {
            updateProjects( document );
        }
    }


    @Override
    public void afterUpdate(ActionEvent evt, Document document) throws Exception {
        String foreignInvoiceStatus = InvoiceStatus.NO_INVOICE.toString();

        if ( ! document.getValue( "InvoiceStatus" ).isNull() ) {
            foreignInvoiceStatus = document.stringValue( "InvoiceStatus" );
        }

        // For any status other than NO_INVOICE, the projects are updated again after the update is
        // stored, on top of the update already made in beforeUpdate.
        if ( ! foreignInvoiceStatus.equals( InvoiceStatus.NO_INVOICE.toString() ) ) {
            updateProjects( document );
        }
    }


    /**
     * Only foreign invoices not yet billed or cancelled may be deleted; throwing stops the delete.
     */
    public void beforeDelete(ActionEvent evt, Document document) throws Exception {
        // Deletion is allowed when the status is empty or NO_INVOICE; any other status throws, and
        // the message names the document.
        if ( ! document.getValue( "InvoiceStatus" ).isNull()
                && ! document.stringValue( "InvoiceStatus" ).equals( InvoiceStatus.NO_INVOICE.toString() ) ) {
            throw new ApplicationException( new LocalizedString( "Error", "This foreign invoice has already been billed or cancelled and may not be deleted: '$0'", document.getDisplayName() ) );
        }
    }


    /**
     * Both the supplier and the invoice date feed into the due date, so a change to either one
     * recomputes it.
     */
    public void onChange_Supplier(ActionEvent evt, Document document) throws Exception {
        setDueDate( document );
    }


    public void onChange_InvoiceDate(ActionEvent evt, Document document) throws Exception {
        setDueDate( document );
    }


    @Override
    public boolean validityChecking(ActionEvent evt, Document document) {
        Application application = document.getApplication();

        Projectile projectile = 
            (Projectile)application.getComponentOfType( Projectile.class );

        DocumentValidator validator = new DocumentValidator();

        DocumentValidity validity = validator.validate( document );

        acceptChange( document );

        if ( validity == null ) {
            validity = document.getValidity();
        } else {
            validity.add( document.getValidity() );
        }

        //
        // check for equivalence between invoice and payment values
        //
        String foreignInvoiceStatus = InvoiceStatus.NO_INVOICE.toString();

        if ( ! document.getValue( "InvoiceStatus" ).isNull() ) {
            foreignInvoiceStatus = document.stringValue( "InvoiceStatus" );
        }

        // Only billed invoices are compared with their payment.
        if ( foreignInvoiceStatus.equals( InvoiceStatus.BILLED.toString() ) ) {
            double extAmountNow = document.doubleValue( "InvoiceTotal" );


            double extAmountThen = 0.0;

            ValueList foreignPayments = document.collectionValue( "ForeignPayments" );

            // Only the first linked foreign payment is consulted. With no payments the comparison
            // value stays 0.0, so any non-zero InvoiceTotal raises the warning.
            if ( foreignPayments.size() > 0 ) {

                Value forPaymentKey = new Value( 
                    foreignPayments.get( 0 ).documentLinkValue() );

                DocumentLink link = forPaymentKey.documentLinkValue();

                Document forPaymentDoc = null;

                try {
                    forPaymentDoc = application.getDocument( link );
                } catch ( DatastoreException ex ) {
                    application.handleException( ex );
                } catch ( AccessException ex ) {
                    application.handleException( ex );
                }

                if ( forPaymentDoc != null ) {
                    extAmountThen = forPaymentDoc.doubleValue( "InvoiceTotals" );

                }
            }

            // The totals are compared exactly, without rounding, so 100.0 against 100.0000001
            // still warns. The problem is reported under the Warning caption, not the Error
            // caption used for dates.
            if ( extAmountNow != extAmountThen ) {
                if ( validity == null ) {
                    validity = new DocumentValidity( document, (byte) 1, null );
                }

                validity.invalidateField(
                    "InvoiceTotal",
                    (byte) 1,
                    application.getCaption( "Warning", "The total amounts of foreign invoice and foreign payment differ. This can be corrected by including foreign invoice again" ) );
            }
        }

        //
        // check for coherence of begin and enddate.
        //

        if ( document.getValue( "DateBegin" ) != null 
              && document.getValue( "DateEnd" ) != null) {

            DateTime beginDate = null;
            DateTime endDate = null;           
   
           
        
            // Getting date values of fields
            beginDate = document.dateValue( "DateBegin" );
            // The error fires only when exactly one of the two dates is set. Both set, or both
            // empty, passes, and the order of the two dates is not checked.
            endDate = document.dateValue( "DateEnd" );


            if ( ( beginDate != null && endDate == null ) || 
                 ( beginDate == null && endDate != null ) ) {

                if ( validity == null ) {
                    validity = new DocumentValidity( document, (byte) 2, null );
                }

                validity.invalidateField(
                    "DateBegin",
                    (byte) 2,
                    application.getCaption( "Error", "If the begin of the foreign invoice is set, so has to be the end and vice versa" ) );
            }
        }

        if ( validity != null ) {
            document.setValidity( validity );
            return false;
        } else {
            return true;
        }
    }


    protected boolean acceptChange( Document document ) {

        DocumentValidity validity = null;

        if ( validity != null ) {
            document.setValidity( validity );
            return false;
        } else {
            return true;
        }
    }


    //
    // distribute invoicing information to all involved projects
    //
    private void updateProjects( Document document ) {
        Application application = document.getApplication();

        // Projects are gathered first and updated afterwards, so line loading finishes before any
        // project is touched.
        ValueList involvedProjects = new ValueListImpl( application );

        ValueList invoiceLines = 
            document.collectionValue( "ForeignInvoiceLines" );

        for ( int i = 0; i < invoiceLines.size(); i++ ) {
            Value lineKey = new Value( invoiceLines.get( i ).documentLinkValue() );

            DocumentLink link = lineKey.documentLinkValue();
            // Lines are loaded with access control switched off on the link. A line that still
            // cannot be read is skipped, and datastore errors go to the exception handler.
            link.setAccessControl( false );

            Document invoiceLineDoc = null;

            try {
                invoiceLineDoc = application.getDocument( link );
            } catch ( DatastoreException ex ) {
                application.handleException( ex );
            } catch ( AccessException ex ) {
            }

            if ( invoiceLineDoc != null ) {
                // Lines without a project contribute nothing to the list.
                if ( ! invoiceLineDoc.getValue( "Project" ).isNull() ) {
                    involvedProjects.add( invoiceLineDoc.getValue( "Project" ), 
                                          (byte) 1 );
                }
            }
        }

        //
        // update the assessment data of all projects affected by the change
        //
        for ( int p = 0; p < involvedProjects.size(); p++ ) {

            DocumentLink projectLink = 
                involvedProjects.get( p ).documentLinkValue();

            // A failure on one project is logged, and the loop moves on to the next project.
            try {
                Project.updateAssessmentData( projectLink, application );
            } catch ( DatastoreException ex ) {
                application.log( ex );
            } catch ( ApplicationException ex ) {
                application.log( ex );
            }
        }
    }

    //
    //  set the invoice totals
    //
    private void sumPositions( Document document ) {
        Application application = document.getApplication();

        double invoiceLineIntSum = 0.0;   // internal sum
        double invoiceLineExtSum = 0.0;   // external sum due to currency

        //
        // sum up invoice line amounts and set in invoice document
        //
        ValueList invoiceLines = document.collectionValue( "ForeignInvoiceLines" );

        // A line that fails to load goes to the application's exception handler and is left out of
        // both sums.
        for ( int i = 0; i < invoiceLines.size(); i++ ) {
            Value lineKey = new Value( invoiceLines.get( i ).documentLinkValue() );

            DocumentLink link = lineKey.documentLinkValue();

            Document invoiceLineDoc = null;

            try {
                invoiceLineDoc = application.getDocument( link );
            } catch ( DatastoreException ex ) {
                application.handleException( ex );
            } catch ( AccessException ex ) {
                application.handleException( ex );
            }

            if ( invoiceLineDoc != null ) {
                //  internal sum
                double amountInt = 
                    invoiceLineDoc.getValue( "AmountInternal" ).doubleValue();
                invoiceLineIntSum += amountInt;

                //  external sum due to foreign currency
                double amountExt = 
                    invoiceLineDoc.getValue( "AmountExternal" ).doubleValue();
                invoiceLineExtSum += amountExt;
            }
        }

        // Each sum is rounded to six decimals before it is stored: InvoiceAmount takes the
        // internal sum and InvoiceTotal the external one. For example, internal amounts of 10.5
        // and 4.25 give an InvoiceAmount of 14.75.
        Value v = new Value( invoiceLineIntSum );
        v.round( 6 );
        document.getValue( "InvoiceAmount" ).setValue( v.doubleValue() );

        v = new Value( invoiceLineExtSum );
        v.round( 6 );
        document.getValue( "InvoiceTotal" ).setValue( v.doubleValue() );
    }

    private void setDueDate( Document document ) {
        Application application = document.getApplication();

        // Does nothing when the document has no DateDue field or no InvoiceDate.
        if ( document.hasValue( "DateDue" ) ) {
            if ( ! document.getValue( "InvoiceDate" ).isNull() ) {
                DateTime invoiceDate = document.dateTimeValue( "InvoiceDate" );


                //
                // get payment period of supplier
                //

                int paymentPeriod = 0;

                // The payment period defaults to 0 days. Without a supplier, with a supplier that
                // cannot be read, or without a PaymentPeriod, the due date equals the invoice
                // date.
                if ( ! document.getValue( "Supplier" ).isNull() ) {


                    try {
                        Document supplierDoc = 
                            document.followLink( "Supplier", false );

                        if ( supplierDoc != null && ! supplierDoc.getValue( "PaymentPeriod" ).isNull() ) {
                            paymentPeriod = supplierDoc.intValue( "PaymentPeriod" );
                        }
                    } catch ( DatastoreException ex ) {
                        application.log( ex );
                    } catch ( AccessException ex ) {
                    }
                }

                DateTime dueDate = new DateTime( invoiceDate );

                // For example, a supplier PaymentPeriod of 30 gives a due date 30 days after the
                // invoice date.
                dueDate.add( Calendar.DAY_OF_MONTH, paymentPeriod );
                document.setValue( "DateDue", dueDate );
            }
        }
    }

} // class ActionListener_ForeignInvoice
