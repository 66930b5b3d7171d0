/*
 * Handles two commands on an order header view. CreateForeignInvoice copies a saved order and each
 * of its order lines into a new foreign invoice with matching invoice lines, links them back,
 * marks the order "Included" and opens the invoice. PrintOrder fills an RTF template with
 * supplier, order, current-user and per-line data. It computes VAT as gross minus net, writes the
 * file to the invoice path and shows it as a downloadable file set. Datastore and access errors go
 * to app.handleException; some of them abort the command and others let it continue.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.File;

public class ActionListener_OrderHeader implements ExtendedActionListener {

    public void actionPerformed(ActionEvent e) throws Exception {
        View view = (View)e.getSource();
        Application app = view.getApplication();
        Document orderHeader;
        if (e.getActionCommand().equals("CreateForeignInvoice")) {
            orderHeader = view.getDocument();
            // Actions run only when the document state is 1; any other state shows the save
            // warning and stops before anything is created.
            if (orderHeader.getState() != 1) {
                view.showDialog(new ViewDialog((byte)1, app.getCaption("System", "Please save the Document before performing Actions with it"), null));
                return;
            }

            Collection orderLines = orderHeader.collectionValue("OrderLines");
            // An order without lines stops here, so no empty invoice is ever created.
            if (orderLines.size() < 1) {
                view.showDialog(new ViewDialog((byte)1, app.getCaption("Error", "Orders without any positions cannot be turned into foreing invoices."), null));
                return;
            }

            // The invoice header is filled and saved before any line exists, so each line can link
            // to it; if this save fails, the method returns before any line is created.
            Document newInvoice = app.createDocument("ForeignInvoice");

            try {
                newInvoice.setValue("Description", orderHeader.getValue("Description"));
                newInvoice.setValue("Supplier", orderHeader.getValue("Supplier"));
                newInvoice.setValue("DateBegin", orderHeader.getValue("DateBegin"));
                newInvoice.setValue("DateEnd", orderHeader.getValue("DateEnd"));
                // The order fields map to invoice fields: OrderAmount to InvoiceAmount, OrderTotal
                // to InvoiceTotal and OrderDate to InvoiceDate, while OriginalOrder links back to
                // the order.
                newInvoice.setValue("InvoiceAmount", orderHeader.getValue("OrderAmount"));
                newInvoice.setValue("InvoiceTotal", orderHeader.getValue("OrderTotal"));
                newInvoice.setValue("OriginalOrder", new Value(new DocumentLink(orderHeader)));
                newInvoice.setValue("Employee", orderHeader.getValue("Employee"));
                newInvoice.setValue("InvoiceDate", orderHeader.getValue("OrderDate"));
                newInvoice.setValue("Note", orderHeader.getValue("Note"));
                newInvoice.save(true);
            }
            catch (DataNotFoundException ex) {
                app.handleException(ex);
                return;
            }
            catch (DatastoreException ex) {
                app.handleException(ex);
                return;
            }

            for(int i = 0; i < orderLines.size(); ++i) {
                Document newInvoiceLine = app.createDocument("ForeignInvoiceLine");
                // The collection entry is wrapped in a new Value, and the link is then read back
                // from that copy.
                Value originalValue = new Value(orderLines.get(i).documentLinkValue());
                DocumentLink link = originalValue.documentLinkValue();

                Document doc = null;
                try {
                    // If an order line fails to load, doc stays null and that line is skipped; the
                    // loop goes on with the next one.
                    doc = app.getDocument(link);
                }
                catch (DatastoreException ex) {
                    app.handleException(ex);
                }
                catch (AccessException ex) {
                    app.handleException(ex);
                }

                if (doc != null) {
                    // The invoice is reloaded before each line is linked to it.
                    newInvoice.reload();
                    newInvoiceLine.setValue("Invoice", new Value(new DocumentLink(newInvoice)));
                    newInvoiceLine.setValue("Description", new Value(doc.getValue("Description")));
                    newInvoiceLine.setValue("Project", new Value(doc.getValue("Project")));
                    // NumberItem and Item are copied only when the invoice line type has the field
                    // and the source value is set; the fields below are copied without such
                    // checks.
                    if (newInvoiceLine.hasValue("NumberItem") && !doc.getValue("NumberItem").isNull()) {
                        newInvoiceLine.setValue("NumberItem", doc.getValue("NumberItem"));
                    }

                    if (newInvoiceLine.hasValue("Item") && !doc.getValue("Item").isNull()) {
                        newInvoiceLine.setValue("Item", doc.getValue("Item"));
                    }

                    newInvoiceLine.setValue("AmountExternal", new Value(doc.getValue("AmountExternal")));
                    newInvoiceLine.setValue("ValueAddedTax", new Value(doc.getValue("ValueAddedTax")));
                    newInvoiceLine.setValue("AmountInternal", new Value(doc.getValue("AmountInternal")));
                    newInvoiceLine.setValue("Cost", new Value(doc.getValue("Cost")));
                    newInvoiceLine.setValue("Note", new Value(doc.getValue("Note")));

                    try {
                        newInvoiceLine.save(true);
                    }
                    catch (DataNotFoundException ex) {
                        app.handleException(ex);
                        return;
                    }
                    catch (DatastoreException ex) {
                        app.handleException(ex);
                    }
                }
            }

            // After all lines are saved, the invoice is reloaded and saved once more, and then the
            // order is set to "Included" and saved. The invoice is shown even when this block
            // throws.
            try {
                newInvoice.reload();
                newInvoice.save(true);
                orderHeader.setValue("OrderStatus", new Value("Included"));
                orderHeader.save(true);
            }
            catch (DataNotFoundException ex) {
            }
            catch (DatastoreException ex) {
                app.handleException(ex);
            }

            app.showDocument(newInvoice);
        } else if (e.getActionCommand().equals("PrintOrder")) {
            orderHeader = view.getDocument();
            Projectile projectile = (Projectile)app.getData("Projectile");
            // The template path is the ApplicationPath system property, then the platform
            // separator, then the OrderTemplate property.
            String orderTemplate = (new StringBuffer()).append(app.getSystemProperty("ApplicationPath").stringValue()).append(File.separatorChar).append(app.getSystemProperty("OrderTemplate").stringValue()).toString();
            TemplateReplacer template = new TemplateReplacer(orderTemplate);
            String customerName = "";
            String customerNumber = "";
            String ownSupplierNumber = "";
            String ownCustomerNumber = "";
            String address = "";
            String postalCode = "";
            String city = "";
            String orderNumber = "";
            String orderDate = "";
            String employeeName = "";
            String employeePhone = "";
            // RTF line break
            String newLine = "\\par ";
            // The supplier is loaded with access control off; if it is unset or fails to load, all
            // supplier placeholders stay empty strings.
            Document customer = null;
            if (!orderHeader.getValue("Supplier").isNull()) {
                DocumentLink linkCustomer = orderHeader.documentLinkValue("Supplier");
                linkCustomer.setAccessControl(false);

                try {
                    customer = app.getDocument(linkCustomer);
                }
                catch (DatastoreException ex) {
                    app.handleException(ex);
                }
                catch (AccessException ex) {
                    app.handleException(ex);
                }
            }

            if (customer != null) {
                // ContactNumber is read without a null check and fills the LieferantenNummer
                // placeholder.
                customerNumber = customer.stringValue("ContactNumber");
                if (!customer.getValue("Customer1").isNull()) {
                    customerName = customer.stringValue("Customer1");
                }

                // Customer1 to Customer3 are joined with the RTF break: "A", null and "C" give
                // "A\par C", and a missing Customer1 with Customer2 "B" gives "\par B".
                if (!customer.getValue("Customer2").isNull()) {
                    customerName = (new StringBuffer()).append(customerName).append(newLine).append(customer.stringValue("Customer2")).toString();
                }

                if (!customer.getValue("Customer3").isNull()) {
                    customerName = (new StringBuffer()).append(customerName).append(newLine).append(customer.stringValue("Customer3")).toString();
                }

                if (!customer.getValue("Address").isNull()) {
                    address = customer.stringValue("Address");
                }

                if (!customer.getValue("City").isNull()) {
                    city = customer.stringValue("City");
                }

                if (!customer.getValue("PostalCode").isNull()) {
                    postalCode = customer.stringValue("PostalCode");
                }

                if (!customer.getValue("OwnSupplierNumber").isNull()) {
                    ownSupplierNumber = customer.stringValue("OwnSupplierNumber");
                }

                if (!customer.getValue("CustomerNumber").isNull()) {
                    ownCustomerNumber = customer.stringValue("CustomerNumber");
                }
            }

            orderNumber = orderHeader.stringValue("Order");
            if (!orderHeader.getValue("OrderDate").isNull()) {
                orderDate = orderHeader.stringValue("OrderDate");
            }

            // The name and phone come from the logged-in user, not from the order's Employee
            // field; a user with FirstName "Ann" and no Name prints "Ann ".
            Document employee = projectile.getUser();
            if (employee != null) {
                if (!employee.getValue("FirstName").isNull()) {
                    employeeName = (new StringBuffer()).append(employee.stringValue("FirstName")).append(" ").toString();
                }

                if (!employee.getValue("Name").isNull()) {
                    employeeName = (new StringBuffer()).append(employeeName).append(employee.stringValue("Name")).toString();
                }

                if (!employee.getValue("WorkPhone").isNull()) {
                    employeePhone = employee.stringValue("WorkPhone");
                }
            }

            // Datum always gets today's date from a new DateTime, not the order date, which goes
            // into BestellDatum.
            template.replace("Datum", (new DateTime()).getDateString());
            template.replace("Kunde", customerName);
            template.replace("Strasse", address);
            template.replace("Ort", city);
            template.replace("PLZ", postalCode);
            template.replace("LieferantenNummer", customerNumber);
            template.replace("BestellNummer", orderNumber);
            template.replace("BestellDatum", orderDate);
            template.replace("UnsereLiefernatenNummer", ownSupplierNumber);
            template.replace("UnsereKundenNummer", ownCustomerNumber);
            template.replace("Mitarbeiter", employeeName);
            template.replace("Telefon", employeePhone);
            String netAmount = "";
            String vatAmount = "";
            String grossValue = "";
            // VAT is derived rather than read: an OrderAmount of 100.00 and an OrderTotal of
            // 119.00 give 19.00. All three amounts are printed with two decimals.
            double net = orderHeader.doubleValue("OrderAmount");
            netAmount = StringUtils.printPrecision(net, 2);
            double grossDouble = orderHeader.doubleValue("OrderTotal");
            grossValue = StringUtils.printPrecision(grossDouble, 2);
            double vat = grossDouble - net;
            vatAmount = StringUtils.printPrecision(vat, 2);
            template.replace("Nettobetrag", netAmount);
            template.replace("Mehrwertsteueraufschlag", vatAmount);
            template.replace("Bruttobetrag", grossValue);
            String vatPercent = "";
            Value firstVat = new Value("");
            boolean hasUniqueVat = true;
            Collection lines = orderHeader.collectionValue("OrderLines");

            // Each order line adds one row to the Positionen block, numbered from the loop index
            // with two digits (01, 02, …). A line that fails to load leaves a gap in the
            // numbering.
            for(int i = 0; i < lines.size(); ++i) {
                Value originalValue = lines.get(i);
                DocumentLink link = originalValue.documentLinkValue();

                Document doc = null;
                try {
                    doc = app.getDocument(link);
                }
                catch (DatastoreException ex) {
                    app.handleException(ex);
                }
                catch (AccessException ex) {
                    app.handleException(ex);
                }

                if (doc != null) {
                    String posNumber = doc.stringValue("Position");
                    String positionNumber = "";
                    if (!doc.getValue("Item").isNull()) {
                        DocumentLink itemLink = doc.documentLinkValue("Item");
                        // The article number is the first key of the Item link, not a field of the
                        // item document.
                        positionNumber = itemLink.getKey(0);
                    }

                    String description = "";
                    if (!doc.getValue("Description").isNull()) {
                        description = doc.stringValue("Description");
                    }

                    Value currentVat;
                    // The first line's VAT value becomes the reference; every later line is
                    // compared with it, and any mismatch clears hasUniqueVat.
                    if (i == 0) {
                        firstVat = doc.getValue("ValueAddedTax");
                    }
                    else {
                        currentVat = doc.getValue("ValueAddedTax");
                        if (!currentVat.compareTo((byte)0, firstVat)) {
                            hasUniqueVat = false;
                        }
                    }

                    String amountString = "1";
                    int amount = 1;
                    // The quantity is clamped to at least 1, so a NumberItem of 0 or less prints
                    // as 1 and the division below never divides by zero; an unset NumberItem
                    // prints "1".
                    if (!doc.getValue("NumberItem").isNull()) {
                        amount = doc.intValue("NumberItem");
                        if (amount < 1) {
                            amount = 1;
                        }

                        Value amountValue = new Value(amount);
                        amountString = amountValue.stringValue();
                    }

                    String price = "";
                    double priceDouble = 0.0D;
                    if (!doc.getValue("AmountInternal").isNull()) {
                        priceDouble = doc.doubleValue("AmountInternal");
                        price = StringUtils.printPrecision(priceDouble, 2);
                    }

                    String stckPriceString = "";
                    // The unit price is AmountInternal divided by the quantity, while
                    // PositionSumme keeps the full AmountInternal: 250.00 over 4 items prints
                    // 62.50 and 250.00.
                    double stckPrice = priceDouble / (double)amount;
                    stckPriceString = StringUtils.printPrecision(stckPrice, 2);
                    template.replacePosition("Positionen", "Position", StringUtils.writeDigits(i + 1, 2));
                    template.replacePosition("Positionen", "ArtNummer", positionNumber);
                    template.replacePosition("Positionen", "Bezeichnung", description);
                    template.replacePosition("Positionen", "Menge", amountString);
                    template.replacePosition("Positionen", "Preis", stckPriceString);
                    template.replacePosition("Positionen", "PositionSumme", price);
                }
            }

            // An order without lines never prints a VAT percentage.
            if (lines.size() < 1) {
                hasUniqueVat = false;
            }

            double vatAmountDouble;
            // the VAT percentage is only printed when all lines share the same tax
            if (hasUniqueVat) {
                // 16.0 is printed if the VAT document cannot be loaded; otherwise its TaxAmount is
                // used as the percentage.
                vatAmountDouble = 16.0D;
                DocumentLink linkVat = firstVat.documentLinkValue();
                linkVat.setAccessControl(false);
                Document vatDocument = null;

                Value taxAmount;
                try {
                    vatDocument = app.getDocument(linkVat);
                }
                catch (DatastoreException ex) {
                    app.handleException(ex);
                }
                catch (AccessException ex) {
                    app.handleException(ex);
                }

                double taxAmountDouble = 0.0D;
                if (vatDocument != null) {
                    taxAmount = vatDocument.getValue("TaxAmount");
                    vatAmountDouble = taxAmount.doubleValue();
                }

                // Access control is turned back on for the link after the VAT document is loaded.
                linkVat.setAccessControl(true);
                Value percentValue = new Value(vatAmountDouble);
                vatPercent = percentValue.stringValue();
            }

            template.replace("MwSt", vatPercent);
            // With no lines, the position row is filled once with single spaces, so its
            // placeholders are still replaced.
            if (lines.size() < 1) {
                template.replacePosition("Positionen", "Position", " ");
                template.replacePosition("Positionen", "ArtNummer", " ");
                template.replacePosition("Positionen", "Bezeichnung", " ");
                template.replacePosition("Positionen", "Menge", " ");
                template.replacePosition("Positionen", "Preis", " ");
                template.replacePosition("Positionen", "PositionSumme", " ");
            }

            String outputName = "Bestellung.rtf";
            if (e.getActionCommand().equals("PrintConfirmation")) {
                outputName = "Auftragsbest\u00e4tigung.rtf";
            }

            // The file goes to the InvoicePath of the system document under a fixed name, so each
            // print overwrites the previous file. Its URL is the servlet URL plus
            // "File?f=$invoices/" and the file name.
            String fileName = (new StringBuffer()).append(projectile.getSystemDocument().stringValue("InvoicePath")).append(File.separator).append(outputName).toString();
            String fileServlet = (new StringBuffer()).append(((ServletApplication)app).getServletURL()).append("File").toString();
            template.print(fileName, (new StringBuffer()).append(fileServlet).append("?f=").append("$invoices/").append(outputName).toString());
            template.finalize();
            // The download view lists just the one generated file under "$invoices/" and opens in
            // the "_new" target; a failure to show it goes to handleException.
            DownloadableFileset fileset = new DownloadableFileset("$invoices/", (ServletApplication)app, false);

            String fileNameFromFileset = outputName;
            fileset.add(fileNameFromFileset);
            FilesetView filesetView = new FilesetView((ServletApplication)app, "Order", fileset, "_new");

            try {
                app.show(filesetView);
            }
            catch (ApplicationException ex) {
                app.handleException(ex);
            }
        }

    }
}
