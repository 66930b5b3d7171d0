/*
 * Shows a dialog that divides a period cost's Amount among position documents by percentage and
 * saves the result. The constructor reads the overall amount and a default tax record. install
 * then loads the linked positions, and installPositions draws them as a grid: one row per existing
 * position, blank rows up to ten in total, and a PercentSum field. The Save action runs
 * savePositions, which writes each existing row back with its amount recomputed from its percent,
 * creates documents for filled blank rows, and warns when the total is not 100%. All methods share
 * the positions list and the view's document fields, which are named "Field_i" so that field index
 * i matches list index i.
 */
package de.norvovex.util;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Vector;

/**
 * Dialog to split a period cost amount into several amounts
 */
public class SplitPeriodCostView extends BasicView {
  /**
   * Taken from the application data under "Projectile"; supplies the configuration and the tax
   * lookup.
   */
  protected Projectile projectile;

  protected Document periodCost;
  /**
   * Base for every amount calculation: the period cost's Amount, or 0.0 when that value is null.
   */
  protected double overallAmount;

  /**
   * Tax record for the configured country, looked up as of construction time; stays null without a
   * configuration and then gives blank rows no VAT default.
   */
  protected Document standardTax;

  /**
   * Position documents in grid order; savePositions reads field suffix _i against list index i, so
   * the order must not change between display and save.
   */
  protected CollectionDocument positions;

  /**
   * Set when a save creates new positions, telling the Save listener to rebuild the grid.
   */
  protected boolean dialogDataChanged;

  /**
   * Grid row of the first data line; the Save button sits on row 1 and the column headers on row
   * 3.
   */
  public static final int START_ROW = 4;

  // ------------------------------------------------------------------------

  /**
   * Constructor
   * @param application application
   * @param periodCost period cost
   */
  public SplitPeriodCostView(Application application, Document periodCost) {
    super(application);
    this.periodCost = periodCost;

    overallAmount = 0.0;
    // Amount is checked for null before doubleValue is called, so a period cost without an amount
    // yields 0.0.
    if (periodCost != null && !periodCost.getValue("Amount").isNull()) {
      overallAmount = periodCost.doubleValue("Amount");
    }

    // Start with empty lines
    positions = new CollectionDocumentImpl(application, "");

    projectile = (Projectile)application.getData("Projectile");
    {
      // Find the standard VAT record
      Document config = projectile.getConfig();
      if (config != null) {
        Value country = config.getValue("Country");
        // The tax is looked up for the current date and time, so the default VAT can differ
        // between sessions.
        standardTax = projectile.getTax(country.stringValue(), new DateTime());
      }
    }

    // install resets this flag to false once the positions are loaded.
    dialogDataChanged = true;

    // Called before install, which clears and fills the inherited document.
    getDocument(true);

    install();
  }

  /**
   * Install all view components.
   */
  protected void install() {
    // Clears both field values and components; installPositions clears them again before building
    // the grid.
    document.clear();
    clear();
    setProperty("Caption", new Value(application.getCaption("Application", "Distribution of Period Costs")));

    {
      // Copy all positions to list
      positions = new CollectionDocumentImpl(application, "");

      // Each collection entry holds a link; the linked document is fetched and appended in
      // collection order.
      Collection positionsColl = periodCost.collectionValue("PeriodCostPositions");

      for (int i = 0; i < positionsColl.size(); i++) {
        Value lineKey = new Value(positionsColl.get(i).documentLinkValue());

        DocumentLink link = lineKey.documentLinkValue();

        Document positionDoc = null;

        try {
          positionDoc = application.getDocument(link);
        }
        catch (DatastoreException ex) {
          // A failed fetch is reported and the entry skipped, so later positions move up one
          // index.
          application.handleException(ex);
        }
        catch (AccessException ex) {
          application.handleException(ex);
        }

        if (positionDoc != null) {
          positions.addDocument(positionDoc);
        }
      }
    }

    // No new positions exist right after loading.
    dialogDataChanged = false;

    // Transform positions into view components
    installPositions();

    redisplay();
  }

