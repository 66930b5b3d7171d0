// Stand-in for the host framework's Chart: written from the callers in both parts.
package com.infodesire.v20.chart;

public interface Chart {

}
