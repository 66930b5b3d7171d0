// Stand-in for the host framework's ConsolidateEntry: one entry of the consolidated overview.
package com.infodesire.v20.intro.consolidate;

import com.infodesire.v20.application.Action;

import java.util.Date;

public interface ConsolidateEntry {

  ConsolidatePlugin getPlugin();

  Date getTime();

  Date getEndTime();

  boolean hasTime();

  Action getAction();

  EntryPriority getPriority();

  boolean isClosed();

  void close();

  void reopen();

  void remove();

}
