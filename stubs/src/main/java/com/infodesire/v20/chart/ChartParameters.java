// Stand-in for the host framework's ChartParameters (newer chart API): the parameters a chart is
// performed with, held in a document.
package com.infodesire.v20.chart;

import com.infodesire.v20.document.Document;

public interface ChartParameters {

  Document getDocument();

}
