// Stand-in for the host framework's CompoundKey: a key made of several parts.
package com.infodesire.v20.util;

public interface CompoundKey {

  Object getKey( int index );

  int size();

}
