// Stand-in for the host framework's SimpleCompoundComparable: written from the callers in both parts.
package com.infodesire.v20.util;

import java.util.Arrays;

/**
 * A key of several parts, compared part by part (null before any value).
 */
public class SimpleCompoundComparable implements Comparable {

  private final Object[] parts;

  public SimpleCompoundComparable( Object... parts ) {
    this.parts = parts;
  }

  public Object[] getParts() {
    return parts;
  }

  public Object get( int index ) {
    return parts[ index ];
  }

  public int compareTo( Object o ) {
    Object[] other = ( (SimpleCompoundComparable) o ).parts;
    for( int i = 0; i < Math.min( parts.length, other.length ); i++ ) {
      Object a = parts[ i ], b = other[ i ];
      if( a == b ) {
        continue;
      }
      if( a == null ) {
        return -1;
      }
      if( b == null ) {
        return 1;
      }
      int c = ( (Comparable) a ).compareTo( b );
      if( c != 0 ) {
        return c;
      }
    }
    return parts.length - other.length;
  }

  public boolean equals( Object o ) {
    return o instanceof SimpleCompoundComparable && Arrays.equals( parts, ( (SimpleCompoundComparable) o ).parts );
  }

  public int hashCode() {
    return Arrays.hashCode( parts );
  }

  public String toString() {
    return Arrays.toString( parts );
  }

}
