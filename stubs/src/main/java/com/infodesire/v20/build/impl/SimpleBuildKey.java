// Stand-in for the host framework's SimpleBuildKey: a build key given by parent and name; keys with
// the same path are equal.
package com.infodesire.v20.build.impl;

import com.infodesire.v20.build.BuildKey;

public class SimpleBuildKey implements BuildKey {

  private final BuildKey parent;
  private final String name;

  public SimpleBuildKey( BuildKey parent, String name ) {
    this.parent = parent;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public BuildKey getParent() {
    return parent;
  }

  public String toString() {
    return parent == null ? name : parent + "/" + name;
  }

  public boolean equals( Object other ) {
    return other instanceof BuildKey && toString().equals( other.toString() );
  }

  public int hashCode() {
    return toString().hashCode();
  }

}
