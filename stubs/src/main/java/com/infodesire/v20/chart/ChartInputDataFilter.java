// Stand-in for the host framework's ChartInputDataFilter: selects a chart's source documents from
// its parameter document by the conditions of the chart's Filter; the result maps a document type
// to the collection of its selected documents. A type none of whose conditions has a parameter
// set is left out (the charts then take all documents of it).
package com.infodesire.v20.chart;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

import java.util.Hashtable;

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
    return result;
  }

}
