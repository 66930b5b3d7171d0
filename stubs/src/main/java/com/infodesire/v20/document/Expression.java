// Stand-in for the host framework's Expression: a value expression over a document: a field path
// ("Project.Customer.Name", links followed), a text in quotes, or a number.
package com.infodesire.v20.document;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.parser.report.ParseException;

public class Expression {

  private final String text;

  private Expression( String text ) {
    this.text = text;
  }

  public static Expression parse( String text ) {
    if( text == null || text.trim().length() == 0 ) {
      throw new ParseException( "Empty expression" );
    }
    String t = text.trim();
    if( t.startsWith( "\"" ) && ( t.length() < 2 || !t.endsWith( "\"" ) ) ) {
      throw new ParseException( "Unterminated text: " + text );
    }
    if( !t.startsWith( "\"" ) && !t.matches( "[A-Za-z0-9_.\\-+]+" ) ) {
      throw new ParseException( "Not an expression: " + text );
    }
    return new Expression( t );
  }

  /** The expression's value for the document; AccessException if a field is missing. */
  public Value eval( Document document ) {
    if( text.startsWith( "\"" ) ) {
      return new Value( text.substring( 1, text.length() - 1 ) );
    }
    if( text.matches( "[-+]?\\d+" ) ) {
      return new Value( Long.parseLong( text ) );
    }
    if( text.matches( "[-+]?\\d*\\.\\d+" ) ) {
      return new Value( Double.parseDouble( text ) );
    }
    Document d = document;
    String[] path = text.split( "\\." );
    for( int i = 0; i < path.length - 1; i++ ) {
      if( !d.hasValue( path[i] ) ) {
        throw new AccessException( "No field " + path[i] + " in " + d.getType() );
      }
      d = d.followLink( path[i], false );
      if( d == null ) {
        return new Value( (byte)0 );
      }
    }
    String last = path[path.length - 1];
    if( !d.hasValue( last ) ) {
      throw new AccessException( "No field " + last + " in " + d.getType() );
    }
    return d.getValue( last );
  }

  public String toString() {
    return text;
  }

}
