/*
 * Wraps a payment document and turns its Receipt into revenue figures, and collects the payments
 * of a project's billed down-payment invoices. getCosts resolves the linked invoice through
 * getInvoiceHeader, takes its value-added-tax rate, and derives the net amount from the gross
 * receipt. getDownPayments queries invoice headers of the same project and gathers the first
 * payment of each.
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

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.List;

public class Payment{
    protected Document payment;


    public Payment( Document payment ){
        this.payment = payment;
    }


    /**
     * Errors while resolving the Invoice link are handed to the application's exception handling,
     * and null is returned.
     */
    public Document getInvoiceHeader(){
        Value valueInvoice = payment.getValue( "Invoice" );
        if( valueInvoice == null || valueInvoice.isNull() ) return null;
        else{
            DocumentLink linkToInvoice = valueInvoice.documentLinkValue();

            Document invoice = null;
            Application myApp = payment.getApplication();

            try{
                invoice = myApp.getDocument( linkToInvoice );
            }
            catch( AccessException ex ){
                myApp.handleException( ex );
            }
            catch( DataNotFoundException ex2 ){
                myApp.handleException( ex2 );
            }

            return invoice;
        }
    }

    public de.norvovex.projectile.Cost getCosts(){
        // Einzelne Rechnung ERLÖSE
        de.norvovex.projectile.Cost c = null;

        double externalAmountOfJob_netto = 0.0, externalAmountOfJob_brutto = 0.0; // Auftrag = Kundenforderung netto / brutto
        double taxAmount = 0.0;

        Application myApp = payment.getApplication();
        Projectile projectile = (Projectile) myApp.getComponentOfType( Projectile.class );

        Value nullValue = new Value( 0.0d );
        // Receipt is treated as gross. Net starts equal to gross and stays so when there is no
        // invoice or no tax document.
        externalAmountOfJob_netto = payment.doubleValue( "Receipt" );
        externalAmountOfJob_brutto = payment.doubleValue( "Receipt" );
        Document invoice = getInvoiceHeader();
        Document taxDoc = null;

        if( invoice != null ){
            InvoiceHeader myHeader = new InvoiceHeader( invoice );
            // zuerst Steuersatz finden (ohne steuersatz-genaugleichheitscheck)
            taxDoc = myHeader.getValueAddedTax();
            if( taxDoc != null) taxAmount = taxDoc.doubleValue( "TaxAmount" );
            // The net amount is gross divided by one plus the rate, for example 119 at a rate of
            // 19 gives 100.
            externalAmountOfJob_netto = externalAmountOfJob_brutto / ( ( taxAmount / 100 ) + 1 );
        }

        // Gross is passed in the fourth position and net in the sixth; every other slot is zero.
        c = new de.norvovex.projectile.Cost( nullValue, nullValue, nullValue,
                new Value( externalAmountOfJob_brutto ), nullValue,
                new Value( externalAmountOfJob_netto ),
                projectile );

        return c;
    }

    /**
     * Liefert eine Liste der Zahlungen zu abgerechneten Anzahlungsrechnungen des Projekts
     * @param invoiceHeader Document
     * @return List
     */
    public static List getDownPayments( Document invoiceHeader ){
        // Anzahlungen finden
        List anzahlungen = new ArrayList();

        // A null header returns an empty list without running a query.
        if( invoiceHeader == null ) return anzahlungen; // leere liste

        Application myApp = invoiceHeader.getApplication();

        // Selects invoice headers of the same project with billing period DownPayment and status
        // BILLED, without access control.
        Query q = new Query();
        q.setDocumentType( "InvoiceHeader" );
        q.setAccessControl( false );
        q.add( Query.exp( "Project", "=", invoiceHeader.getValue( "Project" ) ) );
        q.add( Query.exp( "BillingPeriod", "=", new Value( "DownPayment" ) ) ); // anzahlung
        q.add( Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) ); // abgerechnet
        CollectionDocument anzahlungenResult = myApp.performQuery( q );

        for( int i = 0; i < anzahlungenResult.getDocumentCount(); i++ ){
            Document downPaymentInvoice = anzahlungenResult.getDocument( i );
            // nur die erste Zahlung der Anzahlungsrechnung
            if( downPaymentInvoice.collectionValue( "Payments" ).size() > 0 ){
                DocumentLink paymentLink = downPaymentInvoice.collectionValue( "Payments" ).get( 0 ).documentLinkValue();
                paymentLink.setAccessControl( false );
                Document downPayment = null;
                try{
                    downPayment = myApp.getDocument( paymentLink );
                }
                catch( AccessException ex ){
                }
                catch( DatastoreException ex ){
                    myApp.log( ex );
                }

                if( downPayment != null ){
                    anzahlungen.add( downPayment );
                }
            }
        }

        return anzahlungen;
    }

}
