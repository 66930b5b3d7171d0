// Stand-in for the host framework's file manager: the files below the application folder.
package com.infodesire.v20.application;

import java.io.File;

public class FileManager {

  private final File root;

  public FileManager( File root ) {
    this.root = root;
  }

  /** The file of that path (relative paths are below the application folder). */
  public File getFile( String path ) {
    File file = new File( path );
    return file.isAbsolute() ? file : new File( root, path );
  }

}
