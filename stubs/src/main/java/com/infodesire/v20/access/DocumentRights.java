// Stand-in helper of the host framework's access manager: the rights of a document, kept as text in
// its AccessRights property; the rights object given out writes every change back there.
package com.infodesire.v20.access;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;

class DocumentRights extends IndividualAccessRights {

  static final String PROPERTY = "AccessRights";

  private final Document document;

  private DocumentRights( Document document, String rights ) {
    super( rights );
    this.document = document;
  }

  protected void changed() {
    document.setProperty( PROPERTY, Value.create( toString() ) );
  }

  /** The document's rights, or null if it has none and create is false (then its default rights). */
  static IndividualAccessRights read( Document document, boolean create ) {
    IndividualAccessRights rights = document.getAccessRights();
    if( rights != null ) {
      return rights;
    }
    Value stored = document.getProperty( PROPERTY );
    String text = stored == null || stored.isNull() ? null : stored.stringValue();
    if( text == null || text.trim().length() == 0 ) {
      if( !create ) {
        return null;
      }
      text = AccessManagerImpl.getDefaultRights( document );
    }
    rights = new DocumentRights( document, text );
    ( (DocumentRights) rights ).changed();
    document.setAccessRights( rights );
    return rights;
  }

  /** The user of the document's session, or null. */
  static User userOf( Document document ) {
    Application application = document == null ? null : document.getApplication();
    return application == null ? null : application.getUser();
  }

}
