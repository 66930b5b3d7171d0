// Stand-in for the host framework's SimpleMailEnvelope: holds sender, reply-to and recipients.
package com.infodesire.v20.mail.mail2.base;

import com.infodesire.v20.mail.mail2.MailEnvelope;
import com.infodesire.v20.mail.mail2.MailRecipient;

import java.util.ArrayList;
import java.util.List;

public class SimpleMailEnvelope implements MailEnvelope {

  private final MailRecipient sender;
  private MailRecipient replyTo;
  private final List<MailRecipient> recipients = new ArrayList<MailRecipient>();

  public SimpleMailEnvelope( MailRecipient sender ) {
    this.sender = sender;
  }

  public MailRecipient getSender() {
    return sender;
  }

  public void setReplyTo( MailRecipient replyTo ) {
    this.replyTo = replyTo;
  }

  public MailRecipient getReplyTo() {
    return replyTo;
  }

  public void addRecipient( MailRecipient recipient ) {
    recipients.add( recipient );
  }

  public List<MailRecipient> getRecipients() {
    return recipients;
  }

}
