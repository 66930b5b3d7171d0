// Stand-in for the host framework's BasicDaemon: a background worker with its own session; the
// host runs work() until a stop is requested (run() does one pass).
package com.infodesire.v20.application.components.impl;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ComponentApplication;

public abstract class BasicDaemon implements Runnable {

  protected Application application;
  private volatile boolean stop;

  public void setApplication( Application application ) {
    this.application = application;
  }

  public Application getApplication() {
    return application;
  }

  public abstract void work();

  public void run() {
    if( application == null ) {
      application = new ComponentApplication();
    }
    work();
  }

  public void requestStop() {
    stop = true;
  }

  /** The daemon stops itself: its work loop ends at the next stopRequest(). */
  public void stop() {
    requestStop();
  }

  public boolean stopRequest() {
    return stop;
  }

}
