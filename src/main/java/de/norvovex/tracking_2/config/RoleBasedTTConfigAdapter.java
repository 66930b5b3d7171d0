/*
 * Picks the time tracker configuration for one user. getConfig loads the master "Default"
 * configuration from the config realm and asks findRoleConfig for a role-specific one. If one is
 * found, both go into a TimeTrackerImpl; otherwise the master alone is used. The result is cached
 * in a field for the life of the adapter, so later changes to roles or to the realm are not seen
 * by the same instance.
 */
package de.norvovex.tracking_2.config;

import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.AccessUtils;
import com.infodesire.v20.access.Group;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.projectile.ProjectileConfigRealm;
import de.norvovex.projectile.ProjectileConfigRealmType;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.projectile.impl.TimeTrackerImpl;

import java.util.Iterator;

/**
 * Uses the role mechanism to pick the time tracker configuration.
 */
public class RoleBasedTTConfigAdapter  implements TTConfigAdapter, ApplicationComponent {

    private User user;
    private ProjectileConfigRealm configRealm;
    /**
     * Filled lazily by getConfig; null means not yet computed.
     */
    private TimeTracker config;
    private AccessManager accessManager;

    public RoleBasedTTConfigAdapter( User user, ProjectileConfigRealm configRealm, AccessManager accessManager ) {
        this.user = user;
        this.configRealm = configRealm;
        this.accessManager = accessManager;
    }

    public TimeTracker getConfig() {
        if ( config == null ) {
            // The master is fetched first, so a missing default throws even when a role
            // configuration exists; getConfig therefore never returns or caches null.
            TimeTracker masterConfig = getMasterConfig();
            config = findRoleConfig( user );
            if ( config == null )
                config = masterConfig;
            else {
                // The master is passed first and the role configuration second.
                config = new TimeTrackerImpl( masterConfig, config );
            }
        }
        return config;
    }

    public TimeTracker getMasterConfig() {
        TimeTracker masterConfig = (TimeTracker)configRealm.find( ProjectileConfigRealmType.TIME_TRACKER, "Default" );
        // A missing default is fatal: an unchecked exception is thrown instead of returning null.
        if ( masterConfig == null )
            throw new RuntimeException( "No default time tracker configuration " +
                    "(config/TimeTracker_Default.xml) found" );
        return masterConfig;
    }

    /**
     * Finds the role based configuration object for the given user.
     * If no specific configuration exists for the user's role, the
     * best choice for the user's groups is returned. If nothing fits,
     * null is returned.
     *
     * @param user the user
     * @return the config, or null if none fits
     */
    public TimeTracker findRoleConfig( User user ) {
        TimeTracker roleBasedConfig = null;
        TimeTracker secondBest = null;
        String roleName = AccessUtils.getRoleName( accessManager, user );
        // With no role name, no configuration is examined and the result is null.
        if ( roleName != null ) {

            for ( Iterator i = configRealm.findAll( ProjectileConfigRealmType.TIME_TRACKER ).iterator();
                  i.hasNext(); ) {
                TimeTracker config = (TimeTracker)i.next();
                // The master is skipped so it is never returned as a role configuration.
                if ( !config.getName().equals( "Default" ) ) {
                    try {
                        String currentRoleName = null;
                        // The role field is read as a document link whose first key is the numeric
                        // group id within the user's client; a link or key that cannot be parsed
                        // throws, and that configuration is skipped by the catch below.
                        DocumentLink roleLink = new DocumentLink( config.getRole() );
                        int roleId = Value.toInt( roleLink.getKey( 0 ) );
                        Group group = accessManager.getGroupById(
                                user.getClientId(), new Integer( roleId ) );
                        if ( group != null )
                            currentRoleName = group.getName();
                        // A later exact match overwrites an earlier one, so the last match in
                        // findAll order wins.
                        if ( currentRoleName != null && currentRoleName.equals( roleName ) ) {
                            roleBasedConfig = config;
                        } else if ( group != null ) {
                            // Only the first configuration whose group contains the user is kept
                            // as the fallback. Example: role "Dev", with configs for "QA" (the
                            // user is a member) and for "Dev": the "Dev" one is returned; without
                            // it, the "QA" one.
                            if ( secondBest == null ) {
                                if ( accessManager.hasUser( group, user, true ) ) {
                                    secondBest = config;
                                }
                            }
                        }
                    } catch ( Exception ex ) {
                        // purposedly ignored here
                    }
                }
            }
        }
        if ( roleBasedConfig != null )
            return roleBasedConfig;
        else
            return secondBest;
    }
}
