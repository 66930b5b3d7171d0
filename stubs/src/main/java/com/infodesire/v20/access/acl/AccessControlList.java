// Stand-in for the host framework's AccessControlList: the access levels granted per access
// control key. A key without an entry takes its nearest ancestor's entry; with none at all the
// caller's default decides. Enabled means access 3 or more, visible 1 or more. The server's list
// keeps its entries as AccessControlEntry documents (the key's path, Access) in the Rights datastore
// of its application, as the rights users and groups are kept, and reads them again at start.
package com.infodesire.v20.access.acl;

import com.infodesire.v20.access.acl.base.SimpleKey;
import com.infodesire.v20.access.persistence.RoleLink;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;

import java.util.LinkedHashMap;
import java.util.Map;

public class AccessControlList {

  /** Access level of a new entry and of migrated actions. */
  public static final byte FULL_ACCESS = 5;

  /** The type of the documents that keep the entries (keyed by the field of that name: the key's path). */
  public static final String TYPE = "AccessControlEntry";

  private final Map<String, AccessControlEntry> entries = new LinkedHashMap<String, AccessControlEntry>();
  private final Map<String, AccessControlKey> migrated = new LinkedHashMap<String, AccessControlKey>();
  private final Application application;
  private Datastore rights;

  /** A list held in memory only. */
  public AccessControlList() {
    this( null );
  }

  /** A list kept in the application's Rights datastore (read when it is first used). */
  public AccessControlList( Application application ) {
    this.application = application;
  }

  /** Reads the kept entries, once the application has its Rights datastore. */
  private void read() {
    if( rights != null || application == null || application.getDatastore( RoleLink.DATASTORE ) == null ) {
      return;
    }
    rights = application.getDatastore( RoleLink.DATASTORE );
    CollectionDocument kept = rights.query( Query.create( false, TYPE ) );
    for( int i = 0; i < kept.getDocumentCount(); i++ ) {
      Document document = kept.getDocument( i );
      String path = document.stringValue( TYPE );
      entries.put( path, new AccessControlEntry( new SimpleKey( RootKey.ROOT, path, null ), (byte) document.intValue( "Access" ) ) );
    }
  }

  /** Keeps the entry as its document. */
  private void write( AccessControlEntry entry ) {
    if( rights == null ) {
      return;
    }
    String path = entry.getKey().getPath();
    Document document = rights.exists( TYPE, path ) ? rights.load( TYPE, path ) : rights.createDocument( TYPE );
    document.setValue( TYPE, path );
    document.setValue( "Access", (int) entry.getAccess() );
    boolean actions = rights.actionsActivated();
    rights.activateActions( false );
    try {
      document.save( true );
    }
    finally {
      rights.activateActions( actions );
    }
  }

  private synchronized AccessControlEntry find( AccessControlKey key ) {
    read();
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
      write( entry );
    }
    return entry;
  }

  public synchronized void set( AccessControlKey key, byte access ) {
    read();
    AccessControlEntry entry = new AccessControlEntry( key, access );
    entries.put( key.getPath(), entry );
    write( entry );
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
    read();
    migrated.put( actionName, key );
    if( !entries.containsKey( key.getPath() ) ) {
      AccessControlEntry entry = new AccessControlEntry( key, FULL_ACCESS );
      entries.put( key.getPath(), entry );
      write( entry );
    }
  }

  /** The key an old action name was migrated to, or null. */
  public synchronized AccessControlKey getMigratedKey( String actionName ) {
    return migrated.get( actionName );
  }

}
