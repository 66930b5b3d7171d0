// Stand-in for the host framework's AreaSubNode: a node inside an area.
package com.infodesire.v20.area.impl;

import com.infodesire.v20.access.acl.AccessControlKey;
import com.infodesire.v20.build.BuildKey;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.locale.LocalizedString;

public class AreaSubNode extends AreaNode {

  private final AreaNode parent;

  public AreaSubNode( AreaNode parent, BuildKey key, String icon, LocalizedString caption, AccessControlKey accessControlKey ) {
    super( key, icon, caption, accessControlKey );
    this.parent = parent;
  }

  public AreaNode getParent() {
    return parent;
  }

  /** Called before the node's action runs. */
  protected void beforeAction() {
  }

  /** The view asking for the node's parameters before its action runs (the host shows it when the node is opened), or null. */
  public View getParamView() {
    return null;
  }

}
