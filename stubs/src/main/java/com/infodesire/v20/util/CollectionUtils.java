// Stand-in for the host framework's CollectionUtils: helpers over collections and day lists.
package com.infodesire.v20.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.infodesire.v20.util.time.PersonDayTime;

@SuppressWarnings( { "rawtypes", "unchecked" } )
public class CollectionUtils {

  /**
   * Sums the numbers of a collection; null elements count as 0.
   */
  public static double sumDouble( Collection values ) {
    double sum = 0;
    for( Iterator i = values.iterator(); i.hasNext(); ) {
      Object o = i.next();
      if( o != null ) {
        sum += ( (Number) o ).doubleValue();
      }
    }
    return sum;
  }

  /** Adds all elements of the iterator; returns the collection. */
  public static Collection add( Collection target, Iterator elements ) {
    while( elements.hasNext() ) {
      target.add( elements.next() );
    }
    return target;
  }

  /** Adds all elements of the enumeration (e.g. a StringTokenizer's tokens); returns the collection. */
  public static Collection add( Collection target, Enumeration elements ) {
    while( elements.hasMoreElements() ) {
      target.add( elements.nextElement() );
    }
    return target;
  }

  public static Collection addAll( Collection target, Enumeration elements ) {
    return add( target, elements );
  }

  /** The elements joined by the separator. */
  public static String toString( Collection values, String separator ) {
    StringBuilder sb = new StringBuilder();
    for( Object o : values ) {
      if( sb.length() > 0 ) {
        sb.append( separator );
      }
      sb.append( o );
    }
    return sb.toString();
  }

  /** The elements the iterator gives, joined by the separator. */
  public static String toString( Iterator values, String separator ) {
    StringBuilder sb = new StringBuilder();
    while( values.hasNext() ) {
      if( sb.length() > 0 ) {
        sb.append( separator );
      }
      sb.append( values.next() );
    }
    return sb.toString();
  }

  /** a without b, counting duplicates: each element of b removes one equal element of a. */
  public static Collection subtract( Collection a, Collection b ) {
    List result = new ArrayList( a );
    for( Object o : b ) {
      result.remove( o );
    }
    return result;
  }

  /** The elements of a that are in b, counting duplicates. */
  public static Collection intersection( Collection a, Collection b ) {
    List rest = new ArrayList( b );
    List result = new ArrayList();
    for( Object o : a ) {
      if( rest.remove( o ) ) {
        result.add( o );
      }
    }
    return result;
  }

  /** The strings of the collection that match the regular expression as a whole. */
  public static Collection<String> getEntriesMatching( Collection values, String regex ) {
    Pattern p = Pattern.compile( regex );
    List<String> result = new ArrayList<String>();
    for( Object o : values ) {
      if( o != null && p.matcher( o.toString() ).matches() ) {
        result.add( o.toString() );
      }
    }
    return result;
  }

  /**
   * The day values between two person-day times: start is excluded, end included. Of the start
   * day counts the part after start's person time, of the end day the part up to end's person time
   * (of a single day the part between). A null bound does not cut.
   */
  public static DateList<Double> getAll( DateList<Double> list, PersonDayTime start, PersonDayTime end ) {
    Date s = start == null ? list.getStart() : start.getDay();
    Date e = end == null ? list.getEnd() : end.getDay();
    DateList<Double> result = new DateList<Double>( s, e );
    for( Map.Entry<Date, Double> entry : list.entrySet() ) {
      Date d = entry.getKey();
      if( ( s != null && d.before( s ) ) || ( e != null && d.after( e ) ) ) {
        continue;
      }
      double v = entry.getValue() == null ? 0.0 : entry.getValue().doubleValue();
      double from = start != null && d.equals( s ) ? start.getPersonTime() : 0.0;
      double to = end != null && d.equals( e ) ? end.getPersonTime() : 1.0;
      result.put( d, v * Math.max( 0.0, to - from ) );
    }
    return result;
  }

}
