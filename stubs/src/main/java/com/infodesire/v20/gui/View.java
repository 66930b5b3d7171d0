// Stand-in for the host framework's View: a screen of the application. It holds its document, its
// components (type, name, caption, grid place, action), its dialog, messages and log, and its action
// listener; showing it (Application.showView) puts it on top of the application's views, where the start's
// console prints it. Pressing a button or answering a dialog reaches the listener as an ActionEvent whose source is
// the view and whose command is the action without its "actionEvent:" prefix.
package com.infodesire.v20.gui;

import com.infodesire.v20.gui.view.ParentComponent;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.Fullname;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.constants.ViewCallbackType;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.log.base.SimpleLogMessage;
import com.infodesire.v20.log.gui.LogView;
import com.infodesire.v20.util.BaseException;

public class View {

  /** Prefix of the action strings that buttons, fields and dialogs carry. */
  public static final String ACTION_PREFIX = "actionEvent:";

  /** Package where the host looks for the listener of a view, by the type of its document. */
  public static final String LISTENER_PACKAGE = "de.norvovex.views";

  protected Application application;
  protected Document document;
  protected Document designDocument;
  protected Tabs tabs;
  protected LogView logView;

  private final List<ViewComponent> components = new ArrayList<ViewComponent>();
  private final Map<String, Value> properties = new LinkedHashMap<String, Value>();
  private final List<String> messages = new ArrayList<String>();
  private final Map<ViewCallbackType, List<ViewCallback>> callbacks =
      new LinkedHashMap<ViewCallbackType, List<ViewCallback>>();
  private ExtendedActionListener actionListener;
  private ViewDialog dialog;
  private String name;
  private String caption;
  private String icon;
  private String onInit;
  private Object data;
  private byte viewmode;
  private int componentSpacing;
  private boolean autoTranslate = true;
  private boolean isTransient;

  /** A view without an application (the application stays null). */
  public View() {
    this( null );
  }

  /** The view's design document exists from the start (views built in code set its fields directly). */
  public View( Application application ) {
    this.application = application;
    designDocument = new DocumentImpl( application );
  }

  public Application getApplication() {
    return application;
  }

  // ---- document

  public Document getDocument() {
    return document;
  }

  /** The view's document; with create, an empty one is made if the view has none. */
  public Document getDocument( boolean create ) {
    if( document == null && create ) {
      document = new DocumentImpl( application );
    }
    return document;
  }

  public void setDocument( Document document ) {
    this.document = document;
  }

  /** The document describing the view itself (Name, Caption, ComponentSpacing, OnInit...). */
  public Document getDesignDocument() {
    if( designDocument == null ) {
      designDocument = new DocumentImpl( application );
    }
    return designDocument;
  }

  // ---- components

  /** Makes the component and adds it to the view (as the callers expect: they install nothing). */
  public ViewComponent createViewComponent( byte type, String name, int x, int y, int width, int height ) {
    ViewComponent component = new ViewComponent( this, type, name, x, y, width, height );
    components.add( component );
    return component;
  }

  public ViewComponent createViewComponent( byte type, String name, int x, int y, int width, int height,
      String tab ) {
    ViewComponent component = createViewComponent( type, name, x, y, width, height );
    component.setTab( tab );
    return component;
  }

  /** Adds the component; one of the same name and tab is replaced. */
  public void install( ViewComponent component ) {
    for( ViewComponent c : components ) {
      if( c == component ) {
        return;
      }
    }
    for( int i = 0; i < components.size(); i++ ) {
      ViewComponent c = components.get( i );
      if( same( c.getName(), component.getName() ) && same( c.getTab(), component.getTab() ) ) {
        components.set( i, component );
        return;
      }
    }
    components.add( component );
  }

  private static boolean same( String a, String b ) {
    return a == null ? b == null : a.equals( b );
  }

  /** Builds the standard form of the document: a label and a field a value, from row 0. */
  public void install( byte mode, boolean withTabs ) {
    install( mode, withTabs, 0 );
  }

