// Stand-in for the host framework's format token Document: page settings of a formatted output
// (landscape, font, font size).
package com.infodesire.v20.format.token;

public class Document {

  private boolean landscape;
  private byte font;
  private float fontSize = 10;

  public void setLandscape( boolean landscape ) {
    this.landscape = landscape;
  }

  public boolean isLandscape() {
    return landscape;
  }

  public void setFont( byte font ) {
    this.font = font;
  }

  public byte getFont() {
    return font;
  }

  public void setFontSize( int size ) {
    this.fontSize = size;
  }

  public void setFontSize( float size ) {
    this.fontSize = size;
  }

  public float getFontSize() {
    return fontSize;
  }

}
