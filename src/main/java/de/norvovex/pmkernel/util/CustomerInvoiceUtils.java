/*
 * Creates and prints customer collective invoices. createIndividualInvoices finds the customer's
 * active projects that match an empty ParentProject value. For each one it creates an
 * InvoiceHeader linked to both the project and the customer invoice, and it collects those links
 * in the invoice's "Invoices" collection. printCustomerInvoice reads that collection back and
 * fills an RTF template with one position per header, the summed amounts, address, info line and
 * order data. It then writes the file under the system InvoicePath and shows a download view, but
 * only inside a ServletApplication.
 */
package de.norvovex.pmkernel.util;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.cgi.html.URLRewriter;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.Project;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.views.invoice.PrintInvoice_Address;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Static methods used for customer invoice
 *
 */
public class CustomerInvoiceUtils {


	/**
	 * Create all necessary sub-invoices (one for each project)
	 * 
	 * @param customerInvoice
	 *            The CustomerInvoice document
	 */
	public static void createIndividualInvoices(Document customerInvoice) throws DatastoreException,
			ApplicationException {

		Application application = customerInvoice.getApplication();

		CollectionDocument customerProjects = new CollectionDocumentImpl(application);
		new CollectionDocumentImpl(application);

		ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig) application
				.getComponentOfType(ProjectWorkflowConfig.class);
		Collection activeStates = projectWorkflowConfig.getActiveStates();

		Query query = new Query();
		query.setDocumentType("Project");
		query.setAccessControl(false);
		query.add(Query.exp("ParentProject", "=", new Value("")));
		// The Customer term reuses the invoice's own Customer value, so only that customer's
		// projects can match.
		query.add(Query.exp("Customer", "=", customerInvoice
				.getValue("Customer")));

		// for every active state, add term
		QueryExpression[] activeExp = new QueryExpression[activeStates.size()];
		int expIndex = 0;
		// expIndex advances in the loop header, in step with iterator.next(), so each state fills
		// exactly one array slot.
		for (Iterator iterator = activeStates.iterator(); iterator.hasNext(); expIndex++) {
			activeExp[expIndex] = new QueryExpression(Query.exp("Active",
					"=", (Value) iterator.next()));
		}
		query.add(new QueryExpression(false, activeExp));

		// The query result replaces the empty collection created above.
		customerProjects = application.performQuery(query);

		for (int projectIndex = 0; projectIndex < customerProjects.getDocumentCount(); projectIndex++) {
			Document projectDoc = customerProjects.getDocument(projectIndex);

			Document newInvoiceDoc = application.create("InvoiceHeader");

			newInvoiceDoc.setValue("Project", projectDoc.createDocumentLink());
			newInvoiceDoc.setValue("CustomerInvoice", customerInvoice.createDocumentLink());
			// The header is saved before its link is added to "Invoices", so the collection refers
			// to a stored document.
			newInvoiceDoc.save(true);
			
			// Nothing checks for existing entries, so calling this method twice appends a second
			// set of headers.
			customerInvoice.collectionValue("Invoices").add(new Value(newInvoiceDoc.createDocumentLink()));
		}

