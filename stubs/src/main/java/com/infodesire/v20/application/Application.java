// Stand-in for the host framework's Application: one session (a logged-in user) of the server. It
// holds the session's data, collections, datastores, component container (a picocontainer whose
// parent is the server's), the views shown and what was shown or logged, and passes document work
// on to the datastores.
package com.infodesire.v20.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.Directories;
import com.infodesire.v20.access.User;
import com.infodesire.v20.access.acl.AccessControlList;
import com.infodesire.v20.access.acl.migration.AclMigration;
import com.infodesire.v20.access.acl.migration.ExplicitMigration;
import com.infodesire.v20.application.components.SeparateApplicationAdapter;
import com.infodesire.v20.application.components.impl.AbstractComponentRepository;
import com.infodesire.v20.datastore.CollectionManager;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.QueryManager;
import com.infodesire.v20.datastore.Transaction;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.gui.Menu;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.intro.access.IntroAccessManager;
import com.infodesire.v20.intro.consolidate.ConsolidatePluginContainer;
import com.infodesire.v20.intro.my.PluginRegistry;
import com.infodesire.v20.locale.Captions;
import com.infodesire.v20.scripting.Interpreter;
import com.infodesire.v20.userpref.UserPreferences;
import com.infodesire.v20.util.DateTime;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.picocontainer.ComponentAdapter;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoContainer;
import org.picocontainer.defaults.DefaultPicoContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Application {

  /** Application data keys that answer the licence; they always hold 1. */
  private static final String[] LICENCE_KEYS = { "AmountLicences", "AmountTopProjects" };

  protected static final Logger logger = Logger.getLogger( "bsm" );

  protected Server server;
  protected final Container container;
  private final Map<Object, Object> data = Collections.synchronizedMap( new HashMap<Object, Object>() );
  private final Map<String, Value> systemProperties = new LinkedHashMap<String, Value>();
  private final Map<String, Datastore> datastores = new LinkedHashMap<String, Datastore>();
  private final Vector<View> views = new Vector<View>();
  private final List<Object> shown = new ArrayList<Object>();
  private final List<Object> autoStartActions = new ArrayList<Object>();
  private final List<Object> accessRules = new ArrayList<Object>();
  private final ActionManager actionManager = new ActionManager();
  private final ContextManager contextManager = new ContextManager();
  private final AccessControlList acl = new AccessControlList();
  private final ViewManager viewManager = new ViewManager( this );
  private User user;
  private String clientId = AccessManager.DEFAULT_CLIENT;
  private Datastore currentDatastore;
  private Document currentDocument;
  private CollectionManager collectionManager;
  private Interpreter interpreter;
  private QueryDefaultInputCreator queryDefaultInputCreator;
  private ValueList clipboard;
  private int timeDifference;
  private int debugLevel;
  private Transaction transaction;

  /** A session of the server, with its own container below the server's. */
  public Application( Server server ) {
    this.server = server;
    container = new Container( server == null ? null : server.container );
    registerOwnComponents();
  }

  /** A session of the running server (the server itself if none runs yet). */
  public Application() {
    this( Server.getServer() );
  }

  /** Constructor for the server itself: no parent container. */
  Application( boolean serverItself ) {
    this.server = null;
    container = new Container( null );
  }

  /** The framework components every session (and the server session) has in its own container. */
  void registerOwnComponents() {
    container.registerComponentInstance( Application.class, this );
    container.registerComponentInstance( ActionManager.class, actionManager );
    container.registerComponentInstance( ContextManager.class, contextManager );
    container.registerComponentInstance( AccessControlList.class, acl );
    container.registerComponentInstance( ViewManager.class, viewManager );
    container.registerComponentImplementation( SeparateApplicationAdapter.class );
    container.registerComponentImplementation( PluginRegistry.class );
    container.registerComponentImplementation( AclMigration.class );
    container.registerComponentImplementation( ExplicitMigration.class );
    container.registerComponentImplementation( IntroAccessManager.class );
    container.registerComponentImplementation( ConsolidatePluginContainer.class );
    container.registerComponentImplementation( UserPreferences.class );
  }

  // ---- login and user

  /** Logs the rights user with that login (or name) in; the password is checked if asked to. */
  public void login( String login, String password, boolean checkPassword ) {
    AccessManager accessManager = getAccessManager();
    User found = accessManager.getUserByLogin( clientId, login );
    if( found == null || !found.getActive() ) {
      throw new AccessException( "Unknown user '" + login + "'" );
    }
    if( checkPassword && !accessManager.checkPassword( found, password ) ) {
      throw new AccessException( "Wrong password for user '" + login + "'" );
    }
    setUser( found );
  }

  public void login( String login, String password ) {
    login( login, password, true );
  }

  public User getUser() {
    return user;
  }

  public void setUser( User user ) {
    this.user = user;
    if( user != null && user.getClientId() != null ) {
      clientId = user.getClientId();
    }
  }

  public int getUserId() {
    return user == null ? 0 : user.getId().intValue();
  }

  public String getClientId() {
    return clientId;
  }

  public String getLanguage() {
    return user != null && user.getLanguage() != null && user.getLanguage().length() > 0 ? user.getLanguage() : "en";
  }

  public AccessManager getAccessManager() {
    return getComponentOfType( AccessManager.class );
  }

  public Directories getDirectories() {
    return getComponentOfType( Directories.class );
  }

  /** The additional access rules of the session, in the order they apply. */
  public List<Object> getAccessRules() {
    return accessRules;
  }

  public AccessControlList getAcl() {
    return acl;
  }

  /** Whether documents are read under access control: this host checks rights. */
  public boolean accessControl() {
    return true;
  }

  // ---- application data

  private static boolean isLicenceKey( Object key ) {
    for( int i = 0; i < LICENCE_KEYS.length; i++ ) {
      if( LICENCE_KEYS[i].equals( key ) ) {
        return true;
      }
    }
    return false;
  }

  /** Stores a value; the licence keys cannot be changed. */
  public void putData( Object key, Object value ) {
    if( isLicenceKey( key ) ) {
      return;
    }
    if( value == null ) {
      data.remove( key );
    }
    else {
      data.put( key, value );
    }
  }

  public Object getData( Object key ) {
    if( isLicenceKey( key ) ) {
      return Integer.valueOf( 1 );
    }
    return data.get( key );
  }

  public Object removeData( Object key ) {
    return isLicenceKey( key ) ? null : data.remove( key );
  }

  // ---- properties, modules

  public Value getSystemProperty( String name ) {
    synchronized( systemProperties ) {
      Value value = systemProperties.get( name );
      if( value != null || server == null ) {
        return value;
      }
    }
    return server.getSystemProperty( name );
  }

  public boolean hasSystemProperty( String name ) {
    synchronized( systemProperties ) {
      if( systemProperties.containsKey( name ) ) {
        return true;
      }
    }
    return server != null && server.hasSystemProperty( name );
  }

  public void setSystemProperty( String name, Value value ) {
    synchronized( systemProperties ) {
      systemProperties.put( name, value );
    }
  }

  public Object getModule( String name ) {
    return server == null ? null : server.getModule( name );
  }

  public boolean hasModule( String name ) {
    return server != null && server.hasModule( name );
  }

  /** Optional features of the host; this host offers none. */
  public boolean hasFeature( String name ) {
    return false;
  }

  public int debug() {
    return debugLevel;
  }

  public void setDebug( int level ) {
    debugLevel = level;
  }

  // ---- components

  /** The component of that type from this session's container or the server's, created on demand. */
  public <T> T getComponentOfType( Class<T> type ) {
    return type.cast( container.getComponentInstanceOfType( type ) );
  }

  public void registerComponentInstance( Object key, Object instance ) {
    container.unregisterComponent( key );
    container.registerComponentInstance( key, instance );
  }

  public void registerComponentInstance( Object instance ) {
    registerComponentInstance( instance.getClass(), instance );
  }

  public void registerComponentClass( Class type ) {
    if( container.getComponentAdapter( type ) == null ) {
      container.registerComponentImplementation( type );
    }
  }

  /** Registers the classes of a component repository in this container. */
  public void addComponentRepository( AbstractComponentRepository repository ) {
    repository.registerIn( container );
  }

  /** Creates an instance of the class by constructor injection from this container, without keeping it. */
  public Object instantiate( Class type ) {
    MutablePicoContainer child = new Container( container );
    child.registerComponentImplementation( type );
    return child.getComponentInstance( type );
  }

  public MutablePicoContainer getContainer() {
    return container;
  }

  // ---- collections, managers, misc services

  public CollectionManager getCollectionManager() {
    if( collectionManager == null ) {
      collectionManager = new CollectionManager();
    }
    return collectionManager;
  }

  public ActionManager getActionManager() {
    return actionManager;
  }

  public ContextManager getContextManager() {
    return contextManager;
  }

  public ViewManager getViewManager() {
    return viewManager;
  }

  public QueryManager getQueryManager() {
    return getComponentOfType( QueryManager.class );
  }

  public TimeServer getTimeServer() {
    return server == null ? Server.getServer().getTimedActionManager() : server.getTimedActionManager();
  }

  public LocalTime getLocalTime() {
    return new LocalTime( timeDifference );
  }

  /** Offset in hours of this session's local time to the server's. */
  public void setTimeDifference( int hours ) {
    timeDifference = hours;
  }

  public DateTime now() {
    return getLocalTime().now();
  }

  public Interpreter getInterpreter() {
    if( interpreter == null ) {
      interpreter = new Interpreter( this );
    }
    return interpreter;
  }

  public SystemConfig getSystemConfig() {
    return getComponentOfType( SystemConfig.class );
  }

  public ServerConfig getServerConfig() {
    return new ServerConfig();
  }

  public String fullname( String path ) {
    return Fullname.fullname( path );
  }

  public Captions getCaptions() {
    return getComponentOfType( Captions.class );
  }

  public Menu getMenu() {
    return getComponentOfType( Menu.class );
  }

  public void setQueryDefaultInputCreator( QueryDefaultInputCreator creator ) {
    queryDefaultInputCreator = creator;
  }

  @SuppressWarnings( "unchecked" )
  public Map<String, String> createQueryDefaultInputs() {
    if( queryDefaultInputCreator == null ) {
      return new HashMap<String, String>();
    }
    Map<String, String> inputs = queryDefaultInputCreator.createDefaultInput();
    return inputs == null ? new HashMap<String, String>() : inputs;
  }

  /** Actions the session starts after login (in a servlet session); held in order. */
  public void addAutoStartAction( Object action ) {
    autoStartActions.add( action );
  }

  public List<Object> getAutoStartActions() {
    return autoStartActions;
  }

  /**
   * A folder for files the session writes and offers for download: { the folder, its name through
   * the symbolic name }. The folder (below dir, one per user) is created if asked to.
   */
  public String[] getDownloadableDirectories( String dir, String symbolicName, boolean create ) {
    String sub = user == null ? "session" + System.identityHashCode( this ) : user.getName().replace( ' ', '_' );
    File folder = new File( Fullname.fullname( dir ), sub );
    if( create ) {
      folder.mkdirs();
    }
    return new String[] { folder.getPath(), symbolicName + "/" + sub };
  }

  public ValueList getClipboard() {
    return clipboard;
  }

  public void setClipboard( ValueList clipboard ) {
    this.clipboard = clipboard;
  }

  /** Drops what the session holds for documents and views. */
  public void cleanup() {
    views.clear();
    currentDocument = null;
  }

  // ---- captions

  /** A caption is its key. */
  public String getCaption( String group, String key ) {
    return key;
  }

  public String getCaption( String key ) {
    return key;
  }

  /** The key of a caption (captions are their keys). */
  public String getCaptionBack( String group, String caption ) {
    return caption;
  }

  public String getCaption( DocumentLink link ) {
    return getCaption( link, true );
  }

  public String getCaption( DocumentLink link, boolean withType ) {
    return link == null ? "" : link.toString();
  }

  public Sorting getDescriptiveSorting() {
    return null;
  }

  // ---- datastores and documents

  /** Adds a datastore under its name; the first one added is the default. */
  public void addDatastore( String name, Datastore datastore ) {
    synchronized( datastores ) {
      datastores.put( name, datastore );
      if( currentDatastore == null ) {
        currentDatastore = datastore;
      }
    }
  }

  public Datastore getDatastore( String name ) {
    synchronized( datastores ) {
      Datastore datastore = datastores.get( name );
      if( datastore != null || server == null ) {
        return datastore;
      }
    }
    return server.getDatastore( name );
  }

  public Datastore getDefaultDatastore() {
    return getDatastore( "Default" );
  }

  public Datastore getCurrentDatastore() {
    return currentDatastore != null ? currentDatastore : getDefaultDatastore();
  }

  public void setCurrentDatastore( Datastore datastore ) {
    currentDatastore = datastore;
  }

  public Document getCurrentDocument() {
    return currentDocument;
  }

  public void setCurrentDocument( Document document ) {
    currentDocument = document;
  }

  public Transaction currentTransaction() {
    return transaction;
  }

  public void startTransaction() {
    transaction = new Transaction();
  }

  public void endTransaction() {
    transaction = null;
  }

  // ---- views and what is shown

  public Vector<View> getViews() {
    return views;
  }

  public View getCurrentView() {
    return views.isEmpty() ? null : views.lastElement();
  }

  /** Puts the view on top. */
  public void showView( View view ) {
    views.remove( view );
    views.add( view );
  }

  public void close( View view ) {
    views.remove( view );
  }

  /** Shows a view, document, message or exception: views go on top, the rest is held (exceptions are also logged). */
  public void show( Object object ) {
    if( object instanceof View ) {
      showView( (View) object );
      return;
    }
    if( object instanceof Throwable ) {
      log( (Throwable) object );
    }
    synchronized( shown ) {
      shown.add( object );
    }
  }

  public void showDocument( Document document ) {
    show( document );
  }

  public void showMessage( Object message ) {
    show( message );
  }

  /** What was shown (documents, messages, exceptions) since the last call; the list is emptied. */
  public List<Object> takeShown() {
    synchronized( shown ) {
      List<Object> result = new ArrayList<Object>( shown );
      shown.clear();
      return result;
    }
  }

  // ---- logging and exceptions

  public void log( String message ) {
    logger.info( message );
  }

  /** Logs with a level: 0 error, 1 warning, 2 info, 3 and more debug. */
  public void log( int level, String message ) {
    logger.log( level <= 0 ? Level.ERROR : level == 1 ? Level.WARN : level == 2 ? Level.INFO : Level.DEBUG, message );
  }

  public void log( Throwable throwable ) {
    logger.error( String.valueOf( throwable ), throwable );
  }

  public void log( Throwable throwable, String message ) {
    logger.error( message, throwable );
  }

  public void logFatal( String message ) {
    logger.fatal( message );
  }

  /** An exception the code could not deal with: logged and shown. */
  public void handleException( Throwable throwable ) {
    show( throwable );
  }

  /**
   * The session's picocontainer: components are created by constructor injection and found by
   * type; a type is looked for here (by key, then by type) before the parent is asked.
   */
  static class Container extends DefaultPicoContainer {

    Container( PicoContainer parent ) {
      super( parent );
    }

    public ComponentAdapter getComponentAdapterOfType( Class type ) {
      for( Iterator i = getComponentAdapters().iterator(); i.hasNext(); ) {
        ComponentAdapter adapter = (ComponentAdapter) i.next();
        if( type.equals( adapter.getComponentKey() ) ) {
          return adapter;
        }
      }
      List found = getComponentAdaptersOfType( type );
      if( found.size() == 1 ) {
        return (ComponentAdapter) found.get( 0 );
      }
      if( found.size() > 1 ) {
        return super.getComponentAdapterOfType( type );
      }
      return getParent() == null ? null : getParent().getComponentAdapterOfType( type );
    }

  }

}
