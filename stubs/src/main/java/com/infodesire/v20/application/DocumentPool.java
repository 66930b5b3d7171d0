// Stand-in for the host framework's (server) DocumentPool: the server's cache of documents (and, as
// the cache's DocumentPool, of captions). Putting null drops a document from the cache.
package com.infodesire.v20.application;

import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

import java.util.HashMap;
import java.util.Map;

public class DocumentPool extends com.infodesire.v20.cache.DocumentPool {

  private final Map<DocumentLink, Document> documents = new HashMap<DocumentLink, Document>();

  public synchronized void put( DocumentLink link, Document document ) {
    if( document == null ) {
      documents.remove( link );
    }
    else {
      documents.put( link, document );
    }
  }

  public void put( String clientId, DocumentLink link, Document document, Datastore datastore ) {
    put( link, document );
  }

  /** The cached document, or null. */
  public synchronized Document get( DocumentLink link ) {
    return documents.get( link );
  }

}
