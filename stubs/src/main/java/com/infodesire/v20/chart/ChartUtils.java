// Stand-in for the host framework's ChartUtils: written from the callers in both parts.
package com.infodesire.v20.chart;

public class ChartUtils {

}
