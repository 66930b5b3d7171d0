// Stand-in for the host framework's DateTime: a mutable point in time on the Gregorian calendar
// (fields, add, set as java.util.Calendar, zero-based months, lenient), with the German text forms
// "dd.MM.yyyy", "HH:mm" and "dd.MM.yyyy HH:mm" the project prints and parses.
package com.infodesire.v20.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import com.infodesire.v20.util.time.PersonDayTime;
import com.infodesire.v20.util.time.Time;

public class DateTime extends GregorianCalendar {

  private static final long serialVersionUID = 1L;

  // made of no date: a value of it is empty (a field set from it has no date)
  private boolean noDate;

  // Weeks as in Germany (ISO 8601): Monday first, week 1 holds the first Thursday.
  {
    setFirstDayOfWeek( MONDAY );
    setMinimalDaysInFirstWeek( 4 );
  }

  /** Now. */
  public DateTime() {
    super();
  }

  /** A copy of the other (now when none is given, as new DateTime()). */
  public DateTime( DateTime other ) {
    super();
    if( other != null ) {
      setTimeInMillis( other.getTimeInMillis() );
    }
  }

  /**
   * At the date. Of no date it reads now, as new DateTime(), but is a date of none: a value made
   * of it is empty (the planner clears a job's dates with new DateTime(null)).
   */
  public DateTime( Date date ) {
    super();
    if( date != null ) {
      setTimeInMillis( date.getTime() );
    }
    noDate = date == null;
  }

  /** True if made of no date (new DateTime((Date)null)). */
  public boolean isNoDate() {
    return noDate;
  }

  public DateTime( long millis ) {
    super();
    setTimeInMillis( millis );
  }

  /** The day of a person-day time, at 00:00. */
  public DateTime( PersonDayTime time ) {
    this( time.getDay() );
  }

  /** Month is zero-based as in Calendar.MONTH; out-of-range fields roll over (day 0 = last day of the month before). */
  public DateTime( int year, int month, int day ) {
    this( year, month, day, 0, 0, 0, 0 );
  }

  public DateTime( int year, int month, int day, int hour, int minute, int second, int milli ) {
    super( year, month, day, hour, minute, second );
    set( MILLISECOND, milli );
    getTimeInMillis();
  }

  /**
   * Parses "d.M.yyyy", "d.M.yyyy H:mm[:ss]", "yyyy-MM-dd[ H:mm[:ss]]" or a time "H:mm[:ss]"
   * (today at that time).
   */
  public DateTime( String text ) {
    this( text, false );
  }

  /**
   * As DateTime(String); with midnight true a result at 00:00 is taken as the end of that day
   * (the following 00:00), as setMidnight(true).
   */
  public DateTime( String text, boolean midnight ) {
    super();
    parse( text, true );
    if( midnight && isMidnight() ) {
      add( DAY_OF_MONTH, 1 );
    }
  }

  private boolean isMidnight() {
    return get( HOUR_OF_DAY ) == 0 && get( MINUTE ) == 0 && get( SECOND ) == 0 && get( MILLISECOND ) == 0;
  }

