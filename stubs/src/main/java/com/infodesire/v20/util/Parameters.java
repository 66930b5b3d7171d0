// Stand-in for the host framework's Parameters: a line of parameters "name=value" or "value",
// separated by blanks, ',' or ';' (double quotes keep separators in a value).
package com.infodesire.v20.util;

import java.util.ArrayList;
import java.util.List;

public class Parameters {

  private final List<String> items = new ArrayList<String>();

  public Parameters( String line ) {
    StringBuilder cur = new StringBuilder();
    boolean quoted = false, any = false;
    for( char c : ( line == null ? "" : line ).toCharArray() ) {
      if( c == '"' ) {
        quoted = !quoted;
        any = true;
      }
      else if( !quoted && ( Character.isWhitespace( c ) || c == ',' || c == ';' ) ) {
        if( any ) {
          items.add( cur.toString() );
        }
        cur.setLength( 0 );
        any = false;
      }
      else {
        cur.append( c );
        any = true;
      }
    }
    if( any ) {
      items.add( cur.toString() );
    }
  }

  public int size() {
    return items.size();
  }

  /** The whole parameter text. */
  public String get( int index ) {
    return items.get( index );
  }

  /** The part before '=' (the whole text if there is none). */
  public String getName( int index ) {
    String s = items.get( index );
    int eq = s.indexOf( '=' );
    return eq < 0 ? s : s.substring( 0, eq );
  }

  /** The part after '=' (the whole text if there is none). */
  public String getValue( int index ) {
    String s = items.get( index );
    int eq = s.indexOf( '=' );
    return eq < 0 ? s : s.substring( eq + 1 );
  }

  public boolean has( String name ) {
    return indexOf( name ) >= 0;
  }

  /** The value of the first parameter with that name, or null. */
  public String getValue( String name ) {
    int i = indexOf( name );
    return i < 0 ? null : getValue( i );
  }

  private int indexOf( String name ) {
    for( int i = 0; i < items.size(); i++ ) {
      if( getName( i ).equals( name ) ) {
        return i;
      }
    }
    return -1;
  }

  public String toString() {
    return String.join( " ", items );
  }

}
