// Stand-in for the host framework's html PaneImpl: holds the elements added to it, in order.
package com.infodesire.v20.gui.cgi.html;

import java.util.ArrayList;
import java.util.List;

public class PaneImpl implements Pane {

  private final List<Object> elements = new ArrayList<Object>();

  public void add( Object element ) {
    elements.add( element );
  }

  public List<Object> getElements() {
    return elements;
  }

  public String toString() {
    StringBuilder b = new StringBuilder();
    for( Object e : elements ) {
      b.append( e );
    }
    return b.toString();
  }
}
