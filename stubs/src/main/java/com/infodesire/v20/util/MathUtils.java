// Stand-in for the host framework's MathUtils: comparisons with a tolerance.
package com.infodesire.v20.util;

public class MathUtils {

  /** |a - b| <= epsilon */
  public static boolean equal( double a, double b, double epsilon ) {
    return Math.abs( a - b ) <= epsilon;
  }

  /** As equal(double,double,double); with nullIsZero a null counts as 0, else only two nulls are equal. */
  public static boolean equal( Double a, Double b, boolean nullIsZero, double epsilon ) {
    if( nullIsZero ) {
      return equal( a == null ? 0.0 : a, b == null ? 0.0 : b, epsilon );
    }
    if( a == null || b == null ) {
      return a == null && b == null;
    }
    return equal( a.doubleValue(), b.doubleValue(), epsilon );
  }

  /** a > b + epsilon */
  public static boolean greater( double a, double b, double epsilon ) {
    return a > b + epsilon;
  }

}