  /** Sets the fields from the text; a text without date keeps this date when keepDateIfMissing. */
  private void parse( String text, boolean keepDateIfMissing ) {
    if( text == null ) {
      throw new IllegalArgumentException( "No date given" );
    }
    String s = text.trim();
    String datePart = null, timePart = null;
    int space = s.indexOf( ' ' );
    if( space < 0 && s.indexOf( 'T' ) == 10 ) {
      space = 10;
    }
    if( space >= 0 ) {
      datePart = s.substring( 0, space ).trim();
      timePart = s.substring( space + 1 ).trim();
    }
    else if( s.indexOf( ':' ) >= 0 ) {
      timePart = s;
    }
    else {
      datePart = s;
    }
    try {
      int year = get( YEAR ), month = get( MONTH ), day = get( DAY_OF_MONTH );
      if( datePart != null && datePart.matches( "\\d{4}-\\d{1,2}-\\d{1,2}" ) ) {
        // ISO form yyyy-MM-dd
        String[] d = datePart.split( "-" );
        datePart = d[ 2 ] + "." + d[ 1 ] + "." + d[ 0 ];
      }
      if( datePart != null ) {
        String[] d = datePart.split( "\\." );
        if( d.length != 3 ) {
          throw new IllegalArgumentException( "Not a date: " + text );
        }
        day = Integer.parseInt( d[ 0 ].trim() );
        month = Integer.parseInt( d[ 1 ].trim() ) - 1;
        year = Integer.parseInt( d[ 2 ].trim() );
        if( d[ 2 ].trim().length() <= 2 ) {
          // two-digit year: up to 20 years ahead, else the century before
          int now = java.time.Year.now().getValue();
          year += now / 100 * 100;
          if( year > now + 20 ) {
            year -= 100;
          }
        }
        if( month < 0 || month > 11 || day < 1 || day > 31 ) {
          throw new IllegalArgumentException( "Not a date: " + text );
        }
      }
      else if( !keepDateIfMissing ) {
        throw new IllegalArgumentException( "Not a date: " + text );
      }
      int[] t = parseTime( timePart == null ? "0:00" : timePart, text );
      clear();
      set( year, month, day, t[ 0 ], t[ 1 ], t[ 2 ] );
      getTimeInMillis();
    }
    catch( NumberFormatException ex ) {
      throw new IllegalArgumentException( "Not a date: " + text );
    }
  }

  private static int[] parseTime( String timePart, String text ) {
    String[] t = timePart.trim().split( ":" );
    if( t.length < 2 || t.length > 3 ) {
      throw new IllegalArgumentException( "Not a time: " + text );
    }
    try {
      int h = Integer.parseInt( t[ 0 ].trim() );
      int m = Integer.parseInt( t[ 1 ].trim() );
      int sec = t.length == 3 ? Integer.parseInt( t[ 2 ].trim() ) : 0;
      if( h < 0 || h > 24 || m < 0 || m > 59 || sec < 0 || sec > 59 ) {
        throw new IllegalArgumentException( "Not a time: " + text );
      }
      return new int[] { h, m, sec };
    }
    catch( NumberFormatException ex ) {
      throw new IllegalArgumentException( "Not a time: " + text );
    }
  }

  /** Sign of the difference: negative if this lies before other, 0 if equal, positive after (or if there is no other). */
  public int compare( DateTime other ) {
    return other == null ? 1 : Long.compare( getTimeInMillis(), other.getTimeInMillis() );
  }

  public int compareTo( DateTime other ) {
    return compare( other );
  }

  /**
   * false: 00:00 at the start of this day; true: the midnight ending this day (00:00 of the next).
   */
  public void setMidnight( boolean endOfDay ) {
    set( HOUR_OF_DAY, 0 );
    set( MINUTE, 0 );
    set( SECOND, 0 );
    set( MILLISECOND, 0 );
    if( endOfDay ) {
      add( DAY_OF_MONTH, 1 );
    }
    getTimeInMillis();
  }

  /** Whole calendar days from this day to the day of other (negative if other lies before). */
  public long daysTill( DateTime other ) {
    return dayNumber( other ) - dayNumber( this );
  }

  public long daysUntil( DateTime other ) {
    return daysTill( other );
  }

  private static long dayNumber( Calendar c ) {
    return java.time.LocalDate.of( c.get( YEAR ), c.get( MONTH ) + 1, c.get( DAY_OF_MONTH ) ).toEpochDay();
  }

