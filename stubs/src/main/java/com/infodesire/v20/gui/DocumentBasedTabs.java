// Stand-in for the host framework's DocumentBasedTabs: the tabs of a view (see Tabs), made for that view.
package com.infodesire.v20.gui;

import com.infodesire.v20.document.Document;

public class DocumentBasedTabs extends Tabs {

  public DocumentBasedTabs( Document document, AllTab allTab, View view ) {
    super( document, allTab );
    if( view != null ) {
      view.tabs = this;
    }
  }
}
