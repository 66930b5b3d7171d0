// Stand-in for the host framework's FileServlet: serves files of the application folder to the browser.
package com.infodesire.v20.gui.cgi;

public class FileServlet {

  /** The link under which a file written to the user's chart folder is downloaded. */
  public static String getChartDownloadPath( ServletApplication application, String fileName ) {
    return application.rewrite( application.getServletURL() + "File?f=$charts/" + fileName );
  }
}
