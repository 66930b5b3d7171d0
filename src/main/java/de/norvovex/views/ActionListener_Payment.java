/*
 * Handles three action commands on a payment view, all starting from the payment document and the
 * invoice header it refers to. "Print" and "PrintReminderHob" fill a reminder template with
 * address, info-line and line-item values, write the result below the system document's
 * InvoicePath, and then show either a link or a downloadable fileset for the written file. Both
 * print commands return at once unless the application is a ServletApplication.
 * "OnConfirm_Receipt" stamps the payment with the current date and the invoice total, then sets
 * Receipt to that total less the amounts of linked credit notes that are not cancelled. The
 * "Print" path goes through print, which runs writeAdress, writeInfoLine and writeData on one
 * TemplateReplacer before printing and finalizing it.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.cgi.html.URLRewriter;
import com.infodesire.v20.gui.view.HtmlComponent;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.pmkernel.CreditNoteStatus;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Payment;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.views.invoice.PrintInvoice_Address;
import de.norvovex.views.invoice.PrintInvoice_HOB;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps no state of its own; every value comes from the event's view and the documents reachable
 * from it.
 */
public class ActionListener_Payment implements ExtendedActionListener {

	public ActionListener_Payment() {

	}

	/**
	 * @see ActionListener
	 */
	public void actionPerformed(ActionEvent e) throws Exception {

		// The event source is cast to View, so any other source fails here. The payment and its
		// invoice header are resolved before the command is checked, so this lookup runs for every
		// command, including ones not handled below.
		View view = (View) e.getSource();
		Application application = view.getApplication();
		Document payment = view.getDocument();

		Payment paymentUtil = new Payment(payment);

		Document invoiceHeader = paymentUtil.getInvoiceHeader();
		InvoiceHeader invUtil = new InvoiceHeader(invoiceHeader);

		// ----- Print
		if (e.getActionCommand().equals("Print")) {

			// The file servlet URL and the shown link both depend on ServletApplication, so other
			// applications get no output.
			if (!(application instanceof ServletApplication))
				return;

			String name = invoiceHeader.stringValue("Invoice");

			Projectile projectile = (Projectile) application
					.getComponentOfType(Projectile.class);
			Document system = projectile.getSystemDocument();
			// InvoicePath is both the directory that is created and the prefix of the output file,
			// while the URL uses the $invoices prefix. The link reaches the written file only if
			// $invoices maps to that directory.
			String printFileName = projectile.getSystemDocument().stringValue(
					"InvoicePath");
			String fileServlet = ((ServletApplication) application)
					.getServletURL() + "File";

			// create directories (if not existing)
			new File(printFileName).mkdirs();

			String rtf;

			// A DisplayOption of RTF selects .rtf for both the file path and the link, and any
			// other value selects .html. For example, invoice R1 with RTF writes
			// InvoicePath/Reminder_R1.rtf and links to File?f=$invoices/Reminder_R1.rtf.
			if (system.stringValue("DisplayOption").equals("RTF")) {
				printFileName += File.separator + "Reminder_" + name + ".rtf";
				rtf = fileServlet + "?f=" + "$invoices/Reminder_" + name
						+ ".rtf";
			} else {
				printFileName += File.separator + "Reminder_" + name + ".html";
				rtf = fileServlet + "?f=" + "$invoices/Reminder_" + name
						+ ".html";
			}

			// The application is cast to URLRewriter, so it must also implement that type. The
			// rewrite applies only to the displayed anchor, not to the link handed to print.
			rtf = ((URLRewriter) application).rewrite(rtf);

			// The third argument is the servlet URL of the reminder without any extension; print
			// passes it on to TemplateReplacer.print as its link.
			this.print(printFileName, invoiceHeader, fileServlet + "?f="
					+ "$invoices/Reminder_" + name);

			String link = " <a href=\"" + rtf + "\" target=\"_new\">"
					+ application.getCaption("Printable Version") + "</a>";

			// A temporary view holds a single HTML component with the anchor, and the _new target
			// opens the file in a new window.
			View temp = application.getViewManager().createView();
			temp.setCaption(application.getCaption("Document", "Payment"));
			ViewComponent component = temp.createViewComponent(
					(byte) 14, "printable", 0, 0, 1, 1);
			((HtmlComponent) component).setRawHTML(link);
			application.showView(temp);

		}
		// ----- PrintReminderHob
		else if (e.getActionCommand().equals("PrintReminderHob")) {

			if (!(application instanceof ServletApplication))
				return;

			String name = invoiceHeader.stringValue("Invoice");

			Projectile projectile = (Projectile) application
					.getComponentOfType(Projectile.class);
			Document project = invUtil.getProjectDocument();
			Project projectUtil = new Project(project);
			String printFileName = projectile.getSystemDocument().stringValue(
					"InvoicePath");
			String fileServlet = ((ServletApplication) application)
					.getServletURL() + "File";

			// create directories (if not existing)
			new File(printFileName).mkdirs();

			// Unlike Print, this branch always writes RTF whatever DisplayOption says, and it
			// names the file after the invoice plus _Zahlungserinnerung.rtf. filesetName below
			// must match this name for the fileset to find the file.
			printFileName += File.separator + name
					+ "_Zahlungserinnerung.rtf";
			String rtf = fileServlet + "?f=" + "$invoices/" + name
					+ "_Zahlungserinnerung.rtf";
			rtf = ((URLRewriter) application).rewrite(rtf);
			String link = " <a href=\"" + rtf + "\" target=\"_new\">"
					+	application.getCaption("Printable Version") + "</a>";
			String filesetName = name + "_Zahlungserinnerung.rtf";

			// Create Report
			TemplateReplacer template = new TemplateReplacer(application.fullname(application.getSystemProperty(
								"ReminderTemplate").stringValue()));

			// Address
			Map addressFieldMap = PrintInvoice_Address.writeAddress(invoiceHeader, 
								projectUtil, application, (byte) 17);

			// Each address map entry replaces the placeholder named by its key with its value.
			// Keys and values are cast to String, so the map must hold only strings.
			Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
			while (addressFieldIterator.hasNext()) {
				String addressFieldKey = (String)addressFieldIterator.next();
				String addressField = (String)addressFieldMap.get(addressFieldKey);
				template.replace(addressFieldKey, addressField);
			}

			// Address Footer
			Map infosMap = PrintInvoice_Address.writeInfoLine(invoiceHeader);

			// Payment Target in Footer
			PrintInvoice_HOB.writeData(template, invoiceHeader, true);

			// The info map is built before PrintInvoice_HOB.writeData runs but is applied only
			// afterwards, so writeData sees the template with the info placeholders still in
			// place.
			Iterator infoFieldIterator = infosMap.keySet().iterator();
			while (infoFieldIterator.hasNext()) {
				String infoFieldKey = (String)infoFieldIterator.next();
				String infoField = (String)infosMap.get(infoFieldKey);
				template.replace(infoFieldKey, infoField);
			}

			// print the document
			template.print(printFileName, link);
			// finalize is called directly once printing has finished; the template is not used
			// after this.
			template.finalize();

			// Show the report
			DownloadableFileset fileset = new DownloadableFileset("$invoices/",
					(ServletApplication) application, false);
			// The fileset is rooted at $invoices/ and lists only the file just written, under the
			// same name used for printFileName.
			fileset.add(filesetName);
			FilesetView filesetView = new FilesetView(
					(ServletApplication) application, application.getCaption(
							"Document", "Payment"), fileset, "_new");
			// A failure to show the view goes to the application's handler instead of leaving
			// actionPerformed.
			try {
				application.show(filesetView);
			} catch (ApplicationException ex) {
				application.handleException(ex);
			}

		} else if (e.getActionCommand().equals("OnConfirm_Receipt")) {
			// Date is overwritten with the current time on each confirm. InvoiceTotals keeps the
			// gross invoice total, and Receipt receives the net amount after credit notes.
			DateTime now = new DateTime();
			double amount = 0;
			payment.setValue("Date", new Value(now));

			// Without an invoice header, both InvoiceTotals and Receipt end up as 0.
			if (invoiceHeader != null) {
				amount = invoiceHeader.doubleValue("InvoiceTotal");
			}
			
			payment.setValue("InvoiceTotals", amount);

			// For example, a total of 1000 with credit notes of 100 (no status) and 50 (CANCELLED)
			// gives a Receipt of 900.
			if (invoiceHeader != null && invoiceHeader.hasValue("CreditNotes")) {
				Collection creditNotes = invoiceHeader.collectionValue("CreditNotes");
				Document creditNoteDoc = null;
				for (int i=0; i < creditNotes.size(); i++) {
					DocumentLink link = creditNotes.get(i).documentLinkValue();
					// Access control is switched off on each link before loading, so credit notes
					// are read whatever the current user's rights are.
					link.setAccessControl(false);
					try {
						creditNoteDoc = application.getDocument(link);
						// A null status counts as NOT_INCLUDED, so only an explicit CANCELLED
						// status keeps a credit note out of the deduction.
						String status = CreditNoteStatus.NOT_INCLUDED.toString();
						if (!(creditNoteDoc.getValue("CreditNoteStatus").isNull())) {
							status = creditNoteDoc.stringValue("CreditNoteStatus");
						}
						if (!(status.equals(CreditNoteStatus.CANCELLED.toString()))) {
							amount -= creditNoteDoc.doubleValue("Amount");
						}
					} catch (DatastoreException ex) {
						// A credit note that cannot be loaded is logged and skipped, and the
						// amount stays unchanged for it.
						application.log(ex);
					} catch (AccessException ex) {
						application.log(ex);
					}
				}
			}
			payment.setValue("Receipt", new Value(amount));
		}
	}

