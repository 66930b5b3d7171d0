// Stand-in for the host framework's EntityBasedInternalRecipient: the internal mailbox of the user
// behind a document link (an employee); it goes to the user's e-mail address, else to <user>@localhost.
package com.infodesire.v20.mail.mail2.recipient;

import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.User;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.mail.mail2.EntityBasedMailRecipient;

public class EntityBasedInternalRecipient extends EntityBasedMailRecipient {

  protected final AccessManager accessManager;

  public EntityBasedInternalRecipient( String clientId, DirectoryService directoryService,
      AccessManager accessManager, DocumentLink entityLink ) {
    super( directoryService, clientId, entityLink );
    this.accessManager = accessManager;
  }

  public User getUser() {
    return directoryService.getUser( clientId, entityLink );
  }

  public boolean isInternal() {
    return true;
  }

  public String getAddress() {
    String address = super.getAddress();
    if ( address == null || address.trim().length() == 0 ) {
      User user = getUser();
      address = user == null ? null : InternalMailRecpient.addressOf( user );
    }
    return address;
  }

}
