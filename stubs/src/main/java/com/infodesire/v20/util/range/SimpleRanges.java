// Stand-in for the host framework's SimpleRanges: ranges kept in the order added.
package com.infodesire.v20.util.range;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings( { "rawtypes", "unchecked" } )
public class SimpleRanges<T> implements Ranges<T> {

  private final List<Range<T>> ranges = new ArrayList<Range<T>>();

  public void add( Range<T> range ) {
    ranges.add( range );
  }

  public int size() {
    return ranges.size();
  }

  public Iterator<Range<T>> iterator() {
    return ranges.iterator();
  }

  public Ranges<T> invert() {
    List<Range<T>> sorted = new ArrayList<Range<T>>( ranges );
    // An open low bound sorts first.
    sorted.sort( ( a, b ) -> a.getLowValue() == null ? ( b.getLowValue() == null ? 0 : -1 )
      : b.getLowValue() == null ? 1 : ( (Comparable) a.getLowValue() ).compareTo( b.getLowValue() ) );
    SimpleRanges<T> gaps = new SimpleRanges<T>();
    Range<T> cur = null;
    for( Range<T> r : sorted ) {
      if( cur == null ) {
        cur = r;
        continue;
      }
      if( cur.getHighValue() == null ) {
        break;
      }
      int c = r.getLowValue() == null ? -1 : ( (Comparable) r.getLowValue() ).compareTo( cur.getHighValue() );
      if( c < 0 ) {
        // overlap: join
        boolean higher = r.getHighValue() == null || ( (Comparable) r.getHighValue() ).compareTo( cur.getHighValue() ) > 0;
        if( higher ) {
          cur = new SimpleRange<T>( cur.getLowValue(), cur.isLowInclusive(), r.getHighValue(), r.isHighInclusive() );
        }
      }
      else {
        gaps.add( new SimpleRange<T>( cur.getHighValue(), !cur.isHighInclusive(), r.getLowValue(), !r.isLowInclusive() ) );
        cur = r;
      }
    }
    return gaps;
  }

  public String toString() {
    return ranges.toString();
  }

}
