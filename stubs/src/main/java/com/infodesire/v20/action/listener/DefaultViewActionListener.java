// Stand-in for the host framework's DefaultViewActionListener: the listener of a view; each action
// command goes to the method of the same name with a lower-case first letter, taking the event and
// the view.
package com.infodesire.v20.action.listener;

import com.infodesire.v20.application.ExtendedActionListener;

import java.awt.event.ActionEvent;

public class DefaultViewActionListener implements ExtendedActionListener {

  public void actionPerformed( ActionEvent event ) throws Exception {
    CommandDispatch.dispatch( this, event );
  }

}
