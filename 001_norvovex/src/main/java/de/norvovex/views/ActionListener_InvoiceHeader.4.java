package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.DateTime;
import de.norvovex.project.Cost;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles invoice header views: it fills the offer and order choice lists, finds the earliest
 * project invoice and the contract number, builds final accounts from offers, and detects manually
 * changed job amounts.
 */
public class ActionListener_InvoiceHeader implements ExtendedActionListener {

  private Projectile projectile;
  private Application application;

  /**
   * Tolerance used by jobPositionAltered. Example: 3 h at 80.00 expects 240.00; 240.01 is accepted
   * and 240.05 counts as altered.
   */
  public double checkDiff = 0.02;


  /**
   * Points the Offer field at a per-project collection of included offers. It resets Offer
   * whenever there is no project or the current offer is not in that collection.
   */
  private static void loadOffers(View view) {
    Application application = view.getApplication();
    Document document = view.getDocument();

    Document project = null;

    try {
      DocumentLink projectLink = document.getValue("Project").documentLinkValue();
      if (projectLink != null) {
        // Access control is disabled for this lookup, which is why the AccessException branch is
        // left empty.
        projectLink.setAccessControl(false);
        project = application.getDocument(projectLink);
      }
    } catch (DatastoreException ex) {
      ExceptionHandler.handle(ex);
    }
    catch ( AccessException ex ) {
      // simply not possible
    }
    // The project is also null when loading failed, because the DatastoreException is only handled
    // and not rethrown.
    if (project == null) {
      document.setProperty("Offer", "Collection", new Value("EmptyOffers"));
      document.setValue("Offer", new Value((byte) 8));
    } else {
      // Each project gets its own collection name in the collection manager, built from the
      // project's string form.
      String collectionName = "Offers_Of_" + project;
      document.setProperty("Offer", "Collection", new Value(collectionName));

      Projectile projectile = (Projectile) application.getData("Projectile");
      Project projectUtil = projectile.createProject(project);
      // Offers are gathered from the top project, so offers on a parent project are selectable
      // from its sub-projects.
      Document topProject = projectUtil.getTopProject();
      Project topProjectUtil = projectile.createProject(topProject);

      Vector queryExpressions = new Vector();
      QueryExpression queryExpression1 =
          new QueryExpression("OfferStatus", (byte) 0, new Value("Offer Included"));
      queryExpressions.addElement(queryExpression1);
      Vector queryProjectExpressions = new Vector();
      CollectionDocument offerCollection =
          topProjectUtil.getActualOfType(true, true, "OfferHeader", queryProjectExpressions, queryExpressions);
      Collection collection = offerCollection.getCollection();
      application.getCollectionManager().setCollection(collectionName, collection);
      if (!collection.contains(document.getValue("Offer"))) {
        document.setValue("Offer", new Value((byte) 8));
      }
    }
  }

  /**
   * Like loadOffers, but uses the project's own Orders. If the project has no Orders value, no
   * collection is registered and Order is left unchanged.
   */
  private static void loadOrders(View view) {
    Application application = view.getApplication();
    Document document = view.getDocument();

    Document project = null;

    try {
      DocumentLink projectLink = document.getValue("Project").documentLinkValue();
      if (projectLink != null) {
        projectLink.setAccessControl(false);
        project = application.getDocument(projectLink);
      }
    } catch (DatastoreException ex) {
      ExceptionHandler.handle(ex);
    }
    catch ( AccessException ex ) {
      // simply not possible
    }
    if (project == null) {
      document.setProperty("Order", "Collection", new Value("EmptyOrders"));
      document.setValue("Order", new Value((byte) 8));
    } else {
      String collectionName = "Orders_Of_" + project;
      document.setProperty("Order", "Collection", new Value(collectionName));
      if (project.hasValue("Orders")) {
        Collection collection = project.collectionValue("Orders");
        application.getCollectionManager().setCollection(collectionName, collection);
        if (!collection.contains(document.getValue("Order"))) {
          document.setValue("Order", new Value((byte) 8));
        }
      }
    }
  }

