package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.gui.SimpleInputDialog;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.autonumber.AutoNumberException;
import com.infodesire.v20.util.autonumber.NumberExceededException;

import de.norvovex.pmkernel.CreditNoteStatus;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.BillingUtils;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.views.SelectAndIncludeUtil;
import de.norvovex.modules.datev.CostCenterException;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This class provides methods for invoice headers.
 */
public class InvoiceHeader
   extends DirectProjectDependant
   implements Header
{

    /**
     * Values of the header's BillingPeriod field. findInvoiceableJobs compares against EXPENSE and
     * SERVICE when over-billing is not allowed; the other strings name the remaining billing
     * kinds.
     */
    public static final String CLOSING = "Closing";
    public static final String EXPENSE = "Expense";
    public static final String FIXED = "Fixed";
    public static final String FINAL_ACCOUNT_OFFER = "Final Account based on Offer";
    public static final String FIXED_PRICE_OFFER = "Fixed Price based on Offer";
    /**
     * PARTIAL and FIXED carry the same text that splitProjectPosition compares BillingPeriod
     * against, although that method writes the literals directly, so a change to one place must be
     * mirrored in the other.
     */
    public static final String PARTIAL = "Partial";
    public static final String SERVICE = "Service";

    /**
     * Wraps the given header document through the superclass as bobData, which the instance
     * getters read. The static methods take the header as a parameter and create short-lived
     * wrappers when they need getProjectDocument or getCustomer.
     */
    public InvoiceHeader(Document bobData) {
        super(bobData);
    }

    /**
     * Returns the project which an invoice is dealing with.
     * @return project document
     */
    public Document getProjectDocument() {

      // Follows the Project link. An unset field and a lookup that fails for access or missing
      // data both end in null; the two exceptions are only logged, so callers get no signal about
      // which case happened.
      Value value = bobData.getValue("Project");

      if (value != null && !value.isNull()) {
        DocumentLink documentLink = value.documentLinkValue();
        Document document = null;

        Application application = bobData.getApplication();

        try {
          document = application.getDocument(documentLink);
        } catch (AccessException ex) {
          application.log(ex);
        } catch (DataNotFoundException ex) {
          application.log(ex);
        }

        return document;
      } else {
        return null; //  No point in continuing if value object is empty.
      }
    }

    /**
     * Returns the valueadded tax of the invoice header.
     * @return value added tax document
     */
    public Document getValueAddedTax() {

      // Same link-following pattern as getProjectDocument, here for ValueAddedTax. Unlike the
      // static getVatAmount, this keeps the link's own access control, so a VAT document the user
      // may not open comes back as null.
      Value value = bobData.getValue("ValueAddedTax");

      if (value != null && !value.isNull()) {
        DocumentLink documentLink = value.documentLinkValue();
        Document document = null;

        Application application = bobData.getApplication();

        try {
          document = application.getDocument(documentLink);
        } catch (AccessException ex) {
          application.log(ex);
        } catch (DataNotFoundException ex) {
          application.log(ex);
        }

        return document;
      } else {
        return null; //  No point in continuing if value object is empty.
      }
    }

    /**
     * Returns the document behind the header's Employee link, or null when the field is unset or
     * the lookup fails for access or missing data; failures are only logged.
     */
    public Document getEmployee() {

      Value value = bobData.getValue("Employee");

      if (value != null && !value.isNull()) {
        DocumentLink documentLink = value.documentLinkValue();
        Document document = null;

        Application application = bobData.getApplication();

        try {
          document = application.getDocument(documentLink);
        } catch (AccessException ex) {
          application.log(ex);
        } catch (DataNotFoundException ex) {
          application.log(ex);
        }

        return document;
      } else {
        return null; //  No point in continuing if value object is empty.
      }
    }

    /**
     * Returns a collective document which contains all invoice lines of the invoice
     * as documents.
     * @return collective document containing all invoice lines
     */
    public CollectionDocument getLines() {
        // Builds a fresh in-memory collection named "lines" from the InvoiceLines links, in their
        // stored order. Each link has access control switched off before loading, so lines the
        // current user could not open on their own still take part in sums and dialogs.
        Application application = bobData.getApplication();
        CollectionDocument lines = new CollectionDocumentImpl(application, "lines");
        ValueList allLines = bobData.collectionValue("InvoiceLines");

        for (int i = 0; i < allLines.size(); i++) {
            DocumentLink link = allLines.get(i).documentLinkValue();
            link.setAccessControl(false);
            Document line = null;
            try {
                line = application.getDocument(link);
            } catch (AccessException ex) {
                application.log(ex);
            } catch (DataNotFoundException ex) {
                application.log(ex);
            }
            lines.addDocument(line);
        }
        return lines;
    }

   /**
    * Returns a cost object referring to the given invoice. Note that this cost
    * object does not have a close reference to a cost document.
    * @return internal amount = basis for costs, external amount with VAT,
    * external amount = turnover net
    */
    public de.norvovex.projectile.Cost getCosts() {
        // Builds a Cost whose internal amount is the sum of the lines' AmountInternal, and whose
        // external figures are the header's InvoiceTotal (gross) and InvoiceAmount (net), each
        // lowered by credit notes in the INCLUDED state.
        de.norvovex.projectile.Cost cost = null;
        double internal = 0;
        double nettoExternal = 0;
        double bruttoExternal = 0;
        
        Application application = bobData.getApplication();
        Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);

        // One zero Value fills the three Cost slots this method does not compute; the same object
        // is passed three times.
        Value value = new Value(0.0);

        // The links are taken from the collection getLines built, and each line is fetched again
        // through application.getDocument; a line whose fetch fails is logged and adds nothing to
        // the internal sum.
        ValueList lines = getLines().getCollection();
        for (int i = 0; i < lines.size(); i++) {
            DocumentLink link = lines.get(i).documentLinkValue();
            Document invoiceLine = null;
            try {
                invoiceLine = application.getDocument(link);
                internal += invoiceLine.doubleValue("AmountInternal");
            } catch (AccessException ex) {
                application.log(ex);
            } catch (DataNotFoundException ex) {
                application.log(ex);
            }
        }
        // Net and gross external amounts come straight from the stored header totals, not from the
        // lines, so they reflect whatever the header holds at the time of the call.
        nettoExternal = bobData.doubleValue("InvoiceAmount");
        bruttoExternal = bobData.doubleValue("InvoiceTotal");

        // Credit note netting runs only when the document has a CreditNotes field at all; headers
        // without it keep their stored totals unchanged.
        if (bobData.hasValue("CreditNotes")) {
            ValueList creditNotes = bobData.collectionValue("CreditNotes");
            double creditBruttoSum = 0, creditNettoSum = 0;

            for (int i = 0; i < creditNotes.size(); i++) {
                DocumentLink link = creditNotes.get(i).documentLinkValue();
                link.setAccessControl(false);
                Document creditNoteDoc = null;
                try {
                    creditNoteDoc = application.getDocument(link);
                } catch (DataNotFoundException ex) {
                    application.log(ex);
                } catch (AccessException ex) {
                    application.log(ex);
                }
                // A credit note counts only if it loaded, has a non-empty CreditNoteStatus equal
                // to CreditNoteStatus.INCLUDED and a non-empty Amount; notes in any other state
                // leave the invoice totals as they are.
                if (creditNoteDoc != null &&
                   !creditNoteDoc.getValue("CreditNoteStatus").isNull() &&
                    creditNoteDoc.stringValue("CreditNoteStatus").equals(CreditNoteStatus.INCLUDED.toString()) &&
                   !creditNoteDoc.getValue("Amount").isNull()) {

                    // packe Beträge dieser Gutschrift zum Zwischenspeicher, der später abgezogen wird
                    double creditBrutto = creditNoteDoc.doubleValue("Amount");                    
                    // The rate is read again for every credit note through the static getVatAmount
                    // on the same header. It is the TaxAmount number of the linked VAT document,
                    // used as a percentage, and 0 when no VAT is linked.
                    double vatAmount = getVatAmount(bobData);
                    // Credit note Amount is treated as gross, so the net part is backed out from
                    // the rate: Amount 119 at rate 19 gives 119 * 100 / 119 = 100 net; at rate 0
                    // the net equals the gross.
                    double creditNetto = (creditBrutto*100) / (100 + vatAmount);

                    creditBruttoSum += creditBrutto;
                    creditNettoSum += creditNetto;
                }
            }
            // Ziehe Beträge der Gutschrift von Rechnungsbeträgen ab
            nettoExternal -= creditNettoSum;
            // Both running sums are subtracted only after the loop. With two included notes of 119
            // and 59.50 at 19 percent, gross drops by 178.50 and net by 100 + 50 = 150.
            bruttoExternal -= creditBruttoSum;
        }
        // Internal, gross external and net external go into the second, fourth and sixth
        // constructor slots, the shared zero into the first, third and fifth; the Projectile
        // component is passed last.
        cost = new de.norvovex.projectile.Cost(value, new Value(internal), value,
           new Value(bruttoExternal), value, new Value(nettoExternal), projectile);
        return cost;
    }

    /**
     * Returns the customer document.
     * @return customer document or null if no customer document can be found
     */
    public Document getCustomer() {

      // Walks header to Project to Customer, switching off access control on both links. The
      // result stays null when either link is empty or either lookup fails;
      // createTradeDiscountPosition relies on this for offers and delivery notes too, since only a
      // Project field is needed.
      Document customer = null;

      Application application = bobData.getApplication();

      // Reads the Project value without a hasValue check, so the wrapped document is expected to
      // have a Project field on its template.
      if (!bobData.getValue("Project").isNull()) {

        try {
          DocumentLink projectLink = bobData.documentLinkValue("Project");
          projectLink.setAccessControl(false);
          Document project = (Document)application.getDocument(projectLink);

          if (!project.getValue("Customer").isNull()) {
            DocumentLink customerLink = project.documentLinkValue("Customer");
            customerLink.setAccessControl(false);
            customer = (Document) application.getDocument(customerLink);
          }
        } catch (AccessException ex) {
          application.log(ex);
        } catch (DataNotFoundException ex) {
          application.log(ex);
        }

      }

      return customer;
    }

    /**
     * Returns the value added tax amount to be paid.
     * @return value-added-tax amount as double
     */
    public static double getVatAmount(Document invoiceHeader) {
        // Returns the TaxAmount number of the VAT document linked from the given header. Callers
        // in this class treat it as a percentage rate, for example 19 turns net 100 into gross
        // 119. The result is 0.0 when no link is set or the load fails.
        double vatAmount = 0.0;

        Application application = invoiceHeader.getApplication();

        DocumentLink vatLink = (DocumentLink) invoiceHeader.documentLinkValue("ValueAddedTax");
        // A null link ends the method at once with 0.0, before any access control setting is
        // touched.
        if (vatLink == null)
            return vatAmount;
        // Access control is switched off only for this load and set back to true on the same link
        // object once the tax value has been read.
        vatLink.setAccessControl(false);
        Document vat = null;
        try {
            vat = application.getDocument(vatLink);
        } catch (DatastoreException ex) {
            application.log(ex);
        } catch (AccessException ex) {
            application.log(ex);
        }
        double taxAmountDouble = 0.0;
        if (vat != null) {
            Value taxAmount = vat.getValue("TaxAmount");
            vatAmount = taxAmount.doubleValue();
        }
        vatLink.setAccessControl(true);

        return vatAmount;
    }

    /**
     * Groups invoice positions by their project and returns a tree map containing
     * all projects as keys and the price values as values
    * @return tree map with array of three tree maps, the first with: key=projectname, value=description of position
    * the second with: key= projectname, value= sum of all invoice line prices and the third with: key= projectname, value= document of invoice line
     */
    public static TreeMap[] groupPositionByProjects(Document invoiceHeader, Application application) {

        // Three parallel maps share one key per group: index 0 holds the group's description,
        // index 1 its running price as a Value, and index 2 a nested TreeMap from position key to
        // line document. TreeMap ordering returns groups sorted by their key strings.
        TreeMap projectNames = new TreeMap();
        TreeMap projectPrices = new TreeMap();
        TreeMap projectPositions  = new TreeMap();
        TreeMap[] result = new TreeMap[3];

        // A header without lines yields three empty maps.
        ValueList invoiceLines  = invoiceHeader.collectionValue("InvoiceLines");

        // Mache Schleife über alle InvoiceLines
        for (int lineIndex = 0; lineIndex < invoiceLines.size(); lineIndex++) {

            // The link is wrapped in a Value and unwrapped again, and access control is switched
            // off on the unwrapped link before the line is loaded.
            Value lineKey = new Value(invoiceLines.get(lineIndex).documentLinkValue());

            DocumentLink link = lineKey.documentLinkValue();
            link.setAccessControl(false);

            Document lineDoc = null;

            try {
                lineDoc = application.getDocument(link);
            } catch (DatastoreException ex) {
                application.log(ex);
            } catch (AccessException ex) {
                application.log(ex);
            }

            // A line that failed to load is left out of every map.
            if (lineDoc != null) {
                Document sourceDoc = null;

                // Hole Source (Projekt, Angebot, Projektname, Vertragsnr, JobBez etc.) der InvoiceLine
                if (!lineDoc.hasValue("Source") || lineDoc.getValue("Source").isNull()) {
                }
                else {
                    // The source lookup keeps the link's own access control. If it fails, continue
                    // skips the whole line; a line with no source at all is instead grouped under
                    // its own link further down.
                    DocumentLink sourceLink = (DocumentLink) lineDoc.documentLinkValue("Source");
                    try {
                        sourceDoc = application.getDocument(sourceLink);
                    } catch (AccessException ex) {
                        application.log(ex);
                        continue;
                    } catch (DataNotFoundException ex) {
                        application.log(ex);
                        continue;
                    }
                }

                // Hole Description der InvoiceLine
                String positionKey = lineDoc.getDisplayName(false);
                // Within a group, positions are keyed by the line's Description, or by its display
                // name when no description is set. A later line of a group with the same key gets a
                // space more on its key, so it keeps a position of its own, as its price is summed.
                if (lineDoc.hasValue("Description") && !lineDoc.getValue("Description").isNull()) {
                    // A non-empty Description replaces the display name as position key, so
                    // several lines sharing a description collide and get padded below.
                    positionKey = lineDoc.stringValue("Description");
                }

                // Ist Source nicht null bzw. ein Projekt bzw. hat Source Document ein Projekt =>
                // Hole Projekt und dessen Daten
                if (sourceDoc != null) {

                    // Sources with a Project field take the project path, except contracts;
                    // contracts and sources without that field are grouped by their own link in
                    // the else branch.
                    if (sourceDoc.hasValue("Project") && !(sourceDoc.getType().equals("Contract"))) {

                        Document projectDoc = null;

                        // A source that is itself a project is used directly. Any other source is
                        // followed through its Project link with access control off, and a failed
                        // lookup skips the line. If the source's Project field is empty,
                        // projectDoc stays null and the line lands in no map.
                        if (sourceDoc.getType().equals("Project")) {
                            projectDoc = sourceDoc;
                        } else if (sourceDoc.hasValue("Project") && !sourceDoc.getValue("Project").isNull()) {
                            DocumentLink projectLink = sourceDoc.documentLinkValue("Project");
                            projectLink.setAccessControl(false);
                            try {
                                projectDoc = application.getDocument(projectLink);
                            } catch (AccessException ex) {
                                application.log(ex);
                                continue;
                            } catch (DataNotFoundException ex) {
                                application.log(ex);
                                continue;
                            }
                        }

                        // Source ist ein Projekt
                        if (projectDoc != null) {
                            // The group description is the project's Description, empty when
                            // unset; the line price is the line's AmountExternal Value, or 0.0
                            // when that field is missing or empty.
                            String description = "";
                            Value price = new Value(0.0);

                            if (projectDoc.hasValue("Description") && !projectDoc.getValue("Description").isNull()) {
                                description = projectDoc.stringValue("Description");
                            }

                            if (lineDoc.hasValue("AmountExternal") && !lineDoc.getValue("AmountExternal").isNull()) {
                                price = lineDoc.getValue("AmountExternal");
                            }

                            // The key is the project's Project field, a space, and the string form
                            // of a link to the project. Two projects with the same Project text
                            // still get separate groups, while sorting follows the Project text
                            // first.
                            String key = projectDoc.stringValue("Project") + " " + (new Value(new DocumentLink(projectDoc)).stringValue());

                            // The first line of a group seeds description, price and position map;
                            // later lines add their price and join the existing position map, and
                            // the group keeps the description of its first line.
                            if (!projectNames.containsKey(key)) {
                                projectNames.put(key, description);
                                projectPrices.put(key, price);

                                TreeMap positions = new TreeMap();
                                positions.put(positionKey, lineDoc);
                                projectPositions.put(key, positions);
                            } else {
                                // Running sum example: a first line of 100 and a second of 50.50
                                // leave a stored Value of 150.50; lines without AmountExternal add
                                // 0.
                                Value priceValue = (Value) projectPrices.get(key);
                                double sum = priceValue.doubleValue();

                                projectPrices.remove(key);

                                sum += price.doubleValue();

                                projectPrices.put(key, new Value(sum));

                                // Spaces are appended until the key is free, so two lines
                                // described "Consulting" become the keys "Consulting" and
                                // "Consulting " and both stay listed.
                                TreeMap positions = (TreeMap) projectPositions.get(key);
                                while (positions.containsKey(positionKey)) positionKey += " ";
                                positions.put(positionKey, lineDoc);
                                projectPositions.put(key, positions);
                            }
                        }
                    // Source Document hat kein Projekt oder ist ein Contract
                    } else {
                        String description = "";
                        Value price = new Value(0.0);

                        // For contract and contract position sources the line's own Description
                        // names the group; for other project-less sources the source's Description
                        // is used.
                        if (sourceDoc.getType().equals("ContractPosition") || sourceDoc.getType().equals("Contract")) {
                            if (lineDoc.hasValue("Description") && !lineDoc.getValue("Description").isNull()) {
                                description = lineDoc.stringValue("Description");
                            }
                        } else if (sourceDoc.hasValue("Description") && !sourceDoc.getValue("Description").isNull()) {
                            description = sourceDoc.stringValue("Description");
                        }

                        if (lineDoc.hasValue("AmountExternal") && !lineDoc.getValue("AmountExternal").isNull()) {
                            price = lineDoc.getValue("AmountExternal");
                        }

                        // The key is only the link string of the source document, so every line
                        // pointing at the same contract or source collects under one group.
                        String key = (new Value(new DocumentLink(sourceDoc))).stringValue();

                        if (!projectNames.containsKey(key)) {
                            projectNames.put(key, description);
                            projectPrices.put(key, price);

                            TreeMap positions = new TreeMap();
                            positions.put(positionKey, lineDoc);
                            projectPositions.put(key, positions);
                        } else {
                            Value priceValue = (Value) projectPrices.get(key);

                            double sum = priceValue.doubleValue();
                            projectPrices.remove(key);
                            sum += price.doubleValue();
                            projectPrices.put(key, new Value(sum));

                            TreeMap positions = (TreeMap) projectPositions.get(key);
                            while (positions.containsKey(positionKey)) positionKey += " ";
                            positions.put(positionKey, lineDoc);
                            projectPositions.put(key, positions);
                        }
                    }

                // Source Document ist null daher wird Key aus lineDoc genommen
                } else {
                    // Lines without a source build their group from their own Description and
                    // AmountExternal.
                    String description = "";
                    Value price = new Value(0.0);

                    // Hole Description der InvoiceLine
                    if (lineDoc.hasValue("Description") && !lineDoc.getValue("Description").isNull()) {
                        description = lineDoc.stringValue("Description");
                    }

                    // Hole Preis der InvoiceLine
                    if (lineDoc.hasValue("AmountExternal") && !lineDoc.getValue("AmountExternal").isNull()) {
                        price = lineDoc.getValue("AmountExternal");
                    }

                    // The key is the line's own link, so each such line forms a group of its own.
                    String key = (new Value(new DocumentLink(lineDoc))).stringValue();

                    if (!projectNames.containsKey(key)) {
                        projectNames.put(key, description);
                        projectPrices.put(key, price);

                        TreeMap positions = new TreeMap();
                        positions.put(positionKey, lineDoc);
                        projectPositions.put(key, positions);
                    } else {
                        Value priceValue = (Value) projectPrices.get(key);

                        double sum = priceValue.doubleValue();
                        projectPrices.remove(key);
                        sum += price.doubleValue();
                        projectPrices.put(key, new Value(sum));

                        TreeMap positions = (TreeMap) projectPositions.get(key);
                        positions.put(positionKey, lineDoc);
                        projectPositions.put(key, positions);
                    }
                }
            }
        }

        // Callers index the array by position: 0 descriptions, 1 price sums, 2 position maps.
        result[0] = projectNames;
        result[1] = projectPrices;
        result[2] = projectPositions;

        return result;
    }

    /**
     * Formats the date into date as string
     * @param date as date
     * @param with_day with day=true and without day if false
     * @return date formatted as string
     */
    public static String formatDate(DateTime date, boolean with_day) {
        // Builds German text: with with_day it is day number, a dot, a space, month name and year;
        // without it, month name and year only.
        String formatedDate = "";
        String tag, monat, jahr;
        date = new DateTime(date);

        tag = (new Value(date.get(Calendar.DAY_OF_MONTH))).toString();
        jahr = (new Value(date.get(Calendar.YEAR))).toString();

        // Calendar.MONTH counts from 0, so 0 maps to Januar and 11 to Dezember; a value outside 0
        // to 11 leaves the month name empty.
        int monatInt = date.get(Calendar.MONTH);
        monat = "";

        if (monatInt == 0) {
            monat = "Januar";
        } else if (monatInt == 1) {
            monat = "Februar";
        } else if (monatInt == 2) {
            monat = "März";
        } else if (monatInt == 3) {
            monat = "April";
        } else if (monatInt == 4) {
            monat = "Mai";
        } else if (monatInt == 5) {
            monat = "Juni";
        } else if (monatInt == 6) {
            monat = "Juli";
        } else if (monatInt == 7) {
            monat = "August";
        } else if (monatInt == 8) {
            monat = "September";
        } else if (monatInt == 9) {
            monat = "Oktober";
        } else if (monatInt == 10) {
            monat = "November";
        } else if (monatInt == 11) {
            monat = "Dezember";
        }

        // The day number comes from Value.toString without added padding in this method.
        if (with_day) {
            formatedDate = tag + ". " + monat + " " + jahr;
        } else {
            formatedDate = monat + " " + jahr;
        }

        return formatedDate;
    }

    /**
     * This method splits one invoice into multiple invoices depending on the
     * customers' invoice recipients of the assigned project.
     * @param invoiceHeader
     * @param application
     */
    public static String splitInvoice(Document invoiceHeader, Application application) {
      // Returns an empty string when the split ran, or when no project could be found; any refusal
      // returns an English message that the caller can show.
      String message = "";
        
      // This cache is passed to Job.getHourlyPriceExternal when lines based on jobs are priced
      // again below.
      ComputationCache computationCache = ComputationCache.getInstance(application);
      
      // Close view of invoice
      View view = (View) application.getViewManager().getViewForDocument(new DocumentLink(invoiceHeader));
      // The open invoice view is closed before any change. Every early return below leaves it
      // closed, because reopening happens only at the end and only when the message is empty.
      if (view != null) {
        application.close(view);
      }

      // Check if version of projectile supports this action
      if (!invoiceHeader.hasValue("Customer")) {
              // Without a Customer field the entire split block is skipped, and this message is
              // returned at the end of the method.
              message = "Version of projectile does not support this feature";
      } else {
        // CollectiveInvoice must exist on the template; it is the marker that records a completed
        // split.
        if (!invoiceHeader.hasValue("CollectiveInvoice")) {
            message = "Version of projectile does not support this feature";
            return message;
        }
        // Check if this action has already been performed on this invoice
        else if (!invoiceHeader.getValue("CollectiveInvoice").isNull()) {
          // A filled CollectiveInvoice link means this invoice was split before, so a second run
          // is refused before any document changes.
          message = "This action has already been performed on this invoice and may not be used twice";
          return message;
        }

      // Check if this action can be performed on the selected invoice
      String invoiceStatus = "";
        // Only invoices in the NO_INVOICE or DELIVERY_NOTE state may be split; every other state
        // returns the message.
        invoiceStatus = invoiceHeader.stringValue("InvoiceStatus");
        if (!invoiceStatus.equals(InvoiceStatus.NO_INVOICE.toString()) && !invoiceStatus.equals(InvoiceStatus.DELIVERY_NOTE.toString())) {
          message = "This action can only be performed on invoices which have not been included or cancelled";
          return message;
        }

        // Get project
      Document project = null;

      // Without a project link, or when the project fails to load, the method falls through with
      // an empty message and nothing changed.
      if (invoiceHeader.hasValue("Project") && !invoiceHeader.getValue("Project").isNull()) {

        try {
          DocumentLink proLink = invoiceHeader.documentLinkValue("Project");
          proLink.setAccessControl(false);
          project = (Document) application.getDocument(proLink);
        } catch (DatastoreException ex) {
          application.log(ex);
        } catch (AccessException ex) {
          application.log(ex);
        }

        if (project != null) {
          ValueList recipients = null;

          // Chek if version of projectile supports this action
          if (!project.hasValue("InvoiceRecipients")) {
            // A project template without InvoiceRecipients cannot be split.
            message = "Version of projectile does not support this feature";
            return message;
          }

          // Check if recipients exist
          if (project.hasValue("InvoiceRecipients") && !project.getValue("InvoiceRecipients").isNull()) {
              // An empty InvoiceRecipients field skips the split with an empty message; a present
              // but empty list returns the message below.
              recipients = project.collectionValue("InvoiceRecipients");

              // saves all newly generated invoices
              Vector newInvoices = new Vector();
              // Maps customer links to their percentage share (0 to 100)
              Hashtable customerPercentages = new Hashtable();

              // No recipients
              if (recipients.size() == 0) {
                message = "There are no invoice recipients associated with the project of this invoice among which the invoice can be split";
                return message;
              } else {
                // First pass keeps only recipients that load and carry a Percentage above zero;
                // recipients with 0 or no percentage take no part in the split.
                CollectionDocument relevantRecipients = new CollectionDocumentImpl(application);
                // Scope: Go through all recipients
                for (int recipientIndex = 0; recipientIndex < recipients.size(); recipientIndex++) {
                      DocumentLink recipientLink = (DocumentLink) recipients.get(recipientIndex).documentLinkValue();
                      recipientLink.setAccessControl(false);

                      Document recipientDoc = null;
                      try {
                        if (recipientLink != null) {
                          recipientDoc = (Document) application.getDocument(recipientLink);
                        }
                        if (recipientDoc != null && recipientDoc.hasValue("Percentage") && !recipientDoc.getValue("Percentage").isNull()) {
                          double perc = recipientDoc.doubleValue("Percentage");
                          if (perc > 0) {
                              relevantRecipients.addDocument(recipientDoc);
                          }
                        }
                      } catch (DatastoreException ex) {
                        // Load failures of single recipients are handed to handleException while
                        // the loop goes on with the next recipient.
                        application.handleException(ex);
                      } catch (AccessException ex) {
                        application.handleException(ex);
                      }
                }

                // Create new invoices for relevant recipients or reuse original
                for (int recipientIndex = 0; recipientIndex < relevantRecipients.getDocumentCount(); recipientIndex++) {
                      // The recipient at index 0 of the filtered list keeps the original invoice;
                      // each later recipient with a customer gets a new header.
                      Document recipientDoc = relevantRecipients.getDocument(recipientIndex);

                      Value customerValue = null;

                      if (recipientDoc != null && recipientDoc.hasValue("Customer") && !recipientDoc.getValue("Customer").isNull()) {
                        customerValue = recipientDoc.getValue("Customer");

                        Value percentage = null;
                        if (recipientDoc.hasValue("Percentage") && !recipientDoc.getValue("Percentage").isNull()) {
                          percentage = recipientDoc.getValue("Percentage");
                          if (percentage != null) {
                            // The table is keyed by customer link, so two recipients naming the
                            // same customer leave only the later percentage in it.
                            customerPercentages.put(customerValue.documentLinkValue(), percentage);
                          }
                        }
                      }

                      // A recipient without Customer gets neither the original nor a new invoice;
                      // if it sits at index 0, the original keeps its previous customer.
                      if (customerValue != null) {

                        // Assign original invoice to first customer
                        if (recipientIndex < 1) {
                          // The original's Customer is overwritten and saved at once, before its
                          // lines are scaled further down.
                          invoiceHeader.setValue("Customer", customerValue);
                          try {
                            invoiceHeader.save(true);
                          } catch (DataNotFoundException ex) {
                            // Ignore
                          } catch (DatastoreException ex) {
                            application.log(ex);
                          } catch (ApplicationException ex) {
                            application.log(ex);
                          }
                        // Create new invoices with the same start data as the original invoice
                        } else {
                          try {
                            // The new header copies description, project, status, VAT, dates,
                            // billing period, employee, rate and percent from the original; lines
                            // are added in the next loop and CollectiveInvoice only at the end.
                            Document nextInvoice = (Document) application.createDocument("InvoiceHeader");

                            nextInvoice.setValue("Description", invoiceHeader.getValue("Description"));
                            nextInvoice.setValue("Project", new Value(new DocumentLink(project)));
                            nextInvoice.setValue("Customer", customerValue);
                            nextInvoice.setValue("InvoiceStatus", invoiceHeader.getValue("InvoiceStatus"));
                            nextInvoice.setValue("ValueAddedTax", invoiceHeader.getValue("ValueAddedTax"));
                            nextInvoice.setValue("InvoiceDate", invoiceHeader.getValue("InvoiceDate"));
                            nextInvoice.setValue("DateBegin", invoiceHeader.getValue("DateBegin"));
                            nextInvoice.setValue("DateEnd", invoiceHeader.getValue("DateEnd"));
                            nextInvoice.setValue("BillingPeriod", invoiceHeader.getValue("BillingPeriod"));
                            nextInvoice.setValue("Employee", invoiceHeader.getValue("Employee"));
                            nextInvoice.setValue("Rate", invoiceHeader.getValue("Rate"));
                            nextInvoice.setValue("Percent", invoiceHeader.getValue("Percent"));

                            try {
                                // A fresh number is drawn from the "Invoice" auto-number sequence.
                                // When the sequence is exhausted or fails, the error is logged and
                                // the header is saved anyway.
                                nextInvoice.autoNumber("Invoice");
                            } catch (NumberExceededException ex) {
                                application.log(ex);
                            } catch (AutoNumberException ex) {
                                application.log(ex);
                            }

                            nextInvoice.save(true);
                            // A header reaches newInvoices only when its save did not throw, so
                            // lines are never copied into a header whose first save failed.
                            newInvoices.addElement((Object) nextInvoice);

                          } catch (DataNotFoundException ex) {
                            // Ignore
                          } catch (DatastoreException ex) {
                            application.log(ex);
                          } catch (ApplicationException ex) {
                            application.log(ex);
                          }
                        }
                      }
                }

                // Copy invoice lines to newInvoices
                ValueList invoiceLines  = invoiceHeader.collectionValue("InvoiceLines");

                // Mache Schleife über alle InvoiceLines
                for (int lineIndex = 0; lineIndex < invoiceLines.size(); lineIndex++) {

                    Value oldLineKey = new Value(invoiceLines.get(lineIndex).documentLinkValue());

                    DocumentLink link = oldLineKey.documentLinkValue();
                    link.setAccessControl(false);

                    Document oldLineDoc = null;

                    try {
                        oldLineDoc = application.getDocument(link);
                    } catch (DatastoreException ex) {
                        application.log(ex);
                    } catch (AccessException ex) {
                        application.log(ex);
                    }

                    if (oldLineDoc != null) {

                      // Every original line is copied once into each new invoice, scaled by that
                      // invoice's customer share.
                      for (int invoiceIndex = 0; invoiceIndex < newInvoices.size(); invoiceIndex++) {

                          Document newInvoice = (Document) newInvoices.elementAt(invoiceIndex);

                          Value percentageValue = null;
                          Value customerValue = newInvoice.getValue("Customer");
                          double percentage = 0.0;

                          // The share is looked up again through the new header's Customer link;
                          // this matches because both the table and the header were filled from
                          // the same recipient Customer value.
                          if (customerPercentages.containsKey(customerValue.documentLinkValue())) {
                            percentageValue = (Value) customerPercentages.get(customerValue.documentLinkValue());

                            if (percentageValue != null) {

                              percentage = percentageValue.doubleValue();

                              // Only shares above zero entered the table, so this check passes for
                              // every entry found there.
                              if (percentage >= 0) {

                                // Each copy is a new InvoiceLine that points back at its new
                                // header through the Invoice field.
                                Document newInvoiceLine = (Document) application.createDocument("InvoiceLine");

                                newInvoiceLine.setValue("Invoice", new Value(new DocumentLink(newInvoice)));
                                newInvoiceLine.setValue("Description", new Value(oldLineDoc.getValue("Description")));

                                double originalExternal = 0.0;
                                double originalHours = 0.0;
                                double internal = 0.0;
                                double external = 0.0;
                                double hours = 0.0;

                                // TradeDiscount is a percentage and is copied unscaled; it is
                                // applied to the scaled amounts by calculateTradeDiscount further
                                // down.
                                double tradeDiscount = oldLineDoc.doubleValue("TradeDiscount");

                                if (oldLineDoc.hasValue("AmountExternal") && !oldLineDoc.getValue("AmountExternal").isNull()) {
                                  originalExternal = oldLineDoc.doubleValue("AmountExternal");
                                  // Worked example: AmountExternal 200 with a 30 percent share
                                  // gives 60, and 10 hours give 3 hours; AmountInternal is scaled
                                  // the same way. Empty fields stay at 0.
                                  external = originalExternal * (percentage / 100 );
                                }
                                if (oldLineDoc.hasValue("AmountInternal") && !oldLineDoc.getValue("AmountInternal").isNull()) {
                                    internal = oldLineDoc.doubleValue("AmountInternal") * (percentage / 100);
                                }

                                if (oldLineDoc.hasValue("Hours") && !oldLineDoc.getValue("Hours").isNull()) {
                                  originalHours = oldLineDoc.doubleValue("Hours");
                                  hours = originalHours * (percentage / 100);
                                }

                                // AmountExternalOriginal starts as the scaled external amount; the
                                // job check below may replace it with scaled hours times the
                                // hourly rate.
                                newInvoiceLine.setValue("AmountExternalOriginal", external);
                                newInvoiceLine.setValue("AmountExternal", external);
                                newInvoiceLine.setValue("Hours", hours);
                                newInvoiceLine.setValue("TradeDiscount", tradeDiscount);
                                newInvoiceLine.setValue("AmountInternal", internal);
                                // Cost and Note are copied unchanged.
                                newInvoiceLine.setValue("Cost", new Value(oldLineDoc.getValue("Cost")));
                                newInvoiceLine.setValue("Note", new Value(oldLineDoc.getValue("Note")));

                                // Source is copied only when it holds a link. The source lookup
                                // below drops access errors without logging and logs datastore
                                // errors.
                                if (oldLineDoc.getValue("Source").documentLinkValue() != null) {
                                    newInvoiceLine.setValue("Source", new Value(oldLineDoc.getValue("Source")));

                                    // Adjust external and internal amount if job was original basis for invoice line
                                    DocumentLink sourceLink = oldLineDoc.documentLinkValue("Source");
                                    sourceLink.setAccessControl(false);
                                    Document sourceDoc = null;
                                        try {
                                            sourceDoc = application.getDocument(sourceLink);
                                        } catch (AccessException ex) {
                                            // Ignore
                                        } catch (DatastoreException ex) {
                                            application.log(ex);
                                        }

                                    // For lines based on a job, the original amount is priced from
                                    // the scaled hours, but only if the old line was priced at
                                    // hours times the job's external hourly rate.
                                    if (sourceDoc != null && sourceDoc.getType().equals("Job")) {

                                        Job jobUtil = new Job(sourceDoc);

                                        try {
                                            double hourlyPriceExternal = jobUtil.getHourlyPriceExternal(computationCache);
                                            if (hourlyPriceExternal > 0) {

                                                double comparePrice = originalHours * hourlyPriceExternal;

                                                // The 0.02 tolerance absorbs rounding: 10 h at 20.00
                                                // compare to 200 and pass, so at 30 percent the
                                                // original becomes 20 * 3 = 60. A line edited to 180
                                                // fails and keeps the plain scaled amount.
                                                if ((Math.abs(comparePrice - originalExternal) < 0.02)) {
                                                    double positionPrice = hourlyPriceExternal * hours;
                                                    newInvoiceLine.setValue("AmountExternalOriginal", positionPrice);
                                                }
                                            }
                                        } catch (DatastoreException ex) {
                                            application.log(ex);
                                        }
                                    }
                                }

                                try {
                                  // The trade discount step runs before the save so the stored
                                  // line carries the result of InvoiceLine.calculateTradeDiscount
                                  // for the copied TradeDiscount.
                                  InvoiceLine.calculateTradeDiscount(newInvoiceLine);
                                  newInvoiceLine.save(true);
                                  // The link is added to the new header's InvoiceLines only after
                                  // the line saved; a failed save leaves the line out of that
                                  // header.
                                  newInvoice.collectionValue("InvoiceLines").add(new Value(new DocumentLink(newInvoiceLine)));
                                } catch (DataNotFoundException ex) {
                                  // Ignore
                                } catch (DatastoreException ex) {
                                  application.log(ex);
                                } catch (ApplicationException ex) {
                                  application.log(ex);
                                }
                              }
                            }
                          }
                      }
                    }
                }

                // Save new invoices
                for (int invoiceIndex = 0; invoiceIndex < newInvoices.size(); invoiceIndex++) {
                  // A second save of each new header stores the InvoiceLines links added in the
                  // loop above.
                  Document newInvoice = (Document) newInvoices.elementAt(invoiceIndex);
                  try {
                    newInvoice.save(true);
                  } catch (DataNotFoundException ex) {
                    // Ignore
                  } catch (DatastoreException ex) {
                    application.log(ex);
                  } catch (ApplicationException ex) {
                    application.log(ex);
                  }

                }

                // Multiply lines of original invoice with percentage of customer
                for (int lineIndex = 0; lineIndex < invoiceLines.size(); lineIndex++) {

                    Value oldLineKey = new Value(invoiceLines.get(lineIndex).documentLinkValue());

                    DocumentLink link = oldLineKey.documentLinkValue();
                    link.setAccessControl(false);

                    Document oldLineDoc = null;

                    try {
                        oldLineDoc = application.getDocument(link);
                    } catch (DatastoreException ex) {
                        application.log(ex);
                    } catch (AccessException ex) {
                        application.log(ex);
                    }

                    // The original lines are scaled in place only now, after the copies were taken
                    // from their unscaled values; scaling first would have copied already reduced
                    // amounts.
                    if (oldLineDoc != null) {
                          Value percentageValue = null;
                          Value customerValue = null;

                          // Customer is now the first recipient's, set on the header earlier, so
                          // that recipient's share decides the original's new amounts.
                          if (invoiceHeader.hasValue("Customer"))
                            customerValue = invoiceHeader.getValue("Customer");

                          double percentage = 0.0;

                          if (customerValue != null && customerPercentages.containsKey(customerValue.documentLinkValue())) {
                            percentageValue = (Value) customerPercentages.get(customerValue.documentLinkValue());

                            if (percentageValue != null) {

                              percentage = percentageValue.doubleValue();

                              if (percentage >= 0) {

                                double originalExternal = 0.0;
                                double originalHours = 0.0;
                                double internal = 0.0;
                                double external = 0.0;
                                double hours = 0.0;

                                if (oldLineDoc.hasValue("AmountExternal") && !oldLineDoc.getValue("AmountExternal").isNull()) {
                                    originalExternal = oldLineDoc.doubleValue("AmountExternal");
                                    external = originalExternal * (percentage / 100 );
                                }
                                if (oldLineDoc.hasValue("AmountInternal") && !oldLineDoc.getValue("AmountInternal").isNull()) {
                                    internal = oldLineDoc.doubleValue("AmountInternal") * (percentage / 100);
                                }
                                if (oldLineDoc.hasValue("Hours") && !oldLineDoc.getValue("Hours").isNull()) {
                                    originalHours = oldLineDoc.doubleValue("Hours");
                                    hours = originalHours * (percentage / 100);
                                }

                                // Datastore actions are switched off while the four amount fields
                                // are written and switched on again before the job check and the
                                // save.
                                application.getDatastore("Default").activateActions(false);

                                // Example: with a share of 70 percent, AmountExternal 200 becomes
                                // 140, and 10 hours become 7.
                                oldLineDoc.setValue("AmountExternalOriginal", external);
                                oldLineDoc.setValue("AmountExternal", external);
                                oldLineDoc.setValue("Hours", hours);
                                oldLineDoc.setValue("AmountInternal", internal);
                                application.getDatastore("Default").activateActions(true);
                                // Adjust external and internal amount if job was original basis for invoice line
                                if (!oldLineDoc.getValue("Source").isNull()) {
                                    // Same job check as for the copies: if the old line was priced
                                    // at 10 h times 20.00, the original amount becomes 20 * 7 =
                                    // 140.
                                    DocumentLink sourceLink = oldLineDoc.documentLinkValue("Source");
                                    sourceLink.setAccessControl(false);
                                    Document sourceDoc = null;
                                        try {
                                            sourceDoc = application.getDocument(sourceLink);
                                        } catch (AccessException ex) {
                                            // Ignore
                                        } catch (DatastoreException ex) {
                                            application.log(ex);
                                        }

                                    if (sourceDoc != null && sourceDoc.getType().equals("Job")) {

                                        Job jobUtil = new Job(sourceDoc);

                                        try {
                                            double hourlyPriceExternal = jobUtil.getHourlyPriceExternal(computationCache);
                                            if (hourlyPriceExternal > 0) {

                                                double comparePrice = originalHours * hourlyPriceExternal;

                                                if ((Math.abs(comparePrice - originalExternal) < 0.02)) {
                                                    double positionPrice = hourlyPriceExternal * hours;
                                                    oldLineDoc.setValue("AmountExternalOriginal", positionPrice);
                                                }
                                            }
                                        } catch (DatastoreException ex) {
                                            application.log(ex);
                                        }
                                    }
                                }

                                try {
                                  // The original line goes through the same trade discount step
                                  // and is saved in place; if the save throws, that line keeps its
                                  // unscaled stored values.
                                  InvoiceLine.calculateTradeDiscount(oldLineDoc);
                                  oldLineDoc.save(true);
                                } catch (DataNotFoundException ex) {
                                  // Ignore
                                } catch (DatastoreException ex) {
                                  application.log(ex);
                                } catch (ApplicationException ex) {
                                  application.log(ex);
                                }
                              }
                            }
                          }
                    }
                }

                // Set link of collectiveInvoice in all invoices
                Document collectiveInvoice = (Document) application.createDocument("CollectiveInvoice");
                // A new CollectiveInvoice document ties the original and every new header
                // together.
                Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
                // projectile.getUser() supplies the document linked as Employee of the collective
                // invoice; with no user, that field stays unset.
                Document user = projectile.getUser();

                // Set Employee
                if (user != null) {

                    // Get employee information
                    user.getValue("Employee");
                    collectiveInvoice.setValue("Employee", new DocumentLink(user));
                }

                // Date of the collective invoice is the current time of the split.
                collectiveInvoice.setValue("Date", new Value(new DateTime()));
                try {
                  collectiveInvoice.save(true);
                } catch (DataNotFoundException ex) {
                  // Ignore
                } catch (DatastoreException ex) {
                  application.log(ex);
                } catch (ApplicationException ex) {
                  application.log(ex);
                }

                // Storing this link on the original is what the already-split check above reads on
                // any later run.
                invoiceHeader.setValue("CollectiveInvoice", new Value(new DocumentLink(collectiveInvoice)));
                try {
                  invoiceHeader.save(true);
                } catch (DataNotFoundException ex) {
                  // Ignore
                } catch (DatastoreException ex) {
                  application.log(ex);
                } catch (ApplicationException ex) {
                  application.log(ex);
                }
                // Each new header is saved a third time, now carrying the shared CollectiveInvoice
                // link.
                for (int invoiceIndex = 0; invoiceIndex < newInvoices.size(); invoiceIndex++) {
                  Document newInvoice = (Document) newInvoices.elementAt(invoiceIndex);
                  newInvoice.setValue("CollectiveInvoice", new Value(new DocumentLink(collectiveInvoice)));
                  try {
                    newInvoice.save(true);
                  } catch (DataNotFoundException ex) {
                    // Ignore
                  } catch (DatastoreException ex) {
                    application.log(ex);
                  } catch (ApplicationException ex) {
                    application.log(ex);
                  }

                }
              }
           }
        }
      }
      }

      // Reopen invoice
      if (view != null && message.equals("")) {
        // The header is reloaded so the saved customer and CollectiveInvoice show when it opens
        // again; any failure here is only logged.
        try {
            // Reload document
            invoiceHeader.reload();
            // Show invoice again
            application.show(invoiceHeader);
        } catch (Exception ex) {
            application.log(ex);
        }
      }

      return message;
    }

    /**
     * Returns a collective document containing all travels of the given project
     * which are within the validity period of the given invoice header.
     * @param invoiceHeader invoice header document
     * @return collective document containing invoiceable travels
     */
    public static CollectionDocument showInvoiceableTravels(Document invoiceHeader) {
        // A null header gives null instead of a list.
        if (invoiceHeader == null) return null;
        Application application = invoiceHeader.getApplication();
        Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);

        InvoiceHeader invUtil = new InvoiceHeader(invoiceHeader);
        Document project = invUtil.getProjectDocument();
        // The header's project is the root of both travel queries below, with its subproject tree
        // included.
        Project projectUtil = new Project(project);

        // Dates
        DateTime start = null;
        DateTime end = null;
        if (invoiceHeader.hasValue("DateBegin") && !invoiceHeader.getValue("DateBegin").isNull()) {
          // DateBegin is used as loaded.
          start = invoiceHeader.dateValue("DateBegin");
        }
        if (invoiceHeader.hasValue("DateEnd") && !invoiceHeader.getValue("DateEnd").isNull()) {
          // DateEnd is moved to 23:59:59.999 of its day, so travels during the last day of the
          // span still match.
          end = new DateTime(invoiceHeader.dateValue("DateEnd"));
          end.set(Calendar.HOUR_OF_DAY, 23);
          end.set(Calendar.MINUTE, 59);
          end.set(Calendar.SECOND, 59);
          end.set(Calendar.MILLISECOND, 999);
        }

        // Create query expressions for travels
        Vector queryExpressions = new Vector();

        // Create query expression for cashup
        QueryExpression queryExpression1 = new QueryExpression("CashUp", (byte) 0, new Value(false));

        QueryExpression queryExpressionDate = null;

        // The CashUp condition against false is always part of the travel query.
        queryExpressions.addElement((Object) queryExpression1);

        // Validity period
        if (start != null && end != null) {

          // With both dates set, three two-part conditions on TimeEnd and TimeBegin are built,
          // against start, against end, and against both. They are joined into one compound, so a
          // travel can match through the start date, the end date or the span between.
          QueryExpression[] qes1 = new QueryExpression[2];
          QueryExpression[] qes2 = new QueryExpression[2];
          QueryExpression[] qes3 = new QueryExpression[2];
          QueryExpression[] qesCompound = new QueryExpression[3];

          qes1[0] = new QueryExpression("TimeEnd", (byte) 5, new Value(start));
          qes1[1] = new QueryExpression("TimeBegin", (byte) 3, new Value(start));
          qesCompound[0] = new QueryExpression(true, qes1);

          qes2[0] = new QueryExpression("TimeEnd", (byte) 5, new Value(end));
          qes2[1] = new QueryExpression("TimeBegin", (byte) 3, new Value(end));
          qesCompound[1] = new QueryExpression(true, qes2);

          qes3[0] = new QueryExpression("TimeEnd", (byte) 3, new Value(end));
          qes3[1] = new QueryExpression("TimeBegin", (byte) 5, new Value(start));
          qesCompound[2] = new QueryExpression(true, qes3);

          queryExpressions.addElement((Object) new QueryExpression(false, qesCompound));

        } else if (start != null) {

          // With only a start, a single TimeEnd condition against it is added.
          QueryExpression queryExpression = new QueryExpression("TimeEnd", (byte) 5, new Value(start));
          queryExpressions.addElement((Object) queryExpression);
        } else if (end != null) {

          // With only an end, a single TimeBegin condition against it is added; with neither date,
          // no time limit applies.
          QueryExpression queryExpression = new QueryExpression("TimeBegin", (byte) 3, new Value(end));
          queryExpressions.addElement((Object) queryExpression);
        }

        QueryExpression queryExpression2 = null;

        // Add to-be-billed query expression if "Travel" has "ToBeBilled" field
        DocumentTemplate receiptTemplate = application.getTemplate("Travel");

        // ToBeBilled is filtered only when the Travel template defines the field; without it every
        // travel passes this step.
        if (receiptTemplate.hasValue("ToBeBilled")) {
          queryExpression2 = new QueryExpression("ToBeBilled", (byte) 0, new Value(true));
        }

        if (queryExpression2 != null)
          queryExpressions.addElement((Object) queryExpression2);

        // Create query expressions for projects
        Vector queryProjectExpressions = new Vector();
        // The Active condition against PASSIVE goes into the separate project list, so it
        // restricts which projects of the tree are searched, not the travels.
        QueryExpression queryExpression = new QueryExpression(
           "Active", (byte) 1,
           new Value(ProjectActivity.PASSIVE.toString()));
        queryProjectExpressions.addElement(queryExpression);

        // The condition from TravelUtils.getExcludeClearanceStates joins the travel conditions.
        queryExpressions.add(TravelUtils.getExcludeClearanceStates());

        // Perform query
        CollectionDocument travels = projectUtil.getActualOfType(true, true, "Travel", queryProjectExpressions, queryExpressions);
        // Sorted once here and again after the project parts may have added travels.
        travels.getCollection().sort(application);

        // TravelProjectPart documents of the tree are fetched with no extra conditions; each
        // carries a Travel link, a Percentage and a CashUp flag.
        CollectionDocument travelParts = projectUtil.getActualOfType(true, true, "TravelProjectPart", queryProjectExpressions, new Vector());

        // Save travel percentage for later use of calculation
        Map travelPercentage = new HashMap();

        for (int i = 0; i < travelParts.getDocumentCount(); i++) {
          Document part = (Document) travelParts.getDocument(i);

          // Set possible percentage part
          double percentage = 0.0;

          // Parts with an empty Percentage are ignored completely, even when their travel is in
          // the list.
          if (!part.getValue("Percentage").isNull()) {

            percentage =  part.doubleValue("Percentage");

            if (!part.getValue("Travel").isNull()) {

              DocumentLink travelLink = part.documentLinkValue("Travel");
              Document travelDoc = null;

              travelLink.setAccessControl(false);
              try {
                travelDoc = (Document) application.getDocument(travelLink);
              } catch (AccessException ex) {
                // Ignore
              } catch (DatastoreException ex) {
                application.log(ex);
              }

              if (travelDoc != null) {

                // A cashed-up part removes its travel from the list; an open part adds the travel
                // when it is missing, so travels reached only through a part still appear.
                if (part.booleanValue("CashUp")) {
                  travels.removeDocument(travelDoc);
                } else {
                  if (!travels.getCollection().contains(new Value(travelDoc.createDocumentLink())))
                    travels.addDocument(travelDoc, (byte) 1);
                }

                // The share is stored per travel link, also for cashed-up parts, and applied to
                // the billing sum further down.
                travelPercentage.put(travelLink, new Double(percentage));
              }
            }
          }
        }

        // Sorted again because parts may have appended travels at the end of the list.
        travels.getCollection().sort(application);

        // The Projectile customization supplies the IncludeOnlyCheckedTravels and
        // IgnorePassengerCostsBilling switches read in the loop.
        Document projectileConfig = projectile.getCustomization("Projectile");

        CollectionDocument showTravels = new CollectionDocumentImpl(application, application.getCaption("Document", "AddInvoiceTravels"));

        // Costs listed under UnproductiveCosts in the ProjectControlling customization hide any
        // travel booked on them; an empty list filters nothing.
        ValueList unproductiveCosts = new ValueListImpl(application);
        Document projectControllingConfig = projectile.getCustomization("ProjectControlling");
        if (projectControllingConfig != null &&
            projectControllingConfig.hasValue("UnproductiveCosts")) {
            unproductiveCosts = projectControllingConfig.collectionValue("UnproductiveCosts");
        }

        for (int i = 0; i < travels.getDocumentCount(); i++) {
            DocumentLink travelLink = travels.getDocumentLink(i);

            if (unproductiveCosts.size() > 0) {
                Document travelDoc = travels.getDocument(i);
                if (!travelDoc.getValue("Cost").isNull()) {
                    Value costValue = travelDoc.getValue("Cost");
                    if (unproductiveCosts.contains(costValue)) {
                        continue;
                    }
                }
            }

             // Access control is switched off before the travel is loaded through its link for the
             // remaining checks and the cost calculation.
             travelLink.setAccessControl(false);

             String purpose = "";
             Document travelDoc = travelLink.getDocument();

            // BillingType "none" keeps a travel out of the selection.
            if (travelDoc.hasValue("BillingType") && !travelDoc.getValue("BillingType").isNull() && travelDoc.stringValue("BillingType").equals("none")) {
               continue;
            }

            // With IncludeOnlyCheckedTravels set, a travel whose TravelChecked is empty or
            // anything but CHECKED_AND_CONFIRMED is hidden; travels whose template lacks
            // TravelChecked are still shown.
            if (projectileConfig != null &&
                projectileConfig.hasValue("IncludeOnlyCheckedTravels") &&
                projectileConfig.booleanValue("IncludeOnlyCheckedTravels") &&
                travelDoc.hasValue("TravelChecked") &&
                (travelDoc.getValue("TravelChecked").isNull() || !travelDoc.stringValue("TravelChecked").equals(TravelStatus.CHECKED_AND_CONFIRMED.getName()))) {
               continue;
            }

            // Purpose is appended to the caption only when the field is not marked Descriptive; a
            // blank purpose adds nothing, a filled one gets a leading space.
            if (travelDoc.getProperty("Purpose", "Descriptive") == null ||
                  ! travelDoc.getProperty("Purpose", "Descriptive").booleanValue()) {
              purpose = travelDoc.stringValue("Purpose");

              if (purpose != null) {
                if (!purpose.trim().equals("")) {
                  purpose = " " + purpose;
                }
              } else {
                purpose = "";
              }
            }

            // The IgnorePassengerCostsBilling switch becomes the second argument of
            // Travel.travelCost.
            boolean ignorePassengerCosts = false;
            if (projectileConfig != null &&
                  projectileConfig.hasValue("IgnorePassengerCostsBilling") &&
                  projectileConfig.booleanValue("IgnorePassengerCostsBilling")) {

              ignorePassengerCosts = true;
            }

            Travel travelUtil = new Travel(travelDoc);
            // Element 1 of the travelCost result is the base billing sum; BillingType may replace
            // it below.
            double travelCost[] = travelUtil.travelCost(true, ignorePassengerCosts, true);
            double sum = travelCost[1];

            if (travelDoc.hasValue("BillingType")) {

              // Flat billing takes BillingFlatAmount as the whole sum, ignoring the computed
              // travel cost.
              if (!travelDoc.getValue("BillingType").isNull() && travelDoc.stringValue("BillingType").equals(TravelUtils.BILLING_FLAT)) {

                  sum = travelDoc.doubleValue("BillingFlatAmount");

              } else if (!travelDoc.getValue("BillingType").isNull() && travelDoc.stringValue("BillingType").equals(TravelUtils.BILLING_DAILY_FLAT)) {
                // Daily flat billing multiplies DailyFlatAmount by DateTime.daysTill from
                // TimeBegin to TimeEnd, so 3 days at 50 give 150; without a DailyFlatAmount the
                // travelCost sum stays.
                if (travelDoc.hasValue("DailyFlatAmount") && !travelDoc.getValue("DailyFlatAmount").isNull()) {
                  double dailyFlatAmount = travelDoc.doubleValue("DailyFlatAmount");

                  DateTime travelBegin = travelDoc.dateTimeValue("TimeBegin");
                  DateTime travelEnd = travelDoc.dateTimeValue("TimeEnd");
                  long days = travelBegin.daysTill(travelEnd);

                  sum = days * dailyFlatAmount;
                }
              }
            }

            // Multiply result with percentage of travel
            if (travelPercentage.containsKey(new DocumentLink(travelDoc))) {

              // The part's share is applied last: a sum of 150 at 40 percent becomes 60.
              double percentage = ((Double) travelPercentage.get(new DocumentLink(travelDoc))).doubleValue();
              sum = sum *(percentage / 100);
            }

            // BillingAmount is set on the loaded travel document without a save.
            travelDoc.setValue("BillingAmount", sum);

            // Caption is the travel's caption, the purpose, a space and the sum at two decimals.
            String caption = application.getCaption(travelLink, false) + purpose + " "
                    + StringUtils.printPrecision(sum, 2);
            travelLink.setCaption(caption);

          showTravels.addDocumentLink(travelLink);
         }

        // The Entries property carries the action event IncludeTravels that the selection fires;
        // the AddInvoice type marks the collection for the include dialog.
        showTravels.setProperty("Entries", "Action_IncludeTravels", new Value("actionEvent:IncludeTravels"));
        showTravels.setType("AddInvoice");

        return showTravels;
    }

    /**
     * Returns a collective document containing all receipts of the given project
     * which are within the validity period of the given invoice header.
     * @param invoiceHeader invoice header document
     * @return collective document containing invoiceable receipts
     */
    public static CollectionDocument showInvoiceableReceipts(Document invoiceHeader) {
        // A null header gives null instead of a list.
        if (invoiceHeader == null) return null;
        Application application = invoiceHeader.getApplication();
        Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);

        InvoiceHeader invUtil = new InvoiceHeader(invoiceHeader);
        Document project = invUtil.getProjectDocument();
        Project projectUtil = new Project(project);

        // Dates
        DateTime start = null;
        DateTime end = null;
        if (invoiceHeader.hasValue("DateBegin") && !invoiceHeader.getValue("DateBegin").isNull()) {
          start = invoiceHeader.dateValue("DateBegin");
        }
        if (invoiceHeader.hasValue("DateEnd") && !invoiceHeader.getValue("DateEnd").isNull()) {
          // DateEnd is moved to the last millisecond of its day so receipts dated on that day
          // still match.
          end = new DateTime(invoiceHeader.dateValue("DateEnd"));
          end.set(Calendar.HOUR_OF_DAY, 23);
          end.set(Calendar.MINUTE, 59);
          end.set(Calendar.SECOND, 59);
          end.set(Calendar.MILLISECOND, 999);
        }

        // Create query expressions for receipts
        Vector queryExpressions = new Vector();

        // Create query expression for cashup
        QueryExpression queryExpression1 = new QueryExpression("CashUp", (byte) 0, new Value(false));
        // Receipts get the same Travel field condition that showInvoiceableDrives adds to its
        // query.
        QueryExpression queryExpression2 = new QueryExpression("Travel", (byte) 0, new Value((byte) 8));
        QueryExpression queryExpression3 = null;
        QueryExpression queryExpression4 = null;

        // Validity period
        if (start != null) {
          // Receipts have a single Date field, so each set boundary adds one condition on Date
          // instead of the span compound used for travels.
          queryExpression3 = new QueryExpression("Date", (byte) 5, new Value(start));
        }
        if (end != null) {
          queryExpression4 = new QueryExpression("Date", (byte) 3, new Value(end));
        }

        queryExpressions.addElement((Object) queryExpression1);
        queryExpressions.addElement((Object) queryExpression2);

        if (queryExpression3 != null)
          queryExpressions.addElement((Object) queryExpression3);
        if (queryExpression4 != null)
          queryExpressions.addElement((Object) queryExpression4);

        QueryExpression queryExpression5 = null;

        // Add to-be-billed query expression if "Receipt" has "ToBeBilled" field
        DocumentTemplate receiptTemplate = application.getTemplate("Receipt");

        // ToBeBilled is filtered only when the Receipt template defines the field.
        if (receiptTemplate.hasValue("ToBeBilled")) {
          queryExpression5 = new QueryExpression("ToBeBilled", (byte) 0, new Value(true));
        }

        if (queryExpression5 != null)
          queryExpressions.addElement((Object) queryExpression5);

        Vector queryProjectExpressions = new Vector();
        // The Active condition against PASSIVE applies to the projects searched, not to the
        // receipts.
        QueryExpression queryExpression = new QueryExpression(
           "Active", (byte) 1,
           new Value(ProjectActivity.PASSIVE.toString()));
        queryProjectExpressions.addElement(queryExpression);

        // Perform query
        CollectionDocument receipts = projectUtil.getActualOfType(true, true, "Receipt", queryProjectExpressions, queryExpressions);
        // Receipts keep the application's default sort order in the selection.
        receipts.getCollection().sort(application);

        CollectionDocument showReceipts = new CollectionDocumentImpl(application, application.getCaption("Document", "AddInvoiceReceipts"));

        // UnproductiveCosts from the ProjectControlling customization hides receipts booked on
        // those costs; an empty list filters nothing.
        ValueList unproductiveCosts = new ValueListImpl(application);
        Document projectControllingConfig = projectile.getCustomization("ProjectControlling");
        if (projectControllingConfig != null &&
            projectControllingConfig.hasValue("UnproductiveCosts")) {
            unproductiveCosts = projectControllingConfig.collectionValue("UnproductiveCosts");
        }

        for (int i = 0; i < receipts.getDocumentCount(); i++) {

          if (unproductiveCosts.size() > 0) {
              Document receiptDoc = receipts.getDocument(i);
              if (!receiptDoc.getValue("Cost").isNull()) {
                  Value costValue = receiptDoc.getValue("Cost");
                  if (unproductiveCosts.contains(costValue)) {
                      continue;
                  }
              }
          }

          DocumentLink receiptLink = receipts.getDocumentLink(i);

          receiptLink.setAccessControl(false);
          // Caption ends with the receipt's Amount at two decimals, read with access control off.
          String amount = StringUtils.printPrecision(receiptLink.getDocument().doubleValue("Amount"), 2);
          String caption = application.getCaption(receiptLink, false) + " " + amount;
          receiptLink.setCaption(caption);
          showReceipts.addDocumentLink(receiptLink);
        }

        // The Entries property carries the IncludeReceipts action event.
        showReceipts.setProperty("Entries", "Action_IncludeReceipts", new Value("actionEvent:IncludeReceipts"));
        showReceipts.setType("AddInvoice");

        return showReceipts;
    }

   /**
    * Shows a list of jobs whose value for "EstimatedTime" field will be assigned
    * to the "CurrentAssessableTime" and "CurrentAssessableCost" field of each job.
    * This prepares a correct calculation of the internal amount for each invoice
    * line of an expense-based invoice to be created.
    * @param invoiceHeader invoice header document for whose validity period
    * only the relevant jobs are to be shown
    * @param view the view to be used for the dialog to be shown
    * @return the collective document containing all involved jobs
    */
    public static CollectionDocument showJobsAsPlanned(Document invoiceHeader, View view) {
        // Offers every job of the project tree without any date filter and prepares each for
        // billing its planned time.
        Application application = invoiceHeader.getApplication();
        InvoiceHeader invUtil = new InvoiceHeader(invoiceHeader);
        Document project = invUtil.getProjectDocument();
        Project projectUtil = new Project(project);

        // Create query expression for projects
        Vector queryProjectExpressions = new Vector();
        QueryExpression queryExpression = new QueryExpression(
           "Active", (byte) 1,
           new Value(ProjectActivity.PASSIVE.toString()));
        queryProjectExpressions.addElement(queryExpression);

        // A null last argument passes no job-level conditions.
        CollectionDocument jobs = projectUtil.getActualOfType(true, true, "Job", queryProjectExpressions, null);
        CollectionDocument selection = new CollectionDocumentImpl(application, application.getCaption("Document", "AddInvoiceJobs"));

        for (int i = 0; i < jobs.getDocumentCount(); i++) {
          DocumentLink jobLink = jobs.getDocumentLink(i);
          String caption = application.getCaption(jobLink, false);
          jobLink.setAccessControl(false);

          Document job = (Document) jobLink.getDocument();
          Job jobUtil = new Job(job);

          String estimatedTime = application.getCaption("System", "n/a");
          // Caption is the job caption, the employee's Employee string and EstimatedTime with "
          // h", or the n/a caption when no estimate exists.
          Value estTimeValue = jobLink.getDocument().getValue("EstimatedTime");
          if (estTimeValue != null && !estTimeValue.isNull()) {
            estimatedTime = estTimeValue.stringValue() + " h";
          }
          caption = caption +
                  " " +
                  jobUtil.getEmployee().stringValue("Employee") +
                  " " +
                  estimatedTime;
          jobLink.setCaption(caption);
          selection.addDocumentLink(jobLink);

          // Place estimated time as current assessable time
          Value currentAssessableTime = job.getValue("EstimatedTime");
          // CurrentAssessableTime receives EstimatedTime; the job is changed in memory only and
          // not saved here.
          job.setValue("CurrentAssessableTime", currentAssessableTime);

          // Place external cost as current assessable cost
          try {
            Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
            // Example: 20 h estimated at an external hourly price of 80 gives
            // CurrentAssessableCost 1600. The second argument to getHourlyPriceExternal is always
            // true here.
            double hourlyPriceExternal = jobUtil.getHourlyPriceExternal(projectile.getComputationCache(), true);
            job.setValue("CurrentAssessableCost", hourlyPriceExternal * currentAssessableTime.doubleValue());
          } catch (DatastoreException ex) {
            application.log(ex);
          }

        }

        return selection;
    }

    /**
     * Returns a collective document which contains all not fully invoiced jobs of an invoice.
     * ONLY FOR EXPENSE-BASED INVOICING !!!
     * Note: Call this method with "includeAllJobs" set to "false" if "ShowChargeableJobsOnly"
     * property in settings is set or use several calls to set up a situation
     * proper to the requirements of other settings.
     *
     * @param  invoiceHeader          invoice header document
     * @param includeAllJobs whether to include jobs without chargeable time as well
     * @param includeOnlyExpenseJobs only jobs whose typeCommission does not equal 'Festpreis' are added
     * @param view                   the view to be used for the dialog to be shown
     * @param selectedEmployee       only jobs of this employee are included, all jobs if null
     * @return the collective document containing all involved jobs
     */
    public static CollectionDocument findInvoiceableJobs(
        Document invoiceHeader, boolean includeAllJobs, boolean includeOnlyExpenseJobs,
        View view, Value selectedEmployee) {

        // With no header an empty collection is returned, built from the view's application, so
        // the view has to be passed in that case.
        if (invoiceHeader == null)
           return new CollectionDocumentImpl(view.getApplication());

        Application application = invoiceHeader.getApplication();

        // Without the over-billing setting only EXPENSE and SERVICE billing periods get a list;
        // any other period returns an empty collection.
        Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);

        // Check, whether current user is allowed to do overbillings
        if (!projectile.getSettings().getAllowOverBilling()) {
            // User is only allowed for expense- and service-based invoicing
            if (! (invoiceHeader.getValue("BillingPeriod").compareTo((byte) 0, new Value(EXPENSE)) ||
                   invoiceHeader.getValue("BillingPeriod").compareTo((byte) 0, new Value(SERVICE)) ))
                return new CollectionDocumentImpl(application);
        }

        // Get the "Projectile" customization for more information
        Document config = projectile.getCustomization("Projectile");

        // If the employee field of jobs is descriptive, the employee is not added to the caption.
        boolean showEmployee = true;
        // A Descriptive Employee field on the Job template leaves the employee name out of the
        // captions.
        DocumentTemplate jobTemplate = application.getTemplate("Job");
        Value descriptiveProperty = jobTemplate.getField("Employee").getProperty("Descriptive");
        if (descriptiveProperty != null && descriptiveProperty.booleanValue()) {
            showEmployee = false;
        }

        InvoiceHeader invUtil = new InvoiceHeader(invoiceHeader);
        Document project = invUtil.getProjectDocument();
        Project projectUtil = new Project(project);

        // Create query expressions for projects
        Vector queryProjectExpressions = new Vector();
        QueryExpression queryExpression = new QueryExpression(
           "Active", (byte) 1,
           new Value(ProjectActivity.PASSIVE.toString()));
        queryProjectExpressions.addElement(queryExpression);

        // Only add jobs, where "TypeCommision" does not equal "Festpreis"
        if (includeOnlyExpenseJobs) {
            // With includeOnlyExpenseJobs, jobs whose TypeCommision is "Festpreis" are left out of
            // the query.
            QueryExpression queryExpression2 = Query.exp("TypeCommision", "!=", new Value("Festpreis"));
            queryProjectExpressions.addElement(queryExpression2);
        }

        // A null last argument passes no job-level conditions; jobs are filtered by employee and
        // unbilled time in code instead.
        CollectionDocument jobs = projectUtil.getActualOfType(true, true, "Job", queryProjectExpressions, null);

        // Removes all Jobs not assigned to the selected Employee (needed by "showEmployeeSelection()")
        CollectionDocument tempJobs = new CollectionDocumentImpl(application, "");
        for (int i = 0; i < jobs.getDocumentCount(); i++) {
            Document jobDoc;
            // Without a selected employee every job is kept; otherwise only jobs whose Employee
            // value matches it.
            if (selectedEmployee == null) {
                jobDoc = jobs.getDocument(i);
            }
            else if (jobs.getDocument(i).getValue("Employee").compareTo((byte) 0, selectedEmployee)) {
                jobDoc = jobs.getDocument(i);
            }
            else continue;
            DocumentLink jobLink = jobs.getDocumentLink(i);
            String caption = application.getCaption(jobLink, false);
            jobLink.setCaption(caption);
            tempJobs.addDocumentLink(jobLink);
        }
        // The filtered collection replaces the query result for sorting and the loop below.
        jobs = tempJobs;

        Document projectileConfig = projectile.getCustomization("Projectile");

        // If SortIncludeJobs_ProcessNumber is set, sort jobs by their process number
        if (projectileConfig.hasValue("SortIncludeJobs_ProcessNumber") && projectileConfig.booleanValue("SortIncludeJobs_ProcessNumber")) {
            // SortIncludeJobs_ProcessNumber sorts the jobs by ProcessNumber; without it the
            // application's default sort applies.
            Sorting s = new Sorting(application);
            s.sort("ProcessNumber", true);
            jobs.getCollection().sort(s);
        } else {
            jobs.getCollection().sort(application);
        }

        // BillResourceCostSeparately is passed on as the second argument of
        // getHourlyPriceExternal.
        boolean ignoreResourceCost = false;
        if (config != null &&
            config.hasValue("BillResourceCostSeparately") &&
            config.booleanValue("BillResourceCostSeparately")) {

            ignoreResourceCost = true;
        }

        CollectionDocument selection = new CollectionDocumentImpl(application, application.getCaption("Document", "AddInvoiceJobs"));

        for (int i = 0; i < jobs.getDocumentCount(); i++) {
          // Indicates if unchargeable job shall be ignored for invoice entry.
          boolean ignoreUnchargeableJob = false;

          DocumentLink jobLink = jobs.getDocumentLink(i);
          String caption = application.getCaption(jobLink, false);
          jobLink.setAccessControl(false);

          Document job = (Document) jobLink.getDocument();
          Job jobUtil = new Job(job);

          String estimatedTime = application.getCaption("System", "n/a");
          Value estTimeValue = jobLink.getDocument().getValue("EstimatedTime");
          if (estTimeValue != null && !estTimeValue.isNull()) {
            // The shown estimate is rounded to two decimals before it gets " h".
            Value temp = new Value(estTimeValue);
            temp.round(2);
            estimatedTime = temp.stringValue() + " h";
          }

          // DateBegin and DateEnd are read again for every job, and DateEnd is used as loaded, not
          // moved to the end of its day as in the travel and receipt lists.
          DateTime start = null;
          DateTime end = null;
          if (invoiceHeader.hasValue("DateBegin") && !invoiceHeader.getValue("DateBegin").isNull()) {
            start = invoiceHeader.dateValue("DateBegin");
          }
          if (invoiceHeader.hasValue("DateEnd") && !invoiceHeader.getValue("DateEnd").isNull()) {
            end = invoiceHeader.dateValue("DateEnd");
          }

          double billedTime = 0.0;

          // BilledTime defaults to 0 when empty; it is only shown in the caption.
          if (job.hasValue("BilledTime") && !job.getValue("BilledTime").isNull())
            billedTime = (double) job.doubleValue("BilledTime");

          // Get unbilled time
          double unBilledTime = 0.0;

          // With over-billing allowed, the unbilled time comes from
          // BillingUtils.getUnbilledTimeUsingOverbilling, which also gets the header; otherwise
          // from getUnbilledTime for the job alone.
          if (projectile.getSettings().getAllowOverBilling()) {
              unBilledTime = BillingUtils.getUnbilledTimeUsingOverbilling(
                 invoiceHeader, job, start, end);
          } else {
                unBilledTime = BillingUtils.getUnbilledTime(job, null, start, end, false);
            }

          //noinspection ConstantConditions
          if (!includeAllJobs &&
              projectileConfig != null &&
              projectileConfig.hasValue("ShowChargeableJobsOnly") &&
              projectileConfig.booleanValue("ShowChargeableJobsOnly")) {

            // The threshold treats 0.05 h or less as nothing left: a job with 0.04 h open is
            // hidden when ShowChargeableJobsOnly is set and includeAllJobs is false.
            if (unBilledTime <= 0.05)
                ignoreUnchargeableJob = true;
          }

          if (showEmployee) {
             caption = caption + " " + jobUtil.getEmployee().getDisplayName(false);
          }

          // Caption layout is job caption, optional employee, unbilled hours, then estimated and
          // billed hours, separated by " | ".
          caption = caption + " " + StringUtils.printPrecision(unBilledTime, 2) + " h | " +
              estimatedTime + " | " + StringUtils.printPrecision(billedTime, 2) + " h";

          jobLink.setCaption(caption);

          // CurrentAssessableTime is set to the unbilled hours, also on jobs the threshold later
          // hides.
          job.setValue("CurrentAssessableTime", unBilledTime);

          // Place external cost for unbilled time as current assessable cost
          try {
            double hourlyPriceExternal = jobUtil.getHourlyPriceExternal(
                projectile.getComputationCache(), ignoreResourceCost);
            // Example: 12.5 h unbilled at an external price of 90 gives CurrentAssessableCost
            // 1125.
            job.setValue("CurrentAssessableCost", hourlyPriceExternal * unBilledTime);
          } catch (DatastoreException ex) {
            application.log(ex);
          }

          // Hidden jobs keep their updated fields but are not added to the selection.
          if (!ignoreUnchargeableJob) {
            selection.addDocumentLink(jobLink);
          }
        }

        return selection;
    }

    /**
     * Show the passed list of jobs for selection by the user
     * who is expected to check for every job row whether it should
     * be included into the current invoice
     * @param view the view to be used as origin of the dialog
     * @param invoiceHeader the invoice header document
     * @param selection the collection of selectable jobs
     */
    public static void showJobs(View view, Document invoiceHeader, CollectionDocument selection, boolean putView) {
        // putView stores the invoice view under CurrentInvoice in application data; the employee
        // dialog passes false because showEmployeeSelection already stored it.
        Application application = view.getApplication();
        if (putView) {
            application.putData("CurrentInvoice", view);
        }

        selection.setType("AddInvoice");

        // check for stored column configs
        Value columnConfig = invoiceHeader.getProperty("ColumnConfig_IncludeJobs");
        // A ColumnConfig_IncludeJobs property on the header restores a saved column layout,
        // restricted to Job documents; without it no list properties are passed.
        Map listProperties = new HashMap();
        if (columnConfig != null) {
            listProperties.put("AllowedDocumentType", new Value("Job"));
            listProperties.put("ColumnConfig", columnConfig);
        }

        // SelectAndIncludeUtil shows the list and ties it to the IncludeJobs action event.
        SelectAndIncludeUtil.show(application, "actionEvent:IncludeJobs", selection, listProperties);
    }


     /**
      * Shows a dialog to select the employee for whom the jobs shall be included into the invoice
      * @param headerDocument the invoice header
      * @param includeAllJobs whether to include jobs without chargeable time as well
      * @param includeOnlyExpenseJobs only jobs whose typeCommission does not equals 'Festpreis' are added
     * @param view the view from which to launch the employee dialog
     */
     public static void showEmployeeSelection(Document headerDocument, boolean includeAllJobs, boolean includeOnlyExpenseJobs, View view) {
        // The employee dialog is shown only when the Projectile customization names project
        // categories for it and the project fits them; otherwise the job list opens directly for
        // all employees.
        Application application = headerDocument.getApplication();
        Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
        InvoiceHeader invUtil = new InvoiceHeader(headerDocument);
        Document project = invUtil.getProjectDocument();

        // check if projectile.config parameter 'ProjectCategoryForEmployeeSelection' exists
        Document config = projectile.getCustomization("Projectile");
        // Missing ProjectCategoryForEmployeeSelection field: list all jobs without asking for an
        // employee.
        if (! config.hasValue("ProjectCategoryForEmployeeSelection")) {
           CollectionDocument selection = findInvoiceableJobs(headerDocument, includeAllJobs, includeOnlyExpenseJobs, view, null);
           showJobs(view, headerDocument, selection, true);
           return;
        }
        // check if project category is configured in config parameter or if it is still null or not set
        if (config.collectionValue("ProjectCategoryForEmployeeSelection").size() < 1) {
           CollectionDocument selection = findInvoiceableJobs(headerDocument, includeAllJobs, includeOnlyExpenseJobs, view, null);
           showJobs(view, headerDocument, selection, true);
           return;
        }
        // skip employee dialog if project category from config is not present in project
        ValueList relevantCategories = config.collectionValue("ProjectCategoryForEmployeeSelection");
        // A project whose Category is set and not listed skips the dialog; a project with no
        // Category still gets it.
        if (! project.getValue("Category").isNull() &&
            ! relevantCategories.contains(project.getValue("Category"))) {

           CollectionDocument selection = findInvoiceableJobs(headerDocument, includeAllJobs, includeOnlyExpenseJobs, view, null);
           showJobs(view, headerDocument, selection, true);
           return;
        }

        Project projectUtil = new Project(project);
        Vector queryProjectExpressions = new Vector();
        // Active must differ from PASSIVE, the same restriction the other job queries use.
        QueryExpression queryExpression = Query.exp("Active", "!=", new Value(ProjectActivity.PASSIVE.toString()));
        queryProjectExpressions.addElement(queryExpression);

        // Only add jobs, where "TypeCommision" does not equal "Festpreis"
        if (includeOnlyExpenseJobs) {
            // With includeOnlyExpenseJobs, "Festpreis" jobs also stay out of the employee choice.
            QueryExpression queryExpression2 = Query.exp("TypeCommision", "!=", new Value("Festpreis"));
            queryProjectExpressions.addElement(queryExpression2);
        }

        CollectionDocument jobs = projectUtil.getActualOfType(true, true, "Job", queryProjectExpressions, null);
        ValueList employees = new ValueListImpl(application);
        for (int j = 0; j < jobs.getDocumentCount(); j++) {
              Document jobDoc = jobs.getDocument(j);
              if (! jobDoc.getValue("Employee").isNull()) {
                      // Each non-empty Employee of a job is added to the choice list.
                      employees.add(jobDoc.getValue("Employee"), (byte) 1);
              }
        }

        // The collection name carries the invoice or delivery note number so dialogs for different
        // documents register different lists; other types use the bare prefix.
        String collectionName = "Employees_for_";
        if (headerDocument.getType().equals("InvoiceHeader")) {
            collectionName += headerDocument.stringValue("Invoice");
        } else if (headerDocument.getType().equals("DeliveryNote")) {
            collectionName += headerDocument.stringValue("DeliveryNote");
        }

        // The invoice view is stored before the dialog opens, so the later showJobs call with
        // putView false still finds it.
        application.putData("CurrentInvoice", view);
        application.getCollectionManager().setCollection(collectionName, employees);

        // The dialog document holds a link field fed by the registered collection, plus hidden
        // Invoice and IncludeAllJobs values that the listener reads back.
        Document dialogData = new DocumentImpl(application);
        try {
            dialogData.addValue("Employee", Value.create((byte) 8), false);
            dialogData.setProperty("Employee", "Collection", new Value(collectionName));
            dialogData.setProperty("Employee", "CaptionsCategory", new Value("Document"));
            dialogData.setProperty("Employee", "ShowCut", new Value("0"));
            dialogData.setProperty("Employee", "ShowPaste", new Value("0"));
            dialogData.addValue("Invoice", new Value(headerDocument.createDocumentLink()), false);
            dialogData.setProperty("Invoice", "Visible", new Value("0"));
            dialogData.addValue("IncludeAllJobs", new Value(includeAllJobs), false);
            dialogData.setProperty("IncludeAllJobs", "Visible", new Value("0"));

            String caption = application.getCaption("Application", "Select employee");
            String caption2 = application.getCaption("Application", "Select employee for whom jobs shall be included into invoice");

            SimpleInputDialog dialog = new SimpleInputDialog("<STRONG>" + caption + "</STRONG><BR>" + caption2, dialogData,
                    new ExtendedActionListener() {
                public void actionPerformed(ActionEvent e) throws Exception {
                    View view = (View) e.getSource();
                    Document data = view.getDocument();
                    final Application application = data.getApplication();
                    if (e.getActionCommand().equals("OK")) {
                        Value selectedEmployee = null;
                        if (! data.getValue("Employee").isNull()) {
                            selectedEmployee = data.getValue("Employee");
                        }
                        // The header is followed from the hidden Invoice link instead of the
                        // enclosing method's variables.
                        Document headerDocument = data.followLink("Invoice");
                        boolean includeAllJobs = data.booleanValue("IncludeAllJobs");
                        View invoiceView = application.getViewManager().getViewForDocument(new DocumentLink(headerDocument));
                        // includeOnlyExpenseJobs is not stored in the dialog, so the list after an
                        // employee choice is built with false; an empty choice lists the jobs of
                        // every employee.
                        CollectionDocument selection = findInvoiceableJobs(headerDocument, includeAllJobs, false, invoiceView, selectedEmployee);
                        // The dialog view is passed to showJobs, and the dialog is closed after
                        // the job list has been shown.
                        showJobs(view, headerDocument, selection, false);
                        application.close(view);
                    } else {
                        application.close(view);
                    }
                }
            });
            try {
                application.show(dialog);
            } catch (ApplicationException ex) {
                application.handleException(ex);
            }
        } catch (DuplicateValueException ex) {
            // ignore
        }

     }


    /**
     * Returns a collective document which contains all resource items of the project's jobs
     * with their assessable time within the validity period of the given invoice header.
     * @param invoiceHeader invoice header document
     * @return the collective document containing all involved resource items
     */
    public static CollectionDocument showInvoiceableResources(Document invoiceHeader) {
        // Totals, per resource item linked from jobs, the assessable time of the job's time
        // trackings marked InternalNote "1" within the header span, next to the summed
        // EstimatedTime.
        Application application = invoiceHeader.getApplication();
        InvoiceHeader invUtil = new InvoiceHeader(invoiceHeader);
        Document project = invUtil.getProjectDocument();
        Project projectUtil = new Project(project);

        Vector queryProjectExpressions = new Vector();
        QueryExpression queryExpression = new QueryExpression(
           "Active", (byte) 1,
           new Value(ProjectActivity.PASSIVE.toString()));
        queryProjectExpressions.addElement(queryExpression);

        CollectionDocument jobs = projectUtil.getActualOfType(true, true, "Job", queryProjectExpressions, null);
        CollectionDocument selection = new CollectionDocumentImpl(application, application.getCaption("Document", "AddInvoiceResources"));

        Map resourceMap = new HashMap();

        for (int i = 0; i < jobs.getDocumentCount(); i++) {
          DocumentLink jobLink = jobs.getDocumentLink(i);
          jobLink.setAccessControl(false);

          Document job = (Document) jobLink.getDocument();
          new Job(job);

          // Jobs without a ResourceItem take no part.
          if (job.hasValue("ResourceItem") && !job.getValue("ResourceItem").isNull()) {

            DocumentLink resourceLink = (DocumentLink) job.documentLinkValue("ResourceItem");

            double estimatedTime = job.doubleValue("EstimatedTime");

            DateTime start = null;
            DateTime end = null;
            // getValue is used here without hasValue, and DateEnd is used as loaded, not moved to
            // the end of its day.
            if (!invoiceHeader.getValue("DateBegin").isNull()) {
              start = invoiceHeader.dateValue("DateBegin");
            }
            if (!invoiceHeader.getValue("DateEnd").isNull()) {
              end = invoiceHeader.dateValue("DateEnd");
            }

            double assessableTime = 0.0;

            // One query per job: TimeTracking rows of this job, SQL_LoadAll set, optional Date
            // bounds, and an InternalNote condition on "1".
            Query ttQuery = new Query();
            ttQuery.setAccessControl(false);
            ttQuery.setDocumentType("TimeTracking");
            ttQuery.setSpecialProperty("SQL_LoadAll", new Value(true));
            ttQuery.add(Query.exp("Job", "=", job.getValue("Job")));
            if (start != null)
              ttQuery.add(Query.exp("Date", ">=", new Value(start)));
            if (end != null)
              ttQuery.add(Query.exp("Date", "<=", new Value(end)));
            ttQuery.add(Query.exp("InternalNote", "~", new Value("1")));
            CollectionDocument ttResourceQuery = application.performQuery(ttQuery);

            for (int t = 0; t < ttResourceQuery.getDocumentCount(); t++) {

              Document ttDoc = ttResourceQuery.getDocument(t);
              TimeTracking ttUtil = new TimeTracking(ttDoc);

              for (int period = 0; period < ttUtil.getPeriodCount(); period++) {

                // Each period is checked again for an InternalNote of exactly "1" before its
                // assessable time is added.
                if (ttUtil.getInternalNote(period) != null && ttUtil.getInternalNote(period).equals("1"))
                  assessableTime += ttUtil.getAssessableTime(period);
              }
            }

            // Index 0 sums assessable hours and index 1 estimated hours; the array stored for a
            // resource is reused, so two jobs on one resource with 4 and 6 assessable hours give
            // 10.
            double[] array = new double[2];

            if (resourceMap.containsKey(resourceLink)) {
              array = (double[]) resourceMap.get(resourceLink);
            }

            array[0] += assessableTime;
            array[1] += estimatedTime;
            resourceMap.put(resourceLink, array);
          }
        } // for each job

        // HashMap iteration order is unspecified, which is why the selection is sorted at the end.
        Iterator iterator = resourceMap.keySet().iterator();

        while (iterator.hasNext()) {
          Document resourceDoc = null;
          DocumentLink resourceLink = (DocumentLink) iterator.next();
          resourceLink.setAccessControl(false);

          // Access errors on the resource item are dropped without logging and the item is left
          // out; datastore errors are logged.
          try {
            resourceDoc = application.getDocument(resourceLink);
          } catch (AccessException ex) {
          } catch (DatastoreException ex) {
            application.log(ex);
          }

          if (resourceDoc != null) {

            double array[] = (double[]) resourceMap.get(resourceLink);

            // Update resource item
            if (resourceDoc.hasValue("CurrentAssessableTime"))
              resourceDoc.setValue("CurrentAssessableTime", array[0]);

            // CurrentAssessableCost is assessable hours times PriceExternal, so 10 h at 45 give
            // 450.
            if (resourceDoc.hasValue("CurrentAssessableCost"))
              resourceDoc.setValue("CurrentAssessableCost", array[0] * (resourceDoc.doubleValue("PriceExternal")));

            // A new link to the loaded item carries the caption into the selection.
            DocumentLink resLink = new DocumentLink(resourceDoc);
            String caption = (String) application.getCaption(resLink, false);
            // Caption is the item caption, assessable hours, then estimated hours.
            caption = caption + " " + StringUtils.printPrecision(array[0], 2) + " h | " + StringUtils.printPrecision(array[1], 2) + " h";

            resLink.setCaption(caption);
            selection.addDocumentLink(resLink);
          }
        }

        selection.getCollection().sort(application);

        return selection;
    }

   /**
    * Returns a collective document containing all anticipated invoices of the given project
    * which are within the validity period of the given invoice header.
    * @param invoiceHeader invoice header document
    * @return collective document containing invoiceable anticipated invoices
    */
    public static CollectionDocument showInvoiceableAnticipatedInvoices(Document invoiceHeader) {
        // A null header gives null instead of a list.
        if (invoiceHeader == null) return null;
        Application application = invoiceHeader.getApplication();

        InvoiceHeader invUtil = new InvoiceHeader(invoiceHeader);
        Document project = invUtil.getProjectDocument();
        Project projectUtil = new Project(project);

        // Dates
        DateTime start = null;
        DateTime end = null;
        if (invoiceHeader.hasValue("DateBegin") && !invoiceHeader.getValue("DateBegin").isNull()) {
          start = invoiceHeader.dateValue("DateBegin");
        }
        if (invoiceHeader.hasValue("DateEnd") && !invoiceHeader.getValue("DateEnd").isNull()) {
          // DateEnd is moved to the end of its day so documents dated on that day still match.
          end = new DateTime(invoiceHeader.dateValue("DateEnd"));
          end.set(Calendar.HOUR_OF_DAY, 23);
          end.set(Calendar.MINUTE, 59);
          end.set(Calendar.SECOND, 59);
          end.set(Calendar.MILLISECOND, 999);
        }

        // Create query expressions for anticipated invoices
        Vector queryExpressions = new Vector();

        // Create query expression for cashup
        QueryExpression queryExpression1 = new QueryExpression("CashUp", (byte) 0, new Value(false));

        QueryExpression queryExpression3 = null;
        QueryExpression queryExpression4 = null;

        // Validity period
        if (start != null) {
          queryExpression3 = new QueryExpression("Date", (byte) 5, new Value(start));
        }
        if (end != null) {
          queryExpression4 = new QueryExpression("Date", (byte) 3, new Value(end));
        }

        // CashUp is always filtered; each set date adds one condition on the Date field.
        queryExpressions.addElement((Object) queryExpression1);

        if (queryExpression3 != null)
          queryExpressions.addElement((Object) queryExpression3);
        if (queryExpression4 != null)
          queryExpressions.addElement((Object) queryExpression4);

        // Create query expressions for projects
        Vector queryProjectExpressions = new Vector();
        QueryExpression queryExpression = new QueryExpression(
           "Active", (byte) 1,
           new Value(ProjectActivity.PASSIVE.toString()));
        queryProjectExpressions.addElement(queryExpression);

        // Perform query
        CollectionDocument anticipatedInvoices = projectUtil.getActualOfType(true, true, "AnticipatedInvoice", queryProjectExpressions, queryExpressions);
        anticipatedInvoices.getCollection().sort(application);

        // This list reuses the AddInvoiceDirectCosts caption as its title.
        CollectionDocument showAnticipatedInvoices = new CollectionDocumentImpl(application, application.getCaption("Document", "AddInvoiceDirectCosts"));

        for (int i = 0; i < anticipatedInvoices.getDocumentCount(); i++) {

          DocumentLink link = anticipatedInvoices.getDocumentLink(i);

          link.setAccessControl(false);
          // Caption ends with the Amount at two decimals.
          String amount = StringUtils.printPrecision(link.getDocument().doubleValue("Amount"), 2);
          String caption = (String) application.getCaption(link, false) + " " + amount;
          link.setCaption(caption);
          showAnticipatedInvoices.addDocumentLink(link);
        }

        // The Entries property carries the IncludeAnticipatedInvoices action event.
        showAnticipatedInvoices.setProperty("Entries", "Action_IncludeAnticipatedInvoices", new Value("actionEvent:IncludeAnticipatedInvoices"));
        showAnticipatedInvoices.setType("AddInvoice");

        return showAnticipatedInvoices;
    }

    /**
     * Returns a collective document containing all budgets of the given project
     * which are within the validity period of the given invoice header.
     * @param invoiceHeader invoice header document
     * @return collective document containing invoiceable budgets
     */
    public static CollectionDocument showInvoiceableBudgets(Document invoiceHeader) {
        // Budgets are matched by their DateBegin/DateEnd span against the header span.
        Application application = invoiceHeader.getApplication();
        InvoiceHeader invUtil = new InvoiceHeader(invoiceHeader);
        Document project = invUtil.getProjectDocument();
        Project projectUtil = new Project(project);

        // Dates
        DateTime start = null;
        DateTime end = null;
        if (invoiceHeader.hasValue("DateBegin") && !invoiceHeader.getValue("DateBegin").isNull()) {
          start = invoiceHeader.dateValue("DateBegin");
        }
        if (invoiceHeader.hasValue("DateEnd") && !invoiceHeader.getValue("DateEnd").isNull()) {
          // DateEnd is moved to the end of its day.
          end = new DateTime(invoiceHeader.dateValue("DateEnd"));
          end.set(Calendar.HOUR_OF_DAY, 23);
          end.set(Calendar.MINUTE, 59);
          end.set(Calendar.SECOND, 59);
          end.set(Calendar.MILLISECOND, 999);
        }

        // Create query expressions for budgets
        Vector queryExpressions = new Vector();

        // Validity period
        if (start != null && end != null) {
          // With both dates, three two-part conditions on DateEnd and DateBegin against start, end
          // and both are joined into one compound, like the travel span check.
          QueryExpression[] qes1 = new QueryExpression[2];
          QueryExpression[] qes2 = new QueryExpression[2];
          QueryExpression[] qes3 = new QueryExpression[2];
          QueryExpression[] qesCompound = new QueryExpression[3];

          qes1[0] = new QueryExpression("DateEnd", (byte) 5, new Value(start));
          qes1[1] = new QueryExpression("DateBegin", (byte) 3, new Value(start));
          qesCompound[0] = new QueryExpression(true, qes1);

          qes2[0] = new QueryExpression("DateEnd", (byte) 5, new Value(end));
          qes2[1] = new QueryExpression("DateBegin", (byte) 3, new Value(end));
          qesCompound[1] = new QueryExpression(true, qes2);

          qes3[0] = new QueryExpression("DateEnd", (byte) 3, new Value(end));
          qes3[1] = new QueryExpression("DateBegin", (byte) 5, new Value(start));
          qesCompound[2] = new QueryExpression(true, qes3);

          queryExpressions.addElement((Object) new QueryExpression(false, qesCompound));

        } else if (start != null) {
          // With only one date, a single condition on the matching field is used.
          QueryExpression queryExpression = new QueryExpression("DateEnd", (byte) 5, new Value(start));
          queryExpressions.addElement((Object) queryExpression);
        } else if (end != null) {
          QueryExpression queryExpression = new QueryExpression("DateBegin", (byte) 3, new Value(end));
          queryExpressions.addElement((Object) queryExpression);
        }

        Vector queryProjectExpressions = new Vector();
        QueryExpression queryExpression = new QueryExpression(
           "Active", (byte) 1,
           new Value(ProjectActivity.PASSIVE.toString()));
        queryProjectExpressions.addElement(queryExpression);

        // Perform query
        CollectionDocument budgets = projectUtil.getActualOfType(true, true, "Budget", queryProjectExpressions, queryExpressions);
        // Budgets are sorted first by Project, then by Budget.
        Sorting s = new Sorting(application);
        s.sort("Project", true);
        s.sort("Budget", true);
        budgets.sort(s);

        CollectionDocument selection = new CollectionDocumentImpl(application, application.getCaption("Document", "AddInvoiceBudgets"));

        for (int i = 0; i < budgets.getDocumentCount(); i++) {

          DocumentLink budgetLink = budgets.getDocumentLink(i);
          budgetLink.setAccessControl(false);

          // Caption appends BudgetExtern as stored text, without the two-decimal formatting of the
          // other lists.
          String caption = application.getCaption(budgetLink, false) + " "  + budgetLink.getDocument().stringValue("BudgetExtern");
          budgetLink.setCaption(caption);
          selection.addDocumentLink(budgetLink);
        }
        // No Entries action is set on this list; only the AddInvoice type.
        selection.setType("AddInvoice");

        return selection;
    }

    /**
     * Returns a collective document containing all direct costs of the given project
     * which are within the validity period of the given invoice header.
     * @param invoiceHeader invoice header document
     * @return collective document containing invoiceable direct costs
     */
    public static CollectionDocument showInvoiceableDirectCosts(Document invoiceHeader) {
        // A null header gives null instead of a list.
        if (invoiceHeader == null) return null;
        Application application = invoiceHeader.getApplication();

        InvoiceHeader invUtil = new InvoiceHeader(invoiceHeader);
        Document project = invUtil.getProjectDocument();
        Project projectUtil = new Project(project);

        // Dates
        DateTime start = null;
        DateTime end = null;
        if (invoiceHeader.hasValue("DateBegin") && !invoiceHeader.getValue("DateBegin").isNull()) {
          start = invoiceHeader.dateValue("DateBegin");
        }
        if (invoiceHeader.hasValue("DateEnd") && !invoiceHeader.getValue("DateEnd").isNull()) {
          // DateEnd is moved to the end of its day.
          end = new DateTime(invoiceHeader.dateValue("DateEnd"));
          end.set(Calendar.HOUR_OF_DAY, 23);
          end.set(Calendar.MINUTE, 59);
          end.set(Calendar.SECOND, 59);
          end.set(Calendar.MILLISECOND, 999);
        }

        // Create query expressions for direct costs
        Vector queryExpressions = new Vector();

        // Create query expression for cashup
        QueryExpression queryExpression1 = new QueryExpression("CashUp", (byte) 0, new Value(false));

        QueryExpression queryExpression3 = null;
        QueryExpression queryExpression4 = null;

        // Validity period
        if (start != null) {
          queryExpression3 = new QueryExpression("Date", (byte) 5, new Value(start));
        }
        if (end != null) {
          queryExpression4 = new QueryExpression("Date", (byte) 3, new Value(end));
        }

        // CashUp is always filtered; each set date adds one Date condition.
        queryExpressions.addElement((Object) queryExpression1);

        if (queryExpression3 != null)
          queryExpressions.addElement((Object) queryExpression3);
        if (queryExpression4 != null)
          queryExpressions.addElement((Object) queryExpression4);

        // Create query expressions for projects
        Vector queryProjectExpressions = new Vector();
        QueryExpression queryExpression = new QueryExpression(
           "Active", (byte) 1,
           new Value(ProjectActivity.PASSIVE.toString()));
        queryProjectExpressions.addElement(queryExpression);

        // Perform query
        CollectionDocument DirectCosts = projectUtil.getActualOfType(true, true, "DirectCost", queryProjectExpressions, queryExpressions);
        // Direct costs keep the application's default sort order.
        DirectCosts.getCollection().sort(application);

        CollectionDocument showDirectCosts = new CollectionDocumentImpl(application, application.getCaption("Document", "AddInvoiceDirectCosts"));

        for (int i = 0; i < DirectCosts.getDocumentCount(); i++) {

          DocumentLink DirectCostLink = DirectCosts.getDocumentLink(i);

          DirectCostLink.setAccessControl(false);
          // Caption ends with the Amount at two decimals, read with access control off.
          String amount = StringUtils.printPrecision(DirectCostLink.getDocument().doubleValue("Amount"), 2);
          String caption = (String) application.getCaption(DirectCostLink, false) + " " + amount;
          DirectCostLink.setCaption(caption);
          showDirectCosts.addDocumentLink(DirectCostLink);
        }

        // The Entries property carries the IncludeDirectCosts action event.
        showDirectCosts.setProperty("Entries", "Action_IncludeDirectCosts", new Value("actionEvent:IncludeDirectCosts"));
        showDirectCosts.setType("AddInvoice");
        return showDirectCosts;
    }

     /**
      * Returns a collective document containing all drives of the given project
      * which are within the validity period of the given invoice header.
      * @param invoiceHeader invoice header document
      * @return collective document containing invoiceable drives
      */
     public static CollectionDocument showInvoiceableDrives(Document invoiceHeader) {
        // A null header gives null instead of a list.
        if (invoiceHeader == null) return null;
        Application application = invoiceHeader.getApplication();
        
        Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);

        InvoiceHeader invUtil = new InvoiceHeader(invoiceHeader);
        Document project = invUtil.getProjectDocument();
        Project projectUtil = new Project(project);

        // Dates
        DateTime start = null;
        DateTime end = null;
        if (invoiceHeader.hasValue("DateBegin") && !invoiceHeader.getValue("DateBegin").isNull()) {
          start = invoiceHeader.dateValue("DateBegin");
        }
        if (invoiceHeader.hasValue("DateEnd") && !invoiceHeader.getValue("DateEnd").isNull()) {
          // DateEnd is moved to the end of its day.
          end = new DateTime(invoiceHeader.dateValue("DateEnd"));
          end.set(Calendar.HOUR_OF_DAY, 23);
          end.set(Calendar.MINUTE, 59);
          end.set(Calendar.SECOND, 59);
          end.set(Calendar.MILLISECOND, 999);
        }

        // Create query expressions for drives
        Vector queryExpressions = new Vector();

        // Create query expression for cashup
        QueryExpression queryExpression1 = new QueryExpression("CashUp", (byte) 0, new Value(false));
        // Drives get the same Travel field condition used for receipts.
        QueryExpression queryExpression2 = new QueryExpression("Travel", (byte) 0, new Value((byte) 8));

        queryExpressions.addElement((Object) queryExpression1);
        queryExpressions.addElement((Object) queryExpression2);

        // Validity period
        if (start != null && end != null) {

          // With both dates, three two-part conditions on DriveEnd and DriveBegin form the span
          // compound; with one date, a single condition is used.
          QueryExpression[] qes1 = new QueryExpression[2];
          QueryExpression[] qes2 = new QueryExpression[2];
          QueryExpression[] qes3 = new QueryExpression[2];
          QueryExpression[] qesCompound = new QueryExpression[3];

          qes1[0] = new QueryExpression("DriveEnd", (byte) 5, new Value(start));
          qes1[1] = new QueryExpression("DriveBegin", (byte) 3, new Value(start));
          qesCompound[0] = new QueryExpression(true, qes1);

          qes2[0] = new QueryExpression("DriveEnd", (byte) 5, new Value(end));
          qes2[1] = new QueryExpression("DriveBegin", (byte) 3, new Value(end));
          qesCompound[1] = new QueryExpression(true, qes2);

          qes3[0] = new QueryExpression("DriveEnd", (byte) 3, new Value(end));
          qes3[1] = new QueryExpression("DriveBegin", (byte) 5, new Value(start));
          qesCompound[2] = new QueryExpression(true, qes3);

          queryExpressions.addElement((Object) new QueryExpression(false, qesCompound));

        } else if (start != null) {

          QueryExpression queryExpression = new QueryExpression("DriveEnd", (byte) 5, new Value(start));
          queryExpressions.addElement((Object) queryExpression);
        } else if (end != null) {

          QueryExpression queryExpression = new QueryExpression("DriveBegin", (byte) 3, new Value(end));
          queryExpressions.addElement((Object) queryExpression);
        }

        QueryExpression queryExpression3 = null;

        // Add to-be-billed query expression if "Drive" has "ToBeBilled" field
        DocumentTemplate driveTemplate = application.getTemplate("Drive");

        // ToBeBilled is filtered only when the Drive template defines the field.
        if (driveTemplate.hasValue("ToBeBilled")) {
          queryExpression3 = new QueryExpression("ToBeBilled", (byte) 0, new Value(true));
        }

        if (queryExpression3 != null)
          queryExpressions.addElement((Object) queryExpression3);

        // Create query expressions for projects
        Vector queryProjectExpressions = new Vector();
        QueryExpression queryExpression = new QueryExpression(
           "Active", (byte) 1,
           new Value(ProjectActivity.PASSIVE.toString()));
        queryProjectExpressions.addElement(queryExpression);

        // Perform query
        CollectionDocument drives = projectUtil.getActualOfType(true, true, "Drive", queryProjectExpressions, queryExpressions);
        drives.getCollection().sort(application);

        CollectionDocument showDrives = new CollectionDocumentImpl(application, application.getCaption("Document", "AddInvoiceDrives"));

        // UnproductiveCosts from the ProjectControlling customization hides drives booked on those
        // costs.
        ValueList unproductiveCosts = new ValueListImpl(application);
        Document projectControllingConfig = projectile.getCustomization("ProjectControlling");
        if (projectControllingConfig != null &&
            projectControllingConfig.hasValue("UnproductiveCosts")) {
            unproductiveCosts = projectControllingConfig.collectionValue("UnproductiveCosts");
        }

        for (int i = 0; i < drives.getDocumentCount(); i++) {
          Document driveDoc = drives.getDocument(i);
          if (unproductiveCosts.size() > 0 && !driveDoc.getValue("Cost").isNull()) {
              Value costValue = driveDoc.getValue("Cost");
              if (unproductiveCosts.contains(costValue)) {
                  continue;
              }
          }
          Drive driveUtil = new Drive(driveDoc);
          // driveCost is called with the drive's alternative setting; element 1 of its result is
          // the billing sum.
          double driveCost[] = driveUtil.driveCost(driveUtil.getAlternative());
          double sum = driveCost[1];

          // BillingAmount is set on the drive without a save.
          driveDoc.setValue("BillingAmount", sum);

          DocumentLink driveLink = drives.getDocumentLink(i);
          driveLink.setAccessControl(false);

          // The caption reads BillingAmount back as text from the document behind the link.
          String caption = application.getCaption(driveLink, false) + " " +  driveLink.getDocument().stringValue("BillingAmount");

          driveLink.setCaption(caption);
          showDrives.addDocumentLink(driveLink);
        }

        // The Entries property carries the IncludeDrives action event.
        showDrives.setProperty("Entries", "Action_IncludeDrives", new Value("actionEvent:IncludeDrives"));
        showDrives.setType("AddInvoice");
        return showDrives;
    }
     
    /**
     * Returns a collective document containing all item sheets of the given project
     * which are within the validity period of the given invoice header.
     * @param invoiceHeader invoice header document
     * @return collective document containing invoiceable item sheets
     */
    public static CollectionDocument showInvoiceableItemSheets(Document invoiceHeader) {
       // A null header gives null instead of a list.
       if (invoiceHeader == null) return null;
       Application application = invoiceHeader.getApplication();

        Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
        
       InvoiceHeader invUtil = new InvoiceHeader(invoiceHeader);
       Document project = invUtil.getProjectDocument();
       Project projectUtil = new Project(project);

       // Dates
       DateTime start = null;
       DateTime end   = null;

       if (invoiceHeader.hasValue("DateBegin") && !invoiceHeader.getValue("DateBegin").isNull()) {
         start = invoiceHeader.dateValue("DateBegin");
       }
       if (invoiceHeader.hasValue("DateEnd") && !invoiceHeader.getValue("DateEnd").isNull()) {
         // DateEnd is moved to the end of its day.
         end = new DateTime(invoiceHeader.dateValue("DateEnd"));
         end.set(Calendar.HOUR_OF_DAY, 23);
         end.set(Calendar.MINUTE, 59);
         end.set(Calendar.SECOND, 59);
         end.set(Calendar.MILLISECOND, 999);
       }

       // Create query expressions for itemSheets
       Vector queryExpressions = new Vector();

       // Create query expression for cashup
       QueryExpression queryExpression1 = new QueryExpression("CashUp", (byte) 0, new Value(false));
       QueryExpression queryExpression3 = null;
       QueryExpression queryExpression4 = null;

       // Validity period
       if (start != null) {
         queryExpression3 = new QueryExpression("Date", (byte) 5, new Value(start));
       }
       if (end != null) {
         queryExpression4 = new QueryExpression("Date", (byte) 3, new Value(end));
       }

       // CashUp is always filtered; each set date adds one Date condition.
       queryExpressions.addElement((Object) queryExpression1);

       if (queryExpression3 != null)
         queryExpressions.addElement((Object) queryExpression3);

       if (queryExpression4 != null)
         queryExpressions.addElement((Object) queryExpression4);

       // Create query expressions for projects
       Vector queryProjectExpressions = new Vector();

       QueryExpression queryExpression = new QueryExpression(
          "Active", (byte) 1, new Value(ProjectActivity.PASSIVE.toString()));
       queryProjectExpressions.addElement(queryExpression);

       // Perform query
       CollectionDocument itemSheets = projectUtil.getActualOfType(true, true, "ItemSheet", queryProjectExpressions, queryExpressions);
       itemSheets.getCollection().sort(application);

       CollectionDocument showItemSheets = new CollectionDocumentImpl(application, application.getCaption("Document", "AddInvoiceItemSheets"));

        // UnproductiveCosts hides item sheets booked on those costs.
        ValueList unproductiveCosts = new ValueListImpl(application);
        Document projectControllingConfig = projectile.getCustomization("ProjectControlling");
        if (projectControllingConfig != null &&
            projectControllingConfig.hasValue("UnproductiveCosts")) {
            unproductiveCosts = projectControllingConfig.collectionValue("UnproductiveCosts");
        }

       for (int i = 0; i < itemSheets.getDocumentCount(); i++) {

         Document itemSheetDoc = itemSheets.getDocument(i);
        if (unproductiveCosts.size() > 0 && !itemSheetDoc.getValue("Cost").isNull()) {
            Value costValue = itemSheetDoc.getValue("Cost");
            if (unproductiveCosts.contains(costValue)) {
                continue;
            }
        }
         DocumentLink itemSheetLink = itemSheets.getDocumentLink(i);
         itemSheetLink.setAccessControl(false);

         // The open amount is AmountTotal less BilledAmount when that field exists, so 500 total
         // with 200 billed leaves 300.
         double  amount = itemSheetDoc.doubleValue("AmountTotal");
         if (itemSheetDoc.hasValue("BilledAmount")) {
            amount = amount - itemSheetDoc.doubleValue("BilledAmount");
         }
         // save the current invoiceable amount in a field of the document
         if (itemSheetDoc.hasValue("CurrentAssessableCost")) {
            // The open amount is stored in CurrentAssessableCost when the template has it, without
            // a save.
            itemSheetDoc.setValue("CurrentAssessableCost", amount);
         }
         String amountStr = StringUtils.printPrecision(amount, 2);

         // Caption ends with the open amount at two decimals.
         String caption = (String) application.getCaption(itemSheetLink, false) + " " + amountStr;
         itemSheetLink.setCaption(caption);
         showItemSheets.addDocumentLink(itemSheetLink);
       }

       // The Entries property carries the IncludeItemSheets action event.
       showItemSheets.setProperty("Entries", "Action_IncludeItemSheets", new Value("actionEvent:IncludeItemSheets"));
       showItemSheets.setType("AddInvoice");
       return showItemSheets;
    }

    /**
     * Returns a collective document containing all foreign invoice lines of the given project
     * which are within the validity period of the given invoice header.
     * @param invoiceHeader invoice header document
     * @return collective document containing invoiceable foreign invoice lines
     */
    public static CollectionDocument showInvoiceableForeignInvoiceLines(Document invoiceHeader) {
      // A null header gives null instead of a list.
      if (invoiceHeader == null) return null;
      Application application = invoiceHeader.getApplication();

      Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
      InvoiceHeader invUtil = new InvoiceHeader(invoiceHeader);
      Document project = invUtil.getProjectDocument();
      Project projectUtil = new Project(project);

      // Dates
      DateTime start = null;
      DateTime end = null;

      if (invoiceHeader.hasValue("DateBegin") && !invoiceHeader.getValue("DateBegin").isNull()) {
        start = invoiceHeader.dateValue("DateBegin");
      }
      if (invoiceHeader.hasValue("DateEnd") && !invoiceHeader.getValue("DateEnd").isNull()) {
        // DateEnd is moved to the end of its day; the dates are compared in code below, not in the
        // query.
        end = new DateTime(invoiceHeader.dateValue("DateEnd"));
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        end.set(Calendar.MILLISECOND, 999);
      }

      // Create query expressions for foreign invoice lines
      Vector queryExpressions = new Vector();

      // Create query expression for cashup
      QueryExpression queryExpression1 = new QueryExpression("CashUp", (byte) 0, new Value(false));

      // Only CashUp is filtered in the query.
      queryExpressions.addElement((Object) queryExpression1);

      // Create query expressions for projects
      Vector queryProjectExpressions = new Vector();

      QueryExpression queryExpression = new QueryExpression(
         "Active", (byte) 1, new Value(ProjectActivity.PASSIVE.toString()));
      queryProjectExpressions.addElement(queryExpression);

      // Perform query
      CollectionDocument foreignInvoiceLines = projectUtil.getActualOfType(true, true, "ForeignInvoiceLine", queryProjectExpressions, queryExpressions);

      CollectionDocument showForeignInvoiceLines = new CollectionDocumentImpl(application, application.getCaption("Document", "AddInvoiceForeignInvoiceLines"));
      // UnproductiveCosts hides foreign lines booked on those costs.
      ValueList unproductiveCosts = new ValueListImpl(application);
      Document projectControllingConfig = projectile.getCustomization("ProjectControlling");
      if (projectControllingConfig != null &&
          projectControllingConfig.hasValue("UnproductiveCosts")) {
          unproductiveCosts = projectControllingConfig.collectionValue("UnproductiveCosts");
      }

      for (int i = 0; i < foreignInvoiceLines.getDocumentCount(); i++) {

          if (unproductiveCosts.size() > 0) {
              Document filDoc = foreignInvoiceLines.getDocument(i);
              if (!filDoc.getValue("Cost").isNull()) {
                  Value costValue = filDoc.getValue("Cost");
                  if (unproductiveCosts.contains(costValue)) {
                      continue;
                  }
              }
          }

          DocumentLink jobLink = foreignInvoiceLines.getDocumentLink(i);
          // The foreign line's link has access control off for its caption.
          jobLink.setAccessControl(false);

          Document foreignInvoiceLine = foreignInvoiceLines.getDocument(i);
          Document foreignInvoice = null;

          try {
               // Lines without an Invoice link are skipped. A failed invoice lookup is logged and
               // leaves foreignInvoice null, which the status check then skips.
               if (!foreignInvoiceLine.hasValue("Invoice") || foreignInvoiceLine.getValue("Invoice").isNull()) {
                    // Skip line if it does not belong to a foreign invoice
                    continue;
               } else {
                    DocumentLink link = (DocumentLink) foreignInvoiceLine.documentLinkValue("Invoice");
                    link.setAccessControl(false);
                    foreignInvoice = (Document) application.getDocument(link);
               }
          } catch (DatastoreException ex) {
            application.log(ex);
          } catch (AccessException ex) {
            application.log(ex);
          }

          // Only lines of foreign invoices in the BILLED state are offered.
          if ((foreignInvoice != null && foreignInvoice.hasValue("InvoiceStatus") && !foreignInvoice.getValue("InvoiceStatus").isNull() &&
            foreignInvoice.stringValue("InvoiceStatus").equals( InvoiceStatus.BILLED.toString())) == false) {
            continue; // Skip invoice if invoice is not billed
          }

          // Only take the foreign line if its invoice lies within the given date span,
          // based on DateBegin/DateEnd or on the InvoiceDate of the foreign invoice.
          boolean takeForeignInvoice = false;

          DateTime forStart = null;
          DateTime forEnd = null;
          DateTime forDate = null;

          // All three dates of the foreign invoice decide the date match below.
          forStart = foreignInvoice.dateValue("DateBegin");
          forEnd = foreignInvoice.dateValue("DateEnd");
          forDate = foreignInvoice.dateValue("InvoiceDate");

          // With no header dates, every billed line passes.
          if (start == null && end == null) { // No limits defined
            takeForeignInvoice = true;
          } else {

            // A foreign invoice with none of the three dates also passes.
            if (forStart == null && forEnd == null && forDate == null) {
              // No date field (DateBegin, DateEnd, InvoiceDate) defined in the foreign invoice
              takeForeignInvoice = true;
            } else {
              // With both foreign span dates, overlap decides when the header has both dates; with
              // only a header end, the foreign start must not be after it; with only a header
              // start, nothing in this branch accepts the line.
              if (forStart != null && forEnd != null) {
                if (start != null && end != null) {

                  // DateBegin of former invoice is defined till DateEnd
                  TimePeriod invPeriod = new TimePeriod(start, end);
                  TimePeriod forPeriod = new TimePeriod(forStart, forEnd);

                  // TimePeriod.overlaps compares the header span with the foreign span.
                  if (invPeriod.overlaps(forPeriod)) {
                    takeForeignInvoice = true;
                  }
                } else if (end != null) {

                  if (forStart.compare(end) <= 0) {
                    takeForeignInvoice = true;
                  }
                }

              } else if (forDate != null) {

                // Former invoice was based on invoice date
                if (start != null && end != null) {

                  // Without a foreign span, InvoiceDate must lie within the header span including
                  // both ends; a single header bound checks only its own side.
                  if (start.compare(forDate) <= 0 && end.compare(forDate) >= 0) {
                    takeForeignInvoice = true;
                  }
                } else if (start != null) {

                  if (start.compare(forDate) <= 0) {
                    takeForeignInvoice = true;
                  }

                } else if (end != null) {

                  if (end.compare(forDate) >= 0) {
                    takeForeignInvoice = true;
                  }
                }
              }
            }
          }

          if (takeForeignInvoice) {

            // Caption appends AmountInternal as stored text.
            String caption = (String) application.getCaption(jobLink, false) + " " + jobLink.getDocument().stringValue("AmountInternal");
            jobLink.setCaption(caption);

            showForeignInvoiceLines.addDocumentLink(jobLink);

          }
        }

        // Sorted by the application's descriptive sorting after filtering.
        showForeignInvoiceLines.sort(application.getDescriptiveSorting());

        // The Entries property carries the IncludeForeignInvoices action event.
        showForeignInvoiceLines.setProperty("Entries", "Action_IncludeForeignInvoices", new Value("actionEvent:IncludeForeignInvoices"));
        showForeignInvoiceLines.setType("AddInvoice");
        return showForeignInvoiceLines;
    }

  /**
   * Returns a collective document containing all fix price subprojects
   * of the current project which are not passive.
   * The subprojects are NOT referenced by an invoice yet
   * @param invoiceHeader invoice header document
   * @return collective document containing fix price subprojects
   */
  public static CollectionDocument showFixPriceProjects(Document invoiceHeader) {
    // A null header gives null instead of a list.
    if (invoiceHeader == null)
      return null;
    Application application = invoiceHeader.getApplication();

    InvoiceHeader invUtil = new InvoiceHeader(invoiceHeader);
    Document project = invUtil.getProjectDocument();
    new Project(project);

    // Passive states come from ProjectWorkflowConfig, not from the single PASSIVE value used
    // elsewhere.
    ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig)application.getComponentOfType(ProjectWorkflowConfig.class);
    Collection passiveStates = projectWorkflowConfig.getPassiveStates();

    Query query = new Query();
    query.setDocumentType("Project");
    query.setAccessControl(false);
    // Candidates are projects whose TopProject is this project, whose Project value differs from
    // it, and whose TypeCommision is "Festpreis".
    query.add(Query.exp("TopProject", "=", new Value(project.createDocumentLink())));
    query.add(Query.exp("Project", "!=", project.getValue("Project")));
    query.add(Query.exp("TypeCommision", "=", new Value("Festpreis")));
    // exclude states contained in passiveStates
    QueryExpression[] passiveExp = new QueryExpression[passiveStates.size()];
    int expIndex = 0;
    for (Iterator iterator = passiveStates.iterator(); iterator.hasNext();) {
      // One Active condition against each passive state is built and all are joined into one
      // compound.
      passiveExp[expIndex] = new QueryExpression(Query.exp("Active", "!=", (Value)iterator.next()));
      expIndex++;
    }
    query.add(new QueryExpression(false, passiveExp));
    CollectionDocument fixPriceSubprojects = application.performQuery(query);

    fixPriceSubprojects.getCollection().sort(application);

    CollectionDocument showFixPriceSubprojects = new CollectionDocumentImpl(application, application.getCaption("Document", "AddFixPriceSubprojects"));

    CollectionDocument uninvoicedSubprojects = new CollectionDocumentImpl(application);

    // Sort out the fix price subprojects which are already referenced by an invoice
    for (int i = 0; i < fixPriceSubprojects.getDocumentCount(); i++) {
      // A subproject counts as invoiced when any InvoiceLine has it as Source and that line's
      // header is not CANCELLED; one query runs per subproject.
      DocumentLink fixPriceSubprojectsLink = fixPriceSubprojects.getDocumentLink(i);
      Query q = new Query();
      q.setDocumentType("InvoiceLine");
      q.setAccessControl(false);
      q.add(Query.exp("Source", "=", new Value(fixPriceSubprojectsLink)));
      q.add(Query.exp("Invoice", "->", "InvoiceHeader"));
      q.add(Query.exp("InvoiceHeader.InvoiceStatus", "!=", new Value(InvoiceStatus.CANCELLED.toString())));
      CollectionDocument result = application.performQuery(q);
      if (result.getDocumentCount() < 1) {
        uninvoicedSubprojects.addDocument(fixPriceSubprojects.getDocument(i));
      }
    }

    for (int i = 0; i < uninvoicedSubprojects.getDocumentCount(); i++) {
      DocumentLink fixPriceSubprojectsLink = uninvoicedSubprojects.getDocumentLink(i);

      // The caption amount is Project.getProjectFixPrice for the subproject.
      double fixedPrice = Project.getProjectFixPrice(uninvoicedSubprojects.getDocument(i));

      fixPriceSubprojectsLink.setAccessControl(false);
      String amount = StringUtils.printPrecision(fixedPrice, 2);
      String caption = (String) application.getCaption(fixPriceSubprojectsLink, false) + " " + amount;
      fixPriceSubprojectsLink.setCaption(caption);
      showFixPriceSubprojects.addDocumentLink(fixPriceSubprojectsLink);
    }

    // The Entries property carries the IncludeFixPriceSubprojects action event.
    showFixPriceSubprojects.setProperty("Entries", "Action_IncludeFixPriceSubprojects", new Value("actionEvent:IncludeFixPriceSubprojects"));
    showFixPriceSubprojects.setType("AddInvoice");
    return showFixPriceSubprojects;
  }

    /**
     * Shows a dialog to add a trade discount position to the given document.
     * @param document the offer or invoice to which the discount shall be added
     */
    public static void createTradeDiscountPosition(final Document document, boolean isRebate) {
        // Uses TradeDiscount as the percentage field and forbids negative amounts.
        createTradeDiscountPosition(document, isRebate, false, "TradeDiscount");
    }

        /**
     * Second methode to add a trade discount position
     * @param document the offer or invoice to which the specified discount value shall be added
     * @param percentField the field of the offer or invoice to which the trade discount should be added
     */
    public static void createTradeDiscountPosition(final Document document, boolean isRebate, final boolean allowNegativeAmounts, String percentField) {
        // A null document opens no dialog.
        if (document == null) return;

        // Field and type names default to invoices; OfferHeader and DeliveryNote documents use
        // their own names instead.
        String netAmountField = "InvoiceAmount";
        String positionType = "InvoiceLine";
        String documentReference = "Invoice";

        if (document.getType().equals("OfferHeader")) {
            netAmountField = "Amount";
            positionType = "OfferLine";
            documentReference = "Offer";
        } else if (document.getType().equals("DeliveryNote")) {
            netAmountField = "DeliveryNoteAmount";
            positionType = "DeliveryNoteLine";
            documentReference = "DeliveryNote";
        }

        Application application = document.getApplication();
        // The document's net amount and current percentage pre-fill the dialog.
        double netAmount = document.doubleValue(netAmountField);
        double discountPercent = document.doubleValue(percentField);

        Document data = new DocumentImpl(application);
        DocumentLink invoiceLink = document.createDocumentLink();
        invoiceLink.setAccessControl(false);

        // The document is wrapped only to reach getCustomer, which needs a Project link and works
        // the same for offers and delivery notes.
        InvoiceHeader invUtil = new InvoiceHeader(document);
        Document customer = invUtil.getCustomer();
        if (customer != null) {
          // look for existing discount position
          Query query = new Query();
          query.setDocumentType(positionType);
          query.setAccessControl(false);
          query.add(Query.exp(documentReference, "=", new Value(document.createDocumentLink())));
          query.add(Query.exp("Source", "=", new Value(customer.createDocumentLink())));
          CollectionDocument result = application.performQuery(query);
          // An existing position of this document whose Source is the customer is the earlier
          // discount. Its AmountExternal is taken off the net: a net of 950 holding a −50 position
          // becomes 1000, and 5 percent gives 50.
          if (result.getDocumentCount() > 0) {
            Document positionDoc = result.getDocument(0);
            netAmount -= positionDoc.doubleValue("AmountExternal");
          }
        }

        // Suggested amount is percentage times net over 100.
        double discountAmount = (discountPercent * netAmount) / 100;

        try {
            // Visible fields hold the editable percent and amount; hidden copies keep the starting
            // values so the listener can tell which of the two was changed.
            data.addValue("TradeDiscountPercent", new Value(discountPercent), false);
            data.setProperty("TradeDiscountPercent", "Precision", new Value(2));
            data.setProperty("TradeDiscountPercent", "Unit", new Value("%"));
            data.addValue("TradeDiscountPercentHidden", new Value(discountPercent), false);
            data.setProperty("TradeDiscountPercentHidden", "Visible", new Value(0));

            data.addValue("TradeDiscountAmount", new Value(discountAmount), false);
            data.setProperty("TradeDiscountAmount", "SubType", new Value("MONEY"));
            data.addValue("TradeDiscountAmountHidden", new Value(discountAmount), false);
            data.setProperty("TradeDiscountAmountHidden", "Visible", new Value(false));

            data.addValue("Document", new Value(new DocumentLink(document)), false);
            data.setProperty("Document", "Visible", new Value(false));

            // Customer starts empty and is filled only when a customer was found; the listener
            // uses it to find and reuse an earlier position.
            data.addValue("Customer", new Value((byte) 8), false);
            data.setProperty("Customer", "Visible", new Value(false));
            if (customer != null) {
              data.setValue("Customer", customer.createDocumentLink());
            }

            // The flags and the name of the percentage field go into hidden fields because the
            // listener reads them back from the dialog document.
            data.addValue("IsRebate", new Value(isRebate), false);
            data.setProperty("IsRebate", "Visible", new Value(false));

            data.addValue("AllowNegative", new Value(allowNegativeAmounts), false);
            data.setProperty("AllowNegative", "Visible", new Value(false));

            data.addValue("PercentageField", new Value(percentField), false);
            data.setProperty("PercentageField", "Visible", new Value(false));

        } catch (DuplicateValueException ex) {
            // Ignore this exception
        }

        String topic = "";
        String type = " " + application.getCaption("Document", document.getType());

        // For a rebate with a percentage field other than TradeDiscount or SumProjectSurcharges
        // the topic stays empty.
        if (isRebate) {
            if (percentField.equals("TradeDiscount")) {
                topic = application.getCaption("Application", "Grant trade discount on") + type;
            } else if (percentField.equals("SumProjectSurcharges")) {
                topic = application.getCaption("Application", "Discount on") + type;
            }
        } else {
            topic = application.getCaption("Application", "Add surcharge to") + type;
        }

        String text = application.getCaption("Application","Please enter precentage or absolute amount of rebate.");
        SimpleInputDialog dialog = new SimpleInputDialog("<STRONG>"+topic+"</STRONG><BR>" + text, data,
            new ExtendedActionListener() {
                public void actionPerformed(ActionEvent e) throws Exception {
                    View view = (View) e.getSource();
                    Document data = view.getDocument();
                    Application application = data.getApplication();
                    boolean isRebate = data.booleanValue("IsRebate");
                    boolean allowNegativeAmounts = data.booleanValue("AllowNegative");
                    String percentField = data.stringValue("PercentageField");

                    // Any command other than OK only closes the dialog.
                    if (e.getActionCommand().equals("OK")) {

                        // The document is loaded again from the hidden link and its field names
                        // are chosen again from its type.
                        Document localDocument = application.getDocument(data.documentLinkValue("Document"));

                        String netAmountField = "InvoiceAmount";
                        String grosAmountField = "InvoiceTotal";
                        String documentReference = "Invoice";
                        String positionType = "InvoiceLine";
                        String positionsField = "InvoiceLines";

                        if (localDocument.getType().equals("OfferHeader")) {
                            netAmountField = "Amount";
                            grosAmountField = "OfferTotal";
                            documentReference = "Offer";
                            positionType = "OfferLine";
                            positionsField = "OfferLines";
                        } else if (localDocument.getType().equals("DeliveryNote")) {
                            netAmountField = "DeliveryNoteAmount";
                            grosAmountField = "DeliveryNoteTotal";
                            documentReference = "DeliveryNote";
                            positionType = "DeliveryNoteLine";
                            positionsField = "DeliveryNoteLines";
                        }

                        DocumentLink customerLink = null;
                        if (!data.getValue("Customer").isNull()) {
                          customerLink = data.documentLinkValue("Customer");
                        }
                        // Net amount is read fresh, so changes made while the dialog was open are
                        // included.
                        double netAmount = localDocument.doubleValue(netAmountField);
                        double percentBefore = data.doubleValue("TradeDiscountPercentHidden");
                        double amountBefore = data.doubleValue("TradeDiscountAmountHidden");
                        double percentAfter = data.doubleValue("TradeDiscountPercent");
                        double amountAfter = data.doubleValue("TradeDiscountAmount");

                        // Check existing document
                        double percentResult = percentAfter;
                        double amountResult = amountAfter;

                        boolean createNewPosition = true;
                        // A new position is created up front and replaced by the existing one if
                        // the query finds it; createNewPosition records which case applies for the
                        // total below.
                        Document positionDoc = (Document) application.createDocument(positionType);
                        if (customerLink != null) {
                          // look for existing discount position
                          Query query = new Query();
                          query.setDocumentType(positionType);
                          query.setAccessControl(false);
                          query.add(Query.exp(documentReference, "=", new Value(localDocument.createDocumentLink())));
                          query.add(Query.exp("Source", "=", new Value(customerLink)));
                          CollectionDocument result = application.performQuery(query);
                          if (result.getDocumentCount() > 0) {
                            positionDoc = result.getDocument(0);
                            // As in the suggestion, the earlier position's amount is taken off the
                            // net before the new amount is derived.
                            netAmount -= positionDoc.doubleValue("AmountExternal");
                            createNewPosition = false;
                          }
                        }

                        // A changed percent takes priority over a changed amount: 5 percent on a
                        // net of 1000 gives 50.
                        if (percentBefore!= percentAfter) {
                            if (percentAfter <= 0.0 && !allowNegativeAmounts) {
                                view.showDialog(new ViewDialog((byte) 2, application.getCaption("Application", "Please enter a percentage amount > 0"), null));
                                return;
                            }
                            amountResult = (percentAfter * netAmount) / 100;
                        } else if (amountBefore != amountAfter) {
                            if (amountAfter <= 0.0 && !allowNegativeAmounts) {
                                view.showDialog(new ViewDialog((byte) 2, application.getCaption("Application", "Please enter a amount > 0"), null));
                                return;
                            }

                            // When only the amount changed, the percent follows as 100 * amount /
                            // net, so 80 on 1000 gives 8; a net of 0 or less gives 0 percent.
                            if (netAmount > 0) {
                              percentResult = (100 * amountAfter / netAmount);
                            } else {
                              percentResult = 0;
                            }
                        } else {
                            // When neither value changed, the pre-filled values are kept after the
                            // same positivity checks.
                            if (percentAfter <= 0.0 && !allowNegativeAmounts) {
                                view.showDialog(new ViewDialog((byte) 2, application.getCaption("Application", "Please enter a percentage amount > 0"), null));
                                return;
                            } else if (percentAfter < 0.0 && amountAfter <= 0.0 && !allowNegativeAmounts) {
                                view.showDialog(new ViewDialog((byte) 2, application.getCaption("Application", "Please enter a amount > 0"), null));
                                return;
                            }
                        }

                        // Based on inputs create percentResult, amountResult plus description
                        String description = "";
                        // With negative amounts allowed the sign decides the kind: a negative
                        // amount makes a rebate, zero or more a surcharge.
                        if (allowNegativeAmounts) {
                            if (amountResult < 0.0) {
                                isRebate = true;
                            } else {
                                isRebate = false;
                            }
                        }

                        // Description states the percent at two decimals as trade discount or
                        // surcharge text.
                        if (isRebate) {
                          description = new LocalizedString("Application", "$0 % trade discount", StringUtils.printPrecision(percentResult, 2)).toString(application);
                        } else {
                          description = new LocalizedString("Application", "$0 % surcharge", StringUtils.printPrecision(percentResult, 2)).toString(application);
                        }

                        positionDoc.setValue(documentReference, localDocument.createDocumentLink());
                        positionDoc.setValue("Description", description);

                        // Rebates are stored as negative amounts
                        if (isRebate) {
                            // Rebates are stored negative whatever sign was entered: 50 and −50
                            // both become −50 in all three amount fields.
                            if (amountResult < 0.0) {
                                positionDoc.setValue("AmountInternal", amountResult);
                                positionDoc.setValue("AmountExternalOriginal", amountResult);
                                positionDoc.setValue("AmountExternal", amountResult);
                            } else {
                                positionDoc.setValue("AmountInternal", (0.0 - amountResult));
                                positionDoc.setValue("AmountExternalOriginal", (0.0 - amountResult));
                                positionDoc.setValue("AmountExternal", (0.0 - amountResult));
                            }
                        } else {
                            // Surcharges are stored with the sign they have.
                            positionDoc.setValue("AmountInternal", amountResult);
                            positionDoc.setValue("AmountExternalOriginal", amountResult);
                            positionDoc.setValue("AmountExternal", amountResult);
                        }

                        // Cost is taken from the ProjectCost document held in application data.
                        positionDoc.setValue("Cost", new DocumentLink((Document) application.getData("ProjectCost")));

                        // Link the customer as source
                        positionDoc.setValue("Source", data.getValue("Customer"));
                        // The position is saved before the header totals are computed, so a reused
                        // position already carries its new amount when the lines are read.
                        positionDoc.save(true);

                        // Datastore actions stay off until after the header has been saved.
                        application.getDatastore("Default").activateActions(false);

                        // The percentage field on the document is updated for rebates or when
                        // negative amounts are allowed; a plain surcharge leaves it.
                        if (isRebate || allowNegativeAmounts) {
                            localDocument.setValue(percentField, percentResult);
                        }

                        DocumentLink vatLink = (DocumentLink) localDocument.documentLinkValue("ValueAddedTax");
                        if (vatLink != null) vatLink.setAccessControl(false);

                        Document vat = null;

                        try {
                            vat = vatLink == null ? null : application.getDocument(vatLink);
                        } catch (DatastoreException ex) {
                            application.log(ex);
                        } catch (AccessException ex) {
                            application.log(ex);
                        }

                        // The rate defaults to 0 when no VAT is linked or the load fails.
                        double taxAmountDouble = 0.0;
                        if (vat != null) {
                            Value taxAmount = vat.getValue("TaxAmount");
                            taxAmountDouble = taxAmount.doubleValue();
                        }

                        // The net total is rebuilt from the lines currently listed on the
                        // document.
                        ValueList lines = localDocument.collectionValue(positionsField);
                        double positionAmountsSum = 0.0;

                        // Scope: Go through all positions (to sum up external amounts)
                        for (int i = 0; i < lines.size(); i++) {

                            Value lineKey = new Value(lines.get(i).documentLinkValue());

                            DocumentLink link = lineKey.documentLinkValue();
                            Document lineDoc = null;
                            try {
                              lineDoc = application.getDocument(link);
                            } catch (DatastoreException ex) {
                              application.log(ex);
                            } catch (AccessException ex) {
                              application.log(ex);
                            }

                            if (lineDoc != null) {
                              // count only external values of positions
                              double amount = lineDoc.doubleValue("AmountExternal");
                              Value amountRounded = new Value(amount);
                              // Each amount is rounded to two decimals before being added, so the
                              // total matches the sum of the printed line amounts.
                              amountRounded.round(2);
                              positionAmountsSum += amountRounded.doubleValue();
                            }
                        }

                        // Adjust sums if new position shall be created
                        if (createNewPosition) {
                          // A new position is not yet listed, so its amount is added by hand. For
                          // a rebate the sum drops by the amount's size whichever sign it has: 50
                          // and −50 both lower it by 50.
                          if (isRebate) {
                            if (amountResult > 0) {
                              positionAmountsSum = positionAmountsSum - amountResult;
                            } else {
                              positionAmountsSum = positionAmountsSum + amountResult;
                            }
                          } else {
                            positionAmountsSum = positionAmountsSum + amountResult;
                          }
                        }

                        // Edit general possition amount
                        Value v = new Value(positionAmountsSum);
                        // The net total is rounded to six decimals before it is stored.
                        v.round(6);
                        localDocument.getValue(netAmountField).setValue(v.doubleValue());

                        double nettoAmount = 0;
                        nettoAmount = localDocument.getValue(netAmountField).doubleValue();

                        // Edit general total amount
                        double totalDouble = nettoAmount * (100 + taxAmountDouble) / 100;

                        // Gross is net times (100 + rate) / 100: a net of 950 at 19 gives 1130.50.
                        v = new Value(totalDouble);
                        v.round(6);
                        localDocument.setValue(grosAmountField, v);

                        // The position's link is added only when missing, so a reused position is
                        // not listed twice.
                        if (!lines.contains(new Value(positionDoc.createDocumentLink()))) {
                          lines.add(new Value(positionDoc.createDocumentLink()));
                        }
                        // The header is saved with the new totals and lines before datastore
                        // actions are switched on again.
                        localDocument.save(true);
                        application.getDatastore("Default").activateActions(true);
                    }
                    application.close(view);
                }
            }
        );

        try {
            application.show(dialog);
        } catch (ApplicationException ex) {
            application.log(ex);
        }
    }

    /**
     * Shows a dialog to add a trade discount to all existing positions
     * @param document the offer or invoice for which the trade discout is to be set
     */
    public static void addTradeDiscoutToAllPositions(final Document document) {

        // Opens a dialog for one percentage that is written as TradeDiscount on every ordinary
        // line of the invoice or offer.
        Application application = document.getApplication();

        Document data = new DocumentImpl(application);
        DocumentLink invoiceLink = document.createDocumentLink();
        invoiceLink.setAccessControl(false);

        new InvoiceHeader(document);
        double discountPercent = 0.0;

        try {
            // The percentage starts at 0, and the hidden Document link lets the listener load the
            // document again.
            data.addValue("TradeDiscountPercent", new Value(discountPercent), false);
            data.setProperty("TradeDiscountPercent", "Precision", new Value(2));
            data.setProperty("TradeDiscountPercent", "Unit", new Value("%"));
            data.addValue("Document", new Value(new DocumentLink(document)), false);
            data.setProperty("Document", "Visible", new Value(false));
        } catch (DuplicateValueException ex) {
            // Ignore this exception
        }

        String topic = application.getCaption("Application", "Add trade discount to all positions");
        String text = application.getCaption("Application","Please enter precentage of rebate.");
        SimpleInputDialog dialog = new SimpleInputDialog("<STRONG>"+topic+"</STRONG><BR>" + text, data,
            new ExtendedActionListener() {
                public void actionPerformed(ActionEvent e) throws Exception {
                    View view = (View) e.getSource();
                    Document data = view.getDocument();
                    Application application = data.getApplication();

                    // Lines come from InvoiceHeader.getLines or OfferHeader.getLines; other
                    // document types get an empty collection, so OK changes nothing.
                    Document document = application.getDocument(data.documentLinkValue("Document"));

                    double percent = data.doubleValue("TradeDiscountPercent");

                    CollectionDocument lines = new CollectionDocumentImpl(application);

                    if (document.getType().equals("InvoiceHeader")) {
                      InvoiceHeader invUtil = new InvoiceHeader(document);
                      lines = invUtil.getLines();
                    } else if (document.getType().equals("OfferHeader")) {
                      OfferHeader offerUtil = new OfferHeader(document);
                      lines = offerUtil.getLines();
                    }

                    // Lines are loaded before the command is checked, so Cancel still reads them
                    // but changes nothing.
                    if (e.getActionCommand().equals("OK")) {
                        for (int lineIndex = 0; lineIndex < lines.getDocumentCount(); lineIndex++) {
                            Document lineDoc = lines.getDocument(lineIndex);
                            boolean isRebatePosition = false;

                            // A line whose Source is a Customer link is the discount position
                            // created by createTradeDiscountPosition and keeps its values.
                            if (!lineDoc.getValue("Source").isNull()) {
                                // get the DocumentLink with the value of Source field
                                DocumentLink sourceLink = lineDoc.documentLinkValue("Source");
                                if (sourceLink != null && sourceLink.getType().equals("Customer")) {
                                    isRebatePosition = true;
                                }

                            }
                            if (! isRebatePosition) {
                                // The percentage is written to every other line, the line-type
                                // calculation runs, and each line is saved on its own; a failed
                                // save is logged and the loop goes on.
                                lineDoc.setValue("TradeDiscount", percent);
                                if (lineDoc.getType().equals("InvoiceLine")) {
                                    InvoiceLine.calculateTradeDiscount(lineDoc);
                                } else if (lineDoc.getType().equals("OfferLine")) {
                                    OfferLine.calculateTradeDiscount(lineDoc);
                                }
                                try {
                                    lineDoc.save(true);
                                } catch (DatastoreException ex) {
                                    application.log(ex);
                                }
                            }
                        }
                    }
                    application.close(view);
                }
            }
        );

        try {
            application.show(dialog);
        } catch (ApplicationException ex) {
            application.log(ex);
        }
    }
    
    /**
     * Creates a correct query expression for invoices depending on their
     * DateBegin and DateEnd attributes
     * @param begin start date-time for the span
     * @param end   end date-time for the span
     * @return null if both points in time are null
     */
    public static QueryExpression dateLimitExpressionInvoice(final DateTime begin, final DateTime end) {
        // With neither bound there is nothing to limit, so null is returned and callers must
        // handle it.
        if (begin == null && end == null) {
           return null;
        }

        QueryExpression [] qes = new QueryExpression[2];
        int index = 0;
        // dateFields sizes the arrays: 3 groups when both bounds exist, 2 when one is missing.
        int dateFields = 3; // number of date fields to be checked
        if (begin == null || end == null) {
           dateFields--; // treat as if only two date fields exist
        }

        // build expression for intersection cases, which are treated without an InvoiceDate
        QueryExpression [] qesCompound = new QueryExpression[dateFields];
        if (begin != null) {
           // spans which contain 'begin'
           QueryExpression [] qesSub1 = new QueryExpression[4];
           // Headers whose span contains begin: DateEnd at or after it and DateBegin at or before
           // it.
           qesSub1[0] = Query.exp("DateEnd", ">=", new Value(begin));
           qesSub1[1] = Query.exp("DateBegin", "<=", new Value(begin));
           // The not-empty checks keep headers with an unset span date out of the span groups;
           // those are matched through InvoiceDate below.
           qesSub1[2] = Query.exp("DateEnd", "!=", new Value(""));
           qesSub1[3] = Query.exp("DateBegin", "!=", new Value(""));
           qesCompound[index] = new QueryExpression(true, qesSub1);
           index++;
        }
        if (end != null) {
           // spans which contain 'end'
           QueryExpression [] qesSub2 = new QueryExpression[4];
           // Headers whose span contains end.
           qesSub2[0] = Query.exp("DateEnd", ">=", new Value(end));
           qesSub2[1] = Query.exp("DateBegin", "<=", new Value(end));
           qesSub2[2] = Query.exp("DateEnd", "!=", new Value(""));
           qesSub2[3] = Query.exp("DateBegin", "!=", new Value(""));
           qesCompound[index] = new QueryExpression(true, qesSub2);
           index++;
        }
        // Sized for the inner-span checks plus the two not-empty checks: 2 + 2 = 4 with both
        // bounds, 1 + 2 = 3 with one.
        QueryExpression [] qesSub3 = new QueryExpression[dateFields + 1];
        int i = 0;
        // spans whose borders are within the 'begin' and 'end' borders
        if (end != null) {
           qesSub3[i++] = Query.exp("DateEnd", "<=", new Value(end));
        }
        if (begin != null) {
           qesSub3[i++] = Query.exp("DateBegin", ">=", new Value(begin));
        }
        qesSub3[i++] = Query.exp("DateEnd", "!=", new Value(""));
        qesSub3[i++] = Query.exp("DateBegin", "!=", new Value(""));
        // index now equals the number of containment groups, so the inner-span group takes the
        // last slot of qesCompound.
        qesCompound[index] = new QueryExpression(true, qesSub3);
        qes[0] = new QueryExpression(false, qesCompound);

        // build expression using the InvoiceDate for all calculated invoices
        QueryExpression [] qesSub4 = new QueryExpression[dateFields + 1];
        i = 0;
        // At first check, if DateEnd and DateBegin are null
        qesSub4[i++] = Query.exp("DateEnd", "=", new Value(""));
        qesSub4[i++] = Query.exp("DateBegin", "=", new Value(""));

        // Check for Span
        if (begin != null) {
           qesSub4[i++] = Query.exp("InvoiceDate", ">=", new Value(begin));
        }
        if (end != null) {
           qesSub4[i++] = Query.exp("InvoiceDate", "<=", new Value(end));
        }

        // The span part and the InvoiceDate part are joined into the returned compound.
        qes[1] = new QueryExpression(true, qesSub4);
        // return the compound query expression
        return new QueryExpression(false, qes);
    }


    /**
     * Creates positions on a final account based on an offer.
     *
     * @param application The application object.
     * @param projectile The projectile object.
     * @param document The document object.
     */
    public static String createFinalAccountOnOffer(Application application, Projectile projectile, Document document, ComputationCache recalculateCache) {
       // Returns an empty string when lines were created or the invoice already had lines, and a
       // message when an earlier billed invoice of the project is not based on expenses.
       String message = "";
       Document offer = null;
       // The offer is read from the document's Offer link with access control off; the offer lines
       // below are read from it.
       if (!document.getValue("Offer").isNull()) {
         try {
           DocumentLink link = document.documentLinkValue("Offer");
           link.setAccessControl(false);
           offer = (Document) application.getDocument(link);
         } catch (DatastoreException ex) {
           application.log(ex);
         } catch (AccessException ex) {
           application.log(ex);
         }
       }

       ValueList invoiceLines = document.collectionValue("InvoiceLines");
       // Lines are created only for an invoice without lines yet; otherwise nothing changes.
       if (invoiceLines.size() == 0) {

         ValueList allBilledInvoiceLines = new ValueListImpl(application);
         Hashtable billedHoursForJob = new Hashtable();
         Hashtable billedAmountsForCost = new Hashtable();
         Hashtable offerAmountsForCost = new Hashtable();

         Query query = new Query();
         query.setDocumentType("InvoiceHeader");
         query.setAccessControl(false);
         // All BILLED invoices of the same project are gathered, including this one if it is
         // already billed.
         query.addQueryExpression(new QueryExpression("Project", (byte) 0, document.getValue("Project")));
         query.addQueryExpression(new QueryExpression("InvoiceStatus", (byte) 0, new Value(InvoiceStatus.BILLED.toString())));
         CollectionDocument result = application.performQuery(query);

         for (int invoiceIndex = 0; invoiceIndex < result.getDocumentCount(); invoiceIndex++) {

           Document currentInvoice = result.getDocument(invoiceIndex);

           // One billed invoice with a BillingPeriod other than "Expense" stops the run before any
           // line is created.
           if (!currentInvoice.stringValue("BillingPeriod").equals("Expense")) {

             message = "Final Account based on offer can only be created if previous invoices were based on expenses";
             return message;
           }

           ValueList lines = currentInvoice.collectionValue("InvoiceLines");
           allBilledInvoiceLines.add(lines, false);
         }

         for (int lineIndex = 0; lineIndex < allBilledInvoiceLines.size(); lineIndex++) {

           DocumentLink link = allBilledInvoiceLines.get(lineIndex).documentLinkValue();
           Document lineDoc = null;

           try {
             lineDoc = application.getDocument(link);
           } catch (DatastoreException ex) {
             application.log(ex);
           } catch (AccessException ex) {
             application.log(ex);
           }

           // Billed lines based on a job sum their Hours per job link; other lines with a Cost sum
           // their AmountExternal per cost link.
           DocumentLink sourceLink = (DocumentLink) lineDoc.documentLinkValue("Source");

           if (!lineDoc.getValue("Source").isNull() && sourceLink.getType().equals("Job")) {

             sourceLink.setAccessControl(false);

             // Example: two billed lines of one job with 8 and 4 hours leave 12 in
             // billedHoursForJob.
             if (!billedHoursForJob.containsKey(sourceLink)) {
               billedHoursForJob.put(sourceLink, lineDoc.getValue("Hours"));
             } else {

               Value v = (Value) billedHoursForJob.get(sourceLink);
               double sum = v.doubleValue();
               sum += lineDoc.doubleValue("Hours");

               billedHoursForJob.put(sourceLink, new Value(sum));
             }
           } else if (!lineDoc.getValue("Cost").isNull()) {

             DocumentLink costLink = (DocumentLink) lineDoc.documentLinkValue("Cost");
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

         // Every offer line is visited once, in stored order.
         ValueList offerLines = offer.collectionValue("OfferLines");

         for (int i = 0; i < offerLines.size(); i++) {

           // A new InvoiceLine is created for every offer line, but only lines based on a job are
           // filled and saved here.
           Document newInvoiceLine = (Document) application.createDocument("InvoiceLine");

           Value oldLineKey = new Value(offerLines.get(i).documentLinkValue());
           DocumentLink link = oldLineKey.documentLinkValue();

           Document oldLineDoc = null;

           try {
             oldLineDoc = application.getDocument(link);
           } catch (DatastoreException ex) {
             application.log(ex);
           } catch (AccessException ex) {
             application.log(ex);
           }

           if (oldLineDoc != null) {

             DocumentLink sourceLink = null;
             Document sourceDoc = null;
             if (!oldLineDoc.getValue("Source").isNull()) {
               sourceLink = (DocumentLink) oldLineDoc.documentLinkValue("Source");
             }

             /* Copy lines (time) which are not completely billed yet */

             if (sourceLink != null && sourceLink.getType().equals("Job")) {

               newInvoiceLine.setValue("Invoice", new Value(new DocumentLink(document)));
               newInvoiceLine.setValue("Description", new Value(oldLineDoc.getValue("Description")));
               newInvoiceLine.setValue("Cost", new Value(oldLineDoc.getValue("Cost")));
               newInvoiceLine.setValue("Note", new Value(oldLineDoc.getValue("Note")));

               // Remaining hours are the offered hours minus the billed hours of the same job.
               double offerHours = oldLineDoc.doubleValue("Hours");
               double invoicedHours = 0.0;
               Document job = null;

               sourceLink.setAccessControl(false);
               if (billedHoursForJob.containsKey(sourceLink)) {
                 invoicedHours =  ((Value) billedHoursForJob.get(sourceLink)).doubleValue();
               }

               try {
                 job = application.getDocument(sourceLink);
               } catch (DatastoreException ex) {
                 application.log(ex);
               } catch (AccessException ex) {
                 application.log(ex);
               }

               // Remaining hours are floored at 0: 20 offered and 12 billed give 8, while 10
               // offered and 12 billed give 0.
               double diff = offerHours - invoicedHours;

               if (diff < 0) {
                 diff = 0.0;
               }

               newInvoiceLine.setValue("Hours", new Value(diff));

               if (job != null) {
                 Job jobUtil = new Job(job);
                 projectile.getCustomization("Projectile");

                 try {
                   DateTime date = document.dateValue("InvoiceDate");

                   // The internal amount uses the hourly salary from JobPricing at the
                   // InvoiceDate, the external one the job's external hourly price: 8 h at 60 and
                   // 95 give 480 and 760.
                   Value hourlyPriceInternal = JobPricing.getHourlySalary(application, job, date, recalculateCache, true);
                   double hourlyPriceExternal = jobUtil.getHourlyPriceExternal(recalculateCache);
                   double internalCost = diff * hourlyPriceInternal.doubleValue();
                   double externalCost = diff * hourlyPriceExternal;

                   // Amounts are written into the new line's existing field values.
                   newInvoiceLine.getValue("AmountInternal").setValue(internalCost);
                   newInvoiceLine.getValue("AmountExternalOriginal").setValue(externalCost);
                   newInvoiceLine.getValue("AmountExternal").setValue(externalCost);

                 } catch (DatastoreException ex) {
                   application.log(ex);
                 }
               }

               if (!oldLineDoc.getValue("Source").isNull()) {
                 newInvoiceLine.setValue("Source", new Value(oldLineDoc.getValue("Source")));
               }

               try {
                 newInvoiceLine.save(true);
               } catch (DataNotFoundException ex) {
                 // Ignore
               } catch (DatastoreException ex) {
                 application.log(ex);
               } catch (ApplicationException ex) {
                 application.log(ex);
               }
             } else if (!oldLineDoc.getValue("Cost").isNull()) {

               DocumentLink costLink = (DocumentLink) oldLineDoc.documentLinkValue("Cost");
               costLink.setAccessControl(false);

               if (costLink != null) {

                 // Offer amounts of lines not based on a job are collected per cost and become
                 // remaining-amount lines after subcosts are folded in.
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

         Enumeration costKeys = offerAmountsForCost.keys();

         /* Add direct subcosts */

         while (costKeys.hasMoreElements()) {

           // Each cost takes over the offer amounts of its subcosts from getSubcosts, and those
           // subcost entries are removed so they get no line of their own.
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
           } catch (AccessException ex) {
           }

           if (cost != null) {
             Cost costUtil = new Cost(cost);
             ValueList subCosts = costUtil.getSubcosts(false, true);

             for (int costIndex = 0; costIndex < subCosts.size(); costIndex++) {

               DocumentLink subCostLink = (DocumentLink) subCosts.get(costIndex).documentLinkValue();

               if (offerAmountsForCost.containsKey(subCostLink)) {

                 costAmount += ((Value) offerAmountsForCost.get(subCostLink)).doubleValue();
                 offerAmountsForCost.remove(subCostLink);
               }
             }
           }

           // The cost's entry now holds its own offer amount plus its subcosts'.
           offerAmountsForCost.put(costLink, new Value(costAmount));
         }

         costKeys = offerAmountsForCost.keys();

         // Second pass: billed amounts are summed over the cost and its subcosts in the same way.
         while (costKeys.hasMoreElements()) {

           DocumentLink costLink = (DocumentLink) costKeys.nextElement();
           double billedAmounts = 0.0;

           if (billedAmountsForCost.containsKey(costLink)) {
             billedAmounts = ((Value) billedAmountsForCost.get(costLink)).doubleValue();
           }

           costLink.setAccessControl(false);
           Document cost = null;

           try {
             cost = application.getDocument(costLink);
           } catch (DataNotFoundException ex) {
           } catch (AccessException ex) {
           }

           if (cost != null) {
             Cost costUtil = new Cost(cost);
             ValueList subCosts = costUtil.getSubcosts(false, true);

             for (int costIndex = 0; costIndex < subCosts.size(); costIndex++) {

               DocumentLink subCostLink = (DocumentLink) subCosts.get(costIndex).documentLinkValue();

               if (billedAmountsForCost.containsKey(subCostLink)) {
                 billedAmounts += ((Value) billedAmountsForCost.get(subCostLink)).doubleValue();
               }
             }
           }

           double offerAmounts = 0.0;

           if (offerAmountsForCost.containsKey(costLink)) {
             offerAmounts = ((Value) offerAmountsForCost.get(costLink)).doubleValue();
           }

           // Remaining amount is offered minus billed, floored at 0: an offer of 1000 with 600
           // billed gives a line of 400 with Hours 1.
           double diff = offerAmounts - billedAmounts;

           if (diff < 0) {
             diff = 0.0;
           }

           Document newInvoiceLine = (Document) application.createDocument("InvoiceLine");
           newInvoiceLine.setValue("Invoice", new Value(new DocumentLink(document)));
           // Description is the German prefix "Restbetrag für" followed by the cost's caption.
           newInvoiceLine.setValue("Description", new Value("Restbetrag für " + application.getCaption(costLink)));
           newInvoiceLine.setValue("Cost", new Value(costLink));
           newInvoiceLine.setValue("Hours", new Value(1));
           newInvoiceLine.setValue("AmountExternalOriginal", new Value(diff));
           newInvoiceLine.setValue("AmountExternal", new Value(diff));

           try {
             newInvoiceLine.save(true);
           } catch (DataNotFoundException ex) {
             // Ignore
           } catch (DatastoreException ex) {
             application.log(ex);
           } catch (ApplicationException ex) {
             application.log(ex);
           }
         }
       }

       return message;
     }

    /**
     * Returns the budget which is related to the given invoice.
     * @param invoiceHeader invoice header document
     * @return budget amount
     */
    public static double getProjectBudget(Document invoiceHeader) {
      // Takes the offer's Amount first. When that is 0 or less, or there is no offer, the
      // project's Budget follows, and if that is also 0 or less, the project's ProjectBudget.
      Application application = invoiceHeader.getApplication();
      double projectBudget = 0.0;

      // First take the offer value
      if (!invoiceHeader.getValue("Offer").isNull()) {
        Document offer = null;
        try {
          // A missing offer is silently ignored; access errors go to handleException and leave the
          // budget at 0.
          offer = (Document) application.getDocument(invoiceHeader.getValue("Offer").documentLinkValue());
          projectBudget = offer.getValue("Amount").doubleValue();
        } catch (DataNotFoundException ex) {
        } catch (AccessException ex) {
          application.handleException(ex);
        }
      }

      if (projectBudget <= 0.0 && !invoiceHeader.getValue("Project").isNull()) {
        Document project = null;
        double projectBudgetExtern = 0.0;

        try {
          project = (Document) application.getDocument(invoiceHeader.getValue("Project").documentLinkValue());
          // The project is reloaded before its budgets are read.
          project.reload();
          projectBudget = project.getValue("Budget").doubleValue();
          projectBudgetExtern = project.getValue("ProjectBudget").doubleValue();
        } catch (DataNotFoundException ex) {
        } catch (DatastoreException ex) {
          application.handleException(ex);
        } catch (AccessException ex) {
          application.handleException(ex);
        }

        if (projectBudget <= 0.0) {
          projectBudget = projectBudgetExtern;
        }
      }
      return projectBudget;
    }

	/**
	 * Splits the invoice lines into DATEV records grouped by source document
	 * type and cost center.
	 * 
	 * @param invoice
	 *            A Document of Type InvoiceHeader.
	 * @return Vector of DATEV record documents
	 * @throws CostCenterException
	 */
	public static Vector splitInvoiceForDatev( Document invoice )
		throws CostCenterException
	{

		// Groups the invoice's lines by source type and cost center into in-memory
		// InvoiceHeaderDatevRecord documents whose InvoiceTotal is gross.
		Application application = invoice.getApplication();

		// return vector
		Vector splitPositions = new Vector();

		Projectile projectile = (Projectile)application.getData( "Projectile" );

		// get invoice lines
		com.infodesire.v20.document.Collection invoiceLines = invoice.collectionValue( "InvoiceLines" );

		// getVat
		double vatAmount = InvoiceHeader.getVatAmount( invoice );

		// classify lines according to their document type
		TreeMap linesAccordingDocType = new TreeMap();

		// classify datev records according to their document type
		TreeMap datevRecordsAccordingDocType = new TreeMap();

		// First pass groups loaded lines by their source document type, using "unknown" for lines
		// without a source; lines whose source fails to load join no group.
		for ( int i = 0; i < invoiceLines.size(); i++ )
		{
			DocumentLink link = invoiceLines.get( i ).documentLinkValue();
			Document lineDoc = null;

			try
			{
				lineDoc = application.getDocument( link );

			} catch ( DatastoreException ex )
			{
				application.handleException( ex );

			} catch ( AccessException ex )
			{
				application.handleException( ex );
			}

			if ( lineDoc != null )
			{
				String sourceType = "";
				Document sourceDoc = null;

				if ( !lineDoc.getValue( "Source" ).isNull() )
				{
					DocumentLink sourceLink = lineDoc.documentLinkValue( "Source" );
					sourceLink.setAccessControl( false );

					try
					{
						sourceDoc = application.getDocument( sourceLink );
					} catch ( AccessException ex )
					{
						application.handleException( ex );
					} catch ( DataNotFoundException ex )
					{
						application.handleException( ex );
					}

					if ( sourceDoc != null )
					{
						sourceType = sourceDoc.getType();

						// classify lines for docTypes
						Vector groupedLines = new Vector();

						// get document source type vector from treemap if it
						// exists
						if ( linesAccordingDocType.containsKey( sourceType ) )
							groupedLines = (Vector)linesAccordingDocType.get( sourceType );

						// Lines with a source other than a project are grouped unchanged.
						if ( !sourceType.equals( "Project" ) )
						{
							// store lines in classification vector for source
							// type
							// other than project
							groupedLines.addElement( lineDoc );
							linesAccordingDocType.put( sourceType, groupedLines );
						}
						else
						{
							// project positions need to be split before they
							// go
							// into the lines grouped by document type
							// if there is no split rate found, an error is
							// thrown!

							// split project positions and get splitted ones
							// back
							Vector splitProjectPositions = InvoiceHeader.splitProjectPosition( invoice, lineDoc );

							// Lines with a project source are replaced by the parts from
							// splitProjectPosition, which can throw CostCenterException and end
							// the whole call.
							for ( int iSplit = 0; iSplit < splitProjectPositions.size(); iSplit++ )
							{
								Document splitPositionDoc = (Document)splitProjectPositions.elementAt( iSplit );
								groupedLines.addElement( splitPositionDoc );
								linesAccordingDocType.put( sourceType, groupedLines );
							}
						}
					}
				}
				else
				{
					// Document has no source, so document map an be built in
					// the same step
					sourceType = "unknown";
					Vector groupedLines = new Vector();
					if ( linesAccordingDocType.containsKey( sourceType ) )
						groupedLines = (Vector)linesAccordingDocType.get( sourceType );

					groupedLines.addElement( lineDoc );
					linesAccordingDocType.put( sourceType, groupedLines );
				}
			}

		}

		// Second pass walks the types in TreeMap key order and builds one record per type and cost
		// center.
		Iterator iterator = linesAccordingDocType.keySet().iterator();

		while ( iterator.hasNext() )
		{
			// get document type which aggregated the invoiceLines
			String docType = (String)iterator.next();

			// get vector with lines from document Type
			Vector lineVector = (Vector)linesAccordingDocType.get( docType );

			// for each line add line to records, which already exist, create
			// record for new cost centers
			for ( int iLines = 0; iLines < lineVector.size(); iLines++ )
			{
				// getCostCenter throws when no cost center can be found, which ends the whole
				// call.
				Document lineDoc = (Document)lineVector.elementAt( iLines );

				// get cost center
				String costCenter = InvoiceHeader.getCostCenter( lineDoc );

				// Net AmountExternal is made gross with the invoice rate: 100 at 19 gives 119.
				double amount = lineDoc.doubleValue( "AmountExternal" );

				// add vat
				amount = amount * ( ( 100 + vatAmount ) / 100 );

				// Only lines with a positive gross amount create or increase a record; discount
				// lines and zero lines add to no total.
				if ( !datevRecordsAccordingDocType.containsKey( docType ) )
				{
					// start to build datev records
					// create string values which can be memorized in
					// costCenterVector
					TreeMap costCenterMap = new TreeMap();

					// The type's map is registered only when its first positive line creates a
					// record; until then later lines of the type take this branch again.
					if ( amount > 0 )
					{

						try
						{
							// The record copies number, description, project, VAT and date from
							// the header and starts InvoiceTotal with this line.
							Document datevRecordDoc = new DocumentImpl( application );
							datevRecordDoc.setType( "InvoiceHeaderDatevRecord" );
							datevRecordDoc.addValue( "Invoice", invoice.getValue( "Invoice" ), false );
							datevRecordDoc.addValue( "Description", invoice.getValue( "Description" ), false );
							datevRecordDoc.addValue( "Project", invoice.getValue( "Project" ), false );
							datevRecordDoc.addValue( "ValueAddedTax", invoice.getValue( "ValueAddedTax" ), false );
							datevRecordDoc.addValue( "CostCenter", new Value( costCenter ), false );
							datevRecordDoc.addValue( "InvoiceTotal", new Value( amount ), false );
							datevRecordDoc.addValue( "InvoiceDate", invoice.getValue( "InvoiceDate" ), false );

							costCenterMap.put( costCenter, datevRecordDoc );
							datevRecordsAccordingDocType.put( docType, costCenterMap );

						} catch ( DuplicateValueException ex )
						{}
					}

				}
				else
				{
					// a matching document type has already been added
					TreeMap costCenterMap = (TreeMap)datevRecordsAccordingDocType.get( docType );

					// if no cost center for this line has been found,
					// create a new record, otherwise add line to the already
					// existing record
					if ( !costCenterMap.containsKey( costCenter ) )
					{
						// A new cost center within a known type gets its own record.
						if ( amount > 0 )
						{

							try
							{
								Document datevRecordDoc = new DocumentImpl( application );
								datevRecordDoc.setType( "InvoiceHeaderDatevRecord" );
								datevRecordDoc.addValue( "Invoice", invoice.getValue( "Invoice" ), false );
								datevRecordDoc.addValue( "Description", invoice.getValue( "Description" ), false );
								datevRecordDoc.addValue( "Project", invoice.getValue( "Project" ), false );
								datevRecordDoc.addValue( "ValueAddedTax", invoice.getValue( "ValueAddedTax" ), false );
								datevRecordDoc.addValue( "CostCenter", new Value( costCenter ), false );
								datevRecordDoc.addValue( "InvoiceTotal", new Value( amount ), false );
								datevRecordDoc.addValue( "InvoiceDate", invoice.getValue( "InvoiceDate" ), false );

								costCenterMap.put( costCenter, datevRecordDoc );

							} catch ( DuplicateValueException ex )
							{}

						}

					}
					else
					{
						Document datevRecordDoc = (Document)costCenterMap.get( costCenter );

						if ( amount > 0 )
						{
							// only add to invoice total when it has netto
							// value
							double sum = datevRecordDoc.doubleValue( "InvoiceTotal" );
							// Example: lines of 119 and 59.50 gross with one type and cost center
							// give one record of 178.50.
							sum += amount;
							datevRecordDoc.setValue( "InvoiceTotal", new Value( sum ) );
						}
					}
				}
			}
		}

		// make classification TreeMap to a classification vector which can be
		// compared with the datevRecords Vector
		Iterator iterator1 = datevRecordsAccordingDocType.keySet().iterator();

		// Records come out grouped by type in key order and by cost center in key order within a
		// type.
		while ( iterator1.hasNext() )
		{
			// get document type which aggregated the invoiceLines
			String docType = (String)iterator1.next();

			// get treemap with records from vector table in TreeMap
			TreeMap costCenterMap = (TreeMap)datevRecordsAccordingDocType.get( docType );

			// build keySet iterator for TreeMap
			Iterator iteratorCost = costCenterMap.keySet().iterator();

			// add all Datev records to Vector
			while ( iteratorCost.hasNext() )
			{
				String costCenter = (String)iteratorCost.next();

				Document datevRecord = (Document)costCenterMap.get( costCenter );

				// finally add document to the array to be returned
				splitPositions.addElement( datevRecord );

			}
		}

		return splitPositions;
	}

	/**
	 * Splits a project invoice line by the invoice positions of the project.
	 * 
	 * @param invoice
	 *            A Document of Type InvoiceHeader.
	 * @param invoiceLine
	 *            The invoice line to split
	 * @return Vector of the split lines
	 * @throws CostCenterException
	 *             if the partial percentages don't add up to 100%
	 */
	protected static Vector splitProjectPosition( Document invoice, Document invoiceLine )
		throws CostCenterException
	{

		// Returns an empty vector unless BillingPeriod is "Partial" or "Fixed" and the project
		// loads and has ProjectInvoicePositions; an empty positions list returns the line itself.
		Application application = invoice.getApplication();

		// return Vector containing calculation items to be entered in a
		// datevEntry (a vector must be created!)
		Vector projectPositionParts = new Vector();

		// splitfunction conditions:
		// PositionType of invoice either Partial or Fixed
		// The linked project has linked items in the ProjectInvoicePositions
		if ( invoice.stringValue( "BillingPeriod" ).equals( "Partial" )
			|| invoice.stringValue( "BillingPeriod" ).equals( "Fixed" ) )
		{
			// The project is loaded from the invoice, not from the line, with access control off.
			if ( ( !invoice.getValue( "Project" ).isNull() ) )
			{

				// Get linked Project document off invoice document
				DocumentLink projectLink = invoice.documentLinkValue( "Project" );
				projectLink.setAccessControl( false );
				Document projectDoc = null;

				try
				{
					projectDoc = application.getDocument( projectLink );

				} catch ( AccessException ex )
				{
					application.handleException( ex );
				} catch ( DataNotFoundException ex )
				{
					application.handleException( ex );
				}

				if ( projectDoc != null )
					if ( projectDoc.hasValue( "ProjectInvoicePositions" ) )
					{
						com.infodesire.v20.document.Collection projectInvoicePositions = projectDoc.collectionValue( "ProjectInvoicePositions" );
						// if array is empty, aggregate position for all
						// cost centers
						if ( projectInvoicePositions.size() < 1 )
						{

							// there must be no error thrown here, maybe some
							// notofication should be presented
							// to the user or the position should be written
							// to the error log. (When the collection has 0
							// entries at all, no error is thrown)
							projectPositionParts.addElement( invoiceLine );

						}
						else
						{

							// used to make sure partial percentages add up to
							// 100%
							double partPercentSum = 0;

							// Each part gets AmountExternal * PercentPart / 100 and its
							// CostCenter: 1000 with parts of 60 and 40 gives 600 and 400.
							for ( int i1 = 0; i1 < projectInvoicePositions.size(); i1++ )
							{
								// get projectPart from value array
								DocumentLink partLink = projectInvoicePositions.get( i1 ).documentLinkValue();
								partLink.setAccessControl( false );

								Document partDoc = null;

								try
								{
									partDoc = application.getDocument( partLink );

								} catch ( AccessException ex )
								{
									application.handleException( ex );
								} catch ( DataNotFoundException ex )
								{
									application.handleException( ex );
								}

								// if projectpart doesn't exist, ignore it
								if ( partDoc != null )
								{

									try
									{

										// the part is separated from the
										// project position and to be filled
										// into a datev record
										double partPercent = partDoc.doubleValue( "PercentPart" );
										// The part's CostCenter string is copied into the split
										// line.
										String partCostCenter = partDoc.stringValue( "CostCenter" );
										double splitAmount = 0;

										splitAmount = invoiceLine.doubleValue( "AmountExternal" );

										// calculate amount for partial invoice
										splitAmount = splitAmount * ( partPercent / 100 );

										partPercentSum += partPercent;

										// Split parts are SplitInvoiceLine documents held in
										// memory; getCostCenter reads their own CostCenter field
										// because they are not of type InvoiceLine.
										Document invoiceLineSplit = new DocumentImpl( application );
										invoiceLineSplit.setType( "SplitInvoiceLine" );
										invoiceLineSplit.addValue( "Invoice", invoiceLine.getValue( "Invoice" ), false );
										invoiceLineSplit.addValue(
											"Description",
											invoiceLine.getValue( "Description" ),
											false );
										invoiceLineSplit.addValue( "CostCenter", new Value( partCostCenter ), false );
										invoiceLineSplit.addValue( "AmountExternal", new Value( splitAmount ), false );

										projectPositionParts.addElement( invoiceLineSplit );

									} catch ( DuplicateValueException ex )
									{}

								}
							}

							// round partPercentSum Value to 2 digits, this
							// makes comparison reliable
							Value v = new Value( partPercentSum );
							// The sum is rounded to two decimals before the exact comparison, so
							// parts of 33.33, 33.33 and 33.34 pass.
							v.round( 2 );
							partPercentSum = v.doubleValue();

							// throw exception when percentages do not add up
							// to 100%
							if ( partPercentSum != 100 )
							{
								// Parts that failed to load add no percentage, so a missing part
								// also raises this exception; the exception ends the caller's run.
								throw new CostCenterException( new LocalizedString( "Error",
									"The sum of partial amounts does add up to 100%, please perform automatic distribution of percentage in project: '$0'",
									projectDoc.getDisplayName( false ) ) );
							}
						}
					}

			}
		}
		return projectPositionParts;
	}

	/**
	 * Determines the cost center of an invoice line.
	 * 
	 * @param invoiceLine
	 *            The invoice line or split invoice line
	 * @return The cost center
	 * @throws CostCenterException
	 *             if no cost center can be found
	 */
	public static String getCostCenter( Document invoiceLine )
		throws CostCenterException
	{

		// Split parts return their own CostCenter; real invoice lines look it up from their source
		// or from their invoice's project.
		String costCenter = "";
		Document sourceDoc = null;

		Application application = invoiceLine.getApplication();

		// there are two kinds of costcenters:
		// InvoiceLine costcenter (Inherited from a document with a
		// project linked, that does not have costcenters linked to it)
		// Source costcenter (linked from source document, if either
		// project, employee or directly)
		if ( !invoiceLine.getType().equals( "InvoiceLine" ) )
			costCenter = invoiceLine.stringValue( "CostCenter" );
		else if ( !invoiceLine.getValue( "Source" ).isNull() )
		{
			// get costcenter the source position

			DocumentLink sourceLink = invoiceLine.documentLinkValue( "Source" );
			// The source is loaded with access control off; lookup failures go to handleException
			// and leave the cost center empty.
			sourceLink.setAccessControl( false );

			// first get source document for costcenter search
			try
			{
				sourceDoc = application.getDocument( sourceLink );
			} catch ( AccessException ex )
			{
				application.handleException( ex );
			} catch ( DataNotFoundException ex )
			{
				application.handleException( ex );
			}

			if ( sourceDoc != null )
			{
				String docType = sourceDoc.getType();

				// Job, Drive and Travel sources take the cost center of their employee; an
				// employee without one raises an exception naming that employee.
				if ( ( docType.equals( "Job" ) ) || ( docType.equals( "Drive" ) ) || ( docType.equals( "Travel" ) ) )
				{
					// A source without Employee leaves the cost center empty, which ends in the
					// exception at the bottom.
					if ( !sourceDoc.getValue( "Employee" ).isNull() )
					{
						Document employeeDoc = null;
						DocumentLink empLink = sourceDoc.documentLinkValue( "Employee" );
						empLink.setAccessControl( false );

						try
						{
							employeeDoc = application.getDocument( empLink );
						} catch ( AccessException ex )
						{
							application.handleException( ex );
						} catch ( DataNotFoundException ex )
						{
							application.handleException( ex );
						}

						if ( employeeDoc != null )
						{
							if ( employeeDoc.getValue( "CostCenter" ).isNull() )
								throw new CostCenterException( new LocalizedString( "Error",
									"Employee has no cost center: '$0'",
									employeeDoc.getDisplayName( false ) ) );
							costCenter = employeeDoc.stringValue( "CostCenter" );
						}
					}

				}
				else if ( ( docType.equals( "ForeignInvoiceLine" ) ) || ( docType.equals( "ItemSheet" ) ) )
				{
					// ForeignInvoiceLine and ItemSheet sources use the CostCenter of their
					// project.
					if ( !sourceDoc.getValue( "Project" ).isNull() )
					{
						Document projectDoc = null;

						DocumentLink proLink = sourceDoc.documentLinkValue( "Project" );
						proLink.setAccessControl( false );

						try
						{
							projectDoc = application.getDocument( proLink );
						} catch ( AccessException ex )
						{
							application.handleException( ex );
						} catch ( DataNotFoundException ex )
						{
							application.handleException( ex );
						}

						if ( projectDoc != null )
						{
							if ( projectDoc.getValue( "CostCenter" ).isNull() )
								throw new CostCenterException( new LocalizedString( "Error",
									"Project has no cost center: '$0'",
									projectDoc.getDisplayName( false ) ) );
							costCenter = projectDoc.stringValue( "CostCenter" );
						}
					}

				}
				else if ( docType.equals( "Receipt" ) )
				{
					// Receipts use their own CostCenter when the template has the field; an empty
					// one raises.
					if ( sourceDoc.hasValue( "CostCenter" ) )
					{
						if ( sourceDoc.getValue( "CostCenter" ).isNull() )
							throw new CostCenterException( new LocalizedString( "Error",
								"Receipt has no cost center: '$0'", sourceDoc.getDisplayName( false ) ) );
						costCenter = sourceDoc.stringValue( "CostCenter" );
					}
				}
				else if ( docType.equals( "Project" ) )
				{
					// Project sources use their own CostCenter when the template has the field.
					if ( sourceDoc.hasValue( "CostCenter" ) )
					{
						if ( sourceDoc.getValue( "CostCenter" ).isNull() )
							throw new CostCenterException( new LocalizedString( "Error",
								"Project has no cost center: '$0'", sourceDoc.getDisplayName( false ) ) );
						costCenter = sourceDoc.stringValue( "CostCenter" );
					}

				}
			}

		}
		else if ( !invoiceLine.getValue( "Invoice" ).isNull() )
		{
			// get costcenter from the project of the invoice
			Document invoiceDoc = null;

			// A line without a source falls back to the cost center of its invoice's project.
			DocumentLink invLink = invoiceLine.documentLinkValue( "Invoice" );
			invLink.setAccessControl( false );

			try
			{
				invoiceDoc = application.getDocument( invLink );
			} catch ( AccessException ex )
			{
				application.handleException( ex );
			} catch ( DataNotFoundException ex )
			{
				application.handleException( ex );
			}

			// An invoice without a project leaves the cost center empty.
			if ( ( invoiceDoc != null ) && ( !invoiceDoc.getValue( "Project" ).isNull() ) )
			{
				Document projectDoc = null;
				DocumentLink proLink = invoiceDoc.documentLinkValue( "Project" );
				proLink.setAccessControl( false );
				try
				{
					projectDoc = application.getDocument( proLink );
				} catch ( AccessException ex )
				{
					application.handleException( ex );
				} catch ( DataNotFoundException ex )
				{
					application.handleException( ex );
				}

				if ( projectDoc != null )
				{
					if ( projectDoc.getValue( "CostCenter" ).isNull() )
						throw new CostCenterException( new LocalizedString( "Error",
							"Project has no cost center: '$0'", projectDoc.getDisplayName( false ) ) );
					costCenter = projectDoc.stringValue( "CostCenter" );
				}

			}
		}

		// Any path that found nothing, including other source types and failed lookups, ends here,
		// so a blank cost center is raised as an exception instead of being returned.
		if ( costCenter.trim().equals( "" ) )
		{
			throw new CostCenterException( new LocalizedString( "Error",
				"No cost center found: '$0'",
				invoiceLine.getDisplayName() ) );
		}

		return costCenter;
	}

}
