// Stand-in for the host framework's ReportManager (an application component): the stored report
// definitions by name, and the view to choose and design reports.
package com.infodesire.v20.report;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.report.selection.ReportSelection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReportManager {

  private final Application application;
  private final Map<String, ReportDefinition> definitions = new ConcurrentHashMap<String, ReportDefinition>();

  public ReportManager( Application application ) {
    this.application = application;
  }

  public void store( String name, ReportDefinition definition ) {
    definitions.put( name, definition );
  }

  /** The stored definition of the name; DataNotFoundException when there is none. */
  public ReportDefinition load( String name, boolean forUpdate ) {
    ReportDefinition d = definitions.get( name );
    if( d == null ) throw new DataNotFoundException( "no report definition '" + name + "'" );
    return d;
  }

  /** The report designer view on the sample rows, for the selection. */
  public View createReportSelectionView( ReportSelection selection, CollectionDocument samples ) {
    return new ReportMaker( samples, selection );
  }

}
