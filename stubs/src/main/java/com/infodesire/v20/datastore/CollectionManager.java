// Stand-in for the host framework's CollectionManager: the application's named value lists (choice
// lists such as "ProjectType"), and the server's; a list asked for by a new name starts empty.
package com.infodesire.v20.datastore;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.ServerCollectionManager;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.ValueList;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CollectionManager {

  private transient Application application;
  private final Map<String, Collection> collections = new LinkedHashMap<String, Collection>();

  public CollectionManager() {
  }

  public CollectionManager( Application application ) {
    this.application = application;
  }

  /** The live list of the name: the session's, else the server's (for all sessions), else made empty. */
  public synchronized Collection getCollection( String name ) {
    Collection c = collections.get( name );
    ServerCollectionManager server = Server.getServerCollectionManager();
    if( c == null && server != null ) {
      c = server.getCollection( name );
    }
    if( c == null ) {
      c = new Collection( application );
      collections.put( name, c );
    }
    return c;
  }

  /** The live list of the name, as getCollection (callers fill a list of a new name at once). */
  public synchronized Collection get( String name ) {
    return getCollection( name );
  }

  public synchronized void setCollection( String name, ValueList values ) {
    collections.put( name, values instanceof Collection ? (Collection)values : new Collection( values ) );
  }

  public void put( String name, ValueList values ) {
    setCollection( name, values );
  }

  public synchronized Collection remove( String name ) {
    return collections.remove( name );
  }

  public synchronized boolean has( String name ) {
    return collections.containsKey( name );
  }

  public synchronized Set<String> getNames() {
    return new TreeSet<String>( collections.keySet() );
  }

}
