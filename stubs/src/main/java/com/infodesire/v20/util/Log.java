// Stand-in for the host framework's util.Log: a list of messages with byte levels (INFO 0,
// WARNING 1, ERROR 2); also a MemoryLog, so both kinds of log show the same way.
package com.infodesire.v20.util;

import java.util.ArrayList;
import java.util.List;

import com.infodesire.v20.common.constants.LogLevel;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.locale.Translator;
import com.infodesire.v20.log.MemoryLog;
import com.infodesire.v20.log.base.SimpleLogMessage;

public class Log implements MemoryLog {

  public static final byte INFO = 0;
  public static final byte WARNING = 1;
  public static final byte ERROR = 2;

  private final List<SimpleLogMessage> messages = new ArrayList<SimpleLogMessage>();

  public void log( byte level, LocalizedString message ) {
    log( LogLevel.forCode( level ), message );
  }

  /** A message with the icons a log view shows beside it; the log keeps the message. */
  public void log( byte level, LocalizedString message, String[] icons ) {
    log( level, message );
  }

  /** A message without level counts as an error. */
  public void log( LocalizedString message ) {
    log( LogLevel.ERROR, message );
  }

  public void log( LogLevel level, LocalizedString message ) {
    log( new SimpleLogMessage( level, message ) );
  }

  public void log( SimpleLogMessage message ) {
    messages.add( message );
  }

  public void logAll( MemoryLog other ) {
    if( other != null && other != this ) {
      messages.addAll( other.getMessages() );
    }
  }

  /** The messages of the given level, as a new log. */
  public Log getAll( byte level ) {
    Log result = new Log();
    for( SimpleLogMessage m : messages ) {
      if( m.getLevel().getCode() == level ) {
        result.log( m );
      }
    }
    return result;
  }

  public List<SimpleLogMessage> getMessages() {
    return new ArrayList<SimpleLogMessage>( messages );
  }

  public int size() {
    return messages.size();
  }

  public boolean hasErrors() {
    for( SimpleLogMessage m : messages ) {
      if( m.getLevel() == LogLevel.ERROR ) {
        return true;
      }
    }
    return false;
  }

  public void clear() {
    messages.clear();
  }

  public String toString( Translator translator ) {
    StringBuilder sb = new StringBuilder();
    for( SimpleLogMessage m : messages ) {
      sb.append( m.toString( translator ) ).append( '\n' );
    }
    return sb.toString();
  }

  public String toString() {
    return toString( null );
  }

}
