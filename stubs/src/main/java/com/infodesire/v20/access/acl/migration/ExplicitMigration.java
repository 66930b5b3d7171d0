// Stand-in for the host framework's ExplicitMigration: migrates the action names it was given
// explicitly, each to its key.
package com.infodesire.v20.access.acl.migration;

import com.infodesire.v20.access.acl.AccessControlKey;
import com.infodesire.v20.access.acl.AccessControlList;
import com.infodesire.v20.application.ActionManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExplicitMigration extends AbstractMigrationPlugin {

  private final Map<String, AccessControlKey> keys = new LinkedHashMap<String, AccessControlKey>();

  public ExplicitMigration( AccessControlList accessControlList, ActionManager actionManager ) {
    super( accessControlList, actionManager );
  }

  public void add( String actionName, AccessControlKey key ) {
    keys.put( actionName, key );
  }

  public boolean migrate( String actionName ) {
    AccessControlKey key = keys.get( actionName );
    if( key == null ) {
      return false;
    }
    accessControlList.migrate( actionName, key );
    return true;
  }

}
