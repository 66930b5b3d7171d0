/*
 * Copies properties from the master "Default" time tracker configuration into the
 * "Config"/"TimeTracker" template and into every other TimeTracker config document. It saves only
 * the documents that inheritProperties reports as changed. Two static flags guard the work:
 * syncing stops re-entry while a pass runs, and inSync skips every later construction once a pass
 * has finished.
 */
package de.norvovex.tracking_2.config;

import com.infodesire.v20.application.BsmLogger;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.components.ConfigDatastore;
import com.infodesire.v20.application.components.ServerComponent;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.template.impl.DocumentBasedTemplate;
import com.infodesire.v20.document.util.DocumentUtils;
import com.infodesire.v20.util.BaseException;

public class UpdateTimeTrackerConfigs implements ServerComponent {

    private static boolean inSync = false;
    private static boolean syncing = false;

    public UpdateTimeTrackerConfigs( Server server, ConfigDatastore configDatastore ) {

        // Returns at once both when re-entered during a pass and after a completed one.
        if ( syncing || inSync )
            return;
        syncing = true;
        try {
            Document master = configDatastore.getConfigDocument( "TimeTracker", "Default" );
            Document template = ( (DocumentBasedTemplate)server.getTemplate( "Config", "TimeTracker" )
                    ).getDocument();
            if ( DocumentUtils.inheritProperties( master, template ) ) {
                // Actions are switched off only for the save; because BaseException is caught and
                // logged, they are switched back on even when the save fails.
                template.getDatastore().activateActions( false );
                try {
                    template.save( true );
                } catch ( BaseException ex ) {
                    BsmLogger.logger.fatal( "Error updating time tracker template", ex );
                }
                template.getDatastore().activateActions( true );
            }

            Query query = Query.create( false, "TimeTracker" );
            query.add( Query.exp( "Name", "!=", new Value( "Default" ) ) );
            CollectionDocument config = configDatastore.query( query );
            for ( int i = 0; i < config.getDocumentCount(); ++i ) {
                Document document = config.getDocument( i );
                // Documents already in line with the master are not saved.
                if ( DocumentUtils.inheritProperties( master, document ) ) {
                    document.getDatastore().activateActions( false );
                    try {
                        document.save( true );
                    } catch ( BaseException ex ) {
                        BsmLogger.logger.fatal( "Error updating time tracker template", ex );
                    }
                    document.getDatastore().activateActions( true );
                }
            }

            // This is reached only after every document has been handled; an unchecked exception
            // leaves inSync false so the next construction tries again, while finally still clears
            // syncing.
            inSync = true;
        } finally {
            syncing = false;
        }
    }

    public void reload() { }
}
