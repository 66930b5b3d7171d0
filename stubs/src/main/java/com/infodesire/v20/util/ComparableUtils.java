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

  /** The smallest value, typed as the caller needs it; nulls are skipped (null if all are null). */
  public static <T> T getMin( Comparable... values ) {
    Comparable min = null;
    for( Comparable v : values ) {
      if( v != null && ( min == null || v.compareTo( min ) < 0 ) ) {
        min = v;
      }
    }
    return (T) min;
  }

  /** The largest value, typed as the caller needs it; nulls are skipped (null if all are null). */
  public static <T> T getMax( Comparable... values ) {
    Comparable max = null;
    for( Comparable v : values ) {
      if( v != null && ( max == null || v.compareTo( max ) > 0 ) ) {
        max = v;
      }
    }
    return (T) max;
  }

}
