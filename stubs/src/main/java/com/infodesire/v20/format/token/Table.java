// Stand-in for the host framework's format token Table: opens a table of a number of columns; the
// cells written after it fill its rows until it is closed.
package com.infodesire.v20.format.token;

public class Table {

  private final int columns;
  private int border;
  private int cellspacing;
  private int cellpadding;
  private byte align;

  public Table( int columns ) {
    this.columns = Math.max( 1, columns );
  }

  public int getColumns() {
    return columns;
  }

  public void setBorder( int border ) {
    this.border = border;
  }

  public int getBorder() {
    return border;
  }

  public void setCellspacing( int cellspacing ) {
    this.cellspacing = cellspacing;
  }

  public int getCellspacing() {
    return cellspacing;
  }

  public void setCellpadding( int cellpadding ) {
    this.cellpadding = cellpadding;
  }

  public int getCellpadding() {
    return cellpadding;
  }

  /** Horizontal place of the table: 1 left, 2 center, 3 right (as SimpleCell). */
  public void setAlign( byte align ) {
    this.align = align;
  }

  public byte getAlign() {
    return align;
  }

}