  /**
   * Returns the Invoice number of the project invoice with the earliest InvoiceDate before the
   * initial value of earliestDate. If none is earlier, it returns the given invoice's own number.
   */
  protected String thereArePreceedingInvoices(Application application, Document invoice, Document project) {
    String earliestInvoice = invoice.stringValue("Invoice");
    DateTime earliestDate = new DateTime();

    Sorting sorting = new Sorting(application);
    sorting.sort("InvoiceDate", true);

    Query q = new Query();
    q.setDocumentType("InvoiceHeader");
    q.addQueryExpression(
        new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(project)))
    );
    q.setSorting(sorting);

    CollectionDocument result = application.performQuery(q);
    for (int i = 0; i < result.getDocumentCount(); i++) {
      Document currentInvoice = result.getDocument(i);
      DateTime loopDate = null;
      // Invoices without a date are skipped. Because the comparison is strict, the first invoice
      // found wins on equal dates, so the result does not depend on the sort order.
      if (currentInvoice.hasValue("InvoiceDate") && !currentInvoice.getValue("InvoiceDate").isNull()) {
        loopDate = new DateTime(currentInvoice.dateValue("InvoiceDate"));
        if (earliestDate.compare(loopDate) > 0) {
          earliestDate = new DateTime(loopDate);
          earliestInvoice = currentInvoice.stringValue("Invoice");
        }
      }
    }

    return earliestInvoice;
  }

  /**
   * Only the first invoice line is examined. A ContractPosition source yields the first key of its
   * Contract link, and a Contract source yields its Contract value. Otherwise the result is an
   * empty string.
   */
  public String getContractNumber(Document invoiceHeader, Application application) {
    String contractNumber = "";

    Collection invoiceLines = invoiceHeader.collectionValue("InvoiceLines");
    if (invoiceLines.size() > 0) {
      Value lineValue = invoiceLines.get(0);
      DocumentLink link = lineValue.documentLinkValue();
      link.setAccessControl(false);
      Document invoiceLineDoc = null;
      try {
        invoiceLineDoc = application.getDocument(link);
      } catch (DatastoreException ex) {
        application.handleException(ex);
      }
      catch ( AccessException ex ) {
        application.handleException(ex);
      }
      if (invoiceLineDoc != null && invoiceLineDoc.hasValue("Source") &&
          !invoiceLineDoc.getValue("Source").isNull()) {
        DocumentLink sourceLink = invoiceLineDoc.documentLinkValue("Source");
        if (sourceLink != null) {
          sourceLink.setAccessControl(false);
        }
        Document sourceDoc = null;
        try {
          sourceDoc = application.getDocument(sourceLink);
        } catch (DatastoreException ex) {
          application.handleException(ex);
        }
        catch ( AccessException ex ) {
          application.handleException(ex);
        }
        if (sourceDoc != null) {
          if (sourceDoc.getType().equals("ContractPosition")) {
            if (sourceDoc.hasValue("Contract") && !sourceDoc.getValue("Contract").isNull()) {
              DocumentLink contractLink = sourceDoc.documentLinkValue("Contract");
              contractLink.setAccessControl(false);
              contractNumber = contractLink.getKey(0);
            }
          } else if (sourceDoc.getType().equals("Contract")) {
            if (sourceDoc.hasValue("Contract") && !sourceDoc.getValue("Contract").isNull()) {
              contractNumber = sourceDoc.stringValue("Contract");
            }
          }
        }
      }
    }

    return contractNumber;
  }

  /**
   * Maps i to an upper-case letter through i % 26 + 65. Example: 0 gives A, 25 gives Z, 27 gives
   * B. For negative i, Java's % keeps the sign, so characters below A result.
   */
  protected String letterForNumber(int i) {
    String letter = "";

    int j = i % 26 + 65;

    char c[] = new char[1];
    c[0] = (char)j;
    letter = new String(c);

    return letter;
  }

  /**
   * Builds a final account from the linked offer. It adds one line per job offer line for the
   * unbilled hours, and one line per cost for the unbilled amount. An empty return value means
   * success.
   */
  protected String createFinalAccountOnOffer(Document document, ComputationCache recalculateCache) {
    String message = "";



    Document offer = null;
    if (!document.getValue("Offer").isNull()) {
      try {
        DocumentLink link = document.documentLinkValue("Offer");
        link.setAccessControl(false);
        offer = application.getDocument(link);
      } catch (DatastoreException ex) {
        application.handleException(ex);
      }
      catch ( AccessException ex ) {
        application.handleException(ex);
      }
    }

    Collection invoiceLines = document.collectionValue("InvoiceLines");

    // Lines are only generated for an invoice that has none yet. Otherwise the method returns an
    // empty message and changes nothing.
    if (invoiceLines.size() == 0) {

      Collection allBilledInvoiceLines = new Collection(application);
      Hashtable billedHoursForJob = new Hashtable();
      Hashtable billedAmountsForCost = new Hashtable();
      Hashtable offerAmountsForCost = new Hashtable();

      Query query = new Query();
      query.setDocumentType("InvoiceHeader");
      query.setAccessControl(false);
      query.addQueryExpression(
          new QueryExpression("Project", (byte) 0, document.getValue("Project")));
      query.addQueryExpression(
          new QueryExpression("InvoiceStatus", (byte) 0, new Value("Billed")));


      CollectionDocument result = application.performQuery(query);
      for (int invoiceIndex = 0; invoiceIndex < result.getDocumentCount(); invoiceIndex++) {
        Document currentInvoice = result.getDocument(invoiceIndex);

	// Checked before any line is created, so a billed invoice whose billing period is not
	// expense-based aborts with a message and nothing is written.
	if (!currentInvoice.stringValue("BillingPeriod").equals("Expense")) {
	  message = "Final Account based on offer can only be created if previous invoices were based on expenses";
	  return message; 
	}

        Collection lines = currentInvoice.collectionValue("InvoiceLines");

        allBilledInvoiceLines.add(lines, false);
      }

      for (int lineIndex = 0; lineIndex < allBilledInvoiceLines.size(); lineIndex++) {
        DocumentLink link = allBilledInvoiceLines.get(lineIndex).documentLinkValue();
        Document lineDoc = null;
        try {
          lineDoc = application.getDocument(link);
        } catch (DatastoreException ex) {
          application.handleException(ex);
        }
        catch ( AccessException ex ) {
          application.handleException(ex);
        }

        DocumentLink sourceLink = lineDoc.documentLinkValue("Source");

        // Job-sourced lines are totalled by hours per job. All other lines are totalled by
        // AmountExternal per Cost link. Both tables are keyed on DocumentLink equality.
        if (!lineDoc.getValue("Source").isNull() && sourceLink.getType().equals("Job")) {
          sourceLink.setAccessControl(false);
          if (!billedHoursForJob.containsKey(sourceLink)) {
            billedHoursForJob.put(sourceLink, lineDoc.getValue("Hours"));
          } else {
            Value v = (Value)billedHoursForJob.get(sourceLink);
            double sum = v.doubleValue();
            sum += lineDoc.doubleValue("Hours");
            billedHoursForJob.put(sourceLink, new Value(sum));
          }
        }
        else {
          if (!lineDoc.getValue("Cost").isNull()) {
            DocumentLink costLink = lineDoc.documentLinkValue("Cost");
            costLink.setAccessControl(false);

            if (costLink != null) {
              if (!billedAmountsForCost.containsKey(costLink)) {
                billedAmountsForCost.put(costLink, lineDoc.getValue("AmountExternal"));
              } else {
                Value v = (Value) billedAmountsForCost.get(costLink);
                double sum = v.doubleValue();
                sum += lineDoc.doubleValue("AmountExternal");
                billedAmountsForCost.put(costLink, new Value(sum));
              }
            }

          }
        }
      }

      Collection offerLines = offer.collectionValue("OfferLines");


      for (int i = 0; i < offerLines.size(); i++) {

        Document newInvoiceLine = application.createDocument("InvoiceLine");

        Value oldLineKey = new Value(offerLines.get(i).documentLinkValue());
        DocumentLink link = oldLineKey.documentLinkValue();
        Document oldLineDoc = null;
        try {
          oldLineDoc = application.getDocument(link);
        } catch (DatastoreException ex) {
          application.handleException(ex);
        }
        catch ( AccessException ex ) {
          application.handleException(ex);
        }
        if (oldLineDoc != null) {

          DocumentLink sourceLink = null;
          Document sourceDoc = null;
          if (!oldLineDoc.getValue("Source").isNull()) {
            sourceLink = oldLineDoc.documentLinkValue("Source");
          }

          // Only job-sourced offer lines are copied as invoice lines. Other offer lines only feed
          // the per-cost totals, which later become one remainder line per cost.
          if (sourceLink != null && sourceLink.getType().equals("Job")) {

            newInvoiceLine.setValue("Invoice", new Value(new DocumentLink(document)));
            newInvoiceLine.setValue("Description", new Value(oldLineDoc.getValue("Description")));
            newInvoiceLine.setValue("Cost", new Value(oldLineDoc.getValue("Cost")));
            newInvoiceLine.setValue("Note", new Value(oldLineDoc.getValue("Note")));

	    // berechne Rest-Stunden
            double offerHours = oldLineDoc.doubleValue("Hours");

            double invoicedHours = 0.0;
            Document job = null;
            sourceLink.setAccessControl(false);
            if (billedHoursForJob.containsKey(sourceLink)) {
              invoicedHours = ((Value) billedHoursForJob.get(sourceLink)).doubleValue();
            }
            try {
              job = application.getDocument(sourceLink);
            } catch (DatastoreException ex) {
              application.handleException(ex);
            }
            catch ( AccessException ex ) {
              application.handleException(ex);
            }

            // Remaining hours are offer hours minus hours already billed on this job, never below
            // zero. Example: 10 offered and 6 billed give 4; 10 offered and 12 billed give 0.
            double diff = offerHours - invoicedHours;
	    if (diff < 0.0)
	      diff = 0.0;

            newInvoiceLine.setValue("Hours", new Value(diff));

            // If the job cannot be loaded, the line is still saved with its hours but without
            // computed amounts.
            if (job != null) {
              Job jobUtil = new Job(job);

              Projectile projectile = (Projectile) application.getData("Projectile");
              projectile.getCustomization("Projectile");

              try {

                DateTime date = document.dateValue("InvoiceDate");
                Value hourlyPriceInternal = jobUtil.getPricingInformationInternal(recalculateCache).getHourlyPriceInternalPartial(date, recalculateCache);
                double hourlyPriceExternal = jobUtil.getHourlyPriceExternal(recalculateCache);

                // Both amounts scale the remaining hours. The internal price is taken for the
                // invoice date. Example: 4 h at 80.00 external gives 320.00.
                double internalCost = diff * hourlyPriceInternal.doubleValue();
                double externalCost = diff * hourlyPriceExternal;

                newInvoiceLine.getValue("AmountInternal").setValue(internalCost);
                newInvoiceLine.getValue("AmountExternal").setValue(externalCost);



              } catch (DatastoreException ex) {
                application.handleException(ex);
              }

            }

            if (! oldLineDoc.getValue("Source").isNull())
              newInvoiceLine.setValue("Source", new Value(oldLineDoc.getValue("Source")));

            // A DataNotFoundException on save is ignored and the next line is still processed.
            try {
              newInvoiceLine.save(true);
            } catch (DataNotFoundException ex) {
            } catch (DatastoreException ex) {
              application.handleException(ex);
            }
            catch ( ApplicationException ex ) {
               application.handleException(ex);
             }

          }
          else {
            if (!oldLineDoc.getValue("Cost").isNull()) {
              DocumentLink costLink = oldLineDoc.documentLinkValue("Cost");
              costLink.setAccessControl(false);
              if (costLink != null) {
                if (!offerAmountsForCost.containsKey(costLink)) {
                  offerAmountsForCost.put(costLink, oldLineDoc.getValue("AmountExternal"));
                } else {
                  Value v = (Value) offerAmountsForCost.get(costLink);
                  double sum = v.doubleValue();
                  sum += oldLineDoc.doubleValue("AmountExternal");
                  offerAmountsForCost.put(costLink, new Value(sum));
                }
              }

            }
          }
        }
      }

      // Each offered cost absorbs the offered amounts of its subcosts, and those subcost entries
      // are removed. This way only the parent gets a remainder line. Example: parent 100.00 and
      // subcost 50.00 become parent 150.00.
      Enumeration costKeys = offerAmountsForCost.keys();
      while (costKeys.hasMoreElements()) {
        DocumentLink costLink = (DocumentLink) costKeys.nextElement();
        double costAmount = 0.0;
        if (offerAmountsForCost.containsKey(costLink)) {
          costAmount = ((Value) offerAmountsForCost.get(costLink)).doubleValue();
        }
        costLink.setAccessControl(false);
        Document cost = null;
        try {
          cost = application.getDocument(costLink);
        } catch (DataNotFoundException ex) {
        }
        catch (AccessException ex) {
        }
        if (cost != null) {
          Cost costUtil = new Cost(cost);
          Collection subCosts = costUtil.getSubcosts(false, true);
          for (int costIndex = 0; costIndex < subCosts.size(); costIndex++) {
            DocumentLink subCostLink = subCosts.get(costIndex).documentLinkValue();
            if (offerAmountsForCost.containsKey(subCostLink)) {
              costAmount += ((Value) offerAmountsForCost.get(subCostLink)).doubleValue();
              offerAmountsForCost.remove(subCostLink);
            }
          }
        }
        offerAmountsForCost.put(costLink, new Value(costAmount));
      }

      // Billed amounts are summed over the cost and all its subcosts, to match the rolled-up offer
      // amount. Example: offer 150.00 and billed 90.00 give one line of 60.00, with Hours 1.
      Enumeration costKeys2 = offerAmountsForCost.keys();
      while (costKeys2.hasMoreElements()) {
        DocumentLink costLink = (DocumentLink) costKeys2.nextElement();
        double billedAmounts = 0.0;
        if (billedAmountsForCost.containsKey(costLink)) {
          billedAmounts = ((Value) billedAmountsForCost.get(costLink)).doubleValue();
        }
        costLink.setAccessControl(false);
        Document cost = null;
        try {
          cost = application.getDocument(costLink);
        } catch (DataNotFoundException ex) {
        }
        catch (AccessException ex) {
        }
        if (cost != null) {
          Cost costUtil = new Cost(cost);
          Collection subCosts = costUtil.getSubcosts(false, true);
          for (int costIndex = 0; costIndex < subCosts.size(); costIndex++) {
            DocumentLink subCostLink = subCosts.get(costIndex).documentLinkValue();
            if (billedAmountsForCost.containsKey(subCostLink)) {
              billedAmounts += ((Value) billedAmountsForCost.get(subCostLink)).doubleValue();
            }
          }
        }

        double offerAmounts = 0.0;
        if (offerAmountsForCost.containsKey(costLink)) {
          offerAmounts = ((Value) offerAmountsForCost.get(costLink)).doubleValue();
        }
        // The remainder is clamped at zero, so an overbilled cost still gets a line of 0.00.
        double diff = offerAmounts - billedAmounts;
	if (diff < 0.0)
	  diff = 0.0;

        Document newInvoiceLine = application.createDocument("InvoiceLine");
        newInvoiceLine.setValue("Invoice", new Value(new DocumentLink(document)));
        newInvoiceLine.setValue("Description", new Value("Restbetrag f\u00fcr " + application.getCaption(costLink)));
        newInvoiceLine.setValue("Cost", new Value(costLink));
        newInvoiceLine.setValue("Hours", new Value(1));
        newInvoiceLine.setValue("AmountExternal", new Value(diff));

        try {
          newInvoiceLine.save(true);
        } catch (DataNotFoundException ex) {
        } catch (DatastoreException ex) {
          application.handleException(ex);
        }
        catch ( ApplicationException ex ) {
          application.handleException(ex);
        }

      }

    }
    return message;
  }

  /**
   * Returns true if any job-sourced line with positive hours has an AmountExternal that differs
   * from hours times the job's external hourly price by more than checkDiff.
   */
  protected boolean jobPositionAltered(Document invoice, ComputationCache recalculateCache) {
    boolean positionAltered = false;

    Collection invoiceLines = invoice.collectionValue("InvoiceLines");

    for (int i = 0; i < invoiceLines.size(); i++) {
      Value lineKey = new Value(invoiceLines.get(i).documentLinkValue());
      DocumentLink link = lineKey.documentLinkValue();
      link.setAccessControl(false);
      Document invoiceLineDoc = null;
      try {
        invoiceLineDoc = application.getDocument(link);
      } catch (DatastoreException ex) {
        application.handleException(ex);
      }
      catch ( AccessException ex ) {
        application.handleException(ex);
      }
      if (invoiceLineDoc != null && !invoiceLineDoc.getValue("Source").isNull()) {
        DocumentLink sourceLink = invoiceLineDoc.documentLinkValue("Source");
        sourceLink.setAccessControl(false);

        if (sourceLink.getType().equals("Job")) {
          Document jobDoc = null;
          try {
            jobDoc = application.getDocument(sourceLink);
          } catch (DatastoreException ex) {
            application.handleException(ex);
          }
          catch ( AccessException ex ) {
            application.handleException(ex);
          }

          if (jobDoc != null) {

            double hours = invoiceLineDoc.doubleValue("Hours");
            // Lines with zero or negative hours are never flagged.
            if (hours > 0.0) {

              Job jobUtil = new Job(jobDoc);

              // If the price lookup fails, the price stays 0. Then any AmountExternal above
              // checkDiff counts as altered.
              double hourlyPriceExternal = 0.0;
              try {
                hourlyPriceExternal = jobUtil.getHourlyPriceExternal(recalculateCache);
              } catch (DatastoreException ex) {
                application.log(ex);
              }

              double amountExternal = invoiceLineDoc.doubleValue("AmountExternal");

              double checkAmount = hourlyPriceExternal * hours;
              double diff = Math.abs(checkAmount - amountExternal);

              if (diff > checkDiff) {
                positionAltered = true;
              }

            }
          }
        }
      }
    }

    return positionAltered;
  }

}
