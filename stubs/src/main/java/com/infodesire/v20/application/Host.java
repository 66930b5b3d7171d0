// Stand-in for the host itself (the part that starts the program): boots the server on an application
// folder, builds the server container from the component repository its configuration names plus the
// framework's components, logs a user in (a servlet session, with the application container from the
// session repository), makes the program's start components and then reads host events from standard
// input (HostConsole). The datastores are kept as XML files under <folder>/data/<datastore>, document
// templates come from <folder>/templates/<type>/<type>.xml.
package com.infodesire.v20.application;

import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.components.ConfigDatastore;
import com.infodesire.v20.application.components.impl.AbstractComponentRepository;
import com.infodesire.v20.build.ApplicationBuilding;
import com.infodesire.v20.build.standard.StandardApplicationBuilder;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.MemoryDatastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.gui.Menu;
import com.infodesire.v20.gui.access.MenuAccessManager;
import com.infodesire.v20.gui.cgi.ServletApplicationImpl;
import com.infodesire.v20.mail.DocumentBasedMailerConfig;
import com.infodesire.v20.mail.InternalMailServer;
import com.infodesire.v20.mail.Mailer;
import com.infodesire.v20.message.MessageTemplatesAdapter;
import com.infodesire.v20.util.autonumber.AutoNumbers;
import com.infodesire.v20.workflow.WorkflowConfigRealm;
import com.infodesire.v20.workflow.WorkflowStarting;
import com.infodesire.v20.workflow.base.LazyWorkflowConfigDatastore;
import com.infodesire.v20.workflow.eventlog.EventLog;
import com.infodesire.v20.workflow.eventlog.EventLogTemplates;
import com.infodesire.v20.workflow.osworkflow.WorkflowRegistry;
import com.infodesire.v20.workflow.user.BsmUserManager;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public final class Host {

  /** The component repositories the host's configuration names: the server's and each session's. */
  public static final String SERVER_REPOSITORY = "de.norvovex.projectile.ProjectileServerComponents";
  public static final String APPLICATION_REPOSITORY = "de.norvovex.projectile.ProjectileApplicationComponents";

  /** The components the host makes when the server starts and when a session starts. */
  public static final String SERVER_START_COMPONENT = "de.norvovex.projectile.ProjectileServerImpl";
  public static final String SESSION_START_COMPONENT = "de.norvovex.projectile.Projectile";

  /** The datastores every server has, each kept under <folder>/data/<name>. */
  public static final String[] DATASTORES = { "Default", "Settings", "Rights", "Mail", LazyWorkflowConfigDatastore.DATASTORE_NAME };

  public static final String DEFAULT_USER = "admin";

  private Host() {
  }

  /**
   * java -jar: -DapplicationPath=<folder> (default ./app), -Duser=<login> (default admin). Starts the
   * server and the user's session and reads host events from standard input until quit.
   */
  public static void main( String[] args ) throws Exception {
    configureLogging();
    File folder = new File( System.getProperty( "applicationPath", "app" ) );
    String login = System.getProperty( "user", DEFAULT_USER );
    PrintStream out = new PrintStream( System.out, true, "UTF-8" );
    Server server = startServer( folder, login, out );
    Application application = login( server, login, out );
    out.println( "Projectile on " + server.getApplicationFolder() + ", user " + login + ". Type help for the commands." );
    new HostConsole( application, out ).run( new BufferedReader( new InputStreamReader( System.in, StandardCharsets.UTF_8 ) ) );
  }

  /** Log lines go to standard output (as "log LEVEL: message"), unless a log4j configuration is given. */
  static void configureLogging() {
    if( System.getProperty( "log4j.configuration" ) != null ) {
      return;
    }
    Logger root = Logger.getRootLogger();
    root.removeAllAppenders();
    root.addAppender( new ConsoleAppender( new PatternLayout( "log %p: %m%n" ), ConsoleAppender.SYSTEM_OUT ) );
    root.setLevel( Level.toLevel( System.getProperty( "log.level", "INFO" ) ) );
  }

  // ---- the server

  /**
   * Starts the server on the application folder (made if missing): its datastores and templates, the
   * framework's server components and modules, the server session run by the user, then the server
   * repository and its start component.
   */
  public static Server startServer( File folder, String user, PrintStream out ) {
    folder.mkdirs();
    // the framework's file paths (outbox, charts, workflows, scripts...) are read from this property
    System.setProperty( "applicationPath", folder.getPath() );
    Server server = new Server( folder );
    for( int i = 0; i < DATASTORES.length; i++ ) {
      server.addDatastore( DATASTORES[i], new MemoryDatastore( DATASTORES[i], server, new File( folder, "data/" + DATASTORES[i] ) ) );
    }
    loadTemplates( server, new File( folder, "templates" ) );

    Application.Container container = server.container;
    container.registerComponentImplementation( BsmUserManager.class );
    container.registerComponentImplementation( WorkflowRegistry.class );
    container.registerComponentImplementation( WorkflowStarting.class );
    container.registerComponentImplementation( LazyWorkflowConfigDatastore.class );
    container.registerComponentImplementation( WorkflowConfigRealm.class );
    container.registerComponentImplementation( EventLog.class );
    container.registerComponentImplementation( EventLogTemplates.class );
    container.registerComponentImplementation( InternalMailServer.class );
    container.registerComponentImplementation( MessageTemplatesAdapter.class );
    server.addModule( "Mailer", new Mailer( server, new DocumentBasedMailerConfig( mailerConfig( server ) ) ) );

    server.setUser( rightsUser( server, user ) );
    AbstractComponentRepository repository = repository( SERVER_REPOSITORY, out );
    if( repository != null ) {
      server.addComponentRepository( repository );
    }
    make( server, SERVER_START_COMPONENT, out );
    return server;
  }

  /** The Mailer's configuration: the Config document Daemon/Mailer, or an empty one. */
  private static Document mailerConfig( Server server ) {
    ConfigDatastore config = server.getComponentOfType( ConfigDatastore.class );
    Document document = config.getConfigDocument( "Daemon", "Mailer" );
    return document != null ? document : new DocumentImpl( server, "Daemon" );
  }

  /** Each document in the folder (<type>/<name>.xml) is the template of its document type in "Default". */
  private static void loadTemplates( Server server, File folder ) {
    if( !folder.isDirectory() ) {
      return;
    }
    Datastore templates = new MemoryDatastore( "Templates", server, folder );
    Datastore target = server.getDefaultDatastore();
    for( String type : templates.getTypes() ) {
      CollectionDocument found = templates.query( Query.create( false, type ) );
      if( found.getDocumentCount() > 0 ) {
        target.getTemplateDatastore().put( type, found.getDocument( 0 ) );
      }
    }
  }

  /** The rights user of the login; the host's user list is kept in memory, so the user is entered here. */
  private static User rightsUser( Application application, String login ) {
    AccessManager accessManager = application.getAccessManager();
    User user = accessManager.getUserByLogin( AccessManager.DEFAULT_CLIENT, login );
    if( user == null ) {
      user = accessManager.createUser( AccessManager.DEFAULT_CLIENT, login );
    }
    return user;
  }

  // ---- a session

  /**
   * Logs the user in: a servlet session (so the menus and areas are built) with the framework's
   * session components and the session repository; then the session's start component is made.
   */
  public static Application login( Server server, String login, PrintStream out ) {
    ServletApplicationImpl application = new ServletApplicationImpl( server );
    application.container.registerComponentImplementation( ApplicationBuilding.class );
    application.container.registerComponentImplementation( StandardApplicationBuilder.class );
    application.container.registerComponentImplementation( AutoNumbers.class );
    application.container.registerComponentImplementation( Menu.class );
    application.container.registerComponentImplementation( MenuAccessManager.class );
    AbstractComponentRepository repository = repository( APPLICATION_REPOSITORY, out );
    if( repository != null ) {
      application.addComponentRepository( repository );
    }
    rightsUser( server, login );
    application.login( login, null, false );
    make( application, SESSION_START_COMPONENT, out );
    return application;
  }

  /** The repository of that class, or null (said on out) if it is not in this build. */
  private static AbstractComponentRepository repository( String className, PrintStream out ) {
    try {
      return (AbstractComponentRepository) Class.forName( className ).getDeclaredConstructor().newInstance();
    }
    catch( ClassNotFoundException ex ) {
      out.println( "host: " + className + " is not in this build" );
      return null;
    }
    catch( ReflectiveOperationException ex ) {
      throw new ApplicationException( "Cannot make the repository " + className, ex );
    }
  }

  /** Makes the component of that type in the application's container; what goes wrong is said on out. */
  private static Object make( Application application, String className, PrintStream out ) {
    Class<?> type;
    try {
      type = Class.forName( className );
    }
    catch( ClassNotFoundException ex ) {
      out.println( "host: " + className + " is not in this build" );
      return null;
    }
    try {
      Object component = application.getComponentOfType( type );
      if( component == null ) {
        out.println( "host: no component " + className );
      }
      return component;
    }
    catch( RuntimeException ex ) {
      out.println( "host: " + className + " did not start: " + HostConsole.describe( ex ) );
      return null;
    }
  }

}
