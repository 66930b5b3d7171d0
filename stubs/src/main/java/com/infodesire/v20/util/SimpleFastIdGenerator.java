// Stand-in for the host framework's SimpleFastIdGenerator: unique id strings without a datastore
// (time in milliseconds, base 36, plus a running counter).
package com.infodesire.v20.util;

import java.util.concurrent.atomic.AtomicLong;

public class SimpleFastIdGenerator {

  private final String prefix = Long.toString( System.currentTimeMillis(), 36 );
  private final AtomicLong counter = new AtomicLong();

  public String newId() {
    return prefix + "-" + Long.toString( counter.incrementAndGet(), 36 );
  }

}
