// Stand-in for the host framework's server configuration: resolves paths against the application
// folder.
package com.infodesire.v20.application;

public class ServerConfig {

  public String fullname( String path ) {
    return Fullname.fullname( path );
  }

}
