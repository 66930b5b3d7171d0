// Stand-in for the host framework's ChartRegistry: chart classes registered under the document
// type of their parameter document and a chart action, and made on demand. A chart of the older kind
// (ChartBase) of the charts' package is registered by its name: its action is Perform or Print and
// the class name (e.g. PrintFundingHoursChart), for any parameter document type.
package com.infodesire.v20.chart;

import com.infodesire.v20.application.Application;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class ChartRegistry {

  private static final Map<String, Class<?>> charts = new ConcurrentHashMap<String, Class<?>>();

  public static void registerChart( String chartDocumentType, String chartAction, Class<?> chartClass ) {
    charts.put( key( chartDocumentType, chartAction ), chartClass );
  }

  /** The package of the program's charts (the start's scan registers the newer kind of it). */
  public static final String CHART_PACKAGE = "de.norvovex.charts";

  public static Class<?> getChartClass( String chartDocumentType, String chartAction ) {
    Class<?> c = charts.get( key( chartDocumentType, chartAction ) );
    if( c == null && chartAction != null && chartAction.matches( "(Perform|Print)\\w+" ) ) {
      try {
        c = Class.forName( CHART_PACKAGE + "." + chartAction.replaceFirst( "^(Perform|Print)", "" ) );
      }
      catch( ClassNotFoundException ex ) {
        return null;
      }
      return ChartBase.class.isAssignableFrom( c ) ? c : null;
    }
    return c;
  }

  /** The chart actions registered for the parameter document type, sorted. */
  public static List<String> getChartActions( String chartDocumentType ) {
    List<String> actions = new ArrayList<String>();
    String prefix = chartDocumentType + "/";
    for( String key : charts.keySet() ) {
      if( key.startsWith( prefix ) ) actions.add( key.substring( prefix.length() ) );
    }
    Collections.sort( actions );
    return actions;
  }

  /** The parameter document types a chart is registered for under the chart action, sorted. */
  public static List<String> getChartDocumentTypes( String chartAction ) {
    List<String> types = new ArrayList<String>();
    for( String key : charts.keySet() ) {
      if( key.endsWith( "/" + chartAction ) ) types.add( key.substring( 0, key.length() - chartAction.length() - 1 ) );
    }
    Collections.sort( types );
    return types;
  }

  /**
   * Makes the chart registered for the parameter document type and chart action through its
   * (Application) constructor. NoSuchMethodException when none is registered.
   */
  public static Chart createChart( Application application, String chartDocumentType, String chartAction )
    throws IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {
    Class<?> c = getChartClass( chartDocumentType, chartAction );
    if( c == null )
      throw new NoSuchMethodException( "no chart registered for " + key( chartDocumentType, chartAction ) );
    for( Constructor<?> k : c.getConstructors() ) {
      Class<?>[] p = k.getParameterTypes();
      if( p.length == 1 && ( application == null || p[ 0 ].isInstance( application ) ) )
        return (Chart) k.newInstance( application );
    }
    throw new NoSuchMethodException( c.getName() + "(Application)" );
  }

  private static String key( String chartDocumentType, String chartAction ) {
    return chartDocumentType + "/" + chartAction;
  }

}
