// Stand-in for the host framework's SimpleRange: an interval between two comparable values, each
// bound inclusive or not; a null bound is open.
package com.infodesire.v20.util.range;

@SuppressWarnings( { "rawtypes", "unchecked" } )
public class SimpleRange<T> implements Range<T> {

  private final T low, high;
  private final boolean lowInclusive, highInclusive;

  public SimpleRange( T low, boolean lowInclusive, T high, boolean highInclusive ) {
    this.low = low;
    this.lowInclusive = lowInclusive;
    this.high = high;
    this.highInclusive = highInclusive;
  }

  public T getLowValue() {
    return low;
  }

  public boolean isLowInclusive() {
    return lowInclusive;
  }

  public T getHighValue() {
    return high;
  }

  public boolean isHighInclusive() {
    return highInclusive;
  }

  public boolean contains( T value ) {
    if( low != null ) {
      int c = ( (Comparable) value ).compareTo( low );
      if( c < 0 || ( c == 0 && !lowInclusive ) ) {
        return false;
      }
    }
    if( high != null ) {
      int c = ( (Comparable) value ).compareTo( high );
      if( c > 0 || ( c == 0 && !highInclusive ) ) {
        return false;
      }
    }
    return true;
  }

  public boolean equals( Object o ) {
    if( !( o instanceof SimpleRange ) ) {
      return false;
    }
    SimpleRange r = (SimpleRange) o;
    return lowInclusive == r.lowInclusive && highInclusive == r.highInclusive
      && ( low == null ? r.low == null : low.equals( r.low ) ) && ( high == null ? r.high == null : high.equals( r.high ) );
  }

  public int hashCode() {
    return ( low == null ? 0 : low.hashCode() ) * 31 + ( high == null ? 0 : high.hashCode() );
  }

  public String toString() {
    return ( lowInclusive ? "[" : "(" ) + low + ", " + high + ( highInclusive ? "]" : ")" );
  }

}
