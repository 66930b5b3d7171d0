// Stand-in for the host framework's Range: written from the callers in both parts.
package com.infodesire.v20.chart;

public class Range<T> {

}
