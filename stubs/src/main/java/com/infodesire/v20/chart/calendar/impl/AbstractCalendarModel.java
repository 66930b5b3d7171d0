// Stand-in for the host framework's AbstractCalendarModel: the columns (e.g. one an employee) and
// entries of a calendar view, as the application's model fills them.
package com.infodesire.v20.chart.calendar.impl;

import com.infodesire.v20.chart.calendar.CalendarConfig;
import com.infodesire.v20.chart.calendar.CalendarEntry;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.util.DateTime;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCalendarModel {

  private final CalendarConfig config;
  private final List<String> captions = new ArrayList<String>();
  private final List<String> keys = new ArrayList<String>();
  private final List<CalendarEntry> entries = new ArrayList<CalendarEntry>();

  public AbstractCalendarModel( CalendarConfig config ) {
    this.config = config;
  }

  /** Drops all columns and entries. */
  protected void clear() {
    captions.clear();
    keys.clear();
    entries.clear();
  }

  /** Adds a column with its caption and key (e.g. the employee's key). */
  protected void addColumn( String caption, String key ) {
    captions.add( caption );
    keys.add( key );
  }

  public int getColumnCount() {
    return captions.size();
  }

  public String getColumnKey( int index ) {
    return keys.get( index );
  }

  /** Adds an entry to the column of the caption. */
  protected void addEntry( String column, DateTime start, DateTime end, String name, Color color,
                           DocumentLink document, String icon ) {
    entries.add( new CalendarEntry( column, start, end, name, color, document, icon ) );
  }

  public List<CalendarEntry> getEntries() {
    return entries;
  }

}
