// Stand-in for the host framework's (older) Mail: a "Mail" document: Priority, Folder, Subject, Text,
// Recipients (links to users' employees), RecipientGroups (group names), References (links), Scheduled,
// Sent, SentDate. The Mailer sends it.
package com.infodesire.v20.mail;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.Value;

public class Mail extends DocumentImpl {

  public static final String TYPE = "Mail";

  /** A new mail document with all mail fields. */
  public Mail( Application application ) {
    super( application, TYPE );
    addFields( this );
  }

  /** The stored mail document as a mail. */
  public Mail( Document document ) {
    super( document, true, false );
    setApplication( document.getApplication() );
    setDatastore( document.getDatastore() );
    addFields( this );
  }

  /** Gives the document the mail fields it lacks. */
  static void addFields( Document document ) {
    String[][] fields = { { "Priority", "int" }, { "Folder", "string" }, { "Sender", "string" },
        { "Subject", "string" }, { "Text", "string" }, { "Recipients", "collection" },
        { "RecipientGroups", "collection" }, { "To", "collection" }, { "References", "collection" },
        { "Scheduled", "datetime" }, { "Sent", "boolean" }, { "SentDate", "datetime" } };
    for ( String[] field : fields ) {
      if ( document.has( field[ 0 ] ) )
        continue;
      Value value = field[ 1 ].equals( "collection" ) ? new Value( Value.COLLECTION )
          : field[ 1 ].equals( "datetime" ) ? new Value( Value.DATETIME )
          : field[ 1 ].equals( "boolean" ) ? new Value( false )
          : field[ 1 ].equals( "int" ) ? new Value( Value.INTEGER ) : new Value( Value.STRING );
      document.addValue( field[ 0 ], value, false );
    }
  }

  /** A new mail of the priority in the folder (e.g. "DRAFTS"), to be saved in the mail datastore. */
  public static Mail createNew( Application application, byte priority, String folder ) {
    Mail mail = new Mail( application );
    mail.setDatastore( Mailer.getMailDatastore( application ) );
    mail.setValue( "Priority", (int) priority );
    mail.setValue( "Folder", folder );
    return mail;
  }

  public void setText( String text ) {
    setValue( "Text", text );
  }

  public String getText() {
    return stringValue( "Text" );
  }

}
