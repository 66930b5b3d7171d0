/*
 * Lists every "TimeTracker" config document whose Name is not "Default", that is, the
 * role-specific configurations, by querying the config datastore and showing the resulting
 * collection. A query or display failure is shown as the exception.
 */
package de.norvovex.tracking_2.config;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.application.components.ConfigDatastore;
import com.infodesire.v20.application.components.InstantiatingComponent;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.ServletApplication;

/**
 * Shows all config documents of documenttype TimeTracker except the one with Name "Default"
 *
 */
public class ShowRoleBasedConfigs implements ApplicationComponent, InstantiatingComponent {
    public ShowRoleBasedConfigs( ServletApplication application, ConfigDatastore configDatastore ) {
        Query query = Query.create( false, "TimeTracker" );
        // This is the same filter UpdateTimeTrackerConfigs uses to pick the documents it updates.
        query.add( Query.exp( "Name", "!=", new Value( "Default" ) ) );
        try {
            application.show( configDatastore.query( query ) );
        } catch ( ApplicationException ex ) {
            application.show( ex );
        }
    }
}
