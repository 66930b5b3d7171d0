// Stand-in for the host framework's Transaction: what one unit of work keeps, by name (e.g. caches).
package com.infodesire.v20.datastore;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Transaction {

  private final Map<String, Object> values = new HashMap<String, Object>();
  private final Map<List<Object>, Object> ownerValues = new HashMap<List<Object>, Object>();

  public Transaction() {
  }

  public synchronized Object get( Application application, String name ) {
    return values.get( name );
  }

  public synchronized void put( Application application, String name, Object value ) {
    values.put( name, value );
  }

  public synchronized Object remove( Application application, String name ) {
    return values.remove( name );
  }

  /** What an owner (e.g. a thread or a component) keeps under a name (a String or a Class). */
  public synchronized Object get( Object owner, Object name ) {
    return ownerValues.get( Arrays.asList( owner, name ) );
  }

  public synchronized void put( Object owner, Object name, Object value ) {
    ownerValues.put( Arrays.asList( owner, name ), value );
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
    ownerValues.clear();
  }

}
