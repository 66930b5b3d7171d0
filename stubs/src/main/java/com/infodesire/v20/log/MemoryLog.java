// Stand-in for the host framework's MemoryLog: a log that keeps its messages.
package com.infodesire.v20.log;

import java.util.List;

import com.infodesire.v20.locale.Translator;
import com.infodesire.v20.log.base.SimpleLogMessage;

public interface MemoryLog extends Log {

  int size();

  /** True if a message of level ERROR was logged. */
  boolean hasErrors();

  /** Takes over all messages of the other log. */
  void logAll( MemoryLog other );

  /** The messages in the order logged. */
  List<SimpleLogMessage> getMessages();

  /** One line per message, "LEVEL: text". */
  String toString( Translator translator );

}
