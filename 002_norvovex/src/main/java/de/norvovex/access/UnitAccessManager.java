package de.norvovex.access;

import com.infodesire.v20.application.Application;

/**
 * Access rule of a session: the managers of an organizational unit reach what belongs to the
 * unit (its employees, and its projects as Projectile.unitManagersProjectAccess() says). The
 * session holds it among its access rules.
 */
public class UnitAccessManager {

    private Application application;


    public UnitAccessManager( Application application ) {
        this.application = application;
    }

}
