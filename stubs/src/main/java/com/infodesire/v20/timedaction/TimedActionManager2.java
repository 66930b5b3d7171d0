// Stand-in for the host framework's TimedActionManager2: the server's timed action manager (see
// TimedActionManager and TimeServer).
package com.infodesire.v20.timedaction;

import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimedActionManager;

public class TimedActionManager2 extends TimedActionManager {

  public TimedActionManager2( Server server ) {
    super( server );
  }

}
