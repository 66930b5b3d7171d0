// Stand-in for the host framework's Transaction: what one unit of work keeps, by owner and key (e.g. caches).
package com.infodesire.v20.datastore;

import com.infodesire.v20.document.Document;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public class Transaction {

  private final Map<Object, Map<Object, Object>> values = new IdentityHashMap<Object, Map<Object, Object>>();
  private final Set<String> deleting = new HashSet<String>();

  public Transaction() {
  }

  /** What is kept under the key for the owner (any object, told apart by identity), or null. */
  public synchronized Object get( Object owner, Object key ) {
    Map<Object, Object> owned = values.get( owner );
    return owned == null ? null : owned.get( key );
  }

  public synchronized void put( Object owner, Object key, Object value ) {
    Map<Object, Object> owned = values.get( owner );
    if( owned == null ) {
      owned = new HashMap<Object, Object>();
      values.put( owner, owned );
    }
    owned.put( key, value );
  }

  public synchronized Object remove( Object owner, Object key ) {
    Map<Object, Object> owned = values.get( owner );
    return owned == null ? null : owned.remove( key );
  }

  /** Marks the document as being deleted in this transaction (or not). */
  public synchronized void setDeleting( Document document, boolean deleting ) {
    String key = String.valueOf( document.createDocumentLink() );
    if( deleting ) {
      this.deleting.add( key );
    }
    else {
      this.deleting.remove( key );
    }
  }

  public synchronized boolean getDeleting( Document document ) {
    return deleting.contains( String.valueOf( document.createDocumentLink() ) );
  }

  public synchronized void clear() {
    values.clear();
    deleting.clear();
  }

}
