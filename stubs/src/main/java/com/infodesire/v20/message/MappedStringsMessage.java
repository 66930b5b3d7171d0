// Stand-in for the host framework's MappedStringsMessage: a message whose content is a map of strings.
package com.infodesire.v20.message;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class MappedStringsMessage implements Message {

  private final String key;
  private final String type;
  private final int priority;
  private final Map<String, String> strings = new LinkedHashMap<String, String>();

  /** A new message (with a key of its own) of the values, each stored as a string. */
  public MappedStringsMessage( Map values, String type, int priority ) {
    this( UUID.randomUUID().toString(), values, type, priority );
  }

  protected MappedStringsMessage( String key, Map values, String type, int priority ) {
    this.key = key;
    this.type = type;
    this.priority = priority;
    if ( values != null ) {
      for ( Object o : values.entrySet() ) {
        Map.Entry entry = (Map.Entry) o;
        if ( entry.getValue() != null )
          strings.put( String.valueOf( entry.getKey() ), String.valueOf( entry.getValue() ) );
      }
    }
  }

  /** The same message read as mapped strings. */
  public MappedStringsMessage( Message message ) {
    this( message.getKey(), message.getStrings(), message.getType(), message.getPriority() );
  }

  public String getKey() {
    return key;
  }

  public String getType() {
    return type;
  }

  public int getPriority() {
    return priority;
  }

  public Map<String, String> getStrings() {
    return Collections.unmodifiableMap( strings );
  }

  public String toString() {
    return type + " " + key + " " + strings;
  }

}
