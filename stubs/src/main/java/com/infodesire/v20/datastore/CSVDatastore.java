// Stand-in for the host framework's CSVDatastore: a folder of CSV files, one a document type
// ("<Type>_.csv"; a relative folder lies in the application folder), one line a document, a header
// line with the field names. A file is read when its type is first used and written again whenever
// one of its documents is stored or deleted.
package com.infodesire.v20.datastore;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Fullname;
import com.infodesire.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.infodesire.v20.datastore.text.CSVDocument;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.Value;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CSVDatastore extends Datastore {

  private static final String SUFFIX = "_.csv";

  private final SnapshotDatastoreConfiguration config;
  private final Map<String, Map<String, Document>> types;

  public CSVDatastore( Application application, SnapshotDatastoreConfiguration config ) {
    this( config.getName(), application, config, new LinkedHashMap<String, Map<String, Document>>() );
  }

  private CSVDatastore( String name, Application application, SnapshotDatastoreConfiguration config,
      Map<String, Map<String, Document>> types ) {
    super( name, application );
    this.config = config;
    this.types = types;
  }

  public CSVDatastore( String name, Application application, String path, String stringDelimiter,
      String itemSeparator, boolean headerLine, boolean encoded, boolean stringForced,
      boolean encodedHeaderLine, Object unused, boolean createMostLikely ) {
    this( name, application, configuration( name, path, stringDelimiter, itemSeparator, headerLine, encoded,
        stringForced, encodedHeaderLine, createMostLikely ), new LinkedHashMap<String, Map<String, Document>>() );
  }

  private static SnapshotDatastoreConfiguration configuration( String name, String path, String stringDelimiter,
      String itemSeparator, boolean headerLine, boolean encoded, boolean stringForced, boolean encodedHeaderLine,
      boolean createMostLikely ) {
    SnapshotDatastoreConfiguration c = new SnapshotDatastoreConfiguration( name );
    c.setPath( path );
    c.setStringDelimiter( stringDelimiter );
    c.setItemSeparator( itemSeparator );
    c.setHeaderLine( headerLine );
    c.setEncoded( encoded );
    c.setStringForced( stringForced );
    c.setEncodedHeaderLine( encodedHeaderLine );
    c.setCreateMostLikely( createMostLikely );
    return c;
  }

  public SnapshotDatastoreConfiguration getConfiguration() {
    return config;
  }

  public Object getConfig() {
    return config;
  }

  public String getDatabaseDirectory() {
    return config.getPath();
  }

  public Datastore copy() {
    CSVDatastore d = new CSVDatastore( name, application, config, types );
    d.setTemplateDatastore( getTemplateDatastore() );
    d.setTemplateContainer( getTemplateContainer() );
    return d;
  }

  private File file( String type ) {
    return new File( Fullname.fullname( config.getPath() ), type + SUFFIX );
  }

  private Map<String, Document> typeMap( String type ) {
    synchronized( types ) {
      Map<String, Document> m = types.get( type );
      if( m == null ) {
        m = new LinkedHashMap<String, Document>();
        File f = file( type );
        if( f.exists() ) {
          CollectionDocument rows = readFile( f, type, config.getItemSeparator(), config.getStringDelimiter(),
              config.isHeaderLine(), config.isEncoded(), config.isCreateMostLikely(), config.isEncodedHeaderLine() );
          for( int i = 0; i < rows.getDocumentCount(); i++ ) {
            DocumentImpl d = (DocumentImpl)rows.getDocument( i );
            m.put( d.keyString(), d );
          }
        }
        types.put( type, m );
      }
      return m;
    }
  }

  protected List<Document> all( String type ) {
    synchronized( types ) {
      return new ArrayList<Document>( typeMap( type ).values() );
    }
  }

  protected Document find( String type, String key ) {
    synchronized( types ) {
      return typeMap( type ).get( key );
    }
  }

  protected void write( Document document, String key ) {
    synchronized( types ) {
      DocumentImpl copy = new DocumentImpl( document, true, false );
      copy.setApplication( null );
      copy.setDatastore( null );
      typeMap( document.getType() ).put( key, copy );
      save( document.getType() );
    }
  }

  protected void erase( String type, String key ) {
    synchronized( types ) {
      typeMap( type ).remove( key );
      save( type );
    }
  }

  public Set<String> getTypes() {
    Set<String> result = new TreeSet<String>();
    File[] files = config.getPath() == null ? null : new File( config.getPath() ).listFiles();
    if( files != null ) {
      for( File f : files ) {
        if( f.getName().endsWith( SUFFIX ) ) {
          result.add( f.getName().substring( 0, f.getName().length() - SUFFIX.length() ) );
        }
      }
    }
    synchronized( types ) {
      for( Map.Entry<String, Map<String, Document>> e : types.entrySet() ) {
        if( !e.getValue().isEmpty() ) {
          result.add( e.getKey() );
        }
      }
    }
    return result;
  }

  /** Writes the type's file again. */
  private void save( String type ) {
    List<Document> docs = new ArrayList<Document>( typeMap( type ).values() );
    List<String> names = new ArrayList<String>();
    List<Byte> kinds = new ArrayList<Byte>();
    for( Document d : docs ) {
      DocumentImpl impl = DocumentImpl.impl( d );
      for( int i = 0; i < impl.fieldCount(); i++ ) {
        if( !names.contains( d.getName( i ) ) ) {
          names.add( d.getName( i ) );
          kinds.add( Byte.valueOf( d.getType( i ) ) );
        }
      }
    }
    String sep = config.getItemSeparator();
    String delim = config.getStringDelimiter() == null ? "" : config.getStringDelimiter();
    StringBuilder b = new StringBuilder();
    if( config.isHeaderLine() ) {
      for( int i = 0; i < names.size(); i++ ) {
        if( i > 0 ) {
          b.append( sep );
        }
        String h = config.isEncodedHeaderLine() ? names.get( i ) + ":" + kinds.get( i ) : names.get( i );
        b.append( CSVDocument.quote( h, sep, delim, config.isStringForced() ) );
      }
      b.append( "\r\n" );
    }
    for( Document d : docs ) {
      for( int i = 0; i < names.size(); i++ ) {
        if( i > 0 ) {
          b.append( sep );
        }
        Value v = d.getValue( names.get( i ) );
        String text = v == null || v.isNull() ? "" : config.isEncoded() ? v.encode() : v.stringValue();
        boolean quote = config.isStringForced() && v != null && v.getType() == Value.STRING;
        b.append( CSVDocument.quote( text, sep, delim, quote ) );
      }
      b.append( "\r\n" );
    }
    try {
      File f = file( type );
      if( f.getParentFile() != null ) {
        f.getParentFile().mkdirs();
      }
      Files.write( f.toPath(), b.toString().getBytes( charset() ) );
    }
    catch( IOException ex ) {
      throw new DatastoreException( "Cannot write " + file( type ), ex );
    }
  }

  private static Charset charset() {
    return StandardCharsets.ISO_8859_1;
  }

  /** Reads a CSV file: one document a line, named by the header line (else Field1, Field2, ...). */
  public static CollectionDocument readFile( File file, String itemSeparator, String stringDelimiter,
      Object unused, boolean headerLine, boolean encoded, boolean createMostLikely ) throws IOException {
    String name = file.getName();
    String type = name.endsWith( SUFFIX ) ? name.substring( 0, name.length() - SUFFIX.length() )
        : name.indexOf( '.' ) > 0 ? name.substring( 0, name.indexOf( '.' ) ) : name;
    return readFile( file, type, itemSeparator, stringDelimiter, headerLine, encoded, createMostLikely, false );
  }

  private static CollectionDocument readFile( File file, String type, String itemSeparator, String stringDelimiter,
      boolean headerLine, boolean encoded, boolean createMostLikely, boolean encodedHeaderLine ) {
    String text;
    try {
      text = new String( Files.readAllBytes( file.toPath() ), charset() );
    }
    catch( IOException ex ) {
      throw new DatastoreException( "Cannot read " + file, ex );
    }
    List<List<String>> rows = CSVDocument.parse( text, itemSeparator, stringDelimiter );
    List<String> names = new ArrayList<String>();
    List<Byte> kinds = new ArrayList<Byte>();
    int first = 0;
    if( headerLine && !rows.isEmpty() ) {
      for( String h : rows.get( 0 ) ) {
        int colon = encodedHeaderLine ? h.lastIndexOf( ':' ) : -1;
        names.add( colon > 0 ? h.substring( 0, colon ) : h.trim() );
        kinds.add( colon > 0 ? Byte.valueOf( Byte.parseByte( h.substring( colon + 1 ).trim() ) ) : null );
      }
      first = 1;
    }
    int columns = names.size();
    for( int r = first; r < rows.size(); r++ ) {
      columns = Math.max( columns, rows.get( r ).size() );
    }
    for( int c = names.size(); c < columns; c++ ) {
      names.add( "Field" + ( c + 1 ) );
      kinds.add( null );
    }
    if( createMostLikely ) {
      for( int c = 0; c < columns; c++ ) {
        if( kinds.get( c ) == null ) {
          kinds.set( c, Byte.valueOf( likelyType( rows, first, c ) ) );
        }
      }
    }
    CollectionDocumentImpl result = new CollectionDocumentImpl( null, type );
    int id = 0;
    for( int r = first; r < rows.size(); r++ ) {
      List<String> row = rows.get( r );
      if( row.size() == 1 && row.get( 0 ).length() == 0 ) {
        continue;
      }
      DocumentImpl d = new DocumentImpl( null, type );
      d.setId( Integer.toString( ++id ) );
      for( int c = 0; c < columns; c++ ) {
        String cell = c < row.size() ? row.get( c ) : "";
        byte kind = kinds.get( c ) == null ? Value.STRING : kinds.get( c ).byteValue();
        Value v;
        if( cell.length() == 0 ) {
          v = new Value( kind );
        }
        else if( encoded ) {
          v = Value.decode( kind, cell );
        }
        else {
          v = new Value( cell, kind );
        }
        d.addValue( names.get( c ), v, false );
      }
      d.setState( (byte)1 );
      result.addDocument( d );
    }
    return result;
  }

  /** Integer, double or date when every filled cell of the column reads so, else string. */
  private static byte likelyType( List<List<String>> rows, int first, int column ) {
    boolean ints = true, doubles = true, dates = true, any = false;
    for( int r = first; r < rows.size(); r++ ) {
      List<String> row = rows.get( r );
      String s = column < row.size() ? row.get( column ).trim() : "";
      if( s.length() == 0 ) {
        continue;
      }
      any = true;
      ints &= s.matches( "-?\\d{1,18}" );
      doubles &= s.matches( "-?\\d+([.,]\\d+)?" );
      dates &= s.matches( "\\d{1,2}\\.\\d{1,2}\\.\\d{4}" );
    }
    if( !any ) {
      return Value.STRING;
    }
    return ints ? Value.INTEGER : doubles ? Value.DOUBLE : dates ? Value.DATE : Value.STRING;
  }

}
