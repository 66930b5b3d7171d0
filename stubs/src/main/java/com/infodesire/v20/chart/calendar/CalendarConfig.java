// Stand-in for the host framework's CalendarConfig: the settings a calendar view is shown with
// (period, view and hour mode); the application's configuration implements it.
package com.infodesire.v20.chart.calendar;

public interface CalendarConfig {

}
