/*
 * Handles document events of a value-added-tax record. A new record gets today's date and the rate
 * Full, validity checking merges the generic validator result with the document's own validity,
 * and after insert the record is handed to the Projectile object kept in the application data.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_ValueAddedTax implements ExtendedActionListener {

  public void actionPerformed(ActionEvent e) throws Exception {
    Document document = (Document) e.getSource();

    if (e.getActionCommand().equals("AfterCreate")) {
      Application application = document.getApplication();

      DateTime today = application.now();

      // The date value is built with the same (byte) 4 argument as the Date field set by the
      // working-time listener.
      document.setValue("Date", new Value(today, (byte) 4));
      document.setValue("ValueAddedTax", new Value("Full"));
    } else if (e.getActionCommand().equals("ValidityChecking")) {
      valid(document);
    } else if (e.getActionCommand().equals("AcceptChange")) {
      acceptChange(document);
    } else if (e.getActionCommand().equals("AfterInsert")) {
      Application application = document.getApplication();
      // The Projectile instance is looked up under the key Projectile in the application data;
      // setTax receives the document just stored.
      Projectile projectile = (Projectile) application.getData("Projectile");
      projectile.setTax(document);
    } else if (e.getActionCommand().equals("BeforeDelete")) {
    }

  }

  /**
   * Returns false and stores the validity on the document when either the validator or the
   * document reports one; otherwise true.
   */
  protected boolean valid(Document document) {

    DocumentValidator validator = new DocumentValidator();
    DocumentValidity validity = validator.validate(document);
    acceptChange(document);

    if (validity == null) {
      validity = document.getValidity();
    } else {
      validity.add(document.getValidity());
    }

    if (validity != null) {
      document.setValidity(validity);

      return (false);
    } else {
      return (true);
    }
  }

  protected boolean acceptChange(Document document) {
    DocumentValidity validity = null;

    if (validity != null) {
      document.setValidity(validity);

      return (false);
    } else {
      return (true);
    }
  }
}
