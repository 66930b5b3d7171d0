/*
 * Appends booking rows for an invoice document to a monthly semicolon-separated CSV file, choosing
 * the account and tax key from the invoice's billing period, VAT category and customer country.
 * bookInvoice reads the invoice status and billing period and decides which transactions to write
 * through writeTransaction. A billed closing invoice also reverses and rebooks every billed
 * partial invoice of the same project. writeTransaction loads the "Agenda" customization into the
 * static account fields, resolves the customer via getCustomer and the country via getCountry, and
 * writes either one row for the header or one row per invoice line. The static fields are shared
 * by all calls, so a configured value stays in effect for later invoices.
 */
package de.norvovex.modules.agenda;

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
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Vector;

/**
 * Bucht eine Rechnung, indem das Transaktions-CSV-Dokumente geschrieben wird. Die einzelnen Konten werden als Konstanten
 * eingetragen. Gebucht wird zwischen normalen Rechnungen und Abschlagsrechnungen sowie Schlussrechnungen (Die
 * Abschlagsrechnungen werden dann auf den Erlöskonten umgebucht).
 */
public class InvoiceHeaderUtil {
	/**
	 * Fallback used as both account and tax key when the country and VAT category match no known
	 * case; the customization key FEHL replaces it.
	 */
	protected static String FEHL = "0";
	/**
	 * Account for partial invoices on normal and counter bookings; it is replaced from the
	 * customization key ANZAHLUNG, not ABSCHLAG.
	 */
	protected static String ABSCHLAG = "1717";
	/**
	 * Revenue account for expense and closing invoices, and the target when a partial invoice is
	 * rebooked.
	 */
	protected static String ERLOES = "8400";
	/**
	 * Account for invoices to a country other than Germany with VAT category "Free"; it overrides
	 * the account chosen from the billing period.
	 */
	protected static String AUSLAND = "8125";
	/**
	 * Replaced from the customization keys VORSTEUER_VOLL and VORSTEUER_HALB.
	 */
	protected static String VORSTKONTO_VOLL = "1575";
	protected static String VORSTKONTO_HALB = "1571";
	/**
	 * Tax keys written to the UMSATZSTEUER-ID column; each is replaced by the customization value
	 * of the same name when present.
	 */
	protected static String UMST_FREI = "1";
	protected static String UMST_HALB = "2";
	protected static String UMST_VOLL = "3";
	protected static String VORST_HALB = "8";
	protected static String VORST_VOLL = "9";

	/**
	 * Transaction types: NORMAL and UMBUCH write a "+" amount, while GEGEN writes a "-" amount to
	 * reverse an earlier booking.
	 */
	protected static final String NORMAL = "normal";
	protected static final String GEGEN = "gegen";
	protected static final String UMBUCH = "umbuch";
	/**
	 * Chooses between one row for the whole invoice (false) and one row per invoice line (true);
	 * set from BUCHNUNG_RECHNUNG_POSITIONEN and kept for later calls.
	 */
	protected static boolean useInvoiceLines = false;

