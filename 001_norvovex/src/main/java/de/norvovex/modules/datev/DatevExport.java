package de.norvovex.modules.datev;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

/**
 * Static helpers that check a document before a Datev export, write it out, and build the version
 * key string.
 */
public class DatevExport {
	
	/**
	 * Returns an empty string on success, otherwise an error text. The checks do not return early:
	 * each failing check overwrites message, so only the last failure is reported. With
	 * bewegungsDatenExport false, only master data is written and the result is always empty.
	 */
	public static String dokumentBuchen(Document document, boolean cancel, boolean bewegungsDatenExport) {
		
		// Used when the Datev customization has no Modus. Only "KNE" selects
		// DatevBewegungsdatenDatei; any other value uses the _OBE writer.
		String modus = "OBE";
		
		// default will be an emtpy error message string
		String message = "";
		
		// retrieve resources
		Application application = document.getApplication();
		Projectile projectile = (Projectile)application.getData("Projectile");
		// The print constant of the default currency is passed to both movement data writers.
		String printConstant = projectile.getDefaultCurrency().stringValue("PrintConstant");
		
		// retrieve all necessary documents from datastore
		Document project = null;
		if (document.hasValue("Project") && !document.getValue("Project").isNull()) {
			try {
				DocumentLink projectLink = document.documentLinkValue("Project");
				// Access control is switched off so the linked document loads whatever the current
				// user's rights. A lookup failure goes to handleException and leaves project null.
				projectLink.setAccessControl(false);
				project = application.getDocument(projectLink);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			} // end try-catch
		} // end retrieve project document
		
		boolean stopExport = false;
		
		// retrieve datev information from projectile config
		Document datevConfig = null;
		datevConfig = projectile.getCustomization("Datev");
		if (datevConfig != null) {
			if (datevConfig.hasValue("Modus") && !datevConfig.getValue("Modus").isNull()) {
				modus = datevConfig.stringValue("Modus");
			} // end check modus
		} // end retrieve datev config
		
		if (bewegungsDatenExport) {
			// make sure total amount of document is not zero
	        double amount = DatevBewegungsdatenDatei_OBE.betragBestimmen(document);
			// Negative totals are rejected as well, e.g. an amount of -50.0 stops the export just
			// like 0.0.
			if (amount <= 0.0) {
				message = "Export of documents without any amount not possible";
				stopExport = true;
			} // end amount zero
			// check invoices
			if (document.getType().equals("InvoiceHeader")) {
				// Starts empty, so if no BillingPeriod is configured, every invoice fails the
				// billing period check below.
				Collection configBillingPeriods = new Collection(application);
				if (datevConfig != null && datevConfig.hasValue("BillingPeriod")) {
					configBillingPeriods = datevConfig.collectionValue("BillingPeriod");
				} // end read configured billing periods
				// check invoice billing periods with config
				Value invoiceBillingPeriod = new Value("");
				if (document.hasValue("BillingPeriod")) {
					invoiceBillingPeriod = document.getValue("BillingPeriod");
				} // end retrieve billing period form invoice
				if (!configBillingPeriods.contains(invoiceBillingPeriod)) {
					message = "Invoice of this billing period may not be booked to Datev";
					stopExport = true;
				} // end check billing period
				// read booking account from vat document
				if (document.hasValue("ValueAddedTax") && !document.getValue("ValueAddedTax").isNull()) {
					DocumentLink vatLink = document.documentLinkValue("ValueAddedTax");
					vatLink.setAccessControl(false);
					Document vatDoc = null;
					try {
						vatDoc = application.getDocument(vatLink);
					} catch (DataNotFoundException ex) {
						application.handleException(ex);
					} catch (AccessException ex) {
						application.handleException(ex);
					} // end try-catch
					if (vatDoc != null) {
						// Only a field that exists but is null stops the export. A VAT document
						// that fails to load, or has no AutomaticAccount field, passes.
						if (vatDoc.hasValue("AutomaticAccount")) {
							if (vatDoc.getValue("AutomaticAccount").isNull()) {
								message = "Account in value added tax document missing";
								stopExport = true;
							} // end empty account
						} // end does vat document contain a booking account
					} // end retrieve vat document
				} // end check vat
		        // CHECK FOR EXISTANCE OF DATEV DEBITOR/CREDITOR ACOUNT NUMBER
		        InvoiceHeader invUtil = new InvoiceHeader(document);
		        // A missing customer or a customer without CustomerNumber stops the export.
		        Document customer = invUtil.getCustomer();
		        if (customer == null) {
		        	stopExport = true;
		        	message = "Customer to invoice cannot be found";
		        } else if (customer.getValue("CustomerNumber").isNull()) {
		        	stopExport = true;
		        	message = "Customer does not have Datev debitor/creditor account number";
		        } // end customer number missing
			} // end document is an invoice

			// check credit
			if (document.getType().equals("Credit")) {
				// read booking account from vat document
				if (document.hasValue("ValueAddedTax") && !document.getValue("ValueAddedTax").isNull()) {
					DocumentLink vatLink = document.documentLinkValue("ValueAddedTax");
					vatLink.setAccessControl(false);
					Document vatDoc = null;
					try {
						vatDoc = application.getDocument(vatLink);
					} catch (DataNotFoundException ex) {
						application.handleException(ex);
					} catch (AccessException ex) {
						application.handleException(ex);
					} // end try-catch
					if (vatDoc != null) {
						if (vatDoc.hasValue("AutomaticAccount")) {
							if (vatDoc.getValue("AutomaticAccount").isNull()) {
								message = "Account in value added tax document missing";
								stopExport = true;
							} // end empty account
						} // end does vat document contain a booking account
					} // end retrieve vat document
				} // end check vat
		        // CHECK FOR EXISTANCE OF DATEV DEBITOR/CREDITOR ACOUNT NUMBER
				if (!document.getValue("Project").isNull()) {
					DocumentLink projectLink = document.documentLinkValue("Project");
					projectLink.setAccessControl(false);
					Document projectDoc = null;
					try {
						projectDoc = application.getDocument(projectLink);
					} catch (DataNotFoundException ex) {
						application.handleException(ex);
					} catch (AccessException ex) {
						application.handleException(ex);
					} // end retrieve project document
					Document customer = null;
					if (projectDoc != null) {
						if (!projectDoc.getValue("Customer").isNull()) {
							DocumentLink customerLink = projectDoc.documentLinkValue("Customer");
							customerLink.setAccessControl(false);
							try {
								customer = application.getDocument(customerLink);
							} catch (DataNotFoundException ex) {
								application.handleException(ex);
							} catch (AccessException ex) {
								application.handleException(ex);
							} // end try-catch
						} // end check value
					} // end project document
			        // customer stays null if the project or customer link is empty or fails to
			        // load; both cases stop the export.
			        if (customer == null) {
			        	stopExport = true;
			        	message = "Customer to credit cannot be found";
			        } else if (customer.getValue("CustomerNumber").isNull()) {
			        	stopExport = true;
			        	message = "Customer does not have Datev debitor/creditor account number";
			        } // end customer number missing
				} // end check project	        
		        
			} // end document is a credit

			// check foreign invoice line, receipt, drive, travel or item sheet
			if (document.getType().equals("ForeignInvoiceLine")) {
				Document supplier = null;
				try {
					if (!document.getValue("Invoice").isNull()) {
						Document foreignInvoice = null;
						DocumentLink forLink = document.documentLinkValue("Invoice");
						forLink.setAccessControl(false);
						foreignInvoice = application.getDocument(forLink);
						if (foreignInvoice != null) {
							if (!foreignInvoice.getValue("Supplier").isNull()) {
								DocumentLink supplierLink = foreignInvoice.documentLinkValue("Supplier");
								supplierLink.setAccessControl(false);
								supplier = application.getDocument(supplierLink);
							} // end retrieve supplier from foreign invoice
						} // end foreign invoice
					} // end retrieve foreign invoice from invoice line
				} catch (AccessException ex) {
					application.handleException(ex);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				} // end retrieve foreign invoice from invoice line
		        if (supplier == null) {
		        	stopExport = true;
		        	message = "Supplier to foreign invoice cannot be found";
		        } else if (supplier.getValue("CustomerNumber").isNull()) {
		        	stopExport = true;
		        	message = "Supplier does not have Datev debitor/creditor account number";
		        } // end customer number missing
			} else if (document.getType().equals("Receipt") || document.getType().equals("Drive") || document.getType().equals("Travel") || document.getType().equals("ItemSheet") || document.getType().equals("PeriodCosts") || document.getType().equals("PeriodCostPosition") || document.getType().equals("ForeignInvoiceLine")) {
				// read booking account from cost document
				if (document.hasValue("Cost") && !document.getValue("Cost").isNull()) {
					DocumentLink costLink = document.documentLinkValue("Cost");
					costLink.setAccessControl(false);
					Document costDoc = null;
					try {
						costDoc = application.getDocument(costLink);
					} catch (DataNotFoundException ex) {
						application.handleException(ex);
					} catch (AccessException ex) {
						application.handleException(ex);
					} // end try-catch
					if (costDoc != null) {
						// A cost document without this field passes. A null value stops the
						// export, and a set value is checked against the configured
						// NichtBebuchbareKonten collection.
						if (costDoc.hasValue("DatevCostAccount")) {	
							if (!costDoc.getValue("DatevCostAccount").isNull()) {
								String datevCostAccount = costDoc.stringValue("DatevCostAccount");	
								// check with forbidden booking accounts			
								if (datevConfig != null) {
									if (datevConfig.hasValue("NichtBebuchbareKonten") && !datevConfig.getValue("NichtBebuchbareKonten").isNull()) {
										Collection nichtBebuchbareKonten = datevConfig.collectionValue("NichtBebuchbareKonten");
										// The match compares the account as a string Value against
										// the configured entries.
										if (nichtBebuchbareKonten.contains(new Value(datevCostAccount))) {
											message = "Account of invoice must be used for transactions";
											stopExport = true;
										} // end is account forbidden
									} // end are there any forbidden accounts configured
								} // end are there any parameters configured			        	
							} else {
								message = "Account in cost document missing";
								stopExport = true;
							} // end empty costAccount
						} // end check costAccount
					} // end costdocument is not null
				} // end check cost
				// check drive
				if (document.getType().equals("Drive")) {
					// retrieve lexware config
					Document lexwareConfig = projectile.getCustomization("Lexware");
					document.getType();
					// The car check runs only when the Lexware customization names a private
					// vehicle. A drive without CarCharacteristic passes.
					if (lexwareConfig != null && lexwareConfig.hasValue("Privatfahrzeug") && !lexwareConfig.getValue("Privatfahrzeug").isNull()) {
						String vehicle = lexwareConfig.stringValue("Privatfahrzeug");
						if (!document.getValue("CarCharacteristic").isNull()) {
							DocumentLink carLink = document.documentLinkValue("CarCharacteristic");
							carLink.setAccessControl(false);
							// The first key of the car link is what is compared with the
							// configured vehicle name.
							String carName = carLink.getKey(0);
							if (!carName.equals(vehicle)) {
								message = "Only drives for privately owned cars may be exported to Datev";
								stopExport = true;
							} // end check car
						} // end check carcharacteristic
					} // end check for private car 
				} // end check drive
				// check period costs
				if (document.getType().equals("PeriodCosts") || document.getType().equals("PeriodCostPosition")) {
					// A PeriodCosts document is checked itself; a position follows its PeriodCost
					// link.
					Document periodCost = document;
					if (document.getType().equals("PeriodCostPosition") && !document.getValue("PeriodCost").isNull()) {
						DocumentLink periodCostLink = document.documentLinkValue("PeriodCost");
						periodCostLink.setAccessControl(false);
						try {
							periodCost = application.getDocument(periodCostLink);
						} catch (DataNotFoundException ex) {
							application.handleException(ex);
						} catch (AccessException ex) {
							application.handleException(ex);
						} // end try-catch
					} // end initialize periodCost document
					Document supplier = null;
					if (periodCost == null) {
						message = "Period cost document to position could not be found";
					} else {
						if (!periodCost.getValue("Supplier").isNull()) {
							DocumentLink supplierLink = periodCost.documentLinkValue("Supplier");
							supplierLink.setAccessControl(false);
							try {
								supplier = application.getDocument(supplierLink);
							} catch (DataNotFoundException ex) {
								application.handleException(ex);
							} catch (AccessException ex) {
								application.handleException(ex);
							} // end try-catch
						} // end supplier document
						// A missing supplier does not stop the export; only a supplier without
						// CustomerNumber does.
						if (supplier != null) {
							if (supplier.getValue("CustomerNumber").isNull()) {
					        	stopExport = true;
					        	message = "Supplier does not have Datev debitor/creditor account number";
							} // end debitor account number ok 
						} // end supplier document
					} // end period cost document is null
				} // end check period cost 
			} // end document is a receipt or a drive
			
			// export document unless a check failed
			if (!stopExport) {
				// The writer is chosen by the configured Modus; cancel is passed through
				// unchanged.
				if (modus.equals("KNE")) {
					DatevBewegungsdatenDatei.bewegungsdatenSichern(application, document, printConstant, cancel);
				} else {
					DatevBewegungsdatenDatei_OBE.bewegungsdatenSichern(application, document, printConstant, cancel);
				} // end let the export begin
			} // end determine wether document may be exported or not
		} else {
			// export master data only
	        Document customer = null;
	        Document contact = null;
	        // This checks only that the field exists. project comes from the lookup at the start
	        // of the method. Customer and Contact documents export themselves; other types pass
	        // nulls.
	        if (document.hasValue("Project")) {
		        // init project utility
		        Project projectUtil = projectile.createProject(project);
		        // retrieve project customer and contact
		        customer = projectUtil.getCustomer();
		        contact = projectUtil.getContact();
	        } else {
	        	if (document.getType().equals("Customer")) {
	        		customer = document;
	        	} else if (document.getType().equals("Contact")) {
	        		contact = document;
	        	} // end document type
	        } // end retrieve customer and contact
	        // export master data
	        if (modus.equals("KNE")) {
				DatevStammdatenDatei.stammdatenSichern(application, customer, contact);
			} else {
				DatevStammdatenDatei.stammdatenSichern(application, customer, contact);
			} // emd let the export begin	        
		} // end master or movement data export
		
		// return error message or empty string
		return message;
		
	} // end method dokumentBuchen
	
