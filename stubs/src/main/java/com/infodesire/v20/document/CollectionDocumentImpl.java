// Stand-in for the host framework's CollectionDocumentImpl: the collection document class. The list is
// a Collection of link values; a document added or loaded is kept with its entry.
package com.infodesire.v20.document;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Datastores;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryIf;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CollectionDocumentImpl extends DocumentImpl implements CollectionDocument {

  private Collection links;
  private transient Map<Value, Document> documents = new IdentityHashMap<Value, Document>();

  public CollectionDocumentImpl( Application application ) {
    this( application, (String)null );
  }

  public CollectionDocumentImpl( Application application, boolean accessControl ) {
    this( application, (String)null );
  }

  public CollectionDocumentImpl( Application application, String type ) {
    super( application, type );
    links = new Collection( application );
  }

  public CollectionDocumentImpl( Application application, String type, boolean accessControl ) {
    this( application, type );
  }

  /** A collection of the linked documents in the list (the list is copied). */
  public CollectionDocumentImpl( Application application, String type, ValueList links ) {
    this( application, type );
    if( links != null ) {
      for( Value v : links ) {
        this.links.add( new Value( v ) );
      }
    }
  }

  /** A copy of the collection (same documents, own list). */
  public CollectionDocumentImpl( CollectionDocument other ) {
    this( other.getApplication(), other.getType() );
    for( int i = 0; i < other.getDocumentCount(); i++ ) {
      Value v = new Value( other.getCollection().get( i ) );
      links.add( v );
      if( other instanceof CollectionDocumentImpl ) {
        Document d = ( (CollectionDocumentImpl)other ).documents.get( other.getCollection().get( i ) );
        if( d != null ) {
          documents.put( v, d );
        }
      }
    }
  }

  public int getDocumentCount() {
    return links.size();
  }

  public int size() {
    return links.size();
  }

  /** The document at the index (loaded through its link the first time). */
  public Document getDocument( int index ) {
    Value v = links.get( index );
    Document d = documents.get( v );
    if( d == null ) {
      DocumentLink l = v.documentLinkValue();
      d = Datastores.resolve( getApplication(), l );
      documents.put( v, d );
    }
    return d;
  }

  public Document getDocument( int index, boolean accessControl ) {
    return getDocument( index );
  }

  public DocumentLink getDocumentLink( int index ) {
    Value v = links.get( index );
    DocumentLink l = v.documentLinkValue();
    if( l != null && l.getApplication() == null ) {
      l.setApplication( getApplication() );
    }
    return l;
  }

  /** The field Entries is the list of links; other fields as for any document. */
  public Value getValue( String name ) {
    return "Entries".equals( name ) ? new Value( links ) : super.getValue( name );
  }

  public boolean hasValue( String name ) {
    return "Entries".equals( name ) || super.hasValue( name );
  }

  public Collection getCollection() {
    return links;
  }

  public void setCollection( ValueList newLinks ) {
    links = newLinks instanceof Collection ? (Collection)newLinks : new Collection( newLinks );
    documents.clear();
  }

  public void addDocument( Document document ) {
    addDocument( document, (byte)-1 );
  }

  /** Adds the document unless the collection holds it (mode 3: DuplicateValueException then); -1: always. */
  public void addDocument( Document document, byte mode ) {
    if( mode != -1 && contains( document ) ) {
      if( mode == 3 ) {
        throw new DuplicateValueException( "Document already in collection: " + document.createDocumentLink() );
      }
      return;
    }
    Value v = new Value( document.createDocumentLink() );
    links.add( v );
    documents.put( v, document );
  }

  public void addDocumentLink( DocumentLink link ) {
    addDocumentLink( link, (byte)-1 );
  }

  public void addDocumentLink( DocumentLink link, byte mode ) {
    links.add( new Value( link ), mode );
  }

  public void add( CollectionDocument other, boolean selected ) {
    add( other, selected, (byte)-1 );
  }

  public void add( CollectionDocument other, boolean selected, byte mode ) {
    if( other == null ) {
      return;
    }
    int n = other.getDocumentCount();
    for( int i = 0; i < n; i++ ) {
      Value v = other.getCollection().get( i );
      Document d = other instanceof CollectionDocumentImpl ? ( (CollectionDocumentImpl)other ).documents.get( v ) : null;
      // a loaded document is the same as another by its key, a new one (no key yet) only as itself
      if( mode != -1 && ( d != null ? contains( d ) : links.contains( v ) ) ) {
        if( mode == 3 ) {
          throw new DuplicateValueException( "Document already in collection: " + v );
        }
        continue;
      }
      Value copy = new Value( v );
      links.add( copy );
      if( selected ) {
        links.setSelected( links.size() - 1, true );
      }
      if( d != null ) {
        documents.put( copy, d );
      }
    }
  }

  public void removeDocument( int index ) {
    documents.remove( links.remove( index ) );
  }

  public void removeDocument( Document document ) {
    int i = indexOf( document );
    if( i >= 0 ) {
      removeDocument( i );
    }
  }

  public void removeDocument( DocumentLink link ) {
    int i = links.indexOf( new Value( link ) );
    if( i >= 0 ) {
      removeDocument( i );
    }
  }

  public int indexOf( Document document ) {
    for( int i = 0; i < links.size(); i++ ) {
      if( documents.get( links.get( i ) ) == document ) {
        return i;
      }
    }
    String key = DocumentImpl.impl( document ).keyString();
    if( key == null ) {
      return -1;
    }
    return links.indexOf( new Value( document.createDocumentLink() ) );
  }

  public boolean contains( Document document ) {
    return indexOf( document ) >= 0;
  }

  public void clear() {
    links.clear();
    documents.clear();
  }

  public void shrinkTo( CollectionDocument other ) {
    for( int i = links.size() - 1; i >= 0; i-- ) {
      if( !other.getCollection().contains( links.get( i ) ) ) {
        removeDocument( i );
      }
    }
  }

  /** The documents of this collection that meet the query (its expressions and types). */
  public CollectionDocument filterDocuments( Query query ) {
    CollectionDocumentImpl result = new CollectionDocumentImpl( getApplication(), getType() );
    for( int i = 0; i < getDocumentCount(); i++ ) {
      Document d = getDocument( i );
      if( query.evaluateDocument( d ) ) {
        Value v = new Value( links.get( i ) );
        result.links.add( v );
        result.documents.put( v, d );
      }
    }
    Sorting s = query.getSorting();
    if( s != null ) {
      result.sort( s );
    }
    return result;
  }

  public CollectionDocument filterDocuments( QueryIf query ) {
    return filterDocuments( (Query)query );
  }

  public CollectionDocument filterDocuments2( QueryIf query ) {
    return filterDocuments( (Query)query );
  }

  /** Sorts the documents in the given order. */
  public void sort( Sorting sorting ) {
    List<Object[]> entries = new ArrayList<Object[]>();
    for( int i = 0; i < links.size(); i++ ) {
      Document d;
      try {
        d = getDocument( i );
      }
      catch( RuntimeException ex ) {
        d = null; // a link to a document that is gone sorts first
      }
      entries.add( new Object[] { links.get( i ), d, Boolean.valueOf( links.isSelected( i ) ) } );
    }
    entries.sort( ( a, b ) -> a[1] == null || b[1] == null ? ( a[1] == null ? ( b[1] == null ? 0 : -1 ) : 1 )
        : sorting.compare( (Document)a[1], (Document)b[1] ) );
    links.clear();
    for( Object[] e : entries ) {
      links.add( (Value)e[0] );
      links.setSelected( links.size() - 1, ( (Boolean)e[2] ).booleanValue() );
    }
  }

  public List toList() {
    List<Document> list = new ArrayList<Document>();
    for( int i = 0; i < getDocumentCount(); i++ ) {
      list.add( getDocument( i ) );
    }
    return list;
  }

  public Iterator<Document> iterator() {
    return toList().iterator();
  }

  public String debug() {
    StringBuilder b = new StringBuilder( "Collection " ).append( getType() ).append( " [" );
    for( int i = 0; i < links.size(); i++ ) {
      b.append( i == 0 ? "" : ", " ).append( links.get( i ) == null ? null : links.get( i ).documentLinkValue() );
    }
    return b.append( "]" ).toString();
  }

}
