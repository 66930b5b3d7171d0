// Stand-in for the host framework's EMailRecipient: a plain e-mail address.
package com.infodesire.v20.mail.mail2.recipient;

import com.infodesire.v20.access.User;
import com.infodesire.v20.mail.mail2.MailRecipient;

public class EMailRecipient implements MailRecipient {

  private final String address;

  public EMailRecipient( String address ) {
    this.address = address;
  }

  public User getUser() {
    return null;
  }

  public boolean isInternal() {
    return false;
  }

  public String getAddress() {
    return address;
  }

  public String toString() {
    return address;
  }

}
