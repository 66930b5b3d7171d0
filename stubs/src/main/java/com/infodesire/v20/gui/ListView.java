// Stand-in for the host framework's ListView: a view that lists documents (e.g. the lines of a
// collection field, shown as the sub view of that field).
package com.infodesire.v20.gui;

import java.util.ArrayList;
import java.util.List;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

public class ListView extends View {

  private final List<Document> documents = new ArrayList<Document>();

  public ListView( Application application ) {
    super( application );
  }

  public void add( Document document ) {
    documents.add( document );
  }

  public int size() {
    return documents.size();
  }

  public Document getDocument( int index ) {
    return documents.get( index );
  }
}
