// Stand-in for the host framework's AbstractBuildNode: a node of the build tree (menus, areas,
// actions) with its ordered child nodes.
package com.infodesire.v20.build.impl;

import com.infodesire.v20.build.BuildKey;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractBuildNode {

  private final BuildKey key;
  private final List<AbstractBuildNode> children = new ArrayList<AbstractBuildNode>();

  public AbstractBuildNode( BuildKey key ) {
    this.key = key;
  }

  public BuildKey getKey() {
    return key;
  }

  public String getName() {
    return key == null ? null : key.getName();
  }

  public synchronized void add( AbstractBuildNode node ) {
    children.add( node );
  }

  public synchronized void add( AbstractBuildNode node, int index ) {
    children.add( Math.min( Math.max( index, 0 ), children.size() ), node );
  }

  /** Adds the node after the child of that name, or at the end if there is none. */
  public synchronized void addAfter( AbstractBuildNode node, String name ) {
    for( int i = 0; i < children.size(); i++ ) {
      if( name != null && name.equals( children.get( i ).getName() ) ) {
        children.add( i + 1, node );
        return;
      }
    }
    children.add( node );
  }

  /** The child of that name, or null. */
  public synchronized AbstractBuildNode getChild( String name ) {
    for( AbstractBuildNode child : children ) {
      if( name != null && name.equals( child.getName() ) ) {
        return child;
      }
    }
    return null;
  }

  public synchronized List<AbstractBuildNode> getChildren() {
    return new ArrayList<AbstractBuildNode>( children );
  }

  public String toString() {
    return String.valueOf( key );
  }

}
