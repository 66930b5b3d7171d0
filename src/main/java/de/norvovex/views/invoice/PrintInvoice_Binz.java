package de.norvovex.views.invoice;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DurationDisplayStyle;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This class replaces the template keys in the template with values from the
 * document.
 *
 */
public class PrintInvoice_Binz {

    /**
     * The document contains all required values of the invoice header or delivery
     * note. The document type is determined. Based on it, it is determined which
     * values in the template must be replaced. Moreover, the currency is determined
     * to which the print is to take place. All values are determined and updated
     * or inserted in the template accordingly.
     *
     * @param template   template where the keys are replaced by values
     * @param document   document with values to be inserted
     * @param outputType possible output variants
     */
    public static void writeData(TemplateReplacer template, Document document, byte outputType) {
        // Fills the template for an invoice header or delivery note with the currency and symbol,
        // the position table, tax and totals, dates, project and order data, the remaining budget
        // and the delivery note number.
        Application application = document.getApplication();
        // The collection of all line documents must be created based on the contents
        // of invoice header or delivery note.
        CollectionDocument allLines = new CollectionDocumentImpl(application);
        // Depending on whether it is an invoice header or a delivery note, the
        // correct field is read out.
        boolean isInvoice = true;
        ValueList lines = new ValueListImpl(application);
        // Any document type other than "InvoiceHeader" is read as a delivery note. All field names
        // below switch on isInvoice.
        if (document.getType().equals("InvoiceHeader")) {
            lines = document.collectionValue("" + "InvoiceLines");
        } else {
            lines = document.collectionValue("" + "DeliveryNoteLines");
            isInvoice = false;
        }
        // Now go through the fields and get all documents.
        for (int i = 0; i < lines.size(); i++) {
            DocumentLink link = lines.get(i).documentLinkValue();
            Document temp = null;
            try {
                temp = application.getDocument(link);
            } catch (AccessException ex) {
                application.log(ex);
            } catch (DataNotFoundException ex) {
                application.log(ex);
            }
            if (temp != null) {
                allLines.addDocument(temp);
            }
        }
        // Get the Projectile component.
        Projectile projectile = (Projectile) application
                .getComponentOfType(Projectile.class);

        Document invoiceProject = null;
        Document projectCurrency = null;
        // Whether the project currency differs from the default currency.
        boolean setProjectCurrency = false;
        // Nothing below changes this rate, so amounts are printed as stored. Only the precision
        // and the symbol follow the chosen currency.
        double projectCurrencyRate = 1.0;
        // Read out the project for the invoice.
        if (!document.getValue("" + "Project").isNull()) {
            try {
                DocumentLink projectLink = document.documentLinkValue("Project");
                projectLink.setAccessControl(false);
                invoiceProject = application.getDocument(projectLink);
                // Get the currency.
                if ((invoiceProject != null) && (invoiceProject.hasValue("" + "Currency")
                        && !invoiceProject.getValue("" + "Currency").isNull())) {
                    projectCurrency = application
                            .getDocument(invoiceProject.documentLinkValue("" + "Currency"));
                }
            } catch (AccessException ex) {
                application.handleException(ex);
            } catch (DatastoreException ex) {
                application.handleException(ex);
            }
        } // end if project exists
        // Currencies are compared by their "Currency" code. A project in the default currency, or
        // with no currency, uses the default print settings.
        if (projectCurrency != null) {
            // The following method call tests if the project currency is different from
            // the standard currency. If it is different, its print settings are used.
            if (!projectCurrency.stringValue("Currency")
                    .equals(projectile.getDefaultCurrency().stringValue("Currency"))) {
                setProjectCurrency = true;
            }
        }
        // Both branches below overwrite these starting values.
        int printPrecision = 2;
        String printConstant = ""; // e.g. EUR
        String symbol1 = ""; // e.g. Euro
        if (setProjectCurrency == false) {
            printPrecision = projectile.getDefaultCurrency().intValue("CurrencyPrecision");
            printConstant = projectile.getDefaultCurrency().stringValue("PrintConstant");
            symbol1 = printConstant;
        } else {
            printPrecision = projectCurrency.intValue("CurrencyPrecision");
            printConstant = projectCurrency.stringValue("PrintConstant");
            symbol1 = printConstant;
        }
        // Under Customizations/Projectile there is a flag: PrintEuroSymbol.
        // If set, the "¤" is printed for EUR.
        Document config = projectile.getCustomization("Projectile");
        // Only symbol1 changes here; printConstant keeps "EUR". The symbol goes into "Waehrung"
        // and the position amounts, while the totals below are printed without it.
        if ((config != null)) {
            if (config.hasValue("PrintEuroSymbol")
                    && (config.booleanValue("PrintEuroSymbol") == true)
                    && (printConstant.equals("EUR") == true)) {
                // Set Euro print constant.
                symbol1 = "\u20AC";
            }
        }
        DateTime date = null;

        if (isInvoice) {
            if (!document.getValue("" + "InvoiceDate").isNull()) {
                date = document.dateValue("InvoiceDate");
            }
        } else {
            if (!document.getValue("" + "DeliveryNoteDate").isNull()) {
                date = document.dateValue("DeliveryNoteDate");
            }
        }
        double sum = 0.0;
        double total = 0.0;
        if (isInvoice) {
            sum = document.doubleValue("InvoiceAmount");
            total = document.doubleValue("InvoiceTotal");
        } else {
            sum = document.doubleValue("DeliveryNoteAmount");
            total = document.doubleValue("DeliveryNoteTotal");
        }
        template.replace("Waehrung", symbol1);
        // Output types 14 and 15 print groups by order number, with the Stunden/EAN/Preis columns
        // and the Mitarbeiter field. All other types print the job/resource/position listing.
        if ((outputType == 14) || (outputType == 15)) {
            groupPositions(document, allLines, template);
        } else {
            listPositions(document, allLines, symbol1, template);
        }
        DocumentLink taxLink = document.documentLinkValue("ValueAddedTax");

        if (taxLink != null) taxLink.setAccessControl(false);
        Document taxDocument = null;
        try {
            taxDocument = taxLink == null ? null : application.getDocument(taxLink);
        } catch (AccessException ex) {
            application.handleException(ex);
        } catch (DataNotFoundException ex) {
            application.handleException(ex);
        }
        double tax = 0.0;
        if (taxDocument != null) {
            tax = taxDocument.doubleValue("TaxAmount");
        }
        // "MwSt" gets the rate from the tax document, or 0 if it could not be read.
        template.replace("MwSt", new Value(tax).stringValue());
        // The surcharge is not computed from the tax rate. It is the gross total minus the net
        // amount, each first rounded to the print precision, so it matches the two printed totals.
        // For example, a total of 119.004 and a sum of 100.001 at precision 2 give 119.00 - 100.00
        // = 19.00. The tax variable is reused here, so "MwSt" must be replaced before this line.
        tax = Value.round(total, printPrecision) - Value.round(sum, printPrecision);
        template.replace("Mehrwertsteueraufschlag",
                (StringUtils.printPrecision(tax * projectCurrencyRate, printPrecision)));
        template.replace("Nettobetrag",
                (StringUtils.printPrecision(sum * projectCurrencyRate, printPrecision)));
        template.replace("Gesamtbetrag",
                (StringUtils.printPrecision(total * projectCurrencyRate, printPrecision)));
        DateTime invoiceStart = null;
        DateTime invoiceEnd = null;
        if (!document.getValue("DateBegin").isNull()) {
            invoiceStart = document.dateValue("DateBegin");
            if (invoiceStart != null) {
                template.replace("RechnungsBeginn", invoiceStart.getDateString());

                // The start date fills both the begin date and the billing month.
                template.replace("MonatAbrechnung", InvoiceHeader.formatDate(invoiceStart, false));
            }
        }
        if (!document.getValue("DateEnd").isNull()) {
            invoiceEnd = document.dateValue("DateEnd");
            if (invoiceEnd != null) {
                template.replace("RechnungsEnde", invoiceEnd.getDateString());
            }
        }
        // Without a start date, the billing month comes from the invoice or delivery note date.
        // With a start date, the block above has already set it.
        if (document.getValue("DateBegin").isNull()) {
            if (date != null) {
                template.replace("MonatAbrechnung", InvoiceHeader.formatDate(date, false));
            }
        }
        // This is filled for any document type that has this field, not only for delivery notes.
        if (document.hasValue("DeliveryNoteDate")) {
            if (!document.getValue("DeliveryNoteDate").isNull()) {
                DateTime dnDate = document.dateValue("DeliveryNoteDate");
                if (dnDate != null) {
                    template.replace("LieferscheinDatum", dnDate.getDateString());
                }
            }
        }
        String projektNummer = "";
        String projektBezeichnung = "";
        String projektArt = "";
        String managerName = "";
        String auftragsDatum = "";
        String bestellNummer = "";
        String remainingAmounts = "";
        String anforderungsNummer = "";
        if (!document.getValue("Project").isNull()) {
            try {
                DocumentLink projectLink = document.documentLinkValue("Project");
                projectLink.setAccessControl(false);
                Document project = application.getDocument(projectLink);
                // The "Project" field value is used when the project has no Number.
                projektNummer = project.stringValue("Project");
                if (!project.getValue("" + "Number").isNull()) {
                    projektNummer = project.stringValue("" + "Number");
                }
                projektBezeichnung = project.stringValue("" + "Description");
                if (!project.getValue("" + "Category").isNull()) {
                    projektArt = project.stringValue("" + "Category");
                }
                if (project.hasValue("CommissionDate") && !project.getValue("CommissionDate").isNull()) {
                    {
                        // This may be overridden by the latest order's date below.
                        auftragsDatum = project.dateValue("CommissionDate").getDateString();
                    }
                }
                if (project.hasValue("OrderNumber") && !project.getValue("OrderNumber").isNull()) {
                    bestellNummer = project.stringValue("OrderNumber");
                }
                // Data from the latest order override the CommissionDate and OrderNumber read
                // above.
                if (project.hasValue("Orders")) {
                    ValueList orders = new ValueListImpl(application);
                    if (!project.getValue("Orders").isNull()) {
                        orders = project.collectionValue("Orders");
                        // The list is sorted so that its last entry is taken as the latest order.
                        orders.sort();
                    }
                    // Get the document from the last position.
                    int orderSize = orders.size();
                    Document latestOrder = null;
                    if (orderSize > 0) {
                        try {
                            DocumentLink link = orders.get(orderSize - 1).documentLinkValue();
                            link.setAccessControl(false);
                            latestOrder = application.getDocument(link);
                        } catch (AccessException ex) {
                            application.handleException(ex);
                        }
                        catch (DataNotFoundException ex) {
                            application.handleException(ex);
                        }
                        if (latestOrder != null) {
                            bestellNummer = latestOrder.stringValue("OrderID");
                            if (!latestOrder.getValue("" + "Number").isNull()) {
                                bestellNummer = latestOrder.stringValue("" + "Number");
                            }
                            if (!latestOrder.getValue("OrderDate").isNull()) {
                                auftragsDatum = latestOrder.dateValue("OrderDate").getDateString();
                            }
                            if (!latestOrder.getValue("RequestNumber").isNull()) {
                                anforderungsNummer = latestOrder.stringValue("RequestNumber");
                            }
                        }
                    }
                }
                double totalBudget = 0.0;
                double billedAmounts = 0.0;
                double remainder = 0.0;
                Project projectUtil = new Project(project);
                if (project.hasValue("Budget")
                        && !project.getValue("Budget").isNull()) {
                    totalBudget = project.doubleValue("Budget");
                }
                if (project.hasValue("CurrentInvoiceAmountNetto")) {
                    Document projectOk = application.getDocument(new DocumentLink(project));
                    // An empty stored net amount triggers a recalculation of the assessment data
                    // and a reload, so the value is read only after that update.
                    if (project.getValue("CurrentInvoiceAmountNetto").isNull()) {
                        // Update values if any are missing.
                        try {
                            Project.updateAssessmentData(new DocumentLink(projectOk), application);
                            projectOk.reload();
                        } catch (DatastoreException ex) {
                            application.handleException(ex);
                        } catch (ApplicationException ex) {
                            application.handleException(ex);
                        }
                    }
                    billedAmounts = projectOk.doubleValue("CurrentInvoiceAmountNetto");
                }
                boolean isBilled = false;
                if (isInvoice) {
                    isBilled = document.stringValue("InvoiceStatus")
                            .equals(InvoiceStatus.BILLED.toString());
                }
                if (!isBilled) {
                    // The project's billed amount holds a billed invoice's own net sum already, so
                    // only an invoice not yet billed subtracts its sum as well. With a budget of
                    // 10000, 4000 billed before and a sum of 1500, this leaves 4500 either way.
                    // Delivery notes are never treated as billed.
                    remainder = totalBudget - billedAmounts - sum;
                } else {
                    remainder = totalBudget - billedAmounts;
                }
                // The remainder always uses two decimals, whatever the currency precision is.
                remainingAmounts = StringUtils.printPrecision(remainder, 2);
                ValueList managers = projectUtil.getProjectManagers();
                if (managers.size() > 0) {
                    // Only the first project manager is printed.
                    DocumentLink managerLink = managers.get(0).documentLinkValue();
                    managerLink.setAccessControl(false);
                    Document manager = null;
                    managerLink.setAccessControl(false);
                    try {
                        // Perform link.
                        manager = application.getDocument(managerLink);
                    } catch (AccessException ex) {
                    } catch (DatastoreException e) {
                        application.handleException(e);
                    }
                    if (manager != null) {
                        // Write name in managerName
                        if (manager.hasValue("" + "FirstName")
                                && !manager.getValue("FirstName").isNull()) {
                            managerName += manager.stringValue("FirstName");
                        }
                        if (manager.hasValue("" + "Name") && !manager.getValue("Name").isNull()) {
                            managerName += (" " + manager.stringValue("Name"));
                        }
                    }
                }
            } catch (AccessException ex) {
            } catch (DataNotFoundException ex) {
            }
        }
        template.replace("ManagerName", managerName);
        String rechnungsNummer = "";
        rechnungsNummer = document.stringValue("" + "Description");
        String rechnungsSchluessel = "";

        if (isInvoice) {
            rechnungsSchluessel = document.stringValue("Invoice");
        } else {
            rechnungsSchluessel = document.stringValue("DeliveryNote");
        }
        template.replace("ProjektNummer2", projektNummer);
        template.replace("ProjektBezeichnung", projektBezeichnung);
        template.replace("ProjektArt", projektArt);
        template.replace("RechnungsNummer", rechnungsNummer);
        template.replace("RechnungsSchluessel", rechnungsSchluessel);
        template.replace("AuftragsDatum", auftragsDatum);
        template.replace("BestellNummer", bestellNummer);
        template.replace("AnforderungsNummer", anforderungsNummer);
        String lieferscheinNr = rechnungsSchluessel;
        // Replace the first character of the key with "L".
        lieferscheinNr = "L" + rechnungsSchluessel.substring(1);
        template.replace("LieferscheinNummer", lieferscheinNr);
        template.replace("RestKontingent", remainingAmounts);
    } // writeData

