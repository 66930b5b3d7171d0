// Stand-in for the host framework's TimedActionManager: the time server together with the events
// and meta actions the code reports to it; both are logged and held, an event is performed by the
// installed timed actions and their mails are sent.
package com.infodesire.v20.application;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TimedActionManager extends TimeServer {

  private final List<Object[]> events = new ArrayList<Object[]>();

  public TimedActionManager( Server server ) {
    super( server );
  }

  /** An event on a document (e.g. a job was activated). */
  public void performEvent( Document document, Object event ) {
    synchronized( events ) {
      events.add( new Object[] { document, event } );
    }
    server.log( 2, "Timed action event " + event.getClass().getName() );
    // the host performs the event on its own, so what fails there is logged, not thrown to the code that reported it
    try {
      if( getTimedActions() != null ) {
        send( getTimedActions().performEvent( server, document, event ) );
      }
    }
    catch( RuntimeException ex ) {
      server.log( ex, "Timed action event " + event.getClass().getName() + " failed" );
    }
  }

  /** The events reported so far, each as { document, event }. */
  public List<Object[]> getEvents() {
    synchronized( events ) {
      return new ArrayList<Object[]>( events );
    }
  }

  /**
   * Adds a mail for the recipient to the mail table of a timed action run (recipient link to the
   * list of its mails, each { subject, title, text or attachments }); the host sends them when the
   * run ends.
   */
  @SuppressWarnings( "unchecked" )
  public void addMail( Hashtable mailTable, DocumentLink recipient, String subject, String title, Object content ) {
    synchronized( mailTable ) {
      List<Object[]> mails = (List<Object[]>) mailTable.get( recipient );
      if( mails == null ) {
        mails = new ArrayList<Object[]>();
        mailTable.put( recipient, mails );
      }
      mails.add( new Object[] { subject, title, content } );
    }
  }

  /** Start of a group of changes that belong to one named meta action. */
  public void startMetaAction( Application application, Document document, String name, boolean wait ) {
    server.log( 3, "Meta action started: " + name );
  }

  public void endMetaAction( Application application, Document document, String name ) {
    server.log( 3, "Meta action ended: " + name );
  }

}
