// Stand-in for the host framework's document TemplateContainer: the document templates of a
// datastore (or of another realm, e.g. event logs), by document type.
package com.infodesire.v20.document.template;

import com.infodesire.v20.document.template.impl.DocumentBasedTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TemplateContainer {

  private final Map<String, DocumentTemplate> templates = new LinkedHashMap<String, DocumentTemplate>();
  private final com.infodesire.v20.datastore.TemplateContainer documents;

  public TemplateContainer() {
    this( null );
  }

  /** A container that also finds the template documents of a datastore. */
  public TemplateContainer( com.infodesire.v20.datastore.TemplateContainer documents ) {
    this.documents = documents;
  }

  /** Adds (or replaces) the template of its document type. */
  public synchronized void add( DocumentTemplate template ) {
    templates.put( template.getType(), template );
    if( documents != null ) documents.put( template.getType(), template );
  }

  /**
   * The template of the document type, or null. A plain template document of the datastore is given
   * as a DocumentBasedTemplate on it (the same one while that document stays the type's template).
   */
  public synchronized DocumentTemplate get( String documentType ) {
    if( documents == null ) return templates.get( documentType );
    com.infodesire.v20.document.Document d = documents.getTemplate( documentType );
    if( d == null || d instanceof DocumentTemplate ) return (DocumentTemplate) d;
    DocumentTemplate t = templates.get( documentType );
    if( !( t instanceof DocumentBasedTemplate ) || ( (DocumentBasedTemplate) t ).getDocument() != d ) {
      t = new DocumentBasedTemplate( d, documents.getDatastore() == null ? null : documents.getDatastore().getName(), false );
      templates.put( documentType, t );
    }
    return t;
  }

  /** All templates. */
  public synchronized Collection<DocumentTemplate> getTemplates() {
    if( documents == null ) return new ArrayList<DocumentTemplate>( templates.values() );
    List<DocumentTemplate> result = new ArrayList<DocumentTemplate>();
    com.infodesire.v20.document.CollectionDocument all = documents.allTemplates();
    for( int i = 0; i < all.getDocumentCount(); i++ ) {
      DocumentTemplate t = get( all.getDocument( i ).getType() );
      if( t != null ) result.add( t );
    }
    return result;
  }

}
