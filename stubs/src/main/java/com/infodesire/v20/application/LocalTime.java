// Stand-in for the host framework's LocalTime: the current time of a session, which may differ from
// the server's by whole hours.
package com.infodesire.v20.application;

import com.infodesire.v20.util.DateTime;

public class LocalTime {

  private final int hours;

  public LocalTime( int hours ) {
    this.hours = hours;
  }

  public int getTimeDifference() {
    return hours;
  }

  public DateTime now() {
    return new DateTime();
  }

}
