// Stand-in for the host framework's LogLevel: the weight of a log message (INFO 0, WARNING 1,
// ERROR 2, the byte codes of util.Log).
package com.infodesire.v20.common.constants;

import java.io.Serializable;

public final class LogLevel implements Comparable<LogLevel>, Serializable {

  private static final long serialVersionUID = 1L;

  public static final LogLevel INFO = new LogLevel( "INFO", (byte) 0 );
  public static final LogLevel WARNING = new LogLevel( "WARNING", (byte) 1 );
  public static final LogLevel ERROR = new LogLevel( "ERROR", (byte) 2 );

  private static final LogLevel[] ALL = { INFO, WARNING, ERROR };

  private final String name;
  private final byte code;

  private LogLevel( String name, byte code ) {
    this.name = name;
    this.code = code;
  }

  public String getName() {
    return name;
  }

  public byte getCode() {
    return code;
  }

  /** The level of a byte code; codes above ERROR count as ERROR, below 0 as INFO. */
  public static LogLevel forCode( byte code ) {
    return ALL[ Math.max( 0, Math.min( 2, code ) ) ];
  }

  public static LogLevel forName( String name ) throws ClassNotFoundException {
    for( LogLevel l : ALL ) {
      if( l.name.equalsIgnoreCase( name ) ) {
        return l;
      }
    }
    throw new ClassNotFoundException( "No LogLevel named " + name );
  }

  public int compareTo( LogLevel other ) {
    return code - other.code;
  }

  private Object readResolve() {
    return forCode( code );
  }

  public String toString() {
    return name;
  }

}
