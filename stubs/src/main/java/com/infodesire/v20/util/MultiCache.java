// Stand-in for the host framework's MultiCache: cached values under a compound key (a category and
// further key parts).
package com.infodesire.v20.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MultiCache {

  private final Map<SimpleCompoundKey, Object> map = new HashMap<SimpleCompoundKey, Object>();

  /** The value under the key parts, or null. */
  public Object get( Object... keys ) {
    return map.get( new SimpleCompoundKey( keys ) );
  }

  /** Stores the last argument under the key parts before it. */
  public void put( Object... keysAndValue ) {
    if( keysAndValue.length < 2 ) {
      throw new IllegalArgumentException( "MultiCache.put needs a key and a value" );
    }
    int n = keysAndValue.length - 1;
    map.put( new SimpleCompoundKey( Arrays.copyOf( keysAndValue, n ) ), keysAndValue[ n ] );
  }

  public Object remove( Object... keys ) {
    return map.remove( new SimpleCompoundKey( keys ) );
  }

  public void clear() {
    map.clear();
  }

}
