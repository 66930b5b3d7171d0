// Stand-in for the host framework's ImageOnlyChart: marks a chart whose output is an image only.
package com.infodesire.v20.chart;

public interface ImageOnlyChart {

}
