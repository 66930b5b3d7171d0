// Stand-in for the host framework's spreadsheet Selection: cells chosen for a chart or for
// formatting, given as ranges and single positions.
package com.infodesire.v20.chart;

import java.util.ArrayList;
import java.util.List;

public class Selection {

  private final List<Range> ranges = new ArrayList<Range>();

  public Selection() {
  }

  public Selection( Range range ) {
    ranges.add( range );
  }

  public Selection( Address position ) {
    addPosition( position );
  }

  public void addPosition( Address position ) {
    ranges.add( new Range( position, position ) );
  }

  public List<Range> getRanges() {
    return ranges;
  }

}
