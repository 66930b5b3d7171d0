// Stand-in for the host framework's TemplateDatastore: keeps document templates by type for a
// datastore (the given one holds them).
package com.infodesire.v20.datastore;

import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;

import java.util.LinkedHashMap;
import java.util.Map;

public class TemplateDatastore implements TemplateContainer {

  private final Datastore datastore;
  private final Map<String, Document> templates = new LinkedHashMap<String, Document>();
  private CollectionDocument all;

  public TemplateDatastore( Datastore datastore ) {
    this.datastore = datastore;
  }

  public synchronized Document getTemplate( String documentType ) {
    Document t = templates.get( documentType );
    if( t == null && all != null ) {
      for( int i = 0; i < all.getDocumentCount(); i++ ) {
        if( documentType.equals( all.getDocument( i ).getType() ) ) {
          return all.getDocument( i );
        }
      }
    }
    return t;
  }

  public Document get( String documentType ) {
    return getTemplate( documentType );
  }

  public synchronized void put( String documentType, Document template ) {
    templates.put( documentType, template );
    all = null;
  }

  public synchronized void remove( String documentType ) {
    templates.remove( documentType );
    all = null;
  }

  /** The templates put here (a copy; unlike allTemplates() nothing is made or kept). */
  synchronized java.util.List<Document> putTemplates() {
    return new java.util.ArrayList<Document>( templates.values() );
  }

  public synchronized CollectionDocument allTemplates() {
    if( all == null ) {
      all = new CollectionDocumentImpl( datastore == null ? null : datastore.getApplication(), "Template" );
      for( Document t : templates.values() ) {
        all.addDocument( t );
      }
    }
    return all;
  }

  public Datastore getDatastore() {
    return datastore;
  }

}
