// Stand-in for the host framework's TimePeriods: a set of time, kept as sorted, disjoint periods
// (adding joins overlapping or touching ones), and the hours of periods given as hours only (no start
// and end, e.g. a day's absence), which count in its time. add/cutOut/free change it in place; cut
// returns the common time as a new set.
package com.infodesire.v20.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class TimePeriods implements Iterable<TimePeriod> {

  private final List<TimePeriod> periods = new ArrayList<TimePeriod>();
  private double hoursOnly;

  public TimePeriods() {
  }

  public TimePeriods( TimePeriods other ) {
    add( other );
  }

  /** Adds a copy of the period, joined with the periods it overlaps or touches; of a period without start and end its hours. */
  public void add( TimePeriod period ) {
    if( period != null && period.getStart() == null && period.getEnd() == null ) {
      hoursOnly += period.getHours();
    }
    if( period == null || period.getStart() == null || period.getEnd() == null ) {
      return;
    }
    TimePeriod p = new TimePeriod( period.getStart(), period.getEnd() );
    if( p.getEnd().compare( p.getStart() ) < 0 ) {
      p = new TimePeriod( period.getEnd(), period.getStart() );
    }
    for( Iterator<TimePeriod> i = periods.iterator(); i.hasNext(); ) {
      TimePeriod q = i.next();
      if( q.overlaps( p ) ) {
        p.uniteWith( q );
        i.remove();
      }
    }
    int at = 0;
    while( at < periods.size() && periods.get( at ).getStart().compare( p.getStart() ) <= 0 ) {
      at++;
    }
    periods.add( at, p );
  }

  public void add( TimePeriods other ) {
    if( other == null || other == this ) {
      return;
    }
    for( TimePeriod p : other.periods ) {
      add( p );
    }
    hoursOnly += other.hoursOnly;
  }

  /** Removes the time of the other set from this one (in place) and returns this. */
  public TimePeriods cutOut( TimePeriods other ) {
    if( other == null ) {
      return this;
    }
    for( TimePeriod p : new ArrayList<TimePeriod>( other.periods ) ) {
      free( p );
    }
    return this;
  }

  /** Removes the time of the period from this set (in place). */
  public void free( TimePeriod period ) {
    if( period == null || period.getStart() == null || period.getEnd() == null || period.getMsecs() == 0 ) {
      return;
    }
    List<TimePeriod> rest = new ArrayList<TimePeriod>();
    for( TimePeriod q : periods ) {
      for( TimePeriod r : q.cutOut( period ) ) {
        rest.add( r );
      }
    }
    periods.clear();
    periods.addAll( rest );
  }

  /** The time this set and the other have in common, as a new set. */
  public TimePeriods cut( TimePeriods other ) {
    TimePeriods result = new TimePeriods();
    if( other == null ) {
      return result;
    }
    for( TimePeriod a : periods ) {
      for( TimePeriod b : other.periods ) {
        TimePeriod c = a.cut( b );
        if( c != null ) {
          result.add( c );
        }
      }
    }
    return result;
  }

  /** True if some period of the set truly (half-open) overlaps the given one. */
  public boolean trueOverlap( TimePeriod period ) {
    for( TimePeriod q : periods ) {
      if( q.trueOverlap( period ) ) {
        return true;
      }
    }
    return false;
  }

  /** True if the whole period lies inside one period of the set. */
  public boolean isInside( TimePeriod period ) {
    if( period == null || period.getStart() == null || period.getEnd() == null ) {
      return false;
    }
    for( TimePeriod q : periods ) {
      if( q.isInside( period.getStart() ) && q.isInside( period.getEnd() ) ) {
        return true;
      }
    }
    return false;
  }

  /** Moves every period to the given day (year, day of year), keeping times of day. */
  public void setDay( int year, int dayOfYear ) {
    for( TimePeriod q : periods ) {
      q.setDay( year, dayOfYear );
    }
  }

  public double getTimeInHours() {
    double sum = hoursOnly;
    for( TimePeriod q : periods ) {
      sum += q.getHours();
    }
    return sum;
  }

  public double getTimeInMinutes() {
    return getTimeInHours() * 60.0;
  }

  public int periodCount() {
    return periods.size();
  }

  public int size() {
    return periods.size();
  }

  public TimePeriod getPeriod( int index ) {
    return periods.get( index );
  }

  public TimePeriod get( int index ) {
    return periods.get( index );
  }

  public TimePeriod remove( int index ) {
    return periods.remove( index );
  }

  public Iterator<TimePeriod> iterator() {
    return periods.iterator();
  }

  /** Parses periods in TimePeriod's text form, separated by ';' or ','. */
  public static TimePeriods parse( String text ) {
    TimePeriods result = new TimePeriods();
    if( text == null ) {
      return result;
    }
    for( StringTokenizer st = new StringTokenizer( text, ";," ); st.hasMoreTokens(); ) {
      String token = st.nextToken().trim();
      if( token.length() > 0 ) {
        result.add( TimePeriod.parse( token ) );
      }
    }
    return result;
  }

  /** The periods in TimePeriod's text form, separated by ", ". */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for( TimePeriod q : periods ) {
      if( sb.length() > 0 ) {
        sb.append( ", " );
      }
      sb.append( q );
    }
    return sb.toString();
  }

}
