/*
 * Fills an invoice print template from an invoice document. It chooses intro and closing phrases
 * and column headers by billing period, then resolves the project, its currency and the person who
 * rendered the service. It then writes header amounts, tax, the numbering of the summary rows and
 * one row per invoice line. writeData is the only entry point: it first resets the three static
 * billing flags and sets at most one of them, and later steps read those flags to choose phrases
 * and number the summary rows. Amounts are formatted with the precision and print constant of
 * either the default currency or the project currency.
 */
package de.norvovex.views.invoice;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.Employee;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.projectile.Projectile;

public class PrintInvoice_TelcoMedia {

	/**
	 * Set by writeData on every call from BillingPeriod; being static, they keep the result of the
	 * latest call until the next call resets them.
	 */
	protected static boolean isPartialInvoice;
	protected static boolean isFixedInvoice;
	protected static boolean isExpenseInvoice;

	/**
	 * isExpenseInvoiceDays switches to a per-day view: phrase keys ending in ExpenseDays are used,
	 * and for lines whose source is a Job, hours are divided and unit prices multiplied by the
	 * employee's daily working hours.
	 */
	public static void writeData (
		TemplateReplacer template,
		Document document,
		boolean isExpenseInvoiceDays
	) {

		isPartialInvoice = false;
		isFixedInvoice = false;
		isExpenseInvoice = false;
		// A null BillingPeriod, or any value other than the three checked, leaves all flags false,
		// and the invoice is then handled as a normal invoice below.
		if ( !document.getValue ("BillingPeriod") .isNull () ) {
			String billing = document.stringValue ("BillingPeriod");
			if ( billing.equals ("Partial") ) {
				isPartialInvoice = true;
			} else if ( billing.equals ("Fixed") ) {
				isFixedInvoice = true;
			} else if ( billing.equals ("Expense") ) {
				isExpenseInvoice = true;
			}
		}
		
		Application application = document.getApplication ();
		Projectile projectile = (Projectile)application.getData ("Projectile");
		Document config = projectile.getCustomization ("Projectile");
		Document templateConfig = projectile.getCustomization ("TemplatePhrases");
		
		String inPhrase = "";
		String outPhrase = "";
		
		// Without a TemplatePhrases customization both phrases stay empty and no Spalte
		// placeholder is replaced.
		if (templateConfig != null) {
			
			if (isFixedInvoice) {
				
				// Each phrase is taken only if its key exists and is non-null; otherwise it keeps
				// its empty default.
				if (
					templateConfig.hasValue ("InPhraseFixed") &&
					!templateConfig.getValue ("InPhraseFixed").isNull ()
				)
					inPhrase = templateConfig.stringValue ("InPhraseFixed");
				
				if (
					templateConfig.hasValue ("OutPhraseFixed") &&
					!templateConfig.getValue ("OutPhraseFixed").isNull ()
				)
					outPhrase = templateConfig.stringValue ("OutPhraseFixed");
				

				// Fixed and partial invoices fill two column headers; the expense and normal
				// branches fill four.
				template.replace (
					"Spalte01",
					templateConfig.stringValue ("ColumnFixed1")
				);
				template.replace (
					"Spalte02",
					templateConfig.stringValue ("ColumnFixed2")
				);
				
			} else if (isPartialInvoice) {
				
								
				if (
					templateConfig.hasValue ("InPhrasePartial") &&
					!templateConfig.getValue ("InPhrasePartial").isNull ()
				)
					inPhrase = templateConfig.stringValue ("InPhrasePartial");
				
				if (
					templateConfig.hasValue ("OutPhrasePartial") &&
					!templateConfig.getValue ("OutPhrasePartial").isNull ()
				)
					outPhrase = templateConfig.stringValue ("OutPhrasePartial");
				
				template.replace (
					"Spalte01",
					templateConfig.stringValue ("ColumnPartial1")
				);
				template.replace (
					"Spalte02",
					templateConfig.stringValue ("ColumnPartial2")
				);
		
						
			} else if (isExpenseInvoice) {
				
				if (isExpenseInvoiceDays) {
					
					if (
						templateConfig.hasValue ("InPhraseExpenseDays") &&
						!templateConfig.getValue ("InPhraseExpenseDays").isNull ()
					)
						inPhrase = templateConfig.stringValue ("InPhraseExpenseDays");
					
					if (
						templateConfig.hasValue ("OutPhraseExpenseDays") &&
						!templateConfig.getValue ("OutPhraseExpenseDays").isNull ()
					)
						outPhrase = templateConfig.stringValue ("OutPhraseExpenseDays");
					
					template.replace (
						"Spalte01",
						templateConfig.stringValue ("ColumnExpenseDays1")
					);
					template.replace (
						"Spalte02",
						templateConfig.stringValue ("ColumnExpenseDays2")
					);		
					template.replace (
						"Spalte03",
						templateConfig.stringValue ("ColumnExpenseDays3")
					);
					template.replace (
						"Spalte04",
						templateConfig.stringValue ("ColumnExpenseDays4")
					);
					
				} else {
					
					if (
						templateConfig.hasValue ("InPhraseExpense") &&
						!templateConfig.getValue ("InPhraseExpense").isNull ()
					)
						inPhrase = templateConfig.stringValue ("InPhraseExpense");
					
					if (
						templateConfig.hasValue ("OutPhraseExpense") &&
						!templateConfig.getValue ("OutPhraseExpense").isNull ()
					)
						outPhrase = templateConfig.stringValue ("OutPhraseExpense");
					
					template.replace (
						"Spalte01",
						templateConfig.stringValue ("ColumnExpense1")
					);
					template.replace (
						"Spalte02",
						templateConfig.stringValue ("ColumnExpense2")
					);
					template.replace (
						"Spalte03",
						templateConfig.stringValue ("ColumnExpense3")
					);
					template.replace (
						"Spalte04",
						templateConfig.stringValue ("ColumnExpense4")
					);
					
				}
						
			} else { // isNormalInvoice
	
				// A normal invoice reuses the ExpenseDays keys, so it prints the same phrases and
				// four column headers as a per-day expense invoice, whatever isExpenseInvoiceDays
				// is.
				if (
					templateConfig.hasValue ("InPhraseExpenseDays") &&
					!templateConfig.getValue ("InPhraseExpenseDays").isNull ()
				)
					inPhrase = templateConfig.stringValue ("InPhraseExpenseDays");
				
				if (
					templateConfig.hasValue ("OutPhraseExpenseDays") &&
					!templateConfig.getValue ("OutPhraseExpenseDays").isNull ()
				)
					outPhrase = templateConfig.stringValue ("OutPhraseExpenseDays");
				
				template.replace (
					"Spalte01",
					templateConfig.stringValue ("ColumnExpenseDays1")
				);
				template.replace (
					"Spalte02",
					templateConfig.stringValue ("ColumnExpenseDays2")
				);				
				template.replace (
					"Spalte03",
					templateConfig.stringValue ("ColumnExpenseDays3")
				);
				template.replace (
					"Spalte04",
					templateConfig.stringValue ("ColumnExpenseDays4")
				);
				
			}
						
		}
		
		InvoiceHeader invoiceUtil = new InvoiceHeader (document);
		CollectionDocument allLines = invoiceUtil.getLines ();
		
		int precision = 2;
		int size = allLines.getDocumentCount ();
		projectile.getSystemDocument ();
		
		// Inserted in place of each newline in line descriptions before they go into the template.
		String newLine = "\\par";
		String projectService = " ";
		String serviceStart = "";
		String serviceEnd = "";
		String serviceTimeSpan = "";
		
		Document invoiceProject = null;
		Document projectCurrency = null;
		boolean setProjectCurrency = false;
		// Never reassigned here, so every amount multiplied by it prints unchanged.
		double projectCurrencyRate = 1.0;
		
		if (!document.getValue ("Project").isNull ()) {
				
			try {
				// If the project or currency lookup fails, the exception goes to the application
				// and invoiceProject or projectCurrency stays null, which keeps the default
				// currency in use.
				invoiceProject = application.getDocument (document.documentLinkValue ("Project"));
				
				if (
					invoiceProject != null &&
					invoiceProject.hasValue ("Currency") &&
					!invoiceProject.getValue ("Currency").isNull ()
				) {
					projectCurrency = application.getDocument (invoiceProject.documentLinkValue ("Currency"));
				}

			} catch (AccessException ex) {
				application.handleException (ex);
			} catch (DatastoreException ex) {
				application.handleException (ex);
			}
			
		}
		
		if (projectCurrency != null) {
			if (!projectCurrency.stringValue ("Currency").equals  (
				projectile.getDefaultCurrency ().stringValue ("Currency")
			))
				setProjectCurrency = true;
		}
				
		// Anrede
		String employeeTitle = "";
		
		DocumentLink employeeInvoiceLink = null;
		
		if (!document.getValue ("RendererOfService").isNull ())
			employeeInvoiceLink = document.documentLinkValue ("RendererOfService");
	
		if (employeeInvoiceLink != null) {
			
			try {
			
				Document employeeInvoice = application.getDocument (employeeInvoiceLink);
				// The salutation is the gender caption, then "n " for Male or a single space
				// otherwise, then the optional first name plus a space, then the surname. If the
				// employee lookup fails partway, the partly built title is kept.
				employeeTitle += application.getCaption ("Value.Gender", employeeInvoice.stringValue ("Gender"));
				
				if (employeeInvoice.stringValue ("Gender").equals ("Male"))
					employeeTitle += "n ";
				else
					employeeTitle += " ";
				
				if (!employeeInvoice.getValue ("FirstName").isNull ())
					employeeTitle += employeeInvoice.stringValue ("FirstName")+" ";
				
				employeeTitle += employeeInvoice.stringValue ("Name");
				
			} catch (DataNotFoundException ex) {
				application.handleException (ex);
			} catch (AccessException ex) {
				application.handleException (ex);
			} 							
			
		}
		
		// check if start and end date was set
		if (
			document.hasValue ("DateBegin") &&
			!document.getValue ("DateBegin").isNull () &&
			document.hasValue ("DateEnd") &&
			!document.getValue ("DateEnd").isNull ()
		) {
			
			// Invoice dates take precedence; otherwise the project's planned begin and end dates
			// are used, and without a project the span stays empty. The span feeds the intro
			// phrase and the descriptions of project-sourced lines.
			serviceStart	= document.dateValue ("DateBegin").getDateString ();
			serviceEnd      = document.dateValue ("DateEnd").getDateString ();
			serviceTimeSpan = serviceStart + " - " + serviceEnd;
			
		} else if (invoiceProject != null) {
			
			serviceStart	= invoiceProject.dateValue ("ProjectBeginDatePlanning").getDateString ();
			serviceEnd		= invoiceProject.dateValue ("ProjectEndDatePlanning").getDateString ();
			serviceTimeSpan = serviceStart + " - " + serviceEnd;
			
		}
		
		
		// Net and gross come straight from the invoice document; they are not summed from the
		// lines here.
		double sum   = document.doubleValue ("InvoiceAmount");
		double total = document.doubleValue ("InvoiceTotal");

		int printPrecision = 2;
		String printConstant = "";
		String symbol1 = "";
		
		if (setProjectCurrency == false) {
			printPrecision = projectile.getDefaultCurrency ().intValue ("CurrencyPrecision");
			printConstant  = projectile.getDefaultCurrency ().stringValue ("PrintConstant");
			symbol1 = printConstant;
		} else {
			printPrecision = projectCurrency.intValue ("CurrencyPrecision");
			printConstant  = projectCurrency.stringValue ("PrintConstant");
			symbol1 = printConstant;
		}
				
		symbol1 = printConstant;

		// With PrintEuroSymbol enabled, a print constant of exactly "EUR" is swapped for an escape
		// sequence; any other constant prints as it is.
		if (
			config != null &&
			config.hasValue ("PrintEuroSymbol") &&
			config.booleanValue ("PrintEuroSymbol")
		) {
			
			if (printConstant.equals ("EUR"))
				symbol1 = "\\'80";
			
		}
					
		template.replace ("Waehrung",      symbol1);
		template.replace ("Nettobetrag",   StringUtils.printPrecision (sum*projectCurrencyRate, printPrecision));
		
		DocumentLink taxLink = document.documentLinkValue ("ValueAddedTax");
		Document taxDocument = null;
				
		try {
			taxDocument = application.getDocument (taxLink);
		} catch (AccessException ex) {
			application.handleException (ex);
		} catch (DataNotFoundException ex) {
			application.handleException (ex);
		}
		
		double tax = 0.0;
		if (taxDocument != null) {
			tax = taxDocument.doubleValue ("TaxAmount");
		}

		// MwSt receives the rate from the linked tax document, or 0.0 when that document could not
		// be loaded.
		template.replace ("MwSt", (new Value (tax)).stringValue ());
		
		// The printed surcharge is the difference of the rounded amounts, so it matches the
		// printed net and gross. For example, total 119.004 and sum 100.001 at precision 2 give
		// 119.00 - 100.00 = 19.00.
		tax = Value.round (total, printPrecision) - Value.round (sum, printPrecision);
		template.replace ("Mehrwertsteueraufschlag", StringUtils.printPrecision (tax*projectCurrencyRate, printPrecision));
		
		template.replace ("ZwischenSumme",   StringUtils.printPrecision (sum*projectCurrencyRate, printPrecision));
		template.replace ("Gesamtbetrag",    StringUtils.printPrecision (total*projectCurrencyRate, printPrecision));
		
		// Datum der Rechnung
		DateTime date = new DateTime ();
		if (!document.getValue ("InvoiceDate").isNull ())
			date = document.dateValue ("InvoiceDate");
		
		String projektNummer       = "";
		String projektBezeichnung  = "";
		String projectBestellnummer= "";
		String rechnungsNummer     = "";
		String rechnungsDescription= "";
		
		rechnungsNummer = document.stringValue ("Invoice");

		if (!document.getValue ("Description").isNull ())
			rechnungsDescription = document.stringValue ("Description");
		
		// Errors in this lookup are swallowed, leaving number, description and order number empty.
		// The order number is read from invoiceProject, loaded earlier, not from project.
		if (!document.getValue ("Project").isNull ()) {
							
			try {
				
				Document project = application.getDocument (document.documentLinkValue ("Project"));
				
				if (project != null) {
					projektNummer      = project.stringValue ("Number"); 
					projektBezeichnung = project.stringValue ("Description");
					
					if (invoiceProject.hasValue ("OrderNumber") && !invoiceProject.getValue ("OrderNumber").isNull ())
						projectBestellnummer = invoiceProject.stringValue ("OrderNumber");
					
				}
				
			} catch (AccessException ex) {
			} catch (DataNotFoundException ex) {
			}
			
		}
				
		// The intro phrase is passed to LocalizedString with the project description, the
		// salutation and the service span as arguments, in that order; the closing phrase is
		// inserted without arguments.
		String inPhraseString = new LocalizedString (null, inPhrase, projektBezeichnung, employeeTitle, serviceTimeSpan).toString ();
		template.replace ("EinleitungsSatz",       inPhraseString);
		template.replace ("AbschlussSatz",         outPhrase);
		
		template.replace ("ProjektNummer",         projektNummer);
		template.replace ("ProjektBezeichnung",    projektBezeichnung);
		template.replace ("ProjektBestellnummer",  projectBestellnummer);
		template.replace ("RechnungsNummer",       rechnungsNummer);
		template.replace ("RechungsDescription",   rechnungsDescription);
		
		// replace positions zwischensumme, mehrwertsteuer, summe
		template.replace ("ZwischenPosition", StringUtils.writeDigits (size+1, precision));
		// The subtotal takes number size+1. Normal and expense invoices then number tax and total
		// as size+2 and size+3, while fixed and partial invoices give tax the same number as the
		// subtotal. For example, 4 lines yield 5, 6, 7 versus 5, 5, 6, each written with precision
		// 2.
		if (!isFixedInvoice && !isPartialInvoice) {
			template.replace ("MwStPosition",     StringUtils.writeDigits (size+2, precision));
			template.replace ("GesamtPosition",   StringUtils.writeDigits (size+3, precision));
		} else {
			template.replace ("MwStPosition",     StringUtils.writeDigits (size+1, precision));
			template.replace ("GesamtPosition",   StringUtils.writeDigits (size+2, precision));
		}
		
		// write positions
		for (int lineIndex = 0; lineIndex < allLines.getDocumentCount (); lineIndex ++) {
			
			// Each replacePosition call fills one named field of the Positionen block for the
			// current line, beginning with its running number lineIndex+1.
			template.replacePosition ("Positionen", "Position", StringUtils.writeDigits (lineIndex+1, precision));
						
			Document line = allLines.getDocument (lineIndex);
			
			Document sourceDoc = null;
			DocumentLink employeeLink = null;
			Document employee = null;
			double workingTimeDay = 0.0;
			
			try {
				
				// Only a Job source yields a working-day length. A missing document is ignored,
				// other errors go to the application, and in either case workingTimeDay stays 0.0.
				sourceDoc = application.getDocument (line.getValue ("Source").documentLinkValue ());
				
				if (
					sourceDoc != null &&
					sourceDoc.getType ().equals ("Job")
				){
					
					employeeLink = sourceDoc.documentLinkValue ("Employee");
					employee = application.getDocument (employeeLink);
					
					Employee empUtil = new Employee (employee);
					
					workingTimeDay = empUtil.getCalendar ().getWorkingHoursDay ();
					
					// A calendar without positive daily hours falls back to 8.0, so the per-day
					// division below gets a positive divisor.
					if (workingTimeDay <= 0.0)
						workingTimeDay = 8.0;
					
				}
				
			} catch (DataNotFoundException ex) {
			} catch (DatastoreException ex) {
				application.handleException (ex);
			} catch (AccessException ex) {
				application.handleException (ex);
			}
			
			
			double singleHours = line.doubleValue ("Hours");
			if (line.doubleValue ("Hours") == 0.0)
				singleHours = 0.0;
			
			// calculate single hours
			if (
				sourceDoc != null &&
				sourceDoc.getType ().equals ("Job")
			) {
				// In per-day mode, job hours become days; for example, 16 hours over an 8-hour day
				// print as 2.00.
				if (isExpenseInvoiceDays)
					singleHours /= workingTimeDay;
			}

			template.replacePosition ("Positionen", "Dauer/Einheit", StringUtils.printPrecision (singleHours, printPrecision));
		
			// The unit price is the external amount per hour. A zero Hours value would make the
			// division give infinity or NaN, so the price is forced to 0.0. In per-day mode job
			// prices scale up: 800 over 16 hours is 50 per hour and 400 per 8-hour day.
			double singlePrice = line.doubleValue ("AmountExternal") / line.doubleValue ("Hours");
			if (line.doubleValue ("Hours") == 0.0)
				singlePrice = 0.0;
			
			if (
				sourceDoc != null &&
				sourceDoc.getType ().equals ("Job") 
			) {

				if (isExpenseInvoiceDays)
					singlePrice *= workingTimeDay;
				
			}
			
			template.replacePosition ("Positionen", "Preis/Einheit", 	StringUtils.printPrecision (singlePrice*projectCurrencyRate, printPrecision));
			
			String bezeichnung = "";
			if (line.hasValue ("Description") && !line.getValue ("Description").isNull ())
				bezeichnung = line.stringValue ("Description");
			
			// Lines whose source is a Project get the service time span appended after a space.
			if (
				sourceDoc != null &&
				sourceDoc.getType ().equals ("Project")
			) {

				bezeichnung = bezeichnung + " " + serviceTimeSpan;
				
			}
				
			bezeichnung = StringUtils.change ("\n", newLine, bezeichnung);
									
			// Replace Euro Symbol
			String euroCode = null;				
			// When a character with code 128 is found, change is called to substitute it with the
			// same escape used for the currency symbol.
			int index = bezeichnung.indexOf ((char)128);
			
			if (index >= 0) {
				euroCode = bezeichnung.substring (index, index+1);
				bezeichnung = StringUtils.change (euroCode, "\\'80", bezeichnung);
			}

			template.replacePosition ("Positionen", "Bezeichnung", bezeichnung);
			// The line total is the stored AmountExternal, not the printed quantity times the
			// printed unit price, so rounding of those two values does not alter it.
			template.replacePosition ("Positionen", "Gesamt-Betrag", 	StringUtils.printPrecision (line.doubleValue ("AmountExternal")*projectCurrencyRate, printPrecision));
			
		}
		
	}

}
