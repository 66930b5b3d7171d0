/*
 * Builds a project's delivery/order sheet as an RTF file from a template and offers it for
 * download. The project key, description and contact details fill the sheet's header placeholders.
 * The project's InvoiceHeader documents are then queried, sorted by order and invoice date, and
 * written one row each into the "Bestellungen" position block. A remaining budget runs along these
 * rows and is topped up whenever the order changes. The filled template is printed into a per-user
 * folder under charts and shown in a fileset view that opens in a new window.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.cgi.html.URLRewriter;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.projectile.Projectile;

import java.io.File;

public class Project_DeliverySheet {

	/**
	 * print the delivery-sheet
	 */
	public static void printDeliveryTable(Application application, Document project) { 
		// The template path is the ApplicationPath system property joined with the relative
		// OrderSheet property.
		String orderTemplate = application.getSystemProperty("ApplicationPath").stringValue()+File.separatorChar+application.getSystemProperty("OrderSheet").stringValue();
		TemplateReplacer template = new TemplateReplacer(orderTemplate);

		String projectKey = project.stringValue("Project");
		String projectDescription = "";
		if (!project.getValue("Description").isNull()) {
			projectDescription = project.stringValue("Description");
		}

		String contactDepartment = "";
		String contactName = "";
		String contactPhone = "";
		if (!project.getValue("Contact").isNull()) {
			Document contactDoc = null;
			DocumentLink contactLink = project.documentLinkValue("Contact");
			// Access control is switched off on the link, so the contact loads whatever the
			// current user's rights are.
			contactLink.setAccessControl(false);
			try {
				// If loading fails, the exception goes to the application's handler and contactDoc
				// stays null, so the contact placeholders are filled with empty strings.
				contactDoc = application.getDocument(contactLink);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}
			
			if (contactDoc != null) {
				if (!contactDoc.getValue("Department").isNull()) {
					contactDepartment = contactDoc.stringValue("Department");
				}
				if (!contactDoc.getValue("ContactFirstName").isNull()) {
					// The trailing space separates first and last name; if only ContactFirstName
					// is set, the result keeps a trailing space.
					contactName = contactDoc.stringValue("ContactFirstName")+" ";
				}
				if (!contactDoc.getValue("ContactName").isNull()) {
					contactName += contactDoc.stringValue("ContactName");
				}
				if (!contactDoc.getValue("PhoneNumber").isNull()) {
					contactPhone = contactDoc.stringValue("PhoneNumber");
				}
			}
		}
				
		template.replace("ProjektNummer", projectKey);
		template.replace("ProjektBezeichnung", projectDescription);
		template.replace("Abteilung", contactDepartment);
		template.replace("Kontakt", contactName);
		template.replace("Telefon", contactPhone);

		Query query = new Query();
		query.setAccessControl(false);
		query.setDocumentType("InvoiceHeader");
		query.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(project)))); 
		query.addQueryExpression(new QueryExpression("InvoiceStatus", (byte) 1, new Value("No Invoice")));
		query.addQueryExpression(new QueryExpression("InvoiceStatus", (byte) 1, new Value("Cancelled")));

		// The sort is by Order first, so all invoices of one order are adjacent; the order-change
		// test below depends on that grouping.
		Sorting sorting = new Sorting(application);
		sorting.sort("Order", true);
		sorting.sort("InvoiceDate", true);
		query.setSorting(sorting);

		CollectionDocument result = application.performQuery(query);

		
		// These two carry state across loop iterations: the key of the order seen last and the
		// budget still left after the invoices written so far.
		String lastOrder = "";
		double lastOrderBudget = 0.0;

		for (int invoiceIndex=0; invoiceIndex<result.getDocumentCount(); invoiceIndex++) {
			Document currentInvoice = result.getDocument(invoiceIndex);

			//
			// Invoice Data
			//
			String invoiceKey;
			invoiceKey = currentInvoice.stringValue("Invoice");

			DateTime deliveryNoteDate = null;
			if (!currentInvoice.getValue("DeliveryNoteDate").isNull()) {
				deliveryNoteDate = currentInvoice.dateValue("DeliveryNoteDate");
			}

			DateTime invoiceDate = null;
			if (!currentInvoice.getValue("InvoiceDate").isNull()) {
				invoiceDate = currentInvoice.dateValue("InvoiceDate");
			}

			double billedAmount = 0;
			if (!currentInvoice.getValue("InvoiceAmount").isNull()) {
				billedAmount = currentInvoice.doubleValue("InvoiceAmount");
			}

			//
			// Order Data
			//
			double orderBudget = 0.0;
			String orderKey = "";
			String requestNumber = "";
			DateTime orderDate = null;
			Document orderDoc = null;

			if (!currentInvoice.getValue("Order").isNull()) {
				DocumentLink orderLink = currentInvoice.documentLinkValue("Order");
				orderLink.setAccessControl(false);
				try {
					orderDoc = application.getDocument(orderLink);
				}
				catch (DataNotFoundException ex) {
					application.handleException(ex);
				}
				catch (AccessException ex) {
					application.handleException(ex);
				}
			}

			if (orderDoc != null) {
				if (!orderDoc.getValue("Budget").isNull()) {
					orderBudget = orderDoc.doubleValue("Budget");
				}

				// OrderID is the fallback key, and a non-null Number replaces it; this key is also
				// what detects an order change.
				orderKey = orderDoc.stringValue("OrderID");

				if (!orderDoc.getValue("Number").isNull()) {
					orderKey = orderDoc.stringValue("Number");
				}

				// hasValue is checked first because the order document type may not have a
				// RequestNumber field.
				if (orderDoc.hasValue("RequestNumber") && !orderDoc.getValue("RequestNumber").isNull()) {
					requestNumber = orderDoc.stringValue("RequestNumber");
				}
				if (!orderDoc.getValue("OrderDate").isNull()) {
					orderDate = orderDoc.dateValue("OrderDate");
				}
			}

			// on a new order, add its budget to the remaining budget
			boolean newOrder = false;

			// lastOrder starts as "" and orderKey is "" for invoices without an order, so leading
			// order-less invoices are not treated as a new order. Example: order A has budget 1000
			// and invoices 300 and 400, giving rest 700 and then 300. Order B has budget 500 and
			// an invoice of 200, so 300 carries over to 800, then 600. A negative carry-over is
			// reset to 0 before the new budget is added.
			if (lastOrder == null ? orderKey != null : !lastOrder.equals(orderKey)) {
				lastOrder = orderKey;
				if (lastOrderBudget < 0.0) lastOrderBudget = 0.0;
				lastOrderBudget += orderBudget;
				newOrder = true;
			}
			else newOrder = false;

			//subtract the invoice amount
			lastOrderBudget -= billedAmount;

			// When an order starts, an all-blank row is written first, which separates this
			// order's rows from the previous order's.
			if (newOrder) {
				template.replacePosition("Bestellungen", "Lieferschein", " ");
				template.replacePosition("Bestellungen", "LieferDatum", " ");
				template.replacePosition("Bestellungen", "Rechnung", " ");
				template.replacePosition("Bestellungen", "RechnungsDatum", " ");
				template.replacePosition("Bestellungen", "Abrechnung", " ");
				template.replacePosition("Bestellungen", "RestKontingent", " ");
				template.replacePosition("Bestellungen", "Bestellung", " ");
				template.replacePosition("Bestellungen", "Anforderung", " ");
				template.replacePosition("Bestellungen", "BestellDatum", " ");
				template.replacePosition("Bestellungen", "BestellBudget", " ");
			}

			String deliveryKey = "";
			// The delivery-note number is the invoice key with its first character replaced by
			// "L", for example "R1234" becoming "L1234"; this requires a non-empty invoice key.
			deliveryKey = "L"+invoiceKey.substring(1);
			template.replacePosition("Bestellungen", "Lieferschein", deliveryKey);

			if (deliveryNoteDate != null) {
				template.replacePosition("Bestellungen", "LieferDatum", deliveryNoteDate.getDateString());
			} else {
				template.replacePosition("Bestellungen", "LieferDatum", " ");
			}
			template.replacePosition("Bestellungen", "Rechnung", invoiceKey);

			if (invoiceDate != null) {
				template.replacePosition("Bestellungen", "RechnungsDatum", invoiceDate.getDateString());
			} else {
				template.replacePosition("Bestellungen", "RechnungsDatum", " ");
			}

			template.replacePosition("Bestellungen", "Abrechnung", StringUtils.printPrecision(billedAmount, 2));
			// The remaining budget printed here already has this invoice subtracted.
			template.replacePosition("Bestellungen", "RestKontingent", StringUtils.printPrecision(lastOrderBudget, 2));

			if (newOrder) {
				// The "\b " prefix is the RTF bold control word, so the order columns appear in
				// bold on an order's first row only.
				template.replacePosition("Bestellungen", "Bestellung", "\\b "+orderKey);
				template.replacePosition("Bestellungen", "Anforderung", "\\b "+requestNumber);

				if (orderDate != null) {
					template.replacePosition("Bestellungen", "BestellDatum", "\\b "+orderDate.getDateString());
				} else {
					template.replacePosition("Bestellungen", "BestellDatum", " ");
				}
				template.replacePosition("Bestellungen", "BestellBudget", "\\b "+StringUtils.printPrecision(orderBudget, 2));
			}
			else {
				template.replacePosition("Bestellungen", "Bestellung", " ");
				template.replacePosition("Bestellungen", "Anforderung", " ");
				template.replacePosition("Bestellungen", "BestellDatum", " ");
				template.replacePosition("Bestellungen", "BestellBudget", " ");
			}
		}

		// Without any invoices, one blank row is still written so the position block is not left
		// unfilled.
		if (result.getDocumentCount() < 1) {
			template.replacePosition("Bestellungen", "Lieferschein", " ");
			template.replacePosition("Bestellungen", "LieferDatum", " ");
			template.replacePosition("Bestellungen", "Rechnung", " ");
			template.replacePosition("Bestellungen", "RechnungsDatum", " ");
			template.replacePosition("Bestellungen", "Abrechnung", " ");
			template.replacePosition("Bestellungen", "RestKontingent", " ");
			template.replacePosition("Bestellungen", "Bestellung", " ");
			template.replacePosition("Bestellungen", "Anforderung", " ");
			template.replacePosition("Bestellungen", "BestellDatum", " ");
			template.replacePosition("Bestellungen", "BestellBudget", " ");
		}
		String userName = ((Projectile)application.getData("Projectile")).getUser().stringValue("Employee");

		// Spaces become underscores and the name is then purified, so it can serve as a folder
		// name, for example "First Last" becoming "First_Last".
		if (userName.indexOf(" ") > -1) {
			userName = userName.replace(' ','_');
		}
		userName = StringUtils.purifyFileName(userName);
		String pathName = application.getSystemProperty("ApplicationPath").stringValue()+File.separatorChar+"charts"+File.separatorChar+userName;
		// The per-user folder is created before printing; mkdirs does nothing if it already
		// exists.
		new File(pathName).mkdirs();
		String printName = project.stringValue("Project");
		String printFileName = "";
		String url = "";
		printFileName = application.getSystemProperty("ApplicationPath").stringValue() + "/charts/" + userName + "/Bestellungen_"+ printName + ".rtf";
		// The URL addresses the same file as printFileName through the "$charts" alias served by
		// the File servlet.
		url = ((ServletApplication)application).getServletURL() + "File?f=$charts/" + userName + "/Bestellungen_"+ printName + ".rtf";

		// rewrite URL
		url = ((URLRewriter)application).rewrite(url);

		template.print(printFileName, url);

		// finalize is called explicitly once printing is done; the template is not used after
		// this.
		template.finalize();

		DownloadableFileset fileset = new DownloadableFileset("$charts/"+userName,(ServletApplication) application, false);
		fileset.add("Bestellungen_"+printName+".rtf");
		// "_new" is the window target in which the download view opens.
		FilesetView filesetView = new FilesetView((ServletApplication) application, application.getCaption("Document", "Orders"), fileset, "_new");

		try {
			application.show(filesetView);
		} catch (ApplicationException ex) {
			application.handleException(ex);
		}
	}

}
