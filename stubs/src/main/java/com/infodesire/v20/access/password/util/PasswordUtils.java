// Stand-in for the host framework's PasswordUtils: tells the user why a new password was refused.
package com.infodesire.v20.access.password.util;

import com.infodesire.v20.access.password.PasswordConfig;
import com.infodesire.v20.access.password.PasswordQuality;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.log.MemoryLog;
import com.infodesire.v20.log.base.SimpleMemoryLog;

import java.util.List;

public class PasswordUtils {

  /** A log with an error per problem and the password rules of the configuration. */
  public static MemoryLog createLog( List<PasswordQuality> problems, PasswordConfig config, Application application ) {
    SimpleMemoryLog log = new SimpleMemoryLog( application );
    for( PasswordQuality problem : problems ) {
      log.log( new LocalizedString( "Password", problem.getName() ) );
    }
    log.log( new LocalizedString( "Password", "The password must have at least $0 characters", Integer.valueOf( config.getMinimumLength() ) ) );
    return log;
  }

}
