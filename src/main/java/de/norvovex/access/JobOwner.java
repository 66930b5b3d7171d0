package de.norvovex.access;

import com.infodesire.v20.access.AccessRule;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

/**
 * Access rule of a session: the employee a job is assigned to gets the given access level (1 to
 * 5) to it. The session holds it among its access rules (JobOwnerAccess of the Projectile
 * customization).
 */
public class JobOwner implements AccessRule {

    private Application application;

    private byte accessLevel;


    public JobOwner( Application application, byte accessLevel ) {
        this.application = application;
        this.accessLevel = accessLevel;
    }


    /**
     * The access level for the job whose Employee is the user's (the rights user's name is the
     * employee's key); nothing for other documents.
     */
    public byte getAccess( Document document, User user ) {

        if ( !document.getType().equals( "Job" ) || !document.hasValue( "Employee" ) ) {
            return 0;
        }
        DocumentLink employee = document.documentLinkValue( "Employee" );
        if ( employee != null && user.getName().equals( employee.getKey( 0 ) ) ) {
            return accessLevel;
        }
        return 0;

    }

}
