// Stand-in for the host framework's ValueComparator: orders values (and documents by key).
package com.infodesire.v20.document;

import com.infodesire.v20.application.Application;

import java.util.Comparator;

public class ValueComparator extends Sorting {

  public ValueComparator( Application application ) {
    super( application );
  }

  public Comparator<Value> valueComparator() {
    return new Comparator<Value>() {
      public int compare( Value a, Value b ) {
        return compareValues( a, b );
      }
    };
  }

}
