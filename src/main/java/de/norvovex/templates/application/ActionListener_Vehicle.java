/*
 * Handles document events of a vehicle record. A new record is linked to the current user as
 * Employee when a user exists. A change of the first-registration field Erstzulassung sets both
 * ASUDate and TUEVDate to three years later. Validity checking merges the generic validator result
 * with the document's own validity.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class ActionListener_Vehicle implements ExtendedActionListener {

  public void actionPerformed(ActionEvent e) throws Exception {
    Document document = (Document) e.getSource();

    if (e.getActionCommand().equals("AfterCreate")) {
      Application application = document.getApplication();
      Projectile projectile = (Projectile) application.getData("Projectile");
      // getUser may return null, in which case Employee stays unset.
      Document user = projectile.getUser();

      if (user != null) {
        user.getValue("Employee");
        document.setValue("Employee", new DocumentLink(user));
      }
    } else if (e.getActionCommand().equals("ValidityChecking")) {
      valid(document);
    } else if (e.getActionCommand().equals("AcceptChange")) {
      acceptChange(document);
    } else if (e.getActionCommand().equals("AfterInsert")) {
    } else if (e.getActionCommand().equals("BeforeDelete")) {
    } else if (e.getActionCommand().equals("OnChange_Erstzulassung")) {

      DateTime ErstzulassungDate = null;

      // A missing or null Erstzulassung leaves ASUDate and TUEVDate unchanged.
      if (document.getValue("Erstzulassung") != null && !document.getValue("Erstzulassung").isNull()) {
        ErstzulassungDate = document.dateValue("Erstzulassung");
      }
      if (ErstzulassungDate != null) {
        DateTime ASUDate = new DateTime(ErstzulassungDate);

        // Uses the java.util.Calendar year field: a registration in year N gives the same month
        // and day in year N+3, written to both date fields.
        ASUDate.add(Calendar.YEAR, 3);

        document.setValue("ASUDate", ASUDate);
        document.setValue("TUEVDate", ASUDate);
      }
    }
  }

  /**
   * Same merge as the other listeners: false with the validity stored on the document if the
   * validator or the document reports one, otherwise true.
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
