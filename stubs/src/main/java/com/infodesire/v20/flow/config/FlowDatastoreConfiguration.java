// Stand-in for the host framework's FlowDatastoreConfiguration: the server component that sets up the
// "Flows" datastore (trigger configurations as XML files in the application folder's flows
// directory).
package com.infodesire.v20.flow.config;

import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.XMLDatastore;

import java.io.File;

public class FlowDatastoreConfiguration {

  public static final String NAME = "Flows";

  public FlowDatastoreConfiguration( Server server ) {
    if( server.getDatastore( NAME ) == null ) {
      server.addDatastore( NAME, new XMLDatastore( NAME, server, new File( server.getApplicationFolder(), "flows" ).getPath() ) );
    }
  }

}
