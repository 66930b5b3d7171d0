// Stand-in for the host framework's SimpleDocumentLinkTag: a link on a page that opens a document.
package com.infodesire.v20.gui.cgi.impl;

import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.gui.cgi.ServletApplication;

public class SimpleDocumentLinkTag {

  private final ServletApplication application;
  private final DocumentLink link;
  private boolean showDocumentType = true;
  private boolean showIcon = true;

  public SimpleDocumentLinkTag( ServletApplication application, DocumentLink link ) {
    this.application = application;
    this.link = link;
  }

  public DocumentLink getLink() {
    return link;
  }

  public void setShowDocumentType( boolean showDocumentType ) {
    this.showDocumentType = showDocumentType;
  }

  public void setShowIcon( boolean showIcon ) {
    this.showIcon = showIcon;
  }

  public String toString() {
    return "<a href=\"" + application.rewrite( "?show=" + link ) + "\">" + link + "</a>";
  }
}
