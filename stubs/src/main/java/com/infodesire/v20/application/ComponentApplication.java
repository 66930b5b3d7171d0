// Stand-in for the host framework's ComponentApplication: a session without a user, for work the
// server does on its own (daemons).
package com.infodesire.v20.application;

public class ComponentApplication extends Application {

  public ComponentApplication() {
    super( Server.getServer() );
  }

}
