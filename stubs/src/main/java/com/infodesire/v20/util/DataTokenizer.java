// Stand-in for the host framework's DataTokenizer: splits a data line at delimiter characters,
// keeping empty fields ("a;;b" has three tokens).
package com.infodesire.v20.util;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class DataTokenizer {

  private final List<String> tokens = new ArrayList<String>();
  private int next;

  public DataTokenizer( String line, String delimiters ) {
    StringBuilder cur = new StringBuilder();
    for( char c : line.toCharArray() ) {
      if( delimiters.indexOf( c ) >= 0 ) {
        tokens.add( cur.toString() );
        cur.setLength( 0 );
      }
      else {
        cur.append( c );
      }
    }
    tokens.add( cur.toString() );
  }

  /** The tokens not yet taken. */
  public int countTokens() {
    return tokens.size() - next;
  }

  public boolean hasMoreTokens() {
    return next < tokens.size();
  }

  public String nextToken() {
    if( next >= tokens.size() ) {
      throw new NoSuchElementException();
    }
    return tokens.get( next++ );
  }

}
