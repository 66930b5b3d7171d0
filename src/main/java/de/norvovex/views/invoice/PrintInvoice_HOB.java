/*
 * Fills an invoice print template from an invoice header Document: project number, dates, net, tax
 * and gross amounts, and a repeating "Positionen" table of line items. writeData is the only
 * public entry point. It resets the shared static tables and lets structurePositions sort each
 * invoice line into a block keyed by a project link: the invoice project, a subproject, or a
 * project that getContainerProject finds by walking up the project tree. It then writes each block
 * as a bold header row followed by its detail rows, and prints lines that fit no block afterwards
 * as misc positions. For closing invoices, printPreviousPartialInvoices then lists earlier billed
 * partial invoices and writes totals reduced by their sum.
 */
package de.norvovex.views.invoice;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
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
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class handles the printing of an invoice.
 */
public class PrintInvoice_HOB {

    /**
     * Maps a container project's DocumentLink to a Vector of Value[5] rows: description, hours or
     * quantity, amount, unit (" " for none) and unit price. structurePositions fills it and the
     * write loop in writeData reads it. Like the other static fields, it is shared by every caller
     * and replaced at the start of each writeData call.
     */
    protected static Hashtable containerTable;
    /**
     * Print order of the blocks: the invoice project's link first, then each subproject link in
     * the order of its Subprojects collection. Only blocks listed here are written; a
     * containerTable entry whose key is not in this Vector is not printed.
     */
    protected static Vector containerOrderVector;
    /**
     * Invoice line Documents that fit no container: lines without a readable Source, sources of
     * an unhandled type and sources whose Project cannot be found.
     */
    protected static Vector miscPositions;
    /**
     * Header text per container link, taken from the project's Description. A partial invoice
     * overwrites it with "Abschlagszahlungen" for each block that receives a Project-sourced line.
     */
    protected static Hashtable namesHashtable;
    /**
     * Set when BillingPeriod is "Partial"; Project-sourced lines then get the percentage suffix
     * and their block header becomes "Abschlagszahlungen".
     */
    protected static boolean isPartialInvoice;
    /**
     * Set when BillingPeriod is "Closing"; it makes writeData finish with
     * printPreviousPartialInvoices.
     */
    protected static boolean isClosingInvoice;

    /**
     * Same as the three-argument form with the flag false, so the date placeholder comes from the
     * invoice's InvoiceDate.
     */
    public static void writeData(TemplateReplacer template, Document document) {
        writeData(template, document, false);
    }

