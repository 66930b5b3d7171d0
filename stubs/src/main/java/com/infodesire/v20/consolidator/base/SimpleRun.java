// Stand-in for the host framework's SimpleRun: walks the documents of one type in a datastore, in
// the given order (or the datastore's).
package com.infodesire.v20.consolidator.base;

import com.infodesire.v20.consolidator.Run;
import com.infodesire.v20.consolidator.optimizer.OptimizedIterator;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.base.SimpleDocumentOrder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SimpleRun implements Run {

  private final Datastore datastore;
  private final String documentType;
  private final SimpleDocumentOrder order;
  private Set loadedFields;

  public SimpleRun( Datastore datastore, String documentType, SimpleDocumentOrder order ) {
    this.datastore = datastore;
    this.documentType = documentType;
    this.order = order;
  }

  public void setLoadedFields( Set fields ) {
    loadedFields = fields;
  }

  public Set getLoadedFields() {
    return loadedFields;
  }

  /** The documents of the type (read without access control), in order, that the optimization accepts. */
  public Iterator<Document> documents( OptimizedIterator optimization ) {
    CollectionDocument found = datastore.query( Query.create( false, documentType ) );
    if( order != null ) {
      found.sort( order );
    }
    List<Document> documents = new ArrayList<Document>();
    for( Document document : found ) {
      if( optimization == null || optimization.accepts( document ) ) {
        documents.add( document );
      }
    }
    return documents.iterator();
  }

}
