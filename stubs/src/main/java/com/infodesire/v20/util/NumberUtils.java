// Stand-in for the host framework's NumberUtils: number texts.
package com.infodesire.v20.util;

public class NumberUtils {

  /** The plain decimal digits, without grouping. */
  public static String formatInt( int value ) {
    return Integer.toString( value );
  }

}
