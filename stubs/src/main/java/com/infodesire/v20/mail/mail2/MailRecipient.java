// Stand-in for the host framework's MailRecipient: one recipient (or sender) of a mail.
package com.infodesire.v20.mail.mail2;

import com.infodesire.v20.access.User;

public interface MailRecipient {

  /** The host user behind the recipient, or null for external recipients. */
  User getUser();

  /** True for a user's internal mailbox, false for an e-mail address. */
  boolean isInternal();

  /** The address the mail goes to, or null if the recipient has none. */
  String getAddress();

}
