// Stand-in for the host framework's Sorting: an order of documents by fields (each ascending or
// descending; null values first or last). Without fields documents are ordered by caption or key.
// Link fields are ordered by the caption of the linked document.
package com.infodesire.v20.document;

import com.infodesire.v20.application.Application;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Sorting implements Comparator<Document>, java.io.Serializable {

  private transient Application application;
  private final List<String> fields = new ArrayList<String>();
  private final List<Boolean> ascending = new ArrayList<Boolean>();
  private boolean nullsFirst = true;
  private boolean byCaption;

  public Sorting( Application application ) {
    this.application = application;
  }

  /** Without fields: byKey orders by key, byCaption by the document's caption. */
  public Sorting( Application application, boolean byKey, boolean byCaption ) {
    this.application = application;
    this.byCaption = byCaption && !byKey;
  }

  public Application getApplication() {
    return application;
  }

  /** Adds a field to order by (after the ones added before). */
  public void sort( String field, boolean up ) {
    fields.add( field );
    ascending.add( Boolean.valueOf( up ) );
  }

  public void setNullsFirst( boolean nullsFirst ) {
    this.nullsFirst = nullsFirst;
  }

  public boolean isNullsFirst() {
    return nullsFirst;
  }

  public int size() {
    return fields.size();
  }

  public String getField( int index ) {
    return fields.get( index );
  }

  public boolean isAscending( int index ) {
    return ascending.get( index ).booleanValue();
  }

  protected void setByCaption( boolean byCaption ) {
    this.byCaption = byCaption;
  }

  public int compare( Document a, Document b ) {
    for( int i = 0; i < fields.size(); i++ ) {
      Value va = value( a, fields.get( i ) );
      Value vb = value( b, fields.get( i ) );
      int c = compareValues( va, vb );
      if( c != 0 ) {
        return isAscending( i ) ? c : -c;
      }
    }
    if( fields.isEmpty() ) {
      if( byCaption ) {
        return a.getDisplayName().compareToIgnoreCase( b.getDisplayName() );
      }
      return compareKeys( a, b );
    }
    return 0;
  }

  private static int compareKeys( Document a, Document b ) {
    String ka = DocumentImpl.impl( a ).keyString();
    String kb = DocumentImpl.impl( b ).keyString();
    if( ka == null || kb == null ) {
      return ka == null ? ( kb == null ? 0 : -1 ) : 1;
    }
    try {
      return Long.compare( Long.parseLong( ka ), Long.parseLong( kb ) );
    }
    catch( NumberFormatException ex ) {
      return ka.compareTo( kb );
    }
  }

  /** A field's value; "A.B" follows the link field A. */
  private static Value value( Document d, String field ) {
    if( d.hasValue( field ) ) {
      return d.getValue( field );
    }
    int dot = field.indexOf( '.' );
    if( dot > 0 ) {
      if( field.substring( 0, dot ).equals( d.getType() ) ) {
        return value( d, field.substring( dot + 1 ) );
      }
      try {
        Document next = d.followLink( field.substring( 0, dot ), false );
        return next == null ? null : value( next, field.substring( dot + 1 ) );
      }
      catch( RuntimeException ex ) {
        return null;
      }
    }
    return null;
  }

  /** Compares two values: nulls first (or last), links by caption, others by value. */
  public int compareValues( Value a, Value b ) {
    boolean na = a == null || a.isNull();
    boolean nb = b == null || b.isNull();
    if( na || nb ) {
      if( na && nb ) {
        return 0;
      }
      return ( na ? -1 : 1 ) * ( nullsFirst ? 1 : -1 );
    }
    if( a.getType() == Value.DOCUMENTLINK && b.getType() == Value.DOCUMENTLINK ) {
      return a.documentLinkValue().getCaption().compareToIgnoreCase( b.documentLinkValue().getCaption() );
    }
    if( a.getType() == Value.STRING && b.getType() == Value.STRING ) {
      return a.stringValue().compareToIgnoreCase( b.stringValue() );
    }
    return a.compareTo( b );
  }

  /** Sorts the list of documents in this order (stable). */
  public void sortDocuments( List<Document> documents ) {
    documents.sort( this );
  }

  /** An order of values: link values by their documents in this order, others by value. */
  public Comparator<Value> valueComparator() {
    return new Comparator<Value>() {
      public int compare( Value a, Value b ) {
        boolean la = a != null && !a.isNull() && a.getType() == Value.DOCUMENTLINK;
        boolean lb = b != null && !b.isNull() && b.getType() == Value.DOCUMENTLINK;
        if( la && lb && ( !fields.isEmpty() || byCaption ) ) {
          try {
            return Sorting.this.compare( a.documentLinkValue().getDocument(), b.documentLinkValue().getDocument() );
          }
          catch( RuntimeException ex ) {
            // fall back to the values
          }
        }
        return compareValues( a, b );
      }
    };
  }

}
