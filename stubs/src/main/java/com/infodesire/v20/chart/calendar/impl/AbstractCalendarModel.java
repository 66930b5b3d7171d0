// Stand-in for the host framework's AbstractCalendarModel: written from the callers in both parts.
package com.infodesire.v20.chart.calendar.impl;

public class AbstractCalendarModel {

}
