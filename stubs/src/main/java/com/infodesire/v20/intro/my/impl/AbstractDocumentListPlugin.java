// Stand-in for the host framework's AbstractDocumentListPlugin: an intro plugin that shows a list
// of documents under a caption.
package com.infodesire.v20.intro.my.impl;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.ValueList;

public abstract class AbstractDocumentListPlugin {

  protected Application application;
  protected String caption;

  public AbstractDocumentListPlugin( Application application, String caption ) {
    this.application = application;
    this.caption = caption;
  }

  public String getCaption() {
    return caption;
  }

  /** The links of the documents the start page lists (the host shows them). */
  public ValueList getList() {
    return getListData();
  }

  /** The links of the documents to list. */
  protected abstract ValueList getListData();

  protected abstract void reloadListData();

}
