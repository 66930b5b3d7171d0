/*
 * Wraps one payment document. It finds the invoice the payment belongs to and reports the
 * payment's Receipt as a Cost whose net share has the invoice's value added tax taken out. A
 * static helper collects, for an invoice's project, the first payment of each billed down-payment
 * invoice. Load failures are handled by returning null or skipping the entry rather than throwing.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility for payment documents
 */
public class Payment {

    /**
     * The wrapped payment document; getCosts reads Receipt and Invoice from it.
     */
    protected Document payment;

    public Payment( Document payment ) {
        this.payment = payment;
    }


    /**
     * Returns the parent InvoiceHeader document
     * @return InvoiceHeader document
     */
    public Document getInvoiceHeader() {
        // Returns null when the Invoice link is unset or the invoice cannot be loaded; load errors
        // go to handleException.
        Value invoiceLink = payment.getValue( "Invoice" );
        if ( invoiceLink == null || invoiceLink.isNull() ) {
            return null;
        }
        DocumentLink invoiceDocLink = invoiceLink.documentLinkValue();
        Document     invoice        = null;
        Application  app            = payment.getApplication();
        try {
            invoice = app.getDocument( invoiceDocLink );
        } catch ( AccessException ex ) {
            app.handleException( ex );
        } catch (DataNotFoundException ex) {
            app.handleException(ex);
        }
        return invoice;
    }


    /**
     * Costs for this payment.
     * @return Cost object with costs
     */
    public de.norvovex.projectile.Cost getCosts() {
        // Builds a Cost in which the fourth argument is the full Receipt, the sixth is the net
        // amount, and all other arguments are zero.
        de.norvovex.projectile.Cost cost = null;
        double   totalNet  = 0.0d;
        double   netExt    = 0.0d;
        double   mwstExt   = 0.0d;
        Application app    = payment.getApplication();
        Projectile projectile = (Projectile)app.getData( "Projectile" );
        Value      zero    = new Value( 0.0d );
        // Without an invoice, the net amount stays equal to the Receipt.
        totalNet = payment.doubleValue( "Receipt" );
        netExt   = payment.doubleValue( "Receipt" );
        Document inv = getInvoiceHeader();
        Document mwst      = null;
        if ( inv != null ) {
            InvoiceHeader header = new InvoiceHeader( inv );
            mwst = header.getValueAddedTax();
            if ( mwst != null ) {
                mwstExt = mwst.doubleValue( "TaxAmount" );
            }
            // Takes the tax share out of the receipt. For example, Receipt 119 with TaxAmount 19
            // gives 119 / 1.19 = 100; without a tax document the rate is 0 and the net equals the
            // receipt.
            totalNet = netExt / ( mwstExt/100 + 1 );
        }
        cost = new de.norvovex.projectile.Cost( zero, zero, zero, new Value( netExt ), zero, new Value( totalNet ), projectile);
        return cost;
    }


    /**
     * Returns a raw list of payment Documents; a null header gives an empty list.
     */
    public static List getDownPayments( Document invoiceHeader ) {
        List ret = new ArrayList();
        if ( invoiceHeader == null ) {
            return ret;
        }
        Application app = invoiceHeader.getApplication();
        Query query = new Query();
        // Matches billed down-payment invoice headers of the same project, with access control
        // off.
        query.setDocumentType( "InvoiceHeader" );
        query.setAccessControl( false );
        query.add( Query.exp( "Project", "=", invoiceHeader.getValue( "Project" ) ) );
        query.add( Query.exp( "BillingPeriod", "=", new Value( "DownPayment" ) ) );
        query.add( Query.exp( "InvoiceStatus", "=", new Value( "Billed" ) ) );
        CollectionDocument invoices = app.performQuery( query );
        for ( int i = 0; i < invoices.getDocumentCount(); i++ ) {
            Document downPaymentInvoice = invoices.getDocument( i );
            // Only the first entry of each invoice's Payments collection is taken; invoices with
            // no payments are skipped.
            if ( downPaymentInvoice.collectionValue( "Payments" ).size() > 0 ) {
                DocumentLink downPaymentLink = downPaymentInvoice.collectionValue( "Payments" ).get( 0 ).documentLinkValue();
                downPaymentLink.setAccessControl( false );
                Document downPayment = null;
                try {
                    // An access failure skips the entry without logging, while other datastore
                    // failures are logged; in both cases nothing is added.
                    downPayment = app.getDocument( downPaymentLink );
                }
                catch ( AccessException ex1 ) {
                }
                catch ( DatastoreException ex1 ) {
                    app.log( ex1 );
                }
                if ( downPayment != null ) {
                    ret.add( downPayment );
                }
            }
        }
        return ret;
    }
}
