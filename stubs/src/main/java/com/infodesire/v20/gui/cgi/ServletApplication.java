// Stand-in for the host framework's ServletApplication: an application served to a browser. It is an
// Application with a servlet URL (files written under the application folder are offered through
// "<servlet URL>File?f=..."), the place of the last click and the history of opened views.
package com.infodesire.v20.gui.cgi;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.gui.GuiHistoryManager;
import com.infodesire.v20.gui.cgi.html.URLRewriter;
import com.infodesire.v20.locale.Translator;

public class ServletApplication extends Application implements URLRewriter, Translator {

  private String servletURL = "http://localhost/projectile/";
  private int buttonX;
  private int buttonY;
  private final GuiHistoryManager guiHistoryManager = new GuiHistoryManager( this );

  /** A session of the running server. */
  public ServletApplication() {
    super();
  }

  /** A session of the given server. */
  public ServletApplication( Server server ) {
    super( server );
  }

  /** The servlet's URL, ending with '/'. */
  public String getServletURL() {
    return servletURL;
  }

  public void setServletURL( String servletURL ) {
    this.servletURL = servletURL.endsWith( "/" ) ? servletURL : servletURL + "/";
  }

  /** The link as the client follows it; the stand-in has no session to add. */
  public String rewrite( String url ) {
    return url;
  }

  /** Where the user last clicked an image (pixels). */
  public int getButtonX() {
    return buttonX;
  }

  public int getButtonY() {
    return buttonY;
  }

  public void setButton( int x, int y ) {
    buttonX = x;
    buttonY = y;
  }

  public GuiHistoryManager getGuiHistoryManager() {
    return guiHistoryManager;
  }
}
