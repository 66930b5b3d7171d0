// Stand-in for the host framework's Ranges: a collection of ranges.
package com.infodesire.v20.util.range;

public interface Ranges<T> extends Iterable<Range<T>> {

  void add( Range<T> range );

  int size();

  /**
   * The gaps between the ranges: the ranges are sorted by their low values and joined where they
   * truly overlap; between two neighbours the gap runs from the high value of the one to the low
   * value of the next (zero long where they only touch).
   */
  Ranges<T> invert();

}
