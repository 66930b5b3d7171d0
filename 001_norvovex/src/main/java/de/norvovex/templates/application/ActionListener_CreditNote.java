/*
 * Handles lifecycle commands on a credit note. After creation it sets Date to today and links the
 * current user as Employee. After an insert, update or delete it refreshes the assessment data of
 * the linked invoice's project. It then recomputes what remains of the invoice after all its
 * credit notes and writes that into the invoice's first payment. Validation keeps AmountNet and
 * Amount consistent through the tax rate and merges the generic validator's findings with the
 * document's own.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.CreditNote;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_CreditNote implements ExtendedActionListener {

public void actionPerformed( final ActionEvent actionEvent )
    throws
        Exception {

    Application application;
    Document document;
    Document invoice;
    DateTime today;

    document = (Document) actionEvent.getSource();

    if ( actionEvent.getActionCommand().equals( "AfterCreate" ) ) {

        application = document.getApplication();
        final Projectile projectile = (Projectile)application.getData("Projectile");
        today = application.now();
        // The Date field takes the application's current time when the note is created.
        document.setValue( "Date", new Value( today, (byte) 4 ) );

        // With no current user the Employee link stays empty.
        Document persons = projectile.getUser();
        if ( persons != null ) {
            persons.getValue( "Employee" );
            document.setValue( "Employee", new DocumentLink( persons ) );
        }

    } else if ( actionEvent.getActionCommand().equals( "AfterInsert" ) || actionEvent.getActionCommand().equals( "AfterUpdate" ) ||
            actionEvent.getActionCommand().equals( "AfterDelete" ) ) {
        application = document.getApplication();
        // The invoice comes from CreditNote.getInvoice; without one, nothing below runs for this
        // event.
        invoice = CreditNote.getInvoice( document );
        if ( invoice != null ) {

            // Assessment data is refreshed for the invoice's project on each of the three events,
            // even when the invoice has no total.
            Project.updateAssessmentData( invoice.documentLinkValue( "Project" ), document.getApplication() );

            double invoiceAmount = 0.0;
            double creditAmountSum = 0.0;
            // A null InvoiceTotal skips the recalculation and leaves the payment untouched.
            if ( !invoice.getValue( "InvoiceTotal" ).isNull() ) {
                invoiceAmount = invoice.doubleValue( "InvoiceTotal" );

                if ( invoice.hasValue( "CreditNotes" ) ) {
                    // Each entry of the CreditNotes collection is read as a link to a credit note.
                    final Collection collection = new Collection( invoice.collectionValue( "CreditNotes" ) );


                    for ( int ci = 0; ci < collection.size(); ci++ ) {
                        final DocumentLink lineLink = collection.get( ci ).documentLinkValue();
                        Document creditNote = null;
                        try {
                            // Notes the user may not read are skipped silently; datastore errors
                            // are reported and the note is skipped, so the sum covers only loaded
                            // notes with a non-null Amount.
                            creditNote = application.getDocument( lineLink );
                        } catch ( AccessException ee ) {
                            continue;
                        } catch ( DatastoreException ee ) {
                            application.handleException( ee );
                            continue;
                        }
                        if ( creditNote == null )
                            continue;
                        if ( !creditNote.getValue( "Amount" ).isNull() )
                            creditAmountSum += creditNote.doubleValue( "Amount" );
                    }


                    Document paymentDoc = null;

                    Value paymentKey = null;
                    final Collection payments = invoice.collectionValue( "Payments" );
                    if ( payments.size() > 0 ) {
                        // Only the first payment linked to the invoice is updated.
                        paymentKey = new Value( payments.get( 0 ).documentLinkValue() );

                        final DocumentLink link = paymentKey.documentLinkValue();
                        // Access control is switched off on this link before it is used to load
                        // the payment.
                        link.setAccessControl( false );
                        try {
                            paymentDoc = application.getDocument( link );
                        } catch ( final DatastoreException e ) {
                            application.handleException( e );
                        } catch ( AccessException e ) {
                            application.handleException( e );
                        }
                    }

                    if ( paymentDoc != null ) {
                        // Example: InvoiceTotal 1000 with credit notes of 200 and 50 writes 750
                        // into InvoiceTotals.
                        paymentDoc.setValue( "InvoiceTotals", new Value( invoiceAmount - creditAmountSum ) );
                        // The payment is saved right away, since it is a separate document from
                        // the credit note that raised the event.
                        paymentDoc.save( true );
                    }
                }


            }
        }

    } else if ( actionEvent.getActionCommand().equals( "ValidityChecking" ) ) {

        valid( document );

    } else if ( actionEvent.getActionCommand().equals( "AcceptChange" ) ) {

        acceptChange( document );

    } else if ( actionEvent.getActionCommand().equals( "AfterInsert" ) || actionEvent.getActionCommand().equals( "BeforeDelete" ) ) {
    }
}  /* actionPerformed */



