// Stand-in for the host framework's SimpleActionTag: a clickable image on a page; clicking it sends its
// action to the listener.
package com.infodesire.v20.gui.cgi.impl;

import java.awt.event.ActionEvent;

import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.gui.cgi.ServletApplication;

public class SimpleActionTag {

  private final ServletApplication application;
  private final String image;
  private final String action;
  private final ExtendedActionListener listener;

  public SimpleActionTag( ServletApplication application, String image, String action,
      ExtendedActionListener listener ) {
    this.application = application;
    this.image = image;
    this.action = action;
    this.listener = listener;
  }

  public String getImage() {
    return image;
  }

  public String getAction() {
    return action;
  }

  public ExtendedActionListener getListener() {
    return listener;
  }

  public String toString() {
    return "<a href=\"" + application.rewrite( "?action=" + action ) + "\"><img src=\"" + image + "\"></a>";
  }
}
