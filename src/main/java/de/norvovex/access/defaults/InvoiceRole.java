/*
 * Passes the name "Invoice" to DefaultRole, which finds or creates that role group per client.
 */
package de.norvovex.access.defaults;

import com.infodesire.v20.access.AccessManager;

/**
 * The default role "Invoice".
 */
public class InvoiceRole extends DefaultRole {

    public InvoiceRole( AccessManager accessManager ) {
        super( accessManager, "Invoice" );
    }

}
