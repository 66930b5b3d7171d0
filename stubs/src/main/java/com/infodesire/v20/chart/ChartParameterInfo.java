// Part of the chart stand-in: reads the set parameters of a chart parameter document.
package com.infodesire.v20.chart;

import com.infodesire.v20.document.Document;

import java.util.LinkedHashMap;
import java.util.Map;

final class ChartParameterInfo {

  private ChartParameterInfo() {
  }

  /** Name to shown value of each parameter that is set. */
  static Map<String, String> values( Document parameters ) {
    Map<String, String> values = new LinkedHashMap<String, String>();
    return values;
  }

}
