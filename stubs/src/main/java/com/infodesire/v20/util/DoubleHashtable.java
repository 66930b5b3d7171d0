// Stand-in for the host framework's DoubleHashtable: values under a pair of keys.
package com.infodesire.v20.util;

import java.util.HashMap;
import java.util.Map;

public class DoubleHashtable {

  private final Map<SimpleCompoundKey, Object> map = new HashMap<SimpleCompoundKey, Object>();

  public Object put( Object key1, Object key2, Object value ) {
    return map.put( new SimpleCompoundKey( key1, key2 ), value );
  }

  public Object get( Object key1, Object key2 ) {
    return map.get( new SimpleCompoundKey( key1, key2 ) );
  }

  public Object remove( Object key1, Object key2 ) {
    return map.remove( new SimpleCompoundKey( key1, key2 ) );
  }

  public int size() {
    return map.size();
  }

  public void clear() {
    map.clear();
  }

}
