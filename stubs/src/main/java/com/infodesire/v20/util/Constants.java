// Stand-in for the host framework's Constants: a table from byte codes to objects (names,
// messages).
package com.infodesire.v20.util;

import java.util.HashMap;
import java.util.Map;

public class Constants {

  private final Map<Byte, Object> map = new HashMap<Byte, Object>();

  public void add( byte code, Object value ) {
    map.put( code, value );
  }

  /** The object of the code, or null. */
  public Object map( byte code ) {
    return map.get( code );
  }

  public int size() {
    return map.size();
  }

}
