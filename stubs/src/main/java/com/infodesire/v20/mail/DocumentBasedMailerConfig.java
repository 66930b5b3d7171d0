// Stand-in for the host framework's DocumentBasedMailerConfig: the Mailer's configuration document.
package com.infodesire.v20.mail;

import com.infodesire.v20.document.Document;

public class DocumentBasedMailerConfig {

  private final Document document;

  public DocumentBasedMailerConfig( Document document ) {
    this.document = document;
  }

  public Document getDocument() {
    return document;
  }

}
