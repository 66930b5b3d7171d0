// Stand-in for the host framework's SimpleInputDialog: a view that asks for the values of a document
// (its standard form) under a caption, with an OK and a Cancel button; the listener gets "OK" or
// "Cancel" and closes the dialog itself when it is done.
package com.infodesire.v20.gui;

import java.util.HashMap;
import java.util.Map;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;

public class SimpleInputDialog extends View {

  private final Map<String, Object> data = new HashMap<String, Object>();
  private String message;

  /** For subclasses, which call setup(...) when their document is ready. */
  public SimpleInputDialog( Application application ) {
    super( application );
  }

  public SimpleInputDialog( String caption, Document document, ExtendedActionListener listener ) {
    super( document == null ? null : document.getApplication() );
    setup( caption, document, null, listener, null );
  }

  public void setup( String caption, Document document, String message, ExtendedActionListener listener,
      String okCaption ) {
    setup( caption, document, message, listener, okCaption, null );
  }

  public void setup( String caption, Document document, String message, ExtendedActionListener listener,
      String okCaption, String cancelCaption ) {
    setCaption( caption );
    this.message = message;
    setDocument( document );
    setActionListener( listener );
    clear();
    install( (byte) 0, false );
    int row = getTotalGeometry().getH() + 1;
    ViewComponent ok = createViewComponent( ViewComponent.BUTTON, "OK", 0, row, 1, 1 );
    ok.setCaption( okCaption != null ? okCaption : "OK" );
    ok.setOnAction( ACTION_PREFIX + "OK" );
    install( ok );
    ViewComponent cancel = createViewComponent( ViewComponent.BUTTON, "Cancel", 1, row, 1, 1 );
    cancel.setCaption( cancelCaption != null ? cancelCaption : "Cancel" );
    cancel.setOnAction( ACTION_PREFIX + "Cancel" );
    install( cancel );
  }

  public String getMessage() {
    return message;
  }

  public void putData( String key, Object value ) {
    data.put( key, value );
  }

  public Object getData( String key ) {
    return data.get( key );
  }
}
