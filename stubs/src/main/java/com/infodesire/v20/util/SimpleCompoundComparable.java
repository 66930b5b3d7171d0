// Stand-in for the host framework's SimpleCompoundComparable: a key of several parts, compared part
// by part (null before any value; a shorter key before a longer one with the same start). Parts can
// be added.
package com.infodesire.v20.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings( { "rawtypes", "unchecked" } )
public class SimpleCompoundComparable implements CompoundComparable {

  private final List<Object> parts;

  public SimpleCompoundComparable( Object... parts ) {
    this.parts = new ArrayList<Object>( Arrays.asList( parts == null ? new Object[ 1 ] : parts ) );
  }

  public void add( Comparable part ) {
    parts.add( part );
  }

  public Object[] getParts() {
    return parts.toArray();
  }

  public Object get( int index ) {
    return parts.get( index );
  }

  public Comparable getComparable( int index ) {
    return (Comparable) parts.get( index );
  }

  public int size() {
    return parts.size();
  }

  public int compareTo( Object o ) {
    SimpleCompoundComparable other = (SimpleCompoundComparable) o;
    for( int i = 0; i < Math.min( parts.size(), other.parts.size() ); i++ ) {
      int c = ComparableUtils.compare( (Comparable) parts.get( i ), (Comparable) other.parts.get( i ) );
      if( c != 0 ) {
        return c;
      }
    }
    return parts.size() - other.parts.size();
  }

  public boolean equals( Object o ) {
    return o instanceof SimpleCompoundComparable && parts.equals( ( (SimpleCompoundComparable) o ).parts );
  }

  public int hashCode() {
    return parts.hashCode();
  }

  public String toString() {
    return parts.toString();
  }

}