  /**
   * Builds the standard form of the document from the given row: for each visible value (no Visible
   * property, or a true one) a label (caption: the value's name) in column 0 and a field in column 1,
   * on the tab its Tab property names, then the components of the type's view definition, if the
   * application folder has one (views/<type>.rav); with tabs, the tabs named are the view's tabs.
   */
  public void install( byte mode, boolean withTabs, int row ) {
    if( document == null ) {
      return;
    }
    int count = document instanceof DocumentImpl ? ( (DocumentImpl) document ).fieldCount()
        : document instanceof CollectionDocument ? 0 : document.size();
    List<String> tabNames = new ArrayList<String>();
    int y = row;
    for( int i = 0; i < count; i++ ) {
      Value visible = document.getProperty( i, "Visible" );
      if( visible != null && !visible.isNull() && !visible.booleanValue() ) {
        continue;
      }
      String name = document.getName( i );
      Value tabValue = document.getProperty( i, "Tab" );
      String tab = tabValue == null || tabValue.isNull() ? null : tabValue.stringValue();
      if( tab != null && !tabNames.contains( tab ) ) {
        tabNames.add( tab );
      }
      ViewComponent label = createViewComponent( ViewComponent.LABEL, "Label_" + name, 0, y, 1, 1, tab );
      label.setCaption( name );
      install( label );
      install( createViewComponent( ViewComponent.FIELD, name, 1, y, 1, 1, tab ) );
      y++;
    }
    // the components the type's view definition (views/<type>.rav) adds, with their tabs
    java.io.File definition = new java.io.File( new java.io.File( Fullname.getApplicationFolder(), "views" ), document.getType() + ".rav" );
    if( definition.isFile() ) {
      try {
        new RapidView( application, this, definition.getPath() ).install( this );
      }
      catch( java.io.IOException ex ) {
        throw new BaseException( "cannot read " + definition, ex );
      }
      for( ViewComponent c : components ) {
        if( c.getTab() != null && !tabNames.contains( c.getTab() ) ) {
          tabNames.add( c.getTab() );
        }
      }
    }
    if( withTabs && !tabNames.isEmpty() ) {
      DocumentBasedTabs t = new DocumentBasedTabs( document, AllTab.NONE, this );
      for( String tab : tabNames ) {
        t.addTab( tab );
      }
    }
  }

  /** The component the view gave the name, whatever name it shows since. */
  public ViewComponent get( String name ) {
    for( ViewComponent c : components ) {
      if( same( c.getGivenName(), name ) ) {
        return c;
      }
    }
    return null;
  }

  /** The components of the type (-1: any) inside the named table component. */
  public List<ViewComponent> getAll( byte type, String parent ) {
    List<ViewComponent> found = new ArrayList<ViewComponent>();
    for( ViewComponent c : components ) {
      if( ( type == -1 || c.getType() == type ) && same( c.getParent(), parent ) ) {
        found.add( c );
      }
    }
    return found;
  }

  public List<ViewComponent> getComponents() {
    return Collections.unmodifiableList( components );
  }

  public void remove( ViewComponent component ) {
    components.remove( component );
  }

  public void clear() {
    components.clear();
  }

  /** Closes the view. */
  public void exit() {
    if( application != null ) {
      application.close( this );
    }
  }

  /** The host draws the view again; the stand-in has nothing to draw. */
  public void redisplay() {
  }

  public Geometry getTotalGeometry() {
    int w = 0;
    int h = 0;
    for( ViewComponent c : components ) {
      w = Math.max( w, c.getX() + c.getWidth() );
      h = Math.max( h, c.getY() + c.getHeight() );
    }
    return new Geometry( w, h, 0, 0 );
  }

  /** Adds a component of the type at the place, inside the named table component (or none). */
  public ViewComponent add( byte type, String name, Geometry g, String parent ) {
    return add( type, name, g, parent, null );
  }

  public ViewComponent add( byte type, String name, Geometry g, String parent, String tab ) {
    ViewComponent c = createViewComponent( type, name, g.getX(), g.getY(), g.getWidth(), g.getHeight(), tab );
    c.setParent( parent );
    return c;
  }

  /** Adds a component that shows what the renderer draws (the renderer is held as its data). */
  public ViewComponent addRenderable( String name, Geometry g, String parent, String tab, Object renderer ) {
    ViewComponent c = add( ViewComponent.CONTAINER, name, g, parent, tab );
    c.setData( renderer );
    return c;
  }

  public ViewComponent addLabel( Geometry geometry, String caption, String parent ) {
    return addLabel( geometry, caption, null, parent );
  }

  public ViewComponent addLabel( Geometry geometry, String caption, String image, String parent ) {
    ViewComponent c = add( ViewComponent.LABEL, null, geometry, parent );
    c.setCaption( caption );
    c.setImage( image );
    return c;
  }

  public ViewComponent addField( Geometry geometry, String name, String parent ) {
    return add( ViewComponent.FIELD, name, geometry, parent );
  }

  public ViewComponent addSpace( Geometry geometry, String parent ) {
    return add( ViewComponent.SPACE, null, geometry, parent );
  }

  public ViewComponent addButton( Geometry geometry, String caption, String image, String toolTip, String onAction,
      String parent ) {
    ViewComponent c = add( ViewComponent.BUTTON, null, geometry, parent );
    c.setCaption( caption );
    c.setImage( image );
    c.setToolTip( toolTip );
    c.setOnAction( onAction );
    return c;
  }

  public ViewComponent addTable( String name, Geometry geometry, String parent ) {
    return add( ViewComponent.TABLE, name, geometry, parent );
  }

