/*
 * Fills an invoice template with header fields and a date-ordered time sheet for the invoice's
 * jobs. writeData reads the invoice, its project, customer and currency, and replaces the header
 * placeholders. It then makes two passes: the first walks the invoice lines, stores per job number
 * the hourly price and display texts in the static maps, and collects that job's time trackings
 * for the invoice period. The second sorts all collected trackings by date and emits one
 * "Positionen" row per assessable period, followed by the totals. The three helpers turn linked
 * employee, occupation and project documents into text for the first pass.
 */
package de.norvovex.charts.invoice;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;

import java.util.Hashtable;


public class InvoiceSeitenbau_TimeSheet {
	
	/**
	 * Shared between writeData's two passes and recreated at the start of every call; writeData is
	 * static synchronized, so only one call at a time fills and reads them.
	 */
	protected static CollectionDocument allJobTrackingsCD;
	/**
	 * All five maps below are keyed by the job's "Job" value: hourly price as a Double, employee
	 * text, occupation text, project display name and job display name.
	 */
	protected static Hashtable jobPricesHT;
	protected static Hashtable jobEmployeesHT;
	protected static Hashtable jobOccupationsHT;
	protected static Hashtable jobProjectsHT;
	protected static Hashtable jobNamesHT;
	
	
	public static synchronized void writeData(TemplateReplacer template, Document document) {

		Application application = document.getApplication();
		
		// Variablen ***********************
		InvoiceHeader invUtil=new InvoiceHeader(document); 
		CollectionDocument allLines=invUtil.getLines();
		Projectile projectile=(Projectile)application.getData("Projectile");
		allLines.getDocumentCount();
		int precision = 2; 
		String kundenNummer, projektNummer,projektNummer2,projektBezeichnung;
		// Job number to the hours added to every tracked period of that job; only jobs with fewer
		// tracked than invoiced hours get an entry.
		Hashtable additionHT=new Hashtable();
		jobPricesHT=new Hashtable();
		jobEmployeesHT=new Hashtable();
		jobOccupationsHT=new Hashtable();
		jobProjectsHT=new Hashtable();
		jobNamesHT=new Hashtable();
		allJobTrackingsCD=new CollectionDocumentImpl(application);
		double timePeriodDouble=0.0;
		double trackedHourDouble=0.0;
		double hourDouble=0.0;
		double salary=0.0;
		double addition=0.0;
		int trackedTimes=0;
		double jobHoursSum=0.0;
		double doublePrice=0.0;
		double amountDouble=0.0;
		double assessableTimeSum = 0.0;
		double salarySum = 0.0;
		
		Document invProject=null;
		boolean setProjectCurrency=false;
		Document projectCurrency=null;
		// Every printed money value is multiplied by this; it stays 1.0 unless the project has its
		// own currency with a known rate.
		double projectCurrencyRate=1.0;
		if (!document.getValue("Project").isNull()) {
			try {
				DocumentLink projectLink = document.documentLinkValue("Project");
				projectLink.setAccessControl(false);
				invProject = application.getDocument(projectLink);
				if (invProject!=null
				&&invProject.hasValue("Currency")
				&&!invProject.getValue("Currency").isNull())
					projectCurrency = application.getDocument(invProject.documentLinkValue("Currency"));
			}
			catch (AccessException ex) { application.handleException(ex); }
			catch (DatastoreException ex) { application.handleException(ex); }
		}
		
		// *** Kundennummer ***
		// Value hat Vorrang
		kundenNummer="";
		// The invoice's own Customer overrides the project's; if neither is set, or the customer
		// has no CustomerNumber, KundenNummer is replaced with an empty string.
		Value temp = invProject!=null&&invProject.hasValue("Customer")?invProject.getValue("Customer"):null;
		if (document.hasValue("Customer")&&!document.getValue("Customer").isNull()) temp = document.getValue("Customer");
		try {
			if (temp!=null&&!temp.isNull()) { 
				DocumentLink customerLink = temp.documentLinkValue();
				customerLink.setAccessControl(false);
				Document customer = application.getDocument(customerLink);
				if (customer!=null
				&&customer.hasValue("CustomerNumber")
				&&!customer.getValue("CustomerNumber").isNull())
					kundenNummer = customer.stringValue("CustomerNumber");
			}
		} catch(DataNotFoundException ex) { application.handleException(ex); }
		  catch(AccessException ex) { application.handleException(ex); }
		template.replace("KundenNummer",kundenNummer);
		
		// *** ProjektNummer ***
		projektNummer="";
		projektNummer=invProject!=null?invProject.stringValue("Project"):"";
		template.replace("ProjektNummer",projektNummer);
					
		// *** ProjektNummer2 ***
		// Value hat Vorrang
		projektNummer2="";
		projektNummer2=invProject!=null?invProject.stringValue("Project"):"";
		// A set Number replaces the project's Project value, so ProjektNummer2 can differ from
		// ProjektNummer.
		if (invProject!=null&&invProject.hasValue("Number")&&!invProject.getValue("Number").isNull()) projektNummer2=invProject.stringValue("Number");
		template.replace("ProjektNummer2",projektNummer2);
		
		// *** ProjektBezeichnung ***
		projektBezeichnung="";
		projektBezeichnung = invProject!=null?invProject.stringValue("Description"):"";
		template.replace("ProjektBezeichnung",projektBezeichnung);

		// *** RechnungsStart ***
		DateTime start =null, end=null;
		String rechnungsStart="";
		String rechnungsEnde="";
		// start and end stay null when unset, and the tracking query below then has no date
		// condition on that side.
		if (document.hasValue("DateBegin")&&!document.getValue("DateBegin").isNull()) {
			start = document.dateValue("DateBegin");
			rechnungsStart=start.getDateString();
		}
		if (document.hasValue("DateEnd")&&!document.getValue("DateEnd").isNull()) {
			end = document.dateValue("DateEnd");
			rechnungsEnde=end.getDateString();
		}
		template.replace("RechnungsStart",rechnungsStart);
		template.replace("RechnungsEnde",rechnungsEnde);


		// A project currency only counts when its code differs from the default currency's; the
		// same code leaves setProjectCurrency false and takes the default branch below.
		if (projectCurrency!=null
		&&!projectCurrency.stringValue("Currency").equals(projectile.getDefaultCurrency().stringValue("Currency")))
			setProjectCurrency = true;

		String rechnungsSchluessel="";
		rechnungsSchluessel = document.stringValue("Description");
		template.replace("RechnungsSchluessel",rechnungsSchluessel);
		
		int printPrecision = 2;
		String printConstant = "";
		String defaultCurrencyPrintConstant = "";
		String euroSymbol = "";
		MoneyExchange moneyExchange=(MoneyExchange)application.getData("MoneyExchange");
		if (!setProjectCurrency) {
			printPrecision = projectile.getDefaultCurrency().intValue("CurrencyPrecision");
			printConstant = projectile.getDefaultCurrency().stringValue("PrintConstant");
			euroSymbol=printConstant;
		}
		else {
			printPrecision = projectCurrency.intValue("CurrencyPrecision");
			printConstant = projectCurrency.stringValue("PrintConstant");
			defaultCurrencyPrintConstant=projectile.getDefaultCurrency().stringValue("PrintConstant");
			euroSymbol = printConstant;
			// This is the rate for one unit of default currency in the project currency. Rates,
			// amounts and salarySum stay in default currency and are converted only when printed.
			// If no exchange rate exists, the rate stays 1.0 and amounts print unconverted in the
			// default currency.
			try { projectCurrencyRate=moneyExchange.convert(1.0, defaultCurrencyPrintConstant, printConstant, new DateTime()); }
			catch (NoExchangeRateException ex) { printConstant=defaultCurrencyPrintConstant; euroSymbol=printConstant; }
		}
				
		// Projectile-Eintrag "PrintEuroSymbol": bei EUR das €-Zeichen (RTF-Code) statt "EUR" ausgeben
		Document config=projectile.getCustomization("Projectile");
		if (config!=null
		&&config.hasValue("PrintEuroSymbol")
		&&config.booleanValue("PrintEuroSymbol")
		&&printConstant.equals("EUR")) euroSymbol="\\'80";
		template.replace("Waehrung",euroSymbol);
	
		// TimeSheet ***********************
		String newLine="\\line";
		// First pass: one iteration per invoice line, resetting the per-line working values each
		// time.
		for (int i=0; i<allLines.getDocumentCount(); i++) {

			Document docLine = (Document)allLines.getDocument(i);

			timePeriodDouble=0.0;
			trackedHourDouble=0.0;
			hourDouble=0.0;
			salary=0.0;
			addition=0.0;
			trackedTimes=0;
				
			// Job
			Document doc=null;
			// *** Job ***
			if (!docLine.getValue("Source").isNull()) {
				try { 
					DocumentLink link = docLine.getValue("Source").documentLinkValue();
					link.setAccessControl(false);
					doc=application.getDocument(link);
				} catch(DataNotFoundException ex) {}
				  catch(DatastoreException ex) { application.handleException(ex); }
				  catch(AccessException ex) { application.handleException(ex); }
			}
			// Lines whose Source is empty, not found or not a Job produce nothing; a missing
			// Source document is ignored without logging.
			if (doc!=null&&doc.getType().equals("Job")) {
				hourDouble=docLine.doubleValue("Hours");
				amountDouble=docLine.doubleValue("AmountExternal");
				doublePrice=0;
				// The hourly price is derived from the line, e.g. AmountExternal 950 over Hours 10
				// gives 95.0; zero or negative hours give a price of 0.
				if (hourDouble>0) doublePrice=amountDouble/hourDouble;
				// If two lines link the same job, the later line's values overwrite the earlier
				// ones in all five maps.
				jobPricesHT.put(doc.stringValue("Job"),new Double(doublePrice));
				String employeeString = getEmployeeName(application, doc);
				jobEmployeesHT.put(doc.stringValue("Job"),employeeString);
				String occupationString = getOccupationName(application, doc);
				jobOccupationsHT.put(doc.stringValue("Job"),occupationString);
				String projectString = getProjectName(application, doc);
				jobProjectsHT.put(doc.stringValue("Job"),projectString);
				jobNamesHT.put(doc.stringValue("Job"),doc.getDisplayName(false));
							
				// Time Tracking			
				Query query = new Query();
				query.setDocumentType("TimeTracking");
				query.addQueryExpression(new QueryExpression("Job",(byte) 0, doc.getValue("Job")));
				// Date conditions are added only for invoice dates that are set; with neither,
				// every tracking of the job matches.
				if(start !=null) query.addQueryExpression(new QueryExpression("Date",(byte) 5, new Value(start)));
				if(end !=null) query.addQueryExpression(new QueryExpression("Date",(byte) 3, new Value(end)));

				CollectionDocument timeTrackings = application.performQuery(query);
				allJobTrackingsCD.add(timeTrackings,false,(byte)1);
								
				// TimeTrackings dieses Jobs
				trackedTimes=0;
				jobHoursSum+=hourDouble;
				for (int j=0; j<timeTrackings.getDocumentCount(); j++) {
					
					Document timeTracking = (Document)timeTrackings.getDocument(j);
					TimeTracking ttUtil=new TimeTracking(timeTracking);
					// trackedTimes counts periods, not tracking documents, because the missing
					// hours are spread per period.
					trackedTimes+=ttUtil.getPeriodCount();

					// TT´s dieses Jobs / Tracking
					for(int k=0; k<ttUtil.getPeriodCount();k++) {
						ttUtil.getPeriod(k);
						timePeriodDouble=ttUtil.getAssessableTime(k);
						trackedHourDouble+=timePeriodDouble;
					}
				}
				// untergetrackte Stunden auf die einzelnen Zeiten verteilen
				if (trackedHourDouble<hourDouble) {
					addition=(hourDouble-trackedHourDouble)/trackedTimes;
					Double addDouble=new Double(addition);
					additionHT.put(doc.stringValue("Job"),addDouble);
				}
			}											
		}
			
		// TimeTrackings aller Jobs in einem CollectionDocument ***********************
		Sorting sorting = new Sorting(application);
		sorting.sort("Date",true);
		allJobTrackingsCD.sort(sorting);

		// Second pass over the trackings of all jobs, now in date order, producing one template
		// row per period.
		for (int i=0; i<allJobTrackingsCD.getDocumentCount(); i++) {
			Document document2 = allJobTrackingsCD.getDocument(i);		
			TimeTracking tt=new TimeTracking(document2);
			String jobNo = document2.stringValue("Job");
			DateTime date = document2.dateValue("Date");
			for (int j=0; j<tt.getPeriodCount(); j++) {
				tt.getPeriod(j);
				timePeriodDouble=tt.getAssessableTime(j);
				// Periods below 0.004 hours are left out of the rows and both totals, before their
				// addition is applied.
				if (timePeriodDouble<0.004) continue;
				
				template.replacePosition("Positionen", "TTDatum", date.getDateString());
					
				// *** Projekt ***
				String projectString  = "";
				// Each lookup falls back to an empty string when the job has no entry; the work
				// package falls back to the job number itself.
				if (jobProjectsHT.containsKey(jobNo))
					projectString  = (String)jobProjectsHT.get(jobNo);
				template.replacePosition("Positionen", "TTProjekt",projectString);
					
				// *** Arbeitspaket ***
				String jobNoText = jobNo;
				if (jobNamesHT.containsKey(jobNo))
					jobNoText = (String)jobNamesHT.get(jobNo);
				template.replacePosition("Positionen", "TTArbeitsPaket",jobNoText);
			
				// *** Taetigkeit ***
				String occupationString  = "";
				if (jobOccupationsHT.containsKey(jobNo))
					occupationString  = (String)jobOccupationsHT.get(jobNo);
				template.replacePosition("Positionen", "TTTaetigkeit",occupationString);
					
				// *** Bemerkung ***
				String description = tt.getNote(j);
				template.replacePosition("Positionen", "TTBemerkung",description);
				
				// *** Mitarbeiter *** 
				String employeeString  = "";
				if (jobEmployeesHT.containsKey(jobNo)) employeeString  = (String)jobEmployeesHT.get(jobNo);
				template.replacePosition("Positionen", "TTMitarbeiter",employeeString);
				
				// *** Dauer ***
				addition=0.0;
				if (additionHT.containsKey(jobNo)) addition=((Double)additionHT.get(jobNo)).doubleValue();
				// The spread-out hours enter the printed duration, the row amount and both totals.
				timePeriodDouble+=addition;
				template.replacePosition("Positionen", "TTDauer", StringUtils.printPrecision(timePeriodDouble,2));
				assessableTimeSum += timePeriodDouble;
				
				// *** Satz ***
				doublePrice=0;
				if (jobPricesHT.containsKey(jobNo)) doublePrice=((Double)jobPricesHT.get(jobNo)).doubleValue();
				// Stored prices are in default currency, so conversion happens only here, e.g.
				// 95.0 at a rate of 1.1 prints as 104.50.
				template.replacePosition("Positionen", "TTSatz", StringUtils.printPrecision(doublePrice*projectCurrencyRate,2));
				
				// *** Summe ***
				salary=timePeriodDouble*doublePrice;
				template.replacePosition("Positionen", "TTSumme", StringUtils.printPrecision(salary*projectCurrencyRate,2));
				// Summed unconverted and converted once for the grand total, so the total is the
				// rate times the unrounded sum.
				salarySum += salary; 
			}
		}
		
		// Both totals cover only the printed rows, including their additions.
		template.replace("TTGesamtDauer",StringUtils.printPrecision(assessableTimeSum, 2));
		template.replace("TTGesamtSumme",StringUtils.printPrecision(salarySum*projectCurrencyRate, 2));
	}

	
	/**
	 * Employee anhand des Jobs ermitteln
	 */
	protected static String getEmployeeName(Application application, Document jobDoc) {
		
		// Returns null when the job is null, has no Employee link, or the employee cannot be read.
		String employeeDocumentString=null;
		if (jobDoc==null) return employeeDocumentString;
		
		Document employeeDocument=null;
		if (!jobDoc.getValue("Employee").isNull()) {
			DocumentLink employeeLink= jobDoc.documentLinkValue("Employee");
			employeeLink.setAccessControl(false);
			try {
				employeeDocument = application.getDocument(employeeLink);
			} 	catch(AccessException ex) {}
				catch(DatastoreException ex) { application.log(ex); }
			if (employeeDocument!=null) {					
				if (!employeeDocument.getValue("Name").isNull())
					employeeDocumentString=employeeDocument.stringValue("Name");
				// Name and FirstName are joined as "Name / FirstName"; with no Name only FirstName
				// is returned, and with neither the result stays null.
				if (!employeeDocument.getValue("FirstName").isNull())
					employeeDocumentString=(employeeDocumentString==null?"":employeeDocumentString+" / ")+employeeDocument.stringValue("FirstName");
			}
		}
		return employeeDocumentString;
	}

	
	/**
	 * Occupation anhand des Jobs ermitteln
	 */
	protected static String getOccupationName(Application application, Document jobDoc) {

		// Starts empty rather than null, so a job without an occupation yields "".
		String occupationString="";
		if (jobDoc==null) return occupationString;
		
		Document occupationDocument=null;
		if (!jobDoc.getValue("Occupation").isNull()) {
			DocumentLink occupationLink= jobDoc.documentLinkValue("Occupation");
			occupationLink.setAccessControl(false);
			try {
				occupationDocument = application.getDocument(occupationLink);
			} 	catch(AccessException ex) {}
				catch(DatastoreException ex) { application.log(ex); }
			if (occupationDocument!=null) {					
				// The occupation's own value is used first and replaced by its Description when
				// that is set.
				occupationString=occupationDocument.stringValue("Occupation");
				if (!occupationDocument.getValue("Description").isNull())
					occupationString=occupationDocument.stringValue("Description");
			}
		}
		return occupationString;
	}

	
	/**
	 * Project anhand des Jobs ermitteln
	 */
	protected static String getProjectName(Application application, Document jobDoc) {

		// Empty when the job has no project or the project cannot be read, otherwise the project's
		// display name.
		String projectString="";
		if (jobDoc==null) return projectString;
		
		Document projectDocument=null;
		if (!jobDoc.getValue("Project").isNull()) {
			DocumentLink projectLink= jobDoc.documentLinkValue("Project");
			projectLink.setAccessControl(false);
			try {
				projectDocument = application.getDocument(projectLink);
			} 	catch(AccessException ex) {}
				catch(DatastoreException ex) { application.log(ex); }
			if (projectDocument!=null)					
				projectString=projectDocument.getDisplayName(false);
		}
		return projectString;
	}
}
