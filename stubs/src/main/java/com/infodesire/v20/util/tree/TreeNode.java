// Stand-in for the host framework's TreeNode: a named node of a tree (menus).
package com.infodesire.v20.util.tree;

public interface TreeNode {

  String getName();

  void add( TreeNode child );

  /** The child of that name, or null. */
  TreeNode find( String name );

}
