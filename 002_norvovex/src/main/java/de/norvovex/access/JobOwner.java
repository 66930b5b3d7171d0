package de.norvovex.access;

import com.infodesire.v20.application.Application;

/**
 * Access rule of a session: the employee a job is assigned to gets the given access level (1 to
 * 5) to it. The session holds it among its access rules (JobOwnerAccess of the Projectile
 * customization).
 */
public class JobOwner {

    private Application application;

    private byte accessLevel;


    public JobOwner( Application application, byte accessLevel ) {
        this.application = application;
        this.accessLevel = accessLevel;
    }

}
