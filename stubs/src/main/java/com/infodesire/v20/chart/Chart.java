// Stand-in for the host framework's Chart: a chart that is performed with a parameter document
// (older API) or chart parameters (newer API) and gives a ChartResult.
package com.infodesire.v20.chart;

import com.infodesire.v20.document.Document;

public interface Chart {

  ChartResult execute( Document parameters, boolean interactive );

  ChartResult execute( ChartParameters parameters, boolean interactive );

  /** Where the chart is performed from (e.g. "TimeTracker", "TimedAction"). */
  void setPerformingSource( String source );

}
