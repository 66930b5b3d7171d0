// Stand-in for the host framework's ValueBasedFormatImpl: the value-based format class.
package com.infodesire.v20.document.format;

import com.infodesire.v20.document.ComparatorEnum;
import com.infodesire.v20.document.Value;

import java.awt.Color;

public class ValueBasedFormatImpl implements ValueBasedFormat, java.io.Serializable {

  private String value;
  private ComparatorEnum comparator = ComparatorEnum.EQUAL;
  private Color backgroundColor;
  private Color foregroundColor;

  public ValueBasedFormatImpl() {
  }

  public String getValue() {
    return value;
  }

  public void setValue( String value ) {
    this.value = value;
  }

  public ComparatorEnum getComparator() {
    return comparator;
  }

  public void setComparator( ComparatorEnum comparator ) {
    this.comparator = comparator;
  }

  public Color getBackgroundColor() {
    return backgroundColor;
  }

  public void setBackgroundColor( Color color ) {
    this.backgroundColor = color;
  }

  public Color getForegroundColor() {
    return foregroundColor;
  }

  public void setForegroundColor( Color color ) {
    this.foregroundColor = color;
  }

  public boolean matches( Value v ) {
    if( v == null || comparator == null ) {
      return false;
    }
    Value reference = new Value( value, v.getType() );
    return comparator.compare( v, reference );
  }

}
