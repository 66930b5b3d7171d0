// Stand-in for the host framework's DocumentActionAccessManager: the access rights to document actions
// (a component the application holds; the stand-in grants every action).
package com.infodesire.v20.document.access;

public class DocumentActionAccessManager {

  public DocumentActionAccessManager() {
  }

  public boolean hasAccess( String documentType, String action ) {
    return true;
  }

}
