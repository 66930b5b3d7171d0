// Stand-in for the host framework's DocumentHelper: builds a document (usually a template) from lines
// of "key=value" items: "DocumentType=T [property=value...]" starts it, "FieldName=F Type=T IsKey=0|1
// [FieldValue=v] [property=value...]" adds a field. Field types: STRING, INTEGER, FLOAT, DURATION,
// MONEY, BOOLEAN, DATE, DATETIME, TIME, COLLECTION, DOCUMENT_LINK. Other items become properties.
package com.infodesire.v20.document;

import com.infodesire.v20.application.Application;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DocumentHelper {

  private final List<Map<String, String>> lines = new ArrayList<Map<String, String>>();

  public DocumentHelper() {
  }

  public void put( String line ) {
    Map<String, String> items = new LinkedHashMap<String, String>();
    for( String token : line.trim().split( "\\s+" ) ) {
      int eq = token.indexOf( '=' );
      if( eq > 0 ) {
        items.put( token.substring( 0, eq ), token.substring( eq + 1 ) );
      }
    }
    lines.add( items );
  }

  /** The value type of a field type name. */
  public static byte valueType( String typeName ) {
    if( typeName == null ) {
      return Value.STRING;
    }
    String t = typeName.toUpperCase();
    if( t.equals( "INTEGER" ) || t.equals( "INT" ) || t.equals( "LONG" ) ) {
      return Value.INTEGER;
    }
    if( t.equals( "FLOAT" ) || t.equals( "DOUBLE" ) || t.equals( "DURATION" ) || t.equals( "MONEY" )
        || t.equals( "PERCENT" ) ) {
      return Value.DOUBLE;
    }
    if( t.equals( "BOOLEAN" ) ) {
      return Value.BOOLEAN;
    }
    if( t.equals( "DATE" ) ) {
      return Value.DATE;
    }
    if( t.equals( "DATETIME" ) || t.equals( "DATE_TIME" ) || t.equals( "TIMESTAMP" ) ) {
      return Value.DATETIME;
    }
    if( t.equals( "TIME" ) ) {
      return Value.TIME;
    }
    if( t.equals( "COLLECTION" ) ) {
      return Value.COLLECTION;
    }
    if( t.equals( "DOCUMENT_LINK" ) || t.equals( "DOCUMENTLINK" ) || t.equals( "LINK" ) ) {
      return Value.DOCUMENTLINK;
    }
    return Value.STRING;
  }

  public Document getDocument( Application application ) {
    DocumentImpl d = new DocumentImpl( application );
    d.keysDeclared = true;
    for( Map<String, String> items : lines ) {
      if( items.containsKey( "DocumentType" ) ) {
        d.setType( items.get( "DocumentType" ) );
        for( Map.Entry<String, String> e : items.entrySet() ) {
          if( !e.getKey().equals( "DocumentType" ) ) {
            d.setProperty( e.getKey(), new Value( e.getValue() ) );
          }
        }
      }
      else if( items.containsKey( "FieldName" ) ) {
        String name = items.get( "FieldName" );
        byte type = valueType( items.get( "Type" ) );
        String initial = items.get( "FieldValue" );
        Value v = initial == null ? new Value( type ) : new Value( new Value( initial ), type );
        d.addValue( name, v, "1".equals( items.get( "IsKey" ) ) || "true".equalsIgnoreCase( items.get( "IsKey" ) ) );
        for( Map.Entry<String, String> e : items.entrySet() ) {
          String k = e.getKey();
          if( !k.equals( "FieldName" ) && !k.equals( "IsKey" ) && !k.equals( "FieldValue" ) ) {
            d.setProperty( name, k, new Value( e.getValue() ) );
          }
        }
      }
    }
    return d;
  }

}
