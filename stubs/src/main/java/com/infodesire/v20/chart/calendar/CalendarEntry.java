// Stand-in for the host framework's CalendarEntry: an entry of a calendar column (a period with a
// name, color and icon) and the document it shows.
package com.infodesire.v20.chart.calendar;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.util.DateTime;

import java.awt.Color;

public class CalendarEntry {

  private final String column;
  private final DateTime start;
  private final DateTime end;
  private final String name;
  private final Color color;
  private final DocumentLink document;
  private final String icon;

  public CalendarEntry( String column, DateTime start, DateTime end, String name, Color color,
                        DocumentLink document, String icon ) {
    this.column = column;
    this.start = start;
    this.end = end;
    this.name = name;
    this.color = color;
    this.document = document;
    this.icon = icon;
  }

  /** Opens the entry's document in the application; the stand-in's entries open nothing. */
  public void open( Application application ) {
  }

  public String getColumn() {
    return column;
  }

  public DateTime getStart() {
    return start;
  }

  public DateTime getEnd() {
    return end;
  }

  public String getName() {
    return name;
  }

  public Color getColor() {
    return color;
  }

  public DocumentLink getDocument() {
    return document;
  }

  public String getIcon() {
    return icon;
  }

}
