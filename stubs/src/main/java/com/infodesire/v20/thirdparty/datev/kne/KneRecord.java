// Stand-in for a record of a DATEV KNE data file (header, version or booking): named values.
package com.infodesire.v20.thirdparty.datev.kne;

import com.infodesire.v20.document.DataItem;
import com.infodesire.v20.document.Value;

import java.util.LinkedHashMap;
import java.util.Map;

public class KneRecord implements DataItem {

  private final String type;
  private final Map<String, Value> values = new LinkedHashMap<String, Value>();

  public KneRecord( String type ) {
    this.type = type;
  }

  public String getType() {
    return type;
  }

  public Value get( String name ) {
    return values.get( name );
  }

  public boolean has( String name ) {
    return values.containsKey( name );
  }

  public void set( String name, Value value ) {
    values.put( name, value );
  }

  public String toString() {
    return type + values;
  }

}
