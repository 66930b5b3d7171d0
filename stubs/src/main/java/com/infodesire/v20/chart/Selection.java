// Stand-in for the host framework's spreadsheet Selection: a range of cells chosen for a chart.
package com.infodesire.v20.chart;

public class Selection {

  private final Range range;

  public Selection( Range range ) {
    this.range = range;
  }

  public Range getRange() {
    return range;
  }

}
