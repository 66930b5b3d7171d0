// Stand-in for the host framework's StandardCalendarController: written from the callers in both parts.
package com.infodesire.v20.chart.calendar.impl;

public class StandardCalendarController {

}
