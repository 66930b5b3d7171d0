// Stand-in for the host's mail transport: how a mail leaves the program. Over SMTP when a server is
// given or set (system properties mail.smtp.host and mail.smtp.port, e.g. a local GreenMail on
// 127.0.0.1), else as an .eml file in the outbox folder (system property mail.outbox, default
// <applicationPath>/outbox), so a run can read what was sent.
package com.infodesire.v20.mail;


import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public final class MailTransport {

  private static final AtomicInteger counter = new AtomicInteger();

  private MailTransport() {
  }

  /** The SMTP host set for this run, or null. */
  public static String getSmtpHost() {
    String host = System.getProperty( "mail.smtp.host" );
    return host == null || host.trim().length() == 0 ? null : host.trim();
  }

  public static File getOutbox() {
    String path = System.getProperty( "mail.outbox" );
    return new File( path != null ? path : new File( System.getProperty( "applicationPath", "." ), "outbox" ).getPath() );
  }

  /**
   * Sends the mail. host null means the run's SMTP server, or the outbox folder if there is none;
   * port null means the run's port (default 25). Returns the file written, or null when sent over SMTP.
   */
  public static File send( String from, List<String> to, List<String> replyTo, String subject, String text,
      List<File> attachments, String host, Integer port ) throws Exception {
    if ( to == null || to.isEmpty() )
      throw new IllegalArgumentException( "Mail without recipient: " + subject );
    if ( host == null )
      host = getSmtpHost();
    Properties props = new Properties();
    if ( host != null ) {
      props.put( "mail.smtp.host", host );
      String p = port != null ? port.toString() : System.getProperty( "mail.smtp.port", "25" );
      props.put( "mail.smtp.port", p );
    }
    Session session = Session.getInstance( props );
    MimeMessage message = new MimeMessage( session );
    if ( from != null && from.length() > 0 )
      message.setFrom( new InternetAddress( from ) );
    for ( String address : to )
      message.addRecipient( Message.RecipientType.TO, new InternetAddress( address ) );
    if ( replyTo != null && !replyTo.isEmpty() ) {
      InternetAddress[] addresses = new InternetAddress[ replyTo.size() ];
      for ( int i = 0; i < addresses.length; i++ )
        addresses[ i ] = new InternetAddress( replyTo.get( i ) );
      message.setReplyTo( addresses );
    }
    message.setSubject( subject == null ? "" : subject, "UTF-8" );
    message.setSentDate( new Date() );
    if ( attachments == null || attachments.isEmpty() ) {
      message.setText( text == null ? "" : text, "UTF-8" );
    } else {
      MimeMultipart multipart = new MimeMultipart();
      MimeBodyPart body = new MimeBodyPart();
      body.setText( text == null ? "" : text, "UTF-8" );
      multipart.addBodyPart( body );
      for ( File file : attachments ) {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler( new DataHandler( new FileDataSource( file ) ) );
        part.setFileName( file.getName() );
        multipart.addBodyPart( part );
      }
      message.setContent( multipart );
    }
    message.saveChanges();
    if ( host != null ) {
      Transport.send( message );
      return null;
    }
    File outbox = getOutbox();
    outbox.mkdirs();
    File file = new File( outbox, System.currentTimeMillis() + "-" + counter.incrementAndGet() + ".eml" );
    OutputStream out = new FileOutputStream( file );
    try {
      message.writeTo( out );
    } finally {
      out.close();
    }
    return file;
  }

}
