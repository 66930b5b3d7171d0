// Stand-in for the host framework's RegisteredSet: a set of registered objects; when one leaves the
// set (remove, clear), unregister is called for it, which subclasses use to clean up.
package com.infodesire.v20.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class RegisteredSet extends LinkedHashSet<Object> {

  private static final long serialVersionUID = 1L;

  /** Called for each object that leaves the set. */
  public void unregister( Object object ) {
  }

  public boolean remove( Object object ) {
    boolean removed = super.remove( object );
    if( removed ) {
      unregister( object );
    }
    return removed;
  }

  public void clear() {
    for( Object o : new ArrayList<Object>( this ) ) {
      remove( o );
    }
  }

}
