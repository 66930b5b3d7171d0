// Stand-in for the host framework's ValueList: an ordered list of values (002's name of the value list).
// Collection (001's name) is the class that implements it; ValueListImpl extends Collection.
package com.infodesire.v20.document;

import com.infodesire.v20.application.Application;

import java.util.Iterator;
import java.util.Vector;

public interface ValueList extends Iterable<Value> {

  int size();

  Value get( int index );

  void add( Value value );

  /** Inserts the value at the index. */
  void add( int index, Value value );

  /** Adds with a duplicate mode: 1 or 2 skip a value already held (a project's team adds each job's employee once), 3 throw DuplicateValueException; -1 (the host's own) always. */
  void add( Value value, byte mode );

  void add( ValueList values, boolean selected );

  void add( ValueList values, boolean selected, byte mode );

  void addAll( ValueList values );

  Value remove( int index );

  boolean remove( Value value );

  void clear();

  boolean contains( Value value );

  int indexOf( Value value );

  int getIndex( Value value );

  int find( Value value );

  boolean containsAny( ValueList values );

  void selectAll( boolean select );

  Iterator<Value> iterator();

  void sort();

  void sort( Sorting sorting );

  void sort( Application application );

  boolean isSelected( int index );

  void setSelected( int index, boolean selected );

  ValueList getSelected( boolean remove );

  Vector asVector();

}
