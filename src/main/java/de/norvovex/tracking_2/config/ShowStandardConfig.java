/*
 * Shows the master "Default" time tracker config document. Any Exception is caught, not only
 * ApplicationException, so a failure to load the document is also shown to the user and does not
 * propagate.
 */
package de.norvovex.tracking_2.config;

import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.application.components.ConfigDatastore;
import com.infodesire.v20.application.components.InstantiatingComponent;
import com.infodesire.v20.gui.cgi.ServletApplication;

public class ShowStandardConfig implements ApplicationComponent, InstantiatingComponent {

    public ShowStandardConfig( ServletApplication application, ConfigDatastore datastore ) {
        try {
            application.show( datastore.getConfigDocument( "TimeTracker", "Default" ) );
        } catch ( Exception ex ) {
            application.show( ex );
        }
    }
}
