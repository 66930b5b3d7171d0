// Stand-in for the host framework's TimedActionManager: the time server together with the events
// and meta actions the code reports to it; both are logged and held.
package com.infodesire.v20.application;

import com.infodesire.v20.document.Document;

import java.util.ArrayList;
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
  }

  /** The events reported so far, each as { document, event }. */
  public List<Object[]> getEvents() {
    synchronized( events ) {
      return new ArrayList<Object[]>( events );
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
