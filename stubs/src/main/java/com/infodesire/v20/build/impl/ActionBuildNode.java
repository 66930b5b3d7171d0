// Stand-in for the host framework's ActionBuildNode: a build node that performs an action.
package com.infodesire.v20.build.impl;

import com.infodesire.v20.action.Action;
import com.infodesire.v20.build.BuildKey;

public class ActionBuildNode extends AbstractBuildNode {

  private final Action action;

  public ActionBuildNode( BuildKey key, Action action ) {
    super( key );
    this.action = action;
  }

  public Action getAction() {
    return action;
  }

}
