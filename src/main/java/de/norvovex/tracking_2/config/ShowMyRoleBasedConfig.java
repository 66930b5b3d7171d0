/*
 * Shows the current user's role-specific time tracker configuration, or a localized message naming
 * the role when none fits. findRoleConfig is called directly instead of getConfig, so the
 * configuration is neither merged with the master nor replaced by it.
 */
package de.norvovex.tracking_2.config;

import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.AccessUtils;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.application.components.InstantiatingComponent;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.projectile.TimeTracker;

public class ShowMyRoleBasedConfig implements ApplicationComponent, InstantiatingComponent {

    public ShowMyRoleBasedConfig( ServletApplication application, AccessManager accessManager,
                                  RoleBasedTTConfigAdapter configAdapter ) {

        User user = application.getUser();

        TimeTracker myConfig = configAdapter.findRoleConfig( user );
        if ( myConfig == null ) {
            // The "" + concatenation turns a null role name into the text "null" instead of
            // failing.
            application.showMessage( new LocalizedString(
                    "TimeTracker", "No role based configuration available for role '$0'",
                    "" + AccessUtils.getRoleName( accessManager, user ) ) );
        } else {
            try {
                // A failure to create or show the view is shown to the user as the exception.
                application.show( myConfig.createView( application ) );
            } catch ( ApplicationException ex ) {
                application.show( ex );
            }
        }

    }
}
