// Stand-in for the host framework's html Pane: a sequence of page elements (texts, tags).
package com.infodesire.v20.gui.cgi.html;

import java.util.List;

public interface Pane {

  void add( Object element );

  List<Object> getElements();
}
