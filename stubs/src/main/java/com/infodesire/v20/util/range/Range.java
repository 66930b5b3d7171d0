// Stand-in for the host framework's Range: an interval of comparable values; a null bound is
// open (unbounded).
package com.infodesire.v20.util.range;

public interface Range<T> {

  T getLowValue();

  boolean isLowInclusive();

  T getHighValue();

  boolean isHighInclusive();

  /** True if the value lies in the range. */
  boolean contains( T value );

}
