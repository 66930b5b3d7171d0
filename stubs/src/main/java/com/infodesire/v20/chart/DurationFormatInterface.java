// Stand-in for the host framework's DurationFormatInterface: marks a value format that shows
// durations (hours).
package com.infodesire.v20.chart;

public interface DurationFormatInterface {

}