	/**
	 * Print html report for the invoice
	 */
	protected void print(String file, Document document, String link) {

		// The application is taken from the document itself, not from a view, so this method works
		// with any invoice header document.
		Application application = document.getApplication();

		Projectile projectile = (Projectile) application
				.getComponentOfType(Projectile.class);

		// Load reminder template
		String reminderTemplate = application.getSystemProperty("ApplicationPath").stringValue()
					+ File.separatorChar + application.getSystemProperty("ReminderTemplate").stringValue();
	
		// Create Report
		TemplateReplacer template = new TemplateReplacer(reminderTemplate);

		// The passed document is treated as an invoice header; its project supplies the customer
		// and the contact used for the address block.
		InvoiceHeader invUtil = new InvoiceHeader(document);
		Document project = invUtil.getProjectDocument();
		Project projectUtil = new Project(project);

		// Adresse schreiben
		writeAdress(template, projectUtil, application);
		// Infozeile schreiben
		writeInfoLine(template, document);
		// Daten schreiben
		writeData(template, document);
		// Report drucken
		template.print(file, link);
		template.finalize();
	}

	/**
	 * Adresszeile schreiben
	 */
	protected void writeAdress(TemplateReplacer template, Project projectUtil,
			Application application) {

		// Both lookups pass false, and either result may be null; each branch below checks for
		// null before use.
		Document customer = projectUtil.getCustomer(false);
		Document contact = projectUtil.getContact(false);
		String firmLine = null;
		String nameLine = null;
		String streetLine = null;
		String cityLine = null;
		String postalLine = null;

		// Contact data comes first. The name line comes only from the contact, and the contact's
		// street and city are used only when its Address is not blank. The city line is kept only
		// when both PostalCode and City exist, for example "10115 Berlin"; if PostalCode exists
		// without City, cityLine is reset to null.
		if (contact != null) {

			// The stored title is translated through the Value.Title captions and starts the name
			// line, followed by an optional first name and the contact name.
			nameLine = application.getCaption("Value.Title", contact
					.stringValue("Title"));
			Value temp = contact.hasValue("ContactFirstName") ? contact
					.getValue("ContactFirstName") : null;
			if (temp != null && !temp.isNull())
				nameLine += " " + temp.stringValue();
			nameLine += " " + contact.stringValue("ContactName");
			temp = contact.hasValue("Address") ? contact.getValue("Address")
					: null;
			if (temp != null && !temp.isNull()
					&& !(temp.stringValue().trim().equals(""))) {
				streetLine = temp.stringValue();
				temp = contact.hasValue("PostalCode") ? contact
						.getValue("PostalCode") : null;
				if (temp != null && !temp.isNull()) {
					cityLine = temp.stringValue();
					temp = contact.hasValue("City") ? contact.getValue("City")
							: null;
					if (temp != null && !temp.isNull())
						cityLine += " " + temp.stringValue();
					else
						cityLine = null;
				}
			}
		}

		Projectile projectile = (Projectile) application
				.getComponentOfType(Projectile.class);
		Document system = projectile.getSystemDocument();
		String newLine = "";
		// The separator between company name lines depends on DisplayOption: an RTF paragraph mark
		// or an HTML line break.
		if (system.stringValue("DisplayOption").equals("RTF")) {
			newLine = "\\par ";
		} else {
			newLine = "<br>";
		}

		// Customer1 to Customer3 are chained only while each earlier part is present, so a missing
		// Customer2 also drops Customer3.
		if (customer != null) {

			Value temp = customer.hasValue("Customer1") ? customer
					.getValue("Customer1") : null;
			if (temp != null && !temp.isNull()) {
				firmLine = temp.stringValue();
				temp = customer.hasValue("Customer2") ? customer
						.getValue("Customer2") : null;
				if (temp != null && !temp.isNull()) {
					firmLine += newLine + temp.stringValue();
					temp = customer.hasValue("Customer3") ? customer
							.getValue("Customer3") : null;
					if (temp != null && !temp.isNull())
						firmLine += newLine + temp.stringValue();
				}
			}

			// The customer address is a fallback, used only when the contact gave no street. Here
			// postal code and city go to the separate PLZ and Ort placeholders, whereas the
			// contact path merges both into Ort.
			if (streetLine == null) {
				temp = customer.hasValue("Address") ? customer
						.getValue("Address") : null;
				if (temp != null && !temp.isNull()) {
					streetLine = temp.stringValue();
					temp = customer.hasValue("PostalCode") ? customer
							.getValue("PostalCode") : null;
					if (temp != null && !temp.isNull()) {
						postalLine = temp.stringValue();
						temp = customer.hasValue("City") ? customer
								.getValue("City") : null;
						if (temp != null && !temp.isNull())
							cityLine = temp.stringValue();
						else
							cityLine = null;
					}
				}
			}
		}

		// Any placeholder whose value stayed null is left unreplaced in the template.
		if (firmLine != null)
			template.replace("Kunde", firmLine);
		if (nameLine != null)
			template.replace("Name", nameLine);
		if (streetLine != null)
			template.replace("Strasse", streetLine);
		if (postalLine != null)
			template.replace("PLZ", postalLine);
		if (cityLine != null)
			template.replace("Ort", cityLine);
	}

