// Stand-in for the host framework's log.Log: takes messages of a level.
package com.infodesire.v20.log;

import com.infodesire.v20.common.constants.LogLevel;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.log.base.SimpleLogMessage;

public interface Log {

  LogLevel INFO = LogLevel.INFO;
  LogLevel WARNING = LogLevel.WARNING;
  LogLevel ERROR = LogLevel.ERROR;

  void log( LogLevel level, LocalizedString message );

  void log( SimpleLogMessage message );

}
