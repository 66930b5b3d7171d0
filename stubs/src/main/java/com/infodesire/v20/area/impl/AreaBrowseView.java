// Stand-in for the host framework's AreaBrowseView: the view of an area that lists a collection of
// documents.
package com.infodesire.v20.area.impl;

import com.infodesire.v20.document.ValueList;

public class AreaBrowseView {

  private ValueList collection;

  public ValueList getCollection() {
    return collection;
  }

  public void setCollection( ValueList collection ) {
    this.collection = collection;
  }

}
