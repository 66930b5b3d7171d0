// Stand-in for the host framework's CollectedMails: the mails timed action plug-ins collect during
// one run, per recipient; the host sends them when the run ends.
package com.infodesire.v20.timedaction;

import com.infodesire.v20.mail.mail2.MailRecipient;

import java.util.ArrayList;
import java.util.List;

public class CollectedMails {

  /** One collected mail. */
  public static class Mail {

    public final MailRecipient recipient;
    public final String subject;
    public final String title;
    public final String text;

    Mail( MailRecipient recipient, String subject, String title, String text ) {
      this.recipient = recipient;
      this.subject = subject;
      this.title = title;
      this.text = text;
    }

  }

  private final List<Mail> mails = new ArrayList<Mail>();

  public synchronized void add( MailRecipient recipient, String subject, String title, String text ) {
    mails.add( new Mail( recipient, subject, title, text ) );
  }

  public synchronized List<Mail> getMails() {
    return new ArrayList<Mail>( mails );
  }

  public synchronized int size() {
    return mails.size();
  }

}
