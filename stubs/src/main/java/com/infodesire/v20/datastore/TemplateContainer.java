// Stand-in for the host framework's datastore TemplateContainer: the document templates of a
// datastore by document type (a template is a document with the type's fields and their defaults).
package com.infodesire.v20.datastore;

import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;

public interface TemplateContainer {

  /** The template of the document type, or null. */
  Document getTemplate( String documentType );

  void put( String documentType, Document template );

  void remove( String documentType );

  /** All templates (the list may be added to). */
  CollectionDocument allTemplates();

  /** The datastore the templates are kept for. */
  Datastore getDatastore();

}
