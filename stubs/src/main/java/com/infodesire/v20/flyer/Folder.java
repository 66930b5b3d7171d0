// Stand-in for the host framework's Folder: a folder of files kept for a document (see Flyer), a
// directory under the application folder.
package com.infodesire.v20.flyer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Folder {

  private final File directory;

  public Folder( File directory ) {
    this.directory = directory;
  }

  public File getDirectory() {
    return directory;
  }

  public String getName() {
    return directory.getName();
  }

  /** The sub folder of that name; made if asked to, else null if it does not exist. */
  public Folder getFolder( String name, boolean create ) {
    File d = new File( directory, name );
    if( !d.isDirectory() ) {
      if( !create ) {
        return null;
      }
      d.mkdirs();
    }
    return new Folder( d );
  }

  /** The sub folders (with their sub folders if recursive). */
  public Folder[] getFolders( boolean recursive ) {
    java.util.List<Folder> list = new java.util.ArrayList<Folder>();
    File[] dirs = directory.listFiles();
    if( dirs != null ) {
      java.util.Arrays.sort( dirs );
      for( File d : dirs ) {
        if( d.isDirectory() ) {
          Folder f = new Folder( d );
          list.add( f );
          if( recursive ) {
            list.addAll( java.util.Arrays.asList( f.getFolders( true ) ) );
          }
        }
      }
    }
    return list.toArray( new Folder[list.size()] );
  }

  /** The files of this folder (not of its sub folders), by name. */
  public File[] getFiles() {
    File[] all = directory.listFiles();
    java.util.List<File> list = new java.util.ArrayList<File>();
    if( all != null ) {
      java.util.Arrays.sort( all );
      for( File f : all ) {
        if( f.isFile() ) {
          list.add( f );
        }
      }
    }
    return list.toArray( new File[list.size()] );
  }

  /** Stores the stream's content as a file of that name (replacing one of the same name) and closes it. */
  public void addFile( String name, InputStream in ) throws IOException {
    try {
      directory.mkdirs();
      Files.copy( in, new File( directory, new File( name ).getName() ).toPath(), StandardCopyOption.REPLACE_EXISTING );
    }
    finally {
      in.close();
    }
  }

  public String toString() {
    return directory.getPath();
  }
}
