// Stand-in for the host framework's PersonDayTime: a point in planning time given as a day and the
// part of one person-day worked on it (0 = start of the working day, 1 = its end).
package com.infodesire.v20.util.time;

import java.util.Calendar;
import java.util.Date;

public class PersonDayTime implements Comparable<PersonDayTime> {

  private final Date day;
  private final double personTime;

  /** The day is taken at 00:00. */
  public PersonDayTime( Date day, double personTime ) {
    Calendar c = Calendar.getInstance();
    c.setTime( day );
    c.set( Calendar.HOUR_OF_DAY, 0 );
    c.set( Calendar.MINUTE, 0 );
    c.set( Calendar.SECOND, 0 );
    c.set( Calendar.MILLISECOND, 0 );
    this.day = c.getTime();
    this.personTime = personTime;
  }

  public Date getDay() {
    return new Date( day.getTime() );
  }

  public double getPersonTime() {
    return personTime;
  }

  /** The real time: the day at morning plus the worked part of the span from morning to evening. */
  public Date createRealTime( Time morning, Time evening ) {
    long span = evening.getMilliSinceMidnight() - morning.getMilliSinceMidnight();
    Calendar c = Calendar.getInstance();
    c.setTime( day );
    c.add( Calendar.MILLISECOND, (int) ( morning.getMilliSinceMidnight() + Math.round( span * personTime ) ) );
    return c.getTime();
  }

  public boolean before( PersonDayTime other ) {
    return compareTo( other ) < 0;
  }

  public boolean after( PersonDayTime other ) {
    return compareTo( other ) > 0;
  }

  public int compareTo( PersonDayTime other ) {
    int c = day.compareTo( other.day );
    return c != 0 ? c : Double.compare( personTime, other.personTime );
  }

  public boolean equals( Object o ) {
    return o instanceof PersonDayTime && compareTo( (PersonDayTime) o ) == 0;
  }

  public int hashCode() {
    return day.hashCode() * 31 + Double.hashCode( personTime );
  }

  public String toString() {
    Calendar c = Calendar.getInstance();
    c.setTime( day );
    return c.get( Calendar.DAY_OF_MONTH ) + "." + ( c.get( Calendar.MONTH ) + 1 ) + "." + c.get( Calendar.YEAR ) + "+" + personTime;
  }

}
