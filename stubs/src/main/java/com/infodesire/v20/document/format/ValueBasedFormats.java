// Stand-in for the host framework's ValueBasedFormats: the value-based formats of a field, in order;
// the first that a value meets applies to it.
package com.infodesire.v20.document.format;

import com.infodesire.v20.document.Value;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ValueBasedFormats implements Iterable<ValueBasedFormat>, java.io.Serializable {

  private final List<ValueBasedFormat> formats = new ArrayList<ValueBasedFormat>();

  public ValueBasedFormats() {
  }

  public void add( ValueBasedFormat format ) {
    formats.add( format );
  }

  public int size() {
    return formats.size();
  }

  public ValueBasedFormat get( int index ) {
    return formats.get( index );
  }

  public Iterator<ValueBasedFormat> iterator() {
    return formats.iterator();
  }

  /** The first format the value meets, or null. */
  public ValueBasedFormat evaluate( Value value ) {
    for( ValueBasedFormat f : formats ) {
      if( f.matches( value ) ) {
        return f;
      }
    }
    return null;
  }

}
