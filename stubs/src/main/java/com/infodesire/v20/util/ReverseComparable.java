// Stand-in for the host framework's ReverseComparable: a comparable in reverse order.
package com.infodesire.v20.util;

@SuppressWarnings( "rawtypes" )
public class ReverseComparable extends WrappedComparable {

  public ReverseComparable( Comparable value ) {
    super( value, true );
  }

}
