// Stand-in for the host framework's ConditionsDatastoreConfiguration: the server component that sets
// up the "Conditions" datastore (condition configurations as XML files in the application folder's
// conditions directory).
package com.infodesire.v20.condition.config;

import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.XMLDatastore;

import java.io.File;

public class ConditionsDatastoreConfiguration {

  public static final String NAME = "Conditions";

  public ConditionsDatastoreConfiguration( Server server ) {
    if( server.getDatastore( NAME ) == null ) {
      server.addDatastore( NAME, new XMLDatastore( NAME, server, new File( server.getApplicationFolder(), "conditions" ).getPath() ) );
    }
  }

}
