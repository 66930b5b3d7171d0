// Stand-in for the host framework's Server: the one server of this host, started on an
// application folder. It is itself an Application (the server session), holds the server
// container (parent of every session's container), the server properties, modules, datastores,
// server collections and the timed action manager, and opens a session per login.
package com.infodesire.v20.application;

import com.infodesire.v20.access.AccessManagerImpl;
import com.infodesire.v20.access.Directories;
import com.infodesire.v20.access.RestrictionManager;
import com.infodesire.v20.access.password.PasswordManager;
import com.infodesire.v20.application.action.DatastoreActionPersister;
import com.infodesire.v20.application.components.impl.AbstractComponentRepository;
import com.infodesire.v20.application.components.impl.ApplicationFactory;
import com.infodesire.v20.condition.ConditionManager;
import com.infodesire.v20.condition.config.ConditionsDatastoreConfiguration;
import com.infodesire.v20.consolidator.Manager;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.format.ValueFormatContainer;
import com.infodesire.v20.figures.FiguresManager;
import com.infodesire.v20.figures.cache.PersistentFigureCache;
import com.infodesire.v20.flow.config.FlowDatastoreConfiguration;
import com.infodesire.v20.gui.VisualConfig;
import com.infodesire.v20.locale.Captions;
import com.infodesire.v20.report.base.ReportDatastoreConfiguration;
import com.infodesire.v20.entity.RealmWorld;
import com.infodesire.v20.timedaction.TimedActionManager2;

import com.infodesire.v20.application.components.ConfigDatastore;
import com.infodesire.v20.datastore.DatastoreFactory;
import com.infodesire.v20.datastore.QueryManager;
import com.infodesire.v20.document.DocumentLink;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.LinkedHashMap;
import java.util.Map;

public class Server extends Application {

  /** The URL the application is served under. */
  public static final String APPLICATION_URL = "http://localhost/projectile/";

  private static Server server;

  private final File applicationFolder;
  private final Map<String, Value> serverProperties = new LinkedHashMap<String, Value>();
  private final Map<String, Object> modules = new LinkedHashMap<String, Object>();
  private final ServerCollectionManager serverCollectionManager = new ServerCollectionManager();
  private final TimedActionManager2 timedActionManager;
  private final DocumentPool documentPool = new DocumentPool();
  private final FileManager fileManager;

  /** Starts the server on the application folder; it becomes the running server. */
  public Server( File applicationFolder ) {
    super( true );
    this.applicationFolder = applicationFolder.getAbsoluteFile();
    fileManager = new FileManager( this.applicationFolder );
    synchronized( Server.class ) {
      server = this;
    }
    timedActionManager = new TimedActionManager2( this );
    registerOwnComponents();
    container.registerComponentInstance( Server.class, this );
    container.registerComponentInstance( ServerCollectionManager.class, serverCollectionManager );
    // the chart types the server offers (modules add theirs)
    serverCollectionManager.setCollection( "AvailableCharts", new com.infodesire.v20.document.Collection() );
    container.registerComponentInstance( TimedActionManager2.class, timedActionManager );
    container.registerComponentInstance( SymbolicNames.class, new SymbolicNames() );
    container.registerComponentImplementation( AccessManagerImpl.class );
    container.registerComponentImplementation( PasswordManager.class );
    container.registerComponentImplementation( Directories.class );
    container.registerComponentImplementation( RestrictionManager.class );
    container.registerComponentImplementation( RealmWorld.class );
    container.registerComponentImplementation( SystemConfig.class );
    container.registerComponentImplementation( DatastoreActionPersister.class );
    container.registerComponentImplementation( ApplicationFactory.class );
    container.registerComponentImplementation( Manager.class );
    container.registerComponentImplementation( FiguresManager.class );
    container.registerComponentImplementation( PersistentFigureCache.class );
    container.registerComponentImplementation( ConditionManager.class );
    container.registerComponentImplementation( ConditionsDatastoreConfiguration.class );
    container.registerComponentImplementation( FlowDatastoreConfiguration.class );
    container.registerComponentImplementation( ReportDatastoreConfiguration.class );
    container.registerComponentImplementation( VisualConfig.class );
    container.registerComponentImplementation( ValueFormatContainer.class );
    container.registerComponentImplementation( DatastoreFactory.class );
    container.registerComponentImplementation( Captions.class );
    putData( "SymbolicNames", getComponentOfType( SymbolicNames.class ) );
    ConfigDatastore configDatastore = new ConfigDatastore( this, new File( this.applicationFolder, "config" ).getPath() );
    addDatastore( ConfigDatastore.NAME, configDatastore );
    container.registerComponentInstance( ConfigDatastore.class, configDatastore );
    container.registerComponentInstance( QueryManager.class, new QueryManager() );
    setSystemProperty( "ApplicationPath", Value.create( this.applicationFolder.getPath() ) );
    setSystemProperty( "ApplicationURL", Value.create( APPLICATION_URL ) );
    readProperties( "system.properties", false );
    readProperties( "server.properties", true );
    // the host's temp folder (SystemConfig.getTmpDir) in the application folder
    new File( this.applicationFolder, new SystemConfig().getTmpDir() ).mkdirs();
  }

