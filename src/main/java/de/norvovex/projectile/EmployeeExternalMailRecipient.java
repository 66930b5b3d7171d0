/*
 * Wraps an employee document link as an entity-based external mail recipient, handing the
 * directory service, client ID and link straight to the superclass.
 */
package de.norvovex.projectile;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.mail.mail2.recipient.EntityBasedExternalRecipient;

/**
 * The e-mail address of an employee.
 */
public class EmployeeExternalMailRecipient extends EntityBasedExternalRecipient {

    /**
     * Any resolving of the recipient is left to the superclass.
     */
    public EmployeeExternalMailRecipient( DirectoryService directoryService,
                                          String clientId,
                                          DocumentLink employeeLink ) {
        super( directoryService, clientId, employeeLink );
    }

}
