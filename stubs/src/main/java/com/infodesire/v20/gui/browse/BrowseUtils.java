// Stand-in for the host framework's BrowseUtils: finds the browse view of a menu area among the open views.
package com.infodesire.v20.gui.browse;

import com.infodesire.v20.area.impl.AreaBrowseView;
import com.infodesire.v20.build.BuildKey;
import com.infodesire.v20.gui.cgi.ServletApplication;

public class BrowseUtils {

  /** The open browse view of the area, or null (the stand-in opens no area browse views). */
  public static AreaBrowseView findAreaBrowseView( ServletApplication application, BuildKey areaKey ) {
    return null;
  }
}
