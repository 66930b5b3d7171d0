// Stand-in for the host framework's AbstractMigrationPlugin: base of the plugins that map old
// action names onto access control keys.
package com.infodesire.v20.access.acl.migration;

import com.infodesire.v20.access.acl.AccessControlList;
import com.infodesire.v20.application.ActionManager;

public abstract class AbstractMigrationPlugin implements MigrationPlugin {

  protected AccessControlList accessControlList;
  protected ActionManager actionManager;

  public AbstractMigrationPlugin( AccessControlList accessControlList, ActionManager actionManager ) {
    this.accessControlList = accessControlList;
    this.actionManager = actionManager;
  }

  public abstract boolean migrate( String actionName );

  /**
   * A name that was already migrated once carries the new prefix; it is turned back into the old
   * form (old prefix + rest) so that it migrates again. Other names come back unchanged.
   */
  protected String fixForRemigration( String actionName, String newPrefix, String oldPrefix ) {
    if( actionName != null && actionName.startsWith( newPrefix ) ) {
      return oldPrefix + actionName.substring( newPrefix.length() );
    }
    return actionName;
  }

}
