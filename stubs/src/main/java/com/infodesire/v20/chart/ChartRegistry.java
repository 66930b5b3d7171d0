// Stand-in for the host framework's ChartRegistry: written from the callers in both parts.
package com.infodesire.v20.chart;

public class ChartRegistry {

}
