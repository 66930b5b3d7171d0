// Stand-in for the host framework's MultiCache: cached values under a category and a key.
package com.infodesire.v20.util;

import java.util.HashMap;
import java.util.Map;

public class MultiCache {

  private final Map<SimpleCompoundKey, Object> map = new HashMap<SimpleCompoundKey, Object>();

  public Object get( Object category, Object key ) {
    return map.get( new SimpleCompoundKey( category, key ) );
  }

  public void put( Object category, Object key, Object value ) {
    map.put( new SimpleCompoundKey( category, key ), value );
  }

  public Object remove( Object category, Object key ) {
    return map.remove( new SimpleCompoundKey( category, key ) );
  }

  public void clear() {
    map.clear();
  }

}
