// Stand-in for the host framework's SymbolicNames: names such as $charts that stand for folders,
// with what they stand for.
package com.infodesire.v20.application;

import java.util.Hashtable;

public class SymbolicNames extends Hashtable<Object, Object> {

  /** The path with a leading symbolic name replaced by what it stands for. */
  public String resolve( String path ) {
    if( path == null || !path.startsWith( "$" ) ) {
      return path;
    }
    int end = path.indexOf( '/' );
    String name = end < 0 ? path : path.substring( 0, end );
    Object value = get( name );
    return value == null ? path : value + ( end < 0 ? "" : path.substring( end ) );
  }

}
