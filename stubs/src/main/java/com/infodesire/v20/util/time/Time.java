// Stand-in for the host framework's Time: a mutable time of day, kept as milliseconds since
// midnight (MIN_TIME 00:00, MAX_TIME 23:59:59.999, the last instant of a day).
package com.infodesire.v20.util.time;

public class Time implements Comparable<Time> {

  public static final Time MIN_TIME = new Time( 0, 0 );
  public static final Time MAX_TIME = new Time( 23, 59, 59, 999 );

  private long millis;

  public Time( int hour, int minute ) {
    this( hour, minute, 0, 0 );
  }

  public Time( int hour, int minute, int second, int milli ) {
    millis = ( ( hour * 60L + minute ) * 60L + second ) * 1000L + milli;
  }

  public Time( Time other ) {
    millis = other.millis;
  }

  public long getMilliSinceMidnight() {
    return millis;
  }

  /** Adds the other time of day as a length; may pass 24:00. */
  public void add( Time other ) {
    millis += other.millis;
  }

  public int getHour() {
    return (int) ( millis / 3600000L );
  }

  public int getMinute() {
    return (int) ( millis / 60000L % 60 );
  }

  public int getSecond() {
    return (int) ( millis / 1000L % 60 );
  }

  public int getMilli() {
    return (int) ( millis % 1000L );
  }

  public int compareTo( Time other ) {
    return Long.compare( millis, other.millis );
  }

  public boolean equals( Object o ) {
    return o instanceof Time && ( (Time) o ).millis == millis;
  }

  public int hashCode() {
    return Long.hashCode( millis );
  }

  public String toString() {
    int h = getHour(), m = getMinute();
    return ( h < 10 ? "0" : "" ) + h + ":" + ( m < 10 ? "0" : "" ) + m;
  }

}
