// Stand-in for the host framework's Transaction: what one unit of work keeps, by name (e.g. caches).
package com.infodesire.v20.datastore;

import com.infodesire.v20.document.Document;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Transaction {

  private final Map<String, Object> values = new HashMap<String, Object>();
  private final Map<java.util.List<Object>, Object> owned = new HashMap<java.util.List<Object>, Object>();

  public Transaction() {
  }

  /** What the owner (an application, a tracker, a thread...) keeps under the name. */
  public synchronized Object get( Object owner, Object name ) {
    return owned.get( Arrays.asList( owner, name ) );
  }

  public synchronized void put( Object owner, Object name, Object value ) {
    owned.put( Arrays.asList( owner, name ), value );
  }

  public synchronized Object remove( Object owner, Object name ) {
    return owned.remove( Arrays.asList( owner, name ) );
  }

  /** Marks the document as being deleted in this transaction (or not). */
  public synchronized void setDeleting( Document document, boolean deleting ) {
    String key = "deleting:" + document.createDocumentLink();
    if( deleting ) {
      values.put( key, Boolean.TRUE );
    }
    else {
      values.remove( key );
    }
  }

  public synchronized boolean getDeleting( Document document ) {
    return values.containsKey( "deleting:" + document.createDocumentLink() );
  }

  public synchronized void clear() {
    values.clear();
    owned.clear();
  }

}
