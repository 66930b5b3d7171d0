// Stand-in for the host framework's DateUtils: day iteration, named and quick periods, planning
// intervals (calendar days, weeks from Monday, months, quarters, years; a period's end is its last
// day at 00:00) and small date helpers.
package com.infodesire.v20.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import com.infodesire.v20.common.constants.NamedPeriod;
import com.infodesire.v20.common.constants.QuickPeriod;
import com.infodesire.v20.common.constants.TimeInterval;
import com.infodesire.v20.locale.Translator;

public class DateUtils {

  private static final String[] WEEKDAYS = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

  /**
   * Dates from start on, stepping amount units of the Calendar field, while not past end (end
   * included; a negative amount walks back while not before end). A null end never stops.
   */
  public static Iterator<Date> iterator( final Date start, final Date end, final int field, final int amount ) {
    return new Iterator<Date>() {
      private final DateTime cursor = new DateTime( start );

      public boolean hasNext() {
        if( end == null ) {
          return true;
        }
        return amount >= 0 ? !cursor.getTime().after( end ) : !cursor.getTime().before( end );
      }

      public Date next() {
        if( !hasNext() ) {
          throw new NoSuchElementException();
        }
        Date d = cursor.getTime();
        cursor.add( field, amount );
        return d;
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  /** Day by day from start to end, both included. */
  public static Iterator<Date> iterator( Date start, Date end ) {
    return iterator( start, end, Calendar.DAY_OF_MONTH, 1 );
  }

  /** The days from the day of start to the day of end (both included), each at 00:00. */
  public static List<Date> dates( Date start, Date end ) {
    List<Date> result = new ArrayList<Date>();
    DateTime d = new DateTime( start );
    d.setMidnight( false );
    DateTime last = new DateTime( end );
    last.setMidnight( false );
    while( d.compare( last ) <= 0 ) {
      result.add( d.getTime() );
      d.add( Calendar.DAY_OF_MONTH, 1 );
    }
    return result;
  }

  /** The latest of the dates; nulls are skipped (null if all are null). */
  public static Date getMax( Date... dates ) {
    Date max = null;
    for( Date d : dates ) {
      if( d != null && ( max == null || d.after( max ) ) ) {
        max = d;
      }
    }
    return max;
  }

  /** The earliest of the dates; nulls are skipped (null if all are null). */
  public static Date getMin( Date... dates ) {
    Date min = null;
    for( Date d : dates ) {
      if( d != null && ( min == null || d.before( min ) ) ) {
        min = d;
      }
    }
    return min;
  }

  /** Saturday or Sunday. */
  public static boolean isWeekend( Date date ) {
    int d = new DateTime( date ).get( Calendar.DAY_OF_WEEK );
    return d == Calendar.SATURDAY || d == Calendar.SUNDAY;
  }

  /** The caption of the weekday (category "Weekday", key e.g. "Monday"; short: its first two letters). */
  public static String getWeekDayName( DateTime date, boolean shortName, Translator translator ) {
    String key = WEEKDAYS[ date.get( Calendar.DAY_OF_WEEK ) - 1 ];
    String name = translator == null ? key : translator.getCaption( "Weekday", key );
    if( name == null ) {
      name = key;
    }
    return shortName && name.length() > 2 ? name.substring( 0, 2 ) : name;
  }

  /**
   * The periods of the list's days: consecutive days for which include holds are joined, each
   * period running from its first to its last day that has an entry in the list (so days between
   * entries, e.g. a weekend, join two entries into one period, but do not start or end one).
   */
  public static <T> List<TimePeriod> findPeriods( DateList<T> list, java.util.function.Predicate<Date> include ) {
    List<TimePeriod> result = new ArrayList<TimePeriod>();
    Date covered = null;
    for( Date day : list.keySet() ) {
      if( covered != null && !day.after( covered ) ) {
        continue;
      }
      DateTime last = new DateTime( day );
      DateTime cursor = new DateTime( day );
      while( true ) {
        cursor.add( Calendar.DAY_OF_MONTH, 1 );
        Date d = cursor.getTime();
        if( list.getEnd() != null && d.after( list.getEnd() ) ) {
          break;
        }
        if( list.containsKey( d ) ) {
          last = new DateTime( d );
        }
        else if( include == null || !include.test( d ) ) {
          break;
        }
      }
      result.add( new TimePeriod( new DateTime( day ), last ) );
      covered = last.getTime();
    }
    return result;
  }

  // ----- named periods -----

  /** The named period (see NamedPeriod) around now. */
  public static TimePeriod createPeriod( String name ) {
    return createPeriod( name, new DateTime() );
  }

  public static TimePeriod createPeriod( String name, DateTime now ) {
    try {
      return createPeriod( NamedPeriod.forName( name ), now );
    }
    catch( ClassNotFoundException ex ) {
      throw new IllegalArgumentException( "Unknown period " + name );
    }
  }

  /** The named period of the byte code 1..21 around now. */
  public static TimePeriod createPeriod( byte code ) {
    try {
      return createPeriod( NamedPeriod.forCode( code ), new DateTime() );
    }
    catch( ClassNotFoundException ex ) {
      throw new IllegalArgumentException( "Unknown period " + code );
    }
  }

  /**
   * Start and end day (at 00:00, end included) of the named period relative to now. UntilNow
   * starts 1.1.1970, FromNow ends 31.12.2099.
   */
  public static TimePeriod createPeriod( NamedPeriod period, DateTime now ) {
    DateTime day = new DateTime( now );
    day.setMidnight( false );
    DateTime start = new DateTime( day ), end = new DateTime( day );
    int field = period.getField(), amount = period.getAmount();
    switch( period.getKind() ) {
      case NamedPeriod.DAY:
        start.add( Calendar.DAY_OF_MONTH, amount );
        end = new DateTime( start );
        break;
      case NamedPeriod.CURRENT:
      case NamedPeriod.PREVIOUS:
        start = unitStart( day, field, amount );
        if( period.getKind() == NamedPeriod.PREVIOUS ) {
          start.add( field, -amount );
        }
        end = new DateTime( start );
        end.add( field, amount );
        end.add( Calendar.DAY_OF_MONTH, -1 );
        break;
      case NamedPeriod.LAST:
        start.add( field, -amount );
        break;
      case NamedPeriod.NEXT:
        end.add( field, amount );
        break;
      case NamedPeriod.UNTIL:
        start = new DateTime( 1970, 0, 1 );
        end.add( Calendar.DAY_OF_MONTH, amount );
        break;
      default:
        end = new DateTime( 2099, 11, 31 );
    }
    return new TimePeriod( start, end );
  }

  /** 00:00 of the first day of the week (Monday), month, quarter (amount 3) or year holding day. */
  private static DateTime unitStart( DateTime day, int field, int amount ) {
    DateTime s = new DateTime( day );
    s.setMidnight( false );
    if( field == Calendar.WEEK_OF_YEAR ) {
      int back = ( s.get( Calendar.DAY_OF_WEEK ) + 5 ) % 7;
      s.add( Calendar.DAY_OF_MONTH, -back );
    }
    else if( field == Calendar.MONTH ) {
      s.set( Calendar.DAY_OF_MONTH, 1 );
      s.set( Calendar.MONTH, s.get( Calendar.MONTH ) / amount * amount );
    }
    else if( field == Calendar.YEAR ) {
      s.set( Calendar.DAY_OF_YEAR, 1 );
    }
    s.getTimeInMillis();
    return s;
  }

  // ----- quick periods -----

  /** First and last day (00:00) of the quick period in the year. */
  public static TimePeriod createPeriod( QuickPeriod period, int year ) {
    DateTime start = new DateTime( year, period.getFirstMonth(), 1 );
    DateTime end = new DateTime( start );
    end.add( Calendar.MONTH, period.getMonths() );
    end.add( Calendar.DAY_OF_MONTH, -1 );
    return new TimePeriod( start, end );
  }

  /**
   * The quick period that is exactly the given period (compared by days), or null. year is set to
   * the year of the period's start.
   */
  public static QuickPeriod findQuickPeriod( TimePeriod period, DateTime year ) {
    if( period == null || period.getStart() == null || period.getEnd() == null ) {
      return null;
    }
    int y = period.getStart().get( Calendar.YEAR );
    year.set( Calendar.YEAR, y );
    year.getTimeInMillis();
    for( QuickPeriod q : QuickPeriod.values() ) {
      TimePeriod p = createPeriod( q, y );
      if( p.getStart().daysTill( period.getStart() ) == 0 && p.getEnd().daysTill( period.getEnd() ) == 0 ) {
        return q;
      }
    }
    return null;
  }

  /**
   * The quick period amount steps later (earlier if negative) among those of the same length;
   * passing a year end moves the year of the given DateTime.
   */
  public static QuickPeriod scroll( QuickPeriod period, DateTime year, int amount ) {
    int perYear = 12 / period.getMonths();
    int pos = period.getIndex() + amount;
    int years = Math.floorDiv( pos, perYear );
    year.add( Calendar.YEAR, years );
    year.getTimeInMillis();
    return QuickPeriod.find( period.getMonths(), Math.floorMod( pos, perYear ) );
  }

  // ----- planning intervals -----

  /** The old detail level codes 1..5: daily, weekly, monthly, quarterly, yearly. */
  public static TimeInterval old2newTimeInterval( byte level ) {
    switch( level ) {
      case 1:
        return TimeInterval.DAILY;
      case 2:
        return TimeInterval.WEEKLY;
      case 3:
        return TimeInterval.MONTHLY;
      case 4:
        return TimeInterval.QUARTERLY;
      case 5:
        return TimeInterval.YEARLY;
      default:
        throw new IllegalArgumentException( "Unknown detail level " + level );
    }
  }

  /** The interval (first and last day, 00:00) holding the date. */
  public static TimePeriod findInterval( Date date, TimeInterval interval ) {
    DateTime start = intervalStart( new DateTime( date ), interval );
    DateTime end = new DateTime( start );
    end.add( interval.getCalendarField(), interval.getAmount() );
    end.add( Calendar.DAY_OF_MONTH, -1 );
    return new TimePeriod( start, end );
  }

  public static TimePeriod findPreviousInterval( Date date, TimeInterval interval ) {
    DateTime d = intervalStart( new DateTime( date ), interval );
    d.add( Calendar.DAY_OF_MONTH, -1 );
    return findInterval( d.getTime(), interval );
  }

  public static TimePeriod findNextInterval( Date date, TimeInterval interval ) {
    TimePeriod p = findInterval( date, interval );
    DateTime d = new DateTime( p.getEnd() );
    d.add( Calendar.DAY_OF_MONTH, 1 );
    return findInterval( d.getTime(), interval );
  }

  /** The intervals from the one holding start to the one holding end. */
  public static List<TimePeriod> createIntervals( Date start, Date end, TimeInterval interval ) {
    List<TimePeriod> result = new ArrayList<TimePeriod>();
    TimePeriod p = findInterval( start, interval );
    DateTime last = new DateTime( end );
    last.setMidnight( false );
    while( p.getStart().compare( last ) <= 0 ) {
      result.add( p );
      p = findNextInterval( p.getStart().getTime(), interval );
    }
    return result;
  }

  private static DateTime intervalStart( DateTime date, TimeInterval interval ) {
    if( interval == TimeInterval.DAILY ) {
      DateTime d = new DateTime( date );
      d.setMidnight( false );
      return d;
    }
    return unitStart( date, interval.getCalendarField(), interval.getAmount() );
  }

  /** A format for interval captions: day "dd.MM.", week "'KW' w", month "MM/yyyy", quarter "'Q'-MM/yyyy", year "yyyy". */
  public static DateFormat createDateFormat( TimeInterval interval, Translator translator ) {
    String pattern;
    if( interval == TimeInterval.DAILY ) {
      pattern = "dd.MM.";
    }
    else if( interval == TimeInterval.WEEKLY ) {
      pattern = "'KW' w";
    }
    else if( interval == TimeInterval.QUARTERLY ) {
      pattern = "'Q'-MM/yyyy";
    }
    else if( interval == TimeInterval.YEARLY ) {
      pattern = "yyyy";
    }
    else {
      pattern = "MM/yyyy";
    }
    return new SimpleDateFormat( pattern, Locale.GERMANY );
  }

}
