// Stand-in for the host framework's ReportBasedChart: written from the callers in both parts.
package com.infodesire.v20.chart;

public interface ReportBasedChart {

}