  /**
   * Display existing positions in a grid
   */
  private void installPositions() {
    document.clear();
    clear();

    String tab = null;

    setProperty("Caption", new Value(application.getCaption("Application", "Distribution of Period Costs")));

    ViewComponent component = null;
    // Advances by one for each drawn row, so blank rows and PercentSum follow directly after the
    // existing ones.
    int row = START_ROW;
    
    component = createViewComponent((byte)2, "Save", 0, 1, 1, 1);
    component.setCaption(application.getCaption("TrackAssessableTimeView", "Save"));
    // The command "Save" is the one the action listener below checks for.
    component.setOnAction("actionEvent:Save");

    // Header captions on row 3 use the same column numbers 0 to 9 as the data rows.
    component = createViewComponent((byte)1, "Position", 0, 3, 1, 1, tab);
    component.setCaption(application.getCaption("Document", "Position"));

    component = createViewComponent((byte)1, "PosSpace", 1, 3, 1, 1, tab);
    component.setCaption("");

    component = createViewComponent((byte)1, "CostCenter", 2, 3, 1, 1, tab);
    component.setCaption(application.getCaption("Document", "CostCenter"));

    component = createViewComponent((byte)1, "CostSpace", 3, 3, 1, 1, tab);
    component.setCaption(" ");

    component = createViewComponent((byte)1, "PercentPart", 4, 3, 1, 1, tab);
    component.setCaption(application.getCaption("Document", "PercentPart") +  " %");

    component = createViewComponent((byte)1, "PercentSpace", 5, 3, 1, 1, tab);
    component.setCaption(" ");

    component = createViewComponent((byte)1, "AmountPart", 6, 3, 1, 1, tab);
    component.setCaption(application.getCaption("Document", "AmountPart"));

    component = createViewComponent((byte)1, "AmountSpace", 7, 3, 1, 1, tab);
    component.setCaption(" ");

    component = createViewComponent((byte)1, "VAT", 8, 3, 1, 1, tab);
    component.setCaption(application.getCaption("Document", "ValueAddedTax"));

    component = createViewComponent((byte)1, "Cost", 9, 3, 1, 1, tab);
    component.setCaption(application.getCaption("Document", "Cost"));


    // Process existing positions
    double percentSum = 0.0;
    // A null entry is skipped without advancing row, but its index i is still consumed, so field
    // names follow list indexes, not grid rows.
    for (int i = 0; i < positions.getDocumentCount(); i++) {
      Document positionDoc = positions.getDocument(i);

      if (positionDoc != null) {
        // An existing position's number is shown as a fixed caption; blank rows get an editable
        // field instead.
        component = createViewComponent((byte)1, "Position_" + i, 0, row, 1, 1, tab);
        component.setCaption(positionDoc.stringValue("Position"));

        component.setTextColumns(5);

        // Space
        component = createViewComponent((byte)1, "PosSpace_" + i, 1, row, 1, 1, tab);
        component.setCaption("");

        component = createViewComponent((byte)3, "CostCenter_" + i, 2, row, 1, 1, tab);
        try {
          String costCenter = positionDoc.stringValue("CostCenter");
          Value asValue = new Value(costCenter);
          document.addValue("CostCenter_" + i, asValue, false);
          // Ties the cost center field to the "CostCenter" collection for selection.
          document.setProperty("CostCenter_" + i, "Collection", new Value("CostCenter"));
        }
        catch (DuplicateValueException ex) {
        }

        component.setTextColumns(15);

        // Space
        component = createViewComponent((byte)1, "CostCenterSpace_" + i, 3, row, 1, 1, tab);
        component.setCaption(" ");

        // Input field: percent
        component = createViewComponent((byte)3, "PercentPart_" + i, 4, row, 1, 1, tab);
        try {
          double partPercent = positionDoc.doubleValue("PercentPart");
          Value asValue = new Value(partPercent);
          // Only stored percents of existing positions are summed; for rows of 60 and 40,
          // PercentSum starts at 100.
          percentSum +=  asValue.doubleValue();
          document.addValue("PercentPart_" + i, asValue, false);
          document.setProperty("PercentPart_" + i, "Precision", new Value("2"));
        }
        catch (DuplicateValueException ex) {
        }

        component.setTextColumns(5);

        // Space
        component = createViewComponent((byte)1, "PercentSpace_" + i, 5, row, 1, 1, tab);
        component.setCaption(" ");

        // Input field: Calculated Amount
        component = createViewComponent((byte)3, "AmountPart_" + i, 6, row, 1, 1, tab);
        try {
          double partAmount = positionDoc.doubleValue("AmountPart");
          Value asValue = new Value(partAmount);
          document.addValue("AmountPart_" + i, asValue, false);
          // Disabled because savePositions computes the amount from the percent; for example, an
          // overall amount of 250.00 at 40% gives 100.00.
          document.setProperty("AmountPart_" + i, "Enabled", new Value("0"));

          document.setProperty("AmountPart_" + i, "Precision", new Value("2"));
        }
        catch (DuplicateValueException ex) {
        }

        component.setTextColumns(10);

        // Space
        component = createViewComponent((byte)1, "AmountSpace_" + i, 7, row, 1, 1, tab);
        component.setCaption(" ");

        // Input field: VAT tax
        component = createViewComponent((byte)3, "VAT_" + i, 8, row, 1, 1, tab);
        try {
          Value asValue = positionDoc.getValue("ValueAddedTax");
          document.addValue("VAT_" + i, asValue, false);
          // Typed as a document link, with choices drawn from the "Taxes" query.
          document.setProperty("VAT_" + i, "Type", new Value("DOCUMENT_LINK"));
          document.setProperty("VAT_" + i, "Query", new Value("Taxes"));
        }
        catch (DuplicateValueException ex) {
        }

        component.setTextColumns(10);

        // Input field: Cost
        component = createViewComponent((byte)3, "Cost_" + i, 9, row, 1, 1, tab);
        try {
          Value asValue = positionDoc.getValue("Cost");
          document.addValue("Cost_" + i, asValue, false);
          // Typed as a document link into the "VariousCosts" collection.
          document.setProperty("Cost_" + i, "Type", new Value("DOCUMENT_LINK"));
          document.setProperty("Cost_" + i, "Collection", new Value("VariousCosts"));
        }
        catch (DuplicateValueException ex) {
        }

        component.setTextColumns(10);

        row += 1;
      }
    }

    // Leave some room for unknown number of additional positions
    for (int i = positions.getDocumentCount(); i < 10; i++) {
      component = createViewComponent((byte)3, "Position_" + i, 0, row, 1, 1, tab);
      try {
        document.addValue("Position_" + i, new Value((i + 1) + ""), false);
      }
      catch (DuplicateValueException ex) {
      }

      component.setTextColumns(5);

      // Space
      component = createViewComponent((byte)1, "PosSpace_" + i, 1, row, 1, 1, tab);
      component.setCaption("");

      // Input field: CostCenter reference
      component = createViewComponent((byte)3, "CostCenter_" + i, 2, row, 1, 1, tab);
      try {
        document.addValue("CostCenter_" + i, new Value(""), false);
        document.setProperty("CostCenter_" + i, "Collection", new Value("CostCenter"));
      }
      catch (DuplicateValueException ex) {
      }

      component.setTextColumns(15);

      // Space
      component = createViewComponent((byte)1, "CostCenterSpace_" + i, 3, row, 1, 1, tab);
      component.setCaption("  ");

      // Input field: percent
      component = createViewComponent((byte)3, "PercentPart_" + i, 4, row, 1, 1, tab);
      try {
        document.addValue("PercentPart_" + i, new Value(0.0), false);
        document.setProperty("PercentPart_" + i, "Precision", new Value("2"));
      }
      catch (DuplicateValueException ex) {
      }

      component.setTextColumns(5);

      // Space
      component = createViewComponent((byte)1, "PercentSpace_" + i, 5, row, 1, 1, tab);
      component.setCaption("  ");

      // Input field: Calculated Amount
      component = createViewComponent((byte)3, "AmountPart_" + i, 6, row, 1, 1, tab);
      try {
        document.addValue("AmountPart_" + i, new Value(0.0), false);
        document.setProperty("AmountPart_" + i, "Enabled", new Value("0"));

        document.setProperty("AmountPart_" + i, "Precision", new Value("2"));
      }
      catch (DuplicateValueException ex) {
      }

      component.setTextColumns(10);

      // Space
      component = createViewComponent((byte)1, "AmountSpace_" + i, 7, row, 1, 1, tab);
      component.setCaption("  ");

      // Input field: VAT
      component = createViewComponent((byte)3, "VAT_" + i, 8, row, 1, 1, tab);
      try {
        Value vTax = new Value((byte)8);
        if (standardTax != null) {
          // A blank row's VAT defaults to a link to standardTax when one was found; otherwise the
          // value built from the byte constructor is kept.
          vTax = new Value(new DocumentLink(standardTax));
        }
        document.addValue("VAT_" + i, new Value(vTax), false);
        document.setProperty("VAT_" + i, "Type", new Value("DOCUMENT_LINK"));
        document.setProperty("VAT_" + i, "Query", new Value("Taxes"));
      }
      catch (DuplicateValueException ex) {
      }

      component.setTextColumns(10);

      // Input field: Cost
      component = createViewComponent((byte)3, "Cost_" + i, 9, row, 1, 1, tab);
      try {
        // Cost gets no default, so the user must choose one before the row can be saved.
        Value vCost = new Value((byte)8);
        document.addValue("Cost_" + i, new Value(vCost), false);
        document.setProperty("Cost_" + i, "Type", new Value("DOCUMENT_LINK"));
        document.setProperty("Cost_" + i, "Collection", new Value("VariousCosts"));
      }
      catch (DuplicateValueException ex) {
      }

      component.setTextColumns(10);

      row += 1;
    }

    // Placed under the percent column, one row below the last grid row, and disabled so it only
    // displays the total.
    component = createViewComponent((byte)3, "PercentSum", 4, row, 1, 1, tab);
    try {
      document.addValue("PercentSum", new Value(percentSum), false);
      document.setProperty("PercentSum", "Enabled", new Value("0"));
    }
    catch (DuplicateValueException ex) {
    }

    component.setTextColumns(5);

    // The listener is set again on every rebuild.
    setActionListener(new ExtendedActionListener() {
      public void actionPerformed(ActionEvent e) throws Exception {
        if (e.getActionCommand().equals("Save")) {
          savePositions();

          if (dialogDataChanged) {
            // The rebuild turns newly saved positions into fixed rows and reduces the blank rows
            // to match.
            installPositions();

            dialogDataChanged = false;
          }
        }
      }
    });

    redisplay();
  }

