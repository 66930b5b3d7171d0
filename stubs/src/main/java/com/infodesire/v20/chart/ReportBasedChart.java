// Stand-in for the host framework's ReportBasedChart: a chart whose output is made of reports. The
// older API passes report samples and chosen report definitions; the newer one report selections
// (its members have a plain default here, so a chart written for the older API still fits).
package com.infodesire.v20.chart;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.report.selection.ReportSelection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface ReportBasedChart extends Chart {

  /**
   * One sample a report type of the chart: Document[] in the older API, DocumentTemplate[] in the
   * newer; the type parameter lets either implementation and either caller fit.
   */
  <T extends Document> T[] createReportSamples();

  /** Report definition chosen for each sample (older API). */
  void setReportDefinitions( Map reportDefinitionsBySample );

  /** Performs the chart and shows its result (older API). */
  void doChart( Chart chart, Document parameters, View view );

  default void doChart( Document parameters, View view ) {
    doChart( this, parameters, view );
  }

  default void doChart( ChartParameters parameters, View view ) {
    doChart( this, parameters.getDocument(), view );
  }

  /** The report selection the parameters ask for; none by default. */
  default ReportSelection getReportSelection( Document parameters ) {
    return null;
  }

  default ReportSelection getReportSelection( ChartParameters parameters ) {
    return getReportSelection( parameters.getDocument() );
  }

  /** Whether the user may design the chart's reports (newer API); not by default. */
  default boolean isDesigneableReport() {
    return false;
  }

  /** The report selections stored for this chart; none by default. */
  default List getAvailableReportSelections() {
    return new ArrayList();
  }

}
