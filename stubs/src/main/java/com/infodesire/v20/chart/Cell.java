// Stand-in for the host framework's spreadsheet Cell: a text or number with display properties
// (ALIGN, BGCOLOR, PRECISION, COLSPAN, BORDER, ...), as the chart code fills them.
package com.infodesire.v20.chart;

import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueFormat;

import java.util.LinkedHashMap;
import java.util.Map;

public class Cell {

  /** A shared empty cell; it is never changed by the stand-in. */
  public static final Cell EMPTY_CELL = new Cell( "" );

  private String text;
  private double number;
  private boolean numeric;
  private final Map<String, String> properties = new LinkedHashMap<String, String>();
  private ValueFormat format;

  public Cell() {
    this( "" );
  }

  public Cell( String text ) {
    setValue( text );
  }

  public Cell( double number ) {
    setValue( number );
  }

  /** A number for a numeric value, else the value's text. */
  public Cell( Value value ) {
    if( value != null && !value.isNull() && ( value.getType() == Value.INTEGER || value.getType() == Value.DOUBLE ) )
      setValue( value.doubleValue() );
    else setValue( value == null ? "" : value.toString() );
  }

  /** A date, shown as date text. */
  public Cell( com.infodesire.v20.util.DateTime date ) {
    setValue( date == null ? "" : date.getDateString() );
  }

  public Cell( Cell other ) {
    this.text = other.text;
    this.number = other.number;
    this.numeric = other.numeric;
    this.properties.putAll( other.properties );
    this.format = other.format;
  }

  public void setValue( String text ) {
    this.text = text == null ? "" : text;
    this.numeric = false;
    this.number = 0;
  }

  public void setValue( double number ) {
    this.number = number;
    this.numeric = true;
    this.text = null;
  }

  /** The format the cell's value is shown with. */
  public void setFormat( ValueFormat format ) {
    this.format = format;
  }

  public ValueFormat getFormat() {
    return format;
  }

  public boolean isNumber() {
    return numeric;
  }

  /** The number of a numeric cell, or the text read as a number (0 if it is none). */
  public double getNumber() {
    if( numeric ) return number;
    try {
      return Double.parseDouble( text.trim().replace( ',', '.' ) );
    }
    catch( NumberFormatException ex ) {
      return 0;
    }
  }

  /**
   * The text of the cell: through its format if it has one, else a number with its PRECISION
   * property (default 2).
   */
  public String getString() {
    if( format != null ) {
      String s = format.format( numeric ? new Value( number ) : new Value( text ) );
      if( s != null ) return s;
    }
    if( !numeric ) return text;
    String precision = getProperty( "PRECISION" );
    int p = 2;
    if( precision != null ) {
      try {
        p = Integer.parseInt( precision.trim() );
      }
      catch( NumberFormatException ex ) {
        // keep the default
      }
    }
    if( p < 0 ) p = 0;
    return String.format( java.util.Locale.ROOT, "%." + p + "f", number );
  }

  public void setProperty( String name, String value ) {
    if( value == null ) properties.remove( name.toUpperCase() );
    else properties.put( name.toUpperCase(), value );
  }

  public String getProperty( String name ) {
    return properties.get( name.toUpperCase() );
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  public void setRowSpan( int rows ) {
    setProperty( "ROWSPAN", String.valueOf( rows ) );
  }

  public void setColSpan( int columns ) {
    setProperty( "COLSPAN", String.valueOf( columns ) );
  }

  /** Fills in the properties a cell has by default: numbers are aligned right. */
  public void computeProperties() {
    if( numeric && getProperty( "ALIGN" ) == null ) setProperty( "ALIGN", "RIGHT" );
  }

  public String toString() {
    return getString();
  }

}
