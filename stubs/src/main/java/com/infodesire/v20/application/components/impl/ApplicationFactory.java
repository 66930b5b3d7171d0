// Stand-in for the host framework's ApplicationFactory: opens a session (a servlet application, as the
// host's sessions are) for another user, e.g. to act for a workflow participant.
package com.infodesire.v20.application.components.impl;

import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.gui.cgi.ServletApplicationImpl;

public class ApplicationFactory {

  private final Server server;

  public ApplicationFactory( Server server ) {
    this.server = server;
  }

  public Application create( User user ) {
    Application application = new ServletApplicationImpl( server );
    application.setUser( user );
    return application;
  }

}
