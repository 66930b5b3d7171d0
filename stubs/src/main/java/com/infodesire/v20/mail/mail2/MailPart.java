// Stand-in for the host framework's MailPart: a piece of a mail's body.
package com.infodesire.v20.mail.mail2;

public interface MailPart {

  /** The part as text in the mail's body. */
  String getText();

}
