/*
 * Builds the CRM area node under CRM_AREA_KEY, guarded by ProjectileAcl.CRM_AREA, with a single
 * child that runs the AllContactsAction handed in.
 */
package de.norvovex.area.crm;

import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.area.impl.AreaNode;
import com.infodesire.v20.build.impl.ActionBuildNode;
import com.infodesire.v20.build.impl.SimpleBuildKey;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.access.acl.ProjectileAcl;
import de.norvovex.build.StandardProjectileBuilder;

/**
 * The CRM area, with the list of all contacts.
 */
public class CrmArea extends AreaNode implements ApplicationComponent {

    public CrmArea( AllContactsAction allContactsAction ) {

        super( StandardProjectileBuilder.CRM_AREA_KEY
             , "crm"
             , new LocalizedString( "Application", "CRM" )
             , ProjectileAcl.CRM_AREA
             );

        // The child key is CRM_AREA_KEY plus allcontacts. The action finds its browse view by
        // CRM_AREA_KEY, the same key this area passes to super.
        add( new ActionBuildNode( new SimpleBuildKey( StandardProjectileBuilder.CRM_AREA_KEY, "allcontacts" )
                                , allContactsAction ) );

    }
}
