// Stand-in for the host framework's ReportSelection: a named choice of report definitions for the
// report types (samples) of a chart.
package com.infodesire.v20.report.selection;

import com.infodesire.v20.report.ReportDefinition;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReportSelection {

  private final String name;
  private final Map<String, ReportDefinition> definitions = new LinkedHashMap<String, ReportDefinition>();

  public ReportSelection( String name ) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** The definition chosen for the rows of a document type, or null. */
  public ReportDefinition getDefinition( String documentType ) {
    return definitions.get( documentType );
  }

  public void setDefinition( String documentType, ReportDefinition definition ) {
    definitions.put( documentType, definition );
  }

}
