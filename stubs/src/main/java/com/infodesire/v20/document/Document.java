// Stand-in for the host framework's Document: a typed record of named values (fields), each with
// properties, stored in a datastore under its key field(s). DocumentImpl does the work.
package com.infodesire.v20.document;

import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.document.template.DocumentField;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import java.awt.Color;
import java.util.Hashtable;

public interface Document extends DataItem {

  // ---------------------------------------------------------------- identity

  Application getApplication();

  void setApplication( Application application );

  /** The document type, e.g. "Job". */
  String getType();

  void setType( String type );

  String getDocumentType();

  Datastore getDatastore();

  void setDatastore( Datastore datastore );

  DocumentTemplate getTemplate();

  void setTemplate( Document template );

  /** 0 new (not stored), 1 stored and unchanged, 2 stored and changed. */
  byte getState();

  void setState( byte state );

  DocumentLink createDocumentLink();

  String getClientId();

  // ---------------------------------------------------------------- fields

  int size();

  String getName( int index );

  /** The name of the field at the index (as getName); a template's getField gives its description. */
  <T> T getField( int index );

  /** The description of the named field (name, type, properties), or null. */
  DocumentField getField( String name );

  /** Whether the field is shown (property "Visible", shown if not set). */
  boolean isVisible( int index );

  /** Whether the field can be changed (property "Enabled", changeable if not set). */
  boolean isEnabled( int index );

  int getIndex( String name );

  boolean hasValue( String name );

  boolean has( String name );

  boolean isKey( String name );

  boolean isKey( int index );

  /** The value type of the field. */
  byte getType( int index );

  byte getType( String name );

  /** The field's value (live: changing it changes the document); null if there is no such field. */
  Value getValue( String name );

  Value getValue( int index );

  Value get( String name );

  void addValue( String name, Value value, boolean key );

  void addValue( String name, Value value, boolean key, Hashtable properties );

  void addValue( String name, String value );

  void addValue( String name, Value value );

  /** Removes all fields (for a collection document: all documents). */
  void clear();

  void removeValue( String name );

  void removeValue( int index );

  void moveField( String from, String to );

  // typed getters

  String stringValue( String name );

  String stringValue( int index );

  int intValue( String name );

  double doubleValue( String name );

  double doubleValue( int index );

  float floatValue( String name );

  boolean booleanValue( String name );

  DateTime dateTimeValue( String name );

  DateTime dateValue( String name );

  DateTime timeValue( String name );

  DocumentLink documentLinkValue( String name );

  DocumentLink documentLinkValue( int index );

  Collection collectionValue( String name );

  Collection collectionValue( int index );

  // setters (the value is converted to the field's type)

  void setValue( String name, Value value );

  void setValue( String name, String value );

  void setValue( String name, double value );

  void setValue( String name, int value );

  void setValue( String name, long value );

  void setValue( String name, boolean value );

  void setValue( String name, byte value );

  void setValue( String name, DateTime value );

  void setValue( String name, DocumentLink value );

  void setValue( String name, ValueList value );

  void setValue( int index, Value value );

  void setValue( int index, String value );

  void setValue( int index, double value );

  void setValue( int index, DateTime value );

  void setValue( int index, ValueList value );

  // ---------------------------------------------------------------- properties

  /** A document property, null if not set. */
  Value getProperty( String name );

  /** A property of a field, null if not set. */
  Value getProperty( String field, String name );

  Value getProperty( int index, String name );

  void setProperty( String name, Value value );

  void setProperty( String field, String name, String value );

  void setProperty( String field, String name, Value value );

  void setProperty( String field, String name, boolean value );

  void setProperty( String field, String name, int value );

  void setProperty( int index, String name, Value value );

  void removeProperty( String name );

  void removeProperty( int index, String name );

  Hashtable getProperties();

  Hashtable getProperties( String field );

  Hashtable getProperties( int index );

  void setProperties( Hashtable properties );

  boolean isDescriptive( int index );

  // ---------------------------------------------------------------- captions

  String getDisplayName();

  String getDisplayName( boolean withType );

  String getCaption( String field );

  String getCaption( int index );

  String getCaption( boolean withType );

  String getLocalizedValue( String field );

  String getLocalizedValue( int index );

  String getLocalizedValue( String field, Value value );

  LocalizedString getStateValue();

  Color getStateColor();

  // ---------------------------------------------------------------- links

  Document followLink( String field );

  Document followLink( String field, boolean accessControl );

  Document followLink( String field, boolean accessControl, boolean reload );

  Document followLinks( String path, boolean a, boolean b, boolean c );

  Document followLinks( String path, boolean a, boolean b, boolean c, boolean d );

  Value getLinkedValue( Document start, String path, boolean accessControl );

  Document getAdditionalInformation( boolean create );

  boolean hasAdditionalInformation();

  Document createNew( String collectionField );

  Document createDocumentFromTemplate( Datastore datastore, boolean actions );

  Document createDocumentFromTemplate( Datastore datastore, boolean save, boolean actions );

  // ---------------------------------------------------------------- storing

  boolean save( boolean throwIfInvalid );

  boolean save( boolean throwIfInvalid, boolean ignoreValidity );

  void reload();

  void delete();

  void delete( String archive );

  void delete( boolean actions, boolean recursive );

  void delete( boolean actions, boolean recursive, String archive );

  void remove( boolean actions );

  void remove( boolean actions, boolean recursive );

  void remove( boolean actions, boolean recursive, String archive );

  void autoNumber( String field );

  void autoNumber( int index );

  void autoNumber( String field, boolean force );

  void autoNumber( String field, boolean force, String after );

  void cloneFrom( Document source, boolean a, boolean b );

  void cloneFrom( Document source, boolean a, boolean b, boolean c );

  Document getDocumentBeforeUpdate();

  void setUnchanged();

  boolean showDelete();

  /** Adds the template's missing fields and/or removes fields the template lacks; true if any changed. */
  boolean checkStructure( boolean add, boolean remove );

  // ---------------------------------------------------------------- validity, events, access

  DocumentValidity getValidity();

  DocumentValidity getValidity( boolean create );

  void setValidity( DocumentValidity validity );

  /** Runs the validity checking; true if the document is valid. */
  boolean validate();

  void setNotifyOn( boolean notifyOn );

  boolean isNotifyOn();

  boolean actionsActivated();

  void rightsChanged();

  byte getAccess();

  void setAccess( AccessFormat access );

  IndividualAccessRights getAccessRights();

  void setAccessRights( IndividualAccessRights rights );

  boolean recalculateFigures( FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated );

  String debug();

  String debug( int depth );

}
