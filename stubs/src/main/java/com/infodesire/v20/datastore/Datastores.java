// Stand-in for the host framework's Datastores: the datastores of one application by name. With an
// application it is a view on the application's datastores (Application.addDatastore/getDatastore);
// without one it keeps them itself. Datastores.of(application) gives the one of an application (an
// in-memory "Default" datastore is added when the application has none); setEventHandler lets the
// application receive the document events (ValidityChecking, Before/AfterInsert, ...).
package com.infodesire.v20.datastore;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Datastores implements DatastoreContainer {

  public static final String DEFAULT_CLIENT = com.infodesire.v20.access.AccessManager.DEFAULT_CLIENT;

  /** Receives document events; the application stand-in passes them to the listeners. */
  public interface EventHandler {
    void documentEvent( Document document, String event );
  }

  private static final Map<Application, Datastores> REGISTRY = new IdentityHashMap<Application, Datastores>();
  private static Application lastApplication;

  private final Application application;
  private final Map<String, Datastore> datastores = new LinkedHashMap<String, Datastore>();
  private String defaultName = "Default";
  private EventHandler eventHandler;
  private String clientId = DEFAULT_CLIENT;

  public Datastores( Application application ) {
    this.application = application;
  }

  /** The datastores of the application, made on first use. */
  public static synchronized Datastores of( Application application ) {
    Datastores d = REGISTRY.get( application );
    if( d == null ) {
      d = new Datastores( application );
      REGISTRY.put( application, d );
    }
    if( application != null ) {
      lastApplication = application;
    }
    return d;
  }

  /** The datastores of the application if it has any yet, else null. */
  public static synchronized Datastores find( Application application ) {
    return REGISTRY.get( application );
  }

  /** Forgets the application's datastores. */
  public static synchronized void release( Application application ) {
    REGISTRY.remove( application );
    if( lastApplication == application ) {
      lastApplication = null;
    }
  }

  /** The application last registered (used for links made without one). */
  public static synchronized Application lastApplication() {
    return lastApplication;
  }

  public Application getApplication() {
    return application;
  }

  public synchronized void add( Datastore datastore ) {
    if( application != null ) {
      application.addDatastore( datastore.getName(), datastore );
    }
    datastores.put( datastore.getName(), datastore );
  }

  public synchronized Datastore get( String name ) {
    if( name == null ) {
      return getDefault();
    }
    Datastore d = application == null ? null : application.getDatastore( name );
    return d != null ? d : datastores.get( name );
  }

  public synchronized Datastore remove( String name ) {
    return datastores.remove( name );
  }

  public synchronized List<Datastore> getAll() {
    return new ArrayList<Datastore>( datastores.values() );
  }

  public synchronized void setDefault( String name ) {
    this.defaultName = name;
  }

  /** The default datastore; an in-memory one named "Default" is made if there is none. */
  public synchronized Datastore getDefault() {
    Datastore d = get( defaultName );
    if( d == null ) {
      add( new MemoryDatastore( defaultName, application ) );
      d = get( defaultName );
    }
    return d;
  }

  /** A second datastore on the same data (its own settings, e.g. actions). */
  public Datastore clone( Datastore datastore ) {
    return datastore.copy();
  }

  public String getClientId() {
    if( application != null && application.getClientId() != null ) {
      return application.getClientId();
    }
    return clientId;
  }

  public void setClientId( String clientId ) {
    this.clientId = clientId;
  }

  public void setEventHandler( EventHandler handler ) {
    this.eventHandler = handler;
  }

  public EventHandler getEventHandler() {
    return eventHandler;
  }

  /** Sends a document event to the handler of the document's application. */
  public static void fire( Document document, String event ) {
    Datastores d = find( document.getApplication() );
    if( d != null && d.eventHandler != null ) {
      d.eventHandler.documentEvent( document, event );
    }
  }

  /** Loads the linked document from its datastore (in the given application, or the last one). */
  public static Document resolve( Application application, DocumentLink link ) {
    if( link == null || link.isNullLink() ) {
      throw new DataNotFoundException( "Empty link" );
    }
    Application app = application != null ? application : link.getApplication();
    if( app == null ) {
      app = lastApplication();
    }
    Datastores d = of( app );
    Datastore ds = link.getDatastore() == null || link.getDatastore().length() == 0
        || link.getDatastore().equals( "." ) ? d.getDefault() : d.get( link.getDatastore() );
    if( ds == null ) {
      throw new DataNotFoundException( "No datastore " + link.getDatastore() + " for " + link );
    }
    return ds.load( link );
  }

}
