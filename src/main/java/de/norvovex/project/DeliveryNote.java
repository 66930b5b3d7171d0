/*
 * Wraps a delivery note document and, through getLines, turns the links in its DeliveryNoteLines
 * collection into one collection of loaded line documents.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.ValueList;

/**
 * A delivery note. Its rights follow the project.
 */
public class DeliveryNote extends DirectProjectDependant implements Header {

    public DeliveryNote( Document bobData ) {
        super( bobData );
    }


    /**
     * The lines, in the order of the DeliveryNoteLines collection. A line that cannot be read is logged
     * and left out.
     */
    public CollectionDocument getLines() {
        Application application = bobData.getApplication();
        CollectionDocument lines = new CollectionDocumentImpl( application, "lines" );
        ValueList allLines = bobData.collectionValue( "DeliveryNoteLines" );
        for ( int i = 0; i < allLines.size(); i++ ) {
            DocumentLink link = allLines.get( i ).documentLinkValue();
            // Empty entries in the collection are skipped quietly, without a log entry.
            if ( link == null ) {
                continue;
            }
            // Access control is switched off on each link, so lines load even when the current
            // user could not open them directly.
            link.setAccessControl( false );
            try {
                lines.addDocument( application.getDocument( link ) );
            } catch ( AccessException ex ) {
                application.log( ex );
            } catch ( DataNotFoundException ex ) {
                application.log( ex );
            }
        }
        // The result is always a new collection; with no readable lines it is empty, not null.
        return lines;
    }

}
