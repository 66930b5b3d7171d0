// Stand-in for the host framework's ApplicationBuilding: a session's build tree (menus and areas).
package com.infodesire.v20.build;

import com.infodesire.v20.build.impl.RootBuildNode;

public class ApplicationBuilding {

  private final RootBuildNode root = new RootBuildNode();

  public RootBuildNode getRoot() {
    return root;
  }

}
