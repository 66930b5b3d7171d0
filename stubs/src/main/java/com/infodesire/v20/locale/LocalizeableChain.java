// Stand-in for the host framework's LocalizeableChain: localizeable parts shown one after another.
package com.infodesire.v20.locale;

import java.util.ArrayList;
import java.util.List;

public class LocalizeableChain implements LocalizeableObject {

  private final List<LocalizeableObject> parts = new ArrayList<LocalizeableObject>();

  public LocalizeableChain append( LocalizeableObject part ) {
    if( part != null ) {
      parts.add( part );
    }
    return this;
  }

  public boolean isEmpty() {
    return parts.isEmpty();
  }

  public String toString( Translator translator ) {
    StringBuilder sb = new StringBuilder();
    for( LocalizeableObject p : parts ) {
      sb.append( p.toString( translator ) );
    }
    return sb.toString();
  }

  public String toString() {
    return toString( null );
  }

}
