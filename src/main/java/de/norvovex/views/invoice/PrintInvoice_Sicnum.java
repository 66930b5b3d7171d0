/*
 * Builds the printed text of an invoice by filling named placeholders and a "Positionen" table in
 * a TemplateReplacer from an invoice document. writeData first sets the static invoice-type flags
 * from BillingPeriod, which then choose the template phrases and decide which table rows appear.
 * It then gathers project, currency, bank and tax data for the header fields. Next it groups the
 * invoice lines into per-employee job totals, one travel sum and other lines. It emits those rows
 * followed by net, tax and gross totals, and extra payment rows for closing and final invoices.
 */
package de.norvovex.views.invoice;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Employee;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Payment;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

public class PrintInvoice_Sicnum
{
	
	/**
	 * The six type flags are static, so they are shared by every call; writeData sets at most one
	 * of them to true for the current invoice.
	 */
	protected static boolean isPartialInvoice = false;

	protected static boolean isFixedInvoice = false;

	protected static boolean isExpenseInvoice = false;

	protected static boolean isClosingInvoice = false;

	protected static boolean isFinalInvoice = false;

	protected static boolean isDownPaymentInvoice = false;

	/**
	 * Reset at the start of each call like the type flags; nothing in writeData sets it to true.
	 */
	protected static boolean isFakedAmount = false;

	/**
	 * Tolerance for comparing an employee's summed line amount with days times day price. It is
	 * static, so a RoundingTolerance read from config stays in effect for later calls, even calls
	 * where config has no such value.
	 */
	protected static double checkDiff = 0.02;

