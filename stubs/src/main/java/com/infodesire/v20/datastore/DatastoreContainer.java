// Stand-in for the host framework's DatastoreContainer: the named datastores of an application.
package com.infodesire.v20.datastore;

public interface DatastoreContainer {

  void add( Datastore datastore );

  Datastore get( String name );

}
