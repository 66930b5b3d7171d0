// Stand-in for the host framework's XMLDatastore: a MemoryDatastore kept in a folder, one XML file a
// document (folder/type/key.xml), read again when the datastore is opened.
package com.infodesire.v20.datastore;

import com.infodesire.v20.application.Application;

import java.io.File;

public class XMLDatastore extends MemoryDatastore {

  public XMLDatastore( String name, Application application, String directory, boolean readOnly ) {
    super( name, application, new File( directory ) );
  }

  public XMLDatastore( String name, Application application, String directory ) {
    this( name, application, directory, false );
  }

  public String getDirectory() {
    return getFolder().getPath();
  }

}
