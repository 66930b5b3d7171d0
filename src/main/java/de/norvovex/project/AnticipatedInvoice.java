package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

/**
 * An amount to be invoiced later (Amount, net), booked on a cost type (Cost).
 */
public class AnticipatedInvoice extends DirectProjectDependant {

    public AnticipatedInvoice( Document bobData ) {
        super( bobData );
    }

    public double getAmountNetto() {
        return bobData.doubleValue( "Amount" );
    }

    /**
     * The cost type document; null when none is set or it cannot be read.
     */
    public Document getCost() {
        DocumentLink link = bobData.documentLinkValue( "Cost" );
        if ( link == null ) {
            return null;
        }
        link.setAccessControl( false );
        try {
            return application.getDocument( link );
        } catch ( AccessException ex ) {
            return null;
        } catch ( DataNotFoundException ex ) {
            application.log( ex );
            return null;
        }
    }

}
