// Stand-in for the host framework's Geometry: a place on a view's grid (width, height, x, y);
// next() steps one cell to the right, newLine() goes back to the first column (the x it was made with)
// of the next row.
package com.infodesire.v20.gui;

public class Geometry {

  private final int width;
  private final int height;
  private final int x;
  private final int y;
  private final int lineStart;

  public Geometry( int width, int height, int x, int y ) {
    this( width, height, x, y, x );
  }

  private Geometry( int width, int height, int x, int y, int lineStart ) {
    this.width = width;
    this.height = height;
    this.x = x;
    this.y = y;
    this.lineStart = lineStart;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getW() {
    return width;
  }

  public int getH() {
    return height;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public Geometry next() {
    return new Geometry( width, height, x + Math.max( width, 1 ), y, lineStart );
  }

  public Geometry newLine() {
    return new Geometry( width, height, lineStart, y + Math.max( height, 1 ), lineStart );
  }

  public Geometry move( int dx, int dy ) {
    return new Geometry( width, height, x + dx, y + dy, lineStart );
  }

  public String toString() {
    return "(" + x + "," + y + " " + width + "x" + height + ")";
  }
}
