// Stand-in for the host framework's MailEnvelope: sender, reply-to and recipients of a mail.
package com.infodesire.v20.mail.mail2;

import java.util.List;

public interface MailEnvelope {

  MailRecipient getSender();

  void setReplyTo( MailRecipient replyTo );

  MailRecipient getReplyTo();

  void addRecipient( MailRecipient recipient );

  List<MailRecipient> getRecipients();

}
