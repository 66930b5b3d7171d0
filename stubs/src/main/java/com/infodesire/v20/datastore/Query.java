// Stand-in for the host framework's Query: which documents to find. Document type(s), expressions
// (all must hold; joins and groups as in QueryExpression), sorting, special properties (hints for an
// SQL store, kept), and an optional base collection to search within. Also the static forms
// create/exp/and/or and the text form IDQL: "Type : ( Field = "x" ) AND ( ... ) SORT Field DESC".
package com.infodesire.v20.datastore;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.parser.query.ParseException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Query implements QueryIf, java.io.Serializable {

  /** The operator text for "the collection field contains the value". */
  public static final String EXPRESSION_TYPE_COLLECTION_CONTAINS = "contains";

  private String name;
  private List<String> types = new ArrayList<String>();
  private String datastore;
  private boolean accessControl = true;
  private boolean caseSensitive = true;
  private List<QueryExpression> expressions = new ArrayList<QueryExpression>();
  private Sorting sorting;
  private Map<String, Value> specialProperties = new LinkedHashMap<String, Value>();
  private String freetext;
  private String clientId;
  private transient CollectionDocument base;
  private String idql;

  public Query() {
  }

  /** A named query (see QueryManager). */
  public Query( String name ) {
    this.name = name;
  }

  public Query( Query other ) {
    this.name = other.name;
    this.types = new ArrayList<String>( other.types );
    this.datastore = other.datastore;
    this.accessControl = other.accessControl;
    this.caseSensitive = other.caseSensitive;
    this.expressions = new ArrayList<QueryExpression>( other.expressions );
    this.sorting = other.sorting;
    this.specialProperties = new LinkedHashMap<String, Value>( other.specialProperties );
    this.freetext = other.freetext;
    this.clientId = other.clientId;
    this.base = other.base;
    this.idql = other.idql;
  }

  /** A query that searches only the documents of the collection. */
  public Query( CollectionDocument base ) {
    this.base = base;
  }

  // ---------------------------------------------------------------- static forms

  public static Query create( boolean accessControl, String documentType ) {
    Query q = new Query();
    q.setAccessControl( accessControl );
    q.setDocumentType( documentType );
    return q;
  }

  public static QueryExpression exp( String field, String operator, Value value ) {
    return new QueryExpression( field, operator, value );
  }

  /** A condition with a text value; with "->" a join of field ("A.f") to the named type. */
  public static QueryExpression exp( String field, String operator, String value ) {
    return new QueryExpression( field, operator, value );
  }

  public static QueryExpression exp( String field, byte operator, Value value ) {
    return new QueryExpression( field, operator, value );
  }

  public static QueryExpression and( QueryExpression... expressions ) {
    return new QueryExpression( true, expressions );
  }

  public static QueryExpression or( QueryExpression... expressions ) {
    return new QueryExpression( false, expressions );
  }

  /** A query for the document's type with "field = value" for every field that has a value. */
  public static Query buildQueryFromDocument( Document document ) {
    Query q = new Query();
    q.setDocumentType( document.getType() );
    for( int i = 0; i < document.size(); i++ ) {
      Value v = document.getValue( i );
      if( v != null && !v.isNull() ) {
        q.add( new QueryExpression( document.getName( i ), (byte)0, v ) );
      }
    }
    return q;
  }

  /** The query stored in a document: its IDQL text (field "IDQL", else "Query"). */
  public static Query createFromIDQL( Document document ) {
    String text = document.hasValue( "IDQL" ) ? document.stringValue( "IDQL" ) : document.stringValue( "Query" );
    Query q = QueryManager.parse( text, (Application)null, true );
    if( document.hasValue( "Name" ) ) {
      q.name = document.stringValue( "Name" );
    }
    return q;
  }

  // ---------------------------------------------------------------- type and settings

  public String getName() {
    return name;
  }

  public void setName( String name ) {
    this.name = name;
  }

  public void setDocumentType( String type ) {
    types.clear();
    if( type != null ) {
      types.add( type );
    }
  }

  public String getDocumentType() {
    return types.isEmpty() ? null : types.get( 0 );
  }

  public void setType( String type ) {
    setDocumentType( type );
  }

  public String getType() {
    return getDocumentType();
  }

  /** Adds a further result type. */
  public void addType( String type ) {
    if( !types.contains( type ) ) {
      types.add( type );
    }
  }

  public List<String> getTypes() {
    return new ArrayList<String>( types );
  }

  public void setDatastore( String datastore ) {
    this.datastore = datastore;
  }

  public String getDatastore() {
    return datastore;
  }

  public void setAccessControl( boolean accessControl ) {
    this.accessControl = accessControl;
  }

  public boolean getAccessControl() {
    return accessControl;
  }

  public void setCaseSensitive( boolean caseSensitive ) {
    this.caseSensitive = caseSensitive;
  }

  /** A text all documents found must contain in one of their fields. */
  public void setFreetext( String freetext ) {
    this.freetext = freetext;
  }

  public void setClientId( String clientId ) {
    this.clientId = clientId;
  }

  public String getClientId() {
    return clientId;
  }

  public CollectionDocument getBase() {
    return base;
  }

  // ---------------------------------------------------------------- expressions

  public void add( QueryExpression expression ) {
    if( expression != null ) {
      expressions.add( expression );
    }
  }

  public void addQueryExpression( QueryExpression expression ) {
    add( expression );
  }

  public void add( String field, String operator, String value ) {
    add( new QueryExpression( field, operator, value ) );
  }

  public void add( String field, String operator, Value value ) {
    add( new QueryExpression( field, operator, value ) );
  }

  public int size() {
    return expressions.size();
  }

  public QueryExpression get( int index ) {
    return expressions.get( index );
  }

  public List<QueryExpression> getExpressions() {
    List<QueryExpression> all = new ArrayList<QueryExpression>( expressions );
    if( freetext != null && freetext.trim().length() > 0 ) {
      all.add( new FreetextExpression( freetext.trim() ) );
    }
    return all;
  }

  /** Whether the document meets all expressions (joins do not apply to a single document). */
  public boolean evaluateDocument( Document document ) {
    if( !types.isEmpty() && !types.contains( document.getType() ) ) {
      return false;
    }
    for( QueryExpression e : getExpressions() ) {
      if( !e.evaluate( document ) ) {
        return false;
      }
    }
    return true;
  }

  // ---------------------------------------------------------------- sorting

  public void setSorting( Sorting sorting ) {
    this.sorting = sorting;
  }

  public Sorting getSorting() {
    return sorting;
  }

  public void sort( String field, boolean ascending ) {
    if( sorting == null ) {
      sorting = new Sorting( null );
    }
    sorting.sort( field, ascending );
  }

  public void ascend( String field ) {
    sort( field, true );
  }

  public void descend( String field ) {
    sort( field, false );
  }

  // ---------------------------------------------------------------- special properties

  public void setSpecialProperty( String name, Value value ) {
    specialProperties.put( name, value );
  }

  public Value getSpecialProperty( String name ) {
    return specialProperties.get( name );
  }

  /** The names of the special properties; callers walk them as an Enumeration or an Iterator. */
  public Names getSpecialPropertyNames() {
    return new Names( specialProperties.keySet() );
  }

  /** A walk over names, both as Enumeration and as Iterator (read only). */
  public static final class Names implements Enumeration<String>, Iterator<String> {

    private final Iterator<String> names;

    Names( java.util.Collection<String> names ) {
      this.names = new ArrayList<String>( names ).iterator();
    }

    public boolean hasMoreElements() {
      return names.hasNext();
    }

    public String nextElement() {
      return names.next();
    }

    public boolean hasNext() {
      return names.hasNext();
    }

    public String next() {
      return names.next();
    }

  }

  // ---------------------------------------------------------------- user inputs of an IDQL query

  private static final Pattern INPUT = Pattern.compile( "\\$\\{([^}]+)\\}|\\$([A-Za-z_][A-Za-z0-9_]*)" );

  /** The user inputs ($Name or ${Name}) the IDQL text asks for. */
  public List<String> getUserInputs() {
    List<String> inputs = new ArrayList<String>();
    if( idql != null ) {
      Matcher m = INPUT.matcher( idql );
      while( m.find() ) {
        String n = m.group( 1 ) != null ? m.group( 1 ) : m.group( 2 );
        if( !inputs.contains( n ) ) {
          inputs.add( n );
        }
      }
    }
    return inputs;
  }

  /** The user inputs that the given defaults do not answer. */
  public List<String> getUserInputs( Map<String, String> defaults ) {
    List<String> open = new ArrayList<String>();
    for( String n : getUserInputs() ) {
      if( defaults == null || !defaults.containsKey( n ) ) {
        open.add( n );
      }
    }
    return open;
  }

  /** Whether the query still needs user inputs the defaults do not answer. */
  public boolean hasUserInputs( Map<String, String> defaults ) {
    return !getUserInputs( defaults ).isEmpty();
  }

  void setIDQL( String idql ) {
    this.idql = idql;
  }

  public String toString() {
    StringBuilder b = new StringBuilder( "Query " );
    b.append( types );
    for( QueryExpression e : expressions ) {
      b.append( ' ' ).append( e );
    }
    return b.toString();
  }

  /** Free text: some field's text contains it (ignoring case). */
  private static class FreetextExpression extends QueryExpression {

    private final String text;

    FreetextExpression( String text ) {
      super( true, new QueryExpression[0] );
      this.text = text.toLowerCase();
    }

    public boolean evaluate( Document document ) {
      for( int i = 0; i < document.size(); i++ ) {
        Value v = document.getValue( i );
        if( v != null && !v.isNull() && v.toString().toLowerCase().contains( text ) ) {
          return true;
        }
      }
      return false;
    }

    boolean evaluate( QueryEvaluator evaluator, Map<String, Document> binding ) {
      for( Document d : binding.values() ) {
        if( evaluate( d ) ) {
          return true;
        }
      }
      return false;
    }
  }

  static ParseException parseError( String message ) {
    return new ParseException( message );
  }

}
