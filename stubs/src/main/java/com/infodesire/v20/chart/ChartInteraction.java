// Stand-in for the host framework's ChartInteraction: a clickable point of a timeline chart, the
// chart line and date under it.
package com.infodesire.v20.chart;

import java.util.Date;

public class ChartInteraction {

  private final int line;
  private final Date date;

  public ChartInteraction( int line, Date date ) {
    this.line = line;
    this.date = date;
  }

  public int getLine() {
    return line;
  }

  public Date getDate() {
    return date;
  }

}
