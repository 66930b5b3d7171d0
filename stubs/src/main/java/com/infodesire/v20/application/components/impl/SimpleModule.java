// Stand-in for the host framework's SimpleModule: a module of a session with its configuration.
package com.infodesire.v20.application.components.impl;

import com.infodesire.v20.application.Application;

public class SimpleModule {

  protected Application application;
  protected Object config;

  public SimpleModule( Application application, Object config ) {
    this.application = application;
    this.config = config;
  }

  public Application getApplication() {
    return application;
  }

  public Object getConfig() {
    return config;
  }

}
