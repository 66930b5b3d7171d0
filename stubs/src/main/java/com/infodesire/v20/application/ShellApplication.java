// Stand-in for the host framework's ShellApplication: a session for command line tools, on the
// running server (one is started on the application folder if none runs).
package com.infodesire.v20.application;

public class ShellApplication extends Application {

  public ShellApplication() {
    super( runningServer() );
  }

  private static Server runningServer() {
    Server server = Server.getServer();
    return server != null ? server : new Server( Fullname.getApplicationFolder() );
  }

}
