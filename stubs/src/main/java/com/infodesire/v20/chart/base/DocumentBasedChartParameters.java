// Stand-in for the host framework's DocumentBasedChartParameters: chart parameters given by a
// parameter document (the chart's view document).
package com.infodesire.v20.chart.base;

import com.infodesire.v20.chart.ChartParameters;
import com.infodesire.v20.document.Document;

public class DocumentBasedChartParameters implements ChartParameters {

  private final Document document;

  public DocumentBasedChartParameters( Document document ) {
    this.document = document;
  }

  public Document getDocument() {
    return document;
  }

}
