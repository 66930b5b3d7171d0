// Stand-in for the host framework's MessageQueue: written from the callers in both parts.
package com.infodesire.v20.message;

public interface MessageQueue {

}
