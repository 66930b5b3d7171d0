// Stand-in for the host framework's NavigatorMenuPlugin: shows a collection in the navigator (host UI);
// the stand-in shows it as a message ("<caption>: <collection>").
package com.infodesire.v20.document.util;

import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.View;

public class NavigatorMenuPlugin {

  public NavigatorMenuPlugin() {
  }

  public void showCollection( View view, String caption, Object pastable, ValueList collection ) {
    view.getApplication().show( caption + ": " + collection );
  }

}