    /**
     * When dateFormattedIsCurrentDate is true, today's date fills "DatumHeuteFormatiert";
     * otherwise InvoiceDate fills "DatumFormatiert". Every call replaces the static tables, so
     * their contents always belong to the latest invoice passed in.
     */
    public static void writeData(TemplateReplacer template,
                                 Document document,
                                 boolean dateFormattedIsCurrentDate) {

        // assign flags

        isPartialInvoice = false;
        // Both flags are reset first so a value left from an earlier invoice cannot carry over. A
        // BillingPeriod other than "Partial" or "Closing", or none at all, leaves both false.
        isClosingInvoice = false;

        if (!document.getValue("BillingPeriod").isNull()) {
            String billing = document.stringValue("BillingPeriod");
            if (billing.equals("Partial")) {
                isPartialInvoice = true;
            } else if (billing.equals("Closing")) {
                isClosingInvoice = true;
            }
        }

        // New, empty tables for this invoice; structurePositions appends to them and the write
        // loop below reads them.
        containerTable = new Hashtable();
        containerOrderVector = new Vector();
        miscPositions = new Vector();

        namesHashtable = new Hashtable();

        Application application = document.getApplication();

        // Get the positions

        InvoiceHeader invUtil = new InvoiceHeader(document);
        // The invoice's line Documents as InvoiceHeader returns them; each becomes a position row
        // or a misc position.
        CollectionDocument allLines = invUtil.getLines();

        allLines.getDocumentCount();
        // Starting value only: the currency branch below always overwrites it with the
        // CurrencyPrecision of the default or the project currency.
        int printPrecision = 2; // how many fractional digits will be printed ?

        // Get the project

        Projectile projectile = (Projectile)application.getData("Projectile");
        // These stay empty strings when the invoice has no Project or the lookup fails, so the
        // template placeholders are still replaced.
        String projektNummer = "";
        String projektBezeichnung = "";
        String kundenNummerEigen = "";
        Document invoiceProject = null;
        Document projectCurrency = null;
        boolean setProjectCurrency = false;

        // Remains 1.0 in this method, so the multiplications below leave the amounts unchanged.
        double projectCurrencyRate = 1.0;

        // The project, its currency and the customer number are all read only when the invoice has
        // a Project.
        if (!document.getValue("Project").isNull()) {
            try {
                DocumentLink projectLink = document.documentLinkValue("Project");
                // Access control is switched off on each link this class follows, so project,
                // customer, item and tax documents are read whatever the current user may see.
                projectLink.setAccessControl(false);
                invoiceProject = application.getDocument(projectLink);
                if ((invoiceProject != null) && (invoiceProject.hasValue("Currency")) && (!invoiceProject.getValue("Currency").isNull())) {
                    projectCurrency = application.getDocument(invoiceProject.documentLinkValue("Currency"));
                }
                projektNummer = invoiceProject.stringValue("Project");
                projektBezeichnung = invoiceProject.stringValue("Description");

                // The invoice's own Customer takes precedence. The project's Customer is the
                // fallback when the invoice has none or its value is null.
                Value temp = invoiceProject.hasValue("Customer") ? invoiceProject.getValue("Customer") : null;
                if (document.hasValue("Customer") && !document.getValue("Customer").isNull()) {
                    temp = document.getValue("Customer");
                }
                if (temp != null && !temp.isNull()) {
                    DocumentLink cLink = temp.documentLinkValue();
                    cLink.setAccessControl(false);
                    Document customer = application.getDocument(cLink);
                    // The number is printed only if the customer has a non-null CustomerNumber;
                    // otherwise KundenNummerEigen gets "".
                    if (customer.hasValue("CustomerNumber") && !customer.getValue("CustomerNumber").isNull()) {
                        kundenNummerEigen = customer.stringValue("CustomerNumber");
                    }
                }


            } catch (AccessException ex) {
                // Access and datastore errors are passed to the application, and the method
                // carries on with the values read before the failure.
                application.handleException(ex);
            } catch (DatastoreException ex) {
                application.handleException(ex);
            }
        }

        // The project currency is used only when its Currency code differs from the default
        // currency's. A project in the default currency behaves like one without a currency.
        if ((projectCurrency != null) && (!projectCurrency.stringValue("Currency").equals(projectile.getDefaultCurrency().stringValue("Currency")))) {
            setProjectCurrency = true;
        }


        String printConstant = "";
        String symbol1 = ""; // currency symbol
        if (!setProjectCurrency) {
            // Precision and print constant both come from the chosen currency; symbol1 starts
            // equal to the constant and changes only for EUR below.
            printPrecision = projectile.getDefaultCurrency().intValue("CurrencyPrecision");
            printConstant = projectile.getDefaultCurrency().stringValue("PrintConstant");
            symbol1 = printConstant;
        } else {
            printPrecision = projectCurrency.intValue("CurrencyPrecision");
            printConstant = projectCurrency.stringValue("PrintConstant");
            symbol1 = printConstant;
        }

        // use the Euro symbol instead of the print constant if configured
        Document config = projectile.getCustomization("Projectile");

        // Only a constant of exactly "EUR" is swapped, for an RTF hex escape; any other constant
        // is printed as it is. A missing or false PrintEuroSymbol value also leaves the constant.
        if (config != null && config.hasValue("PrintEuroSymbol") && config.booleanValue("PrintEuroSymbol")) {
            if (printConstant.equals("EUR")) {
                symbol1 = "\\'80";
            }
        }

        // Get the date of the invoice
        DateTime date = new DateTime();
        // Only one date placeholder is filled per call. If the flag is false and InvoiceDate is
        // null, neither is replaced.
        if (dateFormattedIsCurrentDate) {
            template.replace("DatumHeuteFormatiert", InvoiceHeader.formatDate(date, true));
        } else {
            if (!document.getValue("InvoiceDate").isNull()) {
                date = document.dateValue("InvoiceDate");
                template.replace("DatumFormatiert", InvoiceHeader.formatDate(date, true));
            }
        }

        double amount = 0.0;

        double invoiceNet = 0.0;
        double invoiceGros = 0.0;
        // Net and gross come straight from the invoice's stored totals, not from summing the
        // lines.
        invoiceNet = document.doubleValue("InvoiceAmount");
        invoiceGros = document.doubleValue("InvoiceTotal");

        template.replace("Waehrung", symbol1);

        String newLine = "\\line";

        double hours = 0.0;
        double price = 0.0;

        // Build the position structure 

        structurePositions(document, invoiceProject, allLines, application);

        // Füge MwSt. hinzu

        DocumentLink valueAddedTaxLink = document.documentLinkValue("ValueAddedTax");
        // The link is null when the invoice has no ValueAddedTax. The guard skips
        // setAccessControl, and valueAddedTax then stays null.
        if (valueAddedTaxLink != null) valueAddedTaxLink.setAccessControl(false);

        Document valueAddedTax = null;

        try {
            valueAddedTax = valueAddedTaxLink == null ? null : application.getDocument(valueAddedTaxLink);
        } catch (AccessException ex) {
            application.handleException(ex);
        } catch (DataNotFoundException ex) {
            application.handleException(ex);
        }

        double taxAmount = 0.0;

        // TaxAmount of the tax document, or 0.0 without one. It is printed as is under "MwSt", and
        // the variable is then reused for the money amount.
        if (valueAddedTax != null) {
            taxAmount = valueAddedTax.doubleValue("TaxAmount");
        }

        template.replace("MwSt", new Value(taxAmount).stringValue());

        // tax can be calculated by substracting net from gross
        // using double precisions can lead to rounding errors!

        taxAmount = Value.round(invoiceGros, printPrecision) - Value.round(invoiceNet, printPrecision);

        // The tax is the difference of the two rounded totals, so the printed figures add up. For
        // example, gross 119.004 and net 100.001 at precision 2 give 119.00 - 100.00 = 19.00.
        template.replace("Mehrwertsteueraufschlag", StringUtils.printPrecision(taxAmount * projectCurrencyRate, printPrecision));
        template.replace("Nettobetrag", StringUtils.printPrecision (invoiceNet * projectCurrencyRate, printPrecision));
        template.replace("Gesamtbetrag", StringUtils.printPrecision (invoiceGros * projectCurrencyRate, printPrecision));

        // Get begin and end of billing period

        DateTime dateBegin = null;
        DateTime dateEnd = null;

        // Each period date is printed only when set; an unset one leaves its placeholder
        // untouched.
        if (!document.getValue("DateBegin").isNull()) {
            dateBegin = document.dateValue("DateBegin");
            if (dateBegin != null) {
                template.replace("RechnungsBeginn", dateBegin.getDateString());
            }
        }

        if (!document.getValue("DateEnd").isNull()) {
            dateEnd = document.dateValue("DateEnd");
            if (dateEnd != null) {
                template.replace("RechnungsEnde", dateEnd.getDateString());
            }
        }


        // The invoice's Description fills "RechnungsNummer" and its Invoice field fills
        // "RechnungsSchluessel".
        String rechnungsNummer = "";
        rechnungsNummer = document.stringValue("Description");

        String rechnungsSchluessel = "";
        rechnungsSchluessel = document.stringValue("Invoice");

        template.replace("ProjektNummer", projektNummer);
        template.replace("ProjektBezeichnung", projektBezeichnung);
        template.replace("RechnungsNummer", rechnungsNummer);
        template.replace("RechnungsSchluessel", rechnungsSchluessel);
        template.replace("KundenNummerEigen", kundenNummerEigen);

        // Numbering starts at 1 and advances only for printed blocks other than the invoice
        // project's, which comes first and gets a blank. The first subproject block with lines is
        // therefore 1, the next 2. These tables were filled by the structurePositions call above,
        // which must run first.
        int runningNumber = 1;

        // Write the (structured) positions into the template
        for (int i = 0; i < containerOrderVector.size(); i++) {
            DocumentLink container = (DocumentLink)containerOrderVector.elementAt(i);
            String name = (String)namesHashtable.get(container);
            // Blocks without any lines have no entry and are skipped entirely, so no empty header
            // or separator row is written for them.
            if (containerTable.containsKey(container)) {
                Vector positions = (Vector)containerTable.get(container);
                // Sums of the block's hours and amounts; the amount sum becomes the bold total in
                // the header row.
                double totalPositionHours = 0.0;
                double totalPositionPrice = 0.0;
                String runningNumberString = new Value(runningNumber).stringValue();
                for (int j = 0; j < positions.size(); j++) {
                    Value array[] = (Value[])positions.get(j);
                    totalPositionHours += array[1].doubleValue();
                    totalPositionPrice += array[2].doubleValue();
                }
                // the invoice project's own block gets no running number
                if (container.getKey(0).equals(invoiceProject.stringValue("Project"))) {
                    runningNumberString = " ";
                }
                else {
                    runningNumber++;
                }
                String totalHoursString = StringUtils.printPrecision(totalPositionHours, 1);
                if (isPartialInvoice) {
                    totalHoursString = "";
                }
                // insert the (sub-)project name as header of a block of positions
                template.replacePosition("Positionen", "Position", "\\b " + runningNumberString);
                // Each table row is five replacePosition calls, one per column, in the order
                // Position, Name, Stunden, Preis, Betrag, and every row in this class keeps that
                // order. This header row is bold and shows the running number, block name and
                // block total.
                template.replacePosition("Positionen", "Name", "\\b " + name);
                template.replacePosition("Positionen", "Stunden", " ");
                template.replacePosition("Positionen", "Preis", " ");
                // Block totals and line amounts use two decimals, whatever the currency's
                // printPrecision is.
                template.replacePosition("Positionen", "Betrag", "\\b " + StringUtils.printPrecision(totalPositionPrice, 2));
                for (int j = 0; j < positions.size(); j++) {
                    Value array[] = (Value[])positions.get(j);
                    template.replacePosition("Positionen", "Position", " ");
                    // Detail rows carry the line description after a "::" prefix.
                    template.replacePosition("Positionen", "Name", ":: " + array[0].stringValue());
                    String unit = array[3].stringValue();
                    // A unit of " " marks rows without quantity and price, so only the amount is
                    // shown. These are Drive, Receipt, Travel and Project-sourced lines, plus item
                    // lines without an Item. Any other unit gets a "/" prefix for the price
                    // column.
                    if (!unit.equals(" ")) {
                        unit = "/" + unit;
                        // The quantity is shown with one decimal and the unit only when positive.
                        // A zero quantity leaves the column blank while the unit price still
                        // appears.
                        if (array[1].doubleValue() > 0.0) {
                            // there are units
                            template.replacePosition("Positionen", "Stunden", StringUtils.printPrecision(array[1].doubleValue(), 1) + " " + array[3].stringValue());
                        } else {
                            template.replacePosition("Positionen", "Stunden", " ");
                        }
                        // The unit price gets two decimals followed by "/" and the unit. For
                        // example, an amount of 300 over 4 hours gives 75, printed with two
                        // decimals and "/h".
                        template.replacePosition("Positionen", "Preis", StringUtils.printPrecision(array[4].doubleValue(), 2) + unit);
                    } else {
                        template.replacePosition("Positionen", "Stunden", " ");
                        template.replacePosition("Positionen", "Preis", " ");
                    }
                    // Zero or negative amounts are printed as a blank rather than a number.
                    if (array[2].doubleValue() > 0.0) {
                        template.replacePosition("Positionen", "Betrag", StringUtils.printPrecision(array[2].doubleValue(), 2));
                    } else {
                        template.replacePosition("Positionen", "Betrag", " ");
                    }
                }
                // A blank row separates blocks, but none follows the last block; the misc
                // positions below start with their own blank row.
                if (i < (containerOrderVector.size() - 1)) {
                    template.replacePosition("Positionen", "Position", " ");
                    template.replacePosition("Positionen", "Name", " ");
                    template.replacePosition("Positionen", "Stunden", " ");
                    template.replacePosition("Positionen", "Preis", " ");
                    template.replacePosition("Positionen", "Betrag", " ");
                }
            }
        }

        // Write out the misc. positions
        for (int j = 0; j < miscPositions.size(); j++) {
            // Each misc line yields three rows: a blank separator, a bold row with its description
            // and amount, and a detail row repeating both with the "::" prefix.
            template.replacePosition("Positionen", "Position", " ");
            template.replacePosition("Positionen", "Name", " ");
            template.replacePosition("Positionen", "Stunden", " ");
            template.replacePosition("Positionen", "Preis", " ");
            template.replacePosition("Positionen", "Betrag", " ");
            // Misc entries are invoice line Documents themselves, so name and amount come from the
            // line's Description and AmountExternal.
            Document pos = (Document)miscPositions.elementAt(j);
            String name = pos.stringValue("Description");
            double betrag = pos.doubleValue("AmountExternal");
            template.replacePosition("Positionen", "Position", " ");
            template.replacePosition("Positionen", "Name", "\\b " + name);
            template.replacePosition("Positionen", "Stunden", " ");
            template.replacePosition("Positionen", "Preis", " ");
            template.replacePosition("Positionen", "Betrag", "\\b " + StringUtils.printPrecision(betrag, 2));
            template.replacePosition("Positionen", "Position", " ");
            template.replacePosition("Positionen", "Name", ":: " + name);
            template.replacePosition("Positionen", "Stunden", " ");
            template.replacePosition("Positionen", "Preis", " ");
            template.replacePosition("Positionen", "Betrag", StringUtils.printPrecision(betrag, 2));
        }

        // Only for closing invoices: write out the previous partial invoices
        if (isClosingInvoice) {
            // Runs last, so the partial-invoice table and the reduced totals are filled after the
            // main positions.
            printPreviousPartialInvoices(document, template);
        }

    }

