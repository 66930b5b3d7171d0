// Stand-in for the host framework's view manager of a session: makes views for the code to fill
// (also by the name of a view definition) and remembers which view shows which document.
package com.infodesire.v20.application;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.gui.View;

import java.util.HashMap;
import java.util.Map;

public class ViewManager {

  private final Application application;
  private final Map<DocumentLink, View> documentViews = new HashMap<DocumentLink, View>();

  public ViewManager( Application application ) {
    this.application = application;
  }

  public View createView() {
    return new View( application );
  }

  /** A view of the given name (a view definition) for the document; the view shows the document. */
  public View newView( String name, Document document ) {
    View view = createView();
    if( document != null ) {
      view.setDocument( document );
    }
    return view;
  }

  public View newView( String name ) {
    return newView( name, null );
  }

  public synchronized void registerViewForDocument( View view, DocumentLink link ) {
    documentViews.put( link, view );
  }

  public synchronized void unregisterViewForDocument( View view, DocumentLink link ) {
    if( view == null || documentViews.get( link ) == view ) {
      documentViews.remove( link );
    }
  }

  /** The shown view of the document, or null. */
  public synchronized View getViewForDocument( DocumentLink link ) {
    View view = documentViews.get( link );
    return view != null && application.getViews().contains( view ) ? view : null;
  }

}
