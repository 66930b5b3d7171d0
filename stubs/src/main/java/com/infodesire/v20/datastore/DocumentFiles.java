// Part of the datastore stand-in: writes a document to an XML file and reads it back
// (<document type id client><field name type key><value>..</value><property name type>..</property>).
package com.infodesire.v20.datastore;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.Value;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

final class DocumentFiles {

  private DocumentFiles() {
  }

  /** A file name for a key or type (anything but letters, digits, '-' and '_' escaped). */
  static String fileName( String s ) {
    try {
      return URLEncoder.encode( s, "UTF-8" ).replace( "*", "%2A" ).replace( ".", "%2E" );
    }
    catch( UnsupportedEncodingException ex ) {
      throw new IllegalStateException( ex );
    }
  }

  static String fromFileName( String s ) {
    try {
      return URLDecoder.decode( s, "UTF-8" );
    }
    catch( UnsupportedEncodingException ex ) {
      throw new IllegalStateException( ex );
    }
  }

  static void write( Document document, File file ) {
    try {
      org.w3c.dom.Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = xml.createElement( "document" );
      xml.appendChild( root );
      root.setAttribute( "type", document.getType() );
      DocumentImpl impl = DocumentImpl.impl( document );
      if( impl.getId() != null ) {
        root.setAttribute( "id", impl.getId() );
      }
      root.setAttribute( "client", document.getClientId() );
      writeProperties( xml, root, document.getProperties() );
      for( int i = 0; i < impl.fieldCount(); i++ ) {
        Element f = xml.createElement( "field" );
        root.appendChild( f );
        f.setAttribute( "name", document.getName( i ) );
        Value v = document.getValue( i );
        f.setAttribute( "type", Byte.toString( v == null ? 0 : v.getType() ) );
        if( document.isKey( i ) ) {
          f.setAttribute( "key", "true" );
        }
        if( v != null && !v.isNull() ) {
          Element ve = xml.createElement( "value" );
          ve.setTextContent( v.encode() );
          f.appendChild( ve );
        }
        writeProperties( xml, f, document.getProperties( i ) );
      }
      file.getParentFile().mkdirs();
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty( OutputKeys.INDENT, "yes" );
      t.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
      File tmp = new File( file.getPath() + ".tmp" );
      t.transform( new DOMSource( xml ), new StreamResult( tmp ) );
      if( !tmp.renameTo( file ) ) {
        file.delete();
        if( !tmp.renameTo( file ) ) {
          throw new DatastoreException( "Cannot write " + file );
        }
      }
    }
    catch( DatastoreException ex ) {
      throw ex;
    }
    catch( Exception ex ) {
      throw new DatastoreException( "Cannot write " + file, ex );
    }
  }

  private static void writeProperties( org.w3c.dom.Document xml, Element parent, Hashtable properties ) {
    if( properties == null ) {
      return;
    }
    for( Object o : properties.entrySet() ) {
      Map.Entry e = (Map.Entry)o;
      Value v = (Value)e.getValue();
      Element p = xml.createElement( "property" );
      p.setAttribute( "name", (String)e.getKey() );
      p.setAttribute( "type", Byte.toString( v.getType() ) );
      if( !v.isNull() ) {
        p.setTextContent( v.encode() );
      }
      else {
        p.setAttribute( "null", "true" );
      }
      parent.appendChild( p );
    }
  }

  static DocumentImpl read( File file, Application application ) {
    try {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( file ).getDocumentElement();
      DocumentImpl d = new DocumentImpl( application, root.getAttribute( "type" ) );
      if( root.hasAttribute( "id" ) ) {
        d.setId( root.getAttribute( "id" ) );
      }
      if( root.hasAttribute( "client" ) ) {
        d.setClientId( root.getAttribute( "client" ) );
      }
      NodeList children = root.getChildNodes();
      for( int i = 0; i < children.getLength(); i++ ) {
        Node n = children.item( i );
        if( !( n instanceof Element ) ) {
          continue;
        }
        Element e = (Element)n;
        if( e.getTagName().equals( "property" ) ) {
          d.setProperty( e.getAttribute( "name" ), property( e ) );
        }
        else if( e.getTagName().equals( "field" ) ) {
          String name = e.getAttribute( "name" );
          byte type = Byte.parseByte( e.getAttribute( "type" ) );
          String text = null;
          Hashtable<String, Value> props = new Hashtable<String, Value>();
          NodeList parts = e.getChildNodes();
          for( int j = 0; j < parts.getLength(); j++ ) {
            Node p = parts.item( j );
            if( p instanceof Element && ( (Element)p ).getTagName().equals( "value" ) ) {
              text = p.getTextContent();
            }
            else if( p instanceof Element && ( (Element)p ).getTagName().equals( "property" ) ) {
              props.put( ( (Element)p ).getAttribute( "name" ), property( (Element)p ) );
            }
          }
          d.addValue( name, Value.decode( type, text ), "true".equals( e.getAttribute( "key" ) ), props );
        }
      }
      return d;
    }
    catch( Exception ex ) {
      throw new DatastoreException( "Cannot read " + file, ex );
    }
  }

  private static Value property( Element e ) {
    byte type = Byte.parseByte( e.getAttribute( "type" ) );
    return Value.decode( type, "true".equals( e.getAttribute( "null" ) ) ? null : e.getTextContent() );
  }

}
