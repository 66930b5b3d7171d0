// Stand-in for the host framework's Context: a named condition on the session (e.g. "the current
// document is a project") that menus and actions depend on.
package com.infodesire.v20.application;

public abstract class Context {

  private final String name;

  public Context( String name ) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public abstract boolean evaluate( Application application );

}
