/*
 * Adds no behaviour: every call goes to RoleBasedTTConfigAdapter, built with the same user, config
 * realm and access manager.
 */
package de.norvovex.tracking_2.config;

import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.User;

import de.norvovex.projectile.ProjectileConfigRealm;

public class DefaultTTConfigAdapter extends RoleBasedTTConfigAdapter {
    public DefaultTTConfigAdapter( User user, ProjectileConfigRealm configRealm, AccessManager accessManager ) {
        super( user, configRealm, accessManager  );
    }
}
