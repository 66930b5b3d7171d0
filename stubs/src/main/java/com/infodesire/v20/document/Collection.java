// Stand-in for the host framework's Collection: 001's name of the value list. It does the work for
// both names: it implements ValueList (002), and ValueListImpl extends it, so either part's calls fit.
package com.infodesire.v20.document;

import com.infodesire.v20.application.Application;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class Collection implements ValueList, java.io.Serializable {

  private transient Application application;
  private final List<Value> values = new ArrayList<Value>();
  private final List<Boolean> selected = new ArrayList<Boolean>();

  public Collection() {
  }

  public Collection( Application application ) {
    this.application = application;
  }

  /** A copy of the given list (the entries are copied, the list is new). */
  public Collection( ValueList values ) {
    if( values instanceof Collection ) {
      this.application = ( (Collection)values ).application;
    }
    if( values != null ) {
      for( int i = 0; i < values.size(); i++ ) {
        add( new Value( values.get( i ) ) );
        selected.set( i, Boolean.valueOf( values.isSelected( i ) ) );
      }
    }
  }

  /** The given list itself if it is a Collection, else a copy. */
  static Collection of( ValueList values ) {
    if( values == null || values instanceof Collection ) {
      return (Collection)values;
    }
    return new Collection( values );
  }

  public Application getApplication() {
    return application;
  }

  public void setApplication( Application application ) {
    this.application = application;
  }

  public int size() {
    return values.size();
  }

  public boolean isEmpty() {
    return values.isEmpty();
  }

  public Value get( int index ) {
    return values.get( index );
  }

  public void set( int index, Value value ) {
    values.set( index, value );
  }

  public void add( Value value ) {
    values.add( value );
    selected.add( Boolean.FALSE );
  }

  public void add( int index, Value value ) {
    values.add( index, value );
    selected.add( index, Boolean.FALSE );
  }

  /** Adds the value unless the list holds it (mode 3: DuplicateValueException then); -1: always. */
  public void add( Value value, byte mode ) {
    if( mode != -1 && contains( value ) ) {
      if( mode == 3 ) {
        throw new DuplicateValueException( "Value already in collection: " + value );
      }
      return;
    }
    add( value );
  }

  public void add( ValueList values, boolean select ) {
    add( values, select, (byte)-1 );
  }

  public void add( ValueList values, boolean select, byte mode ) {
    if( values == null ) {
      return;
    }
    List<Value> copy = new ArrayList<Value>();
    for( int i = 0; i < values.size(); i++ ) {
      copy.add( values.get( i ) );
    }
    for( Value v : copy ) {
      int before = size();
      add( v, mode );
      if( size() > before && select ) {
        selected.set( size() - 1, Boolean.TRUE );
      }
    }
  }

  public void addAll( ValueList values ) {
    add( values, false, (byte)-1 );
  }

  public Value remove( int index ) {
    selected.remove( index );
    return values.remove( index );
  }

  public boolean remove( Value value ) {
    int i = indexOf( value );
    if( i < 0 ) {
      return false;
    }
    remove( i );
    return true;
  }

  public void clear() {
    values.clear();
    selected.clear();
  }

  public boolean contains( Value value ) {
    return indexOf( value ) >= 0;
  }

  public int indexOf( Value value ) {
    for( int i = 0; i < values.size(); i++ ) {
      Value v = values.get( i );
      if( v == null ? value == null : v.equals( value ) ) {
        return i;
      }
    }
    return -1;
  }

  public int getIndex( Value value ) {
    return indexOf( value );
  }

  /** The index of the value, -1 if it is not held. */
  public int find( Value value ) {
    return indexOf( value );
  }

  /** Whether any value of the other list is held too. */
  public boolean containsAny( ValueList other ) {
    if( other == null ) {
      return false;
    }
    for( Value v : other ) {
      if( contains( v ) ) {
        return true;
      }
    }
    return false;
  }

  public void selectAll( boolean select ) {
    for( int i = 0; i < selected.size(); i++ ) {
      selected.set( i, Boolean.valueOf( select ) );
    }
  }

  public Iterator<Value> iterator() {
    return new ArrayList<Value>( values ).iterator();
  }

  /** Sorts by the values themselves. */
  public void sort() {
    sortBy( new Comparator<Value>() {
      public int compare( Value a, Value b ) {
        return a == null ? ( b == null ? 0 : -1 ) : a.compareTo( b );
      }
    } );
  }

  /** Sorts link values by the fields of the linked documents, other values by themselves. */
  public void sort( Sorting sorting ) {
    if( sorting == null ) {
      sort();
      return;
    }
    sortBy( sorting.valueComparator() );
  }

  /** Sorts by caption: links by the caption of the linked document, others by their text. */
  public void sort( Application application ) {
    sortBy( new Comparator<Value>() {
      public int compare( Value a, Value b ) {
        return caption( a ).compareToIgnoreCase( caption( b ) );
      }
    } );
  }

  private static String caption( Value v ) {
    if( v == null || v.isNull() ) {
      return "";
    }
    if( v.getType() == Value.DOCUMENTLINK ) {
      return v.documentLinkValue().getCaption();
    }
    return v.stringValue();
  }

  private void sortBy( Comparator<Value> comparator ) {
    List<Object[]> entries = new ArrayList<Object[]>();
    for( int i = 0; i < values.size(); i++ ) {
      entries.add( new Object[] { values.get( i ), selected.get( i ) } );
    }
    entries.sort( ( a, b ) -> comparator.compare( (Value)a[0], (Value)b[0] ) );
    clear();
    for( Object[] e : entries ) {
      values.add( (Value)e[0] );
      selected.add( (Boolean)e[1] );
    }
  }

  public boolean isSelected( int index ) {
    return selected.get( index ).booleanValue();
  }

  public void setSelected( int index, boolean select ) {
    selected.set( index, Boolean.valueOf( select ) );
  }

  /** The selected entries. */
  public Collection getSelected() {
    return getSelected( false );
  }

  /** The selected entries; with remove they are taken out of this list. */
  public Collection getSelected( boolean remove ) {
    Collection result = new Collection( application );
    for( int i = 0; i < values.size(); i++ ) {
      if( isSelected( i ) ) {
        result.add( values.get( i ) );
      }
    }
    if( remove ) {
      for( int i = values.size() - 1; i >= 0; i-- ) {
        if( isSelected( i ) ) {
          remove( i );
        }
      }
    }
    return result;
  }

  public Vector asVector() {
    return new Vector<Value>( values );
  }

  public List<Value> toList() {
    return new ArrayList<Value>( values );
  }

  public boolean equals( Object o ) {
    return o instanceof Collection && ( (Collection)o ).values.equals( values );
  }

  public int hashCode() {
    return values.hashCode();
  }

  /** The entries as one CSV line (";" between them; in double quotes when quoted). */
  public String toString( boolean quoted ) {
    StringBuilder b = new StringBuilder();
    for( int i = 0; i < values.size(); i++ ) {
      if( i > 0 ) {
        b.append( ';' );
      }
      String s = values.get( i ) == null ? "" : values.get( i ).toString();
      b.append( quoted ? "\"" + s.replace( "\"", "\"\"" ) + "\"" : s );
    }
    return b.toString();
  }

  /** The entries' texts joined with ", ". */
  public String toString() {
    StringBuilder b = new StringBuilder();
    for( Value v : values ) {
      if( b.length() > 0 ) {
        b.append( ", " );
      }
      b.append( v );
    }
    return b.toString();
  }

}
