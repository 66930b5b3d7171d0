// Stand-in for the host framework's ApplicationFactory: opens a session for another user, e.g. to
// act for a workflow participant.
package com.infodesire.v20.application.components.impl;

import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Server;

public class ApplicationFactory {

  private final Server server;

  public ApplicationFactory( Server server ) {
    this.server = server;
  }

  public Application create( User user ) {
    Application application = server.newApplication();
    application.setUser( user );
    return application;
  }

}
