// Stand-in for the host framework's ValueBasedFormat: a visual format (colours) for values that meet
// a comparison with a reference value.
package com.infodesire.v20.document.format;

import com.infodesire.v20.document.ComparatorEnum;
import com.infodesire.v20.document.Value;

import java.awt.Color;

public interface ValueBasedFormat {

  String getValue();

  void setValue( String value );

  ComparatorEnum getComparator();

  void setComparator( ComparatorEnum comparator );

  Color getBackgroundColor();

  void setBackgroundColor( Color color );

  Color getForegroundColor();

  void setForegroundColor( Color color );

  /** Whether the value meets this format's comparison. */
  boolean matches( Value value );

}
