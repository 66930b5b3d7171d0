/*
 * Builds an internal mail recipient for an employee by passing a client id, directory service,
 * access manager and employee link to EntityBasedInternalRecipient. The constructors chain
 * downward: the Projectile one looks up the directory service and the session user, the Document
 * one derives the client id and link from that document, and the link one hands everything to the
 * superclass.
 */
package de.norvovex.projectile;

import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.mail.mail2.recipient.EntityBasedInternalRecipient;

/**
 * The internal mailbox of the user behind an employee.
 */
public class EmployeeInternalMailRecipient extends EntityBasedInternalRecipient {

    public EmployeeInternalMailRecipient( String clientId,
                                          DirectoryService directoryService,
                                          AccessManager accessManager,
                                          DocumentLink employeeLink ) {
        super( clientId, directoryService, accessManager, employeeLink );
    }


    public EmployeeInternalMailRecipient( DirectoryService directoryService,
                                          AccessManager accessManager,
                                          Document employee ) {
        // The employee must not be null, since it is dereferenced twice before the superclass
        // receives anything.
        this( employee.getClientId(), directoryService, accessManager, employee.createDocumentLink() );
    }


    /**
     * The employee of the session's user, e.g. as the sender of a mail.
     */
    public EmployeeInternalMailRecipient( Projectile projectile ) {
        // The directory service is looked up by type and cast, and the session's user document is
        // passed as the employee.
        this( (DirectoryService) projectile.getApplication().getComponentOfType( DirectoryService.class ),
              projectile.getApplication().getAccessManager(),
              projectile.getUser() );
    }

}
