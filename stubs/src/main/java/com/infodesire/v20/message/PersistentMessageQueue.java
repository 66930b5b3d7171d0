// Stand-in for the host framework's PersistentMessageQueue: written from the callers in both parts.
package com.infodesire.v20.message;

public class PersistentMessageQueue {

}
