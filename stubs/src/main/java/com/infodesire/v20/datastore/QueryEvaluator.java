// Part of the datastore stand-in: decides whether a stored document matches a Query. Qualified
// fields ("Job.Employee") refer to joined types; a join "A.f -> B" binds the B that A's link field f
// (or a field holding B's key) names. A document matches if some binding of the joined types makes
// the expressions true.
package com.infodesire.v20.datastore;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class QueryEvaluator {

  private final Datastore datastore;
  private final Query query;
  private final List<QueryExpression> joins = new ArrayList<QueryExpression>();
  private final List<QueryExpression> conditions = new ArrayList<QueryExpression>();
  private Set<String> baseKeys;
  private String resultType;

  QueryEvaluator( Datastore datastore, Query query ) {
    this.datastore = datastore;
    this.query = query;
    for( QueryExpression e : query.getExpressions() ) {
      if( e.isJoin() ) {
        joins.add( e );
      }
      else {
        conditions.add( e );
      }
    }
    if( query.getBase() != null ) {
      baseKeys = new HashSet<String>();
      for( int i = 0; i < query.getBase().getDocumentCount(); i++ ) {
        DocumentLink l = query.getBase().getDocumentLink( i );
        if( l != null ) {
          baseKeys.add( l.getDocumentType() + "/" + l.getKeyString() );
        }
      }
    }
  }

  boolean matches( Document document ) {
    if( baseKeys != null
        && !baseKeys.contains( document.getType() + "/" + DocumentImpl.impl( document ).keyString() ) ) {
      return false;
    }
    resultType = document.getType();
    Map<String, Document> binding = new HashMap<String, Document>();
    binding.put( resultType, document );
    return bind( binding, new ArrayList<QueryExpression>( joins ) );
  }

  /** Binds the remaining joins one by one (backtracking), then tests the conditions. */
  private boolean bind( Map<String, Document> binding, List<QueryExpression> open ) {
    if( open.isEmpty() ) {
      for( QueryExpression c : conditions ) {
        if( !c.evaluate( this, binding ) ) {
          return false;
        }
      }
      return true;
    }
    QueryExpression join = null;
    for( QueryExpression j : open ) {
      if( binding.containsKey( sourceType( j ) ) || binding.containsKey( j.getJoinTargetType() ) ) {
        join = j;
        break;
      }
    }
    if( join == null ) {
      // a join not connected to the result: bind its target by any document
      join = open.get( 0 );
    }
    List<QueryExpression> rest = new ArrayList<QueryExpression>( open );
    rest.remove( join );
    String a = sourceType( join );
    String field = join.getJoinSourceField();
    String b = join.getJoinTargetType();
    Document da = binding.get( a );
    Document db = binding.get( b );
    if( da != null && db != null ) {
      return linksTo( da, field, db ) && bind( binding, rest );
    }
    if( da != null ) {
      Value v = da.getValue( field );
      for( Document candidate : linked( v, b ) ) {
        binding.put( b, candidate );
        if( bind( binding, rest ) ) {
          return true;
        }
      }
      binding.remove( b );
      return false;
    }
    if( db != null ) {
      for( Document candidate : datastore.documents( a ) ) {
        if( linksTo( candidate, field, db ) ) {
          binding.put( a, candidate );
          if( bind( binding, rest ) ) {
            return true;
          }
        }
      }
      binding.remove( a );
      return false;
    }
    for( Document candidate : datastore.documents( a ) ) {
      binding.put( a, candidate );
      if( bind( binding, open ) ) {
        return true;
      }
    }
    binding.remove( a );
    return false;
  }

  private String sourceType( QueryExpression join ) {
    return join.getJoinSourceType() == null ? resultType : join.getJoinSourceType();
  }

  /** The stored documents of the type a link (or a collection of links) names. */
  private List<Document> linked( Value v, String type ) {
    List<Document> result = new ArrayList<Document>();
    if( v == null || v.isNull() ) {
      return result;
    }
    List<Value> links = new ArrayList<Value>();
    if( v.getType() == Value.COLLECTION ) {
      for( Value x : v.collectionValue() ) {
        links.add( x );
      }
    }
    else {
      links.add( v );
    }
    for( Value x : links ) {
      if( x == null || x.isNull() ) {
        continue;
      }
      // a field that holds a bare key (no link text) names the document of that key
      DocumentLink l = x.getType() == Value.STRING && x.stringValue().indexOf( '/' ) < 0
          ? new DocumentLink( datastore.getName(), type, x ) : x.documentLinkValue();
      if( l != null && type.equals( l.getDocumentType() ) ) {
        Document d = datastore.stored( type, l.getKeyString() );
        if( d != null ) {
          result.add( d );
        }
      }
    }
    return result;
  }

  private boolean linksTo( Document from, String field, Document to ) {
    Value v = from.getValue( field );
    if( v == null || v.isNull() ) {
      return false;
    }
    String key = DocumentImpl.impl( to ).keyString();
    for( Document d : linked( v, to.getType() ) ) {
      if( key != null && key.equals( DocumentImpl.impl( d ).keyString() ) ) {
        return true;
      }
    }
    return false;
  }

  /** The value a (possibly qualified) field has in the binding; null if there is none. */
  Value fieldValue( Map<String, Document> binding, String field ) {
    Document result = binding.get( resultType );
    int dot = field.indexOf( '.' );
    if( dot < 0 ) {
      Document d = result;
      if( d == null || !d.hasValue( field ) ) {
        for( Document other : binding.values() ) {
          if( other.hasValue( field ) ) {
            return other.getValue( field );
          }
        }
        return null;
      }
      return d.getValue( field );
    }
    String prefix = field.substring( 0, dot );
    String rest = field.substring( dot + 1 );
    Document d = binding.get( prefix );
    if( d != null ) {
      return path( d, rest );
    }
    // not a joined type: a path through the result's link fields
    return result == null ? null : path( result, field );
  }

  private Value path( Document d, String path ) {
    int dot = path.indexOf( '.' );
    if( dot < 0 ) {
      return d.getValue( path );
    }
    Value link = d.getValue( path.substring( 0, dot ) );
    if( link == null || link.isNull() || link.getType() != Value.DOCUMENTLINK ) {
      return null;
    }
    DocumentLink l = link.documentLinkValue();
    Document next = datastore.stored( l.getDocumentType(), l.getKeyString() );
    return next == null ? null : path( next, path.substring( dot + 1 ) );
  }

}
