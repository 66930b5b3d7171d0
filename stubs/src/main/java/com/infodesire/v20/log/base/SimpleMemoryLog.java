// Stand-in for the host framework's SimpleMemoryLog: a MemoryLog kept in a list. The application
// or local time it is made for is not needed here.
package com.infodesire.v20.log.base;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.LocalTime;
import com.infodesire.v20.gui.cgi.ServletApplication;

public class SimpleMemoryLog extends com.infodesire.v20.util.Log {

  public SimpleMemoryLog() {
  }

  public SimpleMemoryLog( Application application ) {
  }

  public SimpleMemoryLog( LocalTime localTime ) {
  }

  public SimpleMemoryLog( ServletApplication application ) {
  }

}
