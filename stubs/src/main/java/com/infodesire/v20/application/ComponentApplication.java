// Stand-in for the host framework's ComponentApplication: a session for work the server does on its
// own (daemons). It runs as the server's user and has the components a logged-in session has (the
// framework's, the session repository's and the program's start component).
package com.infodesire.v20.application;

public class ComponentApplication extends Application {

  public ComponentApplication() {
    super( Server.getServer() );
    if( server != null ) {
      setUser( server.getUser() );
      Host.startSession( this, System.out );
    }
  }

}