    /**
     * Prints the positions of the invoice/delivery note. All work hours are
     * combined into a common first line, resource elements of the work hours are
     * aggregated by their caption, and all other lines get a numbered position of
     * their own. For this purpose, the individual documents are read out. They are
     * stored in local data structures. Then the print data are retrieved from these
     * data structures and printed.
     *
     * @param document Invoice header or delivery note.
     * @param allLines collection of individual lines.
     * @param currency currency
     * @param template template where the positions are replaced
     */
    protected static void listPositions(Document document, CollectionDocument allLines,
            String currency, TemplateReplacer template) {
        // Job lines merge into one first row, their resource items into one row per caption, and
        // all other lines follow as numbered rows. Amounts use two decimals and the given currency
        // symbol.
        Application application = document.getApplication();
        Vector positions = new Vector();
        double jobHours = 0.0;
        double jobPrices = 0.0;
        // Both maps are keyed by caption, so resource rows print in caption order and equal
        // captions merge into one row.
        TreeMap resourceHours = new TreeMap();
        TreeMap resourcePrices = new TreeMap();
        double resourcePriceSum = 0.0;
        // All lines are iterated.
        for (int i = 0; i < allLines.getDocumentCount(); i++) {
            Document line = allLines.getDocument(i);
            Document sourceDoc = null;
            DocumentLink link = null;
            // The first step is to read out the originating document.
            try {
                link = line.getValue("Source").documentLinkValue();
                if (link != null) {
                    link.setAccessControl(false);
                    // Get the job.
                    sourceDoc = application.getDocument(link);
                }
            } catch (DataNotFoundException ex) {
            } catch (AccessException ex) {
                application.handleException(ex);
            }
            // A line whose source is missing or unreadable, or is not a job, becomes a numbered
            // position.
            if ((sourceDoc != null) && (sourceDoc.getType().equals("Job"))) {
                // If this is invoice-relevant work hours, they are listed in the first row.
                double hours = line.doubleValue("Hours");
                jobHours += hours;
                jobPrices += line.doubleValue("AmountExternal");
                // Resource elements in the work hours are shown in the aggregated form.
                if (sourceDoc.hasValue("ResourceItems")) {
                    ValueList resourceItems = sourceDoc.collectionValue("ResourceItems");
                    for (int resourceIndex = 0; resourceIndex < resourceItems.size();
                            resourceIndex++) {
                        DocumentLink link2 = resourceItems.
                                get(resourceIndex).documentLinkValue();
                        if (link2 != null) {
                            Document resourceDoc = null;
                            link2.setAccessControl(false);
                            try {
                                resourceDoc = application.getDocument(link2);
                            } catch (DataNotFoundException ex) {
                            } catch (AccessException ex) {
                                application.handleException(ex);
                            }
                            if (resourceDoc != null) {
                                double externalPrice = 0.0;
                                if (resourceDoc.hasValue("PriceExternal")) {
                                    if (!resourceDoc.getValue("PriceExternal").isNull()) {
                                        externalPrice = resourceDoc.doubleValue("PriceExternal");
                                    }
                                }
                                // Every resource item of a job is charged for all hours of the
                                // line. A line of 3 hours with items priced 10 and 5 gives 30 and
                                // 15, so 45 in total.
                                double resourcePrice = hours * externalPrice;
                                resourcePriceSum += resourcePrice;
                                // The caption is used as key, so equal resource elements are
                                // aggregated into the same line.
                                String caption = application.getCaption(link2, false);
                                // If the name does not exist in the TreeMap, the resource elements are
                                // inserted.
                                if (resourceHours.containsKey(caption) == false) {
                                    resourceHours.put(caption, new Value(hours));
                                    resourcePrices.put(caption, new Value(resourcePrice));
                                } else {
                                    // We update an existing value.
                                    Value valueHours = (Value) resourceHours.get(caption);
                                    double sumHours = valueHours.doubleValue();
                                    sumHours += hours;
                                    resourceHours.put(caption, new Value(sumHours));
                                    Value valuePrices = (Value) resourcePrices.get(caption);
                                    double sumPrices = valuePrices.doubleValue();
                                    sumPrices += resourcePrice;
                                    resourcePrices.put(caption, new Value(sumPrices));
                                }
                            } // resource document found
                        } // link on resource document
                    } // loop over resource items
                } // resource items exist
            } // source document is a job
            else {
                String positionKey = line.stringValue("Position");
                String positionName = line.stringValue("Description");
                double positionPrice = line.doubleValue("AmountExternal");
                Value[] array = new Value[3];
                array[0] = new Value(positionKey);
                array[1] = new Value(positionName);
                array[2] = new Value(positionPrice);
                positions.addElement(array);
            }
        }
        // Each resource item already has its own row carrying its share of the price, so that
        // share comes out of the work-hours row. For example, job lines worth 500.00 with 45.00 of
        // resource prices print 455.00 in the first row.
        jobPrices -= resourcePriceSum;
        String formattedHours = StringUtils.formatDuration(jobHours, 2,
                DurationDisplayStyle.CLASSIC);
        // The work-hours row is always printed first, even when there are no job lines; it then
        // shows zero hours.
        template.replacePosition("Positionen", "Position", " ");
        template.replacePosition("Positionen", "Bezeichnung", formattedHours +
                " " + "Stunden");
        template.replacePosition("Positionen", "Gesamt-Betrag",
                (StringUtils.printPrecision(jobPrices, 2) + " " + currency));
        template.replace("SummeStunden", formattedHours);
        Iterator iterator = resourceHours.keySet().iterator();
        while (iterator.hasNext()) {
            String nameResource = (String) iterator.next();
            double hours = ((Value) resourceHours.get(nameResource)).doubleValue();
            double price = ((Value) resourcePrices.get(nameResource)).doubleValue();
            String hourStatement = StringUtils.printPrecision(hours, 2);
            template.replacePosition("Positionen", "Position", " ");
            template.replacePosition("Positionen", "Bezeichnung", hourStatement + " h " +
                    nameResource);
            template.replacePosition("Positionen", "Gesamt-Betrag",
                    (StringUtils.printPrecision(price, 2) + " " + currency));
        }
        // The blank separator row appears only when numbered positions follow.
        if (positions.size() > 0) {
            // Empty line before the other positions.
            template.replacePosition("Positionen", "Position", " ");
            template.replacePosition("Positionen", "Bezeichnung", " ");
            template.replacePosition("Positionen", "Gesamt-Betrag", " ");
        }
        for (int i = 0; i < positions.size(); i++) {
            Value[] array = (Value[]) positions.elementAt(i);
            String name = array[1].stringValue();
            double price = array[2].doubleValue();
            // Positions are numbered 1, 2, ... in line order.
            template.replacePosition("Positionen", "Position", "" + (i + 1));
            template.replacePosition("Positionen", "Bezeichnung", name);
            template.replacePosition("Positionen", "Gesamt-Betrag",
                    StringUtils.printPrecision(price, 2) + " " + currency);
        }
    }

