// Stand-in for the host framework's ObjectUtils: null-safe equality.
package com.infodesire.v20.util;

public class ObjectUtils {

  /** Equal by equals(); two nulls are equal when nullEqualsNull, a null and a value never. */
  public static boolean equal( Object a, Object b, boolean nullEqualsNull ) {
    if( a == null || b == null ) {
      return a == null && b == null && nullEqualsNull;
    }
    return a.equals( b );
  }

}
