// Stand-in for the host framework's NavigatorMenuModule: the navigator menu module; holds its plug-in.
package com.infodesire.v20.document.util;

public class NavigatorMenuModule {

  private NavigatorMenuPlugin plugin = new NavigatorMenuPlugin();

  public NavigatorMenuModule() {
  }

  public NavigatorMenuPlugin getNavigatorMenuPlugin() {
    return plugin;
  }

}