	/**
	 * Decides from status and billing period which bookings an invoice needs and delegates each
	 * one to writeTransaction, so a single call can append several rows.
	 */
	public static void bookInvoice(Document invoiceHeader) {
		Application application = invoiceHeader.getApplication();
		Projectile projectile = (Projectile) application.getData("Projectile");
		String invoiceBilling = ("");
		// A missing billing period stays empty, so a billed invoice without one, or with a period
		// other than Partial, Closing or Expense, writes nothing.
		if (invoiceHeader.getValue("BillingPeriod") != null && !invoiceHeader.getValue("BillingPeriod").isNull()) {
			invoiceBilling = invoiceHeader.stringValue("BillingPeriod").trim();
		}

		String status = "";
		if (invoiceHeader.getValue("InvoiceStatus") != null && !invoiceHeader.getValue("InvoiceStatus").isNull()) {
			status = invoiceHeader.stringValue("InvoiceStatus");
		}

		// Status values are compared exactly; any status other than "Billed" or "Cancelled" writes
		// no booking.
		if (status.equals("Billed")) {
			if (invoiceBilling.equals("Partial")) {
				writeTransaction(invoiceHeader, NORMAL);
			} else {
				if (invoiceBilling.equals("Closing")) {
					writeTransaction(invoiceHeader, NORMAL);
					// The query returns every billed invoice of the project, which can include
					// this closing invoice, but the Partial filter below drops it because its
					// period is Closing.
					CollectionDocument invoices = getPreviousInvoices(invoiceHeader);
					Vector foundPartialInvoices = new Vector();
					for (int i = 0; i < invoices.getDocumentCount(); i++) {
						Document invoiceDoc = invoices.getDocument(i);
						if (invoiceDoc.getValue("BillingPeriod") == null || invoiceDoc.getValue("BillingPeriod").isNull()) {
							continue;
						}
						String billing = invoiceDoc.stringValue("BillingPeriod").trim();
						if (billing.equals("Partial")) {
							foundPartialInvoices.addElement(invoiceDoc);
						}
					}

					// The count check always holds when partial invoices were found, since they
					// come from the same result.
					if (invoices.getDocumentCount() >= 1 && foundPartialInvoices.size() > 0) {
						for (int partIndex = 0; partIndex < foundPartialInvoices.size(); partIndex++) {
							Document partialInvoice = (Document) foundPartialInvoices.elementAt(partIndex);
							// Counter-booking first takes the partial amount off ABSCHLAG with a
							// minus sign, then UMBUCH books the same amount with a plus sign on
							// ERLOES.
							writeTransaction(partialInvoice, GEGEN);
							writeTransaction(partialInvoice, UMBUCH);
						}
					}
				} else if (invoiceBilling.equals("Expense")) {
					writeTransaction(invoiceHeader, NORMAL);
				}
			}
		} else if (status.equals("Cancelled")) {
			// A cancellation writes one minus row; its account follows from the invoice's billing
			// period, as for a normal booking.
			writeTransaction(invoiceHeader, GEGEN);
		}
	}

