// Stand-in for the host framework's Message: a message of a queue: key, type, priority and content
// (named strings).
package com.infodesire.v20.message;

import java.util.Map;

public interface Message {

  /** Identifies what the message is about; messages with equal keys are about the same thing. */
  String getKey();

  String getType();

  int getPriority();

  /** The content: names to strings. */
  Map<String, String> getStrings();

}
