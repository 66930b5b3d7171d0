// Stand-in for the host framework's MessageQueue: messages kept in the order they were sent until
// they are removed.
package com.infodesire.v20.message;

import java.util.Iterator;

public interface MessageQueue {

  void send( Message message );

  /** The messages in the order they were sent. */
  Iterator iterator();

  /** Removes the message (every message of the queue with its key). */
  void remove( Message message );

}
