// Stand-in for the host framework's BackgroundAction: an action queued on the time server, with the
// document it was started for.
package com.infodesire.v20.application;

import com.infodesire.v20.document.Document;

public class BackgroundAction {

  private final Document document;
  private final Action action;

  public BackgroundAction( Document document, Action action ) {
    this.document = document;
    this.action = action;
  }

  public Document getDocument() {
    return document;
  }

  public Action getAction() {
    return action;
  }

  public void perform( Application application ) throws Exception {
    action.perform( application );
  }

}
