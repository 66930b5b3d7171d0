// Stand-in for the host framework's TimePeriod: a span from start to end (DateTime), with its length,
// overlap tests (closed: touching counts; "true": half-open), intersection, difference and union,
// and the text form "HH:mm-HH:mm" (or with dates when it spans days). Subclassed by the project.
// Periods sort by start, then end.
package com.infodesire.v20.util;

import java.util.Calendar;
import java.util.Date;

public class TimePeriod implements Comparable {

  protected DateTime start;
  protected DateTime end;
  protected Object data;

  /** A zero-length period at now. */
  public TimePeriod() {
    start = new DateTime();
    end = new DateTime( start );
  }

  public TimePeriod( DateTime start, DateTime end ) {
    set( start, end );
  }

  public TimePeriod( Date start, Date end ) {
    this( start == null ? null : new DateTime( start ), end == null ? null : new DateTime( end ) );
  }

  public TimePeriod( TimePeriod other ) {
    set( other.getStart(), other.getEnd() );
  }

  /** Takes copies of both bounds. */
  public void set( DateTime start, DateTime end ) {
    this.start = start == null ? null : new DateTime( start );
    this.end = end == null ? null : new DateTime( end );
  }

  /** The start itself (not a copy). */
  public DateTime getStart() {
    return start;
  }

  /** The end itself (not a copy). */
  public DateTime getEnd() {
    return end;
  }

  public void setStart( DateTime start ) {
    this.start = start == null ? null : new DateTime( start );
  }

  public void setEnd( DateTime end ) {
    this.end = end == null ? null : new DateTime( end );
  }

  /** By start, then by end. */
  public int compareTo( Object o ) {
    TimePeriod other = (TimePeriod) o;
    int c = start.compare( other.start );
    return c != 0 ? c : end.compare( other.end );
  }

  public long getMsecs() {
    return end.getTimeInMillis() - start.getTimeInMillis();
  }

  public double getMinutes() {
    return getMsecs() / 60000.0;
  }

  public double getHours() {
    return getMsecs() / 3600000.0;
  }

  /** The length as a Duration (24 hours a day). */
  public Duration getDuration() {
    return new Duration( 24.0, getHours() );
  }

  /** Sets the end to start plus the given hours. */
  public void setTimeInHours( double hours ) {
    DateTime e = new DateTime( start );
    e.setTimeInMillis( start.getTimeInMillis() + Math.round( hours * 3600000.0 ) );
    end = e;
  }

  /** Moves start and end by the given hours. */
  public void shiftByHours( double hours ) {
    long ms = Math.round( hours * 3600000.0 );
    start.setTimeInMillis( start.getTimeInMillis() + ms );
    end.setTimeInMillis( end.getTimeInMillis() + ms );
  }

  /**
   * Moves the period to the given day (year, day of year), keeping its time of day and length.
   */
  public void setDay( int year, int dayOfYear ) {
    DateTime target = new DateTime( start );
    target.set( Calendar.YEAR, year );
    target.set( Calendar.DAY_OF_YEAR, dayOfYear );
    long days = start.daysTill( target );
    start.add( Calendar.DAY_OF_MONTH, (int) days );
    end.add( Calendar.DAY_OF_MONTH, (int) days );
  }

  /** start <= time <= end */
  public boolean isInside( DateTime time ) {
    return time != null && start.compare( time ) <= 0 && end.compare( time ) >= 0;
  }

  /** True if the period begins at or before the time. */
  public boolean isBefore( DateTime time ) {
    return start.compare( time ) <= 0;
  }

  /** True if the period ends at or after the time. */
  public boolean isAfter( DateTime time ) {
    return end.compare( time ) >= 0;
  }

  /** Closed bounds: periods that only touch overlap. */
  public boolean overlaps( TimePeriod other ) {
    return other.getStart().compare( end ) <= 0 && other.getEnd().compare( start ) >= 0;
  }

  /** Half-open bounds: periods that only touch do not overlap. */
  public boolean trueOverlap( TimePeriod other ) {
    DateTime os = other.getStart(), oe = other.getEnd();
    if( os.compare( start ) >= 0 && os.compare( end ) < 0 ) {
      return true;
    }
    if( oe.compare( start ) > 0 && oe.compare( end ) <= 0 ) {
      return true;
    }
    return oe.compare( end ) >= 0 && os.compare( start ) <= 0;
  }