    // Structure the document positions according to their source project
    // terminal nodes of the structure tree are documents (types: Travel, Job, Drive, Receipt)

    private static void structurePositions(Document invoice, Document invoiceProject, CollectionDocument lines, Application application) {

        // at first, add the invoice project to the terminal nodes list
        DocumentLink invoiceProjectLink = new DocumentLink(invoiceProject);
        // The invoice project's link goes into the order first, so its block prints before any
        // subproject. This link and the ones later built with new DocumentLink(invoiceProject)
        // must compare equal as Hashtable keys for lines to land in this block.
        invoiceProjectLink.setAccessControl(false);
        containerOrderVector.addElement(invoiceProjectLink);
        namesHashtable.put(invoiceProjectLink, invoiceProject.stringValue("Description"));

        // The empty Collection is replaced at once by the invoice project's Subprojects value.
        Collection subProjects = new Collection();
        subProjects = invoiceProject.collectionValue("Subprojects");

        // Get the sub projects from the invoice project, add them to the terminal nodes list

        for (int k = 0; k < subProjects.size(); k++) {
            // Each subproject link is added to the order even when its document cannot be loaded.
            // A DataNotFoundException is ignored, and that block then has no entry in
            // namesHashtable.
            DocumentLink subProjectLinks = subProjects.get(k).documentLinkValue();
            subProjectLinks.setAccessControl(false);
            containerOrderVector.addElement(subProjectLinks);
            Document subProject = null;
            try {
                subProject = application.getDocument(subProjectLinks);
            } catch (DataNotFoundException ex) {
            } catch (DatastoreException ex) {
                application.handleException(ex);
            } catch (AccessException ex) {
                application.handleException(ex);
            }
            if (subProject != null) {
                namesHashtable.put(subProjectLinks, subProject.stringValue("Description"));
            }
        }

        // Loop over the document positions
        for (int i = 0; i < lines.getDocumentCount(); i++) {
            // Each line is sorted by the type of its Source document. ContractPosition and Item go
            // to the invoice project's block, and Project goes to the block getContainerProject
            // finds for it. Job, Budget, Receipt, Drive, Travel and ItemSheet go to the block of
            // their own Project. Any other type, and a missing or unfound Source, becomes a misc
            // position.
            Document line = lines.getDocument(i);
            Document source = null;
            try {
                // When the link is null, source stays null and the line ends up in miscPositions
                // below.
                DocumentLink sourceLink = line.getValue("Source").documentLinkValue();
                if (sourceLink != null) {
                    sourceLink.setAccessControl(false);
                    source = application.getDocument(sourceLink);

                }
            } catch (DataNotFoundException ex) {
            } catch (DatastoreException ex) {
                application.handleException(ex);
            } catch (AccessException ex) {
                application.handleException(ex);
            }

            if (source != null) {
                Document project = null;
                // True for every type outside the six that carry their own Project; those six are
                // handled in the else-if branch further down.
                if (!source.getType().equals("Job") && !source.getType().equals("Budget") && !source.getType().equals("Receipt") && !source.getType().equals("Drive") && !source.getType().equals("Travel") && !source.getType().equals("ItemSheet")) {
                    if (!source.getType().equals("Project")) {
                        if (source.getType().equals("ContractPosition")) {
                            // Row layout shared with the write loop: [0] description, [1] hours or
                            // quantity, [2] amount, [3] unit or " ", [4] unit price or " ".
                            Value array[] = new Value[5];
                            // "Stk." is kept unless the item document loads and has a Unit, whose
                            // caption then replaces it.
                            String unit = "Stk."; // default
                            array[0] = line.getValue("Description");
                            Document item = null;
                            if (!source.getValue("Item").isNull()) {
                                try {
                                    DocumentLink itemLink = source.documentLinkValue("Item");
                                    itemLink.setAccessControl(false);
                                    item = application.getDocument(itemLink);
                                } catch (DataNotFoundException ex) {
                                    application.handleException(ex);
                                } catch (AccessException ex) {
                                    application.handleException(ex);
                                }
                            }
                            if (item != null) {
                                if (!item.getValue("Unit").isNull()) {
                                    unit = application.getCaption("Value.Unit", item.stringValue("Unit"));
                                }
                            }
                            // With an Item, the row shows quantity and unit price: AmountExternal
                            // 150 over Hours 3 gives a price of 50. With hours of zero or less,
                            // the division is skipped and the price is the item's SellingPrice, or
                            // "0.0" without one.
                            if (!source.getValue("Item").isNull()) {
                                double betrag2 = line.doubleValue("AmountExternal");
                                double hours2 = line.doubleValue("Hours");
                                if (hours2 > 0.0) {
                                    betrag2 /= hours2;
                                    array[1] = line.getValue("Hours");
                                    array[2] = line.getValue("AmountExternal");
                                    array[3] = new Value(unit);
                                    array[4] = new Value(betrag2);
                                } else {
                                    array[1] = line.getValue("Hours");
                                    array[2] = line.getValue("AmountExternal");
                                    array[3] = new Value(unit);
                                    Value d = new Value("0.0");
                                    if (item != null) {
                                        if (!item.getValue("SellingPrice").isNull()) {
                                            d = item.getValue("SellingPrice");
                                        }
                                    }
                                    array[4] = d;
                                }
                            } else {
                                // Without an Item only the amount is kept; the " " unit makes the
                                // write loop blank the quantity and price columns.
                                array[1] = new Value(" ");
                                array[2] = line.getValue("AmountExternal");
                                array[3] = new Value(" ");
                                array[4] = new Value(" ");
                            }
                            // Rows are appended to the block's existing Vector when there is one,
                            // so lines keep their invoice order within a block.
                            Vector positions = new Vector();
                            DocumentLink invoiceProjectLink2 = new DocumentLink(invoiceProject);
                            if (containerTable.containsKey(invoiceProjectLink2)) {
                                positions = (Vector)containerTable.get(invoiceProjectLink2);
                            }
                            positions.addElement(array);
                            containerTable.put(invoiceProjectLink2, positions);
                        } else if (source.getType().equals("Item")) {
                            Value array[] = new Value[5];
                            String unit = "Stk."; // default
                            array[0] = line.getValue("Description");
                            Document itemDocument = null;
                            if (!source.getValue("Item").isNull()) {
                                try {
                                    // Unlike ContractPosition, this link is built from the Item
                                    // value with a fixed path and type "Item" rather than read
                                    // with documentLinkValue.
                                    DocumentLink itemLink = new DocumentLink(".", "Default", "Item", source.getValue("Item"));
                                    itemLink.setAccessControl(false);
                                    itemDocument = application.getDocument(itemLink);
                                } catch (DataNotFoundException ex) {
                                    application.handleException(ex);
                                } catch (AccessException ex) {
                                    application.handleException(ex);
                                }
                            }
                            if (itemDocument != null) {
                                if (!itemDocument.getValue("Unit").isNull()) {
                                    unit = application.getCaption("Value.Unit", itemDocument.stringValue("Unit"));
                                }
                            }
                            if (!source.getValue("Item").isNull()) {
                                // real item: we have item and unit
                                double betrag2 = line.doubleValue("AmountExternal");
                                double hours2 = line.doubleValue("Hours");
                                if (hours2 > 0.0) {
                                    betrag2 /= hours2;
                                    array[1] = line.getValue("Hours");
                                    array[2] = line.getValue("AmountExternal");
                                    array[3] = new Value(unit);
                                    array[4] = new Value(betrag2);
                                } else {
                                    array[1] = line.getValue("Hours");
                                    array[2] = line.getValue("AmountExternal");
                                    array[3] = new Value(unit);
                                    Value d = new Value("0.0");
                                    if (itemDocument != null) {
                                        if (!itemDocument.getValue("SellingPrice").isNull()) {
                                            d = itemDocument.getValue("SellingPrice");
                                        }
                                    }
                                    array[4] = d;
                                }
                            } else {
                                array[1] = new Value(" ");
                                array[2] = line.getValue("AmountExternal");
                                array[3] = new Value(" ");
                                array[4] = new Value(" ");
                            }

                            Vector positions = new Vector();
                            DocumentLink invoiceProjectLink2 = new DocumentLink(invoiceProject);
                            if (containerTable.containsKey(invoiceProjectLink2)) {
                                positions = (Vector)containerTable.get(invoiceProjectLink2);
                            }
                            positions.addElement(array);
                            containerTable.put(invoiceProjectLink2, positions);
                        } else {
                            // Any other type without its own Project goes to miscPositions,
                            // printed with its Description and AmountExternal only.
                            miscPositions.addElement(line);
                        }
                    } else {
                        // we are dealing with a project here
                        DocumentLink sourceProjectLink = new DocumentLink(source);
                        sourceProjectLink.setAccessControl(false);
                        // Lines whose source is itself a project go to that project's container,
                        // which may be the project itself, a subproject or the top of its tree.
                        Document container = getContainerProject(source, subProjects, invoiceProject);
                        DocumentLink containerLink = new DocumentLink(container);

                        String zusatz = " ";
                        // In a partial invoice the percentage is appended to the line text, so
                        // Description "Design" with Percent 30 becomes "Design 30% der
                        // Gesamtkosten", and the block header is overwritten. Otherwise, or
                        // without a Percent, the text only gains a trailing space.
                        if (isPartialInvoice) {
                            // we add the factor to the name of the position
                            if (!invoice.getValue("Percent").isNull()) {
                                zusatz += invoice.stringValue("Percent") + "% der Gesamtkosten";
                            }
                            namesHashtable.put(containerLink, "Abschlagszahlungen");
                        }
                        Value array[] = new Value[5];
                        // Hours and amount are kept, but the " " unit and price make the write
                        // loop show only the amount for these rows.
                        array[0] = new Value(line.stringValue("Description") + zusatz);
                        array[1] = line.getValue("Hours");
                        array[2] = line.getValue("AmountExternal");
                        array[3] = new Value(" ");
                        array[4] = new Value(" ");
                        Vector positions = new Vector();
                        if (containerTable.containsKey(containerLink)) {
                            positions = (Vector)containerTable.get(containerLink);
                        }
                        positions.addElement(array);
                        containerTable.put(containerLink, positions);
                    }
                } else if (!source.getValue("Project").isNull()) {
                    // job, budget, receipt, drive, travel, item sheet
                    try {
                        // Only reached when the source has a Project. A source of these types
                        // without one is not printed at all; one whose Project cannot be found
                        // is printed as a misc position.
                        DocumentLink projectLink = source.getValue("Project").documentLinkValue();
                        // A DataNotFoundException here jumps to the catch below and turns the line
                        // into a misc position. A null link only leaves project null, and the line
                        // is then not printed.
                        if (projectLink != null) {
                            projectLink.setAccessControl(false);
                            project = application.getDocument(projectLink);
                        }
                        if (project != null) {
                            Document container = getContainerProject(project, subProjects, invoiceProject);
                            DocumentLink containerLink = new DocumentLink(container);
                            Value array[] = new Value[5];
                            // Job rows always use "h", and ItemSheet rows keep it unless their
                            // item has a Unit; Budget switches to "Stk." first.
                            String unit = "h";
                            // Budget lines follow the same rules as ContractPosition lines:
                            // quantity and unit price with an Item, amount only without one.
                            if (source.getType().equals("Budget")) {
                                unit = "Stk.";
                                array[0] = line.getValue("Description");
                                Document item = null;
                                if (!source.getValue("Item").isNull()) {
                                    try {
                                        DocumentLink itemLink = source.documentLinkValue("Item");
                                        itemLink.setAccessControl(false);
                                        item = application.getDocument(itemLink);
                                    } catch (DataNotFoundException ex) {
                                        application.handleException(ex);
                                    } catch (AccessException ex) {
                                        application.handleException(ex);
                                    }
                                }
                                if (item != null) {
                                    if (!item.getValue("Unit").isNull()) {
                                        unit = application.getCaption("Value.Unit", item.stringValue("Unit"));
                                    }
                                }
                                if (!source.getValue("Item").isNull()) {
                                    double betrag2 = line.doubleValue("AmountExternal");
                                    double hours2 = line.doubleValue("Hours");
                                    if (hours2 > 0.0) {
                                        betrag2 /= hours2;
                                        array[1] = line.getValue("Hours");
                                        array[2] = line.getValue("AmountExternal");
                                        array[3] = new Value(unit);
                                        array[4] = new Value(betrag2);
                                    } else {
                                        array[1] = line.getValue("Hours");
                                        array[2] = line.getValue("AmountExternal");
                                        array[3] = new Value(unit);
                                        Value d = new Value("0.0");
                                        if (item != null) {
                                            if (!item.getValue("SellingPrice").isNull()) {
                                                d = item.getValue("SellingPrice");
                                            }
                                        }
                                        array[4] = d;
                                    }
                                } else {
                                    array[1] = new Value(" ");
                                    array[2] = line.getValue("AmountExternal");
                                    array[3] = new Value(" ");
                                    array[4] = new Value(" ");
                                }

                            } else if (source.getType().equals("ItemSheet")) {
                                // ItemSheet rows always show quantity, unit and price; the item
                                // only supplies the unit caption.
                                Document item = null;
                                if (!source.getValue("Item").isNull()) {
                                    try {
                                        DocumentLink itemLink = source.documentLinkValue("Item");
                                        itemLink.setAccessControl(false);
                                        item = application.getDocument(itemLink);
                                    } catch (DataNotFoundException ex) {
                                        application.handleException(ex);
                                    } catch (AccessException ex) {
                                        application.handleException(ex);
                                    }
                                }
                                if (item != null) {
                                    if (!item.getValue("Unit").isNull()) {
                                        unit = application.getCaption("Value.Unit", item.stringValue("Unit"));
                                    }
                                }
                                array[0] = line.getValue("Description");
                                array[1] = line.getValue("Hours");
                                array[2] = line.getValue("AmountExternal");
                                array[3] = new Value(unit);
                                // With positive hours the price is the amount per hour. Otherwise
                                // betrag2 stays the whole amount, so 80 with 0 hours shows a price
                                // of 80.
                                double betrag2 = line.doubleValue("AmountExternal");
                                double hours2 = line.doubleValue("Hours");
                                if (hours2 > 0.0) {
                                    betrag2 /= hours2;
                                }
                                array[4] = new Value(betrag2);


                            } else if (source.getType().equals("Job")) {
                                array[0] = line.getValue("Description");
                                array[1] = line.getValue("Hours");
                                array[2] = line.getValue("AmountExternal");
                                array[3] = new Value(unit);
                                // Job rows: 640 over 8 hours gives 80 per hour, and zero hours
                                // show the whole amount as the price.
                                double betrag2 = line.doubleValue("AmountExternal");
                                double hours2 = line.doubleValue("Hours");
                                if (hours2 > 0.0) {
                                    betrag2 /= hours2;
                                }
                                array[4] = new Value(betrag2);

                            } else {
                                // Drive, Receipt and Travel rows carry only description and
                                // amount.
                                if (source.getType().equals("Drive")) {
                                    array[0] = line.getValue("Description");
                                    array[1] = new Value(" ");
                                    array[2] = line.getValue("AmountExternal");
                                    array[3] = new Value(" ");
                                    array[4] = new Value(" ");
                                } else if (source.getType().equals("Receipt")) {
                                    array[0] = line.getValue("Description");
                                    array[1] = new Value(" ");
                                    array[2] = line.getValue("AmountExternal");
                                    array[3] = new Value(" ");
                                    array[4] = new Value(" ");
                                } else if (source.getType().equals("Travel")) {
                                    array[0] = line.getValue("Description");
                                    array[1] = new Value(" ");
                                    array[2] = line.getValue("AmountExternal");
                                    array[3] = new Value(" ");
                                    array[4] = new Value(" ");
                                }
                            }
                            Vector positions = new Vector();
                            if (containerTable.containsKey(containerLink)) {
                                positions = (Vector)containerTable.get(containerLink);
                            }
                            positions.addElement(array);
                            containerTable.put(containerLink, positions);
                        }
                    } catch (DataNotFoundException ex) {
                        // A Project that cannot be found turns the line into a misc position
                        // instead of dropping it.
                        miscPositions.addElement(line);
                    } catch (DatastoreException ex) {
                        application.handleException(ex);
                    } catch (AccessException ex) {
                        application.handleException(ex);
                    }
                }
            } else {
                // No readable Source: the line is printed as a misc position.
                miscPositions.addElement(line);
            }
        }
    }


