// Stand-in for the host framework's BuildKey: the name of a node in the tree the session's menus
// and areas are built from, with its parent's key.
package com.infodesire.v20.build;

public interface BuildKey {

  String getName();

  BuildKey getParent();

}
