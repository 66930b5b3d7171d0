// Stand-in for the host framework's DocumentBasedChartParameters: written from the callers in both parts.
package com.infodesire.v20.chart.base;

public class DocumentBasedChartParameters {

}