	/**
	 * Kundenzeile des Berichts schreiben
	 */
	protected void writeInfoLine(TemplateReplacer template, Document document) {

		Application application = document.getApplication();
		InvoiceHeader invUtil = new InvoiceHeader(document);
		// The employee from the invoice header is dereferenced without a null check. Mitarbeiter
		// is built as an optional captioned title, an optional first name and then Name, each
		// followed by a space.
		Document employee = invUtil.getEmployee();
		String name = "";

		Value temp = employee.hasValue("Title") ? employee.getValue("Title")
				: null;
		if (temp != null && !temp.isNull())
			name = application.getCaption("Value.Title", temp.stringValue())
					+ " ";

		temp = employee.hasValue("FirstName") ? employee
				.getValue("FirstName") : null;
		if (temp != null && !temp.isNull())
			name += temp.stringValue() + " ";

		name += employee.stringValue("Name");
		template.replace("Mitarbeiter", name);

		temp = employee.hasValue("WorkPhone") ? employee
				.getValue("WorkPhone") : null;
		if (temp != null && !temp.isNull())
			template.replace("Telefon", temp.stringValue());
		template.replace("Rechnung", document.stringValue("Description"));

		// Datum falls back to the current date and time when the invoice has no InvoiceDate.
		temp = document.hasValue("InvoiceDate") ? document
				.getValue("InvoiceDate") : null;
		if (temp != null && !temp.isNull())
			template.replace("Datum", temp.stringValue());
		else
			template.replace("Datum", new DateTime().toString());
	}