  /** Reads name=value lines of config/<file> (if there is one) as system or server properties. */
  private void readProperties( String file, boolean server ) {
    File source = new File( new File( applicationFolder, "config" ), file );
    if( !source.isFile() ) {
      return;
    }
    Properties properties = new Properties();
    try( Reader reader = new InputStreamReader( new FileInputStream( source ), StandardCharsets.UTF_8 ) ) {
      properties.load( reader );
    }
    catch( IOException ex ) {
      throw new ApplicationException( "Cannot read " + source, ex );
    }
    for( String name : properties.stringPropertyNames() ) {
      if( server ) {
        setServerProperty( name, Value.create( properties.getProperty( name ) ) );
      }
      else {
        setSystemProperty( name, Value.create( properties.getProperty( name ) ) );
      }
    }
  }

  /** The running server. */
  public static Server getServer() {
    synchronized( Server.class ) {
      return server;
    }
  }

  public static ServerCollectionManager getServerCollectionManager() {
    Server running = getServer();
    return running == null ? null : running.serverCollectionManager;
  }

  public File getApplicationFolder() {
    return applicationFolder;
  }

  /** Registers the classes of a server component repository in the server container. */
  public void addComponentRepository( AbstractComponentRepository repository ) {
    repository.registerIn( container );
  }

  /** Opens a session with its own container below the server's; the repositories' classes go into it. */
  public Application newApplication( AbstractComponentRepository... repositories ) {
    Application application = new Application( this );
    for( int i = 0; i < repositories.length; i++ ) {
      application.addComponentRepository( repositories[i] );
    }
    return application;
  }

  // ---- server properties and modules

  public Value getServerProperty( String name ) {
    synchronized( serverProperties ) {
      return serverProperties.get( name );
    }
  }

  /** The property, or null if it is not set. */
  public Value getServerProperty( String name, boolean required ) {
    Value value = getServerProperty( name );
    if( value == null && required ) {
      throw new ApplicationException( "Server property '" + name + "' is not set" );
    }
    return value;
  }

  public boolean hasServerProperty( String name ) {
    synchronized( serverProperties ) {
      return serverProperties.containsKey( name );
    }
  }

  public void setServerProperty( String name, Value value ) {
    synchronized( serverProperties ) {
      serverProperties.put( name, value );
    }
  }

  public void addModule( String name, Object module ) {
    synchronized( modules ) {
      modules.put( name, module );
    }
  }

  public Object getModule( String name ) {
    synchronized( modules ) {
      return modules.get( name );
    }
  }

  public boolean hasModule( String name ) {
    synchronized( modules ) {
      return modules.containsKey( name );
    }
  }

  // ---- server services

  public TimedActionManager2 getTimedActionManager() {
    return timedActionManager;
  }

  public DocumentPool getDocumentPool() {
    return documentPool;
  }

  public FileManager getFileManager() {
    return fileManager;
  }

  /** The URL under which a user outside opens the linked document. */
  public String createExternalDocumentURL( String clientId, DocumentLink link ) {
    return APPLICATION_URL + "Document?c=" + clientId + "&l=" + link;
  }

  /** Logs a profiling step. */
  public void profile( String message ) {
    logger.debug( "profile: " + message );
  }

}
