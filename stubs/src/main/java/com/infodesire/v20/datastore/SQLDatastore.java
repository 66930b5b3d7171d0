// Stand-in for the host framework's SQLDatastore: documents in a database over JDBC (e.g. H2). One
// table a document type ("D_<type>": key, id, client, properties, one column a field "F_<field>"
// typed by the value type) and a table V20_FIELDS with each type's fields, value types and key flags.
// Tables and columns are made as documents need them; queries read a type's rows and filter them.
package com.infodesire.v20.datastore;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.Value;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SQLDatastore extends Datastore {

  private static final String FIELDS = "V20_FIELDS";

  private final String url;
  private final String user;
  private final String password;
  private Connection connection;

  public SQLDatastore( String name, Application application, String url, String user, String password ) {
    super( name, application );
    this.url = url;
    this.user = user;
    this.password = password;
  }

  public String getUrl() {
    return url;
  }

  public Datastore copy() {
    SQLDatastore d = new SQLDatastore( name, application, url, user, password );
    d.setTemplateDatastore( getTemplateDatastore() );
    d.setTemplateContainer( getTemplateContainer() );
    return d;
  }

  /** The open connection (opened on first use; the tables of fields made if missing). */
  public synchronized Connection getConnection() {
    try {
      if( connection == null || connection.isClosed() ) {
        connection = DriverManager.getConnection( url, user, password );
        if( !tableExists( FIELDS ) ) {
          update( "CREATE TABLE " + FIELDS + " (DOCTYPE VARCHAR(200) NOT NULL, NAME VARCHAR(200) NOT NULL, "
              + "VTYPE INT NOT NULL, ISKEY BOOLEAN NOT NULL, POS INT NOT NULL, PRIMARY KEY (DOCTYPE, NAME))" );
        }
      }
      return connection;
    }
    catch( SQLException ex ) {
      throw new DatastoreException( "Cannot open " + url, ex );
    }
  }

  public synchronized void close() {
    try {
      if( connection != null ) {
        connection.close();
      }
    }
    catch( SQLException ex ) {
      throw new DatastoreException( ex );
    }
    connection = null;
  }

  private boolean tableExists( String table ) throws SQLException {
    DatabaseMetaData md = connection.getMetaData();
    try( ResultSet rs = md.getTables( null, null, table, null ) ) {
      if( rs.next() ) {
        return true;
      }
    }
    try( ResultSet rs = md.getTables( null, null, table.toUpperCase(), null ) ) {
      return rs.next();
    }
  }

  private void update( String sql ) throws SQLException {
    try( Statement s = connection.createStatement() ) {
      s.executeUpdate( sql );
    }
  }

  private static String table( String type ) {
    return "\"D_" + type.replace( "\"", "" ) + "\"";
  }

  private static String column( String field ) {
    return "\"F_" + field.replace( "\"", "" ) + "\"";
  }

  private static String sqlType( byte type ) {
    switch( type ) {
      case Value.INTEGER:
        return "BIGINT";
      case Value.DOUBLE:
        return "DOUBLE PRECISION";
      case Value.BOOLEAN:
        return "BOOLEAN";
      case Value.DATE:
        return "DATE";
      case Value.DATETIME:
        return "TIMESTAMP";
      case Value.TIME:
        return "TIME";
      case Value.COLLECTION:
        return "CLOB";
      default:
        return "VARCHAR(4000)";
    }
  }

  /** The fields of a type as stored: name to {value type, key flag}, in order. */
  private Map<String, Object[]> fields( String type ) throws SQLException {
    Map<String, Object[]> m = new LinkedHashMap<String, Object[]>();
    try( PreparedStatement ps = getConnection().prepareStatement(
        "SELECT NAME, VTYPE, ISKEY FROM " + FIELDS + " WHERE DOCTYPE = ? ORDER BY POS" ) ) {
      ps.setString( 1, type );
      try( ResultSet rs = ps.executeQuery() ) {
        while( rs.next() ) {
          m.put( rs.getString( 1 ), new Object[] { Byte.valueOf( (byte)rs.getInt( 2 ) ), Boolean.valueOf( rs.getBoolean( 3 ) ) } );
        }
      }
    }
    return m;
  }

  /** Makes the table of the type and the columns of the document's fields where they are missing. */
  private Map<String, Object[]> ensure( Document document ) throws SQLException {
    String type = document.getType();
    getConnection();
    if( !tableExists( "D_" + type ) ) {
      update( "CREATE TABLE " + table( type ) + " (DKEY VARCHAR(1000) PRIMARY KEY, DID VARCHAR(200), "
          + "CLIENT VARCHAR(200), PROPS CLOB)" );
    }
    Map<String, Object[]> known = fields( type );
    DocumentImpl impl = DocumentImpl.impl( document );
    int pos = known.size();
    for( int i = 0; i < impl.fieldCount(); i++ ) {
      String f = document.getName( i );
      if( !known.containsKey( f ) ) {
        byte vt = document.getType( i );
        update( "ALTER TABLE " + table( type ) + " ADD COLUMN " + column( f ) + " " + sqlType( vt ) );
        try( PreparedStatement ps = connection.prepareStatement( "INSERT INTO " + FIELDS
            + " (DOCTYPE, NAME, VTYPE, ISKEY, POS) VALUES (?, ?, ?, ?, ?)" ) ) {
          ps.setString( 1, type );
          ps.setString( 2, f );
          ps.setInt( 3, vt );
          ps.setBoolean( 4, document.isKey( i ) );
          ps.setInt( 5, pos++ );
          ps.executeUpdate();
        }
        known.put( f, new Object[] { Byte.valueOf( vt ), Boolean.valueOf( document.isKey( i ) ) } );
      }
    }
    return known;
  }

  protected synchronized List<Document> all( String type ) {
    return select( type, null );
  }

  protected synchronized Document find( String type, String key ) {
    List<Document> found = select( type, key );
    return found.isEmpty() ? null : found.get( 0 );
  }

  private List<Document> select( String type, String key ) {
    List<Document> result = new ArrayList<Document>();
    try {
      getConnection();
      if( !tableExists( "D_" + type ) ) {
        return result;
      }
      Map<String, Object[]> known = fields( type );
      String sql = "SELECT * FROM " + table( type ) + ( key == null ? "" : " WHERE DKEY = ?" );
      try( PreparedStatement ps = connection.prepareStatement( sql ) ) {
        if( key != null ) {
          ps.setString( 1, key );
        }
        try( ResultSet rs = ps.executeQuery() ) {
          while( rs.next() ) {
            DocumentImpl d = new DocumentImpl( null, type );
            d.setId( rs.getString( "DID" ) );
            d.setClientId( rs.getString( "CLIENT" ) );
            readProperties( d, rs.getString( "PROPS" ) );
            for( Map.Entry<String, Object[]> f : known.entrySet() ) {
              byte vt = ( (Byte)f.getValue()[0] ).byteValue();
              d.addValue( f.getKey(), read( rs, "F_" + f.getKey(), vt ), ( (Boolean)f.getValue()[1] ).booleanValue() );
            }
            d.setState( (byte)1 );
            result.add( d );
          }
        }
      }
      return result;
    }
    catch( SQLException ex ) {
      throw new DatastoreException( "Cannot read " + type + " from " + name, ex );
    }
  }

  private static Value read( ResultSet rs, String col, byte vt ) throws SQLException {
    switch( vt ) {
      case Value.INTEGER: {
        long l = rs.getLong( col );
        return rs.wasNull() ? new Value( vt ) : new Value( l );
      }
      case Value.DOUBLE: {
        double x = rs.getDouble( col );
        return rs.wasNull() ? new Value( vt ) : new Value( x );
      }
      case Value.BOOLEAN: {
        boolean b = rs.getBoolean( col );
        return rs.wasNull() ? new Value( vt ) : new Value( b );
      }
      case Value.DATE:
      case Value.DATETIME:
      case Value.TIME: {
        Timestamp t = rs.getTimestamp( col );
        return t == null ? new Value( vt ) : Value.decode( vt, Long.toString( t.getTime() ) );
      }
      default:
        return Value.decode( vt, rs.getString( col ) );
    }
  }

  private static void write( PreparedStatement ps, int index, Value v, byte columnType ) throws SQLException {
    Value x = v == null ? new Value( columnType ) : v.getType() == columnType ? v : new Value( v, columnType );
    if( x.isNull() ) {
      int sql;
      switch( columnType ) {
        case Value.INTEGER:
          sql = Types.BIGINT;
          break;
        case Value.DOUBLE:
          sql = Types.DOUBLE;
          break;
        case Value.BOOLEAN:
          sql = Types.BOOLEAN;
          break;
        case Value.DATE:
        case Value.DATETIME:
        case Value.TIME:
          sql = Types.TIMESTAMP;
          break;
        case Value.COLLECTION:
          sql = Types.CLOB;
          break;
        default:
          sql = Types.VARCHAR;
      }
      ps.setNull( index, sql );
      return;
    }
    switch( columnType ) {
      case Value.INTEGER:
        ps.setLong( index, x.longValue() );
        break;
      case Value.DOUBLE:
        ps.setDouble( index, x.doubleValue() );
        break;
      case Value.BOOLEAN:
        ps.setBoolean( index, x.booleanValue() );
        break;
      case Value.DATE:
      case Value.DATETIME:
      case Value.TIME:
        ps.setTimestamp( index, new Timestamp( Long.parseLong( x.encode() ) ) );
        break;
      default:
        ps.setString( index, x.encode() );
    }
  }

  private static String properties( Document d ) {
    StringBuilder b = new StringBuilder();
    for( Object o : d.getProperties().entrySet() ) {
      Map.Entry e = (Map.Entry)o;
      Value v = (Value)e.getValue();
      String enc = v.encode();
      b.append( e.getKey() ).append( '\t' ).append( v.getType() ).append( '\t' )
          .append( enc == null ? "\u0000" : enc.replace( "\\", "\\\\" ).replace( "\n", "\\n" ) ).append( '\n' );
    }
    return b.toString();
  }

  private static void readProperties( Document d, String text ) {
    if( text == null ) {
      return;
    }
    for( String line : text.split( "\n" ) ) {
      String[] p = line.split( "\t", 3 );
      if( p.length == 3 ) {
        String enc = p[2].equals( "\u0000" ) ? null : p[2].replace( "\\n", "\n" ).replace( "\\\\", "\\" );
        d.setProperty( p[0], Value.decode( Byte.parseByte( p[1] ), enc ) );
      }
    }
  }

  protected synchronized void write( Document document, String key ) {
    try {
      Map<String, Object[]> known = ensure( document );
      String type = document.getType();
      try( PreparedStatement del = connection.prepareStatement( "DELETE FROM " + table( type ) + " WHERE DKEY = ?" ) ) {
        del.setString( 1, key );
        del.executeUpdate();
      }
      StringBuilder cols = new StringBuilder( "DKEY, DID, CLIENT, PROPS" );
      StringBuilder marks = new StringBuilder( "?, ?, ?, ?" );
      List<String> names = new ArrayList<String>( known.keySet() );
      for( String f : names ) {
        cols.append( ", " ).append( column( f ) );
        marks.append( ", ?" );
      }
      try( PreparedStatement ps = connection.prepareStatement( "INSERT INTO " + table( type ) + " (" + cols
          + ") VALUES (" + marks + ")" ) ) {
        ps.setString( 1, key );
        ps.setString( 2, DocumentImpl.impl( document ).getId() );
        ps.setString( 3, document.getClientId() );
        ps.setString( 4, properties( document ) );
        int i = 5;
        for( String f : names ) {
          write( ps, i++, document.getValue( f ), ( (Byte)known.get( f )[0] ).byteValue() );
        }
        ps.executeUpdate();
      }
    }
    catch( SQLException ex ) {
      throw new DatastoreException( "Cannot store " + document.getType() + " " + key + " in " + name, ex );
    }
  }

  protected synchronized void erase( String type, String key ) {
    try {
      getConnection();
      if( tableExists( "D_" + type ) ) {
        try( PreparedStatement ps = connection.prepareStatement( "DELETE FROM " + table( type ) + " WHERE DKEY = ?" ) ) {
          ps.setString( 1, key );
          ps.executeUpdate();
        }
      }
    }
    catch( SQLException ex ) {
      throw new DatastoreException( "Cannot delete " + type + " " + key + " in " + name, ex );
    }
  }

  public synchronized Set<String> getTypes() {
    Set<String> types = new TreeSet<String>();
    try( Statement s = getConnection().createStatement();
        ResultSet rs = s.executeQuery( "SELECT DISTINCT DOCTYPE FROM " + FIELDS ) ) {
      while( rs.next() ) {
        types.add( rs.getString( 1 ) );
      }
    }
    catch( SQLException ex ) {
      throw new DatastoreException( ex );
    }
    return types;
  }

  /** Makes the tables and columns of all templates of this datastore. */
  public synchronized void checkTables( boolean create, boolean drop ) {
    try {
      for( int i = 0; i < getTemplateDatastore().allTemplates().getDocumentCount(); i++ ) {
        Document t = getTemplateDatastore().allTemplates().getDocument( i );
        if( create && t.getType() != null ) {
          ensure( t );
        }
      }
    }
    catch( SQLException ex ) {
      throw new DatastoreException( ex );
    }
  }

  /** Changes the column of a field to the given SQL type (DATE, TIMESTAMP, TIME) and its value type. */
  public synchronized void fixTimestamp( Document template, String field, String sqlType ) {
    String type = template.getType();
    byte vt = sqlType.equalsIgnoreCase( "DATE" ) ? Value.DATE
        : sqlType.equalsIgnoreCase( "TIME" ) ? Value.TIME : Value.DATETIME;
    try {
      getConnection();
      if( !tableExists( "D_" + type ) ) {
        return;
      }
      update( "ALTER TABLE " + table( type ) + " ALTER COLUMN " + column( field ) + " SET DATA TYPE " + sqlType( vt ) );
      try( PreparedStatement ps = connection.prepareStatement( "UPDATE " + FIELDS + " SET VTYPE = ? WHERE DOCTYPE = ? AND NAME = ?" ) ) {
        ps.setInt( 1, vt );
        ps.setString( 2, type );
        ps.setString( 3, field );
        ps.executeUpdate();
      }
    }
    catch( SQLException ex ) {
      throw new DatastoreException( "Cannot change " + type + "." + field, ex );
    }
  }


}
