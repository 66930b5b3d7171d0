// Stand-in for the host framework's spreadsheet Range: the cells between two addresses.
package com.infodesire.v20.chart;

public class Range {

  private final Address from;
  private final Address to;

  public Range( Address from, Address to ) {
    this.from = from;
    this.to = to;
  }

  public Address getFrom() {
    return from;
  }

  public Address getTo() {
    return to;
  }

}