	/**
	 * positionen inkl. Summen schreiben
	 */
	protected void writeData(TemplateReplacer template, Document document) {

		Application application = document.getApplication();
		InvoiceHeader invUtil = new InvoiceHeader(document);
		CollectionDocument allLines = invUtil.getLines();

		// precision is the number of digits in the line count and is used to zero-pad position
		// numbers. For example, 120 lines go 120 to 12 to 1, giving precision 3, so positions
		// print as 001 to 120.
		int size = allLines.getDocumentCount();
		int precision = 1;
		while (size > 10) {
			size /= 10;
			precision++;
		}

		// get precision for currency printing
		Projectile projectile = (Projectile) application
				.getComponentOfType(Projectile.class);

		// Precision and print constant come from the default currency. The print constant also
		// serves as the source currency code for the exchange conversion below.
		int printPrecision = projectile.getDefaultCurrency().intValue(
				"CurrencyPrecision");
		String printConstant = projectile.getDefaultCurrency().stringValue(
				"PrintConstant");

		// The surcharge is derived later as total minus sum, not from the tax document's rate.
		double sum = document.doubleValue("InvoiceAmount"); // Summe

		double total = document.doubleValue("InvoiceTotal"); // Gesamtbetrag

		template.replace("Waehrung", printConstant);

		for (int i = 0; i < allLines.getDocumentCount(); i++) {

			template.replacePosition("Positionen", "Position", StringUtils
					.writeDigits(i + 1, precision));

			// Each pass fills one repetition of the Positionen block. The unit price is
			// AmountExternal divided by Hours and is forced to 0 when Hours is 0; for example, 500
			// over 4 hours gives 125.
			Document line = allLines.getDocument(i);
			// calculate price per unit
			double singlePrice = line.doubleValue("AmountExternal")
					/ line.doubleValue("Hours");
			// check division by 0
			if (line.doubleValue("Hours") == 0)
				singlePrice = 0;
			Value.round(singlePrice, printPrecision);

			template.replacePosition("Positionen", "Anzahl", line
					.stringValue("Hours"));
			template.replacePosition("Positionen", "Bezeichnung", line
					.stringValue("Description"));
			template.replacePosition("Positionen", "Preis/Einheit", StringUtils
					.printPrecision(singlePrice, printPrecision));
			template.replacePosition("Positionen", "Gesamt-Betrag", StringUtils
					.printPrecision(line.doubleValue("AmountExternal"),
							printPrecision));
		}

		// Summe
		template.replace("Nettobetrag", StringUtils.printPrecision(sum,
				printPrecision));
		// MwSt
		DocumentLink taxLink = document.documentLinkValue("ValueAddedTax");
		// If the tax document cannot be loaded, the handler is notified and MwSt prints 0.
		Document taxDocument = null;
		try {
			taxDocument = application.getDocument(taxLink);
		} catch (AccessException ex) {
			application.handleException(ex);
		} catch (DataNotFoundException ex) {
			application.handleException(ex);
		}
		double tax = 0.0;
		if (taxDocument != null)
			tax = taxDocument.doubleValue("TaxAmount");
		template.replace("MwSt", new Value(tax).stringValue());
		// Aufschlag
		tax = total - sum;

		// The surcharge is gross minus net, so a total of 1190 and a sum of 1000 give 190,
		// regardless of the TaxAmount printed as MwSt.
		template.replace("Mehrwertsteueraufschlag", StringUtils.printPrecision(
				tax, printPrecision));

		// Gesamtsumme
		template.replace("Gesamtbetrag", StringUtils.printPrecision(total,
				printPrecision));

		// ----------------------------------------------------------------------
		// secondary currency
		// ----------------------------------------------------------------------

		int printPrecision2 = projectile.getSecondaryCurrency().intValue(
				"CurrencyPrecision");
		String printConstant2 = projectile.getSecondaryCurrency().stringValue(
				"PrintConstant");

		DateTime date = null;
		Value temp = document.hasValue("InvoiceDate") ? document
				.getValue("InvoiceDate") : null;

		// Conversion uses the invoice date, or the current time if that is unset, so a reprint
		// applies the rate of the invoice date.
		if (temp != null && !temp.isNull())
			date = temp.dateTimeValue();
		else
			date = new DateTime();

		// calculate basic exchange rates for the invoice
		MoneyExchange moneyExchange = (MoneyExchange) application
				.getData("MoneyExchange");
		double rate = 0.0;

		try {
			sum = moneyExchange.convert(sum, printConstant, printConstant2,
					date);
			tax = moneyExchange.convert(tax, printConstant, printConstant2,
					date);
			total = moneyExchange.convert(total, printConstant, printConstant2,
					date);
			// The conversion runs in the opposite direction here and gives the value of one
			// secondary unit in the primary currency.
			rate = moneyExchange.convert(1.0, printConstant2, printConstant, date);
		} catch (NoExchangeRateException ex) {

			// replace '?' by 'n/a'
			template.replace("Zweitwaehrung", printConstant2);
			template.replace("Umrechnungskurs", "n/a");
			template.replace("ZW-Nettobetrag", "n/a");
			template
					.replace("ZW-Mehrwertsteueraufschlag", "n/a");
			template.replace("ZW-Gesamtbetrag", "n/a");
			application.log(ex);
		}

		// The secondary-currency amounts are printed with the secondary currency's own precision.
		template.replace("Zweitwaehrung", printConstant2);
		template.replace("Umrechnungskurs", new Value(rate).stringValue());
		template.replace("ZW-Nettobetrag", StringUtils.printPrecision(sum,
				printPrecision2));
		template.replace("ZW-Mehrwertsteueraufschlag", StringUtils
				.printPrecision(tax, printPrecision2));
		template.replace("ZW-Gesamtbetrag", StringUtils.printPrecision(total,
				printPrecision2));

		// ----------------------------------------------------------------------
		// payment period (default or from customer)
		// ----------------------------------------------------------------------
		int time = projectile.getConfig().intValue("PaymentPeriod");
		// PaymentPeriod from the config is the default. The customer's PaymentPeriod overrides it
		// only when project, customer and the value all resolve, and any access or lookup failure
		// quietly keeps the default.
		temp = document.hasValue("Project") ? document.getValue("Project")
				: null;

		if (temp != null && !temp.isNull()) {

			try {
				Document project = application.getDocument(temp
						.documentLinkValue());
				temp = project.hasValue("Customer") ? project
						.getValue("Customer") : null;

				if (temp != null && !temp.isNull()) {

					Document customer = application.getDocument(temp
							.documentLinkValue());
					temp = customer.hasValue("PaymentPeriod") ? customer
							.getValue("PaymentPeriod") : null;

					if (temp != null && !temp.isNull())
						time = temp.intValue();
				}
			} catch (AccessException ex) {

			} catch (DataNotFoundException ex) {
			}
		}

		// The period is written as a plain number.
		template.replace("Zahlungsperiode", new Value(time).stringValue());
	}
}
