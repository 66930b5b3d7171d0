// Stand-in for the host framework's DocumentValidity: the result of a validity check. Levels per
// field and overall: 0 valid, 1 warning, 2 error; each invalid field keeps its comment.
package com.infodesire.v20.document;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.locale.LocalizeableChain;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.Log;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class DocumentValidity implements java.io.Serializable {

  private transient Application application;
  private transient Document document;
  private byte level;
  private Object comment;
  private final Map<String, Byte> fieldLevels = new LinkedHashMap<String, Byte>();
  private final Map<String, Object> fieldComments = new LinkedHashMap<String, Object>();
  private boolean markWarnedListItems;

  public DocumentValidity( Application application, byte level, String comment ) {
    this.application = application;
    this.level = level;
    this.comment = comment;
  }

  public DocumentValidity( Document document, byte level, String comment ) {
    this( document == null ? null : document.getApplication(), level, comment );
    this.document = document;
  }

  public DocumentValidity( Document document ) {
    this( document, (byte)0, null );
  }

  public Application getApplication() {
    return application;
  }

  public Document getDocument() {
    return document;
  }

  public void invalidateField( String field, byte fieldLevel, String message ) {
    invalidate( field, fieldLevel, message );
  }

  public void invalidateField( String field, byte fieldLevel, LocalizedString message ) {
    invalidate( field, fieldLevel, message );
  }

  public void invalidateField( String field, byte fieldLevel, LocalizeableChain message ) {
    invalidate( field, fieldLevel, message );
  }

  private void invalidate( String field, byte fieldLevel, Object message ) {
    Byte old = fieldLevels.get( field );
    if( old == null || old.byteValue() <= fieldLevel ) {
      fieldLevels.put( field, Byte.valueOf( fieldLevel ) );
      fieldComments.put( field, message );
    }
    if( fieldLevel > level ) {
      level = fieldLevel;
    }
  }

  /** Marks the whole document (not one field) with the level and comment. */
  public void invalidateDocument( byte documentLevel, LocalizedString message ) {
    invalidateDocument( documentLevel, (Object)message );
  }

  public void invalidateDocument( byte documentLevel, String message ) {
    invalidateDocument( documentLevel, (Object)message );
  }

  private void invalidateDocument( byte documentLevel, Object message ) {
    if( documentLevel >= level ) {
      comment = message;
    }
    if( documentLevel > level ) {
      level = documentLevel;
    }
  }

  /** Takes in the other validity's fields and level (null adds nothing). */
  public void add( DocumentValidity other ) {
    if( other == null || other == this ) {
      return;
    }
    for( Map.Entry<String, Byte> e : other.fieldLevels.entrySet() ) {
      invalidate( e.getKey(), e.getValue().byteValue(), other.fieldComments.get( e.getKey() ) );
    }
    if( other.level > level ) {
      level = other.level;
      if( comment == null ) {
        comment = other.comment;
      }
    }
  }

  /** The overall level: the highest of the document's and its fields'. */
  public byte getValidity() {
    return level;
  }

  public byte getValidity( String field ) {
    Byte b = fieldLevels.get( field );
    return b == null ? 0 : b.byteValue();
  }

  public boolean hasValidity( String field ) {
    return fieldLevels.containsKey( field );
  }

  public Enumeration invalidFields() {
    return new Vector<String>( fieldLevels.keySet() ).elements();
  }

  public String getComment() {
    return comment == null ? null : comment.toString();
  }

  public String getComment( String field ) {
    Object c = fieldComments.get( field );
    return c == null ? null : c.toString();
  }

  public void setMarkWarnedListItems( boolean mark ) {
    this.markWarnedListItems = mark;
  }

  public boolean getMarkWarnedListItems() {
    return markWarnedListItems;
  }

  /** A log of the comments: the document's, then one entry a field ("Field: comment"), at their levels. */
  public Log createLog( Document document ) {
    Log log = new Log();
    if( comment != null ) {
      log.log( level, comment instanceof LocalizedString ? (LocalizedString)comment
          : new LocalizedString( null, comment.toString() ) );
    }
    for( Map.Entry<String, Byte> e : fieldLevels.entrySet() ) {
      String field = document == null ? e.getKey() : document.getCaption( e.getKey() );
      Object c = fieldComments.get( e.getKey() );
      log.log( e.getValue().byteValue(), new LocalizedString( null, field + ( c == null ? "" : ": " + c ) ) );
    }
    return log;
  }

  public Log createLog( Document template, Application application ) {
    return createLog( template );
  }

  public String toString() {
    StringBuilder b = new StringBuilder( "Validity " ).append( level );
    if( comment != null ) {
      b.append( ": " ).append( comment );
    }
    for( Map.Entry<String, Byte> e : fieldLevels.entrySet() ) {
      b.append( "; " ).append( e.getKey() ).append( " (" ).append( e.getValue() ).append( ")" );
      Object c = fieldComments.get( e.getKey() );
      if( c != null ) {
        b.append( ": " ).append( c );
      }
    }
    return b.toString();
  }

}
