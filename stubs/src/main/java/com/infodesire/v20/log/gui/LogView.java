// Stand-in for the host framework's LogView: the log shown below a view; it holds the log it was given.
package com.infodesire.v20.log.gui;

import com.infodesire.v20.log.MemoryLog;

public class LogView {

  private final Object log;

  public LogView( Object log ) {
    this.log = log;
  }

  /** The log shown, if it is a MemoryLog; else null. */
  public MemoryLog getLog() {
    return log instanceof MemoryLog ? (MemoryLog) log : null;
  }

  public Object getShownLog() {
    return log;
  }

  public String toString() {
    return String.valueOf( log );
  }
}
