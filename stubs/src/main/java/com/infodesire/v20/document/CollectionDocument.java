// Stand-in for the host framework's CollectionDocument: a document holding a list of documents
// (kept as link values; the documents themselves are loaded when asked for, or kept when added).
package com.infodesire.v20.document;

import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryIf;

import java.util.Iterator;
import java.util.List;

public interface CollectionDocument extends Document, Iterable<Document> {

  int getDocumentCount();

  int size();

  Document getDocument( int index );

  Document getDocument( int index, boolean accessControl );

  DocumentLink getDocumentLink( int index );

  /** The live list of link values. */
  Collection getCollection();

  void setCollection( ValueList links );

  /** Adds with a duplicate mode: 1 always, 2 skip a document already held, 3 DuplicateValueException. */
  void addDocument( Document document );

  void addDocument( Document document, byte mode );

  void addDocumentLink( DocumentLink link );

  void addDocumentLink( DocumentLink link, byte mode );

  void add( CollectionDocument documents, boolean selected );

  void add( CollectionDocument documents, boolean selected, byte mode );

  void removeDocument( int index );

  void removeDocument( Document document );

  void removeDocument( DocumentLink link );

  int indexOf( Document document );

  boolean contains( Document document );

  void clear();

  /** Keeps only the documents the other collection also holds. */
  void shrinkTo( CollectionDocument other );

  CollectionDocument filterDocuments( Query query );

  CollectionDocument filterDocuments( QueryIf query );

  CollectionDocument filterDocuments2( QueryIf query );

  void sort( Sorting sorting );

  List toList();

  Iterator<Document> iterator();

}
