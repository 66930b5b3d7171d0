// Stand-in for the host framework's PeriodicColumnMode: how a report column is split by periods.
package com.infodesire.v20.report.base;

public final class PeriodicColumnMode {

  public static final PeriodicColumnMode DEFAULT = new PeriodicColumnMode( "Default" );

  private final String name;

  private PeriodicColumnMode( String name ) {
    this.name = name;
  }

  public String toString() {
    return name;
  }

}
