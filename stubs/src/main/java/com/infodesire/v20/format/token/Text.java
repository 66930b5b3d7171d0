// Stand-in for the host framework's format token Text: a piece of text, or a whole line, with
// its font settings.
package com.infodesire.v20.format.token;

public class Text {

  private final String text;
  private boolean line;
  private boolean bold;
  private float fontSize;

  public Text( String text ) {
    this.text = text == null ? "" : text;
  }

  /** A text that ends its line. */
  public static Text line( String text ) {
    Text t = new Text( text );
    t.line = true;
    return t;
  }

  public String getText() {
    return text;
  }

  public boolean isLine() {
    return line;
  }

  public void setBold( boolean bold ) {
    this.bold = bold;
  }

  public boolean isBold() {
    return bold;
  }

  public void setFontSize( int size ) {
    this.fontSize = size;
  }

  public void setFontSize( float size ) {
    this.fontSize = size;
  }

  public void setSize( int size ) {
    this.fontSize = size;
  }

  /** The font size, 0 when the writer's default applies. */
  public float getFontSize() {
    return fontSize;
  }

  public String toString() {
    return text;
  }

}
