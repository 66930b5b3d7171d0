/*
 * Passes the name "Admin" to DefaultRole, which finds or creates that role group per client.
 */
package de.norvovex.access.defaults;

import com.infodesire.v20.access.AccessManager;

/**
 * The default role "Admin".
 */
public class AdminRole extends DefaultRole {

    public AdminRole( AccessManager accessManager ) {
        super( accessManager, "Admin" );
    }

}