  public ViewComponent addContainer( Geometry geometry, Object data, String parent ) {
    ViewComponent c = add( ViewComponent.CONTAINER, null, geometry, parent );
    c.setData( data );
    return c;
  }

  /** The view's tabs, or null if it has none (or only plain Tabs). */
  public DocumentBasedTabs getTabs() {
    return tabs instanceof DocumentBasedTabs ? (DocumentBasedTabs) tabs : null;
  }

  // ---- look

  public String getName() {
    return name;
  }

  public void setName( String name ) {
    this.name = name;
  }

  /** The caption set, else the view's Caption property. */
  public String getCaption() {
    if( caption == null && properties.get( "Caption" ) != null ) {
      return properties.get( "Caption" ).stringValue();
    }
    return caption;
  }

  public void setCaption( String caption ) {
    this.caption = caption;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon( String icon ) {
    this.icon = icon;
  }

  public String getOnInit() {
    return onInit;
  }

  public void setOnInit( String onInit ) {
    this.onInit = onInit;
  }

  /** The colour the host paints the view's background with; kept as the property "BackgroundColor". */
  public void setBackgroundColor( java.awt.Color color ) {
    setProperty( "BackgroundColor", new Value( color ) );
  }

  public void setComponentSpacing( int componentSpacing ) {
    this.componentSpacing = componentSpacing;
  }

  public void setViewmode( byte viewmode ) {
    this.viewmode = viewmode;
  }

  public void setAutoTranslate( boolean autoTranslate ) {
    this.autoTranslate = autoTranslate;
  }

  public void setTransient( boolean isTransient ) {
    this.isTransient = isTransient;
  }

  public void setProperty( String name, Value value ) {
    properties.put( name, value );
  }

  public Value getProperty( String name ) {
    return properties.get( name );
  }

  public Object getData() {
    return data;
  }

  public void setData( Object data ) {
    this.data = data;
  }

  // ---- listener and actions

  public ExtendedActionListener getActionListener() {
    return actionListener;
  }

  public void setActionListener( ExtendedActionListener actionListener ) {
    this.actionListener = actionListener;
  }

  /**
   * Finds the listener by name, as the host does: LISTENER_PACKAGE.ActionListener_<document type>, made
   * with no arguments or with the application (for a list of documents: ActionListener_Collection).
   * Without such a class the listener stays as it is.
   */
  public void findActionListener() {
    if( document == null || document.getType() == null ) {
      return;
    }
    // a list of documents is shown in the host's list view, whose commands go to the listener of
    // collections (its Entries: the listed links, ticked or not); a list given a type of its own
    // (not that of its entries) gets that type's listener
    boolean list = document instanceof CollectionDocument && ( ( (CollectionDocument) document ).getDocumentCount() == 0
      || document.getType().equals( ( (CollectionDocument) document ).getDocumentLink( 0 ).getType() ) );
    Class<?> c;
    try {
      c = Class.forName( LISTENER_PACKAGE + ".ActionListener_" + ( list ? "Collection" : document.getType() ) );
    }
    catch( ClassNotFoundException ex ) {
      return;
    }
    if( !ExtendedActionListener.class.isAssignableFrom( c ) ) {
      return;
    }
    try {
      try {
        actionListener = (ExtendedActionListener) c.getConstructor().newInstance();
      }
      catch( NoSuchMethodException ex ) {
        actionListener = (ExtendedActionListener) c.getConstructor( Application.class ).newInstance( application );
      }
    }
    catch( ReflectiveOperationException ex ) {
      throw new IllegalStateException( "Cannot make the listener " + c.getName(), ex );
    }
  }

  /**
   * The host's view of a document: its standard form, with the listener found by the document type,
   * which gets BeforeViewCreation before the form is built, AfterViewCreation after it and then the
   * view's OnInit action (a document view's standard one: OnInit). The view is not shown yet.
   */
  public static View createDocumentView( Application application, Document document ) throws Exception {
    View view = new View( application );
    view.setDocument( document );
    view.setName( document.getType() );
    view.setOnInit( ACTION_PREFIX + "OnInit" );
    view.findActionListener();
    view.performAction( "BeforeViewCreation" );
    view.install( (byte) 0, true );
    view.performAction( "AfterViewCreation" );
    view.performAction( view.getOnInit() );
    return view;
  }

  /**
   * Fills a field of the view's document with the text (converted to the field's type), sends the
   * document's listener OnChange_<Field> and, if the field has an OnConfirm property, performs that action. A field only a subview shows is filled
   * there (the host's form holds the subviews' fields too).
   */
  public void fill( String field, String text ) throws Exception {
    fill( field, new Value( text ) );
  }

  /** Fills the field with the value (converted to the field's type), as fill( String, String ). */
  public void fill( String field, Value value ) throws Exception {
    if( get( field ) == null ) {
      for( ViewComponent c : components ) {
        View sub = c instanceof ParentComponent ? ( (ParentComponent) c ).getSubView() : null;
        if( sub != null && sub.get( field ) != null ) {
          sub.fill( field, value );
          return;
        }
      }
    }
    Document d = getDocument( true );
    boolean notify = d.isNotifyOn();
    d.setNotifyOn( false ); // the entry's OnChange follows, whether the value changed or not
    d.setValue( field, value );
    d.setNotifyOn( notify );
    application.documentEvent( d, "OnChange_" + field );
    Value onConfirm = d.hasValue( field ) ? d.getProperty( field, "OnConfirm" ) : null;
    if( onConfirm != null && !onConfirm.isNull() ) {
      performAction( onConfirm.stringValue() );
    }
  }

  public void addCallback( ViewCallbackType type, ViewCallback callback ) {
    List<ViewCallback> list = callbacks.get( type );
    if( list == null ) {
      list = new ArrayList<ViewCallback>();
      callbacks.put( type, list );
    }
    list.add( callback );
  }

  /** Tells the callbacks registered for the type. */
  public void callBack( ViewCallbackType type ) {
    List<ViewCallback> list = callbacks.get( type );
    if( list != null ) {
      for( ViewCallback callback : new ArrayList<ViewCallback>( list ) ) {
        callback.callBack( type, this );
      }
    }
  }

  /**
   * Sends an action ("actionEvent:Save" or "Save") to the view's listener. An empty action does
   * nothing.
   */
  public void performAction( String action ) throws Exception {
    if( action == null ) {
      return;
    }
    String command = action.startsWith( ACTION_PREFIX ) ? action.substring( ACTION_PREFIX.length() ) : action;
    if( command.length() == 0 ) {
      return;
    }
    if( actionListener == null ) {
      findActionListener();
    }
    if( actionListener != null ) {
      actionListener.actionPerformed( new ActionEvent( this, ActionEvent.ACTION_PERFORMED, command ) );
    }
  }

  // ---- dialogs, messages, log

  public void showDialog( ViewDialog dialog ) {
    this.dialog = dialog;
  }

  public ViewDialog getDialog() {
    return dialog;
  }

  /** Answers the open dialog with one of its options (by number); performs the action it sends. */
  public void answerDialog( int index ) throws Exception {
    ViewDialog d = dialog;
    if( d != null ) {
      performAction( d.select( index ) );
    }
  }

  /** Answers the open input dialog with a value; performs the action it sends. */
  public void answerDialog( Value value ) throws Exception {
    ViewDialog d = dialog;
    if( d != null ) {
      performAction( d.enter( value ) );
    }
  }

  public List<String> getMessages() {
    return messages;
  }

  public void showMessage( String message ) {
    messages.add( message );
  }

  /** A message with a level. */
  public void showMessage( byte level, LocalizedString message ) {
    messages.add( String.valueOf( message ) );
  }

  public void showInfo( String message ) {
    messages.add( "Info: " + message );
  }

  public void showInfo( String title, String message ) {
    messages.add( "Info: " + title + ": " + message );
  }

  public void showWarning( String message ) {
    messages.add( "Warning: " + message );
  }

  public void showWarning( LocalizedString message ) {
    messages.add( "Warning: " + message );
  }

  public void showInfo( LocalizedString message ) {
    messages.add( "Info: " + message );
  }

  public void showWarning( String title, String message ) {
    messages.add( "Warning: " + title + ": " + message );
  }

  public void showError( String message ) {
    messages.add( "Error: " + message );
  }

  public void showError( String title, String message ) {
    messages.add( "Error: " + title + ": " + message );
  }

  public void showError( LocalizedString message ) {
    messages.add( "Error: " + message );
  }

  public void show( BaseException ex ) {
    messages.add( "Error: " + ex.getMessage() );
  }

  /** Adds a message to the view's log. */
  public void addLogMessage( SimpleLogMessage message, boolean onTop, boolean append ) {
    messages.add( String.valueOf( message ) );
  }

  public LogView getLogView() {
    return logView;
  }

  public void removeLog() {
    logView = null;
  }

  /** Shows the log (any of the framework's log kinds) below the view. */
  public LogView createLogView( Object log ) {
    return createLogView( log, false );
  }

  public LogView createLogView( Object log, boolean onTop ) {
    logView = new LogView( log );
    return logView;
  }

  public void showLog( Object log ) {
    createLogView( log, false );
  }

  public void showLog( Object log, boolean onTop ) {
    createLogView( log, onTop );
  }

  public void showLog( Object log, boolean onTop, boolean append ) {
    createLogView( log, onTop );
  }

  public String toString() {
    return getClass().getSimpleName() + ( name != null ? " " + name : "" ) + ( caption != null ? " \"" + caption + "\"" : "" );
  }
}
