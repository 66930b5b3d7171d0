// Stand-in for the host framework's ToolAccessManager: moves the rights of old tool actions onto access
// control keys when the ACL is migrated. The stand-in has no such tools.
package com.infodesire.v20.gui.access;

import com.infodesire.v20.access.acl.migration.MigrationPlugin;

public class ToolAccessManager implements MigrationPlugin {

  public boolean migrate( String actionName ) {
    return false;
  }
}
