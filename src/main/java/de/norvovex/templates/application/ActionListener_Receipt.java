/*
 * Reacts to receipt document events. It presets fields when a receipt is created, fills project
 * and cost from a linked travel, and keeps net amount, gross amount and tax in step during
 * validity checking. It also re-saves the linked travel after an update and refuses to delete a
 * receipt marked as cashed up. Settings come from the shared Projectile object in the application
 * data, through its "Projectile" and "Datev" customization documents and its config document. The
 * changeTaxOnSaveReceipt field is rewritten at the start of every validity check, so it holds the
 * setting of the latest check only.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
 * An action listener for receipt documents.
 */
public class ActionListener_Receipt implements ExtendedActionListener {

  /**
   * Set by each validity check from the ChangeTaxOnSaveReceipt setting; it is on only when that
   * setting is present, non-null and true.
   */
  boolean changeTaxOnSaveReceipt = false;

  public void actionPerformed(ActionEvent e) throws Exception {
    Document document = (Document)e.getSource();

    if (e.getActionCommand().equals("AfterCreate")) {
      Application app = document.getApplication();
      Projectile projectile = (Projectile)app.getData("Projectile");
      Document employee;
      // The current user, when one is known, becomes the receipt's Employee.
      if ((employee = projectile.getUser()) != null) {
        employee.getValue("Employee");
        document.setValue("Employee", new DocumentLink(employee));
      }
      DateTime date = app.now();
      Document conf = projectile.getCustomization("Projectile");
      // The date is preset unless the Projectile customization exists and sets DoNotPresetDate to
      // true, and then only if the receipt has no Date yet.
      if (conf == null || (!conf.hasValue("DoNotPresetDate") ||
           conf.booleanValue("DoNotPresetDate") == false)) {
        if (document.getValue("Date").isNull()) {
          document.setValue("Date", new Value(date, (byte) 4));
        }
      }
      // PresetLastDayOfMonth sets Date even when a date is already present, replacing the preset
      // made above.
      if (conf != null && conf.hasValue("PresetLastDayOfMonth") &&
          conf.booleanValue("PresetLastDayOfMonth") == true) {
        // last day of the current month
        DateTime lastDate = new DateTime();
        // The date moves to day 1 before the month is added. For example, on 17 February these
        // steps give 1 February, then 1 March, then one day back, which is the last day of
        // February.
        lastDate.set(Calendar.DAY_OF_MONTH, 1);
        lastDate.add(Calendar.MONTH, 1);
        lastDate.add(Calendar.DAY_OF_MONTH, -1);
        document.setValue("Date", lastDate);
      }
      Document config = projectile.getConfig();
      if (config != null) {
        Value country = config.getValue("Country");
        config.getValue("Currency");
        if (country != null) {
          // The tax document is chosen by the configured country and the current time; without a
          // match the ValueAddedTax link is left as it was.
          Document tax = projectile.getTax(country.stringValue(), app.now());
          if (tax != null) {
            document.setValue("ValueAddedTax", new DocumentLink(tax));
          }
        }

        // The currency link from the config is copied only when the config has one.
        DocumentLink dlCurrency = config.documentLinkValue("Currency");
        if (dlCurrency != null) {
          document.setValue("Currency", dlCurrency);
        }
      }

      // A new receipt starts as not cashed up; BeforeDelete and the validity check both read this
      // flag.
      if (document.hasValue("CashUp")) {
        document.setValue("CashUp", new Value(false));
      }

      // When the Datev customization is present, the receipt date is set to the creation time and
      // the status to "Not Included", each only if the document has that field.
      Document datev = projectile.getCustomization("Datev");
      if (datev != null) {
        if (document.hasValue("ReceiptDate")) {
          document.setValue("ReceiptDate", new Value(date, (byte) 4));
        }
        if (document.hasValue("Status")) {
          document.setValue("Status", new Value("Not Included"));
        }
      }
    } else if (e.getActionCommand().equals("OnChange_Travel")) {
      Application app = document.getApplication();
      if ((document.getValue("Travel") != null) &&
          (!document.getValue("Travel").isNull())) {
        Document travel = null;
        // If the travel can't be read, travel stays null: no project is copied, and only the
        // application-wide TravelCost default can set Cost.
        try {
          travel = app.getDocument(document.getValue("Travel").documentLinkValue());
          document.setValue("Project", new Value(travel.getValue("Project")));
        } catch (DataNotFoundException ex) {
        } catch (AccessException ex) {
        }
        // The application-wide TravelCost document, when set, is the default cost; a non-null Cost
        // on the travel then replaces it.
        if ((Document)app.getData("TravelCost") != null) {
          document.getValue("Cost").setValue(new DocumentLink((Document)app.getData("TravelCost")));
        }
        if (travel != null) {
          if (travel.hasValue("Cost") && (!travel.getValue("Cost").isNull()))
            document.setValue("Cost", travel.getValue("Cost"));
        }
        // The Project field is disabled whenever a non-null travel is set, even when the travel
        // could not be read.
        document.setProperty("Project", "Enabled", new Value(false));
      }

    } else if (e.getActionCommand().equals("ValidityChecking")) {
      valid(document);
    } else if (e.getActionCommand().equals("AcceptChange")) {
      // declare document's validity OK
      acceptChange(document);
    } else if (e.getActionCommand().equals("AfterInsert")) {
    } else if (e.getActionCommand().equals("AfterUpdate")) {
      Application app = document.getApplication();
      // After each update the linked travel is loaded, with true as second argument, and saved
      // again; store and access failures go to the application's handler.
      if (document.getValue("Travel").documentLinkValue() != null) {
        try {
          Document travelDoc = app.getDocument(document.getValue("Travel").documentLinkValue(), true);
          travelDoc.save(true);
        } catch (DatastoreException ex) {
          app.handleException(ex);
        } catch (AccessException ex) {
          app.handleException(ex);
        }
      }
    } else if (e.getActionCommand().equals("BeforeDelete")) {
      Application app = document.getApplication();
      boolean bBilled = false;
      // A missing or null CashUp counts as not cashed up.
      if (document.getValue("CashUp") != null && !document.getValue("CashUp").isNull()) {
        bBilled = document.booleanValue("CashUp");
      }
      if (bBilled) {
        LocalizedString m = null;
        // The exception leaves actionPerformed with the receipt's display name as the message
        // argument.
        m = new LocalizedString("Error", "This receipt has already been invoiced and may not be deleted: '$0'", document.getDisplayName());
        throw new ApplicationException(m);
      }
    } else if (e.getActionCommand().equals("BeforeInsert")) {
      Application app = document.getApplication();
      // Same access copying as for occupations: relatives and friends come from the linked
      // project's access IDs, and a project that can't be found is ignored.
      if (document.getValue("Project").documentLinkValue() != null) {
        try {
          Document projectDoc = app.getDocument(document.getValue("Project").documentLinkValue());
          Projectile projectile = (Projectile)document.getApplication().getData("Projectile");
          AccessManager manager = app.getAccessManager();
          AccessFormat ac = manager.getRights(document, true);
          Integer[] access = projectile.getAccessIDs(projectDoc);
          ac.relatives = access[0];
          ac.friends = access[1];
          document.setAccess(ac);
        } catch (DataNotFoundException ex) {
        } catch (DatastoreException ex) {
          app.handleException(ex);
        } catch (AccessException ex) {
          app.handleException(ex);
        }
      }
    }
  }

