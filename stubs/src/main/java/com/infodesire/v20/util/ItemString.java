// Stand-in for the host framework's ItemString: items collected into one text, joined by a
// separator.
package com.infodesire.v20.util;

public class ItemString {

  private final StringList items;

  public ItemString( String separator ) {
    items = new StringList( separator );
  }

  public void add( String item ) {
    items.add( item );
  }

  public int size() {
    return items.size();
  }

  public String toString() {
    return items.toString();
  }

}
