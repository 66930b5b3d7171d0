// Stand-in for the host framework's LocalTime: the current time of a session, which may differ from
// the server's by whole hours.
package com.infodesire.v20.application;

import com.infodesire.v20.util.DateTime;

import java.util.Calendar;

public class LocalTime {

  private final int hours;

  public LocalTime( int hours ) {
    this.hours = hours;
  }

  public int getTimeDifference() {
    return hours;
  }

  public DateTime now() {
    DateTime now = new DateTime();
    now.add( Calendar.HOUR_OF_DAY, hours );
    return now;
  }

  /** The start of the current day. */
  public DateTime today() {
    DateTime today = now();
    today.setMidnight( false );
    return today;
  }

}
