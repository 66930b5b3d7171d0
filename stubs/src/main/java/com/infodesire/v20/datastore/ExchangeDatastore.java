// Stand-in for the host framework's ExchangeDatastore: the contacts of an Exchange server, here a
// file-backed store (an XMLDatastore folder) of "ExchangeContact" documents keyed by "Entryid". Between
// bufferUpdates and flushUpdates, changes are held back and written together. As the server does, a
// contact written gets the time of the change as its LastModificationTime.
package com.infodesire.v20.datastore;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.util.DateTime;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExchangeDatastore extends XMLDatastore {

  public static final String CONTACT = "ExchangeContact";

  /** Held-back changes: type and key to the document, null for a removal. */
  private Map<List<String>, Document> pending;

  public ExchangeDatastore( String name, Application application, String directory ) {
    super( name, application, directory );
  }

  /** True if the store's folder can be reached. */
  public boolean connectionOK() {
    File folder = new File( getDirectory() );
    return folder.isDirectory() || folder.mkdirs();
  }

  /** The entry ids of all contacts. */
  public HashSet getAllIds() {
    HashSet ids = new HashSet();
    for ( Document contact : all( CONTACT ) ) {
      if ( contact.hasValue( "Entryid" ) )
        ids.add( contact.stringValue( "Entryid" ) );
    }
    return ids;
  }

  public synchronized void bufferUpdates() {
    if ( pending == null )
      pending = new LinkedHashMap<List<String>, Document>();
  }

  public synchronized void flushUpdates() {
    Map<List<String>, Document> changes = pending;
    pending = null;
    if ( changes == null )
      return;
    for ( Map.Entry<List<String>, Document> change : changes.entrySet() ) {
      if ( change.getValue() != null )
        super.write( change.getValue(), change.getKey().get( 1 ) );
      else
        super.erase( change.getKey().get( 0 ), change.getKey().get( 1 ) );
    }
  }

  private static List<String> id( String type, String key ) {
    List<String> id = new ArrayList<String>();
    id.add( type );
    id.add( key );
    return id;
  }

  protected synchronized void write( Document document, String key ) {
    if ( document.hasValue( "LastModificationTime" ) )
      document.setValue( "LastModificationTime", new DateTime() );
    if ( pending != null )
      pending.put( id( document.getType(), key ), new DocumentImpl( document, true, false ) );
    else
      super.write( document, key );
  }

  protected synchronized void erase( String type, String key ) {
    if ( pending != null )
      pending.put( id( type, key ), null );
    else
      super.erase( type, key );
  }

  protected synchronized Document find( String type, String key ) {
    if ( pending != null && pending.containsKey( id( type, key ) ) )
      return pending.get( id( type, key ) );
    return super.find( type, key );
  }

  protected synchronized List<Document> all( String type ) {
    List<Document> documents = super.all( type );
    if ( pending == null )
      return documents;
    for ( Iterator<Document> i = documents.iterator(); i.hasNext(); ) {
      Document document = i.next();
      for ( List<String> id : pending.keySet() ) {
        if ( id.get( 0 ).equals( type ) && document == super.find( type, id.get( 1 ) ) ) {
          i.remove();
          break;
        }
      }
    }
    for ( Map.Entry<List<String>, Document> change : pending.entrySet() ) {
      if ( change.getKey().get( 0 ).equals( type ) && change.getValue() != null )
        documents.add( change.getValue() );
    }
    return documents;
  }

}
