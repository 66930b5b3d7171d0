// Stand-in for the host framework's ServerCollectionManager: collections (value lists) the server
// holds for all sessions, per client.
package com.infodesire.v20.application;

import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.ValueList;

import java.util.HashMap;
import java.util.Map;

public class ServerCollectionManager {

  private final Map<String, ValueList> collections = new HashMap<String, ValueList>();

  private static String key( String clientId, String name ) {
    return clientId + "/" + name;
  }

  /** The collection of that name for the client, or null if there is none. */
  public synchronized Collection getCollection( String clientId, String name ) {
    ValueList collection = collections.get( key( clientId, name ) );
    return collection == null || collection instanceof Collection ? (Collection) collection : new Collection( collection );
  }

  public Collection getCollection( String name ) {
    return getCollection( AccessManager.DEFAULT_CLIENT, name );
  }

  public synchronized void setCollection( String clientId, String name, ValueList collection ) {
    collections.put( key( clientId, name ), collection );
  }

  public void setCollection( String name, ValueList collection ) {
    setCollection( AccessManager.DEFAULT_CLIENT, name, collection );
  }

}
