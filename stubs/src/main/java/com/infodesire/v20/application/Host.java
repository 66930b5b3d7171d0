// Stand-in for the host itself (the part that starts the program): boots the server on an application
// folder, builds the server container from the component repository its configuration names plus the
// framework's components, logs a user in (a servlet session, with the application container from the
// session repository), makes the program's start components and then reads host events from standard
// input (HostConsole). The main datastore "Default" is an SQL database (H2) in <folder>/data, filled at
// first with the documents given in <folder>/data/Default; the others are kept as XML files under
// <folder>/data/<datastore>; document templates come from <folder>/templates/<datastore>/<type>/.
package com.infodesire.v20.application;

import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.components.ConfigDatastore;
import com.infodesire.v20.application.components.ProgrammingConstants;
import com.infodesire.v20.application.components.impl.AbstractComponentRepository;
import com.infodesire.v20.build.ApplicationBuilding;
import com.infodesire.v20.build.standard.StandardApplicationBuilder;
import com.infodesire.v20.datastore.CSVDatastore;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.ExchangeDatastore;
import com.infodesire.v20.datastore.MemoryDatastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.SQLDatastore;
import com.infodesire.v20.datastore.ldap.LDAPGateway;
import com.infodesire.v20.datastore.ldap.LdapDatastore;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.template.TemplateMetaContainer;
import com.infodesire.v20.document.mapping.processor.MappingEntity;
import com.infodesire.v20.gui.Menu;
import com.infodesire.v20.gui.access.MenuAccessManager;
import com.infodesire.v20.gui.cgi.ServletApplicationImpl;
import com.infodesire.v20.gui.cgi.hypergrid.config.SimpleHypergridConfig;
import com.infodesire.v20.mail.DocumentBasedMailerConfig;
import com.infodesire.v20.mail.InternalMailServer;
import com.infodesire.v20.mail.Mailer;
import com.infodesire.v20.message.MessageTemplatesAdapter;
import com.infodesire.v20.userpref.UserPreferences;
import com.infodesire.v20.util.autonumber.AutoNumbers;
import com.infodesire.v20.workflow.WorkflowConfigRealm;
import com.infodesire.v20.workflow.WorkflowStarting;
import com.infodesire.v20.workflow.base.LazyWorkflowConfigDatastore;
import com.infodesire.v20.condition.config.ConditionsRealm;
import com.infodesire.v20.workflow.eventlog.EventLog;
import com.infodesire.v20.workflow.eventlog.EventLogTemplates;
import com.infodesire.v20.workflow.osworkflow.WorkflowRegistry;
import com.infodesire.v20.workflow.user.BsmUserManager;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Host {

  /** The component repositories the host's configuration names: the server's and each session's. */
  public static final String SERVER_REPOSITORY = "de.norvovex.projectile.ProjectileServerComponents";
  public static final String APPLICATION_REPOSITORY = "de.norvovex.projectile.ProjectileApplicationComponents";

  /** The components the host makes when the server starts and when a session starts. */
  public static final String SERVER_START_COMPONENT = "de.norvovex.projectile.ProjectileServerImpl";
  public static final String SESSION_START_COMPONENT = "de.norvovex.projectile.Projectile";

  /** The datastores every server has (the running workflows' and the users' preferences too), each kept as XML files under <folder>/data/<name>. */
  public static final String[] DATASTORES = { "Settings", "Collections", "Rights", "Mail", LazyWorkflowConfigDatastore.DATASTORE_NAME,
    WorkflowRegistry.DATASTORE, UserPreferences.DATASTORE };

  public static final String DEFAULT_USER = "admin";

  private Host() {
  }

  /**
   * java -jar: -DapplicationPath=<folder> (default ./app), -Duser=<login> (default admin). Starts the
   * server and the user's session and reads host events from standard input until quit. The host
   * runs the program in its application folder (started there again if it was started elsewhere),
   * so the settings' relative paths (InvoicePath ...) name folders in it.
   */
  public static void main( String[] args ) throws Exception {
    File folder = new File( System.getProperty( "applicationPath", "app" ) ).getAbsoluteFile();
    folder.mkdirs();
    if( !folder.getCanonicalFile().equals( new File( "" ).getCanonicalFile() ) ) {
      List<String> command = new ArrayList<String>();
      command.add( new File( System.getProperty( "java.home" ), "bin/java" ).getPath() );
      command.addAll( ManagementFactory.getRuntimeMXBean().getInputArguments() );
      command.add( "-DapplicationPath=" + folder.getPath() );
      StringBuilder classPath = new StringBuilder();
      for( String entry : System.getProperty( "java.class.path" ).split( File.pathSeparator ) ) {
        classPath.append( classPath.length() > 0 ? File.pathSeparator : "" ).append( new File( entry ).getAbsolutePath() );
      }
      command.addAll( Arrays.asList( "-cp", classPath.toString(), Host.class.getName() ) );
      command.addAll( Arrays.asList( args ) );
      Process program = new ProcessBuilder( command ).directory( folder ).redirectErrorStream( true ).start();
      Thread input = new Thread( () -> {
        try( OutputStream to = program.getOutputStream() ) {
          byte[] buffer = new byte[4096];
          for( int n; ( n = System.in.read( buffer ) ) > 0; to.flush() ) {
            to.write( buffer, 0, n );
          }
        }
        catch( IOException ex ) {
          // the program has ended
        }
      } );
      input.setDaemon( true );
      input.start();
      program.getInputStream().transferTo( System.out );
      program.waitFor();
      System.out.flush();
      return;
    }
    String login = System.getProperty( "user", DEFAULT_USER );
    PrintStream out = new PrintStream( System.out, true, "UTF-8" );
    Server server = startServer( folder, login, out );
    Application application = login( server, login, out );
    out.println( "Projectile on " + server.getApplicationFolder() + ", user " + login + ". Type help for the commands." );
    new HostConsole( application, out ).run( new BufferedReader( new InputStreamReader( System.in, StandardCharsets.UTF_8 ) ) );
  }

  /**
   * Log lines go to standard output, one a message ("log LEVEL: message (exception: its message)"),
   * unless a log4j configuration is given (-Dlog4j.configuration, e.g. for stack traces).
   */
  static void configureLogging() {
    if( System.getProperty( "log4j.configuration" ) != null ) {
      return;
    }
    Logger root = Logger.getRootLogger();
    root.removeAllAppenders();
    root.addAppender( new ConsoleAppender( new PatternLayout( "log %p: %m%n" ) {

      public String format( LoggingEvent event ) {
        String line = super.format( event );
        ThrowableInformation thrown = event.getThrowableInformation();
        if( thrown == null || thrown.getThrowable() == null ) {
          return line;
        }
        String description = HostConsole.describe( thrown.getThrowable() );
        String text = line.trim();
        return ( text.endsWith( description ) ? text : text + " (" + description + ")" ) + LINE_SEP;
      }

      public boolean ignoresThrowable() {
        return false;
      }

    }, ConsoleAppender.SYSTEM_OUT ) );
    root.setLevel( Level.INFO );
  }

  // ---- the server

  /**
   * Starts the server on the application folder (made if missing): its datastores and templates, the
   * framework's server components and modules, the server session run by the user, then the server
   * repository and its start component.
   */
  public static Server startServer( File folder, String user, PrintStream out ) {
    configureLogging();
    folder.mkdirs();
    // the framework's file paths (outbox, charts, workflows, scripts...) are read from this property
    System.setProperty( "applicationPath", folder.getPath() );
    // the charts' JPEG images are encoded through ImageIO
    org.jfree.chart.encoders.ImageEncoderFactory.setImageEncoder( "jpeg", com.infodesire.v20.chart.JpegEncoder.class.getName() );
    Server server = new Server( folder );
    // the main datastore "Default" is an SQL database (H2, <folder>/data/Default.mv.db), as the program expects
    SQLDatastore main = new SQLDatastore( "Default", server, "jdbc:h2:file:" + new File( folder, "data/Default" ).getAbsolutePath(), "sa", "" );
    server.addDatastore( "Default", main );
    for( int i = 0; i < DATASTORES.length; i++ ) {
      server.addDatastore( DATASTORES[i], new MemoryDatastore( DATASTORES[i], server, new File( folder, "data/" + DATASTORES[i] ) ) );
    }
    addDatastores( server );
    loadTemplates( server, new File( folder, "templates" ) );
    addGiven( main, new File( folder, "data/Default" ) );

    Application.Container container = server.container;
    container.registerComponentImplementation( BsmUserManager.class );
    container.registerComponentImplementation( WorkflowRegistry.class );
    container.registerComponentImplementation( WorkflowStarting.class );
    container.registerComponentImplementation( LazyWorkflowConfigDatastore.class );
    container.registerComponentImplementation( WorkflowConfigRealm.class );
    container.registerComponentImplementation( EventLog.class );
    container.registerComponentImplementation( EventLogTemplates.class );
    // the realm of condition configurations is in the server's realm world from the start
    container.registerComponentImplementation( ConditionsRealm.class );
    server.getComponentOfType( ConditionsRealm.class );
    container.registerComponentImplementation( InternalMailServer.class );
    container.registerComponentImplementation( MessageTemplatesAdapter.class );
    container.registerComponentImplementation( TemplateMetaContainer.class );
    server.addModule( "Mailer", new Mailer( server, new DocumentBasedMailerConfig( mailerConfig( server ) ) ) );
    // the host's navigator menu, in which the program shows a collection (NavigateJobs)
    server.addModule( "NavigatorMenu", new com.infodesire.v20.document.util.NavigatorMenuModule() );
    // the host's Flyer module, which keeps the documents' folders of files (the server's component)
    server.addModule( "Flyer", server.getComponentOfType( com.infodesire.v20.flyer.Flyer.class ) );

    loadCollections( server );
    employeeUsers( server );
    // the server knows the configured actions too (the start's access migration reads them)
    loadActions( server );
    server.setUser( rightsUser( server, user ) );
    server.container.registerComponentInstance( User.class, server.getUser() );
    // the server is a session too: its container also holds what every session's holds
    addComponents( server, SERVER_REPOSITORY, out );
    // the type-safe enumerations of the server (ProgrammingConstants) publish their collections from the start
    server.container.getComponentInstancesOfType( ProgrammingConstants.class );
    addSessionComponents( server, out );
    // the modules may take the server's components
    addModules( server );
    make( server, SERVER_START_COMPONENT, out );
    return server;
  }

  /**
   * The modules the Config documents "Module" name (by their key): a module of the class their field
   * Classname names, made with the server, its configuration (of the class ConfigClassname names, else
   * of the constructor's, taking the document) and the server's components its constructor takes
   * further, also a component of the server; else the module is its configuration document.
   */
  private static void addModules( Server server ) {
    ConfigDatastore config = server.getComponentOfType( ConfigDatastore.class );
    CollectionDocument modules = config.query( Query.create( false, "Module" ) );
    for( int i = 0; i < modules.getDocumentCount(); i++ ) {
      Document document = modules.getDocument( i );
      String name = DocumentImpl.impl( document ).keyString();
      String className = document.hasValue( "Classname" ) ? document.stringValue( "Classname" ) : null;
      Object module = className == null || className.length() == 0 ? document : module( server, className, document );
      server.addModule( name, module );
      // a module is a component of the server too (found by its class)
      if( module != document ) {
        server.registerComponentInstance( module );
      }
    }
  }

  private static Object module( Application server, String className, Document document ) {
    try {
      for( java.lang.reflect.Constructor<?> constructor : Class.forName( className ).getConstructors() ) {
        Class<?>[] parameters = constructor.getParameterTypes();
        if( parameters.length >= 2 && parameters[0].isInstance( server ) ) {
          Object[] arguments = new Object[parameters.length];
          arguments[0] = server;
          Class<?> config = document.hasValue( "ConfigClassname" ) ? Class.forName( document.stringValue( "ConfigClassname" ) ) : parameters[1];
          arguments[1] = config.getConstructor( Document.class ).newInstance( document );
          for( int i = 2; i < parameters.length; i++ ) {
            arguments[i] = server.getComponentOfType( parameters[i] );
          }
          return constructor.newInstance( arguments );
        }
      }
    }
    catch( ReflectiveOperationException ex ) {
      throw new ApplicationException( "Cannot make the module " + className, ex );
    }
    throw new ApplicationException( "No constructor ( Application, configuration, ... ) in the module " + className );
  }

  /**
   * The datastores the Config documents "Datastore" name (by their key), of the kind their field Type
   * says: CSV (the files <type>_.csv in the folder Path, items separated by Separator), SQL (an H2
   * database at Path, one table a document type), Exchange (the contacts kept in the folder Path) or LDAP (an
   * LdapDatastore on Host:Port below BaseDN, bound as BindDN/Password, whose entries of ObjectClass are
   * documents DocumentType keyed by KeyAttribute; they map to the default datastore's MappedType through
   * the KeyMapper class, the fields of Fields "DefaultField=CustomField" carried over).
   */
  private static void addDatastores( Server server ) {
    ConfigDatastore config = server.getComponentOfType( ConfigDatastore.class );
    CollectionDocument datastores = config.query( Query.create( false, "Datastore" ) );
    for( int i = 0; i < datastores.getDocumentCount(); i++ ) {
      Document d = datastores.getDocument( i );
      String name = DocumentImpl.impl( d ).keyString();
      String type = d.stringValue( "Type" );
      if( type.equals( "CSV" ) ) {
        server.addDatastore( name, new CSVDatastore( name, server, server.fullname( d.stringValue( "Path" ) ), "\"",
          d.stringValue( "Separator" ), true, false, true, false, null, true ) );
      }
      else if( type.equals( "SQL" ) ) {
        server.addDatastore( name, new SQLDatastore( name, server, "jdbc:h2:file:" + server.fullname( d.stringValue( "Path" ) ), "sa", "" ) );
      }
      else if( type.equals( "Exchange" ) ) {
        server.addDatastore( name, new ExchangeDatastore( name, server, server.fullname( d.stringValue( "Path" ) ) ) );
      }
      else if( type.equals( "LDAP" ) ) {
        LdapDatastore ldap = new LdapDatastore( name, server, new LDAPGateway( d.stringValue( "Host" ), d.intValue( "Port" ),
          d.stringValue( "BindDN" ), d.stringValue( "Password" ), d.stringValue( "BaseDN" ) ) );
        ldap.mapType( d.stringValue( "DocumentType" ), d.stringValue( "ObjectClass" ), d.stringValue( "KeyAttribute" ) );
        server.addDatastore( name, ldap );
        MappingEntity mapping = ldap.getTemplateMappingProcessor().addMapping( d.stringValue( "MappedType" ),
          d.stringValue( "DocumentType" ), d.stringValue( "KeyMapper" ) );
        ValueList fields = d.collectionValue( "Fields" );
        for( int f = 0; f < fields.size(); f++ ) {
          String[] pair = fields.get( f ).stringValue().split( "=" );
          mapping.addField( pair[0], pair[1] );
        }
      }
      else {
        throw new ApplicationException( "Datastore " + name + ": no datastore of the type " + type );
      }
    }
  }

  /** The Mailer's configuration: the Config document Daemon/Mailer, or an empty one. */
  private static Document mailerConfig( Server server ) {
    ConfigDatastore config = server.getComponentOfType( ConfigDatastore.class );
    Document document = config.getConfigDocument( "Daemon", "Mailer" );
    return document != null ? document : new DocumentImpl( server, "Daemon" );
  }

  /**
   * The document templates: each document in <folder>/<datastore>/<type>/ is the template of its type
   * in that datastore (a changed template is saved there again).
   */
  private static void loadTemplates( Server server, File folder ) {
    File[] datastores = folder.listFiles();
    for( int i = 0; datastores != null && i < datastores.length; i++ ) {
      Datastore target = server.getDatastore( datastores[i].getName() );
      if( target == null || !datastores[i].isDirectory() ) {
        continue;
      }
      Datastore templates = new MemoryDatastore( "Templates", server, datastores[i] );
      templates.setHoldsTemplates( true );
      for( String type : templates.getTypes() ) {
        CollectionDocument found = templates.query( Query.create( false, type ) );
        if( found.getDocumentCount() > 0 ) {
          target.getTemplateDatastore().put( type, found.getDocument( 0 ) );
        }
      }
    }
  }

  /** Puts the documents given as XML files in the folder (<type>/<key>.xml) into the datastore, unless it holds them already. */
  private static void addGiven( Datastore datastore, File folder ) {
    if( !folder.isDirectory() ) {
      return;
    }
    Datastore given = new MemoryDatastore( "Given", datastore.getApplication(), folder );
    boolean actions = datastore.actionsActivated();
    datastore.activateActions( false );
    try {
      for( String type : given.getTypes() ) {
        CollectionDocument found = given.query( Query.create( false, type ) );
        for( int i = 0; i < found.getDocumentCount(); i++ ) {
          Document document = found.getDocument( i );
          if( !datastore.exists( type, DocumentImpl.impl( document ).keyString() ) ) {
            datastore.insert( document );
          }
        }
      }
    }
    finally {
      datastore.activateActions( actions );
    }
  }

  /**
   * The named value lists of the session: each Collection document (Name, Entries) of "Collections";
   * loaded for the server, they are also the server-wide lists (e.g. Priority).
   */
  private static void loadCollections( Application application ) {
    Datastore collections = application.getDatastore( "Collections" );
    CollectionDocument found = collections.query( Query.create( false, "Collection" ) );
    for( int i = 0; i < found.getDocumentCount(); i++ ) {
      Document collection = found.getDocument( i );
      Value entries = collection.getValue( "Entries" );
      if( entries != null && entries.getType() == Value.COLLECTION && !entries.isNull() ) {
        application.getCollectionManager().setCollection( collection.stringValue( "Name" ), entries.collectionValue() );
        if( application instanceof Server ) {
          application.getComponentOfType( ServerCollectionManager.class ).setCollection( collection.stringValue( "Name" ), entries.collectionValue() );
        }
      }
    }
  }

  /**
   * Every Employee of the main datastore has its rights user (named by the Employee's key, with its
   * Login and Active), as the program makes one for each employee it stores: one is entered here for
   * an Employee that has none yet (e.g. given in data/Default, or stored before the users were kept).
   */
  private static void employeeUsers( Application application ) {
    AccessManager accessManager = application.getAccessManager();
    CollectionDocument employees = application.getDatastore( "Default" ).query( Query.create( false, "Employee" ) );
    for( int i = 0; i < employees.getDocumentCount(); i++ ) {
      Document employee = employees.getDocument( i );
      String name = DocumentImpl.impl( employee ).keyString();
      if( accessManager.getUserByName( AccessManager.DEFAULT_CLIENT, name ) == null ) {
        User user = accessManager.createUser( AccessManager.DEFAULT_CLIENT, name );
        user.setLogin( employee.stringValue( "Login" ) );
        user.setActive( !employee.hasValue( "Active" ) || employee.booleanValue( "Active" ) );
        accessManager.update( user );
      }
    }
  }

  /** The rights user of the login (kept in the Rights datastore); one is entered here if there is none yet. */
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
   * session components and the session repository; then the session's start component is made, and
   * the grid configuration of the user's start page: the registered one (the program's
   * ProjectileHypergridSetup) is built; then the auto-start actions the session collected are
   * performed, as the console's action performs one (the view one opens is on top).
   */
  public static Application login( Server server, String login, PrintStream out ) {
    ServletApplicationImpl application = new ServletApplicationImpl( server );
    rightsUser( server, login );
    application.login( login, null, false );
    startSession( application, out );
    make( application, SimpleHypergridConfig.class.getName(), out );
    for( Object action : application.getAutoStartActions() ) {
      try {
        ( (com.infodesire.v20.action.Action) action ).perform( application );
        out.println( "auto-start " + action.getClass().getSimpleName() + " done" );
      }
      catch( RuntimeException ex ) {
        out.println( "host: the auto-start action " + action.getClass().getName() + " did not start: " + HostConsole.describe( ex ) );
      }
    }
    return application;
  }

  /** A logged-in session starts: the framework's session components, the user, the collections, the session's start component. */
  static void startSession( Application application, PrintStream out ) {
    addSessionComponents( application, out );
    // the logged-in user is a component of the session
    application.registerComponentInstance( User.class, application.getUser() );
    loadCollections( application );
    loadActions( application );
    make( application, SESSION_START_COMPONENT, out );
    makeModules( application, out );
  }

  /** The named actions the Config documents "Action" configure (by their key; Enabled, Visible, else both) go to the session's action manager. */
  private static void loadActions( Application application ) {
    ConfigDatastore config = application.getComponentOfType( ConfigDatastore.class );
    CollectionDocument actions = config.query( Query.create( false, "Action" ) );
    for( int i = 0; i < actions.getDocumentCount(); i++ ) {
      Document document = actions.getDocument( i );
      String name = DocumentImpl.impl( document ).keyString();
      boolean enabled = !document.hasValue( "Enabled" ) || document.booleanValue( "Enabled" );
      boolean visible = !document.hasValue( "Visible" ) || document.booleanValue( "Visible" );
      application.getActionManager().addAction( new Action( name, new com.infodesire.v20.locale.LocalizedString( "Action", name ), null, enabled, visible, null, null, null, null, null, null ), false );
    }
  }

  /** A session makes its own modules of the classes the Config documents "Module" name (as the server's); what goes wrong is said on out. */
  private static void makeModules( Application application, PrintStream out ) {
    ConfigDatastore config = application.getComponentOfType( ConfigDatastore.class );
    CollectionDocument modules = config.query( Query.create( false, "Module" ) );
    for( int i = 0; i < modules.getDocumentCount(); i++ ) {
      Document document = modules.getDocument( i );
      String className = document.hasValue( "Classname" ) ? document.stringValue( "Classname" ) : null;
      try {
        if( className != null && className.length() > 0 ) {
          module( application, className, document );
        }
      }
      catch( RuntimeException ex ) {
        out.println( "host: the module " + className + " did not start: " + HostConsole.describe( ex ) );
      }
    }
  }

  /** The framework's session components (build tree, legacy menu, auto numbers) and the session repository. */
  private static void addSessionComponents( Application application, PrintStream out ) {
    application.container.registerComponentImplementation( ApplicationBuilding.class );
    application.container.registerComponentImplementation( StandardApplicationBuilder.class );
    application.container.registerComponentImplementation( AutoNumbers.class );
    application.container.registerComponentImplementation( Menu.class );
    application.container.registerComponentImplementation( MenuAccessManager.class );
    addComponents( application, APPLICATION_REPOSITORY, out );
  }

  /** Registers the classes of the repository of that class (said on out if it is not in this build). */
  private static void addComponents( Application application, String className, PrintStream out ) {
    try {
      application.addComponentRepository( (AbstractComponentRepository) Class.forName( className ).getDeclaredConstructor().newInstance() );
    }
    catch( ClassNotFoundException ex ) {
      out.println( "host: " + className + " is not in this build" );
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