  /**
   * The validity service verifies "manually" the validity of a document. It will inform
   * the client, that the normal change acceptance is not OK, and it may enhance the
   * validity information.
   *
   * @param document The document.
   * @return <code>true</code> Change may be accepted
   */
  protected boolean valid(Document document) {
    Application app = document.getApplication();
    Projectile projectile = (Projectile)app.getData("Projectile");

    Document customization = projectile.getCustomization("Projectile");
    changeTaxOnSaveReceipt = (customization != null) &&
        (customization.hasValue("ChangeTaxOnSaveReceipt")) &&
        (!customization.getValue("ChangeTaxOnSaveReceipt").isNull()) &&
        customization.booleanValue("ChangeTaxOnSaveReceipt");

    // The standard validator runs before the tax is copied from the cost document, so it sees the
    // receipt as the user left it.
    DocumentValidator val = new DocumentValidator();
    DocumentValidity validity = val.validate(document);

    if (changeTaxOnSaveReceipt) {
      // changeTaxOnSave may replace ValueAddedTax, and the comparison below then sees that new
      // value.
      changeTaxOnSave(app, document);
    }

    // Amount is treated as net and AmountTotal as gross; TaxAmount on the linked tax document is
    // used as a percentage in the formulas below.
    double netTotal = document.doubleValue("Amount");
    double grossTotal = document.doubleValue("AmountTotal");
    double taxAmount = 0.;
    Value vat = document.getValue("ValueAddedTax");
    // replaced by the stored tax value for documents that are not new
    Value oldVat = document.getValue("ValueAddedTax");
    try {
      // Any failure reading the tax document is reported and leaves taxAmount at 0, so net and
      // gross are then computed as equal.
      Document tax = app.getDocument(document.documentLinkValue("ValueAddedTax"));
      if (tax != null) {
        taxAmount = tax.doubleValue("TaxAmount");
      }
    } catch (Exception ex) {
      app.handleException(ex);
    }

    // The old values default to the current ones, so if reloading fails no amount counts as
    // changed.
    double oldnetTotal = netTotal;
    double oldgrossTotal = grossTotal;
    try {
      // A state other than 0 marks a stored receipt: a copy is reloaded from the store to read the
      // saved amounts and tax. A new receipt gets old totals of 0, so any non-zero amount counts
      // as changed, while oldVat stays the current tax value.
      if (document.getState() != 0) {
        Document olddocument = new DocumentImpl(document);
        olddocument.cloneFrom(document, true, false);
        olddocument.reload();
        oldnetTotal = olddocument.doubleValue("Amount");
        oldgrossTotal = olddocument.doubleValue("AmountTotal");
        oldVat = olddocument.getValue("ValueAddedTax");
      } else {
        oldnetTotal = 0.;
        oldgrossTotal = 0.;
      }
    } catch (DatastoreException ex) {
      ExceptionHandler.handle(ex);
    }

    boolean bNetChanged = netTotal != oldnetTotal;
    boolean bGrossChanged = grossTotal != oldgrossTotal;
    boolean bTaxChanged = !(oldVat.compareTo((byte) 0, vat));

    // Net wins when both changed. With a positive net, gross is recomputed: net 100 at 19 gives
    // 100 * 119 / 100 = 119. Otherwise a gross or tax change recomputes net: gross 119 at 19 gives
    // 119 * 100 / 119 = 100. A tax change with a net of 0 or less also takes this second path.
    if ((bNetChanged || bTaxChanged) && netTotal > 0.) {
      Value gross = new Value(
          (netTotal * (100. + taxAmount) / 100.));
      gross.round (6);
      document.setValue("AmountTotal", gross);
    } else if (bGrossChanged || bTaxChanged) {
      Value net = null;
      net = new Value((grossTotal * 100. / (100. + taxAmount)));
      net.round(6);
      document.setValue("Amount", net);
    }

    // flag bBilled
    boolean bBilled = false;
    if (document.getValue("CashUp") != null && !document.getValue("CashUp").isNull()) {
      bBilled = document.booleanValue("CashUp");
    }

    // The invoiced check uses the changes measured before the recomputation above, so a change of
    // tax alone on a cashed-up receipt raises no error here.
    if (bBilled) {
      if (bNetChanged || bGrossChanged) {
        String errmsg = app.getCaption("Error", "This receipt has already been invoiced and may not be altered");
        if (validity==null) {
          validity = new DocumentValidity(app, (byte) 2, null);
        }
        validity.invalidateField("Amount", (byte) 2, errmsg);
      }
    }

    acceptChange(document);

    // The merged validity is stored on the document, and false is returned whenever any problem
    // was recorded.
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

  /**
   * Copies the tax of the receipt's linked cost document into the receipt and refreshes the
   * current view. Access control is switched off on the link before loading. Access errors are
   * ignored and store errors are only logged; in both cases the receipt keeps its tax.
   */
  protected void changeTaxOnSave(Application app, Document receiptDoc) {
    View view = app.getCurrentView();

    if ((receiptDoc.hasValue("Cost")) && (!receiptDoc.getValue("Cost").isNull())) {
      DocumentLink costDoc = receiptDoc.documentLinkValue("Cost");
      Document doc = null;
      try {
        costDoc.setAccessControl(false);
        doc = app.getDocument(costDoc);
      } catch (AccessException ex) {
      } catch (DatastoreException ex) {
        app.log(ex);
      }

      if (doc != null) {
        // A null tax on the cost document leaves the receipt's tax unchanged; the view is
        // redisplayed whenever the cost document was loaded.
        if (!doc.getValue("ValueAddedTax").isNull()) {
          Value v = doc.getValue("ValueAddedTax");
          receiptDoc.setValue("ValueAddedTax", v);
        }
        if (view != null) {
          view.redisplay();
        }
      }
    }
  }

}
