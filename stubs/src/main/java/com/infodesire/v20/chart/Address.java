// Stand-in for the host framework's spreadsheet Address: a cell position (column, row), optionally
// on a named worksheet.
package com.infodesire.v20.chart;

public class Address {

  private final String worksheet;
  private final int x;
  private final int y;
  private final boolean absolute;

  public Address( int x, int y, boolean absolute ) {
    this( null, x, y, absolute );
  }

  public Address( String worksheet, int x, int y, boolean absolute ) {
    this.worksheet = worksheet;
    this.x = x;
    this.y = y;
    this.absolute = absolute;
  }

  public String getWorksheet() {
    return worksheet;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

}
