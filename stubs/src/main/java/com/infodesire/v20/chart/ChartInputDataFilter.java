// Stand-in for the host framework's ChartInputDataFilter: selects a chart's source documents from
// its parameter document by the conditions of the chart's Filter; the result maps a document type
// to the collection of its selected documents. Documents a parameter names directly (links, e.g.
// the chosen employees) are the selection of their type, narrowed by that type's conditions; a
// condition whose parameter is no field of the chart document takes the chosen documents of the
// type it names (e.g. "Employee": the jobs of the chosen employees). With includeSubDocuments the
// documents below the chosen ones (linked by their field Parent<Type>, e.g. subprojects) count
// too. A type with neither chosen documents nor a condition whose parameter is set is left out (the
// charts then take all documents of it).
package com.infodesire.v20.chart;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.template.DocumentTemplate;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChartInputDataFilter {

  private final Application application;
  private final Filter filter;
  private final String configuration;

  /** configuration: the chart's configuration file (data paths), e.g. config/charts/ProjectChart.xml. */
  public ChartInputDataFilter( Application application, Filter filter, String configuration ) {
    this.application = application;
    this.filter = filter;
    this.configuration = configuration;
  }

  public Hashtable getSourceData( Document parameters ) {
    return getSourceData( parameters, false );
  }

  /** ignoreAccess: the documents are read without access control. */
  public Hashtable getSourceData( Document parameters, boolean ignoreAccess ) {
    Hashtable result = new Hashtable();
    Map<String, CollectionDocument> chosen = chosenDocuments( parameters, ignoreAccess );
    Set<String> types = new LinkedHashSet<String>( filter.getFilters().keySet() );
    types.addAll( chosen.keySet() );
    for( String type : types ) {
      Query query = new Query();
      query.setDocumentType( type );
      query.setAccessControl( !ignoreAccess );
      boolean restricted = false;
      List<FilterElement> elements = filter.getFilters().get( type );
      for( int i = 0; elements != null && i < elements.size(); i++ ) {
        QueryExpression x = expression( elements.get( i ), parameters, chosen );
        if( x != null ) {
          query.add( x );
          restricted = true;
        }
      }
      CollectionDocument documents = chosen.get( type );
      if( documents != null ) result.put( type, restricted ? documents.filterDocuments( query ) : documents );
      else if( restricted ) result.put( type, application.getCurrentDatastore().query( query ) );
    }
    return result;
  }

  /** The documents the parameters link to, by document type (read without access control with ignoreAccess). */
  private Map<String, CollectionDocument> chosenDocuments( Document parameters, boolean ignoreAccess ) {
    Map<String, CollectionDocument> chosen = new LinkedHashMap<String, CollectionDocument>();
    for( int i = 0; parameters != null && i < parameters.size(); i++ ) {
      Value v = parameters.getValue( i );
      if( v == null || v.isNull() ) continue;
      List<Value> values = new ArrayList<Value>();
      if( v.getType() == Value.COLLECTION ) {
        for( int k = 0; k < v.collectionValue().size(); k++ ) values.add( v.collectionValue().get( k ) );
      }
      else values.add( v );
      for( Value link : values ) {
        if( link == null || link.isNull() || link.getType() != Value.DOCUMENTLINK ) continue;
        String type = link.documentLinkValue().getType();
        CollectionDocument documents = chosen.get( type );
        if( documents == null ) {
          documents = new CollectionDocumentImpl( application, type );
          chosen.put( type, documents );
        }
        DocumentLink read = new DocumentLink( link.documentLinkValue() );
        read.setAccessControl( !ignoreAccess );
        if( !documents.getCollection().contains( link ) ) documents.addDocumentLink( read );
      }
    }
    return chosen;
  }

  /** The condition of an element (with its chained element), null when it has no parameter set. */
  private QueryExpression expression( FilterElement element, Document parameters,
                                      Map<String, CollectionDocument> chosen ) {
    QueryExpression x;
    if( element.getOperator() == -1 ) {
      List<QueryExpression> parts = new ArrayList<QueryExpression>();
      for( FilterElement g : element.getGroup() ) {
        QueryExpression p = expression( g, parameters, chosen );
        if( p != null ) parts.add( p );
      }
      QueryExpression[] a = parts.toArray( new QueryExpression[ 0 ] );
      x = parts.isEmpty() ? null : element.getCombine() == 1 ? Query.or( a ) : Query.and( a );
    }
    else {
      Value v = element.getParameter() == null ? element.getValue()
              : parameters != null && parameters.hasValue( element.getParameter() )
                ? parameters.getValue( element.getParameter() )
              : chosen.containsKey( element.getParameter() )
                ? new Value( chosen.get( element.getParameter() ).getCollection() ) : null;
      x = condition( element.getField(), element.getOperator(), element.getIncludeSubDocuments() ? withSubDocuments( v ) : v );
    }
    if( element.getNext() != null ) {
      QueryExpression n = expression( element.getNext(), parameters, chosen );
      if( x == null ) x = n;
      else if( n != null ) x = element.getCombine() == 1 ? Query.or( x, n ) : Query.and( x, n );
    }
    return x;
  }

  /** The linked documents and, recursively, those whose field Parent<Type> links to one of them. */
  private Value withSubDocuments( Value value ) {
    if( value == null || value.isNull() ) return value;
    Collection all = new Collection( application );
    if( value.getType() == Value.COLLECTION ) all.add( value.collectionValue(), false );
    else all.add( value );
    for( int i = 0; i < all.size(); i++ ) {
      if( all.get( i ).getType() != Value.DOCUMENTLINK ) continue;
      String type = all.get( i ).documentLinkValue().getType();
      DocumentTemplate template = application.getTemplate( type );
      if( template == null || template.getField( "Parent" + type ) == null ) continue;
      Query query = new Query();
      query.setDocumentType( type );
      query.setAccessControl( false );
      query.add( Query.exp( "Parent" + type, (byte) 0, all.get( i ) ) );
      CollectionDocument below = application.getCurrentDatastore().query( query );
      for( int k = 0; k < below.getDocumentCount(); k++ ) {
        Value link = new Value( below.getDocumentLink( k ) );
        if( !all.contains( link ) ) all.add( link );
      }
    }
    return new Value( all );
  }

  /** field op value; a collection value means "one of its values". */
  private static QueryExpression condition( String field, byte operator, Value value ) {
    if( value == null || value.isNull() ) return null;
    if( value.getType() == Value.COLLECTION ) {
      ValueList values = value.collectionValue();
      if( values == null || values.size() == 0 ) return null;
      QueryExpression[] any = new QueryExpression[ values.size() ];
      for( int i = 0; i < values.size(); i++ ) any[ i ] = Query.exp( field, (byte) 0, values.get( i ) );
      return Query.or( any );
    }
    return Query.exp( field, operator >= 0 && operator <= 8 ? operator : (byte) 0, value );
  }

}
