// Stand-in for the host framework's document TemplateContainer: the document templates of a
// datastore (or of another realm, e.g. event logs), by document type.
package com.infodesire.v20.document.template;

import com.infodesire.v20.document.template.impl.DocumentBasedTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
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
  public void add( DocumentTemplate template ) {
    templates.put( template.getType(), template );
    if( documents != null ) documents.put( template.getType(), template );
  }

  /** The template of the document type, or null. */
  public DocumentTemplate get( String documentType ) {
    DocumentTemplate t = templates.get( documentType );
    if( t == null && documents != null ) {
      com.infodesire.v20.document.Document d = documents.getTemplate( documentType );
      if( d instanceof DocumentTemplate ) t = (DocumentTemplate) d;
      else if( d != null ) t = new DocumentBasedTemplate( d, documents.getDatastore() == null ? null
                                                            : documents.getDatastore().getName(), false );
      if( t != null ) templates.put( documentType, t );
    }
    return t;
  }

  /** All templates. */
  public Collection<DocumentTemplate> getTemplates() {
    if( documents != null ) {
      com.infodesire.v20.document.CollectionDocument all = documents.allTemplates();
      for( int i = 0; i < all.getDocumentCount(); i++ ) get( all.getDocument( i ).getType() );
    }
    return new ArrayList<DocumentTemplate>( templates.values() );
  }

}
