// Stand-in for the host framework's Datastore: a named store of documents by type and key. This base
// class does the work common to all kinds (keys, numbering, queries with joins, sorting) and keeps the
// documents in memory; the kinds (MemoryDatastore with a folder, XMLDatastore, CSVDatastore,
// SQLDatastore, ...) keep them elsewhere by overriding all/find/write/erase/getTypes/copy. Reads and
// writes ask the session user's access to the document (AccessManager); while a request runs, what it
// changes is kept so that a refused request can be undone.
package com.infodesire.v20.datastore;

import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Datastore {

  protected String name;
  protected Application application;
  private boolean actions = true;
  private boolean historyOn;
  private boolean holdsTemplates;
  private TemplateContainer templateDatastore;
  private com.infodesire.v20.document.template.TemplateContainer templateContainer;
  private boolean ownTemplateContainer;
  // the host's support of the datastore, which tells of its documents' changes (here: the datastore
  // itself); a datastore whose support is taken (null) changes them untold
  private Object support = this;

  // the documents by type and key, shared with copies (used unless a kind keeps them elsewhere)
  private Map<String, Map<String, Document>> memory = new LinkedHashMap<String, Map<String, Document>>();

  protected Datastore() {
  }

  public Datastore( String name, Application application ) {
    this.name = name;
    this.application = application;
  }

  // ---------------------------------------------------------------- what a kind of datastore does

  /** The stored documents of the type (the datastore's own objects: read them, do not change them). */
  protected List<Document> all( String type ) {
    synchronized( memory ) {
      Map<String, Document> m = memory.get( type );
      return m == null ? new ArrayList<Document>() : new ArrayList<Document>( m.values() );
    }
  }

  /** The stored document of the type with the key, or null. */
  protected Document find( String type, String key ) {
    synchronized( memory ) {
      Map<String, Document> m = memory.get( type );
      return m == null ? null : m.get( key );
    }
  }

  /** Keeps a copy of the document under the key (new or replacing). */
  protected void write( Document document, String key ) {
    DocumentImpl copy = new DocumentImpl( document, true, false );
    copy.setApplication( null );
    copy.setDatastore( null );
    synchronized( memory ) {
      Map<String, Document> m = memory.get( document.getType() );
      if( m == null ) {
        m = new LinkedHashMap<String, Document>();
        memory.put( document.getType(), m );
      }
      m.put( key, copy );
    }
  }

  /** Removes the stored document. */
  protected void erase( String type, String key ) {
    synchronized( memory ) {
      Map<String, Document> m = memory.get( type );
      if( m != null ) {
        m.remove( key );
      }
    }
  }

  /** The types that have stored documents. */
  public Set<String> getTypes() {
    synchronized( memory ) {
      Set<String> types = new TreeSet<String>();
      for( Map.Entry<String, Map<String, Document>> e : memory.entrySet() ) {
        if( !e.getValue().isEmpty() ) {
          types.add( e.getKey() );
        }
      }
      return types;
    }
  }

  /** A datastore of the same kind on the same data (settings of its own). */
  public Datastore copy() {
    Datastore d = new Datastore( name, application );
    shareMemory( d );
    return d;
  }

  /** Lets the other datastore use this one's documents in memory (for copies). */
  protected void shareMemory( Datastore other ) {
    other.memory = memory;
    other.setTemplateDatastore( getTemplateDatastore() );
    other.setTemplateContainer( getTemplateContainer() );
  }

  /** Removes all documents. */
  public void clear() {
    for( String type : getTypes() ) {
      for( Document d : all( type ) ) {
        erase( type, DocumentImpl.impl( d ).keyString() );
      }
    }
  }

  // ---------------------------------------------------------------- settings

  public String getName() {
    return name;
  }

  public Application getApplication() {
    return application;
  }

  public void setApplication( Application application ) {
    this.application = application;
  }

  /** Whether saving and deleting send the document events. */
  public void activateActions( boolean on ) {
    this.actions = on;
  }

  public boolean actionsActivated() {
    return actions;
  }

  /** Holds document templates: one a type, stored under the type's name, saved unchecked and without events. */
  public void setHoldsTemplates( boolean holdsTemplates ) {
    this.holdsTemplates = holdsTemplates;
  }

  public boolean holdsTemplates() {
    return holdsTemplates;
  }

  public boolean getHistoryOn() {
    return historyOn;
  }

  public void setHistoryOn( boolean historyOn ) {
    this.historyOn = historyOn;
  }

  /** The store of this datastore's document templates (made empty on first use). */
  public TemplateContainer getTemplateDatastore() {
    if( templateDatastore == null ) {
      templateDatastore = new TemplateDatastore( new MemoryDatastore( name + " Templates", application ) );
    }
    return templateDatastore;
  }

  public void setTemplateDatastore( TemplateContainer templateDatastore ) {
    this.templateDatastore = templateDatastore;
    if( ownTemplateContainer ) {
      templateContainer = null;
    }
  }

  /** The templates of this datastore's document types (made on first use over getTemplateDatastore()). */
  public com.infodesire.v20.document.template.TemplateContainer getTemplateContainer() {
    if( templateContainer == null ) {
      templateContainer = new com.infodesire.v20.document.template.TemplateContainer( getTemplateDatastore() );
      ownTemplateContainer = true;
    }
    return templateContainer;
  }

  public void setTemplateContainer( com.infodesire.v20.document.template.TemplateContainer container ) {
    this.templateContainer = container;
    ownTemplateContainer = false;
  }

  /** What it takes to open another datastore like this one on the same data (DatastoreFactory). */
  public Object getConfig() {
    return this;
  }

  public void setSupport( Object support ) {
    this.support = support;
  }

  public Object getSupport() {
    return support;
  }

  // ---------------------------------------------------------------- documents

  /** A new, unsaved document of the type: the fields of its template (if any) with their values; its listeners get AfterCreate. */
  public Document createDocument( String type ) {
    Document template = templateDatastore == null ? null : templateDatastore.getTemplate( type );
    DocumentImpl d;
    if( template != null ) {
      d = DocumentImpl.impl( template.createDocumentFromTemplate( this, false ) );
      d.setApplication( application );
      d.setDatastore( this );
      d.setTemplate( template );
    }
    else {
      d = new DocumentImpl( application, type );
      d.setDatastore( this );
    }
    d.setState( (byte)0 );
    if( actionsActivated() ) {
      Datastores.fire( d, "AfterCreate" );
    }
    return d;
  }

  /** The linked document (a copy); DataNotFoundException if there is none, AccessException if the link's access control finds no read access (2). */
  public Document load( DocumentLink link ) {
    Document d = load( link.getDocumentType(), link.getKeyString() );
    if( link.getAccessControl() ) {
      AccessManager.check( d, 2, "read" );
    }
    return d;
  }

  public Document load( String type, String key ) {
    Document stored = key == null ? null : find( type, key );
    if( stored == null ) {
      throw new DataNotFoundException( "No document " + type + " " + key + " in " + name );
    }
    return loaded( stored );
  }

  /** A copy of a stored document, ready for the caller. */
  protected Document loaded( Document stored ) {
    DocumentImpl d = new DocumentImpl( stored, true, false );
    d.setApplication( application );
    d.setDatastore( this );
    Document template = templateDatastore == null ? null : templateDatastore.getTemplate( d.getType() );
    if( template != null ) {
      // fields the template has gained since the document was stored are added empty
      d.setTemplate( template );
      d.checkStructure( true, false );
      // a field's properties (Descriptive, Caption ...) come from the template; they are not stored
      for( int i = 0; i < template.size(); i++ ) {
        java.util.Hashtable p = template.getProperties( i );
        for( Object k : p == null ? Collections.emptySet() : p.keySet() ) {
          if( d.hasValue( template.getName( i ) ) && d.getProperty( template.getName( i ), (String)k ) == null ) {
            d.setProperty( template.getName( i ), (String)k, new Value( (Value)p.get( k ) ) );
          }
        }
      }
    }
    d.loaded( this );
    return d;
  }

  public boolean exists( String type, String key ) {
    return key != null && find( type, key ) != null;
  }

  /**
   * Stores a new document; a missing key is numbered, and so is an empty field with the property
   * AutoNumber; DuplicateKeyException if the key is taken.
   */
  public void insert( Document document ) {
    DocumentImpl d = DocumentImpl.impl( document );
    String key = d.keyString();
    if( key == null ) {
      key = number( d );
    }
    else if( find( d.getType(), key ) != null ) {
      throw new DuplicateKeyException( "Document " + d.getType() + " " + key + " exists in " + name );
    }
    // fields whose template gives them the property AutoNumber are numbered when still empty
    for( int f = 0; f < d.size(); f++ ) {
      if( d.getProperty( f, "AutoNumber" ) != null && !d.isKey( f ) ) {
        d.autoNumber( d.getName( f ), false );
      }
    }
    keep( d.getType(), key );
    write( d, key );
    d.setDatastore( this );
    keepInverse( d, null, false );
  }

  /**
   * Numbers the missing key of a new document: the id, or an empty key field that is numbered
   * automatically (the one key field, the document's number, or one with the property AutoNumber);
   * another empty key field (a part of a key of several fields, e.g. a date) is a missing value,
   * refused (DatastoreException). Its key.
   */
  public String number( DocumentImpl d ) {
    List<String> keyFields = d.keyFields();
    if( keyFields.isEmpty() ) {
      if( d.keyString() == null ) {
        d.setId( Long.toString( nextNumber( d.getType(), null ) ) );
      }
    }
    else {
      for( String f : keyFields ) {
        Value v = d.getValue( f );
        if( v == null || v.isNull() || v.stringValue().length() == 0 ) {
          if( keyFields.size() > 1 && d.getProperty( f, "AutoNumber" ) == null ) {
            DocumentValidity validity = new DocumentValidity( d, (byte)0, null );
            validity.invalidateField( f, (byte)2, "Value required" );
            throw new DatastoreException( "Document " + d.getType() + " is not valid: " + validity );
          }
          d.setValue( f, new Value( Long.toString( nextNumber( d.getType(), f ) ) ) );
        }
      }
    }
    return d.keyString();
  }

  /** Stores the changed document over the stored one (inserts it if it is not stored); AccessException without write access (3) to the stored one. */
  public void update( Document document ) {
    DocumentImpl d = DocumentImpl.impl( document );
    String key = d.keyString();
    if( holdsTemplates ) {
      keep( d.getType(), d.getType() );
      write( d, d.getType() );
      return;
    }
    if( key == null ) {
      insert( document );
      return;
    }
    Document before = d.getDocumentBeforeUpdate();
    if( before != null ) {
      String oldKey = DocumentImpl.impl( before ).keyString();
      if( oldKey != null && !oldKey.equals( key ) ) {
        checkStored( d.getType(), oldKey, 3, "change" );
        keep( d.getType(), oldKey );
        erase( d.getType(), oldKey );
      }
    }
    checkStored( d.getType(), key, 3, "change" );
    Document stored = find( d.getType(), before == null ? key : DocumentImpl.impl( before ).keyString() );
    stored = stored == null ? null : new DocumentImpl( stored, true, false );
    keep( d.getType(), key );
    write( d, key );
    d.setDatastore( this );
    keepInverse( d, stored, false );
  }

  public void delete( Document document ) {
    DocumentImpl d = DocumentImpl.impl( document );
    String key = d.keyString();
    if( key == null || find( d.getType(), key ) == null ) {
      throw new DataNotFoundException( "No document " + d.getType() + " " + key + " in " + name );
    }
    checkStored( d.getType(), key, 4, "delete" );
    keep( d.getType(), key );
    erase( d.getType(), key );
    keepInverse( d, d, true );
  }

  /** AccessException unless the session's user has the access level to the stored document (if any). */
  private void checkStored( String type, String key, int level, String what ) {
    Document stored = application == null ? null : find( type, key );
    if( stored != null ) {
      AccessManager.check( loaded( stored ), level, what );
    }
  }

  // ---------------------------------------------------------------- a request's changes

  /** What the running request changed: datastore, type, key and the document stored before (null: none), in order; null while no request runs. */
  private static List<Object[]> changes;

  /** A request (one host event) begins: from now on every change of a datastore is kept, so that it can be undone. */
  public static synchronized void beginRequest() {
    changes = new ArrayList<Object[]>();
  }

  /** The request ends; with undo, the datastores get back what they held before it (its last change undone first). */
  public static synchronized void endRequest( boolean undo ) {
    List<Object[]> done = changes;
    changes = null;
    for( int i = done == null || !undo ? -1 : done.size() - 1; i >= 0; i-- ) {
      Object[] change = done.get( i );
      Datastore datastore = (Datastore)change[0];
      if( change[3] == null ) {
        datastore.erase( (String)change[1], (String)change[2] );
      }
      else {
        datastore.write( (Document)change[3], (String)change[2] );
      }
    }
  }

  /** Keeps what is stored under the key before a change, while a request runs. */
  private void keep( String type, String key ) {
    synchronized( Datastore.class ) {
      if( changes != null ) {
        Document stored = find( type, key );
        changes.add( new Object[] { this, type, key, stored == null ? null : new DocumentImpl( stored, true, false ) } );
      }
    }
  }

  /**
   * A collection field of a template with the property Inverse "<Type>.<Field>" lists the
   * documents of that type whose link field (or one link of whose collection field) names its
   * document: kept in step when such a document is stored (linked before: stored) or deleted. A
   * document whose list changes is stored as the host stores it, with its events (in the member's
   * session), so what it sums follows.
   */
  private void keepInverse( DocumentImpl member, Document stored, boolean deleted ) {
    if( !( templateDatastore instanceof TemplateDatastore ) ) {
      return;
    }
    for( Document each : ( (TemplateDatastore) templateDatastore ).putTemplates() ) {
      DocumentImpl template = DocumentImpl.impl( each );
      for( int f = 0; f < template.size(); f++ ) {
        Value inverse = template.getProperty( f, "Inverse" );
        if( inverse == null || inverse.isNull() || !inverse.stringValue().startsWith( member.getType() + "." ) ) {
          continue;
        }
        String linkField = inverse.stringValue().substring( member.getType().length() + 1 );
        List<DocumentLink> now = deleted ? new ArrayList<DocumentLink>() : links( member, linkField );
        List<DocumentLink> was = stored == null ? new ArrayList<DocumentLink>() : links( stored, linkField );
        Value entry = new Value( new DocumentLink( member ) );
        for( DocumentLink link : was ) {
          if( !now.contains( link ) ) {
            changeInverse( member.getApplication(), template.getType(), link, template.getName( f ), entry, false );
          }
        }
        for( DocumentLink link : now ) {
          changeInverse( member.getApplication(), template.getType(), link, template.getName( f ), entry, true );
        }
      }
    }
  }

  /** The link a link field holds, or each link of a collection field. */
  private static List<DocumentLink> links( Document document, String field ) {
    List<DocumentLink> links = new ArrayList<DocumentLink>();
    Value value = document.hasValue( field ) ? document.getValue( field ) : null;
    if( value != null && value.getType() == Value.COLLECTION ) {
      com.infodesire.v20.document.Collection entries = document.collectionValue( field );
      for( int i = 0; i < entries.size(); i++ ) {
        links.add( entries.get( i ).documentLinkValue() );
      }
    }
    else if( value != null ) {
      links.add( document.documentLinkValue( field ) );
    }
    links.removeAll( Collections.singleton( null ) );
    return links;
  }

  /** Adds the entry to (or removes it from) the collection field of the stored document the link names. */
  private void changeInverse( Application session, String type, DocumentLink link, String field, Value entry, boolean add ) {
    String key = link.getKeyString();
    Document stored = link.isNullLink() || !type.equals( link.getType() ) ? null : find( type, key );
    if( stored == null || stored.hasValue( field ) && stored.getValue( field ).getType() != Value.COLLECTION ) {
      return;
    }
    DocumentImpl target = DocumentImpl.impl( loaded( stored ) );
    if( session != null ) {
      target.setApplication( session );
    }
    if( !target.hasValue( field ) ) {
      // stored before its template had the field
      target.setValue( field, new Value( new com.infodesire.v20.document.Collection() ) );
    }
    com.infodesire.v20.document.Collection entries = target.collectionValue( field );
    keep( type, key );
    if( add && !entries.contains( entry ) ) {
      entries.add( entry );
    }
    else if( add || !entries.remove( entry ) ) {
      return;
    }
    if( !target.save( false ) ) {
      write( target, key );
    }
    // the session's view of that document shows the list as stored
    com.infodesire.v20.gui.View shown = session == null ? null : session.getViewManager().getViewForDocument( link );
    if( shown != null && shown.getDocument() != null && shown.getDocument() != target ) {
      shown.getDocument().setValue( field, target.getValue( field ) );
    }
  }

  /**
   * One more than the highest number in the field (or in the internal ids when field is null). A
   * field that its template numbers by a named auto number (property AutoNumber naming it, e.g.
   * ProcessId) shares the numbers of every field numbered by that name (a job's ProcessId and a
   * process's).
   */
  public long nextNumber( String type, String field ) {
    long max = 0;
    for( String[] numbered : numberedAlike( type, field ) ) {
      for( Document d : all( numbered[0] ) ) {
        String s = numbered[1] == null ? DocumentImpl.impl( d ).getId() : d.stringValue( numbered[1] );
        if( s == null ) {
          continue;
        }
        int i = s.length();
        while( i > 0 && Character.isDigit( s.charAt( i - 1 ) ) ) {
          i--;
        }
        if( i < s.length() && s.length() - i < 18 ) {
          max = Math.max( max, Long.parseLong( s.substring( i ) ) );
        }
      }
    }
    return max + 1;
  }

  /** The type and field, and with a named auto number every type and field that its template numbers by that name. */
  private List<String[]> numberedAlike( String type, String field ) {
    List<String[]> result = new ArrayList<String[]>();
    result.add( new String[] { type, field } );
    Document template = field == null || templateDatastore == null ? null : templateDatastore.getTemplate( type );
    Value counter = template == null || !template.hasValue( field ) ? null : template.getProperty( field, "AutoNumber" );
    if( counter == null || counter.getType() != Value.STRING || counter.isNull() || !( templateDatastore instanceof TemplateDatastore ) ) {
      return result;
    }
    for( Document other : ( (TemplateDatastore)templateDatastore ).putTemplates() ) {
      for( int f = 0; f < other.size(); f++ ) {
        Value named = other.getProperty( f, "AutoNumber" );
        if( named != null && named.getType() == Value.STRING && counter.stringValue().equals( named.stringValue() )
            && !( other.getType().equals( type ) && other.getName( f ).equals( field ) ) ) {
          result.add( new String[] { other.getType(), other.getName( f ) } );
        }
      }
    }
    return result;
  }

  // ---------------------------------------------------------------- queries

  /** The documents the query finds, sorted as it says. */
  public CollectionDocument query( Query query ) {
    CollectionDocumentImpl result = new CollectionDocumentImpl( application, query.getDocumentType() );
    for( Document d : find( query ) ) {
      Document found = loaded( d );
      // with access control, what the user may not even see (access 0) is not found
      if( !query.getAccessControl() || AccessManager.accessOf( found ) >= 1 ) {
        result.addDocument( found, (byte)-1 );
      }
    }
    return result;
  }

  public CollectionDocument query( QueryIf query ) {
    return query( (Query)query );
  }

  /** Passes each document the query finds to the iterator until it returns false. */
  public void query( Query query, QueryResultIterator iterator ) {
    iterator.setQuery( query );
    for( Document d : find( query ) ) {
      Document found = loaded( d );
      if( query.getAccessControl() && AccessManager.accessOf( found ) < 1 ) {
        continue;
      }
      if( !iterator.iterate( found ) ) {
        break;
      }
    }
  }

  /** The stored documents matching the query, sorted. */
  protected List<Document> find( Query query ) {
    List<Document> found = new ArrayList<Document>();
    List<String> types = query.getTypes();
    if( types.isEmpty() ) {
      types = new ArrayList<String>( getTypes() );
      Collections.sort( types );
    }
    QueryEvaluator evaluator = new QueryEvaluator( this, query );
    for( String type : types ) {
      for( Document d : all( type ) ) {
        if( evaluator.matches( d ) ) {
          found.add( d );
        }
      }
    }
    if( query.getSorting() != null ) {
      query.getSorting().sortDocuments( found );
    }
    return found;
  }

  /** The stored documents of a type, for the query evaluation. */
  List<Document> documents( String type ) {
    return all( type );
  }

  Document stored( String type, String key ) {
    return find( type, key );
  }

  public String toString() {
    return getClass().getSimpleName() + " " + name;
  }

}
