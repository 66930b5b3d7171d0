// Stand-in for the host framework's GeneralAction: a menu action; the host calls init with the
// application, then perform with the menu entry (or null) as source.
package com.infodesire.v20.application;

public abstract class GeneralAction {

  protected Application application;

  public void init( Application application ) {
    this.application = application;
  }

  public Application getApplication() {
    return application;
  }

  public abstract void perform( Object source );

}
