// Stand-in for the host framework's Fullname: turns a path relative to the application folder into
// a full path. The application folder is the running server's, else the system property
// applicationPath, else the working directory.
package com.infodesire.v20.application;

import java.io.File;

public class Fullname {

  public static File getApplicationFolder() {
    Server server = Server.getServer();
    if( server != null ) {
      return server.getApplicationFolder();
    }
    return new File( System.getProperty( "applicationPath", "." ) ).getAbsoluteFile();
  }

  public static String fullname( String path ) {
    File file = new File( path );
    if( !file.isAbsolute() ) {
      file = new File( getApplicationFolder(), path );
    }
    return file.toPath().normalize().toString();
  }

}
