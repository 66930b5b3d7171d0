/*
 * Declares a tree of access-control keys rooted at the framework's root key. A Projectile base key
 * sits at the top, with project, employee and CRM areas beneath it and action keys under each
 * area. Each key names its parent, an identifier and a label in the ACL bundle.
 */
package de.norvovex.access.acl;

import com.infodesire.v20.access.acl.AccessControlKey;
import com.infodesire.v20.access.acl.RootKey;
import com.infodesire.v20.access.acl.base.SimpleKey;
import com.infodesire.v20.locale.LocalizedString;

/**
 * Keys of the Projectile areas: project, employee and CRM, and the actions in them.
 */
public interface ProjectileAcl {

    /**
     * Interface constants initialize in declaration order, so each parent key is declared above
     * the keys that name it.
     */
    AccessControlKey PROJECTILE =
            new SimpleKey( RootKey.ROOT, "projectile", new LocalizedString( "ACL", "Base for Projectile functionality" ) );

    AccessControlKey PROJECT_AREA =
            new SimpleKey( PROJECTILE, "projectArea", new LocalizedString( "ACL", "Project area" ) );

    /**
     * Action keys such as this hang under an area key, which is their parent in the tree.
     */
    AccessControlKey TOP_PROJECTS =
            new SimpleKey( PROJECT_AREA, "topProjects", new LocalizedString( "ACL", "Active top projects" ) );

    AccessControlKey CREATE_PROJECTS =
            new SimpleKey( PROJECT_AREA, "createProjects", new LocalizedString( "ACL", "Create projects" ) );

    AccessControlKey PROJECT_CHARTS =
            new SimpleKey( PROJECT_AREA, "charts", new LocalizedString( "ACL", "Project charts" ) );

    AccessControlKey EMPLOYEE_AREA =
            new SimpleKey( PROJECTILE, "employeeArea", new LocalizedString( "ACL", "Employee area" ) );

    AccessControlKey ALL_EMPLOYEES =
            new SimpleKey( EMPLOYEE_AREA, "allEmployees", new LocalizedString( "ACL", "All employees" ) );

    AccessControlKey CRM_AREA =
            new SimpleKey( PROJECTILE, "crmArea", new LocalizedString( "ACL", "CRM area" ) );

    AccessControlKey ALL_CONTACTS =
            new SimpleKey( CRM_AREA, "allContacts", new LocalizedString( "ACL", "All contacts" ) );

}
