// Stand-in for the host framework's TimePeriodUtils: helpers over TimePeriods.
package com.infodesire.v20.util;

public class TimePeriodUtils {

  /** A new set with the periods of the given one that have a length. */
  public static TimePeriods noNullLengthPeriods( TimePeriods periods ) {
    TimePeriods result = new TimePeriods();
    for( TimePeriod p : periods ) {
      if( p.getMsecs() != 0 ) {
        result.add( p );
      }
    }
    return result;
  }

}
