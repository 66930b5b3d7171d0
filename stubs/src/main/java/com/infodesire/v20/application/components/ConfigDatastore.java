// Stand-in for the host framework's ConfigDatastore: the datastore of configuration documents
// (customizations such as Projectile/Default, TimeTracker/Default) kept as XML files in the
// application folder's config directory.
package com.infodesire.v20.application.components;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.XMLDatastore;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

public class ConfigDatastore extends XMLDatastore {

  public static final String NAME = "Config";

  /** What load gives: the loaded document. */
  public static class Loaded {

    private final Document document;

    Loaded( Document document ) {
      this.document = document;
    }

    public Document getDocument() {
      return document;
    }

  }

  public ConfigDatastore( Application application, String directory ) {
    super( NAME, application, directory );
  }

  /** The configuration document of that type and key, or null if there is none. */
  public Document getConfigDocument( String type, String key ) {
    return exists( type, key ) ? load( type, key ) : null;
  }

  /** Loads the linked document for the client (DataNotFoundException if there is none). */
  public Loaded load( String clientId, DocumentLink link ) {
    return new Loaded( load( link ) );
  }

}
