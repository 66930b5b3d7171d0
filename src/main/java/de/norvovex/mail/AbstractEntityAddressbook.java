/*
 * Exposes all stored documents of one document type as a list of mail recipients. A flag fixed at
 * construction decides whether each recipient is internal or external. Subclasses supply only the
 * document type and display name. getEntries queries the application's default datastore for that
 * type on every call and caches no list, which is why reload has nothing to refresh.
 */
package de.norvovex.mail;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.ServerComponent;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.mail.mail2.Addressbook;
import com.infodesire.v20.mail.mail2.MailRecipient;
import com.infodesire.v20.mail.mail2.recipient.EntityBasedExternalRecipient;
import com.infodesire.v20.mail.mail2.recipient.EntityBasedInternalRecipient;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractEntityAddressbook implements Addressbook, ServerComponent {

    /**
     * Constructor flag value that makes getEntries build internal recipients.
     */
    public final static boolean INTERNAL = true;

    /**
     * Constructor flag value that makes getEntries build external recipients.
     */
    public final static boolean EXTERNAL = false;

    private DirectoryService directoryService;

    /**
     * Fixed at construction; selects which recipient class getEntries builds for every document of
     * a call.
     */
    private boolean internal;

    public AbstractEntityAddressbook( boolean internal, DirectoryService directoryService ) {

        this.directoryService = directoryService;
        this.internal = internal;

    }

    public List<MailRecipient> getEntries( Application application ) {

        Query query = new Query();
        query.setType( getDocumentType() );
        query.setSorting( new Sorting( application, false,
                true ) );

        CollectionDocument documents = application.getDefaultDatastore()
                .query( query );

        List<MailRecipient> result = new ArrayList<>();

        // Read once before the loop, so every recipient built in one call carries the same client
        // id.
        String clientId = application.getClientId();

        for( int i = 0;
             i < documents.getDocumentCount();
             i++ ) {

            // Only internal recipients also receive the access manager; note that the two
            // recipient constructors take the client id and directory service in opposite order.
            if( internal ) {
                result.add( new EntityBasedInternalRecipient( clientId, directoryService, application.getAccessManager(),
                        documents.getDocumentLink( i ) ) );
            }
            else {
                result.add( new EntityBasedExternalRecipient( directoryService, clientId, documents.getDocumentLink( i ) ) );
            }

        }

        return result;

    }

    public boolean getInternalRecipients() {

        return internal;

    }

    public abstract String getName();

    public abstract String getDocumentType();

    /**
     * getEntries queries afresh each time, so there is no cached state to rebuild.
     */
    public void reload() {

        // nothing to do

    }

}
