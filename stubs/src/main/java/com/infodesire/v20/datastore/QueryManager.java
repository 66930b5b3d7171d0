// Stand-in for the host framework's QueryManager: the named queries of an application (per client,
// and those kept as IDQLQuery documents in the datastore Settings)
// and the reader of the query text form IDQL:
//   Type [, Type...] [ : condition ] [ SORT field [ASC|DESC] [, field [ASC|DESC]]... ]
//   condition: ( condition ) | NOT condition | condition AND condition | condition OR condition
//              | field operator literal | field -> Type
//   literal: "text" | number | TRUE | FALSE | NULL | $input | ${input}
package com.infodesire.v20.datastore;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.parser.query.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryManager {

  private final Map<String, Query> queries = new HashMap<String, Query>();

  public QueryManager() {
  }

  public synchronized void addQuery( String clientId, Query query ) {
    queries.put( clientId + "/" + query.getName(), query );
  }

  public synchronized Query getQuery( String clientId, String name ) {
    return queries.get( clientId + "/" + name );
  }

  public synchronized Query getQuery( String name ) {
    for( Map.Entry<String, Query> e : queries.entrySet() ) {
      if( e.getKey().endsWith( "/" + name ) ) {
        return e.getValue();
      }
    }
    return null;
  }

  public synchronized void removeQuery( String clientId, String name ) {
    queries.remove( clientId + "/" + name );
  }

  /**
   * The documents the named query finds now (in its datastore, else the default one). A name the
   * program has not added names a stored query: the IDQLQuery document of that Name in the datastore
   * Settings (its IDQL text).
   */
  public CollectionDocument getQueryResult( Application application, String name, boolean accessControl ) {
    Datastores datastores = Datastores.of( application );
    Query q = getQuery( datastores.getClientId(), name );
    if( q == null ) {
      q = getQuery( name );
    }
    Datastore settings = q == null ? datastores.get( "Settings" ) : null;
    if( settings != null ) {
      Query stored = Query.create( false, "IDQLQuery" );
      stored.add( Query.exp( "Name", "=", new Value( name ) ) );
      CollectionDocument found = settings.query( stored );
      q = found.getDocumentCount() == 0 ? null : Query.createFromIDQL( found.getDocument( 0 ) );
    }
    if( q == null ) {
      throw new DataNotFoundException( "No query " + name );
    }
    Datastore ds = q.getDatastore() == null ? datastores.getDefault() : datastores.get( q.getDatastore() );
    return ds.query( q );
  }

  // ---------------------------------------------------------------- IDQL

  public static Query parse( String idql, Application application, boolean accessControl ) {
    return new Parser( idql ).query( accessControl );
  }

  public static Query parse( String idql, Server server, boolean accessControl ) {
    return new Parser( idql ).query( accessControl );
  }

  private static final class Parser {

    private final String text;
    private final List<String> tokens = new ArrayList<String>();
    private int pos;

    Parser( String text ) {
      if( text == null ) {
        throw new ParseException( "No query text" );
      }
      this.text = text;
      tokenize();
    }

    private void tokenize() {
      int i = 0;
      int n = text.length();
      while( i < n ) {
        char c = text.charAt( i );
        if( Character.isWhitespace( c ) ) {
          i++;
        }
        else if( c == '"' || c == '\'' ) {
          StringBuilder b = new StringBuilder();
          b.append( '"' );
          int j = i + 1;
          while( j < n && text.charAt( j ) != c ) {
            if( text.charAt( j ) == '\\' && j + 1 < n ) {
              j++;
            }
            b.append( text.charAt( j ) );
            j++;
          }
          if( j >= n ) {
            throw new ParseException( "Unterminated text in: " + text );
          }
          tokens.add( b.toString() );
          i = j + 1;
        }
        else if( "(),:".indexOf( c ) >= 0 ) {
          tokens.add( String.valueOf( c ) );
          i++;
        }
        else if( "=!<>~-".indexOf( c ) >= 0 ) {
          int j = i + 1;
          while( j < n && "=<>~*".indexOf( text.charAt( j ) ) >= 0 ) {
            j++;
          }
          tokens.add( text.substring( i, j ) );
          i = j;
        }
        else {
          int j = i;
          while( j < n && !Character.isWhitespace( text.charAt( j ) ) && "(),:=!<>~\"'".indexOf( text.charAt( j ) ) < 0
              && !( text.charAt( j ) == '-' && j + 1 < n && text.charAt( j + 1 ) == '>' ) ) {
            j++;
          }
          tokens.add( text.substring( i, j ) );
          i = j;
        }
      }
    }

    private String peek() {
      return pos < tokens.size() ? tokens.get( pos ) : null;
    }

    private String next() {
      if( pos >= tokens.size() ) {
        throw new ParseException( "Unexpected end of query: " + text );
      }
      return tokens.get( pos++ );
    }

    private boolean keyword( String word ) {
      String t = peek();
      if( t != null && t.equalsIgnoreCase( word ) ) {
        pos++;
        return true;
      }
      return false;
    }

    Query query( boolean accessControl ) {
      Query q = new Query();
      q.setAccessControl( accessControl );
      q.setIDQL( text );
      q.setDocumentType( name( next() ) );
      while( ",".equals( peek() ) ) {
        next();
        q.addType( name( next() ) );
      }
      if( ":".equals( peek() ) ) {
        next();
        QueryExpression e = or();
        q.add( e );
      }
      if( keyword( "SORT" ) ) {
        do {
          String field = name( next() );
          boolean ascending = true;
          if( keyword( "DESC" ) ) {
            ascending = false;
          }
          else {
            keyword( "ASC" );
          }
          q.sort( field, ascending );
        }
        while( ",".equals( peek() ) && next() != null );
      }
      if( peek() != null ) {
        throw new ParseException( "Unexpected \"" + peek() + "\" in query: " + text );
      }
      return q;
    }

    private QueryExpression or() {
      List<QueryExpression> parts = new ArrayList<QueryExpression>();
      parts.add( and() );
      while( keyword( "OR" ) ) {
        parts.add( and() );
      }
      return parts.size() == 1 ? parts.get( 0 ) : new QueryExpression( false, parts.toArray( new QueryExpression[0] ) );
    }

    private QueryExpression and() {
      List<QueryExpression> parts = new ArrayList<QueryExpression>();
      parts.add( term() );
      while( keyword( "AND" ) ) {
        parts.add( term() );
      }
      return parts.size() == 1 ? parts.get( 0 ) : new QueryExpression( true, parts.toArray( new QueryExpression[0] ) );
    }

    private QueryExpression term() {
      if( keyword( "NOT" ) ) {
        return new QueryExpression( true, new QueryExpression[] { term() }, true );
      }
      if( "(".equals( peek() ) ) {
        next();
        QueryExpression e = or();
        if( !")".equals( next() ) ) {
          throw new ParseException( "Missing ) in query: " + text );
        }
        return e;
      }
      String field = name( next() );
      String op = next();
      if( op.equals( "->" ) ) {
        return new QueryExpression( field, op, name( next() ) );
      }
      String literal = next();
      return new QueryExpression( field, op, literal( literal ) );
    }

    private String name( String token ) {
      if( token.startsWith( "\"" ) ) {
        return token.substring( 1 );
      }
      if( token.length() == 1 && "(),:".indexOf( token ) >= 0 ) {
        throw new ParseException( "Unexpected \"" + token + "\" in query: " + text );
      }
      return token;
    }

    private Value literal( String token ) {
      if( token.startsWith( "\"" ) ) {
        return new Value( token.substring( 1 ) );
      }
      if( token.equalsIgnoreCase( "TRUE" ) || token.equalsIgnoreCase( "FALSE" ) ) {
        return new Value( Boolean.parseBoolean( token.toLowerCase() ) );
      }
      if( token.equalsIgnoreCase( "NULL" ) ) {
        return new Value( (byte)0 );
      }
      if( token.startsWith( "$" ) ) {
        return new Value( token );
      }
      try {
        if( token.indexOf( '.' ) >= 0 ) {
          return new Value( Double.parseDouble( token ) );
        }
        return new Value( Long.parseLong( token ) );
      }
      catch( NumberFormatException ex ) {
        throw new ParseException( "Not a value: \"" + token + "\" in query: " + text );
      }
    }
  }

}
