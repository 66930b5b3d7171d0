// Stand-in for the host framework's EMail: an e-mail with text and attached files, sent to addresses
// through the mail server given, else the run's one (see mail.MailTransport: SMTP or the outbox folder).
package com.infodesire.v20.util;

import com.infodesire.v20.application.SystemConfig;
import com.infodesire.v20.mail.MailTransport;
import com.infodesire.v20.mail.mail2.MailEnvelope;
import com.infodesire.v20.mail.mail2.MailRecipient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EMail {

  private final String from;
  private final String mailServer;
  private final Integer port;
  private final String subject;
  private final StringBuilder text = new StringBuilder();
  private final List<File> files = new ArrayList<File>();

  public EMail( String from, String mailServer, Integer port, String subject ) {
    this.from = from;
    this.mailServer = mailServer == null || mailServer.trim().length() == 0 ? null : mailServer.trim();
    this.port = port;
    this.subject = subject;
  }

  /** Sender and recipients come with the envelope; the server is the run's one. */
  public EMail( String subject, SystemConfig systemConfig ) {
    this( null, null, null, subject );
  }

  public void addText( String text ) {
    this.text.append( text );
  }

  public void add( EMailPart part ) {
    files.add( part.getFile() );
  }

  public void addFile( File file ) {
    files.add( file );
  }

  public void sendTo( String to ) {
    send( from, Collections.singletonList( to ), null );
  }

  public void sendTo( MailEnvelope envelope ) {
    List<String> to = new ArrayList<String>();
    for ( MailRecipient recipient : envelope.getRecipients() ) {
      if ( recipient.getAddress() != null )
        to.add( recipient.getAddress() );
    }
    String sender = envelope.getSender() == null ? from : envelope.getSender().getAddress();
    List<String> replyTo = envelope.getReplyTo() == null || envelope.getReplyTo().getAddress() == null ? null
        : Collections.singletonList( envelope.getReplyTo().getAddress() );
    send( sender, to, replyTo );
  }

  private void send( String sender, List<String> to, List<String> replyTo ) {
    try {
      MailTransport.send( sender, to, replyTo, subject, text.toString(), files, mailServer, port );
    } catch ( Exception ex ) {
      throw new EMailException( "Cannot send mail '" + subject + "' to " + to + ": " + ex.getMessage(), ex );
    }
  }

}
