// Stand-in for the host framework's InternalMailRecpient (sic): the internal mailbox of a host user;
// it is delivered to <user name>@localhost.
package com.infodesire.v20.mail.mail2.recipient;

import com.infodesire.v20.access.User;
import com.infodesire.v20.mail.mail2.MailRecipient;

public class InternalMailRecpient implements MailRecipient {

  private final User user;

  public InternalMailRecpient( User user ) {
    this.user = user;
  }

  /** The address of a user's internal mailbox. */
  public static String addressOf( User user ) {
    return String.valueOf( user.getName() ).replaceAll( "[^A-Za-z0-9._-]", "_" ) + "@localhost";
  }

  public User getUser() {
    return user;
  }

  public boolean isInternal() {
    return true;
  }

  public String getAddress() {
    return addressOf( user );
  }

  public String toString() {
    return String.valueOf( user );
  }

}
