// Stand-in for the host framework's ExtendedActionListener: an action listener that may throw.
// Document and view events reach it with the document or view as source and the event name as
// action command.
package com.infodesire.v20.application;

import java.awt.event.ActionEvent;

public interface ExtendedActionListener {

  void actionPerformed( ActionEvent event ) throws Exception;

}
