// Stand-in for the host framework's Menu: the application's menu tree. The host reads its entries from
// its menu configuration; the stand-in has none, so the root has no children.
package com.infodesire.v20.gui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.infodesire.v20.util.Scroller;
import com.infodesire.v20.util.tree.TreeNode;

public class Menu {

  private final Root root = new Root();

  public MenuEntry getRoot() {
    return root;
  }

  /** The root entry: holds the entries added to it. */
  private static class Root implements MenuEntry {

    private final List<Object> children = new ArrayList<Object>();

    public void click() {
    }

    public boolean getBold() {
      return false;
    }

    public boolean getChildrenResolved() {
      return true;
    }

    public String getDisabledImage() {
      return null;
    }

    public boolean getEnabled() {
      return true;
    }

    public boolean getExpandable() {
      return true;
    }

    public boolean getExpanded() {
      return true;
    }

    public String getImage() {
      return null;
    }

    public MenuEntryRenderer getRenderer() {
      return null;
    }

    public Scroller getScroller() {
      return null;
    }

    public String getSecondaryImage() {
      return null;
    }

    public boolean getSelectable() {
      return false;
    }

    public boolean getSelected() {
      return false;
    }

    public boolean getVisible() {
      return true;
    }

    public boolean hasAction() {
      return false;
    }

    public void setExpanded( boolean expanded ) {
    }

    public void setSelected( boolean selected ) {
    }

    public void add( TreeNode child ) {
      children.add( child );
    }

    /** The child of that name, or null. */
    public TreeNode find( String name ) {
      for( Object child : children ) {
        if( child instanceof MenuEntry && name.equals( ( (MenuEntry) child ).getName() ) ) {
          return (TreeNode) child;
        }
      }
      return null;
    }

    public String getName() {
      return "";
    }

    public boolean isLeaf() {
      return children.isEmpty();
    }

    public Iterator iterator() {
      return children.iterator();
    }

    public int size() {
      return children.size();
    }
  }
}
