// Stand-in for the host framework's IncludeExclude: include and exclude rules over compound keys,
// where a part ANY matches every value. evaluate gives the verdict of the last matching rule, and
// false when none matches.
package com.infodesire.v20.util;

import java.util.ArrayList;
import java.util.List;

public class IncludeExclude {

  /** Wildcard key part. */
  public static final Object ANY = new Object() {
    public String toString() {
      return "*";
    }
  };

  private final List<Object[]> rules = new ArrayList<Object[]>();

  public void include( CompoundKey key ) {
    rules.add( new Object[] { Boolean.TRUE, key } );
  }

  public void exclude( CompoundKey key ) {
    rules.add( new Object[] { Boolean.FALSE, key } );
  }

  public boolean evaluate( CompoundKey key ) {
    boolean result = false;
    for( Object[] rule : rules ) {
      if( matches( (CompoundKey) rule[ 1 ], key ) ) {
        result = (Boolean) rule[ 0 ];
      }
    }
    return result;
  }

  private static boolean matches( CompoundKey pattern, CompoundKey key ) {
    if( pattern.size() != key.size() ) {
      return false;
    }
    for( int i = 0; i < pattern.size(); i++ ) {
      Object p = pattern.getKey( i );
      if( p != ANY && ( p == null ? key.getKey( i ) != null : !p.equals( key.getKey( i ) ) ) ) {
        return false;
      }
    }
    return true;
  }

}
