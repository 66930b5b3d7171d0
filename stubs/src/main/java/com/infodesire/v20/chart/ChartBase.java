// Stand-in for the host framework's ChartBase: written from the callers in both parts.
package com.infodesire.v20.chart;

public class ChartBase {

}
