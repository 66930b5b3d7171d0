// Stand-in for the host framework's DataItem: an item of typed data by name (a document is one).
package com.infodesire.v20.document;

public interface DataItem {

  String getType();

  Value get( String name );

  boolean has( String name );

  void set( String name, Value value );

}
