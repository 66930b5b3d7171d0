// Stand-in for the host framework's LegacyMenuEntryBuildNode: a build node over a menu entry of the
// classic menu, with an icon.
package com.infodesire.v20.build.impl;

import com.infodesire.v20.build.BuildKey;
import com.infodesire.v20.gui.MenuEntry;

public class LegacyMenuEntryBuildNode extends AbstractBuildNode {

  private final MenuEntry menuEntry;
  private final String icon;

  public LegacyMenuEntryBuildNode( BuildKey key, MenuEntry menuEntry, String icon ) {
    super( key );
    this.menuEntry = menuEntry;
    this.icon = icon;
  }

  public MenuEntry getMenuEntry() {
    return menuEntry;
  }

  public String getIcon() {
    return icon;
  }

}
