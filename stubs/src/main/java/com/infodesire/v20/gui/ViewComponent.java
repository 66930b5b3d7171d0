// Stand-in for the host framework's ViewComponent: one component on a view's grid. It holds what it is
// given (type, name, place, caption, action, raw HTML, colours...) so that the view can be printed and
// its buttons pressed; it draws nothing. One class answers all the component kinds the code casts to.
package com.infodesire.v20.gui;

import java.awt.Color;

import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.ContainerComponent;
import com.infodesire.v20.gui.view.FieldComponent;
import com.infodesire.v20.gui.view.HtmlComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.gui.view.LocalizeableComponent;
import com.infodesire.v20.gui.view.ParentComponent;
import com.infodesire.v20.gui.view.TableComponent;

public class ViewComponent implements LabelComponent, ButtonComponent, FieldComponent, HtmlComponent,
    TableComponent, ParentComponent, LocalizeableComponent, ContainerComponent {

  // the type numbers the code passes to createViewComponent
  public static final byte SPACE = 0;
  public static final byte LABEL = 1;
  public static final byte BUTTON = 2;
  public static final byte FIELD = 3;
  public static final byte SUBVIEW = 4;
  public static final byte TABS = 6;
  public static final byte HTML = 14;
  // kinds the code only makes through View.addTable/addContainer (numbers of this stand-in)
  public static final byte TABLE = 20;
  public static final byte CONTAINER = 21;

  private final View view;
  private final byte type;
  private String name;
  /** The name the view gave it, by which the view finds it (setName changes the shown name only). */
  private final String givenName;
  private final int x;
  private final int y;
  private final int width;
  private final int height;
  private String tab;
  private String parent;

  private String caption;
  private String onAction;
  private String image;
  private boolean localImage = true;
  private String toolTip;
  private String rawHTML;
  private String rawFile;
  private String collection;
  private String query;
  private Object data;
  private View subView;
  private boolean visible = true;
  private boolean opaque = true;
  private boolean bold;
  private boolean autoTranslate = true;
  private boolean listMode;
  private boolean showButtonAsText;
  private HAlign hAlign;
  private Object backgroundColor;
  private Object foregroundColor;
  private String widthSpec;
  private String heightSpec;
  private int textColumns;
  private int textRows;
  private int fontSize;
  private int componentSpacing;
  private int componentPadding;

  public ViewComponent( View view, byte type, String name, int x, int y, int width, int height ) {
    this.view = view;
    this.type = type;
    this.name = name;
    this.givenName = name;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public View getView() {
    return view;
  }

  public byte getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  public void setName( String name ) {
    this.name = name;
  }

  String getGivenName() {
    return givenName;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /** The tab the component is on, or null. */
  public String getTab() {
    return tab;
  }

  public void setTab( String tab ) {
    this.tab = tab;
  }

  /** The name of the table component it sits in, or null. */
  public String getParent() {
    return parent;
  }

  public void setParent( String parent ) {
    this.parent = parent;
  }

  public String getCaption() {
    return caption;
  }

  public void setCaption( String caption ) {
    this.caption = caption;
  }

  public String getOnAction() {
    return onAction;
  }

  public void setOnAction( String onAction ) {
    this.onAction = onAction;
  }

  public String getImage() {
    return image;
  }

  public void setImage( String image ) {
    this.image = image;
  }

  public void setIsLocalImage( boolean localImage ) {
    this.localImage = localImage;
  }

  public boolean isLocalImage() {
    return localImage;
  }

  public String getToolTip() {
    return toolTip;
  }

  public void setToolTip( String toolTip ) {
    this.toolTip = toolTip;
  }

  public String getRawHTML() {
    return rawHTML;
  }

  public void setRawHTML( String rawHTML ) {
    this.rawHTML = rawHTML;
  }

  public String getRawFile() {
    return rawFile;
  }

  public void setRawFile( String rawFile ) {
    this.rawFile = rawFile;
  }

  /** The name of the value list it offers: the one given, else (a field) its document field's property Collection. */
  public String getCollection() {
    if( collection == null && type == FIELD && view != null && view.getDocument() != null ) {
      Value given = view.getDocument().getProperty( givenName, "Collection" );
      return given == null || given.isNull() ? null : given.stringValue();
    }
    return collection;
  }

  public void setCollection( String collection ) {
    this.collection = collection;
  }

  public String getQuery() {
    return query;
  }

  public void setQuery( String query ) {
    this.query = query;
  }

  public Object getData() {
    return data;
  }

  public void setData( Object data ) {
    this.data = data;
  }

  public View getSubView() {
    return subView;
  }

  public void setSubView( View subView ) {
    this.subView = subView;
  }

  public boolean getVisible() {
    return visible;
  }

  public void setVisible( boolean visible ) {
    this.visible = visible;
  }

  public void setOpaque( boolean opaque ) {
    this.opaque = opaque;
  }

  public void setBold( boolean bold ) {
    this.bold = bold;
  }

  public void setAutoTranslate( boolean autoTranslate ) {
    this.autoTranslate = autoTranslate;
  }

  public void setListMode( boolean listMode ) {
    this.listMode = listMode;
  }

  public void setShowButtonAsText( boolean showButtonAsText ) {
    this.showButtonAsText = showButtonAsText;
  }

  public void setHAlign( HAlign hAlign ) {
    this.hAlign = hAlign;
  }

  public Object getBackgroundColor() {
    return backgroundColor;
  }

  public void setBackgroundColor( int color ) {
    this.backgroundColor = new Color( color );
  }

  public void setBackgroundColor( Color color ) {
    this.backgroundColor = color;
  }

  public void setBackgroundColor( Value color ) {
    this.backgroundColor = color;
  }

  public void setForegroundColor( int color ) {
    this.foregroundColor = new Color( color );
  }

  public void setForegroundColor( Color color ) {
    this.foregroundColor = color;
  }

  public void setForegroundColor( Value color ) {
    this.foregroundColor = color;
  }

  public void setWidth( String width ) {
    this.widthSpec = width;
  }

  public void setHeight( String height ) {
    this.heightSpec = height;
  }

  public void setTextColumns( int textColumns ) {
    this.textColumns = textColumns;
  }

  public void setTextRows( int textRows ) {
    this.textRows = textRows;
  }

  public void setFontSize( int fontSize ) {
    this.fontSize = fontSize;
  }

  public void setComponentSpacing( int componentSpacing ) {
    this.componentSpacing = componentSpacing;
  }

  public void setComponentPadding( int componentPadding ) {
    this.componentPadding = componentPadding;
  }

  public String toString() {
    return "[" + type + "] " + name + " @" + x + "," + y + ( caption != null ? " \"" + caption + "\"" : "" )
        + ( onAction != null ? " -> " + onAction : "" );
  }
}
