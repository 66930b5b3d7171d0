package de.norvovex;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

/** The mails the running program sent (the .eml files of <app>/outbox), for tests. */
public final class Outbox {

  private Outbox() {
  }

  /**
   * Each mail sent since the last call, in the order sent, as "subject | recipients | text" (a mail
   * with attachments: its parts, each "[file name] content"); the outbox is emptied.
   */
  public static List<String> take( RunningProgram program ) throws Exception {
    List<String> mails = new ArrayList<String>();
    File[] files = new File( program.folder, "outbox" ).listFiles();
    if( files == null ) {
      return mails;
    }
    // the files are named <time>-<counter>.eml
    Arrays.sort( files, Comparator.comparingLong( ( File f ) -> Long.parseLong( f.getName().replaceAll( "\\D", "" ) ) ) );
    for( File file : files ) {
      try( InputStream in = new FileInputStream( file ) ) {
        MimeMessage message = new MimeMessage( Session.getInstance( new Properties() ), in );
        mails.add( message.getSubject() + " | " + Arrays.toString( message.getAllRecipients() ) + " | " + content( message.getContent() ) );
      }
      file.delete();
    }
    return mails;
  }

  private static String content( Object content ) throws Exception {
    if( !( content instanceof Multipart ) ) {
      return String.valueOf( content );
    }
    StringBuilder parts = new StringBuilder();
    for( int i = 0; i < ( (Multipart) content ).getCount(); i++ ) {
      BodyPart part = ( (Multipart) content ).getBodyPart( i );
      Object body = part.getContent();
      parts.append( part.getFileName() == null ? "" : "[" + part.getFileName() + "] " )
        .append( body instanceof InputStream ? new String( ( (InputStream) body ).readAllBytes(), "UTF-8" ) : body );
    }
    return parts.toString();
  }

}
