// Stand-in for the host framework's DefaultTemplateActionListener: the listener of a document
// template; each event (AfterCreate, OnChange_<Field>, ValidityChecking, BeforeInsert ...) goes to
// the method of the same name with a lower-case first letter, taking the event and the document.
package com.infodesire.v20.action.listener;

import com.infodesire.v20.application.ExtendedActionListener;

import java.awt.event.ActionEvent;

public class DefaultTemplateActionListener implements ExtendedActionListener {

  public void actionPerformed( ActionEvent event ) throws Exception {
    CommandDispatch.dispatch( this, event );
  }

}