  /** The common part, or null when the periods have no time in common. */
  public TimePeriod cut( TimePeriod other ) {
    DateTime s = later( start, other.getStart() );
    DateTime e = earlier( end, other.getEnd() );
    if( s.compare( e ) >= 0 ) {
      return null;
    }
    return new TimePeriod( s, e );
  }

  /** The parts of this period outside the other one (0, 1 or 2 periods). */
  public TimePeriods cutOut( TimePeriod other ) {
    TimePeriods result = new TimePeriods();
    if( !trueOverlap( other ) ) {
      result.add( this );
      return result;
    }
    if( start.compare( other.getStart() ) < 0 ) {
      result.add( new TimePeriod( start, other.getStart() ) );
    }
    if( end.compare( other.getEnd() ) > 0 ) {
      result.add( new TimePeriod( other.getEnd(), end ) );
    }
    return result;
  }

  /** If the periods overlap or touch, this one becomes their union and true is returned. */
  public boolean uniteWith( TimePeriod other ) {
    if( !overlaps( other ) ) {
      return false;
    }
    start = new DateTime( earlier( start, other.getStart() ) );
    end = new DateTime( later( end, other.getEnd() ) );
    return true;
  }

  /**
   * Extends this period to cover the other one as well and returns the parts that were added
   * (the parts of the other period outside this one before the call).
   */
  public TimePeriods extendToInclude( TimePeriod other ) {
    TimePeriods added = new TimePeriod( other ).cutOut( this );
    start = new DateTime( earlier( start, other.getStart() ) );
    end = new DateTime( later( end, other.getEnd() ) );
    return added;
  }

  private static DateTime earlier( DateTime a, DateTime b ) {
    return a.compare( b ) <= 0 ? a : b;
  }

  private static DateTime later( DateTime a, DateTime b ) {
    return a.compare( b ) >= 0 ? a : b;
  }

  /** Parses toString's form; a side without date ("H:mm") is taken on today's date. */
  public static TimePeriod parse( String text ) {
    return parse( text, new DateTime() );
  }

  /**
   * Parses "H:mm-H:mm" on the given day, or "d.M.yyyy H:mm-d.M.yyyy H:mm". Returns null when a
   * side is missing; an end "24:00" is the midnight ending the day. A mark after '>' (the time
   * tracker's running period, e.g. "8:00-8:00>0") is not part of the period.
   */
  public static TimePeriod parse( String text, DateTime day ) {
    if( text == null ) {
      return null;
    }
    if( text.indexOf( '>' ) >= 0 ) {
      text = text.substring( 0, text.indexOf( '>' ) );
    }
    int dash = text.indexOf( '-' );
    if( dash < 0 ) {
      return null;
    }
    String a = text.substring( 0, dash ).trim(), b = text.substring( dash + 1 ).trim();
    if( a.length() == 0 || b.length() == 0 ) {
      return null;
    }
    return new TimePeriod( parseSide( a, day ), parseSide( b, day ) );
  }

  private static DateTime parseSide( String s, DateTime day ) {
    if( s.indexOf( '.' ) >= 0 ) {
      return new DateTime( s );
    }
    DateTime d = new DateTime( day );
    d.setTime( s, false );
    return d;
  }

  /** Format 0: "HH:mm-HH:mm" (times only); otherwise as toString(). */
  public String toString( byte format ) {
    if( format == 0 && start != null && end != null ) {
      return start.getTimeString() + "-" + end.getTimeString();
    }
    return toString();
  }

  /** "HH:mm-HH:mm" within one day (an end at the following midnight shows as 24:00), else with dates. */
  public String toString() {
    if( start == null || end == null ) {
      return start + "-" + end;
    }
    if( start.daysTill( end ) == 0 ) {
      return start.getTimeString() + "-" + end.getTimeString();
    }
    if( start.daysTill( end ) == 1 && end.get( Calendar.HOUR_OF_DAY ) == 0 && end.get( Calendar.MINUTE ) == 0 ) {
      return start.getTimeString() + "-24:00";
    }
    return start.getDateTimeString() + "-" + end.getDateTimeString();
  }

}
