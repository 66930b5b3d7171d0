// Stand-in for the host framework's SimpleCompoundKey: a key of several parts, equal when all
// parts are equal (hash map key).
package com.infodesire.v20.util;

import java.io.Serializable;
import java.util.Arrays;

public class SimpleCompoundKey implements CompoundKey, Serializable {

  private static final long serialVersionUID = 1L;

  private final Object[] keys;

  public SimpleCompoundKey( Object... keys ) {
    this.keys = keys == null ? new Object[ 1 ] : keys.clone();
  }

  public Object getKey( int index ) {
    return keys[ index ];
  }

  public int size() {
    return keys.length;
  }

  public boolean equals( Object o ) {
    return o instanceof SimpleCompoundKey && Arrays.equals( keys, ( (SimpleCompoundKey) o ).keys );
  }

  public int hashCode() {
    return Arrays.hashCode( keys );
  }

  public String toString() {
    return Arrays.toString( keys );
  }

}
