// Stand-in for the host framework's html Text: a piece of text (or raw HTML) for a page or chart output.
package com.infodesire.v20.gui.cgi.html;

public class Text {

  private final String text;
  private boolean bold;
  private float fontSize;
  private int size;

  public Text( String text ) {
    this.text = text;
  }

  /** A text that ends its line. */
  public static Text line( String text ) {
    return new Text( text + "\n" );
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

  public float getFontSize() {
    return fontSize;
  }

  public void setFontSize( float fontSize ) {
    this.fontSize = fontSize;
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
