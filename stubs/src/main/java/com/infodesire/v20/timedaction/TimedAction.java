// Stand-in for the host framework's TimedAction: a planned action with a schedule (its first
// occurrence and the last time it ran).
package com.infodesire.v20.timedaction;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.mail.mail2.MailRecipient;

import java.util.Date;

public class TimedAction implements PlannedAction {

  protected String name;
  protected String option;
  protected String documentType;
  protected String text;
  protected String mailSubject;
  protected DocumentLink additionalInformation;
  protected MailRecipient[] recipients = new MailRecipient[0];
  protected Date firstOccurrence;
  protected Date lastRun;

  public TimedAction( String name, String option, String documentType ) {
    this.name = name;
    this.option = option;
    this.documentType = documentType;
    firstOccurrence = new Date();
  }

  public String getName() {
    return name;
  }

  public String getOption() {
    return option;
  }

  public String getDocumentType() {
    return documentType;
  }

  public String getText() {
    return text;
  }

  public void setText( String text ) {
    this.text = text;
  }

  public String getMailSubject() {
    return mailSubject;
  }

  public void setMailSubject( String mailSubject ) {
    this.mailSubject = mailSubject;
  }

  public DocumentLink getAdditionalInformation() {
    return additionalInformation;
  }

  public void setAdditionalInformation( DocumentLink additionalInformation ) {
    this.additionalInformation = additionalInformation;
  }

  public MailRecipient[] getRecipients( Application application, boolean internalMail, boolean externalMail ) {
    return recipients;
  }

  public void setRecipients( MailRecipient[] recipients ) {
    this.recipients = recipients;
  }

  public Date getFirstOccurrence() {
    return firstOccurrence;
  }

  public void setFirstOccurrence( Date firstOccurrence ) {
    this.firstOccurrence = firstOccurrence;
  }

  public Date getLastRun() {
    return lastRun;
  }

  public void setLastRun( Date lastRun ) {
    this.lastRun = lastRun;
  }

  public String toString() {
    return name;
  }

}
