/*
 * Passes the name "Manager" to DefaultRole, which finds or creates that role group per client.
 */
package de.norvovex.access.defaults;

import com.infodesire.v20.access.AccessManager;

/**
 * The default role "Manager".
 */
public class ManagerRole extends DefaultRole {

    public ManagerRole( AccessManager accessManager ) {
        super( accessManager, "Manager" );
    }

}
