// Stand-in for the host framework's AbstractConsolidateEntry: an overview entry holding its plugin,
// times, action, priority, state and what the user may do with it.
package com.infodesire.v20.intro.consolidate;

import com.infodesire.v20.application.Action;

import java.util.Date;

public abstract class AbstractConsolidateEntry implements ConsolidateEntry {

  private final ConsolidatePlugin plugin;
  private final Date time;
  private final Date endTime;
  private final boolean hasTime;
  private final Action action;
  private final EntryPriority priority;
  private final boolean closed;
  private final boolean closeAllowed;
  private final boolean reopenAllowed;
  private final boolean removeAllowed;
  private final boolean showAllowed;

  public AbstractConsolidateEntry( ConsolidatePlugin plugin, Date time, Date endTime, boolean hasTime, Action action,
    EntryPriority priority, boolean closed, boolean closeAllowed, boolean reopenAllowed, boolean removeAllowed,
    boolean showAllowed ) {
    this.plugin = plugin;
    this.time = time;
    this.endTime = endTime;
    this.hasTime = hasTime;
    this.action = action;
    this.priority = priority;
    this.closed = closed;
    this.closeAllowed = closeAllowed;
    this.reopenAllowed = reopenAllowed;
    this.removeAllowed = removeAllowed;
    this.showAllowed = showAllowed;
  }

  public ConsolidatePlugin getPlugin() {
    return plugin;
  }

  public Date getTime() {
    return time;
  }

  public Date getEndTime() {
    return endTime;
  }

  public boolean hasTime() {
    return hasTime;
  }

  public Action getAction() {
    return action;
  }

  public EntryPriority getPriority() {
    return priority;
  }

  public boolean isClosed() {
    return closed;
  }

  public boolean getCloseAllowed() {
    return closeAllowed;
  }

  public boolean getReopenAllowed() {
    return reopenAllowed;
  }

  public boolean getRemoveAllowed() {
    return removeAllowed;
  }

  public boolean getShowAllowed() {
    return showAllowed;
  }

  public abstract void close();

  public abstract void reopen();

  public abstract void remove();

}
