// Stand-in for the host framework's FileServlet: serves files of the application folder to the browser.
package com.infodesire.v20.gui.cgi;

import com.infodesire.v20.access.User;
import com.infodesire.v20.util.StringUtils;

public class FileServlet {

  /**
   * The link under which a file of the user's chart folder (charts/<user name> of the application
   * folder, blanks made '_') is downloaded.
   */
  public static String getChartDownloadPath( ServletApplication application, String fileName ) {
    User user = application.getUser();
    String folder = user == null || user.getName() == null ? ""
        : StringUtils.purifyFileName( user.getName().replace( ' ', '_' ) ) + "/";
    return application.rewrite( application.getServletURL() + "File?f=$charts/" + folder + fileName );
  }
}
