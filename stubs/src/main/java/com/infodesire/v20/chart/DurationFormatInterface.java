// Stand-in for the host framework's DurationFormatInterface: written from the callers in both parts.
package com.infodesire.v20.chart;

public interface DurationFormatInterface {

}
