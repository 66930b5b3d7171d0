// Stand-in for the host framework's NavigatorMenuPlugin: shows a collection in the navigator (host UI);
// the stand-in keeps what it was last given and shows it as a message ("<caption>: <collection>").
package com.infodesire.v20.document.util;

import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.View;

public class NavigatorMenuPlugin {

  private String caption;
  private ValueList collection;

  public NavigatorMenuPlugin() {
  }

  public void showCollection( View view, String caption, Object pastable, ValueList collection ) {
    this.caption = caption;
    this.collection = collection;
    view.getApplication().show( caption + ": " + collection );
  }

  public String getCaption() {
    return caption;
  }

  public ValueList getCollection() {
    return collection;
  }

}
