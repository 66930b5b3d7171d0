// Stand-in for the host framework's MenuEntry: an entry of the application's menu tree (a node with
// children, an image, state flags and an action run by click()).
package com.infodesire.v20.gui;

import java.util.Iterator;

import com.infodesire.v20.util.Scroller;
import com.infodesire.v20.util.tree.TreeNode;

public interface MenuEntry {

  void click();

  boolean getBold();

  boolean getChildrenResolved();

  String getDisabledImage();

  boolean getEnabled();

  boolean getExpandable();

  boolean getExpanded();

  String getImage();

  MenuEntryRenderer getRenderer();

  Scroller getScroller();

  String getSecondaryImage();

  boolean getSelectable();

  boolean getSelected();

  boolean getVisible();

  boolean hasAction();

  void setExpanded( boolean expanded );

  void setSelected( boolean selected );

  // the tree

  void add( TreeNode child );

  TreeNode find( String name );

  String getName();

  boolean isLeaf();

  Iterator iterator();

  int size();
}
