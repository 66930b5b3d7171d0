// Stand-in for the host framework's cache.DocumentPool: captions of documents kept per client and
// language, filled by the consolidators, and documents kept by link (the application's
// DocumentPool builds on it).
package com.infodesire.v20.cache;

import java.util.HashMap;
import java.util.Map;

import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.util.SimpleCompoundKey;

public class DocumentPool {

  private final Map<SimpleCompoundKey, String> captions = new HashMap<SimpleCompoundKey, String>();
  private final Map<SimpleCompoundKey, Document> documents = new HashMap<SimpleCompoundKey, Document>();

  /** Keeps the document under its link (a null document drops the kept one and its captions). */
  public synchronized void put( String clientId, DocumentLink link, Document document, Datastore datastore ) {
    SimpleCompoundKey key = new SimpleCompoundKey( clientId, datastore == null ? null : datastore.getName(), link );
    if( document == null ) {
      documents.remove( key );
      captions.keySet().removeIf( k -> k.size() == 3 && link != null && link.equals( k.getKey( 2 ) ) && java.util.Objects.equals( clientId, k.getKey( 0 ) ) );
    }
    else {
      documents.put( key, document );
    }
  }

  public synchronized void putCaption( String clientId, String language, DocumentLink link, String caption ) {
    captions.put( new SimpleCompoundKey( clientId, language, link ), caption );
  }

  /** The caption kept for the document, or null. */
  public synchronized String getCaption( String clientId, String language, DocumentLink link ) {
    return captions.get( new SimpleCompoundKey( clientId, language, link ) );
  }

}
