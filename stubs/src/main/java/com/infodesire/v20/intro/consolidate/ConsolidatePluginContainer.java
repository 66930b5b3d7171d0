// Stand-in for the host framework's ConsolidatePluginContainer: the plugins of a session's
// consolidated overview.
package com.infodesire.v20.intro.consolidate;

import java.util.ArrayList;
import java.util.List;

public class ConsolidatePluginContainer {

  private final List<ConsolidatePlugin> plugins = new ArrayList<ConsolidatePlugin>();

  public synchronized void registerPlugin( ConsolidatePlugin plugin ) {
    if( plugin != null && !plugins.contains( plugin ) ) {
      plugins.add( plugin );
    }
  }

  public synchronized List<ConsolidatePlugin> getPlugins() {
    return new ArrayList<ConsolidatePlugin>( plugins );
  }

}
