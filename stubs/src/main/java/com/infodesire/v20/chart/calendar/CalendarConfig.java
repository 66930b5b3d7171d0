// Stand-in for the host framework's CalendarConfig: written from the callers in both parts.
package com.infodesire.v20.chart.calendar;

public interface CalendarConfig {

}
