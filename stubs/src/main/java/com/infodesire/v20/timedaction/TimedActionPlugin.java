// Stand-in for the host framework's timed action plug-in: performs the planned actions whose option
// names it, for documents of the types it handles.
package com.infodesire.v20.timedaction;

import com.infodesire.v20.application.Application;

public interface TimedActionPlugin {

  /** The option (name) the plug-in is registered under. */
  String getOption();

  /** Whether the plug-in offers its action for documents of that type. */
  boolean handles( String documentType );

  /** Performs the planned action; the mails go to the collected mails. */
  void perform( Application application, PlannedAction action, CollectedMails mails );

}
