// Stand-in for the host framework's DefaultDocumentBasedModuleConfig: a module configuration read
// from a configuration document.
package com.infodesire.v20.application.components.impl;

import com.infodesire.v20.document.Document;

public class DefaultDocumentBasedModuleConfig {

  protected Document document;

  public DefaultDocumentBasedModuleConfig( Document document ) {
    this.document = document;
  }

  public Document getDocument() {
    return document;
  }

}
