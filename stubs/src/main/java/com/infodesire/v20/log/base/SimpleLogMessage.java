// Stand-in for the host framework's SimpleLogMessage: a level and a localized text.
package com.infodesire.v20.log.base;

import com.infodesire.v20.common.constants.LogLevel;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.locale.Translator;

public class SimpleLogMessage {

  private final LogLevel level;
  private final LocalizedString message;

  public SimpleLogMessage( LogLevel level, LocalizedString message ) {
    this.level = level;
    this.message = message;
  }

  public LogLevel getLevel() {
    return level;
  }

  public LocalizedString getMessage() {
    return message;
  }

  public String toString( Translator translator ) {
    return level + ": " + ( message == null ? "" : message.toString( translator ) );
  }

  public String toString() {
    return toString( null );
  }

}
