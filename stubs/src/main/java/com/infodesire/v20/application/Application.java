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
import com.infodesire.v20.application.components.InstantiatingComponent;
import com.infodesire.v20.application.components.SeparateApplicationAdapter;
import com.infodesire.v20.application.components.impl.AbstractComponentRepository;
import com.infodesire.v20.common.constants.NamedPeriod;
import com.infodesire.v20.datastore.CollectionManager;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.Datastores;
import com.infodesire.v20.datastore.MemoryDatastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryManager;
import com.infodesire.v20.datastore.Transaction;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.DescriptiveSorting;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.gui.Menu;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewAction;
import com.infodesire.v20.gui.constants.ViewCallbackType;
import com.infodesire.v20.intro.access.IntroAccessManager;
import com.infodesire.v20.intro.consolidate.ConsolidatePluginContainer;
import com.infodesire.v20.intro.my.PluginRegistry;
import com.infodesire.v20.locale.Captions;
import com.infodesire.v20.locale.Translator;
import com.infodesire.v20.report.ReportManager;
import com.infodesire.v20.scripting.Interpreter;
import com.infodesire.v20.userpref.UserPreferences;
import com.infodesire.v20.util.DateTime;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.picocontainer.ComponentAdapter;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoContainer;
import org.picocontainer.defaults.DefaultPicoContainer;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Application implements Translator {

  /** Packages of the document listeners, found by name: ActionListener_<document type>. */
  public static final String[] TEMPLATE_LISTENER_PACKAGES = { "de.norvovex.templates.application", "de.norvovex.templates.settings" };

  /** Application data keys that answer the licence; they always hold 1. */
  private static final String[] LICENCE_KEYS = { "AmountLicences", "AmountTopProjects" };

  protected static final Logger logger = Logger.getLogger( "bsm" );

  protected Server server;
  protected final Container container;
  private final Map<Object, Object> data = Collections.synchronizedMap( new HashMap<Object, Object>() );
  private final Map<String, Value> systemProperties = new LinkedHashMap<String, Value>();
  private final Map<String, Datastore> datastores = new LinkedHashMap<String, Datastore>();
  private final Vector<View> views = new Vector<View>();
  private final Map<String, ExtendedActionListener> documentListeners = new HashMap<String, ExtendedActionListener>();
  private final Map<String, List<ExtendedActionListener>> registeredListeners = new HashMap<String, List<ExtendedActionListener>>();
  private final List<Object> shown = new ArrayList<Object>();
  private View startPage;
  private final List<File> registeredFiles = new ArrayList<File>();
  /** The folders the symbolic names given to getDownloadableDirectories stand for. */
  private final Map<String, String> downloadableDirectories = new HashMap<String, String>();
  private final List<Object> autoStartActions = new ArrayList<Object>();
  private final List<Object> accessRules = new ArrayList<Object>();
  private final ActionManager actionManager = new ActionManager();
  private final ContextManager contextManager = new ContextManager();
  /** The client's access control list: one for the server and all its sessions. */
  private final AccessControlList acl;
  private final ViewManager viewManager = new ViewManager( this );
  private User user;
  private String clientId = AccessManager.DEFAULT_CLIENT;
  private Datastore currentDatastore;
  private CollectionManager collectionManager;
  private Interpreter interpreter;
  private QueryDefaultInputCreator queryDefaultInputCreator;
  private ValueList clipboard;
  private Document personalClipboard;
  private String language;
  private int timeDifference;
  private int debugLevel;
  private Transaction transaction;

  /** A session of the server, with its own container below the server's. */
  public Application( Server server ) {
    this.server = server;
    acl = server == null ? new AccessControlList() : server.getAcl();
    container = new Container( server == null ? null : server.container );
    registerOwnComponents();
    receiveDocumentEvents();
  }

  /** A session of the running server (the server itself if none runs yet). */
  public Application() {
    this( Server.getServer() );
  }

  /** Constructor for the server itself: no parent container; its access control list is kept in its Rights datastore. */
  Application( boolean serverItself ) {
    this.server = null;
    acl = new AccessControlList( this );
    container = new Container( null );
    receiveDocumentEvents();
  }

  private void receiveDocumentEvents() {
    Datastores.of( this ).setEventHandler( new Datastores.EventHandler() {

      public void documentEvent( Document document, String event ) {
        Application.this.documentEvent( document, event );
      }

    } );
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
    container.registerComponentInstance( LocalTime.class, getLocalTime() );
    container.registerComponentInstance( CollectionManager.class, getCollectionManager() );
    container.registerComponentImplementation( ReportManager.class );
    container.registerComponentImplementation( com.infodesire.v20.flyer.Flyer.class );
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

  /** The session's language: as set, else the user's, else "en". */
  public String getLanguage() {
    if( language != null ) {
      return language;
    }
    return user != null && user.getLanguage() != null && user.getLanguage().length() > 0 ? user.getLanguage() : "en";
  }

  public void setLanguage( String language ) {
    this.language = language;
  }

  /** The session's access to its client (the client id). */
  public Application getClientAccess() {
    return this;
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

  /**
   * The component of that type from this session's container or the server's, created on demand;
   * an instantiating component that no repository lists is made anew (its construction is the
   * action).
   */
  public <T> T getComponentOfType( Class<T> type ) {
    Object component = container.getComponentInstanceOfType( type );
    if( component == null && InstantiatingComponent.class.isAssignableFrom( type ) && !type.isInterface()
      && !java.lang.reflect.Modifier.isAbstract( type.getModifiers() ) ) {
      component = instantiate( type );
    }
    return type.cast( component );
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
      collectionManager = new CollectionManager( this );
      // the host's own choice list: the names of its named periods (a field's Collection "NamedPeriod")
      for( NamedPeriod period : NamedPeriod.values() ) {
        collectionManager.getCollection( "NamedPeriod" ).add( new Value( period.getName() ) );
      }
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

  /**
   * Runs a script function, addressed as "<language>:<file>#<function>" (the file in the application
   * folder's scripts), in the session's interpreter with the object exported under the name.
   */
  public Object performScript( String address, String name, Object object ) {
    String path = address.indexOf( ':' ) >= 0 ? address.substring( address.indexOf( ':' ) + 1 ) : address;
    String function = null;
    if( path.indexOf( '#' ) >= 0 ) {
      function = path.substring( path.indexOf( '#' ) + 1 );
      path = path.substring( 0, path.indexOf( '#' ) );
    }
    String script;
    try {
      script = new String( java.nio.file.Files.readAllBytes( new File( fullname( "./scripts/" + path ) ).toPath() ), "UTF-8" );
    }
    catch( java.io.IOException ex ) {
      throw new ApplicationException( "Cannot read the script '" + path + "'", ex );
    }
    Interpreter interpreter = getInterpreter();
    interpreter.exportObject( name, object );
    Object result = interpreter.run( path, script );
    return function == null || function.length() == 0 ? result : interpreter.run( path + "#" + function, function + "();" );
  }

  /**
   * Runs a configured action such as "JSCRIPT(check());": the text between the first '(' and the
   * last ')' runs as a script of the session's interpreter, with the data exported as "data".
   */
  public void performAction( String action, Object data ) {
    int open = action.indexOf( '(' );
    int close = action.lastIndexOf( ')' );
    String script = open >= 0 && close > open ? action.substring( open + 1, close ) : action;
    getInterpreter().exportObject( "data", data );
    getInterpreter().run( action, script );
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

  /** The auto-start actions, in order (the host performs them once the session has started). */
  public List<Object> getAutoStartActions() {
    return autoStartActions;
  }

  /**
   * Registers a file for the session's file servlet and returns its id (1, 2, ... in the session; the
   * servlet serves it as "$APPREG_<id>_<name>"). The session keeps the files.
   */
  public long registerFile( File file ) {
    synchronized( registeredFiles ) {
      registeredFiles.add( file );
      return registeredFiles.size();
    }
  }

  /**
   * A folder for files the session writes and offers for download: { the folder, its name through
   * the symbolic name }. The folder (below dir, one per user) is made: the status report writes
   * into it at once even when not asked to create it. The symbolic name stands for dir from then on.
   */
  public String[] getDownloadableDirectories( String dir, String symbolicName, boolean create ) {
    String sub = user == null ? "session" + System.identityHashCode( this ) : user.getName().replace( ' ', '_' );
    File folder = new File( Fullname.fullname( dir ), sub );
    folder.mkdirs();
    downloadableDirectories.put( symbolicName, Fullname.fullname( dir ) );
    return new String[] { folder.getPath(), symbolicName + "/" + sub };
  }

  /** The folder a symbolic name ("$charts") stands for: the dir it was given with, else its folder in the application folder. */
  public String getDownloadableDirectory( String symbolicName ) {
    String dir = downloadableDirectories.get( symbolicName );
    return dir != null ? dir : Fullname.fullname( symbolicName.substring( 1 ) );
  }

  /**
   * The user's PersonalClipboard document (Employee = user name, Entries = links) in the Settings
   * datastore (else the default one): the one the user links to, else made, stored and linked on first
   * use. The session keeps it, so changes hold until it is saved.
   */
  public synchronized Document getPersonalClipboard() {
    if( personalClipboard != null ) {
      return personalClipboard;
    }
    User u = getUser();
    DocumentLink link = u == null ? null : u.getClipboard();
    if( link != null && !link.isNullLink() ) {
      try {
        personalClipboard = getDocument( link, false );
        return personalClipboard;
      }
      catch( DataNotFoundException ex ) {
        // gone: a new one is made
      }
    }
    Datastore datastore = getDatastore( "Settings" );
    Document clipboard = ( datastore != null ? datastore : getDefaultDatastore() ).createDocument( "PersonalClipboard" );
    if( u != null ) {
      clipboard.setValue( "Employee", u.getName() );
    }
    Value entries = clipboard.hasValue( "Entries" ) ? clipboard.getValue( "Entries" ) : null;
    if( entries == null || entries.getType() != Value.COLLECTION || entries.isNull() ) {
      clipboard.setValue( "Entries", new com.infodesire.v20.document.Collection() );
    }
    clipboard.save( true );
    if( u != null ) {
      u.setClipboard( new DocumentLink( clipboard ) );
    }
    personalClipboard = clipboard;
    return clipboard;
  }

  public ValueList getClipboard() {
    return clipboard;
  }

  public void setClipboard( ValueList clipboard ) {
    this.clipboard = clipboard;
  }

  /** Drops what the session holds for documents and views. */
  public void cleanup() {
    for( View view : getViews() ) {
      close( view );
    }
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

  /**
   * The display name of the linked document (without type: as cached in the current transaction, if
   * it is), or the link itself if it cannot be read.
   */
  public String getCaption( DocumentLink link, boolean withType ) {
    if( link == null || link.isNullLink() ) {
      return "";
    }
    if( !withType && transaction != null ) {
      String cached = getTransactionBasedDocumentCaptionCache().getCaption( link );
      if( cached != null ) {
        return cached;
      }
    }
    try {
      return getDocument( link, false ).getDisplayName( withType );
    }
    catch( RuntimeException ex ) {
      return link.toString();
    }
  }

  /** The caption of the linked document; this host has one client. */
  public String getCaption( String clientId, DocumentLink link, boolean withType ) {
    return getCaption( link, withType );
  }

  /** The captions of documents kept for the current transaction. */
  public TransactionBasedDocumentCaptionCache getTransactionBasedDocumentCaptionCache() {
    Transaction t = currentTransaction();
    synchronized( t ) {
      TransactionBasedDocumentCaptionCache cache = (TransactionBasedDocumentCaptionCache) t.get( this, TransactionBasedDocumentCaptionCache.class );
      if( cache == null ) {
        cache = new TransactionBasedDocumentCaptionCache();
        t.put( this, TransactionBasedDocumentCaptionCache.class, cache );
      }
      return cache;
    }
  }

  /** Sorts documents by their display names. */
  public Sorting getDescriptiveSorting() {
    return new DescriptiveSorting( this );
  }

  // ---- datastores and documents

  /**
   * Adds a datastore under a name. A session also sees the server's datastores: the first time it
   * asks for one, it gets its own datastore on the same data.
   */
  public void addDatastore( String name, Datastore datastore ) {
    synchronized( datastores ) {
      datastores.put( name, datastore );
    }
  }

  public Datastore getDatastore( String name ) {
    synchronized( datastores ) {
      Datastore datastore = datastores.get( name );
      if( datastore != null || server == null ) {
        return datastore;
      }
    }
    Datastore shared = server.getDatastore( name );
    if( shared == null ) {
      return null;
    }
    Datastore own = shared.copy();
    own.setApplication( this );
    synchronized( datastores ) {
      Datastore other = datastores.get( name );
      if( other != null ) {
        return other;
      }
      datastores.put( name, own );
    }
    return own;
  }

  /** The datastore "Default" (in memory if none was added; a session uses the server's). */
  public Datastore getDefaultDatastore() {
    Datastore datastore = getDatastore( "Default" );
    if( datastore == null ) {
      if( server != null ) {
        server.getDefaultDatastore();
        return getDatastore( "Default" );
      }
      synchronized( datastores ) {
        datastore = datastores.get( "Default" );
        if( datastore == null ) {
          datastore = new MemoryDatastore( "Default", this );
          datastores.put( "Default", datastore );
        }
      }
    }
    return datastore;
  }

  public Datastores getDatastores() {
    return Datastores.of( this );
  }

  public Datastore getCurrentDatastore() {
    return currentDatastore != null ? currentDatastore : getDefaultDatastore();
  }

  public void setCurrentDatastore( Datastore datastore ) {
    currentDatastore = datastore;
  }

  private Datastore datastore( String name ) {
    Datastore datastore = name == null || name.length() == 0 || name.equals( "." ) ? getDefaultDatastore() : getDatastore( name );
    if( datastore == null ) {
      throw new ApplicationException( "No datastore '" + name + "'" );
    }
    return datastore;
  }

  /** The linked document, read from its datastore. */
  public Document getDocument( DocumentLink link ) {
    if( link == null || link.isNullLink() ) {
      throw new DataNotFoundException( "Empty link" );
    }
    String name = link.getDatastore();
    Datastore datastore = name == null || name.length() == 0 || name.equals( "." ) ? getDefaultDatastore() : getDatastore( name );
    if( datastore == null ) {
      throw new DataNotFoundException( "No datastore '" + name + "' for " + link );
    }
    return datastore.load( link );
  }

  /** The linked document, read with or without access control. */
  public Document getDocument( DocumentLink link, boolean accessControl ) {
    DocumentLink copy = new DocumentLink( link );
    copy.setAccessControl( accessControl );
    return getDocument( copy );
  }

  public Document getDocument( String clientId, DocumentLink link, boolean accessControl ) {
    return getDocument( link, accessControl );
  }

  /** The documents the query finds in the default datastore (or the one the query names). */
  public CollectionDocument performQuery( Query query ) {
    return datastore( query.getDatastore() ).query( query );
  }

  public CollectionDocument perform( Query query ) {
    return performQuery( query );
  }

  public CollectionDocument perform( Query query, String datastoreName ) {
    return datastore( datastoreName ).query( query );
  }

  public CollectionDocument perform( Query query, Datastore datastore ) {
    return datastore.query( query );
  }

  /** A new, unsaved document of the type in the default datastore. */
  public Document createDocument( String type ) {
    return getDefaultDatastore().createDocument( type );
  }

  public Document createDocument( String datastoreName, String type ) {
    return datastore( datastoreName ).createDocument( type );
  }

  public Document createDocument( Datastore datastore, String type ) {
    return datastore.createDocument( type );
  }

  public Document create( String type ) {
    return createDocument( type );
  }

  public Document create( String datastoreName, String type ) {
    return createDocument( datastoreName, type );
  }

  public Document create( Datastore datastore, String type ) {
    return createDocument( datastore, type );
  }

  /** The template of the document type in the datastore, or null. */
  public DocumentTemplate getTemplate( Datastore datastore, String type ) {
    return datastore.getTemplateContainer().get( type );
  }

  public DocumentTemplate getTemplate( String datastoreName, String type ) {
    return getTemplate( datastore( datastoreName ), type );
  }

  public DocumentTemplate getTemplate( String type ) {
    return getTemplate( getDefaultDatastore(), type );
  }

  public boolean hasTemplate( String type ) {
    return getDefaultDatastore().getTemplateDatastore().getTemplate( type ) != null;
  }

  public boolean hasTemplate( String datastoreName, String type ) {
    return datastore( datastoreName ).getTemplateDatastore().getTemplate( type ) != null;
  }

  /** The document of the view on top; none with only the start page. */
  public Document getCurrentDocument() {
    return getCurrentView().getDocument();
  }

  public Transaction currentTransaction() {
    if( transaction == null ) {
      transaction = new Transaction();
    }
    return transaction;
  }

  public void startTransaction() {
    transaction = new Transaction();
  }

  public void endTransaction() {
    transaction = null;
  }

  /** Whether the document is being deleted in the current transaction. */
  public boolean isDeleting( Document document ) {
    return transaction != null && transaction.getDeleting( document );
  }

  // ---- document events

  /**
   * A document event (AfterCreate, OnChange_<Field>, ValidityChecking, BeforeInsert, ...) goes to
   * the document type's listener, found by name (ActionListener_<type> in the template listener
   * packages), and to the listeners registered for the type.
   */
  public void documentEvent( Document document, String event ) {
    ActionEvent actionEvent = new ActionEvent( document, ActionEvent.ACTION_PERFORMED, event );
    List<ExtendedActionListener> listeners = new ArrayList<ExtendedActionListener>();
    ExtendedActionListener listener = getDocumentListener( document.getType() );
    if( listener != null ) {
      listeners.add( listener );
    }
    synchronized( registeredListeners ) {
      List<ExtendedActionListener> registered = registeredListeners.get( document.getType() );
      if( registered != null ) {
        listeners.addAll( registered );
      }
    }
    for( ExtendedActionListener l : listeners ) {
      try {
        l.actionPerformed( actionEvent );
      }
      catch( RuntimeException ex ) {
        throw ex;
      }
      catch( Exception ex ) {
        throw new ApplicationException( ex );
      }
    }
    ViewCallbackType callback = "AfterInsert".equals( event ) ? ViewCallbackType.AFTER_INSERT
      : "AfterUpdate".equals( event ) ? ViewCallbackType.AFTER_UPDATE
      : "AfterDelete".equals( event ) ? ViewCallbackType.AFTER_DELETE : null;
    if( callback != null ) {
      for( View view : getViews() ) {
        if( shows( view, document ) ) {
          view.callBack( callback );
        }
      }
    }
  }

  /** Whether the view shows the document (the same one, or one with the same link). */
  private static boolean shows( View view, Document document ) {
    Document shown = view.getDocument();
    if( shown == document ) {
      return true;
    }
    if( shown == null || shown.getState() == 0 || document.getState() == 0 || !document.getType().equals( shown.getType() ) ) {
      return false;
    }
    try {
      return new DocumentLink( shown ).equals( new DocumentLink( document ) );
    }
    catch( RuntimeException ex ) {
      return false;
    }
  }

  /** The listener of the document type (one per session), or null if the program has none. */
  public ExtendedActionListener getDocumentListener( String type ) {
    synchronized( documentListeners ) {
      if( documentListeners.containsKey( type ) ) {
        return documentListeners.get( type );
      }
      ExtendedActionListener listener = null;
      for( int i = 0; i < TEMPLATE_LISTENER_PACKAGES.length && listener == null; i++ ) {
        try {
          Object candidate = Class.forName( TEMPLATE_LISTENER_PACKAGES[i] + ".ActionListener_" + type ).getDeclaredConstructor().newInstance();
          if( candidate instanceof ExtendedActionListener ) {
            listener = (ExtendedActionListener) candidate;
          }
        }
        catch( ClassNotFoundException ex ) {
          // no listener in this package
        }
        catch( ReflectiveOperationException ex ) {
          throw new ApplicationException( "Cannot create the listener of '" + type + "'", ex );
        }
      }
      documentListeners.put( type, listener );
      return listener;
    }
  }

  /** Registers another listener for the events of documents of the type. */
  public void registerDocumentActionListener( String datastoreName, String type, ExtendedActionListener listener ) {
    synchronized( registeredListeners ) {
      List<ExtendedActionListener> listeners = registeredListeners.get( type );
      if( listeners == null ) {
        listeners = new ArrayList<ExtendedActionListener>();
        registeredListeners.put( type, listeners );
      }
      listeners.add( listener );
    }
  }

  /** Sends an action ("actionEvent:X" or "X") to the document's listener. */
  public void performDocumentAction( Document document, String action ) {
    String command = action.startsWith( "actionEvent:" ) ? action.substring( "actionEvent:".length() ) : action;
    documentEvent( document, command );
  }

  // ---- views and what is shown

  /** The shown views of this session, the top one last. */
  public Vector<View> getViews() {
    synchronized( views ) {
      return new Vector<View>( views );
    }
  }

  /** The view on top; with none open, the host's start page (a plain view that holds the messages shown there). */
  public View getCurrentView() {
    synchronized( views ) {
      if( !views.isEmpty() ) {
        return views.lastElement();
      }
      if( startPage == null ) {
        startPage = new View( this );
        startPage.setName( "start page" );
      }
      return startPage;
    }
  }

  public boolean isStartPage( View view ) {
    return view != null && view == startPage;
  }

  /** Puts the view on top (moving it there if it is shown already). */
  public void showView( View view ) {
    synchronized( views ) {
      views.remove( view );
      views.add( view );
    }
  }

  /** Puts the view on top; this host has no separate windows, so the flag makes no difference. */
  public void showView( View view, boolean newWindow ) {
    showView( view );
  }

  /** Takes the view off the session's views; it no longer shows its document. */
  public void close( View view ) {
    synchronized( views ) {
      views.remove( view );
    }
    if( view.getDocument() != null ) {
      viewManager.unregisterViewForDocument( view, new DocumentLink( view.getDocument() ) );
    }
  }

  /**
   * Shows a view, document, message or exception: a view goes on top, a document on top in a new
   * view of it; messages and exceptions are held (exceptions are also logged).
   */
  public void show( Object object ) {
    if( object instanceof View ) {
      showView( (View) object );
      return;
    }
    if( object instanceof Document ) {
      Document document = (Document) object;
      View view;
      try {
        view = View.createDocumentView( this, document );
      }
      catch( RuntimeException ex ) {
        throw ex;
      }
      catch( Exception ex ) {
        throw new ApplicationException( ex );
      }
      if( document.getState() != 0 ) {
        viewManager.registerViewForDocument( view, new DocumentLink( document ) );
      }
      showView( view );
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

  /** What was shown (messages, exceptions) since the last call; the list is emptied. */
  public List<Object> takeShown() {
    synchronized( shown ) {
      List<Object> result = new ArrayList<Object>( shown );
      shown.clear();
      return result;
    }
  }

  /** Sends an action ("actionEvent:X" or "X") to the view's listener; "pico:<class>" of a ViewAction runs it on the view. */
  public void performViewAction( View view, String action ) {
    try {
      if( action != null && action.startsWith( "pico:" ) ) {
        Object made = instantiate( Class.forName( action.substring( "pico:".length() ) ) );
        if( made instanceof ViewAction ) {
          ( (ViewAction) made ).perform( view );
        }
        return;
      }
      view.performAction( action );
    }
    catch( RuntimeException ex ) {
      throw ex;
    }
    catch( Exception ex ) {
      throw new ApplicationException( ex );
    }
  }

  /**
   * Performs a configured action: "pico:<class>" makes an instance of the class by constructor
   * injection (the construction is the action); anything else goes to the view on top.
   */
  public void performViewAction( String action ) {
    if( action != null && action.startsWith( "pico:" ) ) {
      try {
        instantiate( Class.forName( action.substring( "pico:".length() ) ) );
      }
      catch( ClassNotFoundException ex ) {
        throw new ApplicationException( "No class for action '" + action + "'", ex );
      }
      return;
    }
    View view = getCurrentView();
    if( view != null ) {
      performViewAction( view, action );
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

  public void logError( String message ) {
    logger.error( message );
  }

  /** An exception the code could not deal with: logged and shown. */
  public void handleException( Throwable throwable ) {
    show( throwable );
  }

  public void handle( Throwable throwable ) {
    handleException( throwable );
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
