/*
 * Handles lifecycle commands on a credit document. After creation it links the value added tax for
 * the configured country, stamps ReceiptDate with the current time, and with a Datev customization
 * also sets Status to "Not Included". Validation keeps net and gross consistent through the tax
 * rate, comparing against the stored version of the document to see which amount was edited. It
 * then sums the totals of all billed invoices of the same project and flags AmountTotal when the
 * credit gross exceeds that sum. All findings are merged with the generic validator's and stored
 * on the document.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Credit implements ExtendedActionListener {

public void actionPerformed(
    final ActionEvent e
) throws Exception {

    final Document document = (Document)e.getSource();

    if( e.getActionCommand().equals( "AfterCreate" ) ) {
        final Application application = document.getApplication();
        final Projectile projectile = (Projectile)application.getData("Projectile");

        final Document config = projectile.getConfig();
        if (config != null) {
            final Value country = config.getValue("Country");

            if (null != country) {
                final Document tax = projectile.getTax( country.stringValue(), application.now() );
                if (null != tax)
                    document.setValue( "ValueAddedTax", new DocumentLink( tax ) );
            }
        }

        final DateTime today = application.now();
        // ReceiptDate is set for every new credit, whether or not the Datev customization exists.
        document.setValue( "ReceiptDate", new Value(today, (byte) 4));

        final Document datevConfig = projectile.getCustomization("Datev");

        // Status is only written when the document has that field.
        if (datevConfig != null) {
            if (document.hasValue( "ReceiptDate" ))
                document.setValue( "ReceiptDate", new Value(today, (byte) 4));
            if (document.hasValue( "Status" ))
                document.setValue( "Status", new Value( "Not Included" ));
        }
    } else if( e.getActionCommand().equals( "ValidityChecking" ) )
        valid( document );
    else if( e.getActionCommand().equals( "AcceptChange" ) )
        acceptChange( document );
    else if( e.getActionCommand().equals( "AfterInsert" ) ) {
    }
    else if( e.getActionCommand().equals( "BeforeDelete" ) ) {
    }

}  /* actionPerformed */



protected boolean valid(
final Document document
) {

    double                  net, gros, vat, netOld, grosOld;
    DocumentValidator       documentvalidator;
    DocumentValidity        documentvalidity;
    Value                   vatOriginal, vatNow, value;
    final boolean           net_changed, gros_changed, vat_changed;        
    Query query;
    CollectionDocument result;
    double billedAmount, creditAmount;

    final Application application = document.getApplication();
    final Projectile projectile = (Projectile)application.getData("Projectile");

    // Perform the generic sanity checks
    documentvalidator = new DocumentValidator();
    documentvalidity = documentvalidator.validate( document );

    // Net comes from CreditAmount and gross from AmountTotal; if the tax lookup fails, vat stays 0
    // and the formulas below make net equal gross.
    net = document.doubleValue( "CreditAmount" );
    gros = document.doubleValue( "AmountTotal" );
    vat = 0.0;
    vatNow = document.getValue( "ValueAddedTax" );
    vatOriginal = document.getValue( "ValueAddedTax" );
    try {
        // Look up the tax rate of the assigned value added tax
        final Document creditValueAddedTax = application.getDocument( document.documentLinkValue( "ValueAddedTax" ));
        if (creditValueAddedTax != null)
            vat = creditValueAddedTax.doubleValue( "TaxAmount" );
    } catch( final Exception exception ) {
        // Lookup errors go to the application and validation goes on with a rate of 0.
        application.handleException( exception );
    }
    netOld = net;
    grosOld = gros;

    try {
        // For a state other than 0 the stored amounts are read from a reloaded copy; for state 0
        // the old amounts are 0, so any nonzero entry counts as changed.
        if( document.getState() != 0 ) {

            // Clone the document
            final Document olddocument = new DocumentImpl( document );
            olddocument.cloneFrom( document, true, false );
            // Reloading the copy gives the stored values to compare against the edits still held
            // in document.
            olddocument.reload();

            netOld = olddocument.doubleValue( "CreditAmount" );
            grosOld = olddocument.doubleValue( "AmountTotal" );
            vatOriginal = olddocument.getValue( "ValueAddedTax" );
        } else {
            netOld = 0.0;
            grosOld = 0.0;
        }
    } catch( final DatastoreException exception ) {
        ExceptionHandler.handle( exception );
    }

    net_changed = net != netOld;
    gros_changed = gros != grosOld;
    // For state 0 vatOriginal stays the current value, so vat_changed is false there.
    vat_changed = !vatOriginal.compareTo( (byte) 0, vatNow );

    // A changed net or rate wins when net is positive: net 100 with rate 19 gives AmountTotal
    // 119.0; otherwise a changed gross 119 gives CreditAmount 100.0. Both results are rounded to 6
    // places.
    if( ( net_changed || vat_changed ) && net > 0.0 ) {
        value = new Value( ( net * ( 100.0 + vat ) ) / 100.0 );
        value.round( 6 );
        document.setValue( "AmountTotal", value );
    }
    else if( gros_changed || vat_changed ) {
        value = new Value( ( gros * 100.0 ) / ( 100.0 + vat ) );
        value.round( 6 );
        document.setValue( "CreditAmount", value );
    }

    // check if there are already credits which exceed the billed amount
    creditAmount = 0.0;
    billedAmount = 0.0;
    // A null AmountTotal leaves creditAmount at 0, which never exceeds a sum of non-negative
    // invoice totals.
    if( !document.getValue( "AmountTotal" ).isNull() )
        creditAmount = document.doubleValue( "AmountTotal" );

    // query for all invoices that are billed
    query = new Query();
    query.setDocumentType( "InvoiceHeader" );
    // Only InvoiceHeader documents with InvoiceStatus "Billed" and the same Project count;
    // invoices with a null InvoiceTotal add nothing.
    query.addQueryExpression( new QueryExpression( "InvoiceStatus", (byte) 0, new Value( "Billed" ) ) );
    query.addQueryExpression( new QueryExpression( "Project", (byte) 0, document.getValue( "Project" ) ));
    result = application.performQuery( query );
    for( int i = 0; i < result.getDocumentCount(); i++ ) {
        final Document currentInvoice = result.getDocument( i );
        if( !currentInvoice.getValue( "InvoiceTotal" ).isNull() )
            billedAmount += currentInvoice.doubleValue( "InvoiceTotal" );
    }

    // A credit gross above the billed sum flags AmountTotal with severity 1. The message is added
    // to the validity of the generic validator, or to a new one if it returned none.
    if( billedAmount < creditAmount ) {
        if( documentvalidity == null )
            documentvalidity = new DocumentValidity( application, (byte) 1, null );
        documentvalidity.invalidateField( "AmountTotal", (byte) 1, "The amount of the credit exceeds the total amount of all billed invoices to its project" );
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
        // Any merged validity, including the severity 1 credit warning, makes valid return false.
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

}  /* acceptChange */



}  /* ActionListener_Credit */
