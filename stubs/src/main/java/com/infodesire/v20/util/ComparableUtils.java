// Stand-in for the host framework's ComparableUtils: null-safe comparison, minimum and maximum.
package com.infodesire.v20.util;

@SuppressWarnings( { "rawtypes", "unchecked" } )
public class ComparableUtils {

  /** Null comes before any value. */
  public static int compare( Comparable a, Comparable b ) {
    if( a == b ) {
      return 0;
    }
    if( a == null ) {
      return -1;
    }
    if( b == null ) {
      return 1;
    }
    return a.compareTo( b );
  }

  /** The smallest value; nulls are skipped (null if all are null). */
  public static Comparable getMin( Comparable... values ) {
    Comparable min = null;
    for( Comparable v : values ) {
      if( v != null && ( min == null || v.compareTo( min ) < 0 ) ) {
        min = v;
      }
    }
    return min;
  }

  /** The largest value; nulls are skipped (null if all are null). */
  public static Comparable getMax( Comparable... values ) {
    Comparable max = null;
    for( Comparable v : values ) {
      if( v != null && ( max == null || v.compareTo( max ) > 0 ) ) {
        max = v;
      }
    }
    return max;
  }

}
