// Stand-in for the host framework's ShellApplication: a session for command line tools, on the
// running server (started on the application folder as the host starts it if none runs); a login
// starts the session as the host's sessions start.
package com.infodesire.v20.application;

public class ShellApplication extends Application {

  public ShellApplication() {
    super( runningServer() );
  }

  private static Server runningServer() {
    Server server = Server.getServer();
    return server != null ? server : Host.startServer( Fullname.getApplicationFolder(), System.getProperty( "user", Host.DEFAULT_USER ), System.out );
  }

  /** The user logs in and the session starts as the host's sessions do. */
  public void login( String login, String password, boolean checkPassword ) {
    super.login( login, password, checkPassword );
    Host.startSession( this, System.out );
  }

}
