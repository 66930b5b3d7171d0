// Stand-in for the host framework's intro PluginRegistry: the intro plugin classes of a session, in
// order (the consolidated overview first).
package com.infodesire.v20.intro.my;

import com.infodesire.v20.intro.consolidate.ConsolidateViewIntroPlugin;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {

  private final List<Class> plugins = new ArrayList<Class>();

  public PluginRegistry() {
    plugins.add( ConsolidateViewIntroPlugin.class );
  }

  public synchronized void add( Class plugin ) {
    if( !plugins.contains( plugin ) ) {
      plugins.add( plugin );
    }
  }

  public synchronized void remove( Class plugin ) {
    plugins.remove( plugin );
  }

  public synchronized List<Class> getPlugins() {
    return new ArrayList<Class>( plugins );
  }

}