    //
    // Utility methods
    //

    // Get the project the document container (position) belongs to
    // Container = documents with that project which are not further investigated
    // Algorithm: compare project with invoice project, check if it's contained in subprojects

    private static Document getContainerProject(Document project, Collection subProjects, Document invoiceProject) {

        // Returns the block a project belongs to. That is the project itself when it matches the
        // invoice project or is a direct subproject; otherwise it is the nearest ancestor that is
        // a direct subproject, or the top-level project when none is.
        Application application = project.getApplication();

        // Phase 1:
        // First test: check if the document belongs directly to the invoice project

        if ((project.getValue("Project")).compareTo((byte)0, invoiceProject.getValue("Project"))) {
            // The project is its own container when its Project value compares as a match with the
            // invoice project's.
            return project;
        }


        // Test 1.5: check if the document belongs directly to a sub project

        if (subProjects.contains(new Value(new DocumentLink(project)))) {
            // A direct subproject is its own container, matching the links collected in
            // structurePositions.
            return project;
        }

        // Phase 2:
        // Second test: check if the document project is somewhere deeper in the invoice subproject structure

        Document parent = project;
        // currentProject is always the project wrapped by parentUtil, one level below parent.
        Document currentProject = null;
        Projectile projectile = (Projectile)application.getData("Projectile");
        Project parentUtil = projectile.createProject(parent);

        // Walks up while a parent exists. Take invoice project A with subproject B, and a project
        // D under C under B: the loop tests D, then C, then B, and returns B. If nothing matches,
        // the loop ends at the top-level project, which is returned untested. A project without a
        // parent is returned unchanged.
        while (parentUtil.getParent() != null) {
            parent = parentUtil.getParent(false);
            currentProject = parentUtil.getDocument();
            if (subProjects.contains(new Value(new DocumentLink(currentProject)))) {
                return currentProject;
            }
            parentUtil = projectile.createProject(parent);
        }
        // We found the top level project: return that one
        return parent;
    }