	/**
	 * Builds "versionsNr,laengeSachkonto,laengeSachkontoStamm,produktKuerzel". Without a Datev
	 * customization the result is "1,8,8,SELF".
	 */
	public static String versionsKennung(Application application) {
		// retrieve projectile container
		Projectile projectile = (Projectile)application.getData("Projectile");
		// init config document
		Document datevConfig = projectile.getCustomization("Datev");
		// initialize constants for version key
		String versionsNr = "1";
		String trennzeichen = ",";
		String laengeSachkonto = "8";
		String laengeSachkontoStamm = "8";
		String produktKuerzel = "SELF";
		// read configured values
		if (datevConfig != null) {
			// account length
			if (datevConfig.hasValue("Kontenlaenge")) {
				laengeSachkonto = datevConfig.stringValue("Kontenlaenge");
				// Padding makes sure substring has a character to take, and only the first
				// character is kept. E.g. "10" becomes "1", which the range check then raises to
				// "4".
				laengeSachkonto = laengeSachkonto + DatevUtils.returnFills(2);
				laengeSachkonto = laengeSachkonto.substring(0, 1);
				if (laengeSachkonto.trim().equals("")) {
					laengeSachkonto = "8";
				} else {
					int laenge = new Value(laengeSachkonto).intValue();
					// Clamps the single digit to the range 4..8, so a configured 9 becomes "8".
					if (laenge < 4) {
						laengeSachkonto = "4";
					} else if (laenge > 8) {
						laengeSachkonto = "8";
					} // end save value
				} // end string empty or not
				laengeSachkonto = "4";
			} // end check laengeSachkonto
			// master data account length
			if (datevConfig.hasValue("KontenlaengeStammdaten")) {
				laengeSachkontoStamm = datevConfig.stringValue("KontenlaengeStammdaten");
				// Same single-digit handling as the general account length above.
				laengeSachkontoStamm = laengeSachkontoStamm + DatevUtils.returnFills(2);
				laengeSachkontoStamm = laengeSachkontoStamm.substring(0, 1);
				if (laengeSachkontoStamm.trim().equals("")) {
					laengeSachkontoStamm = "8";
				} else {
					int laenge = new Value(laengeSachkontoStamm).intValue();
					if (laenge < 4) {
						laengeSachkontoStamm = "4";
					} else if (laenge > 8) {
						laengeSachkontoStamm = "8";
					} // end save value
				} // end string empty or not
				laengeSachkontoStamm = "4";
			} // end check laengeSachkontoStamm
			// product abbreviation
			if (datevConfig.hasValue("ProduktKuerzel")) {
				produktKuerzel = datevConfig.stringValue("ProduktKuerzel");
				produktKuerzel = produktKuerzel + DatevUtils.returnFills(5);
				// Padded and cut to exactly four characters, e.g. "ABCDEF" gives "ABCD".
				produktKuerzel = produktKuerzel.substring(0, 4);
			} // end check produktKuerzel
		} // end read configured values
		// bind constants to a comma seperated string
		String result = versionsNr + trennzeichen + laengeSachkonto + trennzeichen + laengeSachkontoStamm + trennzeichen + produktKuerzel;
		return result;
	} // end method versionsKennung
	
} // end class DatevExport
