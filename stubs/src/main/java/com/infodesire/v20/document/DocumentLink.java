// Stand-in for the host framework's DocumentLink: names a document by server, datastore, type and key(s).
// String form "//server:datastore/type/key[/key...]" (server "." is this server); a stored form
// "[^]server|datastore|type|count|key|...|" is read too. A link resolves to its document through its
// datastore.
package com.infodesire.v20.document;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.Datastores;

import java.util.ArrayList;
import java.util.List;

public class DocumentLink implements Comparable<DocumentLink>, java.io.Serializable {

  /** Stands for "no link" where a null is not allowed (e.g. as a Hashtable key). */
  public static final DocumentLink NULL_LINK = new DocumentLink( ".", "", "", new Value[0] );

  private String server = ".";
  private String datastore;
  private String documentType;
  private List<Value> keys = new ArrayList<Value>();
  private String caption;
  private String tempCaption;
  private boolean accessControl = true;
  private transient Application application;
  private transient Document document;

  /** An empty link (no type, no key). */
  public DocumentLink() {
  }

  public DocumentLink( String datastore, String documentType, Value[] keys ) {
    this( ".", datastore, documentType, keys );
  }

  /** The link to the document (an empty link when there is none). */
  public DocumentLink( Document document ) {
    if( document == null ) {
      return;
    }
    this.application = document.getApplication();
    Datastore ds = document.getDatastore();
    this.datastore = ds == null ? "Default" : ds.getName();
    this.documentType = document.getType();
    this.keys = DocumentImpl.impl( document ).keyValues();
    if( ds == null || document.getState() == 0 ) {
      // a document kept in no datastore (built in memory, or not stored yet) is reached through the link itself
      this.document = document;
    }
  }

  public DocumentLink( DocumentLink link ) {
    this.server = link.server;
    this.datastore = link.datastore;
    this.documentType = link.documentType;
    for( Value k : link.keys() ) {
      this.keys.add( new Value( k ) );
    }
    this.caption = link.caption;
    this.tempCaption = link.tempCaption;
    this.accessControl = link.accessControl;
    this.application = link.application;
    if( link.document != null && ( link.document.getDatastore() == null || link.document.getState() == 0 ) ) {
      this.document = link.document;
    }
  }

  public DocumentLink( String server, String datastore, String documentType, Value key ) {
    this( server, datastore, documentType, new Value[] { key } );
  }

  public DocumentLink( String server, String datastore, String documentType, Value[] keys ) {
    this.server = server;
    this.datastore = datastore;
    this.documentType = documentType;
    for( Value k : keys ) {
      this.keys.add( new Value( k ) );
    }
  }

  public DocumentLink( String datastore, String documentType, Value key ) {
    this( ".", datastore, documentType, key );
  }

  /** Reads the string form; throws MalformedDocumentLinkException for any other text. */
  public DocumentLink( String link ) {
    if( link == null ) {
      throw new MalformedDocumentLinkException( "null" );
    }
    String s = link.trim();
    if( s.startsWith( "//" ) ) {
      int colon = s.indexOf( ':', 2 );
      if( colon < 0 ) {
        throw new MalformedDocumentLinkException( link );
      }
      server = s.substring( 2, colon );
      String[] parts = s.substring( colon + 1 ).split( "/", -1 );
      if( parts.length < 3 ) {
        throw new MalformedDocumentLinkException( link );
      }
      datastore = parts[0];
      documentType = parts[1];
      for( int i = 2; i < parts.length; i++ ) {
        keys.add( new Value( parts[i] ) );
      }
    }
    else if( s.indexOf( '|' ) >= 0 ) {
      String[] parts = ( s.startsWith( "^" ) ? s.substring( 1 ) : s ).split( "\\|", -1 );
      int end = parts.length > 3 && parts[3].matches( "\\d+" ) ? 4 + Integer.parseInt( parts[3] ) : -1;
      if( end < 0 || parts.length < end ) {
        throw new MalformedDocumentLinkException( link );
      }
      server = parts[0];
      datastore = parts[1];
      documentType = parts[2];
      for( int i = 4; i < end; i++ ) {
        keys.add( new Value( parts[i] ) );
      }
    }
    else {
      throw new MalformedDocumentLinkException( link );
    }
  }

  // ---------------------------------------------------------------- parts

  public String getServer() {
    return server;
  }

  public void setServer( String server ) {
    this.server = server;
    document = null;
  }

  public String getDatastore() {
    return datastore;
  }

  public void setDatastore( String datastore ) {
    this.datastore = datastore;
    document = null;
  }

  public String getType() {
    return documentType;
  }

  public String getDocumentType() {
    return documentType;
  }

  public void setDocumentType( String documentType ) {
    this.documentType = documentType;
    document = null;
  }