	/**
	 * Builds one booking from the invoice and appends it to Buchung_<month><year>.csv in the
	 * export directory, creating the directory and writing the column header when the file is new.
	 */
	public static void writeTransaction(Document invoiceHeader, String transactionType) {
		Application application = invoiceHeader.getApplication();
		Projectile projectile = (Projectile) application.getData("Projectile");
		invoiceHeader.stringValue("Invoice");
		// The system document's InvoicePath is the default target; ExportDirectory in the Agenda
		// customization replaces it.
		String pathName = projectile.getSystemDocument().stringValue("InvoicePath");

		Document config = projectile.getCustomization("Agenda");
		if (config != null && config.hasValue("ExportDirectory")) {
			pathName = config.stringValue("ExportDirectory");
		}

		// Each present key overwrites a static field, so the value also applies to every later
		// call, even if a later customization lacks that key.
		if (config != null && config.hasValue("ERLOES")) {
			ERLOES = config.stringValue("ERLOES");
		}
		if (config != null && config.hasValue("ANZAHLUNG")) {
			ABSCHLAG = config.stringValue("ANZAHLUNG");
		}
		if (config != null && config.hasValue("AUSLAND")) {
			AUSLAND = config.stringValue("AUSLAND");
		}
		if (config != null && config.hasValue("VORSTEUER_HALB")) {
			VORSTKONTO_HALB = config.stringValue("VORSTEUER_HALB");
		}
		if (config != null && config.hasValue("VORSTEUER_VOLL")) {
			VORSTKONTO_VOLL = config.stringValue("VORSTEUER_VOLL");
		}
		if (config != null && config.hasValue("UMST_FREI")) {
			UMST_FREI = config.stringValue("UMST_FREI");
		}
		if (config != null && config.hasValue("UMST_HALB")) {
			UMST_HALB = config.stringValue("UMST_HALB");
		}
		if (config != null && config.hasValue("UMST_VOLL")) {
			UMST_VOLL = config.stringValue("UMST_VOLL");
		}
		if (config != null && config.hasValue("VORST_HALB")) {
			VORST_HALB = config.stringValue("VORST_HALB");
		}
		if (config != null && config.hasValue("VORST_VOLL")) {
			VORST_VOLL = config.stringValue("VORST_VOLL");
		}

		if (config != null && config.hasValue("FEHL")) {
			FEHL = config.stringValue("FEHL");
		}
		if (config != null && config.hasValue("BUCHNUNG_RECHNUNG_POSITIONEN")) {
			useInvoiceLines = config.booleanValue("BUCHNUNG_RECHNUNG_POSITIONEN");
		}

		DateTime now = new DateTime();
		// Uses the current date, not an invoice date, so all rows booked within one calendar month
		// share one file.
		String monatJahr = formatDate(now, "MMYY");

		String fileName = pathName + File.separator + "Buchung_" + monatJahr + ".csv";
		new File(pathName).mkdirs();

		String invoiceBilling = ("");
		String vatCategory = ("");

		if (invoiceHeader.getValue("BillingPeriod") != null && !invoiceHeader.getValue("BillingPeriod").isNull()) {
			invoiceBilling = invoiceHeader.stringValue("BillingPeriod").trim();
		}
		// The VAT category is the ValueAddedTax text of the linked tax document; if the lookup
		// fails it stays empty, which later leads to the FEHL account.
		if (invoiceHeader.getValue("ValueAddedTax") != null && !invoiceHeader.getValue("ValueAddedTax").isNull()) {
			Value vatValue = invoiceHeader.getValue("ValueAddedTax");
			Document vatDoc = null;
			try {
				DocumentLink link = vatValue.documentLinkValue();
				link.setAccessControl(false);
				vatDoc = application.getDocument(link);
			} catch (DatastoreException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}
			if (vatDoc != null) {
				vatCategory = vatDoc.stringValue("ValueAddedTax").trim();
			}
		}

		// With no country found the invoice is treated as domestic.
		String invoiceCountry = "Germany";
		String foundCountry = getCountry(invoiceHeader);
		if (foundCountry != null) {
			invoiceCountry = foundCountry;
		}

		// Daten für die Transaktion
		String vorzeichen = "+";
		double total = 0;
		String umsatz = ("");
		String gegenkonto = ("");
		// BELEG1 is replaced by the invoice number below, while BELEG2 stays "0" and both cost
		// centre fields stay empty.
		String beleg1 = "0";
		String beleg2 = "0";
		String datum = ("");
		String konto = ("");
		String kostenstelle1 = "";
		String kostenstelle2 = "";
		String skonto = "0,00";
		String buchungstext = ("");
		String umsatzsteuerschluessel = ("");
		String berichtigungsschluessel = "";

		// Without an invoice total the amount field stays empty and the cash discount is computed
		// from zero.
		if (invoiceHeader.getValue("InvoiceTotal") != null && !invoiceHeader.getValue("InvoiceTotal").isNull()) {
			total = invoiceHeader.doubleValue("InvoiceTotal");
			umsatz = StringUtils.printPrecision(total, 2);
		}

		Document customerDoc = null;
		customerDoc = getCustomer(invoiceHeader);
		if (customerDoc != null) {
			// The counter account is the customer's ContactNumber and stays empty when no customer
			// is found.
			gegenkonto = customerDoc.stringValue("ContactNumber");
		}

		beleg1 = invoiceHeader.stringValue("Invoice");
		// The booking date field is the current day and month, for example day 7 of month 3 gives
		// "0703".
		datum = formatDate(now, "TTMM");

		// Account choice by billing period: Partial with NORMAL or GEGEN books to ABSCHLAG,
		// Partial with UMBUCH to ERLOES, Expense and Closing to ERLOES, and any other period
		// leaves the account empty.
		if (invoiceBilling.equals("Partial") && (transactionType.equals(NORMAL) || transactionType.equals(GEGEN))) {
			konto = ABSCHLAG;
		}
		if (invoiceBilling.equals("Partial") && transactionType.equals(UMBUCH)) {
			konto = ERLOES;
		}
		if (invoiceBilling.equals("Expense") || invoiceBilling.equals("Closing")) {
			konto = ERLOES;
		}

		// This check can override the account above: Germany with "Full" keeps it and sets
		// UMST_VOLL, a foreign country with "Free" switches to AUSLAND with UMST_FREI, and every
		// other combination sets both account and key to FEHL.
		if (invoiceCountry.equals("Germany")) {
			if (vatCategory.equals("Full")) {
				umsatzsteuerschluessel = UMST_VOLL;
			} else {
				umsatzsteuerschluessel = FEHL;
				konto = FEHL;
			}
		} else {
			if (vatCategory.equals("Free")) {
				umsatzsteuerschluessel = UMST_FREI;
				konto = AUSLAND;
			} else {
				umsatzsteuerschluessel = FEHL;
				konto = FEHL;
			}
		}

		// CashDiscount is a percentage of the header total; a total of 200 with a discount of 2
		// gives 200 * (2 / 100) = 4, printed with two decimals.
		if (invoiceHeader.getValue("CashDiscount") != null && !invoiceHeader.getValue("CashDiscount").isNull()) {
			double skontoDouble = invoiceHeader.doubleValue("CashDiscount");
			double skontoAmount = total * (skontoDouble / 100);
			skonto = StringUtils.printPrecision(skontoAmount, 2);
		}

		// The text is cut to 30 characters before quotes are doubled, so a text with two quotes in
		// its first 30 characters becomes 32 characters long.
		if (invoiceHeader.getValue("Description") != null && !invoiceHeader.getValue("Description").isNull()) {
			buchungstext = invoiceHeader.stringValue("Description");
			if (buchungstext.length() > 30) {
				buchungstext = buchungstext.substring(0, 30);
			}
			buchungstext = buchungstext.replace("\"", "\"\"");
		}

		// fileName is built by concatenation, so this check always passes.
		if (fileName != null) {
			File transaction = new File(fileName);
			boolean transactionExists = false;
			// Existence is checked once before writing so the column header row goes only into a
			// new file.
			if (transaction.exists()) {
				transactionExists = true;

			}

			if (!useInvoiceLines) {
				// The sign is placed in front of the formatted amount; with an empty amount the
				// field holds only the sign.
				if (transactionType.equals(GEGEN)) {
					vorzeichen = "-";
				}

				try {
					// FileWriter opens in append mode, so rows of earlier bookings in the same
					// month stay in the file.
					PrintWriter csvFile = new PrintWriter(new FileWriter(fileName, true));
					if (!transactionExists) {
						csvFile.println(
										"\"UMSATZ IN DM\";\"SU-GKTO\";\"BELEG1\";\"BELEG2\";\"DATUM\";\"KONTO\";\"KST1\";\"KST2\";\"SKONTO\";\"BUCHUNGSTEXT\";\"UMSATZSTEUER-ID\";\"PROZ\"");
					}
					// Each field is wrapped in double quotes and the fields are joined with ';'.
					// Double quotes inside the booking text are doubled; other values are inserted as they are.
					String line = "\"" + vorzeichen + umsatz + "\";\"" + gegenkonto + "\";\"" + beleg1 + "\";\"" + beleg2 + "\";\"" + datum + "\";\""
								+ konto + "\";\"" + kostenstelle1 + "\";\"" + kostenstelle2 + "\";\"" + skonto + "\";\"" + buchungstext + "\";\""
								+ umsatzsteuerschluessel + "\";\"" + berichtigungsschluessel + "\"";
					csvFile.println(line);

					csvFile.close();
				} catch (IOException ex) {
					application.handleException(ex);
				}
			} else {
				// Line mode writes one row per invoice line, using the line's cost account and a
				// gross amount instead of the header total and the country-based account.
				Collection invoiceLines = null;

				if (invoiceHeader.getValue("InvoiceLines") != null && !invoiceHeader.getValue("InvoiceLines").isNull()) {
					invoiceLines = invoiceHeader.collectionValue("InvoiceLines");
				}

				// The tax document is looked up again here only to read its TaxAmount percentage.
				DocumentLink taxLink = invoiceHeader.documentLinkValue("ValueAddedTax");
				taxLink.setAccessControl(false);
				Document taxDocument = null;
				try {
					taxDocument = application.getDocument(taxLink);
				} catch (AccessException ex) {
					application.handleException(ex);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				}

				// Without a tax document the percentage stays 0 and each line is booked with its
				// net amount.
				double tax = 0.0;
				if (taxDocument != null) {
					tax = taxDocument.doubleValue("TaxAmount");
				}

				// Line rows carry no cash discount.
				skonto = "0,00";

				if (invoiceLines != null) {

					// Lines whose document cannot be loaded are skipped after the error is
					// reported; the others each get their own row.
					for (int lineIndex = 0; lineIndex < invoiceLines.size(); lineIndex++) {
						Value lineValue = invoiceLines.get(lineIndex);
						DocumentLink link = lineValue.documentLinkValue();
						link.setAccessControl(false);
						Document invoiceLineDoc = null;

						try {
							invoiceLineDoc = application.getDocument(link);
						} catch (DatastoreException ex) {
							application.handleException(ex);
						} catch (AccessException ex) {
							application.handleException(ex);
						}
						if (invoiceLineDoc != null) {

							String gegenkontoLine = gegenkonto;
							String kontoLine = ("");

							if (invoiceLineDoc.getValue("AmountExternal") != null && !invoiceLineDoc.getValue("AmountExternal").isNull()) {
								// Gross amount is the net amount scaled by the tax percentage; 100
								// net at 19 gives 100 * (119 / 100) = 119.00.
								total = invoiceLineDoc.doubleValue("AmountExternal") * ((100 + tax) / 100);
								umsatz = StringUtils.printPrecision(total, 2);
							}

							// The account is the first key of the line's Cost link; without a Cost
							// value the account field is empty.
							if (invoiceLineDoc.getValue("Cost") != null && !invoiceLineDoc.getValue("Cost").isNull()) {
								String caption = invoiceLineDoc.documentLinkValue("Cost").getKey(0);
								kontoLine = caption;
							}
							if (transactionType.equals(GEGEN)) {
								vorzeichen = "-";
							}

							try {
								// The file is opened and closed again for each line, so rows
								// already written stay even if a later line fails.
								PrintWriter csvFile = new PrintWriter(new FileWriter(fileName, true));
								if (!transactionExists) {
									csvFile.println(
													"\"UMSATZ IN DM\";\"SU-GKTO\";\"BELEG1\";\"BELEG2\";\"DATUM\";\"KONTO\";\"KST1\";\"KST2\";\"SKONTO\";\"BUCHUNGSTEXT\";\"UMSATZSTEUER-ID\";\"PROZ\"");
								}
								// Marks the header as written so later lines of the same call do
								// not repeat it.
								transactionExists = true;
								String line = "\"" + vorzeichen + umsatz + "\";\"" + gegenkontoLine + "\";\"" + beleg1 + "\";\"" + beleg2 + "\";\"" + datum
											+ "\";\"" + kontoLine + "\";\"" + kostenstelle1 + "\";\"" + kostenstelle2 + "\";\"" + skonto + "\";\"" + buchungstext
											+ "\";\"" + umsatzsteuerschluessel + "\";\"" + berichtigungsschluessel + "\"";
								csvFile.println(line);

								csvFile.close();
							} catch (IOException ex) {
								application.handleException(ex);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Formats the given date to ddmm (mode = TTMM) or mmyy (mode = MMYY); any other mode gives ddmm.
	 */
	protected static String formatDate(DateTime date, String mode) {
		String day = "";
		String month = "";
		String year = "";
		int dayInt = date.get(Calendar.DAY_OF_MONTH);
		// Calendar months count from zero, so one is added to get 1 for January through 12 for
		// December.
		int monthInt = date.get(Calendar.MONTH) + 1;
		int yearInt = date.get(Calendar.YEAR);

		// Pads to two digits, so day 7 becomes "07" and day 15 stays "15".
		if (dayInt < 10) {
			day = "0" + new Value(dayInt).stringValue();
		} else {
			day = new Value(dayInt).stringValue();
		}

		if (monthInt < 10) {
			month = "0" + new Value(monthInt).stringValue();
		} else {
			month = new Value(monthInt).stringValue();
		}

		year = new Value(yearInt).stringValue();
		// Keeps the characters after the first two of the year, giving two digits for a four-digit
		// year.
		year = year.substring(2);

		if (mode.equals("TTMM")) {
			return day + month;
		} else if (mode.equals("MMYY")) {
			return month + year;
		} else {
			return day + month;
		}
	}

	/**
	 * Gets the billed invoices (documents of type "InvoiceHeader") of the given invoice's project
	 */
	protected static CollectionDocument getPreviousInvoices(Document invoiceHeader) {
		Application application = invoiceHeader.getApplication();
		CollectionDocument result = null;
		Query query = new Query();
		// Access control is off so the query returns the project's invoices regardless of the
		// current user's rights.
		query.setAccessControl(false);
		query.setDocumentType("InvoiceHeader");
		// Restricts the result to invoices with the same Project value as the given invoice.
		query.addQueryExpression(new QueryExpression("Project", (byte) 0, invoiceHeader.getValue("Project")));
		query.addQueryExpression(new QueryExpression("InvoiceStatus", (byte) 0, new Value("Billed")));

		result = application.performQuery(query);
		return result;
	}

	/**
	 * Returns the customer's country or null when no customer is found. Customer and contact come
	 * from the project and are replaced by those of an InvoiceRecipient matching the project and
	 * the invoice's customer. The country is taken first from the billing address
	 * ("Fakturaanschrift"), then from the contact if not blank, then from the customer itself.
	 */
	protected static String getCountry(Document invoiceHeader) {
		String land = null;
		Application application = invoiceHeader.getApplication();
		Document address = null;
		Value country = null;
		Document projectDoc = null;
		Document customerDoc = null;
		Document contactDoc = null;

		if (invoiceHeader.getValue("Project") != null && !invoiceHeader.getValue("Project").isNull()) {
			Value projectValue = invoiceHeader.getValue("Project");
			try {
				DocumentLink link = projectValue.documentLinkValue();
				link.setAccessControl(false);
				projectDoc = application.getDocument(link);
			} catch (DatastoreException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}
			if (projectDoc != null) {
				if (projectDoc.getValue("Customer") != null && !projectDoc.getValue("Customer").isNull()) {
					Value customerValue = projectDoc.getValue("Customer");
					try {
						DocumentLink link = customerValue.documentLinkValue();
						link.setAccessControl(false);
						customerDoc = application.getDocument(link);
					} catch (DatastoreException ex) {
						application.handleException(ex);
					} catch (AccessException ex) {
						application.handleException(ex);
					}
				}

				if (projectDoc.getValue("Contact") != null && !projectDoc.getValue("Contact").isNull()) {
					Value contactValue = projectDoc.getValue("Contact");
					try {
						DocumentLink link = contactValue.documentLinkValue();
						link.setAccessControl(false);
						contactDoc = application.getDocument(link);
					} catch (DatastoreException ex) {
						application.handleException(ex);
					} catch (AccessException ex) {
						application.handleException(ex);
					}
				}
			}
		}

		// The recipient lookup only runs when the invoice names a customer, and only the first
		// matching recipient is used.
		if (invoiceHeader.hasValue("Customer")) {
			Query query = new Query();
			query.setAccessControl(false);
			query.setDocumentType("InvoiceRecipient");
			query.addQueryExpression(new QueryExpression("Project", (byte) 0, invoiceHeader.getValue("Project")));
			query.addQueryExpression(new QueryExpression("Customer", (byte) 0, invoiceHeader.getValue("Customer")));

			CollectionDocument result = application.performQuery(query);
			// reference to customer and contact data from the project
			Document tempCust = customerDoc;
			// Saved so a failed recipient lookup restores the project's customer and contact
			// instead of leaving a partial replacement.
			Document tempCont = contactDoc;
			if (result.getDocumentCount() > 0) {
				Document recipient = result.getDocument(0);
				if (recipient.getValue("Customer") != null && !recipient.getValue("Customer").isNull()) {
					Document custDoc = null;
					try {
						DocumentLink custLink = recipient.documentLinkValue("Customer");
						custLink.setAccessControl(false);
						custDoc = application.getDocument(custLink);
						if (custDoc != null) {
							// overwrite the customer data from the project with the recipient data
							customerDoc = custDoc;
							if (recipient.getValue("Contact") != null && !recipient.getValue("Contact").isNull()) {
								Document contDoc = null;
								DocumentLink contLink = recipient.documentLinkValue("Contact");
								contLink.setAccessControl(false);
								contDoc = application.getDocument(contLink);
								if (contDoc != null) {
									// overwrite the contact data from the project with the recipient data
									contactDoc = contDoc;
								}
							}
						}
					} catch (DatastoreException ex) {
						// set back to the reference from the customer data from the project
						customerDoc = tempCust;
						contactDoc = tempCont;
						application.handleException(ex);
					} catch (AccessException ex) {
						// set back to the reference from the customer data from the project
						customerDoc = tempCust;
						contactDoc = tempCont;
						application.handleException(ex);
					}
				}
			}
		}

		if (customerDoc != null) {

			if (customerDoc.hasValue("Addresses") && customerDoc.getValue("Addresses") != null && !customerDoc.getValue("Addresses").isNull()) {
				Collection addresses = customerDoc.collectionValue("Addresses");
				// When several addresses are billing addresses, the last one in the collection
				// wins.
				for (int addressIndex = 0; addressIndex < addresses.size(); addressIndex++) {
					Value addressValue = addresses.get(addressIndex);
					DocumentLink link = addressValue.documentLinkValue();
					link.setAccessControl(false);
					Document currentAddressDoc = null;

					try {
						currentAddressDoc = application.getDocument(link);
					} catch (DatastoreException ex) {
						application.handleException(ex);
					} catch (AccessException ex) {
						application.handleException(ex);
					}
					if (currentAddressDoc != null && currentAddressDoc.getValue("AddressType") != null && !currentAddressDoc.getValue("AddressType").isNull()
								&& currentAddressDoc.stringValue("AddressType").equals("Fakturaanschrift")) {
						address = currentAddressDoc;
					}
				}
			}

			if (address != null) {
				country = address.getValue("Country");
				if (country != null && !country.isNull()) {
					land = country.stringValue();
				}
			}

			// The contact's country is used only when the billing address gave none, and only if
			// it is not blank.
			if (contactDoc != null && land == null) {
				country = contactDoc.getValue("Country");
				if (country != null && !country.isNull()) {
					if (!country.stringValue().trim().equals("")) {
						land = country.stringValue();
					}
				}
			}
			// The customer's own Country field is the last fallback when neither address nor
			// contact supplied one.
			if (customerDoc != null) {
				country = customerDoc.getValue("Country");
				if (land == null && country != null && !country.isNull()) {
					land = country.stringValue();
				}
			}
		}
		return land;
	}

	/**
	 * Resolves the customer the same way as getCountry: the project's customer first, replaced by
	 * the customer of the first InvoiceRecipient matching the project and the invoice's customer,
	 * and restored to the project's customer if that lookup fails.
	 */
	protected static Document getCustomer(Document invoiceHeader) {
		Application application = invoiceHeader.getApplication();
		Document projectDoc = null;
		Document customerDoc = null;

		if (invoiceHeader.getValue("Project") != null && !invoiceHeader.getValue("Project").isNull()) {
			Value projectValue = invoiceHeader.getValue("Project");
			try {
				DocumentLink link = projectValue.documentLinkValue();
				link.setAccessControl(false);
				projectDoc = application.getDocument(link);
			} catch (DatastoreException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}

			if (projectDoc != null && projectDoc.getValue("Customer") != null && !projectDoc.getValue("Customer").isNull()) {
				Value customerValue = projectDoc.getValue("Customer");
				try {
					DocumentLink link = customerValue.documentLinkValue();
					link.setAccessControl(false);
					customerDoc = application.getDocument(link);
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
			}
		}

		// Without a Customer value on the invoice the project's customer, or null, is returned.
		if (invoiceHeader.hasValue("Customer")) {
			Query query = new Query();
			query.setAccessControl(false);
			query.setDocumentType("InvoiceRecipient");
			query.addQueryExpression(new QueryExpression("Project", (byte) 0, invoiceHeader.getValue("Project")));
			query.addQueryExpression(new QueryExpression("Customer", (byte) 0, invoiceHeader.getValue("Customer")));

			CollectionDocument result = application.performQuery(query);
			// reference to customer data from the project
			Document tempCust = customerDoc;
			if (result.getDocumentCount() > 0) {
				Document recipient = result.getDocument(0);
				if (recipient.getValue("Customer") != null && !recipient.getValue("Customer").isNull()) {
					Document custDoc = null;
					try {
						DocumentLink custLink = recipient.documentLinkValue("Customer");
						custLink.setAccessControl(false);
						custDoc = application.getDocument(custLink);
						if (custDoc != null) {
							// overwrite the customer data from the project with the recipient data
							customerDoc = custDoc;
						}
					} catch (DatastoreException ex) {
						// set back to the reference from the customer data from the project
						customerDoc = tempCust;
						application.handleException(ex);
					} catch (AccessException ex) {
						// set back to the reference from the customer data from the project
						customerDoc = tempCust;
						application.handleException(ex);
					}
				}
			}
		}

		return customerDoc;
	}
}
