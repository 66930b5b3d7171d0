// Stand-in for the host framework's Mailer (the server module "Mailer"): sends mail documents (see
// Mail) now or, when scheduled for later, keeps them in the mail datastore (the application's "Mail"
// datastore, else its default one) until sendScheduledMails. Sending goes through MailTransport; a
// user's internal mailbox is his "Email" address, else <user>@localhost.
package com.infodesire.v20.mail;

import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.Group;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.common.constants.LogLevel;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.log.MemoryLog;
import com.infodesire.v20.mail.mail2.persistency.AttachmentManager;
import com.infodesire.v20.mail.mail2.persistency.PersistentMail;
import com.infodesire.v20.mail.mail2.recipient.InternalMailRecpient;
import com.infodesire.v20.util.DateTime;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Mailer {

  private final Application application;
  private final DocumentBasedMailerConfig config;
  private final AttachmentManager attachmentManager;

  public Mailer( Application application, DocumentBasedMailerConfig config ) {
    this.application = application;
    this.config = config;
    this.attachmentManager = new AttachmentManager( new File( System.getProperty( "applicationPath", "." ),
        "data/mail/attachments" ) );
  }

  public DocumentBasedMailerConfig getConfig() {
    return config;
  }

  public AttachmentManager getAttachmentManager() {
    return attachmentManager;
  }

  /** The datastore of the application's mail documents. */
  public static Datastore getMailDatastore( Application application ) {
    Datastore datastore = application.getDatastore( "Mail" );
    return datastore != null ? datastore : application.getDefaultDatastore();
  }

  /**
   * Sends the mail to its recipients ("To" addresses, "Recipients" users, "RecipientGroups" groups), or
   * keeps it if it is scheduled for later. Problems go to the log.
   */
  public void send( Mail mail, MemoryLog log ) {
    try {
      DateTime scheduled = mail.dateTimeValue( "Scheduled" );
      if ( scheduled != null && scheduled.getTimeInMillis() > now( mail ).getTimeInMillis() ) {
        mail.setValue( "Sent", false );
        mail.setValue( "Folder", "OUTBOX" );
        mail.save( true );
        return;
      }
      deliver( application, mail );
    } catch ( Exception ex ) {
      error( log, "Cannot send mail '" + mail.stringValue( "Subject" ) + "': " + ex.getMessage() );
    }
  }

  /** Sends the mail document now, whatever its schedule. */
  static void sendNow( Mail mail, MemoryLog log ) {
    try {
      deliver( mail.getApplication(), mail );
    } catch ( Exception ex ) {
      error( log, "Cannot send mail '" + mail.stringValue( "Subject" ) + "': " + ex.getMessage() );
    }
  }

  /** The unsent mails that refer to the document. */
  public List<PersistentMail> findScheduledMails( DocumentLink reference ) {
    List<PersistentMail> result = new ArrayList<PersistentMail>();
    for ( PersistentMail mail : unsent() ) {
      for ( Iterator i = mail.collectionValue( "References" ).iterator(); i.hasNext(); ) {
        DocumentLink link = ( (Value) i.next() ).documentLinkValue();
        if ( link != null && link.equals( reference ) ) {
          result.add( mail );
          break;
        }
      }
    }
    return result;
  }

  /** Sends the kept mails whose time has come; returns how many were sent. */
  public int sendScheduledMails( MemoryLog log ) {
    int sent = 0;
    for ( PersistentMail mail : unsent() ) {
      DateTime scheduled = mail.dateTimeValue( "Scheduled" );
      if ( scheduled == null || scheduled.getTimeInMillis() <= now( mail ).getTimeInMillis() ) {
        try {
          deliver( application, mail );
          sent++;
        } catch ( Exception ex ) {
          error( log, "Cannot send mail '" + mail.stringValue( "Subject" ) + "': " + ex.getMessage() );
        }
      }
    }
    return sent;
  }

  private List<PersistentMail> unsent() {
    Query query = new Query();
    query.setDocumentType( Mail.TYPE );
    query.setAccessControl( false );
    CollectionDocument documents = getMailDatastore( application ).query( query );
    List<PersistentMail> result = new ArrayList<PersistentMail>();
    for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
      PersistentMail mail = new PersistentMail( documents.getDocument( i ) );
      if ( !mail.getSent() )
        result.add( mail );
    }
    return result;
  }

  private DateTime now( Mail mail ) {
    Application app = mail.getApplication() != null ? mail.getApplication() : application;
    return app.now();
  }

  /** Sends the mail now and saves it as sent. */
  private static void deliver( Application application, Mail mail ) throws Exception {
    Application app = mail.getApplication() != null ? mail.getApplication() : application;
    Value sender = app.getSystemProperty( "EMail" );
    String from = mail.hasValue( "Sender" ) ? mail.stringValue( "Sender" )
        : sender != null && !sender.isNull() ? sender.stringValue() : null;
    MailTransport.send( from, new ArrayList<String>( addresses( app, mail ) ), null, mail.stringValue( "Subject" ),
        mail.stringValue( "Text" ), null, null, null );
    mail.setValue( "Sent", true );
    mail.setValue( "SentDate", app.now() );
    mail.setValue( "Folder", "SENT" );
    mail.save( true );
  }

  /** The addresses of all recipients of the mail document. */
  static Set<String> addresses( Application application, Mail mail ) {
    Set<String> addresses = new LinkedHashSet<String>();
    for ( Iterator i = mail.collectionValue( "To" ).iterator(); i.hasNext(); )
      addresses.add( ( (Value) i.next() ).stringValue() );
    DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
    String clientId = application.getClientId();
    for ( Iterator i = mail.collectionValue( "Recipients" ).iterator(); i.hasNext(); ) {
      Value recipient = (Value) i.next();
      Object entity = recipient.getType() == Value.DOCUMENTLINK ? (Object) recipient.documentLinkValue()
          : recipient.stringValue();
      String address = directoryService.getProperty( clientId, entity, "Email" );
      if ( address == null || address.trim().length() == 0 ) {
        User user = directoryService.getUser( clientId, entity );
        address = user == null ? null : InternalMailRecpient.addressOf( user );
      }
      if ( address != null )
        addresses.add( address );
    }
    AccessManager accessManager = application.getAccessManager();
    for ( Iterator i = mail.collectionValue( "RecipientGroups" ).iterator(); i.hasNext(); ) {
      Group group = accessManager.getGroupByName( clientId, ( (Value) i.next() ).stringValue() );
      if ( group == null )
        continue;
      for ( Iterator u = accessManager.getUsers( group, true ).iterator(); u.hasNext(); ) {
        User user = (User) u.next();
        String address = directoryService.getProperty( clientId, user, "Email" );
        addresses.add( address != null && address.trim().length() > 0 ? address : InternalMailRecpient.addressOf( user ) );
      }
    }
    return addresses;
  }

  static void error( MemoryLog log, String message ) {
    if ( log != null )
      log.log( LogLevel.ERROR, new LocalizedString( null, message ) );
  }

}