  /**
   * Rounds to the given Calendar field (e.g. DATE, MINUTE, SECOND): all smaller fields become 0.
   * down true cuts them off; false rounds up to the next unit when anything was cut.
   */
  public void round( int field, boolean down ) {
    long before = getTimeInMillis();
    int[] smaller;
    switch( field ) {
      case YEAR:
        set( MONTH, 0 );
        set( DAY_OF_MONTH, 1 );
      case MONTH:
        set( DAY_OF_MONTH, 1 );
      case DATE:
      case DAY_OF_YEAR:
      case DAY_OF_WEEK:
        smaller = new int[] { HOUR_OF_DAY, MINUTE, SECOND, MILLISECOND };
        break;
      case HOUR:
      case HOUR_OF_DAY:
        smaller = new int[] { MINUTE, SECOND, MILLISECOND };
        break;
      case MINUTE:
        smaller = new int[] { SECOND, MILLISECOND };
        break;
      case SECOND:
        smaller = new int[] { MILLISECOND };
        break;
      default:
        smaller = new int[ 0 ];
    }
    for( int f : smaller ) {
      set( f, 0 );
    }
    if( !down && getTimeInMillis() != before ) {
      add( field == DAY_OF_YEAR || field == DAY_OF_WEEK ? DATE : field, 1 );
    }
    getTimeInMillis();
  }

  /** Sets the time of day from "H:mm[:ss]", keeping the date; midnight as in DateTime(String,boolean). */
  public void setTime( String time, boolean midnight ) {
    int[] t = parseTime( time, time );
    set( HOUR_OF_DAY, t[ 0 ] );
    set( MINUTE, t[ 1 ] );
    set( SECOND, t[ 2 ] );
    set( MILLISECOND, 0 );
    getTimeInMillis();
    if( midnight && isMidnight() ) {
      add( DAY_OF_MONTH, 1 );
    }
  }

  /** Sets the time of day, keeping the date. */
  public void setTime( Time time ) {
    set( HOUR_OF_DAY, time.getHour() );
    set( MINUTE, time.getMinute() );
    set( SECOND, time.getSecond() );
    set( MILLISECOND, time.getMilli() );
    getTimeInMillis();
  }

  /** Takes only the time of day from a date-time text (or a time text), keeping this date. */
  public void setTimeFromDateTimeString( String text ) {
    setTimeFromDateTimeString( text, false );
  }

  public void setTimeFromDateTimeString( String text, boolean midnight ) {
    String s = text.trim();
    int space = s.indexOf( ' ' );
    setTime( space >= 0 ? s.substring( space + 1 ) : s, midnight );
  }

  /** The time of day only. */
  public Time getTimeOnly() {
    return new Time( get( HOUR_OF_DAY ), get( MINUTE ), get( SECOND ), get( MILLISECOND ) );
  }

  /** "dd.MM.yyyy" */
  public String getDateString() {
    return two( get( DAY_OF_MONTH ) ) + "." + two( get( MONTH ) + 1 ) + "." + get( YEAR );
  }

  /** "HH:mm" */
  public String getTimeString() {
    return two( get( HOUR_OF_DAY ) ) + ":" + two( get( MINUTE ) );
  }

  /** "dd.MM.yyyy HH:mm" */
  public String getDateTimeString() {
    return getDateString() + " " + getTimeString();
  }

  /** The parts asked for, as typed by hand: date "dd.MM.yyyy", time "HH:mm", seconds ":ss". */
  public String getManualDateTimeString( boolean date, boolean time, boolean seconds ) {
    StringBuilder sb = new StringBuilder();
    if( date ) {
      sb.append( getDateString() );
    }
    if( time ) {
      if( sb.length() > 0 ) {
        sb.append( ' ' );
      }
      sb.append( getTimeString() );
      if( seconds ) {
        sb.append( ':' ).append( two( get( SECOND ) ) );
      }
    }
    return sb.toString();
  }

  private static String two( int n ) {
    return n < 10 ? "0" + n : String.valueOf( n );
  }

  public String toString() {
    return getDateTimeString();
  }

}
