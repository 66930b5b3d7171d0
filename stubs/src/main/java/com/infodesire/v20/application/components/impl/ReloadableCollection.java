// Stand-in for the host framework's ReloadableCollection: a value list a component keeps filled
// under a name in a collection manager.
package com.infodesire.v20.application.components.impl;

import com.infodesire.v20.application.components.Reloadable;
import com.infodesire.v20.document.base.ValueListImpl;

public class ReloadableCollection extends ValueListImpl implements Reloadable {

  private final String name;

  public ReloadableCollection( String name ) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** Nothing to read again unless a subclass fills the list from somewhere. */
  public void reload() {
  }

}
