// Stand-in for the host's user interface: reads host events from a reader, one a line, sends them to the
// session as the host would (document events to the document type's listener, view events to the view's
// listener, menu actions, charts, external commands, timed actions, daemons) and prints what the code
// shows: documents, views with their components, dialogs and messages, what was shown, and errors.
package com.infodesire.v20.application;

import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.application.components.InstantiatingComponent;
import com.infodesire.v20.application.components.impl.BasicDaemon;
import com.infodesire.v20.area.impl.AreaSubNode;
import com.infodesire.v20.build.ApplicationBuilding;
import com.infodesire.v20.build.impl.AbstractBuildNode;
import com.infodesire.v20.build.impl.ActionBuildNode;
import com.infodesire.v20.build.impl.LegacyMenuEntryBuildNode;
import com.infodesire.v20.chart.Chart;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ReportBasedChart;
import com.infodesire.v20.chart.calendar.CalendarEntry;
import com.infodesire.v20.chart.calendar.impl.VelocityCalendarRenderer;
import com.infodesire.v20.cron.base.AbstractCronJob;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.figures.FigureFactory;
import com.infodesire.v20.figures.FigureId;
import com.infodesire.v20.figures.FigureParam;
import com.infodesire.v20.figures.FiguresManager;
import com.infodesire.v20.figures.Result;
import com.infodesire.v20.figures.base.BasicParam;
import com.infodesire.v20.figures.constants.FigureAgeMode;
import com.infodesire.v20.gui.Menu;
import com.infodesire.v20.gui.MenuEntry;
import com.infodesire.v20.gui.SimpleSelectorView;
import com.infodesire.v20.gui.SimpleUploadDialog;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.MiniCalendar;
import com.infodesire.v20.gui.cgi.ServletApplicationImpl;
import com.infodesire.v20.gui.view.ParentComponent;
import com.infodesire.v20.intro.consolidate.ConsolidateEntry;
import com.infodesire.v20.intro.consolidate.ConsolidatePlugin;
import com.infodesire.v20.intro.consolidate.ConsolidatePluginContainer;
import com.infodesire.v20.intro.consolidate.ConsolidateViewIntroPlugin;
import com.infodesire.v20.intro.my.PluginRegistry;
import com.infodesire.v20.intro.my.impl.AbstractDocumentListPlugin;
import com.infodesire.v20.mail.mail2.Addressbook;
import com.infodesire.v20.mail.mail2.MailRecipient;
import com.infodesire.v20.report.ReportMaker;
import com.infodesire.v20.timedaction.TimedAction;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.workflow.osworkflow.WorkflowRegistry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HostConsole {

  public static final String HELP =
      "new <DocType> [Field=Value ...]   create a document\n"
    + "open <DocType> [Field=Value ...]  a new document in its view, not stored yet (press Save stores it)\n"
    + "set <Link> Field=Value ...        change it\n"
    + "delete <Link>                     delete it\n"
    + "show <Link> | list <DocType>      open a document in its view / print all of a type\n"
    + "action <class>|<node> [<Link>]    a menu action (a node of the start page's menus and areas, or a class), or a list\n"
    + "                                  of the start page (an intro plugin, an overview plugin by name): its entries\n"
    + "view                              print the view on top (the start page when none is open)\n"
    + "close                             close the view on top\n"
    + "fill Field=Value ...              set fields of the view on top (Field=\"\" empties one; Entries=[<Link>, ...] ticks\n"
    + "                                  entries of a list)\n"
    + "select <Field> [<Entry>, ...]     tick entries (links or text) of a list field of the view on top, untick the others\n"
    + "upload <file>                     upload a file into the upload dialog on top\n"
    + "choices <Field>                   the entries a choice field of the view on top offers; a field's query that the\n"
    + "                                  program did not add is a stored one (data/Settings/IDQLQuery/, by its Name)\n"
    + "press <command>                   a button's action (also in subviews), a document action, the host's Save/Cancel of a\n"
    + "                                  document view or OK of a chart node's parameters (runs its chart), else the view's\n"
    + "                                  listener gets the command (or answer its dialog)\n"
    + "chart <DocType> <ChartAction> [Field=Value ...]   run a registered chart\n"
    + "command <name>                    an external command (come, leave)\n"
    + "timed <name>                      run a timed action or plug-in now\n"
    + "vote <workflow> yes|no [comment]  cast the user's open ballot in a running workflow (its number)\n"
    + "vote <workflow> [<action>]        the extra actions of that ballot (name \"caption\"), or perform one (by name or caption)\n"
    + "addressbook [<Name>]              the address books of the directory service, or the entries of one\n"
    + "figure <Link> [<Figure>] [<from> <to>]   the figures registered for the document's type (or the one named), as\n"
    + "                                  their factories compute them: in total, or of the period\n"
    + "daemon <class> [<ConfigLink>]     run a cron job or daemon once (a daemon: one pass)\n"
    + "quit\n"
    + "A link is //.:<Datastore>/<Type>/<Key> or <Type>/<Key> (in Default); a value with spaces is quoted: Name=\"Acme Ltd\"; a collection's items are a comma apart, optionally in [ ]: [<Link>, <Link>].";

  private final Application application;
  private final PrintStream out;
  private final Map<View, Integer> messagesPrinted = new IdentityHashMap<View, Integer>();
  private final Map<View, ViewDialog> dialogsPrinted = new IdentityHashMap<View, ViewDialog>();
  private final Map<View, Object> logsPrinted = new IdentityHashMap<View, Object>();
  /** The parameter views of the area's chart nodes opened, with their node. */
  private final Map<View, AreaSubNode> paramViews = new IdentityHashMap<View, AreaSubNode>();

  public HostConsole( Application application, PrintStream out ) {
    this.application = application;
    this.out = out;
  }

  /** Reads and performs lines until quit or the end of the input. */
  public void run( BufferedReader in ) throws IOException {
    boolean echo = System.console() == null;
    String line;
    while( ( line = in.readLine() ) != null ) {
      if( line.trim().length() == 0 || line.trim().startsWith( "#" ) ) {
        continue;
      }
      if( echo ) {
        out.println( "> " + line.trim() );
      }
      if( !perform( line ) ) {
        break;
      }
    }
  }

  /**
   * Performs one line (one request, in its own transaction); false after quit. What goes wrong is
   * printed as an error; a request the program or the host refuses leaves nothing stored.
   */
  public boolean perform( String line ) {
    List<String> words = split( line );
    if( words.isEmpty() ) {
      return true;
    }
    String command = words.get( 0 );
    List<String> args = words.subList( 1, words.size() );
    View before = application.getCurrentView();
    boolean refused = false;
    com.infodesire.v20.datastore.Datastore.beginRequest();
    try {
      if( command.equals( "quit" ) ) {
        return false;
      }
      else if( command.equals( "help" ) ) {
        out.println( HELP );
      }
      else if( command.equals( "new" ) ) {
        create( need( args, 1, "new <DocType> [Field=Value ...]" ).get( 0 ), args.subList( 1, args.size() ) );
      }
      else if( command.equals( "set" ) ) {
        change( need( args, 2, "set <Link> Field=Value ..." ).get( 0 ), args.subList( 1, args.size() ) );
      }
      else if( command.equals( "delete" ) ) {
        Document document = application.getDocument( link( need( args, 1, "delete <Link>" ).get( 0 ) ) );
        document.delete();
        out.println( "deleted " + new DocumentLink( document ) );
      }
      else if( command.equals( "show" ) ) {
        show( application.getDocument( link( need( args, 1, "show <Link>" ).get( 0 ) ) ) );
      }
      else if( command.equals( "list" ) ) {
        list( need( args, 1, "list <DocType>" ).get( 0 ) );
      }
      else if( command.equals( "action" ) ) {
        action( need( args, 1, "action <class> [<Link>]" ).get( 0 ), args.size() > 1 ? args.get( 1 ) : null );
      }
      else if( command.equals( "view" ) ) {
        View view = application.getCurrentView();
        if( application.isStartPage( view ) ) {
          printStartPage();
        }
        else {
          print( view );
        }
        return true;
      }
      else if( command.equals( "close" ) ) {
        View view = currentView();
        application.close( view );
        out.println( "closed " + ( view.getName() != null ? view.getName() : view.getClass().getSimpleName() ) );
      }
      else if( command.equals( "fill" ) || command.equals( "open" ) ) {
        // open gives the new document its fields (its parent) before it is shown, then fills them as fill does:
        // what is typed holds against the view's own preset
        if( command.equals( "open" ) ) {
          Document document = application.createDocument( need( args, 1, "open <DocType> [Field=Value ...]" ).get( 0 ) );
          assign( document, args.subList( 1, args.size() ) );
          show( document );
        }
        View view = currentView();
        for( String assignment : command.equals( "open" ) ? args.subList( 1, args.size() ) : need( args, 1, "fill Field=Value ..." ) ) {
          String[] fv = assignment( assignment );
          if( view.getDocument() instanceof CollectionDocument && fv[0].equals( "Entries" ) ) {
            select( ( (CollectionDocument) view.getDocument() ).getCollection(), fv[1] );
          }
          else if( view instanceof SimpleSelectorView && fv[0].equals( "Entries" ) ) {
            select( ( (SimpleSelectorView) view ).getCollection(), fv[1] );
          }
          else {
            // a list [a, b] and a link (<Type>/<Key> or //...) are given as such, other text as text;
            // nothing (Field="") empties the field: it has no value
            view.fill( fv[0], fv[1].length() == 0 ? new Value() : fv[1].startsWith( "[" ) && fv[1].endsWith( "]" ) ? collection( fv[1] )
              : fv[1].startsWith( "//" ) || fv[1].matches( "[A-Z]\\w*/[^/\\s]+" ) ? new Value( link( fv[1] ) ) : new Value( fv[1] ) );
          }
        }
      }
      else if( command.equals( "select" ) ) {
        need( args, 1, "select <Field> [<Entry>, ...]" );
        if( !select( currentView(), args.get( 0 ), collection( String.join( " ", args.subList( 1, args.size() ) ) ).collectionValue() ) ) {
          throw new ApplicationException( "The view on top has no list field " + args.get( 0 ) );
        }
      }
      else if( command.equals( "choices" ) ) {
        choices( currentView(), need( args, 1, "choices <Field>" ).get( 0 ) );
      }
      else if( command.equals( "upload" ) ) {
        View view = currentView();
        if( !( view instanceof SimpleUploadDialog ) ) {
          throw new ApplicationException( "No upload dialog is shown" );
        }
        ( (SimpleUploadDialog) view ).upload( new java.io.File( need( args, 1, "upload <file>" ).get( 0 ) ) );
      }
      else if( command.equals( "press" ) ) {
        press( need( args, 1, "press <command>" ).get( 0 ) );
      }
      else if( command.equals( "chart" ) ) {
        need( args, 2, "chart <DocType> <ChartAction> [Field=Value ...]" );
        chart( args.get( 0 ), args.get( 1 ), args.subList( 2, args.size() ) );
      }
      else if( command.equals( "command" ) ) {
        String name = need( args, 1, "command <name>" ).get( 0 );
        Object made = ServletApplicationImpl.runExternalCommand( application, name );
        out.println( made == null ? "no external command " + name : "command " + name + " done" );
      }
      else if( command.equals( "timed" ) ) {
        timed( need( args, 1, "timed <name>" ).get( 0 ) );
      }
      else if( command.equals( "vote" ) ) {
        need( args, 1, "vote <workflow> yes|no [comment] | vote <workflow> [<action>]" );
        if( args.size() > 1 && ( args.get( 1 ).equals( "yes" ) || args.get( 1 ).equals( "no" ) ) ) {
          vote( Long.parseLong( args.get( 0 ) ), args.get( 1 ).equals( "yes" ), args.size() > 2 ? args.get( 2 ) : null );
        }
        else {
          extraAction( Long.parseLong( args.get( 0 ) ), args.size() > 1 ? args.get( 1 ) : null );
        }
      }
      else if( command.equals( "addressbook" ) ) {
        addressbook( args.isEmpty() ? null : args.get( 0 ) );
      }
      else if( command.equals( "figure" ) ) {
        need( args, 1, "figure <Link> [<Figure>] [<from> <to>]" );
        figure( args.get( 0 ), args.size() % 2 == 0 ? args.get( 1 ) : null, args.size() > 2 ? args.subList( args.size() - 2, args.size() ) : null );
      }
      else if( command.equals( "daemon" ) ) {
        daemon( need( args, 1, "daemon <class> [<ConfigLink>]" ).get( 0 ), args.size() > 1 ? args.get( 1 ) : null );
      }
      else {
        out.println( "unknown command " + command + " (help lists the commands)" );
      }
    }
    catch( Throwable ex ) {
      // refused by the program or the host (their exceptions), not a fault of the code (the JVM's own)
      refused = !( ex instanceof Error || ex.getClass().getName().startsWith( "java." ) );
      out.println( "error: " + describe( ex ) );
    }
    finally {
      // a host event is one request: what its transaction kept (e.g. computation caches) ends with it
      application.endTransaction();
      // a refused one is undone, the users and groups of the access manager with it
      com.infodesire.v20.datastore.Datastore.endRequest( refused );
      if( refused && application.getAccessManager() != null ) {
        application.getAccessManager().reload();
      }
    }
    printShown( before );
    return true;
  }

  // ---- documents

  private void create( String type, List<String> assignments ) {
    Document document = application.createDocument( type );
    assign( document, assignments );
    document.save( true );
    out.println( "created " + new DocumentLink( document ) );
    printFields( document, false );
  }

  private void change( String link, List<String> assignments ) {
    Document document = application.getDocument( link( link ) );
    assign( document, assignments );
    document.save( true );
    out.println( "changed " + new DocumentLink( document ) );
    printFields( document, false );
  }

  /** Sets each field (converted to its type; a collection from items a comma apart, Type/Key a link) and sends OnChange_<Field>. */
  private void assign( Document document, List<String> assignments ) {
    for( String assignment : assignments ) {
      String[] fv = assignment( assignment );
      Value old = document.getValue( fv[0] );
      byte type = old == null ? Value.STRING : old.getType();
      Value value;
      if( fv[1].length() == 0 ) {
        value = Value.create( type );
      }
      else if( type == Value.DOCUMENTLINK ) {
        value = new Value( link( fv[1] ) );
      }
      else if( type == Value.COLLECTION ) {
        value = collection( fv[1] );
      }
      else {
        value = new Value( fv[1], type );
      }
      boolean notify = document.isNotifyOn();
      document.setNotifyOn( false ); // the entry's OnChange follows, whether the value changed or not
      document.setValue( fv[0], value );
      document.setNotifyOn( notify );
      application.documentEvent( document, "OnChange_" + fv[0] );
    }
  }

  /** A collection field's entries typed as [a, b]: links (<Type>/<Key> or //...) as links, other entries as text. */
  private Value collection( String text ) {
    com.infodesire.v20.document.Collection values = new com.infodesire.v20.document.Collection( application );
    String inner = text.startsWith( "[" ) && text.endsWith( "]" ) ? text.substring( 1, text.length() - 1 ) : text;
    for( String entry : inner.split( "," ) ) {
      entry = entry.trim();
      if( entry.length() > 0 ) {
        values.add( entry.indexOf( '/' ) > 0 || entry.startsWith( "//" ) ? new Value( link( entry ) ) : new Value( entry ) );
      }
    }
    return new Value( values );
  }

  /** The entries of a list the user ticks ([<Link>, <Link>]); the others are not selected. */
  private void select( com.infodesire.v20.document.Collection entries, String text ) {
    com.infodesire.v20.document.Collection chosen = collection( text ).collectionValue();
    for( int i = 0; i < entries.size(); i++ ) {
      entries.setSelected( i, chosen.contains( new Value( entries.get( i ).documentLinkValue() ) ) );
    }
  }

  private void list( String type ) {
    CollectionDocument found = application.performQuery( Query.create( true, type ) );
    for( int i = 0; i < found.getDocumentCount(); i++ ) {
      out.println( line( found.getDocument( i ) ) );
    }
    out.println( found.getDocumentCount() + " " + type + " document(s)" );
  }

  /** The document on one line: its link and the fields (other than the key) that hold a value. */
  private static String line( Document document ) {
    StringBuilder line = new StringBuilder( new DocumentLink( document ).toString() );
    DocumentImpl impl = DocumentImpl.impl( document );
    for( int f = 0; f < impl.fieldCount(); f++ ) {
      String text = text( document.getValue( f ) );
      if( text.length() > 0 && !document.isKey( f ) ) {
        line.append( "  " ).append( document.getName( f ) ).append( '=' ).append( text );
      }
    }
    return line.toString();
  }

  /** Opens the document in its view, as the host does (printed after the command); if that fails, prints it. */
  private void show( Document document ) {
    try {
      application.show( document );
    }
    catch( RuntimeException ex ) {
      print( document );
      throw ex;
    }
  }

  private void print( Document document ) {
    out.println( new DocumentLink( document ).toString() );
    printFields( document, true );
  }

  /** The fields (all, or those with a value) one a line. */
  private void printFields( Document document, boolean all ) {
    DocumentImpl impl = DocumentImpl.impl( document );
    for( int f = 0; f < impl.fieldCount(); f++ ) {
      String text = text( document.getValue( f ) );
      if( all || text.length() > 0 ) {
        out.println( "  " + document.getName( f ) + ": " + text );
      }
    }
  }

  /** The value as text: a link as a link, a collection as [a, b], nothing for null or an empty collection. */
  static String text( Value value ) {
    if( value == null || value.isNull() || value.getType() == Value.COLLECTION && value.collectionValue().size() == 0 ) {
      return "";
    }
    if( value.getType() == Value.DOCUMENTLINK ) {
      return String.valueOf( value.documentLinkValue() );
    }
    if( value.getType() == Value.COLLECTION ) {
      ValueList list = value.collectionValue();
      StringBuilder b = new StringBuilder( "[" );
      for( int i = 0; i < list.size(); i++ ) {
        b.append( i > 0 ? ", " : "" ).append( text( list.get( i ) ) );
      }
      return b.append( ']' ).toString();
    }
    return value.stringValue();
  }

  // ---- menu actions, charts, commands, timed actions, daemons

  /**
   * The action of the build tree's node of that name or action class (a menu entry, an area's action)
   * is performed; else a GeneralAction of that class gets init and perform (with the linked document,
   * if any), an Action perform, a view is opened.
   */
  private void action( String className, String link ) throws Exception {
    if( openStartPageList( className ) ) {
      return;
    }
    MenuEntry calendar = (MenuEntry) application.getMenu().getRoot().find( className );
    if( calendar instanceof MiniCalendar ) {
      // a day of the menu's small calendar is clicked: the given one, else today
      String day = link != null ? link : new SimpleDateFormat( "dd.MM.yyyy" ).format( new java.util.Date() );
      for( ExtendedActionListener listener : ( (MiniCalendar) calendar ).getActionListeners() ) {
        listener.actionPerformed( new java.awt.event.ActionEvent( calendar, 0, "select:" + day ) );
      }
      return;
    }
    ApplicationBuilding building = application.getComponentOfType( ApplicationBuilding.class );
    com.infodesire.v20.action.Action node = building == null ? null : findAction( building.getRoot(), className );
    if( node != null ) {
      node.perform( application );
      out.println( "action " + node.getClass().getSimpleName() + " done" );
      return;
    }
    AreaSubNode areaNode = building == null ? null : findAreaNode( building.getRoot(), className );
    if( areaNode != null && areaNode.getParamView() != null ) {
      application.showView( areaNode.getParamView() );
      paramViews.put( areaNode.getParamView(), areaNode );
      return;
    }
    Menu.Entry entry = building == null ? null : findMenuEntry( building.getRoot(), className );
    entry = entry != null ? entry : findClassicEntry( className );
    Class<?> type = Class.forName( entry != null ? entry.getActionClass() : className );
    Object source = link == null ? null : application.getDocument( link( link ) );
    if( GeneralAction.class.isAssignableFrom( type ) ) {
      GeneralAction action = (GeneralAction) type.getDeclaredConstructor().newInstance();
      action.init( application );
      action.perform( source );
    }
    else if( com.infodesire.v20.action.Action.class.isAssignableFrom( type ) ) {
      ( (com.infodesire.v20.action.Action) application.instantiate( type ) ).perform( application );
    }
    else if( InstantiatingComponent.class.isAssignableFrom( type ) ) {
      application.instantiate( type );
    }
    else if( View.class.isAssignableFrom( type ) ) {
      // a view the configuration opens: made with the session and the entry's arguments, else from the components
      application.showView( (View) ( entry != null && entry.getArguments().length > 0 ? make( type, entry.getArguments() ) : application.instantiate( type ) ) );
    }
    else {
      throw new ApplicationException( className + " is not a menu action" );
    }
    out.println( "action " + type.getSimpleName() + " done" );
  }

  /** The node of that name inside an area, or null. */
  private static AreaSubNode findAreaNode( AbstractBuildNode node, String name ) {
    if( node instanceof AreaSubNode && name.equals( node.getName() ) ) {
      return (AreaSubNode) node;
    }
    for( AbstractBuildNode child : node.getChildren() ) {
      AreaSubNode found = findAreaNode( child, name );
      if( found != null ) {
        return found;
      }
    }
    return null;
  }

  /** The view made with the session and the arguments (text, or true/false for a boolean). */
  private Object make( Class<?> type, String[] arguments ) throws Exception {
    for( java.lang.reflect.Constructor<?> constructor : type.getConstructors() ) {
      Class<?>[] parameters = constructor.getParameterTypes();
      if( parameters.length == arguments.length + 1 && parameters[0].isInstance( application ) ) {
        Object[] values = new Object[parameters.length];
        values[0] = application;
        for( int i = 1; i < values.length; i++ ) {
          values[i] = parameters[i] == boolean.class ? (Object) Boolean.valueOf( arguments[i - 1] ) : arguments[i - 1];
        }
        return constructor.newInstance( values );
      }
    }
    throw new ApplicationException( "No constructor of " + type.getName() + " for " + arguments.length + " argument(s)" );
  }

  /** The entry of that name (with an action) of a top-level classic menu the build tree does not hold, or null. */
  private Menu.Entry findClassicEntry( String name ) {
    for( Iterator menus = application.getMenu().getRoot().iterator(); menus.hasNext(); ) {
      Menu.Entry found = (Menu.Entry) ( (Menu.Entry) menus.next() ).find( name );
      if( found != null && found.hasAction() ) {
        return found;
      }
    }
    return null;
  }

  /** The entry of that name (with an action) of the classic menu under a node of the build tree, or null. */
  private static Menu.Entry findMenuEntry( AbstractBuildNode node, String name ) {
    Iterator entries = node instanceof LegacyMenuEntryBuildNode ? ( (LegacyMenuEntryBuildNode) node ).getMenuEntry().iterator() : null;
    while( entries != null && entries.hasNext() ) {
      Menu.Entry entry = (Menu.Entry) entries.next();
      if( entry.hasAction() && entry.getName().equals( name ) ) {
        return entry;
      }
    }
    for( AbstractBuildNode child : node.getChildren() ) {
      Menu.Entry found = findMenuEntry( child, name );
      if( found != null ) {
        return found;
      }
    }
    return null;
  }

  private static com.infodesire.v20.action.Action findAction( AbstractBuildNode node, String name ) {
    if( node instanceof ActionBuildNode ) {
      com.infodesire.v20.action.Action action = ( (ActionBuildNode) node ).getAction();
      if( action != null && ( name.equals( node.getName() ) || name.equals( action.getClass().getName() ) ) ) {
        return action;
      }
    }
    for( AbstractBuildNode child : node.getChildren() ) {
      com.infodesire.v20.action.Action found = findAction( child, name );
      if( found != null ) {
        return found;
      }
    }
    return null;
  }

  /**
   * The chart's parameter document (AfterCreate, the fields, ChartAction) in its view, then the chart
   * registered for the type and action: a report based chart runs through doChart, any other is
   * executed and its result shown.
   */
  private void chart( String type, String chartAction, List<String> assignments ) throws Exception {
    Chart chart = ChartRegistry.createChart( application, type, chartAction );
    Document parameters = application.createDocument( type );
    assign( parameters, assignments );
    chart( chart, chartAction, parameters );
  }

  /**
   * A chart node's parameter view confirmed: the node's chart (the chart action of its name, registered
   * for one parameter document type) runs on a parameter document holding the values filled in; the
   * node's named Period only gives Start and End (its ConfirmPeriod), it is not the chart's Period.
   */
  private void chartNode( AreaSubNode node, View paramView ) throws Exception {
    List<String> types = ChartRegistry.getChartDocumentTypes( node.getName() );
    if( types.size() != 1 ) {
      throw new ApplicationException( "No one chart is registered for " + node.getName() + ": " + types );
    }
    Chart chart = ChartRegistry.createChart( application, types.get( 0 ), node.getName() );
    Document parameters = application.createDocument( types.get( 0 ) );
    Document filled = paramView.getDocument();
    for( int f = 0; f < DocumentImpl.impl( filled ).fieldCount(); f++ ) {
      if( parameters.hasValue( filled.getName( f ) ) && !filled.getName( f ).equals( "Period" ) ) {
        parameters.setValue( filled.getName( f ), filled.getValue( f ) );
      }
    }
    application.close( paramView );
    chart( chart, node.getName(), parameters );
  }

  private void chart( Chart chart, String chartAction, Document parameters ) throws Exception {
    parameters.setValue( "ChartAction", chartAction );
    View view = View.createDocumentView( application, parameters );
    application.showView( view );
    if( chart instanceof ReportBasedChart ) {
      ( (ReportBasedChart) chart ).doChart( chart, parameters, view );
      return;
    }
    ChartResult result = chart.execute( parameters, true );
    if( result == null ) {
      out.println( "chart " + chartAction + ": no result" );
    }
    else if( !result.getValid() ) {
      view.showError( String.valueOf( result.getErrorMessage() ) );
    }
    else {
      application.show( result.getView() );
    }
  }

  /** The TimedAction document of that name (in Default), else the timed action plug-in of that name. */
  private void timed( String name ) {
    Query query = Query.create( false, "TimedAction" );
    query.add( Query.exp( "Name", "=", new Value( name ) ) );
    CollectionDocument found = application.performQuery( query );
    TimeServer timeServer = application.getTimeServer();
    if( found.getDocumentCount() > 0 ) {
      timeServer.performAction( found.getDocument( 0 ), true );
    }
    else {
      timeServer.perform( new TimedAction( name, name, null ) );
    }
    out.println( "timed action " + name + " done" );
  }

  /** The user casts his open ballot in the running workflow; prints where the workflow stands. */
  private void vote( long id, boolean approve, String comment ) throws Exception {
    WorkflowRegistry registry = application.getComponentOfType( WorkflowRegistry.class );
    registry.vote( application, id, approve, comment );
    WorkflowRegistry.Instance instance = registry.getInstance( id );
    int state = instance.getState();
    out.println( "workflow " + id + " " + instance.getName() + ": "
      + ( state == WorkflowRegistry.Instance.APPROVED ? "approved" : state == WorkflowRegistry.Instance.REJECTED ? "rejected" : "running" ) );
  }

  /**
   * The extra actions the workflow's class offers on the user's open ballot in the running workflow, one a
   * line, or the one of that name or caption performed (what it shows is printed after the command).
   */
  private void extraAction( long id, String name ) throws Exception {
    WorkflowRegistry registry = application.getComponentOfType( WorkflowRegistry.class );
    registry.getOpenBallot( application, id );
    WorkflowRegistry.Instance instance = registry.getInstance( id );
    for( Object o : instance.getWorkflowClass().getActions() ) {
      Action action = (Action) o;
      if( name == null ) {
        out.println( "  action " + action.getName() + " \"" + action.getCaption() + "\"" );
      }
      else if( name.equals( action.getName() ) || name.equals( String.valueOf( action.getCaption() ) ) ) {
        registry.performExtraAction( application, id, action );
        return;
      }
    }
    if( name != null ) {
      throw new ApplicationException( "Workflow " + instance.getName() + " #" + id + " offers no action " + name );
    }
    out.println( instance.getWorkflowClass().getActions().size() + " extra action(s) of workflow " + id + " " + instance.getName() );
  }

  /** The directory service's address books (name, internal or external, entries), or the entries of the one named. */
  private void addressbook( String name ) {
    DirectoryService directory = application.getComponentOfType( DirectoryService.class );
    Map<String, Addressbook> books = directory == null ? new HashMap<String, Addressbook>() : directory.getAddressbooks();
    for( Addressbook book : new java.util.TreeMap<String, Addressbook>( books ).values() ) {
      if( name == null ) {
        out.println( "addressbook " + book.getName() + " (" + ( book.getInternalRecipients() ? "internal" : "external" ) + "): "
          + book.getEntries( application ).size() + " entries" );
      }
      else if( book.getName().equals( name ) ) {
        List<MailRecipient> entries = book.getEntries( application );
        for( MailRecipient entry : entries ) {
          out.println( "  " + entry + ( entry.getAddress() == null ? "" : "  " + entry.getAddress() ) );
        }
        out.println( entries.size() + " entries" );
        return;
      }
    }
    if( name != null ) {
      out.println( "no address book " + name );
    }
  }

  /**
   * The figures whose factories are registered for the document's type (or the one of that name: the
   * factory's class name or the figure's id), computed for the document in total or for the period.
   */
  private void figure( String link, String name, List<String> period ) throws Exception {
    Document document = application.getDocument( link( link ) );
    DocumentLink documentLink = new DocumentLink( document );
    String id = documentLink.getType() + "/" + documentLink.getKey( 0 );
    FigureParam param = period == null ? new BasicParam( document, id, null, null, true, false )
      : new BasicParam( document, id, new DateTime( period.get( 0 ) ).getTime(), new DateTime( period.get( 1 ), true ).getTime(), false, false );
    FiguresManager figures = application.getComponentOfType( FiguresManager.class );
    int count = 0;
    for( FigureFactory factory : figures == null ? new ArrayList<FigureFactory>() : figures.getFactories() ) {
      FigureId figureId = factory.getFigureId();
      if( figureId.getEntityType().equals( document.getType() )
        && ( name == null || name.equals( factory.getClass().getSimpleName() ) || name.equals( figureId.toString() ) ) ) {
        Result result = figures.getFigure( application.getClientId(), figureId, param, new FigureAgeDefinition( FigureAgeMode.VIEW_DISPLAY ), false );
        out.println( factory.getClass().getSimpleName() + " (" + figureId + ") = "
          + ( result == null || result.getValue() == null ? "" : text( result.getValue().getValue() ) ) );
        count++;
      }
    }
    if( count == 0 ) {
      out.println( "no figure " + ( name == null ? "" : name + " " ) + "registered for " + document.getType() );
    }
  }

  /** A cron job runs once with the access manager (and the config document, if given); a daemon one pass. */
  private void daemon( String className, String configLink ) throws Exception {
    String name = className.startsWith( "pico:" ) ? className.substring( "pico:".length() ) : className;
    Class<?> type = Class.forName( name );
    if( AbstractCronJob.class.isAssignableFrom( type ) ) {
      Map<String, Object> data = new HashMap<String, Object>();
      data.put( "accessManager", application.getComponentOfType( AccessManager.class ) );
      if( configLink != null ) {
        data.put( "configDocument", application.getDocument( link( configLink ) ) );
      }
      AbstractCronJob.runOnce( type.asSubclass( AbstractCronJob.class ), data );
    }
    else if( BasicDaemon.class.isAssignableFrom( type ) ) {
      // one pass: the daemon's own session starts a transaction for its work and one for each pass
      // of its loop; when it starts the second pass the host asks it to stop
      final BasicDaemon daemon = (BasicDaemon) application.instantiate( type );
      daemon.setApplication( new ComponentApplication() {
        private int transactions;

        public void startTransaction() {
          super.startTransaction();
          if( ++transactions > 2 ) {
            daemon.requestStop();
          }
        }
      } );
      daemon.run();
    }
    else {
      throw new ApplicationException( name + " is neither a cron job nor a daemon" );
    }
    out.println( "daemon " + type.getSimpleName() + " done" );
  }

  // ---- views

  /**
   * The entries of the field's collection (the field of the view or of one of its subviews; the one its component
   * was given, else the one the view's document names in its property Collection), one a line, quoted; for a field
   * whose choices come from a named query (its component's, else its property Query), the documents it finds (link
   * and caption).
   */
  private boolean choices( View view, String field ) {
    if( view.get( field ) != null && view.getDocument() != null ) {
      Value collection = view.get( field ).getCollection() != null ? new Value( view.get( field ).getCollection() ) : view.getDocument().getProperty( field, "Collection" );
      ValueList list = collection == null || collection.isNull() ? null : application.getCollectionManager().get( collection.stringValue() );
      for( int i = 0; list != null && i < list.size(); i++ ) {
        out.println( "  \"" + list.get( i ).stringValue() + "\"" );
      }
      String given = view.get( field ).getQuery();
      Value query = list != null ? null : given != null ? new Value( given ) : view.getDocument().getProperty( field, "Query" );
      CollectionDocument found = query == null || query.isNull() ? null : application.getQueryManager().getQueryResult( application, query.stringValue(), true );
      for( int i = 0; found != null && i < found.getDocumentCount(); i++ ) {
        out.println( "  " + found.getDocumentLink( i ) + "  " + found.getDocument( i ).getCaption( false ) );
      }
      return true;
    }
    for( ViewComponent c : view.getComponents() ) {
      if( c instanceof ParentComponent && ( (ParentComponent) c ).getSubView() != null && choices( ( (ParentComponent) c ).getSubView(), field ) ) {
        return true;
      }
    }
    return false;
  }

  /** Ticks the chosen entries of the field's list (the field of the view or of one of its subviews), unticks the others. */
  private boolean select( View view, String field, ValueList chosen ) {
    Document document = view.getDocument();
    if( view.get( field ) != null && document != null && document.hasValue( field ) && document.getValue( field ).getType() == Value.COLLECTION ) {
      ValueList entries = document.collectionValue( field );
      for( int i = 0; i < entries.size(); i++ ) {
        entries.setSelected( i, chosen.contains( entries.get( i ) ) );
      }
      return true;
    }
    for( ViewComponent c : view.getComponents() ) {
      if( c instanceof ParentComponent && ( (ParentComponent) c ).getSubView() != null && select( ( (ParentComponent) c ).getSubView(), field, chosen ) ) {
        return true;
      }
    }
    return false;
  }

  private View currentView() {
    View view = application.getCurrentView();
    if( application.isStartPage( view ) ) {
      throw new ApplicationException( "No view is shown" );
    }
    return view;
  }

  /**
   * With a dialog open, the command answers it (an option's number, value or caption, else a value
   * entered); otherwise a button's caption or name stands for its action, so does a document action
   * (the document's property Action_<command>); anything else is the command.
   */
  private void press( String command ) throws Exception {
    View view = currentView();
    if( command.equals( "OK" ) && paramViews.containsKey( view ) ) {
      chartNode( paramViews.get( view ), view );
      return;
    }
    ViewDialog dialog = view.getDialog();
    if( dialog != null ) {
      int index = -1;
      String[] options = dialog.getOptions();
      String[] captions = dialog.getCaptions();
      for( int i = 0; options != null && i < options.length && index < 0; i++ ) {
        if( command.equals( String.valueOf( i + 1 ) ) || command.equals( options[i] )
          || ( captions != null && i < captions.length && command.equals( captions[i] ) ) ) {
          index = i;
        }
      }
      if( index >= 0 ) {
        view.answerDialog( index );
      }
      else {
        view.answerDialog( new Value( command ) );
      }
      if( view.getDialog() == dialog ) {
        view.showDialog( null );
      }
      return;
    }
    if( pressButton( view, command ) ) {
      return;
    }
    Value documentAction = view.getDocument() == null ? null : view.getDocument().getProperty( "Action_" + command );
    if( documentAction != null && !documentAction.isNull() ) {
      application.performViewAction( view, documentAction.stringValue() );
      return;
    }
    // the host's own Save (the document stored, then AfterToolbarAction) and Cancel (the view closed) of a document view
    Document document = view.getDocument();
    if( ( command.equals( "Save" ) || command.equals( "Cancel" ) ) && view.getClass() == View.class && document != null && !( document instanceof CollectionDocument ) ) {
      if( command.equals( "Cancel" ) ) {
        application.close( view );
        return;
      }
      document.save( true );
      out.println( "saved " + new DocumentLink( document ) );
      view.performAction( "AfterToolbarAction" );
      return;
    }
    view.performAction( command );
    if( view.getActionListener() == null ) {
      out.println( "view " + view.getName() + " has no listener in this build" );
    }
  }

  /** The button (of the view or, as fill finds fields, of a subview) with the command as caption, name or action performs its action there. */
  private boolean pressButton( View view, String command ) throws Exception {
    for( ViewComponent component : view.getComponents() ) {
      if( component.getType() == ViewComponent.BUTTON && component.getOnAction() != null
        && ( command.equals( component.getCaption() ) || command.equals( component.getName() ) || component.getOnAction().equals( View.ACTION_PREFIX + command ) ) ) {
        view.performAction( component.getOnAction() );
        return true;
      }
    }
    for( ViewComponent c : view.getComponents() ) {
      if( c instanceof ParentComponent && ( (ParentComponent) c ).getSubView() != null && pressButton( ( (ParentComponent) c ).getSubView(), command ) ) {
        return true;
      }
    }
    return false;
  }

  /** With no view open the host shows its start page: the build tree (menus, areas) and the intro plugins. */
  private void printStartPage() {
    out.println( "start page" );
    ApplicationBuilding building = application.getComponentOfType( ApplicationBuilding.class );
    if( building != null ) {
      Map<AbstractBuildNode, Boolean> printed = new IdentityHashMap<AbstractBuildNode, Boolean>();
      for( AbstractBuildNode node : building.getRoot().getChildren() ) {
        printNode( node, "  ", printed );
      }
    }
    // the classic menus the build tree does not hold
    for( Iterator menus = application.getMenu().getRoot().iterator(); menus.hasNext(); ) {
      Menu.Entry menu = (Menu.Entry) menus.next();
      if( !hooked( building == null ? null : building.getRoot(), menu ) ) {
        out.println( "  menu " + menu.getName() + ( menu instanceof MiniCalendar ? " (a small calendar: action " + menu.getName() + " [<day>])" : "" ) );
        for( Iterator entries = menu.iterator(); entries.hasNext(); ) {
          Menu.Entry entry = (Menu.Entry) entries.next();
          out.println( "    " + entry.getName() + ( entry.hasAction() ? " -> action " + ( entry.getActionClass() + " " + String.join( " ", entry.getArguments() ) ).trim() : "" ) );
        }
      }
    }
    PluginRegistry plugins = application.getComponentOfType( PluginRegistry.class );
    for( Class plugin : plugins == null ? new ArrayList<Class>() : plugins.getPlugins() ) {
      out.println( "  intro " + plugin.getName() );
    }
    ConsolidatePluginContainer overview = application.getComponentOfType( ConsolidatePluginContainer.class );
    for( ConsolidatePlugin plugin : overview == null ? new ArrayList<ConsolidatePlugin>() : overview.getPlugins() ) {
      out.println( "  overview " + plugin.getName() + " (" + plugin.getClass().getName() + ")" );
    }
  }

  /**
   * A list of the start page opened: an intro list plugin (its caption and documents), the consolidated
   * overview (all its plugins) or one overview plugin (by name or class): the entries from the earliest
   * overdue one (else today) to four weeks ahead. False if the name is none of them.
   */
  private boolean openStartPageList( String name ) {
    PluginRegistry plugins = application.getComponentOfType( PluginRegistry.class );
    ConsolidatePluginContainer overview = application.getComponentOfType( ConsolidatePluginContainer.class );
    List<ConsolidatePlugin> opened = new ArrayList<ConsolidatePlugin>();
    for( Class plugin : plugins == null ? new ArrayList<Class>() : plugins.getPlugins() ) {
      if( !plugin.getName().equals( name ) ) {
        continue;
      }
      if( plugin == ConsolidateViewIntroPlugin.class ) {
        opened.addAll( overview.getPlugins() );
        continue;
      }
      AbstractDocumentListPlugin list = (AbstractDocumentListPlugin) application.getComponentOfType( plugin );
      ValueList documents = list.getList();
      out.println( "intro " + list.getCaption() );
      for( int i = 0; documents != null && i < documents.size(); i++ ) {
        out.println( "  " + line( application.getDocument( documents.get( i ).documentLinkValue() ) ) );
      }
      out.println( ( documents == null ? 0 : documents.size() ) + " document(s)" );
      return true;
    }
    for( ConsolidatePlugin plugin : overview == null ? new ArrayList<ConsolidatePlugin>() : overview.getPlugins() ) {
      if( plugin.getName().equals( name ) || plugin.getClass().getName().equals( name ) ) {
        opened.add( plugin );
      }
    }
    if( opened.isEmpty() ) {
      return false;
    }
    Calendar till = Calendar.getInstance();
    till.add( Calendar.DAY_OF_MONTH, 28 );
    for( ConsolidatePlugin plugin : opened ) {
      Date from = plugin.findEarliestOverdue();
      List entries = plugin.loadEntries( from == null ? new Date() : from, till.getTime(), false );
      out.println( "overview " + plugin.getName() );
      for( Object o : entries == null ? new ArrayList<Object>() : entries ) {
        ConsolidateEntry entry = (ConsolidateEntry) o;
        String format = entry.hasTime() ? "dd.MM.yyyy HH:mm" : "dd.MM.yyyy";
        out.println( "  " + new SimpleDateFormat( format ).format( entry.getTime() ) + "  "
          + ( entry.getAction() == null ? "" : entry.getAction().getCaption().toString() ) + ( entry.isClosed() ? "  (closed)" : "" ) );
      }
      out.println( ( entries == null ? 0 : entries.size() ) + " entries" );
    }
    return true;
  }

  /** Whether a node of the build tree shows that classic menu. */
  private static boolean hooked( AbstractBuildNode node, MenuEntry menu ) {
    if( node == null ) {
      return false;
    }
    if( node instanceof LegacyMenuEntryBuildNode && ( (LegacyMenuEntryBuildNode) node ).getMenuEntry() == menu ) {
      return true;
    }
    for( AbstractBuildNode child : node.getChildren() ) {
      if( hooked( child, menu ) ) {
        return true;
      }
    }
    return false;
  }

  /** A node (a menu, an area, an action) and below it its children, once: a node met again is only named. */
  private void printNode( AbstractBuildNode node, String indent, Map<AbstractBuildNode, Boolean> printed ) {
    StringBuilder line = new StringBuilder( indent ).append( node.getName() );
    if( node instanceof ActionBuildNode && ( (ActionBuildNode) node ).getAction() != null ) {
      line.append( " -> action " ).append( ( (ActionBuildNode) node ).getAction().getClass().getName() );
    }
    boolean again = printed.put( node, Boolean.TRUE ) != null;
    out.println( again && ( !node.getChildren().isEmpty() || node instanceof LegacyMenuEntryBuildNode ) ? line.append( " (as above)" ) : line );
    if( !again ) {
      for( AbstractBuildNode child : node.getChildren() ) {
        printNode( child, indent + "  ", printed );
      }
      // a node over an entry of the classic menu shows that entry's entries
      Iterator entries = node instanceof LegacyMenuEntryBuildNode ? ( (LegacyMenuEntryBuildNode) node ).getMenuEntry().iterator() : null;
      while( entries != null && entries.hasNext() ) {
        Menu.Entry entry = (Menu.Entry) entries.next();
        out.println( indent + "  " + entry.getName() + ( entry.hasAction() ? " -> action " + ( entry.getActionClass() + " " + String.join( " ", entry.getArguments() ) ).trim() : "" ) );
      }
    }
  }

  private static final String[] KINDS = { "space", "label", "button", "field", "subview", "5", "tabs" };

  private void print( View view ) {
    print( view, "" );
  }

  /** The view's lines, and below each component that holds a subview that subview's lines, indented. */
  private void print( View view, String indent ) {
    Document document = view.getDocument();
    String name = view.getName() != null ? view.getName() : document != null && document.getType() != null ? document.getType() : view.getClass().getSimpleName();
    StringBuilder head = new StringBuilder( "view " ).append( name );
    if( view.getCaption() != null ) {
      head.append( " \"" ).append( view.getCaption() ).append( '"' );
    }
    if( document != null && document.getState() != 0 && !( document instanceof CollectionDocument ) ) {
      head.append( " of " ).append( new DocumentLink( document ) );
    }
    out.println( indent + head );
    for( ViewComponent c : view.getComponents() ) {
      // the labels of the standard form only repeat the field names
      if( !c.getVisible() || ( c.getType() == ViewComponent.LABEL && c.getName() != null && c.getName().startsWith( "Label_" ) ) ) {
        continue;
      }
      byte type = c.getType();
      String kind = type >= 0 && type < KINDS.length ? KINDS[type] : type == ViewComponent.TABLE ? "table"
        : type == ViewComponent.CONTAINER ? "container" : type == ViewComponent.HTML ? "html" : String.valueOf( type );
      StringBuilder line = new StringBuilder( "  " ).append( kind );
      if( c.getName() != null ) {
        line.append( ' ' ).append( c.getName() );
      }
      if( c.getCaption() != null ) {
        line.append( " \"" ).append( c.getCaption() ).append( '"' );
      }
      if( type == ViewComponent.FIELD && document != null && c.getName() != null && document.hasValue( c.getName() ) ) {
        line.append( " = " ).append( text( document.getValue( c.getName() ) ) );
      }
      if( c.getOnAction() != null ) {
        line.append( " -> " ).append( c.getOnAction() );
      }
      if( c.getTab() != null ) {
        line.append( " [" ).append( c.getTab() ).append( ']' );
      }
      out.println( indent + line );
      // a calendar chart: its entries, one a line (column, period, name, document)
      if( c.getData() instanceof VelocityCalendarRenderer ) {
        for( CalendarEntry entry : ( (VelocityCalendarRenderer) c.getData() ).getModel().getEntries() ) {
          out.println( indent + "    entry " + entry.getColumn() + "  " + entry.getStart() + " - " + entry.getEnd() + "  " + entry.getName()
            + ( entry.getDocument() == null ? "" : "  " + entry.getDocument() ) );
        }
      }
      if( c instanceof ParentComponent && ( (ParentComponent) c ).getSubView() != null ) {
        print( ( (ParentComponent) c ).getSubView(), indent + "    " );
      }
    }
    if( document instanceof CollectionDocument ) {
      CollectionDocument list = (CollectionDocument) document;
      for( int i = 0; i < list.getDocumentCount(); i++ ) {
        out.println( indent + "  " + line( list.getDocument( i ) ) );
      }
    }
    if( view instanceof ReportMaker && ( (ReportMaker) view ).getData() != null ) {
      CollectionDocument rows = ( (ReportMaker) view ).getData();
      for( int i = 0; i < rows.getDocumentCount(); i++ ) {
        out.println( indent + "  " + line( rows.getDocument( i ) ) );
      }
    }
    if( view instanceof FilesetView ) {
      FilesetView files = (FilesetView) view;
      for( int i = 0; i < files.getFileset().size(); i++ ) {
        out.println( indent + "  file " + files.getFileset().get( i ) );
      }
    }
    printDialog( view, indent );
    for( String message : view.getMessages() ) {
      out.println( indent + "  message: " + message );
    }
    if( view.getLogView() != null && view.getLogView().toString().length() > 0 ) {
      out.println( indent + "  log: " + view.getLogView() );
    }
    logsPrinted.put( view, view.getLogView() );
    messagesPrinted.put( view, Integer.valueOf( view.getMessages().size() ) );
  }

  /** The view's dialog, once: a dialog opened on the view on top is printed after the command. */
  private void printDialog( View view, String indent ) {
    ViewDialog dialog = view.getDialog();
    if( dialog != null ) {
      StringBuilder line = new StringBuilder( "  dialog: " ).append( dialog.getMessage() );
      String[] options = dialog.getOptions();
      String[] captions = dialog.getCaptions();
      for( int i = 0; options != null && i < options.length; i++ ) {
        line.append( "  [" ).append( i + 1 ).append( "] " ).append( captions != null && i < captions.length ? captions[i] : options[i] );
      }
      out.println( indent + line );
    }
    dialogsPrinted.put( view, dialog );
  }

  /** After a command: what was shown, then the view on top if it is new or has a new dialog, log or messages. */
  private void printShown( View before ) {
    for( Object shown : application.takeShown() ) {
      out.println( shown instanceof Throwable ? "error: " + describe( (Throwable) shown ) : "shown: " + shown );
    }
    View view = application.getCurrentView();
    Integer printed = messagesPrinted.get( view );
    if( application.isStartPage( view ) && printed == null ) {
      printed = Integer.valueOf( 0 );
    }
    if( ( view != before || printed == null ) && !application.isStartPage( view ) ) {
      print( view );
    }
    else {
      if( view.getDialog() != null && view.getDialog() != dialogsPrinted.get( view ) ) {
        printDialog( view, "" );
      }
      if( view.getLogView() != null && view.getLogView() != logsPrinted.get( view ) && view.getLogView().toString().length() > 0 ) {
        out.println( "  log: " + view.getLogView() );
        logsPrinted.put( view, view.getLogView() );
      }
      if( view.getMessages().size() > printed.intValue() ) {
        for( String message : view.getMessages().subList( printed.intValue(), view.getMessages().size() ) ) {
          out.println( "  message: " + message );
        }
        messagesPrinted.put( view, Integer.valueOf( view.getMessages().size() ) );
      }
    }
  }

  // ---- words

  /** The words of the line; "..." keeps spaces (also after Field=). */
  static List<String> split( String line ) {
    List<String> words = new ArrayList<String>();
    StringBuilder word = null;
    boolean quoted = false;
    for( int i = 0; i < line.length(); i++ ) {
      char c = line.charAt( i );
      if( c == '"' ) {
        quoted = !quoted;
        if( word == null ) {
          word = new StringBuilder();
        }
      }
      else if( Character.isWhitespace( c ) && !quoted ) {
        if( word != null ) {
          words.add( word.toString() );
          word = null;
        }
      }
      else {
        if( word == null ) {
          word = new StringBuilder();
        }
        word.append( c );
      }
    }
    if( word != null ) {
      words.add( word.toString() );
    }
    return words;
  }

  private static List<String> need( List<String> args, int count, String usage ) {
    if( args.size() < count ) {
      throw new ApplicationException( "usage: " + usage );
    }
    return args;
  }

  private static String[] assignment( String text ) {
    int eq = text.indexOf( '=' );
    if( eq <= 0 ) {
      throw new ApplicationException( "Field=Value expected, not " + text );
    }
    return new String[] { text.substring( 0, eq ), text.substring( eq + 1 ) };
  }

  /** A link in its string form, or <Type>/<Key> in the default datastore. */
  static DocumentLink link( String text ) {
    if( text.startsWith( "//" ) || text.indexOf( '|' ) >= 0 ) {
      return new DocumentLink( text );
    }
    int slash = text.indexOf( '/' );
    if( slash <= 0 ) {
      throw new ApplicationException( "Not a link: " + text );
    }
    return new DocumentLink( ".", "Default", text.substring( 0, slash ), new Value( text.substring( slash + 1 ) ) );
  }

  /** What went wrong, without a stack trace: the exception's kind and message, and those of its causes. */
  static String describe( Throwable throwable ) {
    StringBuilder b = new StringBuilder();
    Throwable t = throwable;
    for( int depth = 0; t != null && depth < 5; depth++ ) {
      if( t instanceof InvocationTargetException && t.getCause() != null ) {
        t = t.getCause();
      }
      String message = t.getMessage();
      if( b.length() > 0 ) {
        if( message != null && b.indexOf( message ) >= 0 ) {
          t = t.getCause() == t ? null : t.getCause();
          continue;
        }
        b.append( "; caused by " );
      }
      b.append( t.getClass().getSimpleName() );
      if( message != null ) {
        b.append( ": " ).append( message );
      }
      t = t.getCause() == t ? null : t.getCause();
    }
    return b.toString();
  }

}
