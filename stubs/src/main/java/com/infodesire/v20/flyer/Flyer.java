// Stand-in for the host framework's Flyer module: keeps a folder of files for each document, under
// <application folder>/flyer/<document type>/<document key>.
package com.infodesire.v20.flyer;

import java.io.File;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Fullname;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

public class Flyer {

  private final Application application;

  public Flyer( Application application ) {
    this.application = application;
  }

  /** The document's folder (made if it does not exist yet). */
  public Folder getFolder( Document document ) {
    DocumentLink link = document.createDocumentLink();
    File dir = new File( new File( new File( Fullname.getApplicationFolder(), "flyer" ), safe( link.getDocumentType() ) ),
        safe( link.getKeyString() ) );
    dir.mkdirs();
    return new Folder( dir );
  }

  private static String safe( String name ) {
    return name.replaceAll( "[^A-Za-z0-9._-]", "_" );
  }
}
