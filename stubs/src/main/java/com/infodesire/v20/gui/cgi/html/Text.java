// Stand-in for the host framework's html Text: a piece of text (or raw HTML) for a page or chart output.
package com.infodesire.v20.gui.cgi.html;

public class Text {

  private final String text;
  private boolean bold;
  private int size;

  public Text( String text ) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public boolean isBold() {
    return bold;
  }

  public void setBold( boolean bold ) {
    this.bold = bold;
  }

  public int getSize() {
    return size;
  }

  public void setSize( int size ) {
    this.size = size;
  }

  public String toString() {
    return text == null ? "" : text;
  }
}
