/*
 * Passes the name "Projectmanager" to DefaultRole, which finds or creates that role group per
 * client.
 */
package de.norvovex.access.defaults;

import com.infodesire.v20.access.AccessManager;

/**
 * The default role "Projectmanager".
 */
public class ProjectmanagerRole extends DefaultRole {

    public ProjectmanagerRole( AccessManager accessManager ) {
        super( accessManager, "Projectmanager" );
    }

}
