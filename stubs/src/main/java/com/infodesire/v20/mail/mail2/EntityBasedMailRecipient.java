// Stand-in for the host framework's EntityBasedMailRecipient: a recipient given by the link of a
// document (employee, customer, contact); name and address come from the directory service.
package com.infodesire.v20.mail.mail2;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.document.DocumentLink;

public abstract class EntityBasedMailRecipient implements MailRecipient {

  protected final DirectoryService directoryService;
  protected final String clientId;
  protected final DocumentLink entityLink;

  protected EntityBasedMailRecipient( DirectoryService directoryService, String clientId, DocumentLink entityLink ) {
    this.directoryService = directoryService;
    this.clientId = clientId;
    this.entityLink = entityLink;
  }

  public DocumentLink getEntityLink() {
    return entityLink;
  }

  /** The entity's "Email" property. */
  public String getAddress() {
    return directoryService.getProperty( clientId, entityLink, "Email" );
  }

  public String toString() {
    return String.valueOf( entityLink );
  }

}
