// Stand-in for the host framework's CalendarListener: is told when the user asks for a new entry
// in a calendar column or opens an entry.
package com.infodesire.v20.chart.calendar;

import com.infodesire.v20.util.DateTime;

public interface CalendarListener {

  void createNew( int columnIndex, DateTime date );

  void open( CalendarEntry entry );

}
