// Stand-in for the host framework's view manager of a session: the gui's view manager (views made
// for the code to fill, which view shows which document, the stack of shown views) plus views made
// by the name of a view definition.
package com.infodesire.v20.application;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.gui.View;

public class ViewManager extends com.infodesire.v20.gui.ViewManager {

  private final Application application;

  public ViewManager( Application application ) {
    super( application );
    this.application = application;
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

}
