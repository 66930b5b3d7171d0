// Stand-in for the host framework's CollectionUtils: written from the callers in both parts.
package com.infodesire.v20.util;

import java.util.Collection;
import java.util.Iterator;

public class CollectionUtils {

  /**
   * Sums the numbers of a collection; null elements count as 0.
   */
  public static double sumDouble( Collection values ) {
    double sum = 0;
    for( Iterator i = values.iterator(); i.hasNext(); ) {
      Object o = i.next();
      if( o != null ) {
        sum += ( (Number) o ).doubleValue();
      }
    }
    return sum;
  }

}
