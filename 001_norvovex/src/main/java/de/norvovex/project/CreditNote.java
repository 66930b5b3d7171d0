package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.ValueList;

public class CreditNote implements Header {
    
    protected Document creditNote;
    
    public CreditNote ( Document creditNote ) {
        this.creditNote = creditNote;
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

    public Document getBobData () {
        return creditNote;
    }

}
