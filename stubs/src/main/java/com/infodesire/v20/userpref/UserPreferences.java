// Stand-in for the host framework's UserPreferences: the logged-in user's preferences, each name
// holding one or more values, kept for the session.
package com.infodesire.v20.userpref;

import com.infodesire.v20.document.Value;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserPreferences {

  private final Map<String, List<Value>> preferences = new LinkedHashMap<String, List<Value>>();

  public synchronized boolean has( String name ) {
    List<Value> values = preferences.get( name );
    return values != null && !values.isEmpty();
  }

  /** The first value of the name, or null. */
  public synchronized Value get( String name ) {
    return get( name, 0 );
  }

  /** The value at the index, or null. */
  public synchronized Value get( String name, int index ) {
    List<Value> values = preferences.get( name );
    return values == null || index < 0 || index >= values.size() ? null : values.get( index );
  }

  public synchronized int count( String name ) {
    List<Value> values = preferences.get( name );
    return values == null ? 0 : values.size();
  }

  /** Makes the value the only one of the name. */
  public synchronized void set( String name, Value value ) {
    List<Value> values = new ArrayList<Value>();
    values.add( value );
    preferences.put( name, values );
  }

  public synchronized void add( String name, Value value ) {
    List<Value> values = preferences.get( name );
    if( values == null ) {
      values = new ArrayList<Value>();
      preferences.put( name, values );
    }
    values.add( value );
  }

  public synchronized void remove( String name ) {
    preferences.remove( name );
  }

}
