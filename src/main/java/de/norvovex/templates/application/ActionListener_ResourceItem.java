/*
 * Handles resource item events. On creation it presets the responsible employee and Filiale. When
 * the occupation changes it copies hourly prices, and during validity checking it adds a
 * start-before-end check to the standard validation. The current user and the config come from the
 * shared Projectile object in the application data.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * An action listener that keeps track for the ResourceItem. 
 */
public class ActionListener_ResourceItem implements ExtendedActionListener {

  public void actionPerformed(ActionEvent e) throws Exception {
    Document document = (Document)e.getSource();

    if (e.getActionCommand().equals("AfterCreate")) {
      Application app = document.getApplication();
      Projectile projectile = (Projectile)app.getData("Projectile");
      Document employee;
      // The current user, when one is known, becomes Responsible; Filiale is copied from the
      // config document whenever the config has that value.
      if ((employee = projectile.getUser()) != null) {
        document.setValue("Responsible", new DocumentLink(employee));
      }
      Document config = projectile.getConfig();
      Value v = config.getValue("Filiale");
      if (v != null) {
        document.setValue("Filiale", v);
      }

    } else if (e.getActionCommand().equals("ValidityChecking")) {
      valid(document);
    } else if (e.getActionCommand().equals("AcceptChange")) {
      // declare document's validity OK
      acceptChange(document);
    } else if (e.getActionCommand().equals("AfterInsert")) {
    } else if (e.getActionCommand().equals("BeforeDelete")) {
    } else if (e.getActionCommand().equals("OnChange_Occupation")) {
      Application app = document.getApplication();
      // Only a set, non-null occupation link triggers the price copy.
      if ((document.getValue("Occupation") != null) && (!document.getValue("Occupation").isNull()) &&
         (document.getValue("Occupation").documentLinkValue() != null)) {
        try {
          // Each price is copied only when the occupation has it, so a missing internal price
          // keeps the previous PriceInternal. If the occupation can't be found or read, both
          // prices stay as they were.
          Document occupationDoc = app.getDocument(document.getValue("Occupation").documentLinkValue());
          if ((occupationDoc.getValue("HourlyPrice") != null) && (!occupationDoc.getValue("HourlyPrice").isNull())) {
            document.setValue("PriceExternal", new Value(occupationDoc.getValue("HourlyPrice")));
          }
          if ((occupationDoc.getValue("HourlyPriceInternal") != null) &&
              (!occupationDoc.getValue("HourlyPriceInternal").isNull())) {
             document.setValue("PriceInternal", new Value(occupationDoc.getValue("HourlyPriceInternal")));
          }
        } catch (DataNotFoundException ex) {
        } catch (AccessException ex) {
        }
      }
    }
  }

  /**
   * The validity service verifies "manually" the validity of a document. It will inform
   * the client, that the normal change acceptance is not OK, and it may enhance the
   * validity information.<br>
   * Start and end have to be in the right order.
   *
   * @param document The document.
   * @return <code>true</code> Change may be accepted
   */
  protected boolean valid(Document document) {
    Application app = document.getApplication();

    DocumentValidator val = new DocumentValidator();
    DocumentValidity validity = val.validate(document);

    acceptChange(document);

    if (validity == null) {
      validity = document.getValidity();
    } else {
      validity.add(document.getValidity());
    }
    DateTime dateStart = new DateTime(document.getValue("Start").dateTimeValue());
    DateTime dateEnd = new DateTime(document.getValue("End").dateTimeValue());
    // A start equal to the end passes; only a start later than the end adds an error on End,
    // creating the validity first if no problem was found yet.
    if  (dateStart.compare(dateEnd)>0) {
      if (validity == null) {
        validity = new DocumentValidity(app, (byte) 2, null);
      }
      validity.invalidateField("End", (byte) 2, app.getCaption("Error","Dates of start and end of resource in wrong order"));
    }
    // Any recorded problem is stored on the document and makes the method return false.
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