    /**
     * a) Determine positions under the same order number. b) Store hours and prices
     * for order number in TreeMap. c) Prepare employees. d) Display groups with
     * hours and prices. e) Display employees.
     * For any other positions than jobs, one position per line is needed.
     *
     * @param document Invoice header or delivery note.
     * @param allLines Collection of all individual lines.
     * @param template template where the positions are replaced
     */
    protected static void groupPositions(Document document, CollectionDocument allLines,
            TemplateReplacer template) {
        Application application = document.getApplication();
        ValueList relevantEmployees = new ValueListImpl(application);
        // Keys are order numbers for jobs and display names for everything else, and groups print
        // in key order. A non-job line whose name matches an existing key gets a space more on its
        // key, so it keeps a position of its own.
        SortedMap positionMap = new TreeMap();
        for (int i = 0; i < allLines.getDocumentCount(); i++) {
            Document line = allLines.getDocument(i);
            Document sourceDoc = null;
            DocumentLink link = null;
            try {
                link = line.getValue("Source").documentLinkValue();
                if (link != null) {
                    link.setAccessControl(false);
                    sourceDoc = application.getDocument(link);
                }
            } catch (DataNotFoundException ex) {
            } catch (AccessException ex) {
                application.handleException(ex);
            }
            double hours = line.doubleValue("Hours");
            double price = line.doubleValue("AmountExternal");
            if (sourceDoc != null) {
                if (sourceDoc.getType().equals("Job")) {
                    String orderNumber = getOrderNumber(sourceDoc);
                    // Create group.
                    if (positionMap.containsKey(orderNumber) == false) {
                        // Index 0 holds hours and index 1 holds the price.
                        double[] array = new double[2];
                        array[0] = hours;
                        array[1] = price;
                        positionMap.put(orderNumber, array);
                    } else {
                        double[] array = (double[]) positionMap.get(orderNumber);
                        array[0] += hours;
                        array[1] += price;
                    }
                    // Every job line adds its employee, and these names are printed in the
                    // Mitarbeiter field.
                    relevantEmployees.add(sourceDoc.getValue("Employee"), (byte) 1);
                } else {
                    // Other source documents get a position of their own.
                    String name = sourceDoc.getDisplayName();
                    while (positionMap.containsKey(name)) name += " ";
                    double[] array = new double[2];
                    array[0] = hours;
                    array[1] = price;
                    positionMap.put(name, array);
                } // document is not a job
            } // Source document exists
            else {
                // Without source document the line itself is printed.
                String name = line.getDisplayName();
                while (positionMap.containsKey(name)) name += " ";
                double[] array = new double[2];
                array[0] = hours;
                array[1] = price;
                positionMap.put(name, array);
            }
        } // lines of document processed
        // Print groups.
        Iterator iterator = positionMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            double[] array = (double[]) positionMap.get(key);
            template.replacePosition("Positionen", "Stunden", (StringUtils.printPrecision(array[0], 2)));
            template.replacePosition("Positionen", "EAN", key);
            template.replacePosition("Positionen", "Preis",
                    (StringUtils.printPrecision(array[1], 2)));
        } // while groups
        // Write employee names.
        String employeeNames = "";
        for (int e = 0; e < relevantEmployees.size(); e++) {
            DocumentLink link = relevantEmployees.get(e)
                    .documentLinkValue();
            // Access control is turned off so that employee names can be read.
            link.setAccessControl(false);
            Document employeeDoc = null;
            try {
                employeeDoc = application.getDocument(link);
                if (employeeDoc != null) {
                    // Names are joined with ", "; the first name is optional, giving "First Last,
                    // Last".
                    if (employeeNames.equals("") == false) {
                        employeeNames += ", ";
                    }
                    if (employeeDoc.getValue("" + "FirstName").isNull() == false) {
                        employeeNames += (employeeDoc.stringValue("FirstName") + " ");
                    }
                    employeeNames += employeeDoc.stringValue("Name");
                }
            } catch (AccessException ex) {
            } catch (DatastoreException ex) {
                application.log(ex);
            }
        } // for all employees
        template.replace("Mitarbeiter", employeeNames);
    }

    /**
     * From a job document, the corresponding order number resp. the
     * associated description is determined. This determination is made by searching
     * in the list of orders in the project.
     *
     * @param jobDoc Job document.
     * @return Order number, or the display name of the job if no order is found.
     */
    protected static String getOrderNumber(Document jobDoc) {
        // The job's display name is returned when the project, its orders or the latest order
        // cannot be read.
        String orderNumber = jobDoc.getDisplayName();
        Application application = jobDoc.getApplication();
        if (jobDoc.getValue("Project").isNull() == false) {
            Document projectDoc = null;
            try {
                projectDoc = jobDoc.followLink("Project", false);
                if (projectDoc != null) {
                    // Items on the project document
                    ValueList orders = new ValueListImpl(application);
                    if (!projectDoc.getValue("Orders").isNull()) {
                        orders = projectDoc.collectionValue("Orders");
                        orders.sort();
                    }
                    // Get the document from the last position.
                    int orderSize = orders.size();
                    Document latestOrder = null;
                    if (orderSize > 0) {
                        try {
                            // The order is taken from the project's sorted order list, not from
                            // the job itself. So all jobs of a project that has orders fall into
                            // the same group, under the latest order's number.
                            DocumentLink link = orders.get(orderSize - 1).documentLinkValue();
                            link.setAccessControl(false);
                            latestOrder = application.getDocument(link);
                        } catch (AccessException ex) {
                            application.handleException(ex);
                        }
                        catch (DataNotFoundException ex) {
                            application.handleException(ex);
                        }
                        if (latestOrder != null) {
                            orderNumber = latestOrder.stringValue("OrderID");
                            if (!latestOrder.getValue("" + "Number").isNull()) {
                                orderNumber = latestOrder.stringValue("" + "Number");
                            }
                        }
                    }
                }
            } catch (AccessException ex) {
            } catch (DatastoreException ex) {
                application.log(ex);
            }
        }
        return orderNumber;
    }

} // PrintInvoice
