package de.norvovex.access.restrictions;

import com.infodesire.v20.access.RestrictionManager;

import de.norvovex.config.ProjectileSettings;

/**
 * The access restrictions of Projectile: how far unit managers and project managers reach, as the
 * settings (UnitManagerAccess, ProjectManagerAccess) give it.
 */
public class AllRestrictions {

    public static final String UNIT_MANAGER_ACCESS = "UnitManagerAccess";

    public static final String PROJECT_MANAGER_ACCESS = "ProjectManagerAccess";


    /**
     * A setting that is not made (null) registers nothing, so the host's default applies.
     */
    public static void registerAll( RestrictionManager restrictionManager, ProjectileSettings settings ) {

        register( restrictionManager, UNIT_MANAGER_ACCESS, settings.getUnitManagerAccess() );
        register( restrictionManager, PROJECT_MANAGER_ACCESS, settings.getProjectManagerAccess() );

    }


    private static void register( RestrictionManager restrictionManager, String name, String access ) {

        if ( access != null ) {
            restrictionManager.register( name, access );
        }

    }

}
