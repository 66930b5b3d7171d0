/*
 * Handles release version events; only "ValidityChecking" does any work, running the standard
 * validator and storing any problems it finds on the document.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import java.awt.event.ActionEvent;

/**
 * Action listener for release version documents.
 */
public class ActionListener_ReleaseVersion implements ExtendedActionListener {

  public void actionPerformed(ActionEvent e) throws Exception {

    Document document = (Document)e.getSource();

    if (e.getActionCommand().equals("AfterCreate")) {
    } else if (e.getActionCommand().equals("ValidityChecking")) {
      valid(document);
    } else if (e.getActionCommand().equals("AcceptChange")) {
      // declare document's validity OK
      acceptChange(document);
    }
  }

  /**
   * Combines the validator's result with the validity the document already holds; a non-null
   * result is stored back and makes the method return false, while true means both were empty.
   */
  protected boolean valid(Document document) {

    document.getApplication();

    DocumentValidator val = new DocumentValidator();
    DocumentValidity validity = val.validate(document);

    acceptChange(document);

    if (validity == null) {
      validity = document.getValidity();
    } else {
      validity.add(document.getValidity());
    }
    if (validity != null) {
      document.setValidity(validity);
      return false;
    }
    return true;
  }

  /**
   * Called when document's changes are accepted.
   * @param document The document.
   * @return Change accepted.
   */
  protected boolean acceptChange(Document document) {
    DocumentValidity validity = null;

    if (validity != null) {
      document.setValidity(validity);
      return false;
    }
    return true;
  }
}
