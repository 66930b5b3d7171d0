// Stand-in for the host framework's PersistentMail: a mail (mail2) kept as a "Mail" document (an older
// mail.Mail, see there for the fields); recipients are kept as their addresses in "To".
package com.infodesire.v20.mail.mail2.persistency;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.mail.Mailer;
import com.infodesire.v20.mail.mail2.Mail;
import com.infodesire.v20.mail.mail2.MailEnvelope;
import com.infodesire.v20.mail.mail2.MailPart;
import com.infodesire.v20.mail.mail2.MailRecipient;
import com.infodesire.v20.mail.mail2.base.SimpleMailEnvelope;
import com.infodesire.v20.mail.mail2.base.SimpleMailPart;
import com.infodesire.v20.mail.mail2.recipient.EMailRecipient;
import com.infodesire.v20.util.DateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PersistentMail extends com.infodesire.v20.mail.Mail implements Mail {

  private AttachmentManager attachmentManager;
  private final List<MailRecipient> recipients = new ArrayList<MailRecipient>();

  public PersistentMail( Application application ) {
    super( application );
  }

  /** The stored mail document as a persistent mail. */
  public PersistentMail( Document document ) {
    super( document );
    for ( Iterator i = collectionValue( "To" ).iterator(); i.hasNext(); )
      recipients.add( new EMailRecipient( ( (Value) i.next() ).stringValue() ) );
  }

  public static PersistentMail createNew( Application application, byte priority, String folder,
      AttachmentManager attachmentManager ) {
    PersistentMail mail = new PersistentMail( application );
    mail.setDatastore( Mailer.getMailDatastore( application ) );
    mail.attachmentManager = attachmentManager;
    mail.setValue( "Priority", (int) priority );
    mail.setValue( "Folder", folder );
    return mail;
  }

  public AttachmentManager getAttachmentManager() {
    return attachmentManager;
  }

  public void setSubject( String subject ) {
    setValue( "Subject", subject );
  }

  public String getSubject() {
    return stringValue( "Subject" );
  }

  public void addRecipient( MailRecipient recipient ) {
    recipients.add( recipient );
    String address = recipient.getAddress();
    if ( address != null )
      collectionValue( "To" ).add( new Value( address ) );
  }

  public void addReference( DocumentLink link ) {
    collectionValue( "References" ).add( new Value( link ) );
  }

  public void setScheduled( DateTime scheduled ) {
    setValue( "Scheduled", scheduled );
  }

  public DateTime getScheduled() {
    return dateTimeValue( "Scheduled" );
  }

  public boolean getSent() {
    return booleanValue( "Sent" );
  }

  public MailEnvelope getEnvelope() {
    SimpleMailEnvelope envelope = new SimpleMailEnvelope(
        hasValue( "Sender" ) ? new EMailRecipient( stringValue( "Sender" ) ) : null );
    for ( MailRecipient recipient : recipients )
      envelope.addRecipient( recipient );
    return envelope;
  }

  public byte getPriority() {
    return hasValue( "Priority" ) ? (byte) intValue( "Priority" ) : 0;
  }

  public void addPart( MailPart part ) {
    setText( ( hasValue( "Text" ) ? getText() + "\n" : "" ) + part.getText() );
  }

  public List<MailPart> getParts() {
    return hasValue( "Text" ) ? Collections.<MailPart>singletonList( new SimpleMailPart( getText() ) )
        : Collections.<MailPart>emptyList();
  }

}
