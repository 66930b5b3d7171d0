/*
 * Opens a new "Config" document of type "TimeTracker" prefilled from the master "Default"
 * configuration and shows it, so a role-specific configuration starts from the master's values.
 */
package de.norvovex.tracking_2.config;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.application.components.ConfigDatastore;
import com.infodesire.v20.application.components.InstantiatingComponent;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.gui.cgi.ServletApplication;

public class CreateRoleBasedConfig implements ApplicationComponent, InstantiatingComponent {

    public CreateRoleBasedConfig( ServletApplication application, ConfigDatastore configDatastore ) {

        Document master = configDatastore.getConfigDocument( "TimeTracker", "Default" );
        Document child = application.create( "Config", "TimeTracker" );
        // Copies only the fields the new document defines that also hold a value in the master;
        // any other field keeps what create gave it.
        for ( int i = 0; i < child.size(); ++i ) {
            String name = child.getName( i );
            if ( master.hasValue( name ) )
                child.setValue( name, master.getValue( name ) );
        }
        // Blanks the Name copied from the master, which would otherwise repeat "Default", the name
        // the other classes use to tell the master apart from role configurations.
        child.setValue( "Name", "" );

        try {
            application.show( child );
        } catch ( ApplicationException ex ) {
            application.show( ex );
        }
    }
}
