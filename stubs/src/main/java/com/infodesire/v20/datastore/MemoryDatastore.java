// Stand-in for the host framework's MemoryDatastore: documents kept in memory, by type and key. With a
// folder, every document is also kept there as an XML file (folder/type/key.xml) and read at start,
// so the data lasts beyond the run. Copies (Datastores.clone, DatastoreFactory) share the data.
package com.infodesire.v20.datastore;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;

import java.io.File;

public class MemoryDatastore extends Datastore {

  private final File folder;

  public MemoryDatastore( String name, Application application ) {
    this( name, application, (File)null );
  }

  /** A datastore kept in the folder as well (read from it now). */
  public MemoryDatastore( String name, Application application, File folder ) {
    super( name, application );
    this.folder = folder;
    if( folder != null ) {
      readFolder();
    }
  }

  private MemoryDatastore( MemoryDatastore other ) {
    super( other.name, other.application );
    this.folder = other.folder;
    other.shareMemory( this );
  }

  public File getFolder() {
    return folder;
  }

  public Datastore copy() {
    return new MemoryDatastore( this );
  }

  private void readFolder() {
    File[] typeDirs = folder.listFiles();
    if( typeDirs == null ) {
      return;
    }
    for( File dir : typeDirs ) {
      File[] files = dir.isDirectory() ? dir.listFiles() : null;
      if( files == null ) {
        continue;
      }
      for( File f : files ) {
        if( f.getName().endsWith( ".xml" ) ) {
          DocumentImpl d = DocumentFiles.read( f, null );
          String key = DocumentFiles.fromFileName( f.getName().substring( 0, f.getName().length() - 4 ) );
          super.write( d, key );
        }
      }
    }
  }

  private File file( String type, String key ) {
    return new File( new File( folder, DocumentFiles.fileName( type ) ), DocumentFiles.fileName( key ) + ".xml" );
  }

  protected void write( Document document, String key ) {
    synchronized( this ) {
      super.write( document, key );
      if( folder != null ) {
        DocumentFiles.write( find( document.getType(), key ), file( document.getType(), key ) );
      }
    }
  }

  protected void erase( String type, String key ) {
    synchronized( this ) {
      super.erase( type, key );
      if( folder != null ) {
        file( type, key ).delete();
      }
    }
  }

}
