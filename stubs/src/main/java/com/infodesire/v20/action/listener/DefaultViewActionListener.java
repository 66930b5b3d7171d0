// Stand-in for the host framework's DefaultViewActionListener: the listener of a view; each action
// command goes to the method of the same name with a lower-case first letter, taking the event and
// the view.
package com.infodesire.v20.action.listener;

import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.gui.View;

import java.awt.event.ActionEvent;

public class DefaultViewActionListener implements ExtendedActionListener {

  public void actionPerformed( ActionEvent event ) throws Exception {
    CommandDispatch.dispatch( this, event );
  }

  /** Whether the view's document is stored and unchanged; if not, the view shows an error. */
  protected boolean checkSaved( View view ) {
    Document document = view.getDocument();
    if( document == null || document.getState() != 1 ) {
      view.showError( "Error", "Please save the document first" );
      return false;
    }
    return true;
  }

  /** Whether the view's document is stored (it may have unsaved changes); if not, the view shows an error. */
  protected boolean checkNotNew( View view ) {
    Document document = view.getDocument();
    if( document == null || document.getState() == 0 ) {
      view.showError( "Error", "Please save the document first" );
      return false;
    }
    return true;
  }

}
