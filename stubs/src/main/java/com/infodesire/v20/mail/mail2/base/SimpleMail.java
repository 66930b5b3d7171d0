// Stand-in for the host framework's SimpleMail: a mail held in memory until it is sent.
package com.infodesire.v20.mail.mail2.base;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.mail.mail2.Mail;
import com.infodesire.v20.mail.mail2.MailEnvelope;
import com.infodesire.v20.mail.mail2.MailPart;

import java.util.ArrayList;
import java.util.List;

public class SimpleMail implements Mail {

  private final Application application;
  private final MailEnvelope envelope;
  private final String subject;
  private final byte priority;
  private final List<MailPart> parts = new ArrayList<MailPart>();

  public SimpleMail( Application application, MailEnvelope envelope, String subject, byte priority ) {
    this.application = application;
    this.envelope = envelope;
    this.subject = subject;
    this.priority = priority;
  }

  public Application getApplication() {
    return application;
  }

  public MailEnvelope getEnvelope() {
    return envelope;
  }

  public String getSubject() {
    return subject;
  }

  public byte getPriority() {
    return priority;
  }

  public void addPart( MailPart part ) {
    parts.add( part );
  }

  public List<MailPart> getParts() {
    return parts;
  }

}
