// Stand-in for the host framework's format token SimpleCell: one table cell holding a text or a
// number, with its display settings.
package com.infodesire.v20.format.token;

import java.awt.Color;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SimpleCell {

  /** Values of setAlign. */
  public static final byte LEFT = 1;
  public static final byte CENTER = 2;
  public static final byte RIGHT = 3;

  private final String text;
  private final Double number;
  private NumberFormat numberFormat;
  private int border;
  private boolean bold;
  private float fontSize;
  private byte align;
  private Color foregroundColor;
  private int colSpan = 1;

  public SimpleCell( String text ) {
    this.text = text == null ? "" : text;
    this.number = null;
  }

  public SimpleCell( double number ) {
    this.text = null;
    this.number = number;
  }

  public SimpleCell( long number ) {
    this( (double) number );
  }

  /** A truth value, shown as true or false. */
  public SimpleCell( boolean value ) {
    this( String.valueOf( value ) );
  }

  /** A point in time, shown as yyyy-MM-dd HH:mm:ss. */
  public SimpleCell( Date date ) {
    this( date == null ? "" : new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( date ) );
  }

  public boolean isNumber() {
    return number != null;
  }

  public Double getNumber() {
    return number;
  }

  /** The text of the cell; a number goes through its number format, if one is set. */
  public String getText() {
    if( number == null ) return text;
    if( numberFormat != null ) return numberFormat.format( number.doubleValue() );
    double d = number.doubleValue();
    if( d == Math.rint( d ) && Math.abs( d ) < 1e15 ) return String.valueOf( (long) d );
    return String.valueOf( d );
  }

  public void setNumberFormat( NumberFormat numberFormat ) {
    this.numberFormat = numberFormat;
  }

  public void setBorder( int border ) {
    this.border = border;
  }

  public int getBorder() {
    return border;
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

  public float getFontSize() {
    return fontSize;
  }

  public void setAlign( byte align ) {
    this.align = align;
  }

  /** LEFT, CENTER or RIGHT; 0 when not set (numbers then go right). */
  public byte getAlign() {
    return align;
  }

  public void setForegroundColor( Color color ) {
    this.foregroundColor = color;
  }

  public Color getForegroundColor() {
    return foregroundColor;
  }

  public void setColSpan( int colSpan ) {
    this.colSpan = Math.max( 1, colSpan );
  }

  public int getColSpan() {
    return colSpan;
  }

  public String toString() {
    return getText();
  }

}
