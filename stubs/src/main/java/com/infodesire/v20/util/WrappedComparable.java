// Stand-in for the host framework's WrappedComparable: a comparable, optionally in reverse order.
package com.infodesire.v20.util;

@SuppressWarnings( { "rawtypes", "unchecked" } )
public class WrappedComparable implements Comparable {

  private final Comparable value;
  private final boolean reverse;

  public WrappedComparable( Comparable value, boolean reverse ) {
    this.value = value;
    this.reverse = reverse;
  }

  public Comparable getValue() {
    return value;
  }

  public int compareTo( Object o ) {
    Comparable other = o instanceof WrappedComparable ? ( (WrappedComparable) o ).value : (Comparable) o;
    int c = ComparableUtils.compare( value, other );
    return reverse ? -c : c;
  }

  public boolean equals( Object o ) {
    return o instanceof WrappedComparable && ComparableUtils.compare( value, ( (WrappedComparable) o ).value ) == 0;
  }

  public int hashCode() {
    return value == null ? 0 : value.hashCode();
  }

  public String toString() {
    return ( reverse ? "-" : "" ) + value;
  }

}
