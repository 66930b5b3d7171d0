// Stand-in for the host framework's ACL migration plugin: moves the permission of an old named
// action onto access control keys.
package com.infodesire.v20.access.acl.migration;

public interface MigrationPlugin {

  /** True if this plugin handled the action name. */
  boolean migrate( String actionName );

}