  /**
   * Save positions
   * @exception DatastoreException If something goes wrong in accessing the data.
   * @exception ApplicationException If some other error occurs.
   */
  private void savePositions() throws DatastoreException, ApplicationException {
    // Sums the percents of all existing rows plus those of new rows that were actually saved.
    double overallPercent = 0.0;

    // Save existing positions
    for (int i = 0; i < positions.getDocumentCount(); i++) {
      Document position = positions.getDocument(i);
      boolean changes = false;

      // Amount part
      double positionAmount = 0.0;
      positionAmount = document.doubleValue("AmountPart_" + i);

      // Percentage part
      double positionPercent = 0.0;

      positionPercent = document.doubleValue("PercentPart_" + i);

      // The amount always follows the entered percent; for example, 250.00 at 12.5% gives 31.25.
      positionAmount = overallAmount * positionPercent / (double)100;

      // Cost centers are compared by their string form, and the document value is copied only when
      // they differ.
      if (!document.stringValue("CostCenter_" + i).equals(position.stringValue("CostCenter"))) {
        position.setValue("CostCenter", document.getValue("CostCenter_" + i));
        changes = true;
      }

      // The stored percentage is replaced only by a non-negative entry. The amount below is recomputed
      // from whatever percent was entered, including zero.
      if (positionPercent >= 0) {
        Value percentValue = document.getValue("PercentPart_" + i);
        percentValue.doubleValue();
        position.setValue("PercentPart", percentValue);
      }

      // Always set correct amount part
      document.setValue("AmountPart_" + i, new Value(positionAmount));
      position.setValue("AmountPart", new Value(positionAmount));

      // VAT and cost references may well have changed
      position.setValue("ValueAddedTax", document.getValue("VAT_" + i));
      position.setValue("Cost", document.getValue("Cost_" + i));

      // Hard set changes to true
      changes = true;

      overallPercent += positionPercent;

      if (changes) {
        // save(true) runs for every existing position on each Save.
        position.save(true);
      }
    }

    // Check if there are new positions
    Vector newPositions = new Vector();
    // Blank rows start right after the existing positions, matching the indexes used by
    // installPositions; a fresh document is created for each row but stored only if the row is
    // complete.
    for (int i = positions.getDocumentCount(); i < 10; i++) {
      Document position = application.createDocument("PeriodCostPosition");

      Value costCenter = document.getValue("CostCenter_" + i);
      Value cost = document.getValue("Cost_" + i);

      Value percent = null;
      double amount = 0.0;
      // A row counts only if its percent is non-null and strictly positive, so the zero default
      // leaves untouched rows unsaved.
      if (!document.getValue("PercentPart_" + i).isNull() && document.doubleValue("PercentPart_" + i) > 0) {
        percent = document.getValue("PercentPart_" + i);
        amount = overallAmount * (double)document.doubleValue("PercentPart_" + i) / (double)100;
      }

      Value vat = document.getValue("VAT_" + i);

      // All five inputs must be set; since amount must be nonzero, an overall amount of 0.0
      // prevents any new row from being saved.
      if (!costCenter.isNull() && percent != null && amount != 0 && !vat.isNull() && !cost.isNull()) {
        // Update data of new position
        position.setValue("PeriodCost", new Value(new DocumentLink(periodCost)));
        position.setValue("Description", periodCost.getValue("Description"));

        position.setValue("CostCenter", costCenter);
        position.setValue("AmountPart", amount);
        position.setValue("PercentPart", percent);

        position.setValue("ValueAddedTax", vat);
        position.setValue("Cost", cost);

        position.save(true);

        // Added new position
        newPositions.addElement(position);

        // Set flag to update whole dialog
        dialogDataChanged = true;

        // Only a saved row's percentage counts toward the total
        overallPercent += percent.doubleValue();
      }
    }

    // Now add all new positions to the position list
    for (int i = 0; i < newPositions.size(); i++) {
      Document position = (Document)newPositions.elementAt(i);

      positions.addDocument(position);
    }

    // Update overall percentage
    document.setValue("PercentSum", new Value(overallPercent));
    // The total is compared in hundredths of a percent: 33.33 + 33.33 + 33.34 gives 10000 and
    // passes, while 99.99 gives 9999 and triggers the message. The check runs after all saves, so
    // it warns but does not undo them.
    if (Math.round(overallPercent * 100) != 10000) {
      showDialog(new ViewDialog((byte)1, application.getCaption("Error", "The overall percentage of the positions does not add up to 100%"), null));
    }
  }
}