		// The customer invoice is saved once, after all header links have been added.
		customerInvoice.save(true);
	}


	/**
	 * Print the customer invoice; just a summary of all established sub-invoices
	 * 
	 * @param customerInvoice
	 *            The CustomerInvoice Document
	 */
	public static void printCustomerInvoice(Document customerInvoice) {

		Application application = customerInvoice.getApplication();
		// The casts further down need a ServletApplication; any other application returns without
		// printing.
		if (!(application instanceof ServletApplication))
			return;

		String name = customerInvoice.stringValue("CustomerInvoice");

		Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
		String printFileName = projectile.getSystemDocument().stringValue("InvoicePath");
		String fileServlet = ((ServletApplication) application).getServletURL() + "File";

		File invoiceFile = new File(printFileName);
		// The directory is created before the file name is appended, so only the folder path is
		// passed to mkdirs.
		invoiceFile.mkdirs();
		printFileName = printFileName + File.separator + name + "_Kunden-Sammelrechnung.rtf";
		// The download link uses the same file name as the printed file, so the servlet finds what
		// template.print writes.
		String raw = fileServlet + "?f=" + name + "_Kunden-Sammelrechnung.rtf";
		// This cast requires the servlet application to also be a URLRewriter.
		raw = ((URLRewriter) application).rewrite(raw);
		String link = " <a href=\"" + raw + "\" target=\"_new\">"
				+ application.getCaption("Printable Version") + "</a>";

		// for downloadable fileset
		String filesetName = name + "_Kunden-Sammelrechnung.rtf";

		TemplateReplacer template = new TemplateReplacer(application.fullname(application
				.getSystemProperty("CustomerInvoiceTemplate").stringValue()));

		// A Project document carries only Customer and Contact from the invoice, because
		// writeAddress takes a Project.
		Document tempDoc = application.create("Project");
		tempDoc.setValue("Customer", customerInvoice.getValue("Customer"));
		tempDoc.setValue("Contact", customerInvoice.getValue("Contact"));

		Document customerDoc = null;
		try {
			// customerDoc stays null when reading fails or is denied; the payment period then
			// keeps the configured default.
			customerDoc = customerInvoice.followLink("Customer", false);
		} catch (DatastoreException e) {
			application.log(e);
		} catch (AccessException e) {
			// not allowed to read entry - default to system settings
		}

		// InvoiceHeaders
		CollectionDocument invoicesCollDoc = new CollectionDocumentImpl(application);
		com.infodesire.v20.document.Collection invoicesColl = customerInvoice.collectionValue("Invoices");
		for (int i = 0; i < invoicesColl.size(); i++) {
			DocumentLink invLink = invoicesColl.get(i).documentLinkValue();
			// Access control is turned off on each link, so headers the user could not read
			// directly are still printed.
			invLink.setAccessControl(false);

			try {
				Document invDoc = application.getDocument(invLink);
				// Links that resolve to no document are dropped instead of failing the print.
				if (invDoc != null) {
					invoicesCollDoc.addDocument(invDoc);
				}
			} catch (DatastoreException e) {
				application.log(e);
			} catch (AccessException e) {
				// ignore - skip print-out
			}
		}

		// positions: the invoice items
		double sumNetAmount = 0;
		double sumGrosAmount = 0;

		for (int i = 0; i < invoicesCollDoc.getDocumentCount(); i++) {

			// get the current invoice header
			Document invDoc = invoicesCollDoc.getDocument(i);

			// Example: headers with net 100 and 50 and totals 119 and 59.5 print Nettobetrag
			// 150.00, Mehrwertsteueraufschlag 28.50 and Gesamtbetrag 178.50.
			double net = invDoc.doubleValue("InvoiceAmount");
			double gros = invDoc.doubleValue("InvoiceTotal");

			String invoiceDescription = invDoc.stringValue("Description");
			String invoiceNetAmount = StringUtils.printPrecision(net, 2);

			// add positions to document
			template.replacePosition("Positionen", "Position", "");
			template.replacePosition("Positionen", "Bezeichnung", invoiceDescription);
			template.replacePosition("Positionen", "Anzahl", "");
			template.replacePosition("Positionen", "Einheit", "");
			template.replacePosition("Positionen", "Preis/Einheit", "");
			template.replacePosition("Positionen", "Gesamt-Betrag", invoiceNetAmount);
			template.replacePosition("Positionen", "WHR", PrintOutUtils.EURO_SYMBOL_RTF);

			// get sums
			sumNetAmount = sumNetAmount + net;
			sumGrosAmount = sumGrosAmount + gros;
		}

		// The tax line is not read from the headers but derived as gross sum minus net sum.
		template.replace("Nettobetrag", StringUtils.printPrecision(sumNetAmount, 2));
		template.replace("Mehrwertsteueraufschlag", StringUtils.printPrecision(sumGrosAmount
				- sumNetAmount, 2));
		template.replace("Gesamtbetrag", StringUtils.printPrecision(sumGrosAmount, 2));
		template.replace("WHR", PrintOutUtils.EURO_SYMBOL_RTF);

		// address
		Map addressFieldMap = PrintInvoice_Address.writeAddress(customerInvoice, new Project(tempDoc),
				application, (byte) 17);
		// Every key returned by writeAddress is used as a placeholder name in the template.
		Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
		while (addressFieldIterator.hasNext()) {
			String addressFieldKey = (String) addressFieldIterator.next();
			String addressField = (String) addressFieldMap.get(addressFieldKey);
			template.replace(addressFieldKey, addressField);
		}

		// info-line
		Map infosMap = PrintInvoice_Address.writeInfoLine(customerInvoice);
		Iterator infoFieldIterator = infosMap.keySet().iterator();
		while (infoFieldIterator.hasNext()) {
			String infoFieldKey = (String) infoFieldIterator.next();
			String infoField = (String) infosMap.get(infoFieldKey);

			template.replace(infoFieldKey, infoField);
		}

		// The Referenznummer placeholder is replaced only when the field exists; a null value
		// prints as an empty string.
		if (customerInvoice.hasValue("ReferenceNumber")) {
			String referenceNumber = "";
			if (!customerInvoice.getValue("ReferenceNumber").isNull()) {
				referenceNumber = customerInvoice.stringValue("ReferenceNumber");
			}

			template.replace("Referenznummer", referenceNumber);
		}

		// order information
		String customerNumber = customerInvoice.documentLinkValue("Customer").getKey(0);

		String invoiceDate = "";
		String invoiceNumber = customerInvoice.stringValue("CustomerInvoice");

		if (!customerInvoice.getValue("InvoiceDate").isNull()) {
			invoiceDate = customerInvoice.dateValue("InvoiceDate").getDateString();
		}

		// The configured default payment period applies unless the customer document was read and
		// has its own value.
		int paymentPeriod = projectile.getConfig().intValue("PaymentPeriod");

		// customer's PaymentPeriod
		if (customerDoc != null && !customerDoc.getValue("PaymentPeriod").isNull()) {
			paymentPeriod = customerDoc.intValue("PaymentPeriod");
		}

		template.replace("KundenNummer", customerNumber);
		template.replace("Datum", invoiceDate);
		template.replace("RechnungsNummer", invoiceNumber);
		// Wrapping the int in a Value turns it into the template's string form.
		template.replace("Zahlungsperiode", new Value(paymentPeriod).stringValue());

		// print it!
		template.print(printFileName, link);
		template.finalize();

		// downloadable fileset for the printed document
		DownloadableFileset fileset = new DownloadableFileset("$invoices/",
				(ServletApplication) application, false);
		fileset.add(filesetName);
		FilesetView filesetView = new FilesetView((ServletApplication) application, application
				.getCaption("Document", "CustomerInvoice"), fileset, "_new");
		try {
			// A failure to show the view goes to the application's handler instead of propagating,
			// as this method declares no exceptions.
			application.show(filesetView);
		} catch (ApplicationException ex) {
			application.handleException(ex);
		}
	}

}
