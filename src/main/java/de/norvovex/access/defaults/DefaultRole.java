package de.norvovex.access.defaults;

import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.Group;
import com.infodesire.v20.access.persistence.RoleLink;

/**
 * One of the roles every installation has: a rights group of the role's name in each client,
 * marked as a role. The group is made when it is first asked for.
 */
public abstract class DefaultRole {

    private AccessManager accessManager;

    private String name;


    protected DefaultRole( AccessManager accessManager, String name ) {
        this.accessManager = accessManager;
        this.name = name;
    }


    public synchronized Group getGroup( String clientId ) {

        Group group = accessManager.getGroupByName( clientId, name );
        if ( group == null ) {
            group = accessManager.createGroup( clientId, name );
            group.setIsRole( true );
            accessManager.update( group );
        }
        return group;

    }


    public RoleLink getRoleLink( String clientId ) {
        return new RoleLink( getGroup( clientId ) );
    }

}
