// Stand-in for the host framework's Tokenizer: splits text at delimiter characters into a list of
// strings, optionally honouring a quote character, trimming and skipping empty tokens.
package com.infodesire.v20.util;

import java.util.Vector;

public class Tokenizer {

  /**
   * Splits text at any of the delimiter characters. Inside quotes (any character of quotes, may
   * be null or empty) delimiters do not split and the quotes are dropped. trim trims each token;
   * skipEmpty leaves out empty tokens (otherwise "a;;b" gives "a", "", "b").
   */
  public static Vector<String> tokenize( String text, String delimiters, String quotes, boolean trim, boolean skipEmpty ) {
    Vector<String> result = new Vector<String>();
    if( text == null ) {
      return result;
    }
    String q = quotes == null ? "" : quotes;
    StringBuilder cur = new StringBuilder();
    char open = 0;
    for( char c : text.toCharArray() ) {
      if( open != 0 ) {
        if( c == open ) {
          open = 0;
        }
        else {
          cur.append( c );
        }
      }
      else if( q.indexOf( c ) >= 0 ) {
        open = c;
      }
      else if( delimiters.indexOf( c ) >= 0 ) {
        add( result, cur.toString(), trim, skipEmpty );
        cur.setLength( 0 );
      }
      else {
        cur.append( c );
      }
    }
    add( result, cur.toString(), trim, skipEmpty );
    return result;
  }

  public static Vector<String> tokenize( StringBuffer text, String delimiters, String quotes ) {
    return tokenize( text.toString(), delimiters, quotes, false, false );
  }

  private static void add( Vector<String> result, String token, boolean trim, boolean skipEmpty ) {
    String t = trim ? token.trim() : token;
    if( !skipEmpty || t.length() > 0 ) {
      result.add( t );
    }
  }

}