    private static void printPreviousPartialInvoices(Document invoice, TemplateReplacer template) {

        // Lists the earlier partial invoices of the invoice's project in the repeating "Abschlag"
        // table and writes totals reduced by their sum. Each row is three replacePosition calls,
        // for Schluessel, Betrag and EURSymbol, in that order.
        Application application = invoice.getApplication();
        double sumPreviousAmounts = 0.0;

        // get all PARTIAL invoices of this project

        Sorting sorting = new Sorting(application);
        // Results are ordered by InvoiceDate, so the listed partial invoices follow their invoice
        // dates.
        sorting.sort("InvoiceDate", true);

        Query query = new Query();
        // The query ignores access control, so partial invoices count whatever the current user
        // may see.
        query.setAccessControl(false);
        query.setSorting(sorting);
        query.setDocumentType("InvoiceHeader");
        // Matches InvoiceHeader documents with BillingPeriod "Partial", the same Project, status
        // "Billed", and an InvoiceDate compared against this invoice's date with comparison code
        // 3.
        query.addQueryExpression(new QueryExpression("BillingPeriod", (byte)0, new Value("Partial")));
        query.addQueryExpression(new QueryExpression("Project", (byte)0, invoice.getValue("Project")));
        query.addQueryExpression(new QueryExpression("InvoiceStatus", (byte)0, new Value("Billed")));
        query.addQueryExpression(new QueryExpression("InvoiceDate", (byte)3, invoice.getValue("InvoiceDate")));

        CollectionDocument result = application.performQuery(query);

        // With no matches the single row is blanked and sumPreviousAmounts stays 0. The reduced
        // totals below then equal the invoice net and that net plus tax.
        if (result.getDocumentCount() < 1) {
            // kill Abzug field in invoice
            template.replacePosition("Abschlag", "Schluessel", " ");
            template.replacePosition("Abschlag", "Betrag", " ");
            template.replacePosition("Abschlag", "EURSymbol", " ");
        } else {
            // first sum up the previous invoice amounts
            for (int i = 0; i < result.getDocumentCount(); i++) {
                // The first pass only sums the net InvoiceAmount values for the header row.
                String temp = "";
                double tempDouble = 0.0;
                Document oneInvoice = result.getDocument(i);
                tempDouble = oneInvoice.doubleValue("InvoiceAmount");
                sumPreviousAmounts += tempDouble;
            }

            // write the pre-block with sum
            template.replacePosition("Abschlag", "Schluessel", "\\b " + "Abschlagszahlungen");
            // Header row: bold label, bold sum, and a fixed euro escape in the symbol column.
            template.replacePosition("Abschlag", "Betrag", "\\b " + StringUtils.printPrecision(sumPreviousAmounts, 2));
            template.replacePosition("Abschlag", "EURSymbol", "\\'80 ");

            // write all previous partial invoices

            for (int i = 0; i < result.getDocumentCount(); i++) {
                // Second pass: one row per partial invoice, with its Invoice key after "::" and
                // its net amount.
                String temp = "";
                double tempDouble = 0.0;
                Document oneInvoice = result.getDocument(i);
                temp = oneInvoice.stringValue("Invoice");
                tempDouble = oneInvoice.doubleValue("InvoiceAmount");
                template.replacePosition("Abschlag", "Schluessel", "::" + temp);
                template.replacePosition("Abschlag", "Betrag", StringUtils.printPrecision(tempDouble, 2));
                template.replacePosition("Abschlag", "EURSymbol", " ");
            }
        }
        // Net and gross are read again from the invoice; gross is then recomputed rather than
        // used.
        double invoiceNet = invoice.doubleValue("InvoiceAmount");
        double invoiceGros = invoice.doubleValue("InvoiceTotal");

        // First reduce invoiceNet

        DocumentLink valueAddedTaxLink = invoice.documentLinkValue("ValueAddedTax");
        // Same tax lookup as in writeData; here TaxAmount is applied as a percentage rate.
        if (valueAddedTaxLink != null) valueAddedTaxLink.setAccessControl(false);
        double taxAmount = 0.0;
        Document valueAddedTax = null;
        try {
            valueAddedTax = valueAddedTaxLink == null ? null : application.getDocument(valueAddedTaxLink);
        } catch (DatastoreException ex) {
            application.handleException(ex);
        } catch (AccessException ex) {
            application.handleException(ex);
        }

        double taxAmountDouble = 0.0;
        if (valueAddedTax != null) {
            taxAmount = valueAddedTax.doubleValue("TaxAmount");
        }

        // For example, net 1000, previous partial sum 400 and TaxAmount 19 give net 600, gross 600
        // × 1.19 = 714, and tax 714 − 600 = 114.
        invoiceNet -= sumPreviousAmounts;
        invoiceGros = invoiceNet * ((100.0 + taxAmount) / 100.0);
        // write the amounts reduced by the previous partial invoices
        template.replace("Nettobetrag_Abzug", StringUtils.printPrecision(invoiceNet, 2));
        // These amounts print with two decimals and come from the rate, not from rounded gross
        // minus net as in writeData.
        template.replace("Gesamtbetrag_Abzug", StringUtils.printPrecision(invoiceGros, 2));
        template.replace("MwSt_Abzug", StringUtils.printPrecision(invoiceGros - invoiceNet, 2));
    }
}
