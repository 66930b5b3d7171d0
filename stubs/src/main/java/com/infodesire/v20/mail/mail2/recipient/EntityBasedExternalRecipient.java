// Stand-in for the host framework's EntityBasedExternalRecipient: the e-mail address ("Email") of the
// document behind a link (employee, customer, contact).
package com.infodesire.v20.mail.mail2.recipient;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.User;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.mail.mail2.EntityBasedMailRecipient;

public class EntityBasedExternalRecipient extends EntityBasedMailRecipient {

  public EntityBasedExternalRecipient( DirectoryService directoryService, String clientId, DocumentLink entityLink ) {
    super( directoryService, clientId, entityLink );
  }

  public User getUser() {
    return null;
  }

  public boolean isInternal() {
    return false;
  }

}