  /** The keys; a link made to a document before it had its key names it once it has one. */
  private List<Value> keys() {
    if( document != null && !keys.isEmpty() && keys.stream().anyMatch( k -> k.isNull() || k.keyText().length() == 0 )
        && DocumentImpl.impl( document ).keyString() != null ) {
      keys = DocumentImpl.impl( document ).keyValues();
    }
    return keys;
  }

  public int getKeyCount() {
    return keys().size();
  }

  /** The key at the index as text (null if there is no such key). */
  public String getKey( int index ) {
    if( index < 0 || index >= keys().size() ) {
      return null;
    }
    return keys().get( index ).keyText();
  }

  public Value getKeyValue( int index ) {
    return keys().get( index );
  }

  public Value[] getKeys() {
    return keys().toArray( new Value[keys().size()] );
  }

  public void setKey( int index, Value key ) {
    while( keys.size() <= index ) {
      keys.add( new Value( (String)null ) );
    }
    keys.set( index, new Value( key ) );
    document = null;
  }

  public void setKey( int index, String key, boolean numeric ) {
    setKey( index, numeric ? new Value( Value.toInt( key ) ) : new Value( key ) );
  }

  /** The keys as text, joined with "/" when there are several. */
  public String getKeyString() {
    StringBuilder b = new StringBuilder();
    for( int i = 0; i < keys().size(); i++ ) {
      if( i > 0 ) {
        b.append( '/' );
      }
      String k = keys().get( i ).keyText();
      b.append( k == null ? "" : k );
    }
    return b.toString();
  }

  // ---------------------------------------------------------------- caption

  /** The caption: one that was set, else the display name of the document, else the keys. */
  public String getCaption() {
    if( tempCaption != null ) {
      return tempCaption;
    }
    if( caption != null ) {
      return caption;
    }
    try {
      Document d = getDocument();
      if( d != null ) {
        return d.getDisplayName();
      }
    }
    catch( RuntimeException ex ) {
      // fall back to the keys
    }
    return getKeyString();
  }

  public void setCaption( String caption ) {
    this.caption = caption;
  }

  public void setTempCaption( String caption ) {
    this.tempCaption = caption;
  }

  // ---------------------------------------------------------------- document

  public boolean getAccessControl() {
    return accessControl;
  }

  public void setAccessControl( boolean accessControl ) {
    this.accessControl = accessControl;
  }

  public Application getApplication() {
    return application;
  }

  public void setApplication( Application application ) {
    this.application = application;
  }

  /** The linked document, loaded once and then kept; DataNotFoundException if there is none. */
  public Document getDocument() {
    if( document == null ) {
      document = Datastores.resolve( application, this );
    }
    return document;
  }

  /** Sets the kept document (null drops it, so the next getDocument loads again). */
  public void setDocument( Document document ) {
    this.document = document;
  }

  /** The linked document, loaded again (one that is not stored is the one the link holds). */
  public Document checkDocument() {
    if( document != null && document.getState() != 0 ) {
      document = null;
    }
    return getDocument();
  }

  public boolean isNullLink() {
    return keys().isEmpty() || ( documentType == null || documentType.length() == 0 );
  }

  // ---------------------------------------------------------------- text and equality

  public String toString() {
    return "//" + server + ":" + datastore + "/" + documentType + "/" + getKeyString();
  }

  /** The stored form "server|datastore|type|count|key|...|", used where links are matched as text. */
  public String toStorageString() {
    StringBuilder b = new StringBuilder();
    b.append( server ).append( '|' ).append( datastore ).append( '|' ).append( documentType ).append( '|' );
    b.append( keys().size() ).append( '|' );
    for( Value k : keys() ) {
      b.append( k.keyText() == null ? "" : k.keyText() ).append( '|' );
    }
    return b.toString();
  }

  public boolean equals( Object o ) {
    if( this == o ) {
      return true;
    }
    if( !( o instanceof DocumentLink ) ) {
      return false;
    }
    DocumentLink l = (DocumentLink)o;
    return eq( datastore, l.datastore ) && eq( documentType, l.documentType )
        && getKeyString().equals( l.getKeyString() );
  }

  private static boolean eq( String a, String b ) {
    return a == null ? b == null : a.equals( b );
  }

  public int hashCode() {
    return ( documentType == null ? 0 : documentType.hashCode() ) * 31 + getKeyString().hashCode();
  }

  public int compareTo( DocumentLink other ) {
    int c = String.valueOf( documentType ).compareTo( String.valueOf( other.documentType ) );
    if( c != 0 ) {
      return c;
    }
    for( int i = 0; i < Math.min( keys().size(), other.keys().size() ); i++ ) {
      c = keys().get( i ).compareTo( other.keys().get( i ) );
      if( c != 0 ) {
        return c;
      }
    }
    return keys().size() - other.keys().size();
  }

}
