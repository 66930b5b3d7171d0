// Stand-in for the host framework's ValueListImpl: the value list class of 002; all work is in Collection.
package com.infodesire.v20.document.base;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;

public class ValueListImpl extends Collection {

  public ValueListImpl() {
    super();
  }

  public ValueListImpl( Application application ) {
    super( application );
  }

  /** A list of the given values. */
  public ValueListImpl( java.util.Collection<? extends Value> values ) {
    super();
    if( values != null ) {
      for( Value v : values ) {
        add( v );
      }
    }
  }

  /** A copy of the given list. */
  public ValueListImpl( ValueList values ) {
    super( values );
  }

}