	/**
	 * Fills the template in one pass; positions are written in call order, so moving a block
	 * changes the order of rows in the table.
	 */
	public static void writeData( TemplateReplacer template, Document document )
	{
		// ############ Document Head #########################
		isPartialInvoice = false;
		// Every flag is reset first because the fields are static; without the reset, a type from
		// an earlier invoice would carry over to this one.
		isFixedInvoice = false;
		isExpenseInvoice = false;
		isClosingInvoice = false;
		isFinalInvoice = false;
		isDownPaymentInvoice = false;
		isFakedAmount = false;
		// A null BillingPeriod or any unlisted value leaves all flags false, and the invoice then
		// takes the fallback phrase branch.
		if ( !document.getValue( "BillingPeriod" ).isNull() )
		{
			String billing = document.stringValue( "BillingPeriod" );
			if ( billing.equals( "Partial" ) )
				isPartialInvoice = true;
			else if ( billing.equals( "Fixed" ) )
				isFixedInvoice = true;
			else if ( billing.equals( "Expense" ) )
				isExpenseInvoice = true;
			else if ( billing.equals( "Closing" ) )
				isClosingInvoice = true;
			else if ( billing.equals( "Final" ) )
				isFinalInvoice = true;
			else if ( billing.equals( "DownPayment" ) )
				isDownPaymentInvoice = true;
		}
		Application application = document.getApplication();
		Projectile projectile = (Projectile) application.getData( "Projectile" );
		ComputationCache recalculateCache = projectile.getRecalculateCache();
		Document config = projectile.getCustomization( "Projectile" );
		Document templateConfig = projectile.getCustomization( "TemplatePhrases" );
		String inPhrase = "";
		String outPhrase1 = "";
		String outPhrase2 = "";
		String jobPhrase = "";
		String partialPhrase = "";
		// Without a TemplatePhrases customization all phrases stay empty strings, and the header
		// and job rows print without that text.
		if ( templateConfig != null )
		{
			// Each key is read only when present and non-null, so a missing key keeps the empty
			// default and does not fail.
			if ( isFixedInvoice )
			{
				if ( templateConfig.hasValue( "InPhraseFixed" ) && !templateConfig.getValue( "InPhraseFixed" ).isNull() )
					inPhrase = templateConfig.stringValue( "InPhraseFixed" );
				if ( templateConfig.hasValue( "OutPhraseFixed1" ) && !templateConfig.getValue( "OutPhraseFixed1" ).isNull() )
					outPhrase1 = templateConfig.stringValue( "OutPhraseFixed1" );
				if ( templateConfig.hasValue( "OutPhraseFixed2" ) && !templateConfig.getValue( "OutPhraseFixed2" ).isNull() )
					outPhrase2 = templateConfig.stringValue( "OutPhraseFixed2" );
			}
			else if ( isPartialInvoice )
			{
				if ( templateConfig.hasValue( "InPhrasePartial" ) && !templateConfig.getValue( "InPhrasePartial" ).isNull() )
					inPhrase = templateConfig.stringValue( "InPhrasePartial" );
				if ( templateConfig.hasValue( "OutPhrasePartial1" ) && !templateConfig.getValue( "OutPhrasePartial1" ).isNull() )
					outPhrase1 = templateConfig.stringValue( "OutPhrasePartial1" );
				if ( templateConfig.hasValue( "OutPhrasePartial2" ) && !templateConfig.getValue( "OutPhrasePartial2" ).isNull() )
					outPhrase2 = templateConfig.stringValue( "OutPhrasePartial2" );
			}
			else if ( isExpenseInvoice )
			{
				if ( templateConfig.hasValue( "InPhraseExpense" ) && !templateConfig.getValue( "InPhraseExpense" ).isNull() )
					inPhrase = templateConfig.stringValue( "InPhraseExpense" );
				if ( templateConfig.hasValue( "OutPhraseExpense1" ) && !templateConfig.getValue( "OutPhraseExpense1" ).isNull() )
					outPhrase1 = templateConfig.stringValue( "OutPhraseExpense1" );
				if ( templateConfig.hasValue( "OutPhraseExpense2" ) && !templateConfig.getValue( "OutPhraseExpense2" ).isNull() )
					outPhrase2 = templateConfig.stringValue( "OutPhraseExpense2" );
				if ( templateConfig.hasValue( "JobPhraseExpense" ) && !templateConfig.getValue( "JobPhraseExpense" ).isNull() )
					jobPhrase = templateConfig.stringValue( "JobPhraseExpense" );
			}
			else if ( isClosingInvoice )
			{
				if ( templateConfig.hasValue( "InPhraseClosing" ) && !templateConfig.getValue( "InPhraseClosing" ).isNull() )
					inPhrase = templateConfig.stringValue( "InPhraseClosing" );
				if ( templateConfig.hasValue( "OutPhraseClosing1" ) && !templateConfig.getValue( "OutPhraseClosing1" ).isNull() )
					outPhrase1 = templateConfig.stringValue( "OutPhraseClosing1" );
				if ( templateConfig.hasValue( "OutPhraseClosing2" ) && !templateConfig.getValue( "OutPhraseClosing2" ).isNull() )
					outPhrase2 = templateConfig.stringValue( "OutPhraseClosing2" );
				if ( templateConfig.hasValue( "JobPhraseClosing" ) && !templateConfig.getValue( "JobPhraseClosing" ).isNull() )
					jobPhrase = templateConfig.stringValue( "JobPhraseClosing" );
				if ( templateConfig.hasValue( "PartialPhraseClosing" ) && !templateConfig.getValue( "PartialPhraseClosing" ).isNull() )
					partialPhrase = templateConfig.stringValue( "PartialPhraseClosing" );
			}
			else if ( isDownPaymentInvoice )
			{
				// The allocation is appended to the key name: allocation "X" looks up
				// "InPhraseDownPaymentX", and no allocation looks up "InPhraseDownPayment". The
				// out and job phrases ignore the allocation.
				String allocation = "";
				if ( document.hasValue( "InvoiceAllocation" ) && !document.getValue( "InvoiceAllocation" ).isNull() )
					allocation = document.stringValue( "InvoiceAllocation" );
				if ( templateConfig.hasValue( "InPhraseDownPayment" + allocation ) && !templateConfig.getValue( "InPhraseDownPayment" + allocation ).isNull() )
					inPhrase = templateConfig.stringValue( "InPhraseDownPayment" + allocation );
				if ( templateConfig.hasValue( "OutPhraseDownPayment1" ) && !templateConfig.getValue( "OutPhraseDownPayment1" ).isNull() )
					outPhrase1 = templateConfig.stringValue( "OutPhraseDownPayment1" );
				if ( templateConfig.hasValue( "OutPhraseDownPayment2" ) && !templateConfig.getValue( "OutPhraseDownPayment2" ).isNull() )
					outPhrase2 = templateConfig.stringValue( "OutPhraseDownPayment2" );
				if ( templateConfig.hasValue( "JobPhraseDownPayment" ) && !templateConfig.getValue( "JobPhraseDownPayment" ).isNull() )
					jobPhrase = templateConfig.stringValue( "JobPhraseDownPayment" );
			}
			else
			{
				// Reached for Final invoices and for a null or unknown BillingPeriod; these use
				// the Expense phrase keys.
				if ( templateConfig.hasValue( "InPhraseExpense" ) && !templateConfig.getValue( "InPhraseExpense" ).isNull() )
					inPhrase = templateConfig.stringValue( "InPhraseExpense" );
				if ( templateConfig.hasValue( "OutPhraseExpense1" ) && !templateConfig.getValue( "OutPhraseExpense1" ).isNull() )
					outPhrase1 = templateConfig.stringValue( "OutPhraseExpense1" );
				if ( templateConfig.hasValue( "OutPhraseExpense2" ) && !templateConfig.getValue( "OutPhraseExpense2" ).isNull() )
					outPhrase2 = templateConfig.stringValue( "OutPhraseExpense2" );
				if ( templateConfig.hasValue( "JobPhraseExpense" ) && !templateConfig.getValue( "JobPhraseExpense" ).isNull() )
					jobPhrase = templateConfig.stringValue( "JobPhraseExpense" );
			}
		}
		InvoiceHeader invoiceUtil = new InvoiceHeader( document );
		CollectionDocument allLines = invoiceUtil.getLines();
		// Fixed two-decimal rounding for per-line amounts; the printed digits come from
		// printPrecision instead.
		int precision = 2;
		projectile.getSystemDocument();
		String newLine = "\\par";
		String projectService = " ";
		String serviceStart = "";
		String serviceEnd = "";
		String serviceTimeSpan = "";
		String travelDateString = "";
		if ( !document.getValue( "DateBegin" ).isNull() )
		{
			DateTime travelDate = document.dateValue( "DateBegin" );
			// Feld 2: Monat (nullbasiert)
			int travelMonth = travelDate.get( Calendar.MONTH );
			// Calendar.MONTH is zero-based, so month index 2 in year Y becomes "3/Y".
			travelMonth++;
			// Feld 1: Jahr
			int travelYear = travelDate.get( Calendar.YEAR );
			travelDateString = "" + travelMonth + "/" + travelYear;
		}
		Document invoiceProject = null;
		Document projectCurrency = null;
		boolean setProjectCurrency = false;
		// Stays 1 in this method, so every "* projectCurrencyRate" below leaves the amount
		// unchanged.
		double projectCurrencyRate = 1;
		if ( !document.getValue( "Project" ).isNull() )
		{
			try
			{
				// Access or datastore failures go to the application handler, and invoiceProject
				// stays null, so the project-based steps below are skipped.
				invoiceProject = application.getDocument( document.documentLinkValue( "Project" ) );
				if ( invoiceProject != null && invoiceProject.hasValue( "Currency" ) && !invoiceProject.getValue( "Currency" ).isNull() )
				{
					projectCurrency = application.getDocument( invoiceProject.documentLinkValue( "Currency" ) );
				}
			}
			catch ( AccessException ex )
			{
				application.handleException( ex );
			}
			catch ( DatastoreException ex )
			{
				application.handleException( ex );
			}
		}
		// The project currency is used only when its Currency code differs from the default
		// currency's code; a matching code keeps the default settings.
		if ( projectCurrency != null && !projectCurrency.stringValue( "Currency" ).equals( projectile.getDefaultCurrency().stringValue( "Currency" ) ) )
			setProjectCurrency = true;
		// Bankverbindung holen
		Project projectUtil = invoiceProject != null ? new Project( invoiceProject ) : null;
		String bankName = "";
		String bankNumber = "";
		String accountNumber = "";
		String company = "";
		String uStNumber = "";
		Document bankConfig = projectile.getConfig();
		// Bank data is filled only when there is a config, a project and a ProjectAllocation.
		// Allocation "ME" or "MI" selects the M_ fields and the first hard-coded company and VAT
		// id; any other value selects the U_ fields and the second pair.
		if ( bankConfig != null && invoiceProject != null && !invoiceProject.getValue( "ProjectAllocation" ).isNull() )
		{
			if ( invoiceProject.stringValue( "ProjectAllocation" ).equals( "ME" ) || invoiceProject.stringValue( "ProjectAllocation" ).equals( "MI" ) )
			{
				if ( !bankConfig.getValue( "M_BankName" ).isNull() )
					bankName = bankConfig.stringValue( "M_BankName" );
				if ( !bankConfig.getValue( "M_BankNumber" ).isNull() )
					bankNumber = bankConfig.stringValue( "M_BankNumber" );
				if ( !bankConfig.getValue( "M_AccountNumber" ).isNull() )
					accountNumber = bankConfig.stringValue( "M_AccountNumber" );
				company = "Example Company B";
				uStNumber = "USt-IdNr.: DE000000002";
			}
			else
			{
				if ( !bankConfig.getValue( "U_BankName" ).isNull() )
					bankName = bankConfig.stringValue( "U_BankName" );
				if ( !bankConfig.getValue( "U_BankNumber" ).isNull() )
					bankNumber = bankConfig.stringValue( "U_BankNumber" );
				if ( !bankConfig.getValue( "U_AccountNumber" ).isNull() )
					accountNumber = bankConfig.stringValue( "U_AccountNumber" );
				company = "Example Company A";
				uStNumber = "USt-IdNr.: DE000000001";
			}
		}
		// When no bank data was found, the labels still print with empty values between them.
		String bankInformation = bankName + ", BLZ " + bankNumber + ", Konto " + accountNumber;
		template.replace( "Firma", company );
		template.replace( "Bankverbindung", bankInformation );
		template.replace( "UStNummer", uStNumber );
		// Both invoice dates are needed; otherwise the span comes from the project's planning
		// dates when there is a project.
		if ( document.hasValue( "DateBegin" ) && !document.getValue( "DateBegin" ).isNull() && document.hasValue( "DateEnd" ) && !document.getValue( "DateEnd" ).isNull() )
		{
			serviceStart = document.dateValue( "DateBegin" ).getDateString();
			serviceEnd = document.dateValue( "DateEnd" ).getDateString();
			serviceTimeSpan = serviceStart + " bis zum " + serviceEnd;
		}
		else if ( invoiceProject != null )
		{
			// Only this branch reads the planning dates, and it reads both without a null check.
			serviceStart = invoiceProject.dateValue( "ProjectBeginDatePlanning" ).getDateString();
			serviceEnd = invoiceProject.dateValue( "ProjectEndDatePlanning" ).getDateString();
			serviceTimeSpan = serviceStart + " bis zum " + serviceEnd;
		}
		// ################# AmountNet ##################
		double sum = document.doubleValue( "InvoiceAmount" );
		// ################# AmountGross ################
		double total = document.doubleValue( "InvoiceTotal" );
		// Both branches read precision and print constant from the chosen currency, and symbol
		// starts as the print constant.
		int printPrecision = 2;
		String printConstant = "";
		String symbol = "";
		if ( !setProjectCurrency )
		{
			printPrecision = projectile.getDefaultCurrency().intValue( "CurrencyPrecision" );
			printConstant = projectile.getDefaultCurrency().stringValue( "PrintConstant" );
			symbol = printConstant;
		}
		else
		{
			printPrecision = projectCurrency.intValue( "CurrencyPrecision" );
			printConstant = projectCurrency.stringValue( "PrintConstant" );
			symbol = printConstant;
		}
		symbol = printConstant;
		// For EUR, with PrintEuroSymbol set in config, the symbol becomes an RTF escape sequence
		// instead of the text constant.
		if ( config != null && config.hasValue( "PrintEuroSymbol" ) && config.booleanValue( "PrintEuroSymbol" ) && printConstant.equals( "EUR" ) )
			symbol = "\\\'80";
		if ( config != null && config.hasValue( "RoundingTolerance" ) && !config.getValue( "RoundingTolerance" ).isNull() )
			checkDiff = config.doubleValue( "RoundingTolerance" );
		template.replace( "Waehrung", symbol );
		// ########################## Tax ###############
		DocumentLink taxLink = document.documentLinkValue( "ValueAddedTax" );
		Document taxDocument = null;
		try
		{
			// If the tax document cannot be loaded, tax stays 0 and taxString stays empty, so the
			// tax row shows "zuzüglich % Umsatzsteuer".
			taxDocument = application.getDocument( taxLink );
		}
		catch ( AccessException ex )
		{
			application.handleException( ex );
		}
		catch ( DataNotFoundException ex )
		{
			application.handleException( ex );
		}
		double tax = 0;
		String taxString = "";
		if ( taxDocument != null )
		{
			tax = taxDocument.doubleValue( "TaxAmount" );
			// Only the rate text is kept for the tax row label; the numeric tax amount is
			// recomputed later from the totals.
			taxString = new Value( tax ).stringValue();
		}
		String projektNummer = "";
		String projektBezeichnung = "";
		String vertragsZeitraum = "";
		String rechnungsNummer = "";
		String rechnungsDescription = "";
		rechnungsNummer = document.stringValue( "Invoice" );
		if ( !document.getValue( "Description" ).isNull() )
			rechnungsDescription = document.stringValue( "Description" );
		// The project is loaded a second time here, and failures are ignored silently, leaving
		// number, description and contract period empty.
		if ( !document.getValue( "Project" ).isNull() )
		{
			try
			{
				Document project = application.getDocument( document.documentLinkValue( "Project" ) );
				if ( project != null )
				{
					projektNummer = project.stringValue( "Number" );
					projektBezeichnung = project.stringValue( "Description" );
					// Only the company date gives "vom <company date>", only the customer date
					// gives "vom <customer date>", and both give "vom <company>/<customer>"; with
					// neither date the period stays empty.
					if ( !project.getValue( "ContractDateCompany" ).isNull() && project.getValue( "ContractDateCustomer" ).isNull() )
						vertragsZeitraum = "vom " + project.dateValue( "ContractDateCompany" ).getDateString();
					if ( !project.getValue( "ContractDateCustomer" ).isNull() && project.getValue( "ContractDateCompany" ).isNull() )
						vertragsZeitraum = "vom " + project.dateValue( "ContractDateCustomer" ).getDateString();
					if ( !project.getValue( "ContractDateCompany" ).isNull() && !project.getValue( "ContractDateCustomer" ).isNull() )
						vertragsZeitraum = "vom " + project.dateValue( "ContractDateCompany" ).getDateString() + "/" + project.dateValue( "ContractDateCustomer" ).getDateString();
				}
			}
			catch ( AccessException ex )
			{}
			catch ( DataNotFoundException ex )
			{}
		}
		// The in phrase is built with the contract period and service span as its two arguments.
		String inPhraseString = new LocalizedString( null, inPhrase, vertragsZeitraum, serviceTimeSpan ).toString();
		// Partial and down payment invoices get their own title; all other types print "Rechnung
		// Nr.".
		if ( isPartialInvoice )
			template.replace( "RechnungsTyp", "Abschlagsrechnung Nr." );
		else if ( isDownPaymentInvoice )
			template.replace( "RechnungsTyp", "Anzahlungsrechnung Nr." );
		else
			template.replace( "RechnungsTyp", "Rechnung Nr." );
		template.replace( "EinleitungsSatz", inPhraseString );
		template.replace( "AbschlussSatz1", outPhrase1 );
		template.replace( "AbschlussSatz2", outPhrase2 );
		template.replace( "ProjektNummer", projektNummer );
		template.replace( "ProjektBezeichnung", projektBezeichnung );
		template.replace( "RechnungsNummer", rechnungsNummer );
		template.replace( "RechnungsDescription", rechnungsDescription );
		double travelSum = 0;
		double[] array;
		// Sorted Map, in der dafür gesorgt wird, dass die Mitarbeiter alphabetisch sortiert ausgegeben werden
		TreeMap employeesSorted = new TreeMap();
		// Hashmap, in der für jeden Mitarbeiter die Abrechnungswerte summiert werden
		Hashtable employeeValues = new Hashtable();
		Vector miscPositions = new Vector();
		// Each line is sorted by the type of its Source document: Job lines go into per-employee
		// totals, Travel lines into one travel sum, and any other or missing source into
		// miscPositions.
		for ( int i = 0; i < allLines.getDocumentCount(); i++ )
		{
			Document line = allLines.getDocument( i );
			Document sourceDoc = null;
			DocumentLink employeeLink = null;
			Document employee = null;
			String employeeFirstName = "";
			String employeeNameKey = "";
			try
			{
				// A line whose Source cannot be loaded raises an exception that is passed to the
				// handler, and that line appears in none of the three groups.
				sourceDoc = application.getDocument( line.getValue( "Source" ).documentLinkValue() );
				if ( sourceDoc != null && sourceDoc.getType().equals( "Job" ) )
				{
					employeeLink = sourceDoc.documentLinkValue( "Employee" );
					employee = application.getDocument( employeeLink );
					if ( !employee.getValue( "FirstName" ).isNull() )
						employeeFirstName = employee.stringValue( "FirstName" );
					// The key puts Name first, so the TreeMap orders employees by surname, then
					// first name, then link key.
					employeeNameKey = employee.stringValue( "Name" ) + " " + employeeFirstName + " " + employeeLink.getKey( 0 );
					// The name key is "Name FirstName" plus the employee key, so employees with
					// identical names each get their own row with the values summed under their
					// own link.
					if ( !employeesSorted.containsKey( employeeNameKey ) )
					{
						employeesSorted.put( employeeNameKey, employeeLink );
					}
					// Values are keyed by the DocumentLink itself, so the name key and the link
					// must lead to the same array in the output loop.
					if ( !employeeValues.containsKey( employeeLink ) )
					{
						// Array anlegen und Dokumentwerte hinzufügen
						array = new double[ 2 ];
						array[ 0 ] = line.doubleValue( "Hours" );
						// Each line amount is rounded to two decimals before it is added, so the
						// employee total is a sum of rounded amounts.
						array[ 1 ] = Value.round( line.doubleValue( "AmountExternal" ), precision );
						employeeValues.put( employeeLink, array );
					}
					else
					{
						// Array auslesen und mit Dokumentwerten aufsummieren
						array = (double[]) employeeValues.get( employeeLink );
						array[ 0 ] += line.doubleValue( "Hours" );
						array[ 1 ] += Value.round( line.doubleValue( "AmountExternal" ), precision );
						// Array mit den neuen summierten Werten in Hashmap abspeichern
						employeeValues.put( employeeLink, array );
					}
				}
				else if ( sourceDoc != null && sourceDoc.getType().equals( "Travel" ) )
				{
					// Travel lines are also rounded per line; they are printed later as a single
					// summed row.
					double travelAmount = Value.round( line.doubleValue( "AmountExternal" ), precision );
					travelSum += travelAmount;
				}
				else
				{
					// Weder Job- noch Reise-Source, wohl manuell erfasst
					miscPositions.addElement( line );
				}
			}
			catch ( DatastoreException ex )
			{
				application.handleException( ex );
			}
			catch ( AccessException ex )
			{
				application.handleException( ex );
			}
		}
		// Iterating the TreeMap keys gives the alphabetical row order that the HashTable alone
		// would not give.
		Iterator iteratorEmpSorted = employeesSorted.keySet().iterator();
		while ( iteratorEmpSorted.hasNext() )
		{
			String employeeNameKey = (String) iteratorEmpSorted.next();
			DocumentLink employeeLink = (DocumentLink) employeesSorted.get( employeeNameKey );
			Document employee = null;
			String employeeName = "";
			array = (double[]) employeeValues.get( employeeLink );
			double employeeHours = array[ 0 ];
			double employeeAmounts = array[ 1 ];
			double employeeDays = 0;
			double employeeDayPrices = 0;
			double workingTimeDay = 0;
			try
			{
				employee = application.getDocument( employeeLink );
				Employee empUtil = new Employee( employee );
				// The working hours per day come from the employee's calendar; a value of zero or
				// less falls back to 8 below.
				workingTimeDay = empUtil.getCalendar().getWorkingHoursDay();
				if ( !employee.getValue( "FirstName" ).isNull() )
				{
					employeeName = employee.stringValue( "FirstName" );
					// The first name is shortened to its initial, so first name "X" and surname
					// "Y" print as "X. Y".
					employeeName = employeeName.substring( 0, 1 ) + ". ";
				}
				employeeName = employeeName + employee.stringValue( "Name" );
				if ( workingTimeDay <= 0 )
					workingTimeDay = 8;
				// For example, 20 hours at 8 hours per day give 2.5 days.
				employeeDays = employeeHours / workingTimeDay;
				Document employeeExternalPrice = null;
				// A project-specific external price is looked up only when the invoice has a
				// project; without one the day price is derived from the amounts.
				employeeExternalPrice = projectUtil != null ? projectUtil.getProjectWiseExternalPrice( employeeLink.getKey( 0 ), recalculateCache ) : null;
				if ( employeeExternalPrice != null )
				{
					// With an HourlyPrice of 100 and 8 hours per day, the day price is 800.
					if ( !employeeExternalPrice.getValue( "HourlyPrice" ).isNull() )
						employeeDayPrices = employeeExternalPrice.doubleValue( "HourlyPrice" ) * workingTimeDay;
					else
					{
						if ( employeeHours > 0 )
							employeeDayPrices = Value.round( employeeAmounts / employeeHours * workingTimeDay, 0 );
						else
							employeeDayPrices = 0;
					}
				}
				else
				{
					// Derived price, rounded to whole units: 1500 for 12 hours at 8 hours per day
					// gives 1500 / 12 * 8 = 1000. With zero hours the price is 0, which also
					// avoids division by zero.
					if ( employeeHours > 0 )
						employeeDayPrices = Value.round( employeeAmounts / employeeHours * workingTimeDay, 0 );
					else
						employeeDayPrices = 0;
				}
				// The days times the day price should reproduce the billed amount. For example,
				// 2.5 days at 800 give 2000.00; if the lines sum to 1999.50, the difference 0.50
				// exceeds the 0.02 default, and the day price becomes 1999.50 / 2.5 = 799.80.
				double checkAmount = Value.round( employeeDays * employeeDayPrices, 2 );
				double diff = Math.abs( employeeAmounts - checkAmount );

				if ( diff > checkDiff && employeeHours > 0 )
				{
					employeeDayPrices = Value.round( employeeAmounts / ( employeeHours / workingTimeDay ), 2 );
				}
				String employeeDaysString = StringUtils.printPrecision( employeeDays * projectCurrencyRate, printPrecision );
				String employeeDayPricesString = StringUtils.printPrecision( employeeDayPrices * projectCurrencyRate, printPrecision );
				// EUR prices get a fixed RTF escape prefix; other currencies get the symbol and a
				// space.
				employeeDayPricesString = ( printConstant.equals( "EUR" ) ? "\\\'e  \\\'80 " : symbol + " " ) + employeeDayPricesString;
				// The job phrase takes days, the short employee name and the day price text as its
				// three arguments.
				String jobPhraseString = new LocalizedString( null, jobPhrase, employeeDaysString, employeeName, employeeDayPricesString ).toString();
				// Mitarbeiterpositionen nur bei aufwandsbezogenen Rechnungsarten ausgeben
				if ( isExpenseInvoice || isClosingInvoice || isFinalInvoice || isDownPaymentInvoice )
				{
					// Partial and Fixed invoices still total the employee values but print no
					// employee rows; their amounts appear only in the net sum.
					template.replacePosition( "Positionen", "Bezeichnung", jobPhraseString );
					template.replacePosition( "Positionen", "Betrag", StringUtils.printPrecision( employeeAmounts * projectCurrencyRate, printPrecision ) );
				}
			}
			catch ( DataNotFoundException ex )
			{}
			catch ( AccessException ex )
			{
				application.handleException( ex );
			}
		}
		// Reisekosten als Summe anhängen
		if ( travelSum > 0 )
		{
			// The travel row is labelled with the month/year of DateBegin, or with nothing after
			// "Reisekosten" when DateBegin is null.
			template.replacePosition( "Positionen", "Bezeichnung", "Reisekosten " + travelDateString );
			template.replacePosition( "Positionen", "Betrag", StringUtils.printPrecision( travelSum * projectCurrencyRate, printPrecision ) );
		}
		// Jetzt sonstige Positionen auflisten
		for ( int i = 0; i < miscPositions.size(); i++ )
		{
			// Miscellaneous lines print in their original line order, each with its own rounded
			// amount.
			Document line = (Document) miscPositions.elementAt( i );
			String miscName = line.stringValue( "Description" );
			double miscAmount = Value.round( line.doubleValue( "AmountExternal" ), precision );
			template.replacePosition( "Positionen", "Bezeichnung", miscName );
			template.replacePosition( "Positionen", "Betrag", StringUtils.printPrecision( miscAmount * projectCurrencyRate, printPrecision ) );
		}
		template.replacePosition( "Positionen", "Bezeichnung", "\\ul Summe netto" );
		template.replacePosition( "Positionen", "Betrag", "\\ul " + StringUtils.printPrecision( sum * projectCurrencyRate, printPrecision ) );
		// The tax is the difference of the rounded totals, so the three rows add up exactly: gross
		// 119.004 and net 100.004 round to 119.00 and 100.00, which gives 19.00.
		tax = Value.round( total, printPrecision ) - Value.round( sum, printPrecision );
		template.replacePosition( "Positionen", "Bezeichnung", "zuzüglich " + taxString + "% Umsatzsteuer" );
		template.replacePosition( "Positionen", "Betrag", StringUtils.printPrecision( tax * projectCurrencyRate, printPrecision ) );
		template.replacePosition( "Positionen", "Bezeichnung", "\\b Rechnungsbetrag brutto" );
		template.replacePosition( "Positionen", "Betrag", "\\b " + StringUtils.printPrecision( total * projectCurrencyRate, printPrecision ) );
		// Closing invoices list earlier billed invoices of the same project from this query and
		// subtract them from the gross total.
		if ( isClosingInvoice )
		{
			Sorting sorting = new Sorting( application );
			sorting.sort( "InvoiceDate", true );
			Query query = new Query();
			query.setAccessControl( false );
			query.setSorting( sorting );
			query.setDocumentType( "InvoiceHeader" );
			// Operator 0: gleich
			query.addQueryExpression( new QueryExpression( "Project", (byte) 0, document.getValue( "Project" ) ) );
			query.addQueryExpression( new QueryExpression( "InvoiceStatus", (byte) 0, new Value( "Billed" ) ) );
			// Operator 3: Vergleich auf das Rechnungsdatum
			query.addQueryExpression( new QueryExpression( "InvoiceDate", (byte) 3, document.getValue( "InvoiceDate" ) ) );
			// performQuery is outside the try blocks, so its failures are not handled in this
			// method.
			CollectionDocument allPartials = application.performQuery( query );
			double partialsTotal = 0;
			for ( int i = 0; i < allPartials.getDocumentCount(); i++ )
			{
				double partialAmount = 0;
				String partialName = "";
				Document partialDoc = allPartials.getDocument( i );
				// Each earlier invoice's gross amount is rounded before it is printed and added,
				// so the printed rows and partialsTotal agree.
				partialAmount = Value.round( partialDoc.doubleValue( "InvoiceTotal" ), precision );
				if ( !partialDoc.getValue( "Description" ).isNull() )
					partialName = partialDoc.stringValue( "Description" );
				String partialPhraseString = new LocalizedString( null, partialPhrase, partialName ).toString();
				template.replacePosition( "Positionen", "Bezeichnung", partialPhraseString );
				template.replacePosition( "Positionen", "Betrag", StringUtils.printPrecision( partialAmount * projectCurrencyRate, printPrecision ) );
				partialsTotal += partialAmount;
			}
			template.replacePosition( "Positionen", "Bezeichnung", "\\b Zahlbetrag" );
			// For example, a gross total of 5000 with earlier invoices of 1000 and 1500 gives a
			// payable amount of 2500.
			template.replacePosition( "Positionen", "Betrag", StringUtils.printPrecision( ( Value.round( total, precision ) - partialsTotal ) * projectCurrencyRate, printPrecision ) );
		}
		if ( isFinalInvoice )
		{
			// The label is taken from the application's captions, not hard-coded like the other
			// row labels.
			String receivedDownPayments = application.getCaption( "Application", "Received down payments" );
			double downPaymentSum = 0;
			// Receipts of all down payments for this invoice are summed; when the sum is zero or
			// less, no extra rows are printed.
			List downPayments = Payment.getDownPayments( document );
			for ( int i = 0; i < downPayments.size(); i++ )
			{
				Document downPaymentDoc = (Document) downPayments.get( i );
				downPaymentSum += downPaymentDoc.doubleValue( "Receipt" );
			}
			if ( downPaymentSum > 0 )
			{
				template.replacePosition( "Positionen", "Bezeichnung", receivedDownPayments );
				template.replacePosition( "Positionen", "Betrag", StringUtils.printPrecision( downPaymentSum * projectCurrencyRate, printPrecision ) );
				// total is reused here as the remaining amount after down payments.
				total = total - downPaymentSum;
				// A result of 0 or below prints a credit row with the sign removed: a gross of
				// 1190 against 1500 received gives a credit of 310, and an exact 0 prints a credit
				// of 0.
				if ( total > 0 )
				{
					template.replacePosition( "Positionen", "Bezeichnung", "\\b Zahlbetrag" );
					template.replacePosition( "Positionen", "Betrag", StringUtils.printPrecision( total * projectCurrencyRate, printPrecision ) );
				}
				else
				{
					template.replacePosition( "Positionen", "Bezeichnung", "\\b Gutschrift" );
					template.replacePosition( "Positionen", "Betrag", StringUtils.printPrecision( ( 0 - total ) * projectCurrencyRate, printPrecision ) );
				}
			}
		}
	}

}
