// Stand-in for the host framework's Fileset: a list of (result) files.
package com.infodesire.v20.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Fileset {

  private final List<File> files = new ArrayList<File>();
  private final boolean temporary;

  public Fileset() {
    this( false );
  }

  /** temporary: the files are meant to be removed after they were handed out. */
  public Fileset( boolean temporary ) {
    this.temporary = temporary;
  }

  public void add( File file ) {
    files.add( file );
  }

  public File get( int index ) {
    return files.get( index );
  }

  public int size() {
    return files.size();
  }

}
