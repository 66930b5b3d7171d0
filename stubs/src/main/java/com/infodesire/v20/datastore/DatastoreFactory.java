// Stand-in for the host framework's DatastoreFactory: opens a datastore from a configuration: another
// datastore's getConfig() (a second datastore on the same data) or a CSV SnapshotDatastoreConfiguration.
package com.infodesire.v20.datastore;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.impl.SnapshotDatastoreConfiguration;

public class DatastoreFactory {

  public DatastoreFactory() {
  }

  public Datastore createDatastore( Object config, Application application ) {
    if( config instanceof Datastore ) {
      Datastore d = ( (Datastore)config ).copy();
      d.setApplication( application );
      return d;
    }
    if( config instanceof SnapshotDatastoreConfiguration ) {
      return new CSVDatastore( application, (SnapshotDatastoreConfiguration)config );
    }
    throw new DatastoreException( "Cannot open a datastore from " + config );
  }

}
