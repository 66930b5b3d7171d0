// Stand-in for the host framework's DocumentBasedTemplate: a document template given by a
// template document. It reads and changes that document (getDocument), so changes to either show
// in both; field descriptions come from the document's fields and their properties.
package com.infodesire.v20.document.template.impl;

import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.model.GeneralAccessRights;
import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.template.DocumentField;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class DocumentBasedTemplate extends DocumentImpl implements DocumentTemplate {

  private final Document document;
  private final String datastoreName;
  private final GeneralAccessRights generalAccessRights = new GeneralAccessRights();

  /** datastoreName: the datastore whose template it is; editable: the template may be changed. */
  public DocumentBasedTemplate( Document document, String datastoreName, boolean editable ) {
    this.document = document;
    this.datastoreName = datastoreName;
  }

  /** The template document. */
  public Document getDocument() {
    return document;
  }

  public DocumentField getField( String name ) {
    return document.getField( name );
  }

  /** The description of the field at the index. */
  public DocumentField getField( int index ) {
    return getField( document.getName( index ) );
  }

  /** The template document's "Icon" property. */
  public String getIcon() {
    Value icon = document.getProperty( "Icon" );
    return icon == null || icon.isNull() ? null : icon.stringValue();
  }

  public GeneralAccessRights getGeneralAccessRights() {
    return generalAccessRights;
  }

  /** A new document with the template's fields and defaults, neither stored nor checked. */
  public Document createQuietly( Application application, Datastore datastore ) {
    DocumentImpl d = new DocumentImpl( document, true, false );
    d.setApplication( application != null ? application : document.getApplication() );
    if( datastore != null ) d.setDatastore( datastore );
    d.setState( (byte) 0 );
    return d;
  }

  // --- the Document methods go to the template document

  public Application getApplication() { return document.getApplication(); }
  public void setApplication( Application application ) { document.setApplication( application ); }
  public String getType() { return document.getType(); }
  public void setType( String type ) { document.setType( type ); }
  public String getDocumentType() { return document.getDocumentType(); }
  public Datastore getDatastore() { return document.getDatastore(); }
  public void setDatastore( Datastore datastore ) { document.setDatastore( datastore ); }
  public void setTemplate( Document template ) { document.setTemplate( template ); }
  public byte getState() { return document.getState(); }
  public void setState( byte state ) { document.setState( state ); }
  public DocumentLink createDocumentLink() { return document.createDocumentLink(); }
  public String getClientId() { return document.getClientId(); }
  public int size() { return document.size(); }
  public String getName( int index ) { return document.getName( index ); }
  public boolean isVisible( int index ) { return document.isVisible( index ); }
  public boolean isEnabled( int index ) { return document.isEnabled( index ); }
  public int getIndex( String name ) { return document.getIndex( name ); }
  public boolean hasValue( String name ) { return document.hasValue( name ); }
  public boolean has( String name ) { return document.has( name ); }
  public boolean isKey( String name ) { return document.isKey( name ); }
  public boolean isKey( int index ) { return document.isKey( index ); }
  public byte getType( int index ) { return document.getType( index ); }
  public byte getType( String name ) { return document.getType( name ); }
  public Value getValue( String name ) { return document.getValue( name ); }
  public Value getValue( int index ) { return document.getValue( index ); }
  public Value get( String name ) { return document.get( name ); }
  public void addValue( String name, Value value, boolean key ) { document.addValue( name, value, key ); }
  public void addValue( String name, Value value, boolean key, Hashtable properties ) { document.addValue( name, value, key, properties ); }
  public void addValue( String name, String value ) { document.addValue( name, value ); }
  public void addValue( String name, Value value ) { document.addValue( name, value ); }
  public void clear() { document.clear(); }
  public void removeValue( String name ) { document.removeValue( name ); }
  public void removeValue( int index ) { document.removeValue( index ); }
  public void moveField( String from, String to ) { document.moveField( from, to ); }
  public String stringValue( String name ) { return document.stringValue( name ); }
  public String stringValue( int index ) { return document.stringValue( index ); }
  public int intValue( String name ) { return document.intValue( name ); }
  public double doubleValue( String name ) { return document.doubleValue( name ); }
  public double doubleValue( int index ) { return document.doubleValue( index ); }
  public float floatValue( String name ) { return document.floatValue( name ); }
  public boolean booleanValue( String name ) { return document.booleanValue( name ); }
  public DateTime dateTimeValue( String name ) { return document.dateTimeValue( name ); }
  public DateTime dateValue( String name ) { return document.dateValue( name ); }
  public DateTime timeValue( String name ) { return document.timeValue( name ); }
  public DocumentLink documentLinkValue( String name ) { return document.documentLinkValue( name ); }
  public DocumentLink documentLinkValue( int index ) { return document.documentLinkValue( index ); }
  public Collection collectionValue( String name ) { return document.collectionValue( name ); }
  public Collection collectionValue( int index ) { return document.collectionValue( index ); }
  public void setValue( String name, Value value ) { document.setValue( name, value ); }
  public void setValue( String name, String value ) { document.setValue( name, value ); }
  public void setValue( String name, double value ) { document.setValue( name, value ); }
  public void setValue( String name, int value ) { document.setValue( name, value ); }
  public void setValue( String name, long value ) { document.setValue( name, value ); }
  public void setValue( String name, boolean value ) { document.setValue( name, value ); }
  public void setValue( String name, byte value ) { document.setValue( name, value ); }
  public void setValue( String name, DateTime value ) { document.setValue( name, value ); }
  public void setValue( String name, DocumentLink value ) { document.setValue( name, value ); }
  public void setValue( String name, ValueList value ) { document.setValue( name, value ); }
  public void setValue( int index, Value value ) { document.setValue( index, value ); }
  public void setValue( int index, String value ) { document.setValue( index, value ); }
  public void setValue( int index, double value ) { document.setValue( index, value ); }
  public void setValue( int index, ValueList value ) { document.setValue( index, value ); }
  public Value getProperty( String name ) { return document.getProperty( name ); }
  public Value getProperty( String field, String name ) { return document.getProperty( field, name ); }
  public Value getProperty( int index, String name ) { return document.getProperty( index, name ); }
  public void setProperty( String name, Value value ) { document.setProperty( name, value ); }
  public void setProperty( String field, String name, String value ) { document.setProperty( field, name, value ); }
  public void setProperty( String field, String name, Value value ) { document.setProperty( field, name, value ); }
  public void setProperty( int index, String name, Value value ) { document.setProperty( index, name, value ); }
  public void removeProperty( String name ) { document.removeProperty( name ); }
  public void removeProperty( int index, String name ) { document.removeProperty( index, name ); }
  public Hashtable getProperties() { return document.getProperties(); }
  public Hashtable getProperties( String field ) { return document.getProperties( field ); }
  public Hashtable getProperties( int index ) { return document.getProperties( index ); }
  public void setProperties( Hashtable properties ) { document.setProperties( properties ); }
  public boolean isDescriptive( int index ) { return document.isDescriptive( index ); }
  public String getDisplayName() { return document.getDisplayName(); }
  public String getDisplayName( boolean withType ) { return document.getDisplayName( withType ); }
  public String getCaption( String field ) { return document.getCaption( field ); }
  public String getCaption( int index ) { return document.getCaption( index ); }
  public String getCaption( boolean withType ) { return document.getCaption( withType ); }
  public String getLocalizedValue( String field ) { return document.getLocalizedValue( field ); }
  public String getLocalizedValue( int index ) { return document.getLocalizedValue( index ); }
  public String getLocalizedValue( String field, Value value ) { return document.getLocalizedValue( field, value ); }
  public LocalizedString getStateValue() { return document.getStateValue(); }
  public Color getStateColor() { return document.getStateColor(); }
  public Document followLink( String field ) { return document.followLink( field ); }
  public Document followLink( String field, boolean accessControl ) { return document.followLink( field, accessControl ); }
  public Document followLink( String field, boolean accessControl, boolean reload ) { return document.followLink( field, accessControl, reload ); }
  public Document followLinks( String path, boolean a, boolean b, boolean c ) { return document.followLinks( path, a, b, c ); }
  public Document followLinks( String path, boolean a, boolean b, boolean c, boolean d ) { return document.followLinks( path, a, b, c, d ); }
  public Value getLinkedValue( Document start, String path, boolean accessControl ) { return document.getLinkedValue( start, path, accessControl ); }
  public Document getAdditionalInformation( boolean create ) { return document.getAdditionalInformation( create ); }
  public boolean hasAdditionalInformation() { return document.hasAdditionalInformation(); }
  public Document createNew( String collectionField ) { return document.createNew( collectionField ); }
  public Document createDocumentFromTemplate( Datastore datastore, boolean save ) { return document.createDocumentFromTemplate( datastore, save ); }
  public Document createDocumentFromTemplate( Datastore datastore, boolean save, boolean actions ) { return document.createDocumentFromTemplate( datastore, save, actions ); }
  public boolean save( boolean throwIfInvalid ) { return document.save( throwIfInvalid ); }
  public boolean save( boolean throwIfInvalid, boolean ignoreValidity ) { return document.save( throwIfInvalid, ignoreValidity ); }
  public void reload() { document.reload(); }
  public void delete() { document.delete(); }
  public void delete( String archive ) { document.delete( archive ); }
  public void delete( boolean actions, boolean recursive ) { document.delete( actions, recursive ); }
  public void delete( boolean actions, boolean recursive, String archive ) { document.delete( actions, recursive, archive ); }
  public void remove( boolean actions ) { document.remove( actions ); }
  public void remove( boolean actions, boolean recursive ) { document.remove( actions, recursive ); }
  public void remove( boolean actions, boolean recursive, String archive ) { document.remove( actions, recursive, archive ); }
  public void autoNumber( String field ) { document.autoNumber( field ); }
  public void autoNumber( int index ) { document.autoNumber( index ); }
  public void autoNumber( String field, boolean force ) { document.autoNumber( field, force ); }
  public void autoNumber( String field, boolean force, String after ) { document.autoNumber( field, force, after ); }
  public void cloneFrom( Document source, boolean a, boolean b ) { document.cloneFrom( source, a, b ); }
  public void cloneFrom( Document source, boolean a, boolean b, boolean c ) { document.cloneFrom( source, a, b, c ); }
  public Document getDocumentBeforeUpdate() { return document.getDocumentBeforeUpdate(); }
  public void setUnchanged() { document.setUnchanged(); }
  public boolean showDelete() { return document.showDelete(); }
  public void checkStructure( boolean add, boolean remove ) { document.checkStructure( add, remove ); }
  public DocumentValidity getValidity() { return document.getValidity(); }
  public DocumentValidity getValidity( boolean create ) { return document.getValidity( create ); }
  public void setValidity( DocumentValidity validity ) { document.setValidity( validity ); }
  public boolean validate() { return document.validate(); }
  public void setNotifyOn( boolean notifyOn ) { document.setNotifyOn( notifyOn ); }
  public boolean isNotifyOn() { return document.isNotifyOn(); }
  public boolean actionsActivated() { return document.actionsActivated(); }
  public void rightsChanged() { document.rightsChanged(); }
  public int getAccess() { return document.getAccess(); }
  public void setAccess( AccessFormat access ) { document.setAccess( access ); }
  public IndividualAccessRights getAccessRights() { return document.getAccessRights(); }
  public void setAccessRights( IndividualAccessRights rights ) { document.setAccessRights( rights ); }
  public boolean recalculateFigures( FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated ) { return document.recalculateFigures( age, onlyVisible, recalculateOutdated ); }
  public String debug() { return document.debug(); }
  public String debug( int depth ) { return document.debug( depth ); }

  public DocumentTemplate getTemplate() { return this; }
  public int fieldCount() { return document instanceof DocumentImpl ? ( (DocumentImpl) document ).fieldCount() : document.size(); }

}
