// Stand-in for the host framework's CompoundComparable: comparable part by part.
package com.infodesire.v20.util;

@SuppressWarnings( "rawtypes" )
public interface CompoundComparable extends Comparable {

  Comparable getComparable( int index );

  int size();

}
