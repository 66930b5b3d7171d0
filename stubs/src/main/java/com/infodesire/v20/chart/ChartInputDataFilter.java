// Stand-in for the host framework's ChartInputDataFilter: selects a chart's source documents from
// its parameter document by the conditions of the chart's Filter; the result maps a document type
// to the collection of its selected documents. A type none of whose conditions has a parameter
// set is left out (the charts then take all documents of it).
package com.infodesire.v20.chart;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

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
    for( Map.Entry<String, List<FilterElement>> e : filter.getFilters().entrySet() ) {
      Query query = new Query();
      query.setDocumentType( e.getKey() );
      query.setAccessControl( !ignoreAccess );
      boolean restricted = false;
      for( FilterElement element : e.getValue() ) {
        QueryExpression x = expression( element, parameters );
        if( x != null ) {
          query.add( x );
          restricted = true;
        }
      }
      if( restricted ) result.put( e.getKey(), application.getCurrentDatastore().query( query ) );
    }
    return result;
  }

  /** The condition of an element (with its chained element), null when it has no parameter set. */
  private static QueryExpression expression( FilterElement element, Document parameters ) {
    QueryExpression x;
    if( element.getOperator() == -1 ) {
      List<QueryExpression> parts = new ArrayList<QueryExpression>();
      for( FilterElement g : element.getGroup() ) {
        QueryExpression p = expression( g, parameters );
        if( p != null ) parts.add( p );
      }
      QueryExpression[] a = parts.toArray( new QueryExpression[ 0 ] );
      x = parts.isEmpty() ? null : element.getCombine() == 1 ? Query.or( a ) : Query.and( a );
    }
    else {
      Value v = element.getParameter() == null ? element.getValue()
              : parameters != null && parameters.hasValue( element.getParameter() )
                ? parameters.getValue( element.getParameter() ) : null;
      x = condition( element.getField(), element.getOperator(), v );
    }
    if( element.getNext() != null ) {
      QueryExpression n = expression( element.getNext(), parameters );
      if( x == null ) x = n;
      else if( n != null ) x = element.getCombine() == 1 ? Query.or( x, n ) : Query.and( x, n );
    }
    return x;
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
