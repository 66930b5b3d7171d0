// Stand-in for the host framework's AccessControlList: the access levels granted per access
// control key. A key without an entry takes its nearest ancestor's entry; with none at all the
// caller's default decides. Enabled means access 3 or more, visible 1 or more.
package com.infodesire.v20.access.acl;

import java.util.LinkedHashMap;
import java.util.Map;

public class AccessControlList {

  /** Access level of a new entry and of migrated actions. */
  public static final byte FULL_ACCESS = 5;

  private final Map<String, AccessControlEntry> entries = new LinkedHashMap<String, AccessControlEntry>();
  private final Map<String, AccessControlKey> migrated = new LinkedHashMap<String, AccessControlKey>();

  private synchronized AccessControlEntry find( AccessControlKey key ) {
    for( AccessControlKey k = key; k != null; k = k.getParent() ) {
      AccessControlEntry entry = entries.get( k.getPath() );
      if( entry != null ) {
        return entry;
      }
    }
    return null;
  }

  /** The entry that applies to the key; with create, a new full-access entry if there is none. */
  public synchronized AccessControlEntry get( AccessControlKey key, boolean create ) {
    AccessControlEntry entry = find( key );
    if( entry == null && create ) {
      entry = new AccessControlEntry( key, FULL_ACCESS );
      entries.put( key.getPath(), entry );
    }
    return entry;
  }

  public synchronized void set( AccessControlKey key, byte access ) {
    entries.put( key.getPath(), new AccessControlEntry( key, access ) );
  }

  public boolean enabledOrNull( AccessControlKey key, boolean defaultValue ) {
    AccessControlEntry entry = find( key );
    return entry == null ? defaultValue : entry.getAccess() >= 3;
  }

  public boolean visibleOrNull( AccessControlKey key, boolean defaultValue ) {
    AccessControlEntry entry = find( key );
    return entry == null ? defaultValue : entry.getAccess() >= 1;
  }

  /** Moves the permission of an old named action onto the key (full access, as the action had). */
  public synchronized void migrate( String actionName, AccessControlKey key ) {
    migrated.put( actionName, key );
    if( !entries.containsKey( key.getPath() ) ) {
      entries.put( key.getPath(), new AccessControlEntry( key, FULL_ACCESS ) );
    }
  }

  /** The key an old action name was migrated to, or null. */
  public synchronized AccessControlKey getMigratedKey( String actionName ) {
    return migrated.get( actionName );
  }

}
