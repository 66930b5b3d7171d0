// Stand-in for the host framework's DateList: values by day (keys are the days at 00:00, sorted)
// over a range of days from start to end, both included. Putting a day outside the range widens it.
package com.infodesire.v20.util;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DateList<T> extends TreeMap<Date, T> {

  private static final long serialVersionUID = 1L;

  private Date start;
  private Date end;

  /** An empty list without range. */
  public DateList() {
  }

  /** An empty list covering the days from start to end. */
  public DateList( Date start, Date end ) {
    this.start = start == null ? null : day( start );
    this.end = end == null ? null : day( end );
  }

  /** The day of the date, at 00:00. */
  public static Date day( Date date ) {
    DateTime d = new DateTime( date );
    d.setMidnight( false );
    return d.getTime();
  }

  public Date getStart() {
    return start;
  }

  public Date getEnd() {
    return end;
  }

  public T get( Object date ) {
    return date instanceof Date ? super.get( day( (Date) date ) ) : null;
  }

  public boolean containsKey( Object date ) {
    return date instanceof Date && super.containsKey( day( (Date) date ) );
  }

  public T put( Date date, T value ) {
    Date d = day( date );
    widen( d, d );
    return super.put( d, value );
  }

  public T remove( Object date ) {
    return date instanceof Date ? super.remove( day( (Date) date ) ) : null;
  }

  private void widen( Date s, Date e ) {
    if( s != null && ( start == null || s.before( start ) ) ) {
      start = s;
    }
    if( e != null && ( end == null || e.after( end ) ) ) {
      end = e;
    }
  }

  /** Takes over the values and the range of the other list. */
  public void addAll( DateList<? extends T> other ) {
    for( Map.Entry<Date, ? extends T> e : other.entrySet() ) {
      put( e.getKey(), e.getValue() );
    }
    widen( other.start, other.end );
  }

  /** True if the day lies in the range. */
  public boolean includes( Date date ) {
    if( date == null || start == null || end == null ) {
      return false;
    }
    Date d = day( date );
    return !d.before( start ) && !d.after( end );
  }

  /** True if both days lie in the range. */
  public boolean includes( Date from, Date to ) {
    return includes( from ) && includes( to );
  }

  /** The values of the days from start to end (both included), with that range. */
  public DateList<T> getAll( Date from, Date to ) {
    DateList<T> result = new DateList<T>( from, to );
    Date s = day( from ), e = day( to );
    for( Map.Entry<Date, T> entry : subMap( s, true, e, true ).entrySet() ) {
      result.put( entry.getKey(), entry.getValue() );
    }
    return result;
  }

  /**
   * The runs of days that follow one another and whose values the comparator finds equal, each as a
   * period from its first to its last day (both at 00:00, both included), sorted by start.
   */
  public SortedSet<TimePeriod> createTimePeriods( Comparator<? super T> comparator ) {
    SortedSet<TimePeriod> result = new TreeSet<TimePeriod>();
    Date first = null, last = null;
    T lastValue = null;
    for( Map.Entry<Date, T> e : entrySet() ) {
      Date d = e.getKey();
      Calendar next = Calendar.getInstance();
      if( last != null ) {
        next.setTime( last );
        next.add( Calendar.DAY_OF_MONTH, 1 );
      }
      if( last == null || !day( next.getTime() ).equals( d ) || comparator.compare( lastValue, e.getValue() ) != 0 ) {
        if( first != null ) {
          result.add( new TimePeriod( first, last ) );
        }
        first = d;
      }
      last = d;
      lastValue = e.getValue();
    }
    if( first != null ) {
      result.add( new TimePeriod( first, last ) );
    }
    return result;
  }

  /** The sum of the numeric values of the days from start to end (both included). */
  public double sum( Date from, Date to ) {
    double sum = 0;
    Date s = day( from ), e = day( to );
    if( s.after( e ) ) {
      return 0;
    }
    for( T v : subMap( s, true, e, true ).values() ) {
      if( v instanceof Number ) {
        sum += ( (Number) v ).doubleValue();
      }
    }
    return sum;
  }

}
