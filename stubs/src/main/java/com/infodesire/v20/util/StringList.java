// Stand-in for the host framework's StringList: strings shown joined by a separator (a null
// string shows as empty).
package com.infodesire.v20.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {

  private static final long serialVersionUID = 1L;

  private final String separator;

  public StringList( String separator ) {
    this.separator = separator;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for( int i = 0; i < size(); i++ ) {
      if( i > 0 ) {
        sb.append( separator );
      }
      sb.append( get( i ) == null ? "" : get( i ) );
    }
    return sb.toString();
  }

}
