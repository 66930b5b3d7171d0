// Stand-in for the host framework's ChartReport: written from the callers in both parts.
package com.infodesire.v20.report.chart;

public class ChartReport {

}
