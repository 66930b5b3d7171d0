// Stand-in for the host framework's MenuAccessManager: moves the rights of old menu actions onto the menu
// entries' access control keys when the ACL is migrated. The stand-in's menu has no such actions.
package com.infodesire.v20.gui.access;

import com.infodesire.v20.access.acl.migration.MigrationPlugin;

public class MenuAccessManager implements MigrationPlugin {

  public boolean migrate( String actionName ) {
    return false;
  }
}
