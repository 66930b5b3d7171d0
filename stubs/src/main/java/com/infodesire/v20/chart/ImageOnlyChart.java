// Stand-in for the host framework's ImageOnlyChart: written from the callers in both parts.
package com.infodesire.v20.chart;

public interface ImageOnlyChart {

}
