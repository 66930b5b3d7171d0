// Stand-in for the host framework's DocumentImpl: the document class. Fields are kept in order, each
// with its live Value, a key flag and properties. Saving goes to the document's datastore (the
// application's default one when none is set) and sends the document events through Datastores.
package com.infodesire.v20.document;

import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Datastores;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.document.template.DocumentField;
import com.infodesire.v20.document.template.impl.DocumentBasedTemplate;
import com.infodesire.v20.document.template.impl.SimpleDocumentField;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DocumentImpl implements Document, java.io.Serializable {

  /** One field: its value, key flag and properties. */
  static final class Field implements java.io.Serializable {
    String name;
    Value value;
    boolean key;
    Hashtable<String, Value> properties = new Hashtable<String, Value>();

    Field( String name, Value value, boolean key ) {
      this.name = name;
      this.value = value;
      this.key = key;
    }

    Field copy() {
      Field f = new Field( name, value == null ? null : value.deepCopy(), key );
      for( Map.Entry<String, Value> e : properties.entrySet() ) {
        f.properties.put( e.getKey(), e.getValue().deepCopy() );
      }
      return f;
    }
  }

  private transient Application application;
  private String type;
  private transient Datastore datastore;
  private byte state;
  private final List<Field> fields = new ArrayList<Field>();
  private Hashtable<String, Value> properties = new Hashtable<String, Value>();
  private String id;
  private String clientId;
  private DocumentValidity validity;
  private boolean notifyOn = true;
  /** True while the document's own save runs its events before storing it. */
  private boolean storing;
  private transient List<Document> dependents;
  private transient AccessFormat access;
  private transient IndividualAccessRights accessRights;
  private transient boolean readingRights;
  private transient Document template;
  private Document beforeUpdate;
  /** The template named its key fields (IsKey), none perhaps: no field is a key by its name. */
  boolean keysDeclared;
  private transient Document updatedFrom;
  /** The fields whose OnChange event runs. */
  private transient java.util.Set<String> changing;

  public DocumentImpl() {
  }

  public DocumentImpl( Application application ) {
    this.application = application;
  }

  public DocumentImpl( Application application, String type ) {
    this.application = application;
    this.type = type;
  }

  /** A new document that will be stored in the datastore. */
  public DocumentImpl( Application application, Datastore datastore ) {
    this.application = application;
    this.datastore = datastore;
  }

  /** A new document with the document's values (copied): not stored, without key and id, so its save adds another one. */
  public DocumentImpl( Document document ) {
    this( document, true, true );
  }

  public DocumentImpl( Document document, boolean a ) {
    this( document );
  }

  /** A copy of the document (values copied, so changes to one do not reach the other); with b a new one, else with its stored identity. */
  public DocumentImpl( Document document, boolean a, boolean b ) {
    copyFrom( document );
    if( b ) {
      id = null;
      state = 0;
      beforeUpdate = null;
      for( String key : keyFields() ) {
        Field f = field( key );
        f.value = f.value == null ? null : new Value( f.value.getType() );
      }
    }
  }

  /** The DocumentImpl behind a document (a copy for another kind of document). */
  public static DocumentImpl impl( Document document ) {
    if( document instanceof DocumentImpl ) {
      return (DocumentImpl)document;
    }
    return new DocumentImpl( document, true, false );
  }

  private void copyFrom( Document document ) {
    fields.clear();
    if( document instanceof DocumentImpl ) {
      DocumentImpl d = (DocumentImpl)document;
      for( Field f : d.fields ) {
        fields.add( f.copy() );
      }
      properties = new Hashtable<String, Value>();
      for( Map.Entry<String, Value> e : d.properties.entrySet() ) {
        properties.put( e.getKey(), e.getValue().deepCopy() );
      }
      id = d.id;
      keysDeclared = d.keysDeclared;
      clientId = d.clientId;
      state = d.state;
      template = d.template;
      access = d.access;
      accessRights = d.accessRights;
      notifyOn = d.notifyOn;
      beforeUpdate = d.beforeUpdate;
    }
    else {
      for( int i = 0; i < document.size(); i++ ) {
        Value v = document.getValue( i );
        Field f = new Field( document.getName( i ), v == null ? null : v.deepCopy(), document.isKey( i ) );
        Hashtable p = document.getProperties( i );
        if( p != null ) {
          for( Object k : p.keySet() ) {
            f.properties.put( (String)k, ( (Value)p.get( k ) ).deepCopy() );
          }
        }
        fields.add( f );
      }
      state = document.getState();
    }
    application = document.getApplication();
    type = document.getType();
    datastore = document.getDatastore();
  }

  // ---------------------------------------------------------------- identity

  public Application getApplication() {
    return application;
  }

  public void setApplication( Application application ) {
    this.application = application;
  }

  public String getType() {
    return type;
  }

  public void setType( String type ) {
    this.type = type;
  }

  public String getDocumentType() {
    return type;
  }

  /** The datastore the document is kept in; the application's default one if none was set. */
  public Datastore getDatastore() {
    if( datastore == null && application != null ) {
      return Datastores.of( application ).getDefault();
    }
    return datastore;
  }

  public void setDatastore( Datastore datastore ) {
    this.datastore = datastore;
  }

  /** The template set (a plain template document given as a DocumentBasedTemplate on it), else the datastore's. */
  public DocumentTemplate getTemplate() {
    if( template instanceof DocumentTemplate ) {
      return (DocumentTemplate)template;
    }
    Datastore ds = getDatastore();
    if( template != null ) {
      return new DocumentBasedTemplate( template, ds == null ? null : ds.getName(), false );
    }
    if( ds != null && type != null ) {
      return ds.getTemplateContainer().get( type );
    }
    return null;
  }

  /** The template as a document (the one set, else the datastore's template of this type). */
  public Document getTemplateDocument() {
    if( template != null ) {
      return template;
    }
    Datastore ds = getDatastore();
    if( ds != null && type != null && ds.getTemplateDatastore() != null ) {
      Document t = ds.getTemplateDatastore().getTemplate( type );
      // a template's own document (e.g. a chart's row template) is its own template
      return t instanceof DocumentBasedTemplate && ( (DocumentBasedTemplate)t ).getDocument() == this ? this : t;
    }
    return null;
  }

  public void setTemplate( Document template ) {
    this.template = template;
  }

  public byte getState() {
    if( state == 1 ) {
      for( Field f : fields ) {
        if( f.value != null && f.value.hasChanged() ) {
          return 2;
        }
      }
    }
    return state;
  }

  public void setState( byte state ) {
    this.state = state;
  }

  public DocumentLink createDocumentLink() {
    return new DocumentLink( this );
  }

  public String getClientId() {
    if( clientId == null && application != null && application.getClientId() != null ) {
      return application.getClientId();
    }
    return clientId == null ? Datastores.DEFAULT_CLIENT : clientId;
  }

  public void setClientId( String clientId ) {
    this.clientId = clientId;
  }

  /** The internal id of a document without key fields (given by the datastore on insert). */
  public String getId() {
    return id;
  }

  public void setId( String id ) {
    this.id = id;
  }

  // ---------------------------------------------------------------- keys

  /** The key fields: those flagged as key, else (no keys declared) the field named like the type. */
  public List<String> keyFields() {
    List<String> keys = new ArrayList<String>();
    for( Field f : fields ) {
      if( f.key ) {
        keys.add( f.name );
      }
    }
    if( keys.isEmpty() && !keysDeclared && type != null && field( type ) != null ) {
      keys.add( type );
    }
    return keys;
  }

  /** The key values (copies); the internal id when there are no key fields. */
  public List<Value> keyValues() {
    List<Value> result = new ArrayList<Value>();
    List<String> keys = keyFields();
    if( keys.isEmpty() ) {
      result.add( new Value( id ) );
    }
    else {
      for( String k : keys ) {
        result.add( new Value( field( k ).value ) );
      }
    }
    return result;
  }

  /** The key as text ("/" between several keys); null while a key is missing. */
  public String keyString() {
    StringBuilder b = new StringBuilder();
    for( Value v : keyValues() ) {
      if( v.isNull() || v.keyText().length() == 0 ) {
        return null;
      }
      if( b.length() > 0 ) {
        b.append( '/' );
      }
      b.append( v.keyText() );
    }
    return b.toString();
  }

  // ---------------------------------------------------------------- fields

  private Field field( String name ) {
    if( name == null ) {
      return null;
    }
    for( Field f : fields ) {
      if( f.name.equals( name ) ) {
        return f;
      }
    }
    return null;
  }

  private Field field( int index ) {
    return fields.get( index );
  }

  public int size() {
    return fields.size();
  }

  /** The number of fields (for a collection document size() counts its documents). */
  public int fieldCount() {
    return fields.size();
  }

  public String getName( int index ) {
    return fields.get( index ).name;
  }

  @SuppressWarnings( "unchecked" )
  public <T> T getField( int index ) {
    return (T)getName( index );
  }

  /** The description of the named field (name, type, properties), or null if the document has none. */
  public DocumentField getField( String name ) {
    int index = getIndex( name );
    if( index < 0 ) return null;
    SimpleDocumentField field = new SimpleDocumentField();
    field.setName( name );
    field.setType( getType( index ) );
    Hashtable properties = getProperties( index );
    if( properties != null ) {
      for( Iterator i = properties.entrySet().iterator(); i.hasNext(); ) {
        Map.Entry e = (Map.Entry) i.next();
        Object v = e.getValue();
        field.getPropertiesMap().put( String.valueOf( e.getKey() ), v instanceof Value ? (Value) v : new Value( String.valueOf( v ) ) );
      }
    }
    if( isDescriptive( index ) ) field.getPropertiesMap().put( "Descriptive", new Value( true ) );
    if( !isVisible( index ) ) field.getPropertiesMap().put( "Visible", new Value( false ) );
    return field;
  }

  public boolean isVisible( int index ) {
    Value p = index < 0 ? null : getProperty( index, "Visible" );
    return p == null || p.isNull() || p.booleanValue();
  }

  public boolean isEnabled( int index ) {
    Value p = index < 0 ? null : getProperty( index, "Enabled" );
    return p == null || p.isNull() || p.booleanValue();
  }

  public void set( String name, Value value ) {
    setValue( name, value );
  }

  public int getIndex( String name ) {
    for( int i = 0; i < fields.size(); i++ ) {
      if( fields.get( i ).name.equals( name ) ) {
        return i;
      }
    }
    return -1;
  }

  public boolean hasValue( String name ) {
    return field( name ) != null;
  }

  public boolean has( String name ) {
    return hasValue( name );
  }

  public boolean isKey( String name ) {
    return keyFields().contains( name );
  }

  public boolean isKey( int index ) {
    return isKey( getName( index ) );
  }

  public byte getType( int index ) {
    Value v = field( index ).value;
    return v == null ? Value.STRING : v.getType();
  }

  public byte getType( String name ) {
    Field f = field( name );
    if( f == null ) {
      throw new IllegalArgumentException( "Document " + type + " has no field " + name );
    }
    return f.value == null ? Value.STRING : f.value.getType();
  }

  public Value getValue( String name ) {
    Field f = field( name );
    return f == null ? null : f.value;
  }

  public Value getValue( int index ) {
    return field( index ).value;
  }

  public Value get( String name ) {
    return getValue( name );
  }

  /** Adds a field; DuplicateValueException if the document already has it. */
  public void addValue( String name, Value value, boolean key ) {
    if( field( name ) != null ) {
      throw new DuplicateValueException( "Document " + type + " already has field " + name );
    }
    fields.add( new Field( name, value == null ? new Value( Value.STRING ) : value, key ) );
  }

  public void addValue( String name, Value value, boolean key, Hashtable properties ) {
    addValue( name, value, key );
    if( properties != null ) {
      for( Object k : properties.keySet() ) {
        field( name ).properties.put( (String)k, (Value)properties.get( k ) );
      }
    }
  }

  public void addValue( String name, Value value ) {
    addValue( name, value, false );
  }

  /** Removes all fields. */
  public void clear() {
    fields.clear();
  }

  public void addValue( String name, String value ) {
    addValue( name, new Value( value ), false );
  }

  public void removeValue( String name ) {
    Field f = field( name );
    if( f != null ) {
      fields.remove( f );
    }
  }

  public void removeValue( int index ) {
    fields.remove( index );
  }

  /** Moves a field (value and properties) to the place of another one, which moves one down. */
  public void moveField( String from, String to ) {
    Field f = field( from );
    Field at = field( to );
    if( f == null || at == null || f == at ) {
      return;
    }
    fields.remove( f );
    fields.add( fields.indexOf( at ), f );
  }

  // typed getters; a missing field reads as null (numbers 0, booleans false)

  public String stringValue( String name ) {
    Value v = getValue( name );
    return v == null ? null : v.stringValue();
  }

  public String stringValue( int index ) {
    Value v = getValue( index );
    return v == null ? null : v.stringValue();
  }

  public int intValue( String name ) {
    Value v = getValue( name );
    return v == null ? 0 : v.intValue();
  }

  public double doubleValue( String name ) {
    Value v = getValue( name );
    return v == null ? 0 : v.doubleValue();
  }

  public double doubleValue( int index ) {
    Value v = getValue( index );
    return v == null ? 0 : v.doubleValue();
  }

  public float floatValue( String name ) {
    return (float)doubleValue( name );
  }

  public boolean booleanValue( String name ) {
    Value v = getValue( name );
    return v != null && v.booleanValue();
  }

  public DateTime dateTimeValue( String name ) {
    Value v = getValue( name );
    return v == null ? null : v.dateTimeValue();
  }

  public DateTime dateValue( String name ) {
    Value v = getValue( name );
    return v == null ? null : v.dateValue();
  }

  public DateTime timeValue( String name ) {
    Value v = getValue( name );
    return v == null ? null : v.timeValue();
  }

  public DocumentLink documentLinkValue( String name ) {
    Value v = getValue( name );
    return v == null ? null : link( v );
  }

  public DocumentLink documentLinkValue( int index ) {
    return link( getValue( index ) );
  }

  private DocumentLink link( Value v ) {
    DocumentLink l = v.documentLinkValue();
    if( l != null && l.getApplication() == null ) {
      l.setApplication( application );
    }
    return l;
  }

  /** The live collection of a collection field (created empty if the value is null). */
  public Collection collectionValue( String name ) {
    Value v = getValue( name );
    if( v == null ) {
      return null;
    }
    return collection( v );
  }

  public Collection collectionValue( int index ) {
    return collection( getValue( index ) );
  }

  private Collection collection( Value v ) {
    if( v.isNull() && v.getType() == Value.COLLECTION ) {
      v.setValue( new Collection( application ) );
      v.setUnchanged();
    }
    Collection c = v.collectionValue();
    if( c != null && c.getApplication() == null ) {
      c.setApplication( application );
    }
    return c;
  }

  // setters: the value is converted to the field's type; an unknown field is added

  public void setValue( String name, Value value ) {
    Field f = field( name );
    // a new document's field set with notification on sends its OnChange event (not again from within it)
    if( changing == null ) {
      changing = new java.util.HashSet<String>();
    }
    Datastore ds = state == 0 && notifyOn && application != null && f != null && !changing.contains( name ) ? getDatastore() : null;
    Value was = ds != null && ds.actionsActivated() && !ds.holdsTemplates() ? ( f.value == null ? new Value( Value.STRING ) : f.value.deepCopy() ) : null;
    put( f, name, value );
    if( was != null && !was.equals( f.value ) ) {
      changing.add( name );
      try {
        Datastores.fire( this, "OnChange_" + name );
      }
      finally {
        changing.remove( name );
      }
    }
  }

  private void put( Field f, String name, Value value ) {
    if( f == null ) {
      fields.add( new Field( name, value == null ? new Value( Value.STRING ) : new Value( value ), false ) );
      return;
    }
    if( f.value == null ) {
      f.value = value == null ? new Value( Value.STRING ) : new Value( value );
      return;
    }
    if( value != null && value.getType() == Value.COLLECTION && f.value.getType() == Value.COLLECTION ) {
      // a collection is taken over as it is (the caller may go on changing it)
      f.value.setValue( value );
      return;
    }
    Value target = f.value.getType() == Value.DOCUMENTLINK && value != null && value.getType() == Value.STRING
      && !value.isNull() && value.stringValue().indexOf( '/' ) < 0 ? getProperty( name, "DocumentType" ) : null;
    if( target != null && !target.isNull() ) {
      // a key given for a link field whose DocumentType property names the linked type
      value = new Value( new DocumentLink( getDatastore() == null ? "Default" : getDatastore().getName(), target.stringValue(), value ) );
    }
    f.value.setValue( value );
  }

  public void setValue( String name, String value ) {
    setValue( name, new Value( value ) );
  }

  public void setValue( String name, double value ) {
    setValue( name, new Value( value ) );
  }

  public void setValue( String name, int value ) {
    setValue( name, new Value( value ) );
  }

  public void setValue( String name, long value ) {
    setValue( name, new Value( value ) );
  }

  public void setValue( String name, boolean value ) {
    setValue( name, new Value( value ) );
  }

  public void setValue( String name, byte value ) {
    setValue( name, new Value( (int)value ) );
  }

  public void setValue( String name, DateTime value ) {
    Field f = field( name );
    if( f != null && f.value != null && value != null ) {
      f.value.setValue( new Value( value, f.value.getType() ) );
      return;
    }
    setValue( name, new Value( value ) );
  }

  public void setValue( String name, DocumentLink value ) {
    setValue( name, value == null ? new Value( Value.DOCUMENTLINK ) : new Value( value ) );
  }

  public void setValue( String name, ValueList value ) {
    setValue( name, value == null ? new Value( Value.COLLECTION ) : new Value( value ) );
  }

  public void setValue( int index, Value value ) {
    setValue( getName( index ), value );
  }

  public void setValue( int index, String value ) {
    setValue( getName( index ), value );
  }

  public void setValue( int index, double value ) {
    setValue( getName( index ), value );
  }

  public void setValue( int index, DateTime value ) {
    setValue( getName( index ), value );
  }

  public void setValue( int index, ValueList value ) {
    setValue( getName( index ), value );
  }

  // ---------------------------------------------------------------- properties

  /** The document's property, else its template's (e.g. the document actions "Action_<name>"). */
  public Value getProperty( String name ) {
    Value v = properties.get( name );
    if( v == null && name.equals( "AccessRights" ) && getState() == 0 && !readingRights ) {
      // a new document has its default rights (its session's user the owner)
      readingRights = true;
      try {
        setProperty( name, Value.create( com.infodesire.v20.access.AccessManagerImpl.getDefaultRights( this ) ) );
      }
      finally {
        readingRights = false;
      }
      v = properties.get( name );
    }
    Document t = v == null ? getTemplateDocument() : null;
    return t == null || t == this ? v : t.getProperty( name );
  }

  /** A field's property; one the document's field lacks is the template's (its type definition). */
  public Value getProperty( String fieldName, String name ) {
    Field f = field( fieldName );
    Value v = f == null ? null : f.properties.get( name );
    Document t = v == null && f != null ? getTemplateDocument() : null;
    return t == null || t == this || !t.hasValue( fieldName ) ? v : t.getProperty( fieldName, name );
  }

  public Value getProperty( int index, String name ) {
    return getProperty( field( index ).name, name );
  }

  public void setProperty( String name, Value value ) {
    if( value == null ) {
      properties.remove( name );
    }
    else {
      properties.put( name, value );
    }
  }

  public void setProperty( String fieldName, String name, String value ) {
    setProperty( fieldName, name, value == null ? null : new Value( value ) );
  }

  public void setProperty( String fieldName, String name, Value value ) {
    Field f = field( fieldName );
    if( f == null ) {
      return;
    }
    if( value == null ) {
      f.properties.remove( name );
    }
    else {
      f.properties.put( name, value );
    }
  }

  public void setProperty( String fieldName, String name, boolean value ) {
    setProperty( fieldName, name, new Value( value ) );
  }

  public void setProperty( String fieldName, String name, int value ) {
    setProperty( fieldName, name, new Value( value ) );
  }

  public void setProperty( int index, String name, Value value ) {
    setProperty( getName( index ), name, value );
  }

  public void removeProperty( String name ) {
    properties.remove( name );
  }

  public void removeProperty( int index, String name ) {
    field( index ).properties.remove( name );
  }

  public Hashtable getProperties() {
    return properties;
  }

  public Hashtable getProperties( String fieldName ) {
    Field f = field( fieldName );
    return f == null ? new Hashtable() : f.properties;
  }

  public Hashtable getProperties( int index ) {
    return field( index ).properties;
  }

  public void setProperties( Hashtable properties ) {
    this.properties = new Hashtable<String, Value>();
    if( properties != null ) {
      for( Object k : properties.keySet() ) {
        this.properties.put( (String)k, (Value)properties.get( k ) );
      }
    }
  }

  /** True if the field is part of the document's caption (property "Descriptive"). */
  public boolean isDescriptive( int index ) {
    Value p = getProperty( index, "Descriptive" );
    return p != null && !p.isNull() && p.booleanValue();
  }

  // ---------------------------------------------------------------- captions

  /** The descriptive fields' texts joined with " "; else a Name/Description field; else the key. */
  public String getDisplayName() {
    StringBuilder b = new StringBuilder();
    for( int i = 0; i < fields.size(); i++ ) {
      if( isDescriptive( i ) ) {
        String s = getLocalizedValue( i );
        if( s != null && s.length() > 0 ) {
          if( b.length() > 0 ) {
            b.append( ' ' );
          }
          b.append( s );
        }
      }
    }
    if( b.length() > 0 ) {
      return b.toString();
    }
    for( String n : new String[] { "Description", "Name", "Caption" } ) {
      Value v = getValue( n );
      if( v != null && !v.isNull() && v.getType() == Value.STRING && v.stringValue().length() > 0 ) {
        Value first = getValue( "FirstName" );
        if( n.equals( "Name" ) && first != null && !first.isNull() ) {
          return first.stringValue() + " " + v.stringValue();
        }
        return v.stringValue();
      }
    }
    String key = keyString();
    return key == null ? "" : key;
  }

  public String getDisplayName( boolean withType ) {
    return withType ? type + " " + getDisplayName() : getDisplayName();
  }

  /** The caption of a field: its "Caption" property, else its name. */
  public String getCaption( String fieldName ) {
    Value c = getProperty( fieldName, "Caption" );
    return c == null || c.isNull() ? fieldName : c.stringValue();
  }

  public String getCaption( int index ) {
    return getCaption( getName( index ) );
  }

  public String getCaption( boolean withType ) {
    return getDisplayName( withType );
  }

  /** The value as shown: a link by its caption, a collection by its entries, others by text. */
  public String getLocalizedValue( String fieldName ) {
    return getLocalizedValue( fieldName, getValue( fieldName ) );
  }

  public String getLocalizedValue( int index ) {
    return getLocalizedValue( getName( index ), getValue( index ) );
  }

  public String getLocalizedValue( String fieldName, Value value ) {
    if( value == null || value.isNull() ) {
      return "";
    }
    if( value.getType() == Value.DOCUMENTLINK ) {
      return link( value ).getCaption();
    }
    if( value.getType() == Value.COLLECTION ) {
      StringBuilder b = new StringBuilder();
      for( Value v : value.collectionValue() ) {
        if( b.length() > 0 ) {
          b.append( ", " );
        }
        b.append( getLocalizedValue( fieldName, v ) );
      }
      return b.toString();
    }
    return value.stringValue();
  }

  /** The caption of the document's state (field State, Status or Active: "Value.<field>", value); null if none. */
  public LocalizedString getStateValue() {
    for( String f : new String[] { "State", "Status", "Active" } ) {
      Value v = getValue( f );
      if( v != null ) {
        return v.isNull() ? null : new LocalizedString( "Value." + f, v.stringValue() );
      }
    }
    return null;
  }

  public Color getStateColor() {
    return null;
  }

  // ---------------------------------------------------------------- links

  public Document followLink( String fieldName ) {
    return followLink( fieldName, true );
  }

  /** The document the field (or a path of link fields, "Milestone.Project") links to; null for an empty link. */
  public Document followLink( String fieldName, boolean accessControl ) {
    if( fieldName.indexOf( '.' ) > 0 ) {
      return followLinks( fieldName, accessControl, false, false );
    }
    Value v = getValue( fieldName );
    if( v == null || v.isNull() ) {
      return null;
    }
    DocumentLink l = link( v );
    return Datastores.resolve( application, l );
  }

  public Document followLink( String fieldName, boolean accessControl, boolean reload ) {
    return followLink( fieldName, accessControl );
  }

  /** Follows a path of link fields ("Offer.Project"); null where a link is empty. */
  public Document followLinks( String path, boolean a, boolean b, boolean c ) {
    Document d = this;
    for( String step : path.split( "\\." ) ) {
      if( d == null ) {
        return null;
      }
      d = d.followLink( step, false );
    }
    return d;
  }

  public Document followLinks( String path, boolean a, boolean b, boolean c, boolean e ) {
    return followLinks( path, a, b, c );
  }

  /** The value at the end of a path ("Employee.Name"), starting at start (or this document). */
  public Value getLinkedValue( Document start, String path, boolean accessControl ) {
    Document d = start == null ? this : start;
    int dot = path.lastIndexOf( '.' );
    if( dot >= 0 ) {
      d = d.followLinks( path.substring( 0, dot ), accessControl, false, false );
      if( d == null ) {
        return null;
      }
    }
    return d.getValue( path.substring( dot + 1 ) );
  }

  /** The AdditionalInformation document whose Document field links here; created if asked. */
  public Document getAdditionalInformation( boolean create ) {
    Datastore ds = getDatastore();
    if( ds != null && state != 0 ) {
      Query q = new Query();
      q.setDocumentType( "AdditionalInformation" );
      q.setAccessControl( false );
      q.add( Query.exp( "Document", "=", new Value( createDocumentLink() ) ) );
      CollectionDocument found = ds.query( q );
      if( found.getDocumentCount() > 0 ) {
        return found.getDocument( 0 );
      }
    }
    if( !create ) {
      return null;
    }
    Document info = ds == null ? new DocumentImpl( application, "AdditionalInformation" )
        : ds.createDocument( "AdditionalInformation" );
    info.setValue( "Document", createDocumentLink() );
    return info;
  }

  public boolean hasAdditionalInformation() {
    return getAdditionalInformation( false ) != null;
  }

  /**
   * A new document for the collection field (type from its "DocumentType" property). In a datastore
   * it is numbered at once (so links to it hold) and stored when this document is stored.
   */
  public Document createNew( String collectionField ) {
    Value t = getProperty( collectionField, "DocumentType" );
    String newType = t != null && !t.isNull() ? t.stringValue()
        : collectionField.endsWith( "s" ) ? collectionField.substring( 0, collectionField.length() - 1 )
            : collectionField;
    Datastore ds = getDatastore();
    if( ds == null ) {
      return new DocumentImpl( application, newType );
    }
    Document made = ds.createDocument( newType );
    ds.number( impl( made ) );
    // the new document belongs to this one: it takes this one's key in its field of that name (a
    // process's job its ProcessId)
    for( String key : keyFields() ) {
      if( made.hasValue( key ) && made.getValue( key ).isNull() ) {
        made.setValue( key, new Value( getValue( key ) ) );
      }
    }
    if( dependents == null ) {
      dependents = new ArrayList<Document>();
    }
    dependents.add( made );
    return made;
  }

  /** Stores the documents made with createNew since the last save. */
  private void storeDependents() {
    List<Document> made = dependents;
    dependents = null;
    for( int i = 0; made != null && i < made.size(); i++ ) {
      made.get( i ).save( true );
    }
  }

  /**
   * A new, unsaved document of this (template) document's type and fields, in the given datastore
   * (a collection field without a value holds an empty collection); with actions it is made as the
   * datastore makes its new documents (its listeners get AfterCreate).
   */
  public Document createDocumentFromTemplate( Datastore target, boolean actions ) {
    DocumentImpl d = new DocumentImpl( application, type );
    for( Field f : fields ) {
      Field copy = f.copy();
      if( copy.value != null && copy.value.getType() == Value.COLLECTION && copy.value.isNull() ) {
        copy.value = new Value( new Collection() );
      }
      d.fields.add( copy );
    }
    d.keysDeclared = keysDeclared;
    d.setDatastore( target );
    d.state = 0;
    if( actions ) {
      d.setApplication( target.getApplication() );
      d.setTemplate( this );
      if( target.actionsActivated() ) {
        Datastores.fire( d, "AfterCreate" );
      }
    }
    return d;
  }

  public Document createDocumentFromTemplate( Datastore target, boolean save, boolean actions ) {
    return createDocumentFromTemplate( target, actions );
  }

  // ---------------------------------------------------------------- storing

  public boolean save( boolean throwIfInvalid ) {
    return save( throwIfInvalid, false );
  }

  /**
   * Stores the document: the ValidityChecking event first (a validity of level 2 stops the save:
   * DatastoreException, or false without throwIfInvalid), then BeforeInsert/AfterInsert for a
   * new document or BeforeUpdate/AfterUpdate. A save of the document from within its own
   * ValidityChecking or Before* event does nothing: the running save stores it. A new document is
   * numbered before its BeforeInsert (links to it hold).
   */
  public boolean save( boolean throwIfInvalid, boolean ignoreValidity ) {
    if( storing ) {
      return true;
    }
    Datastore ds = getDatastore();
    if( ds == null ) {
      throw new DatastoreException( "No datastore for document " + type );
    }
    datastore = ds;
    boolean events = notifyOn && ds.actionsActivated() && !ds.holdsTemplates();
    storing = true;
    try {
      if( !ignoreValidity && !ds.holdsTemplates() && !validate( events ) ) {
        if( throwIfInvalid ) {
          throw new DatastoreException( "Document " + type + " is not valid: " + validity );
        }
        return false;
      }
      if( state == 0 && keyString() == null ) {
        ds.number( this );
      }
      // the host takes a new document's key (given or numbered) as it stores it: OnChange of the key fields
      for( String key : events && state == 0 ? keyFields() : new ArrayList<String>() ) {
        Datastores.fire( this, "OnChange_" + key );
      }
      if( events ) {
        Datastores.fire( this, state == 0 ? "BeforeInsert" : "BeforeUpdate" );
      }
    }
    finally {
      storing = false;
    }
    if( state == 0 ) {
      getProperty( "AccessRights" ); // a new document is stored with its default rights
      ds.insert( this );
      state = 1;
      setUnchanged();
      beforeUpdate = new DocumentImpl( this, true, false );
      storeDependents();
      if( events ) {
        Datastores.fire( this, "AfterInsert" );
      }
    }
    else {
      Document before = beforeUpdate;
      ds.update( this );
      state = 1;
      setUnchanged();
      storeDependents();
      beforeUpdate = new DocumentImpl( this, true, false );
      if( events ) {
        // AfterUpdate sees the state before this update; a save from there starts from the stored one
        Document outer = updatedFrom;
        updatedFrom = before;
        try {
          Datastores.fire( this, "AfterUpdate" );
        }
        finally {
          updatedFrom = outer;
        }
      }
    }
    return true;
  }

  /** Reads the stored values again (unsaved changes are lost). */
  public void reload() {
    Datastore ds = getDatastore();
    if( ds == null || keyString() == null ) {
      throw new DataNotFoundException( "Document " + type + " is not stored" );
    }
    Document stored = ds.load( createDocumentLink() );
    Application app = application;
    Datastore keep = datastore;
    copyFrom( stored );
    application = app;
    datastore = keep == null ? ds : keep;
    state = 1;
    beforeUpdate = new DocumentImpl( this, true, false );
  }

  /** Loaded from a datastore: stored state, nothing changed. */
  public void loaded( Datastore from ) {
    datastore = from;
    state = 1;
    setUnchanged();
    beforeUpdate = new DocumentImpl( this, true, false );
  }

  public void delete() {
    delete( true, true );
  }

  public void delete( String archive ) {
    delete( true, true, archive );
  }

  public void delete( boolean actions, boolean recursive ) {
    delete( actions, recursive, null );
  }

  /** Deletes the stored document, with the BeforeDelete and AfterDelete events. */
  public void delete( boolean actions, boolean recursive, String archive ) {
    Datastore ds = getDatastore();
    if( ds == null || state == 0 ) {
      return;
    }
    boolean events = actions && notifyOn && ds.actionsActivated();
    if( events ) {
      Datastores.fire( this, "BeforeDelete" );
    }
    ds.delete( this );
    state = 0;
    if( events ) {
      Datastores.fire( this, "AfterDelete" );
    }
  }

  public void remove( boolean actions ) {
    delete( actions, true );
  }

  public void remove( boolean actions, boolean recursive ) {
    delete( actions, recursive );
  }

  public void remove( boolean actions, boolean recursive, String archive ) {
    delete( actions, recursive, archive );
  }

  public void autoNumber( String fieldName ) {
    autoNumber( fieldName, true );
  }

  public void autoNumber( int index ) {
    autoNumber( getName( index ), true );
  }

  /** Sets the field to the next number: one more than the highest of its type in the datastore. */
  public void autoNumber( String fieldName, boolean force ) {
    Field f = field( fieldName );
    if( f == null ) {
      throw new IllegalArgumentException( "Document " + type + " has no field " + fieldName );
    }
    if( !force && f.value != null && !f.value.isNull() ) {
      return;
    }
    Datastore ds = getDatastore();
    long next = ds == null ? 1 : ds.nextNumber( type, fieldName );
    boolean notify = notifyOn;
    notifyOn = false; // the number's OnChange follows, once
    setValue( fieldName, new Value( Long.toString( next ) ) );
    notifyOn = notify;
    // the number is the host's entry in the field: its OnChange event follows
    if( ds != null && ds.actionsActivated() && notifyOn ) {
      Datastores.fire( this, "OnChange_" + fieldName );
    }
  }

  /** Numbers the field one after the given number (or as autoNumber when there is none). */
  public void autoNumber( String fieldName, boolean force, String after ) {
    if( after == null || after.trim().length() == 0 ) {
      autoNumber( fieldName, force );
      return;
    }
    String s = after.trim();
    int i = s.length();
    while( i > 0 && Character.isDigit( s.charAt( i - 1 ) ) ) {
      i--;
    }
    if( i == s.length() ) {
      autoNumber( fieldName, force );
      return;
    }
    String digits = s.substring( i );
    String next = Long.toString( Long.parseLong( digits ) + 1 );
    while( next.length() < digits.length() ) {
      next = "0" + next;
    }
    setValue( fieldName, new Value( s.substring( 0, i ) + next ) );
  }

  /** Takes over the other document's type, fields, values (copied) and stored identity. */
  public void cloneFrom( Document source, boolean a, boolean b ) {
    Application app = application != null ? application : source.getApplication();
    copyFrom( source );
    application = app;
  }

  public void cloneFrom( Document source, boolean a, boolean b, boolean c ) {
    cloneFrom( source, a, b );
  }

  /** The document as it was stored before the changes now in it (in AfterUpdate: before that update); null for a new document. */
  public Document getDocumentBeforeUpdate() {
    return updatedFrom != null ? updatedFrom : beforeUpdate;
  }

  public void setUnchanged() {
    for( Field f : fields ) {
      if( f.value != null ) {
        f.value.setUnchanged();
      }
    }
  }

  public boolean showDelete() {
    return state != 0;
  }

  /** Brings the fields in line with the template: adds the missing ones, removes the others; true if a field was added or removed. */
  public boolean checkStructure( boolean add, boolean remove ) {
    Document t = getTemplateDocument();
    if( t == null ) {
      return false;
    }
    boolean changed = false;
    if( add ) {
      for( int i = 0; i < t.size(); i++ ) {
        String n = t.getName( i );
        if( field( n ) == null ) {
          Value tv = t.getValue( i );
          Field f = new Field( n, new Value( tv == null ? Value.STRING : tv.getType() ), t.isKey( i ) );
          Hashtable p = t.getProperties( i );
          if( p != null ) {
            for( Object k : p.keySet() ) {
              f.properties.put( (String)k, ( (Value)p.get( k ) ).deepCopy() );
            }
          }
          fields.add( f );
          changed = true;
        }
      }
    }
    if( remove ) {
      for( int i = fields.size() - 1; i >= 0; i-- ) {
        if( !t.hasValue( fields.get( i ).name ) ) {
          fields.remove( i );
          changed = true;
        }
      }
    }
    return changed;
  }

  // ---------------------------------------------------------------- validity, events, access

  public DocumentValidity getValidity() {
    return validity;
  }

  /** The validity; with create, when there is none, one made by checking the fields (level 0 if they are valid). */
  public DocumentValidity getValidity( boolean create ) {
    if( validity == null && create ) {
      validity = new DocumentValidator().validate( this );
      if( validity == null ) {
        validity = new DocumentValidity( this );
      }
    }
    return validity;
  }

  public void setValidity( DocumentValidity validity ) {
    this.validity = validity;
  }

  public boolean validate() {
    return validate( true );
  }

  /** Clears the validity, sends ValidityChecking, checks the fields; true unless level 2. */
  private boolean validate( boolean events ) {
    validity = null;
    if( events ) {
      Datastores.fire( this, "ValidityChecking" );
    }
    DocumentValidity fieldCheck = new DocumentValidator().validate( this );
    if( fieldCheck != null ) {
      if( validity == null ) {
        validity = fieldCheck;
      }
      else {
        validity.add( fieldCheck );
      }
    }
    return validity == null || validity.getValidity() < 2;
  }

  public void setNotifyOn( boolean notifyOn ) {
    this.notifyOn = notifyOn;
  }

  public boolean isNotifyOn() {
    return notifyOn;
  }

  public boolean actionsActivated() {
    Datastore ds = getDatastore();
    return notifyOn && ds != null && ds.actionsActivated();
  }

  public void rightsChanged() {
  }

  /** The access level (0..5) of the session's user, from the document's rights and the session's access rules. */
  public byte getAccess() {
    return com.infodesire.v20.access.AccessManager.accessOf( this );
  }

  public void setAccess( AccessFormat access ) {
    this.access = access;
  }

  /** The rights set on the document, else those stored in its AccessRights property (a loaded document). */
  public IndividualAccessRights getAccessRights() {
    if( accessRights == null && !readingRights ) {
      readingRights = true;
      try {
        com.infodesire.v20.access.AccessManager.getRights( this, false );
      }
      finally {
        readingRights = false;
      }
    }
    return accessRights;
  }

  public void setAccessRights( IndividualAccessRights rights ) {
    this.accessRights = rights;
  }

  public boolean recalculateFigures( FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated ) {
    return false;
  }

  public String debug() {
    return debug( 0 );
  }

  /** The type, key and fields as text; links followed to the given depth. */
  public String debug( int depth ) {
    StringBuilder b = new StringBuilder();
    b.append( type ).append( '[' ).append( keyString() ).append( "] {" );
    for( Field f : fields ) {
      b.append( ' ' ).append( f.name ).append( '=' );
      if( f.value != null && f.value.getType() == Value.DOCUMENTLINK && !f.value.isNull() && depth > 0 ) {
        try {
          b.append( followLink( f.name, false ).debug( depth - 1 ) );
        }
        catch( RuntimeException ex ) {
          b.append( f.value.documentLinkValue() );
        }
      }
      else {
        b.append( f.value );
      }
      b.append( ';' );
    }
    return b.append( " }" ).toString();
  }

  /** The document as the program names it (its caption, see getDisplayName); debug gives the fields. */
  public String toString() {
    return getDisplayName();
  }

}
