package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;

/**
 * A credit note on an invoice. Its project (and so its rights) is the project of the invoice.
 */
public class CreditNote extends ProjectDependantImpl implements Header {
    
    protected Document creditNote;
    
    public CreditNote ( Document creditNote ) {
        super( creditNote );
        this.creditNote = creditNote;
    }

    /**
     * The project of the credited invoice; null without invoice or project.
     */
    public Project getProject () {
        Document invoice = getInvoice( creditNote );
        return invoice == null ? null : new InvoiceHeader( invoice ).getProject();
    }

    /**
     * Brings the invoice's payment in line with its credit notes: the first payment linked in the
     * invoice's Payments gets InvoiceTotals = the invoice's InvoiceTotal less the Amount of every
     * credit note in the invoice's CreditNotes (e.g. 1000 with notes of 150 and 50 gives 800).
     * Called after the credit note was added to (before insert) or removed from (before delete)
     * that list; the credit note itself counts with its current Amount while it is listed. An
     * invoice without total or without payment is left alone.
     */
    public static void alterPayment ( Document creditNote ) throws DatastoreException, ApplicationException {
        Document invoice = getInvoice( creditNote );
        if ( invoice == null || invoice.getValue( "InvoiceTotal" ).isNull() ) {
            return;
        }
        Application application = creditNote.getApplication();
        DocumentLink ownLink = creditNote.createDocumentLink();

        double creditAmountSum = 0.0;
        ValueList creditNotes = invoice.collectionValue( "CreditNotes" );
        for ( int i = 0; creditNotes != null && i < creditNotes.size(); i++ ) {
            DocumentLink link = creditNotes.get( i ).documentLinkValue();
            if ( link == null ) continue;
            Document note = null;
            if ( link.equals( ownLink ) ) {
                // the note being inserted may not be stored yet
                note = creditNote;
            } else {
                link.setAccessControl( false );
                try {
                    note = application.getDocument( link );
                } catch ( AccessException ex ) {
                    continue;
                } catch ( DataNotFoundException ex ) {
                    application.handleException( ex );
                    continue;
                }
            }
            if ( note != null && !note.getValue( "Amount" ).isNull() ) {
                creditAmountSum += note.doubleValue( "Amount" );
            }
        }

        ValueList payments = invoice.collectionValue( "Payments" );
        if ( payments == null || payments.size() == 0 ) {
            return;
        }
        DocumentLink paymentLink = payments.get( 0 ).documentLinkValue();
        if ( paymentLink == null ) {
            return;
        }
        paymentLink.setAccessControl( false );
        Document payment = null;
        try {
            payment = application.getDocument( paymentLink );
        } catch ( AccessException ex ) {
            application.handleException( ex );
        } catch ( DataNotFoundException ex ) {
            application.handleException( ex );
        }
        if ( payment != null ) {
            payment.setValue( "InvoiceTotals", new Value( invoice.doubleValue( "InvoiceTotal" ) - creditAmountSum ) );
            payment.save( true );
        }
    }
    
    /**
     * Returns null when the credit note has no invoice or the invoice cannot be loaded.
     */
    public static Document getInvoice ( Document creditNote ) {
        if ( creditNote.getValue("Invoice").isNull() ) return null;
        DocumentLink invoiceLink = creditNote.documentLinkValue("Invoice");
        // Access checks are off only while the invoice is loaded and turned on again afterwards,
        // so the link is checked again after this method.
        invoiceLink.setAccessControl(false);
        Document invoiceDoc = null;
        Application application = creditNote.getApplication();
        try {
            invoiceDoc =application.getDocument( invoiceLink );
        } catch (AccessException ex) {
            application.handleException(ex);
        } catch (DataNotFoundException ex) {
            application.handleException(ex);
        }
        invoiceLink.setAccessControl(true);
        return invoiceDoc;
    } // getInvoice



    /**
     * The lines, in the order of the CreditNoteLines collection. A line that cannot be read is
     * left out.
     */
    public CollectionDocument getLines () {
        Application application = creditNote.getApplication();
        CollectionDocument lines = new CollectionDocumentImpl( application, "lines" );
        ValueList allLines = creditNote.collectionValue( "CreditNoteLines" );
        for ( int i = 0; i < allLines.size(); i++ ) {
            DocumentLink link = allLines.get( i ).documentLinkValue();
            if ( link == null ) continue;
            link.setAccessControl( false );
            try {
                lines.addDocument( application.getDocument( link ) );
            } catch ( AccessException ex ) {
                application.handleException( ex );
            } catch ( DataNotFoundException ex ) {
                application.handleException( ex );
            }
        }
        return lines;
    }

}
