// Stand-in for the host framework's MemoryDatastore: documents kept in memory, by type and key. With a
// folder, every document is also kept there as an XML file (folder/type/key.xml) and read at start,
// so the data lasts beyond the run. Copies (Datastores.clone, DatastoreFactory) share the data.
package com.infodesire.v20.datastore;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class MemoryDatastore extends Datastore {

  /** The data, shared by a datastore and its copies. */
  static final class Store {
    final Map<String, Map<String, Document>> types = new LinkedHashMap<String, Map<String, Document>>();
    final File folder;

    Store( File folder ) {
      this.folder = folder;
    }
  }

  private final Store store;

  public MemoryDatastore( String name, Application application ) {
    this( name, application, (File)null );
  }

  /** A datastore kept in the folder as well (read from it now). */
  public MemoryDatastore( String name, Application application, File folder ) {
    super( name, application );
    this.store = new Store( folder );
    if( folder != null ) {
      readFolder();
    }
  }

  MemoryDatastore( String name, Application application, Store store ) {
    super( name, application );
    this.store = store;
  }

  public File getFolder() {
    return store.folder;
  }

  public Datastore copy() {
    MemoryDatastore d = new MemoryDatastore( name, application, store );
    d.setTemplateDatastore( getTemplateDatastore() );
    d.setTemplateContainer( getTemplateContainer() );
    return d;
  }

  private void readFolder() {
    File[] typeDirs = store.folder.listFiles();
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
          DocumentImpl d = DocumentFiles.read( f, application );
          String key = DocumentFiles.fromFileName( f.getName().substring( 0, f.getName().length() - 4 ) );
          typeMap( d.getType() ).put( key, d );
        }
      }
    }
  }

  private Map<String, Document> typeMap( String type ) {
    Map<String, Document> m = store.types.get( type );
    if( m == null ) {
      m = new LinkedHashMap<String, Document>();
      store.types.put( type, m );
    }
    return m;
  }

  private File file( String type, String key ) {
    return new File( new File( store.folder, DocumentFiles.fileName( type ) ), DocumentFiles.fileName( key ) + ".xml" );
  }

  protected List<Document> all( String type ) {
    synchronized( store ) {
      Map<String, Document> m = store.types.get( type );
      return m == null ? new ArrayList<Document>() : new ArrayList<Document>( m.values() );
    }
  }

  protected Document find( String type, String key ) {
    synchronized( store ) {
      Map<String, Document> m = store.types.get( type );
      return m == null ? null : m.get( key );
    }
  }

  protected void write( Document document, String key ) {
    DocumentImpl copy = new DocumentImpl( document );
    copy.setApplication( null );
    copy.setDatastore( null );
    synchronized( store ) {
      typeMap( document.getType() ).put( key, copy );
      if( store.folder != null ) {
        DocumentFiles.write( copy, file( document.getType(), key ) );
      }
    }
  }

  protected void erase( String type, String key ) {
    synchronized( store ) {
      Map<String, Document> m = store.types.get( type );
      if( m != null ) {
        m.remove( key );
      }
      if( store.folder != null ) {
        file( type, key ).delete();
      }
    }
  }

  public Set<String> getTypes() {
    synchronized( store ) {
      Set<String> types = new TreeSet<String>();
      for( Map.Entry<String, Map<String, Document>> e : store.types.entrySet() ) {
        if( !e.getValue().isEmpty() ) {
          types.add( e.getKey() );
        }
      }
      return types;
    }
  }

  /** Removes all documents (and their files). */
  public void clear() {
    synchronized( store ) {
      for( String type : new ArrayList<String>( store.types.keySet() ) ) {
        for( String key : new ArrayList<String>( store.types.get( type ).keySet() ) ) {
          erase( type, key );
        }
      }
    }
  }

}
