/*
 * Passes the name "Employee" to DefaultRole, which finds or creates that role group per client.
 */
package de.norvovex.access.defaults;

import com.infodesire.v20.access.AccessManager;

/**
 * The default role "Employee".
 */
public class EmployeeRole extends DefaultRole {

    public EmployeeRole( AccessManager accessManager ) {
        super( accessManager, "Employee" );
    }

}
