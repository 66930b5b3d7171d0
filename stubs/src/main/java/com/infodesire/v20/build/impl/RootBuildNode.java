// Stand-in for the host framework's RootBuildNode: the root of a session's build tree.
package com.infodesire.v20.build.impl;

public class RootBuildNode extends AbstractBuildNode {

  public RootBuildNode() {
    super( null );
  }

}