/**
 * Like the credit validation, but a changed tax rate alone triggers no recalculation.
 */
protected boolean valid(
final Document document
) {

    final Application application = document.getApplication();
    final Projectile projectile = (Projectile)application.getData("Projectile");


    double                  net, gros, vat, netOld, grosOld;
    DocumentValidator       documentvalidator;
    DocumentValidity        documentvalidity;
    Value                   vatNow, value;
    final boolean           net_changed, gros_changed;

    // Perform the generic sanity checks
    documentvalidator = new DocumentValidator();
    documentvalidity = documentvalidator.validate( document );

    // Net comes from AmountNet and gross from Amount; a failed tax lookup leaves the rate at 0.
    net = document.doubleValue( "AmountNet" );
    gros = document.doubleValue( "Amount" );
    vat = 0.0;
    vatNow = document.getValue( "ValueAddedTax" );
    try {
        // Look up the tax rate of the assigned value added tax
        final Document creditValueAddedTax = application.getDocument( document.documentLinkValue( "ValueAddedTax" ));
        if (creditValueAddedTax != null)
            vat = creditValueAddedTax.doubleValue( "TaxAmount" );
    } catch( final Exception exception ) {
        application.handleException( exception );
    }
    netOld = net;
    grosOld = gros;

    try {
        // A state of 0 compares against zero amounts; otherwise a reloaded copy supplies the
        // stored amounts.
        if( document.getState() != 0 ) {

            // Clone the document
            final Document olddocument = new DocumentImpl( document );
            olddocument.cloneFrom( document, true, false );
            olddocument.reload();

            netOld = olddocument.doubleValue( "AmountNet" );
            grosOld = olddocument.doubleValue( "Amount" );
        } else {
            netOld = 0.0;
            grosOld = 0.0;
        }
    } catch( final DatastoreException exception ) {
        // A datastore failure here is only logged; the old amounts then stay equal to the current
        // ones, so nothing counts as changed.
        application.log( exception );
    }

    net_changed = net != netOld;
    gros_changed = gros != grosOld;

    // A changed positive net wins: AmountNet 100 at rate 19 gives Amount 119.0; otherwise a
    // changed Amount 119 gives AmountNet 100.0, rounded to 6 places.
    if( net_changed && net > 0.0 ) {
        value = new Value( ( net * ( 100.0 + vat ) ) / 100.0 );
        value.round( 6 );
        document.setValue( "Amount", value );
    } else if( gros_changed ) {
        value = new Value( ( gros * 100.0 ) / ( 100.0 + vat ) );
        value.round( 6 );
        document.setValue( "AmountNet", value );
    }


    // Perform individual sanity test
    acceptChange( document );

    // They were successful
    if( documentvalidity == null )
        documentvalidity = document.getValidity();
    else
        documentvalidity.add( document.getValidity() );

    // Report validity errors to the application
    if( documentvalidity != null ) {
        document.setValidity( documentvalidity );
        return false;
    }

    return true;

}  /* valid */



/**
 * validity is only ever null, so this returns true and sets nothing.
 */
protected boolean acceptChange(
    final Document document
) {

    DocumentValidity validity;

    validity = null;

    // Report validity errors to the application
    if( validity != null ) {
        document.setValidity( validity );
        return false;
    }

    return true;

}  /* acceptChange */



}  /* ActionListener_CreditNote */
