// Stand-in for the host framework's Constants: a table from keys (byte codes or names) to objects
// (names, messages, mapped names), kept in the order they were added.
package com.infodesire.v20.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Constants {

  private final Map<Object, Object> map = new LinkedHashMap<Object, Object>();

  public void add( byte code, Object value ) {
    map.put( code, value );
  }

  public void add( Object key, Object value ) {
    map.put( key, value );
  }

  /** The object of the code, or null. */
  public Object map( byte code ) {
    return map.get( code );
  }

  /** The object of the key, or null. */
  public Object map( Object key ) {
    return map.get( key );
  }

  /** The keys, in the order they were added. */
  public Iterator iteratorA() {
    return map.keySet().iterator();
  }

  public int size() {
    return map.size();
  }

}
