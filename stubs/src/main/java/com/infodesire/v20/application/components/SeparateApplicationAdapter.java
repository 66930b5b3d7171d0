// Stand-in for the host framework's SeparateApplicationAdapter: gives a component the session it
// belongs to without depending on it in its constructor.
package com.infodesire.v20.application.components;

import com.infodesire.v20.application.Application;

public class SeparateApplicationAdapter {

  private final Application application;

  public SeparateApplicationAdapter( Application application ) {
    this.application = application;
  }

  public Application getApplication() {
    return application;
  }

}
