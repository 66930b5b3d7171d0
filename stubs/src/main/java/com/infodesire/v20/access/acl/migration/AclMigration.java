// Stand-in for the host framework's AclMigration: runs every known action name through the added
// plugins; the first plugin that handles a name wins.
package com.infodesire.v20.access.acl.migration;

import com.infodesire.v20.application.ActionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AclMigration {

  private final ActionManager actionManager;
  private final List<MigrationPlugin> plugins = new ArrayList<MigrationPlugin>();

  public AclMigration( ActionManager actionManager ) {
    this.actionManager = actionManager;
  }

  /**
   * Adds an access manager to ask during the migration; only MigrationPlugins take part (others
   * have no old action names, and null stands for a component the application lacks).
   */
  public void addPlugin( Object plugin ) {
    if( plugin instanceof MigrationPlugin ) {
      plugins.add( (MigrationPlugin) plugin );
    }
  }

  public void migrate() {
    for( Iterator<String> names = actionManager.getActionNames().iterator(); names.hasNext(); ) {
      String name = names.next();
      for( Iterator<MigrationPlugin> i = plugins.iterator(); i.hasNext(); ) {
        if( i.next().migrate( name ) ) {
          break;
        }
      }
    }
  }

}
