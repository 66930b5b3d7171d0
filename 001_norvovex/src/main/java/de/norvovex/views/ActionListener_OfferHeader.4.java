package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class fills the fields of the template for an offer header and writes in
 * the data about the offer. It also writes the data to be written into tables in
 * the offer header.
 */
public class ActionListener_OfferHeader implements ExtendedActionListener{

	/**
	 * This method writes the offer data in the MZ layout into the template.
	 * @param template TemplateReplacer 
	 * @param document Document
	 */
	protected void writeDataMZ(TemplateReplacer template, Document document) {
		// The first pass maps each offered job key to its offer line. Project and job tables are
		// built from that map, and budgets and items come from a second pass.
		Application application = document.getApplication();
		Projectile projectile = (Projectile)application.getData("Projectile");
		Document config = projectile.getCustomization("Projectile");
		Hashtable jobsInOffer = new Hashtable();
		Hashtable jobsAsOfferLine = new Hashtable();
		Value hoursPerDay = application.getSystemProperty("HoursPerDay");
		
		// collect the jobs in the offer
		// remember job and offer line under the job key
		Collection offerLines = document.collectionValue("OfferLines");
		for(int i=0; i<offerLines.size(); i++) {
			Value lineKey = new Value(offerLines.get(i).documentLinkValue());
			DocumentLink link = lineKey.documentLinkValue();
			Document offerLineDoc = null;
			Document sourceDoc = null;
			try {
				offerLineDoc = application.getDocument(link);
			} catch ( DatastoreException ex ) {
				application.handleException( ex );
			} catch ( AccessException ex ) {
				application.handleException( ex );
			}
			if(offerLineDoc!=null) {
				try {
					// A missing source document is skipped without a report. Other failures are
					// passed to handleException. In both cases the line is left out of the job
					// map.
					sourceDoc = application.getDocument(offerLineDoc.get("Source").documentLinkValue());
				} catch ( DataNotFoundException ex ) {
					// do nothing; the source document stays null
				} catch ( DatastoreException ex ) {
					application.handleException( ex );
				} catch ( AccessException ex ) {
					application.handleException( ex );
				}
				if(sourceDoc!=null && sourceDoc.getType().equals("Job")) {
					String jobKey = sourceDoc.stringValue("Job");
					jobsInOffer.put(jobKey,sourceDoc);
					jobsAsOfferLine.put(jobKey,offerLineDoc);
				}
			}
		}
		
		// fill values
		OfferHeader invUtil = new OfferHeader(document);
		CollectionDocument allLines = invUtil.getLines();
		// Backslashes are doubled in Java string literals; the template receives the RTF control
		// word \par.
		String newLine = "\\par";
		// Each offered job description is prefixed with this RTF list-text group.
		String newPoint = "{\\listtext\\pard\\plain\\f16\\fs20\\cgrid \\hich\\af16\\dbch\\af0\\loch\\f16 1.\\tab}"; // for numbering the jobs
		int count = allLines.getDocumentCount();
		int precision = 2;
		int printPrecision = projectile.getDefaultCurrency().intValue("CurrencyPrecision");
		String printConstant = projectile.getDefaultCurrency().stringValue("PrintConstant");
		double sum = document.doubleValue("Amount");
		double total = document.doubleValue("OfferTotal");
		
		String symbol1 = printConstant;
		if(config != null && config.hasValue("PrintEuroSymbol") && config.booleanValue("PrintEuroSymbol") && printConstant.equals("EUR")) {
			// This is the RTF hex escape for character 0x80, which is the euro sign in the
			// Windows-1252 code page. It is used only when the flag is set and the currency prints
			// as "EUR"; otherwise the print constant itself is written.
			symbol1 = "\\'80";
		}
		
		// place template
		template.replace( "Waehrung", symbol1 );
		template.replace( "Nettobetrag", StringUtils.printPrecision( sum, printPrecision ) );
		template.replace( "Gesamtbetrag", StringUtils.printPrecision( total, printPrecision ) );
		
		int printPrecision2 = projectile.getSecondaryCurrency().intValue("CurrencyPrecision");
		String printConstant2 = projectile.getSecondaryCurrency().stringValue("PrintConstant");
		DateTime date = null;
		Value temp = document.hasValue("OfferDate") ? document.get("OfferDate") : null;
		if ( temp != null && !temp.isNull() ) {
			date = temp.dateTimeValue();
		} else { // if we find no date, we use the current date of the system
			date = new DateTime();
		}
		
		String projektNummer = "";
		Document project = null;
		temp = document.hasValue( "Project" ) ? document.get( "Project" ) : null;
		if ( temp != null && !temp.isNull() ) {
			try {
			project = application.getDocument( temp.documentLinkValue() );
			projektNummer = project.stringValue("Description");
			} catch (AccessException ex) {} catch (DataNotFoundException ex) {}
		}
		template.replace("ProjektNummer", projektNummer);
		Project projectUtil = projectile.createProject(project);
		CollectionDocument allProjects = projectUtil.getSubprojects(true);
		CollectionDocument allJobs = projectUtil.getJobs(false);
		String descriptionOfJobs = "";
			String tableRowString = "\\par ";
			Document job;
			Value jobTime = null;
			//PROJECT ITSELF (MAIN PROJECT)
			template.replacePosition("Projekte", "Projektbezeichnung", project.stringValue("Description") + newLine);
			for(int i=0; i<allJobs.getDocumentCount(); i++) {
				job = allJobs.getDocument(i);
			//FIRST: Get the offer line of this job, if the job is in the offer
				Document matchingOfferLine = null;
				// Jobs are matched to offer lines by their "Job" key string. If two offer lines
				// point to the same job, the later one replaced the earlier in the map, so only
				// that one is shown.
				matchingOfferLine = (Document)jobsAsOfferLine.get(job.stringValue("Job"));
				if(matchingOfferLine!=null) {
			//heading of jobs
				descriptionOfJobs = descriptionOfJobs + newPoint + job.stringValue("Description");
				// The position is checked against all jobs of the project, not only the offered
				// ones. Between jobs a \par is added, and after the last job a \line.
				if(!(i>=allJobs.getDocumentCount()-1)) { // is this not the last job?
					descriptionOfJobs = descriptionOfJobs + newLine; //if NOT the last job, line break
				} else {
					descriptionOfJobs = descriptionOfJobs + "\\line";
				}
				
				// Offer hours are converted to person-days ("MT") using the system's HoursPerDay
				// and rounded to two places. For example, 12 hours at 8 hours per day gives 1.5.
				jobTime = new Value(matchingOfferLine.doubleValue("Hours")/hoursPerDay.doubleValue());
				jobTime.round(2);				
				// Job prices are always rounded and printed with two decimals. The currency
				// precision is used only for Nettobetrag and Gesamtbetrag.
				Value priceValue = new Value( Value.round( matchingOfferLine.doubleValue("AmountExternal"), 2 ));
				//ARBEITSPAKET(JOB)SUMMEN
				String priceExternal = StringUtils.printPrecision( priceValue.doubleValue(), 2 );
				tableRowString = tableRowString + fillTable( job.stringValue("Description"), jobTime.stringValue() + " MT ", symbol1, priceExternal );
				}
			}
			//closing line for the table
			tableRowString = tableRowString + "\\line ";
			template.replacePosition("Projekte", "APbezeichnung", descriptionOfJobs);
			
			template.replacePosition("Projekte", "APTabelle", tableRowString);
			
			//NOW: (IF EXISTING) PROJECTS FROM HIERARCHY
			for(int j=0; j<allProjects.getDocumentCount(); j++) {
				// These are reset per subproject so that each one gets only its own jobs and table
				// rows.
				descriptionOfJobs = "";
				tableRowString = "\\par ";
				project = allProjects.getDocument(j);
				
				template.replacePosition("Projekte", "Projektbezeichnung", project.stringValue("Description") + newLine);
				
				projectUtil = projectile.createProject(project);
				allJobs = projectUtil.getJobs(false);	
				for(int i=0; i<allJobs.getDocumentCount(); i++) {
					job = allJobs.getDocument(i);
					//FIRST: Get the offer line of this job, if the job is in the offer
					Document matchingOfferLine = null;
					matchingOfferLine = (Document)jobsAsOfferLine.get(job.stringValue("Job"));
					if(matchingOfferLine!=null) {
				//heading of jobs
					descriptionOfJobs = descriptionOfJobs + newPoint + job.stringValue("Description");
					if(!(i>=allJobs.getDocumentCount()-1)) { // is this not the last job?
						descriptionOfJobs = descriptionOfJobs + newLine; //if NOT the last job, line break
					} else {
						descriptionOfJobs = descriptionOfJobs + "\\line";
					}
					
					jobTime = new Value(matchingOfferLine.doubleValue("Hours")/hoursPerDay.doubleValue());
					jobTime.round(2);				
					Value priceValue = new Value( Value.round( matchingOfferLine.doubleValue("AmountExternal"), 2 ));
					//ARBEITSPAKET(JOB)SUMMEN
					String priceExternal = StringUtils.printPrecision( priceValue.doubleValue(), 2 );
					tableRowString = tableRowString + fillTable( job.stringValue("Description"), jobTime.stringValue() + " MT ", symbol1, priceExternal );
					}
				}
				template.replacePosition("Projekte", "APbezeichnung", descriptionOfJobs);
				
				template.replacePosition("Projekte", "APTabelle", tableRowString);
				
			}

		// collect the budget lines and the item lines of the offer into separate tables
		Document sourceDoc;
		String budgetString = "";
		String itemString = "";
		
		// This is a second pass over the offer lines. Budget and item lines go into their own
		// tables, and lines with any other source type are not written here.
		for(int i=0; i<offerLines.size(); i++) {
			Value lineKey = new Value(offerLines.get(i).documentLinkValue());
			DocumentLink link = lineKey.documentLinkValue();
			Document offerLineDoc = null;
			sourceDoc = null;
			try {
				offerLineDoc = application.getDocument(link);
			} catch ( DatastoreException ex ) {
				application.handleException( ex );
			} catch ( AccessException ex ) {
				application.handleException( ex );
			}
			if(offerLineDoc!=null) {
				try {
					sourceDoc = application.getDocument(offerLineDoc.get("Source").documentLinkValue());
				} catch ( DataNotFoundException ex ) {
					// do nothing; the source document stays null
				} catch ( DatastoreException ex ) {
					application.handleException( ex );
				} catch ( AccessException ex ) {
					application.handleException( ex );
				}
				if(sourceDoc!=null) {
					Value extPrice = new Value( Value.round( offerLineDoc.doubleValue("AmountExternal"), 2 ));
					String extPriceString = StringUtils.printPrecision( extPrice.doubleValue(), 2 ); //2 == precision
					if(sourceDoc.getType().equals("Budget")) {
						budgetString = budgetString + fillTable(sourceDoc.stringValue("Description"),symbol1,extPriceString,null);	
					} else if(sourceDoc.getType().equals("Item")) {
					itemString = itemString + fillTable(sourceDoc.stringValue("Description"),symbol1,extPriceString,null);
					}
					
				}
			}
		}
		template.replace("Budgets", budgetString);
		template.replace("Items", itemString);
		
		
		
	}

	/**
	 * This method writes the offer data in the ICD layout into the template.
	 * @param template TemplateReplacer 
	 * @param document Document
	 */
	protected void writeDataICD(TemplateReplacer template, Document document) {
		// Phase tables, the license table and the summary table all share subSumNames and
		// subSumFigures, in the order they were added.
		Application application = document.getApplication();
		Projectile projectile = (Projectile)application.getData("Projectile");
		Document config = projectile.getCustomization("Projectile");
		OfferHeader invUtil = new OfferHeader(document);
		
		// get working data calendar
		Value temp = config.hasValue("Filiale") ? config.get("Filiale") : null;
		Calendar calendar = null;
		if(temp!=null) {
			calendar = projectile.getCalendar( temp.stringValue() );
		}
		double workingHoursDay = 8;
		if ( calendar != null ) {
			workingHoursDay = calendar.getWorkingHoursDay();
		}

		// currency
		int precision = 2;
		int printPrecision = projectile.getDefaultCurrency().intValue("CurrencyPrecision");
		String printConstant = projectile.getDefaultCurrency().stringValue("PrintConstant");
		double sum = document.doubleValue("Amount");
		double total = document.doubleValue("OfferTotal");
				
		double previousOfferSum = 0.0;
		double subtotalProjects = 0.0;
		double subtotalItems = 0.0;
		String symbol1 = printConstant;
		if(config != null && config.hasValue("PrintEuroSymbol") && config.booleanValue("PrintEuroSymbol") && printConstant.equals("EUR")) {
			symbol1 = "\\'80";
		}

		// offer number
		String angebotsNummer = "";
		angebotsNummer = document.stringValue( "Offer" );
		template.replace( "AngebotsNummer", angebotsNummer );

		// project of the offer
		temp = document.hasValue( "Project" ) ? document.get( "Project" ) : null;
		Document project = null;
		if ( temp != null && !temp.isNull() ) {
			try {
				project = application.getDocument( temp.documentLinkValue() );
			} catch (AccessException ex) {} catch (DataNotFoundException ex) {}
		}
		
		// subprojects and their jobs into the project list
		Document projectTemp = null;
		CollectionDocument jobs = null;
		Document currentJob = null;
		Document currentOfferLine = null;
		double price = 0.0;
		String priceString = "";
		
		// Without a readable project, none of the Projektliste, Tabellen, Lizenzen or Summen
		// fields are filled.
		if(project != null) { // if no project is found, cancel this part
			
			Project projectUtil = projectile.createProject(project);
			CollectionDocument subProjects = projectUtil.getSubprojects(false);

			String contentList = "";
			for ( int i = 0; i < subProjects.getDocumentCount(); i++ ) {
				projectTemp = subProjects.getDocument(i);
				// The subproject heading row is written with an empty price and no offer line.
				contentList = contentList + project2RTFList( "1", projectTemp,"",symbol1, null);

				// jobs of this project in the offer, each followed by its offer line
				jobs = getPositionDocuments( application, document, projectTemp, "Job", true );
				for ( int j = 0; j<jobs.getDocumentCount(); j++ ) {
					currentJob = jobs.getDocument( j );
					// getPositionDocuments is called with true here, so the list alternates job
					// and offer line; the pre-increment reads the offer line and moves j past it,
					// so each pass consumes two entries.
					currentOfferLine = jobs.getDocument( ++j ); // next document

					// price of this job in the offer
					double[] figures = getPrice(application, document, currentJob);
					// Index 1 of getPrice is used as the price and index 0 as the quantity, as
					// read for items below.
					price = figures[1];
					priceString = StringUtils.printPrecision(price, 2 );
					contentList = contentList + project2RTFList( "1", currentJob, priceString, symbol1, currentOfferLine );
					priceString = "";
				}
			}
			template.replace( "Projektliste", contentList );

			// collect the items and the subtotals for the tables
			Vector allItems = new Vector();
			Vector subSumNames = new Vector();
			Vector subSumFigures = new Vector();
			
			// one table per subproject with its jobs
			String tables = "";
			jobs = null;
			for ( int i=0; i < subProjects.getDocumentCount(); i++ ) {
				projectTemp = subProjects.getDocument( i );
				subtotalProjects = 0.0;
				// Called with false, every entry is handled as a job. No pairing is needed because
				// the price comes from getPrice.
				jobs = getPositionDocuments( application, document, projectTemp, "Job", false );

				for ( int j=0; j<jobs.getDocumentCount(); j++ ) {
					currentJob = jobs.getDocument( j );
					
					// price of this job in the offer
					double[] figures = getPrice(application, document, currentJob);
					price = figures[1];
					priceString = StringUtils.printPrecision(price, 2 );
					// The price is added before the row is built, so the subtotal on the last row
					// already includes that row's price.
					subtotalProjects = subtotalProjects + price;

					// Phases are numbered from 1 in subproject order, so the numbering matches the
					// "Summe Phase" label.
					String phase = new Value( i+1 ).stringValue() + ". Phase \"" +  projectTemp.stringValue("Description") + "\"";
					// The Unicode escape keeps the umlaut independent of the source file encoding.
					String description = "T\u00e4tigkeit / Leistung ";
					String sumName = "Summe Phase " + new Value( i+1 ).stringValue();
					String job = currentJob.stringValue( "Description" );
					// The first row carries the table header and the last row carries the phase
					// subtotal. A phase with a single job gets its header row and then a separate
					// sum row. A phase with no jobs adds no table and no subtotal entry.
					if ( j == 0 ) {
						tables += job2RTF( phase, description, sumName, job, priceString, "", true, false ); // first job with table header
						if ( jobs.getDocumentCount()<2 ) { // only one job: the sum row follows right away
							String subTotalProjectsString = StringUtils.printPrecision( subtotalProjects,2 );
							tables += job2RTF( phase, description, sumName, "", "", subTotalProjectsString, false, true );
							subSumNames.addElement( "Phase " + new Value( i+1 ).stringValue() + " " + projectTemp.stringValue("Description") );
							subSumFigures.addElement( subTotalProjectsString );
						}
					} else if ( j < jobs.getDocumentCount() - 1 ) { // middle item
						tables += job2RTF( phase, description, sumName, job, priceString, "", false, false );
					} else {
						String subTotalProjectsString = StringUtils.printPrecision( subtotalProjects, 2 );
						tables += job2RTF( phase, description, sumName, job, priceString, subTotalProjectsString, false, true );
						subSumNames.addElement( "Phase " + new Value( i+1 ).stringValue() + " " + projectTemp.stringValue("Description") );
						subSumFigures.addElement( subTotalProjectsString );
					}
				}
			}

			// items
			jobs = null;
			// Items are taken from the offer's main project only, not from its subprojects.
			jobs = getPositionDocuments( application, document, project, "Item", false );

			for ( int i=0; i < jobs.getDocumentCount(); i++ ) {
				currentJob = jobs.getDocument( i );
				allItems.add( currentJob );
			}

			// one line per item
			String subList = "";
			Value licenses = new Value( 0 );
			double totalLicenseFee = 0.0;

			for ( int i=0; i<allItems.size(); i++ ) {
				Document currentItem = ( Document )( allItems.elementAt( i ) );
				double[] figures = getPrice(application, document, currentItem);
				double numberOfLicenses = figures[0];
				// The license count is rounded to a whole number before the unit price is derived.
				// For example, a price of 1500 for 3 licenses gives 500.00 each.
				numberOfLicenses = Value.round(numberOfLicenses, 0);
				price = figures[1];
				double singlePrice = price/numberOfLicenses;
				// Like the phase subtotal, this total is accumulated before the row is written, so
				// the last row shows the full license fee.
				totalLicenseFee = totalLicenseFee + price;
				String singlePriceString = StringUtils.printPrecision( singlePrice, precision );
				priceString = StringUtils.printPrecision( price, precision );
				String description2 = currentItem.stringValue( "Item" );

				// table heading
				String description = "Lizenzen ";
				
				if ( i == 0 ) {
					subList += item2RTF( description2, description, singlePriceString, priceString, "", true, false );
					// A single item gets its header row followed by a separate sum row. With no
					// items, neither a license table nor a "Lizenzen" subtotal is added.
					if(allItems.size()<2) {
						String totalLicenseFeeString = StringUtils.printPrecision(totalLicenseFee,2);
						subList += item2RTF("",description,"","",totalLicenseFeeString,false,true);
						subSumNames.addElement(description);
						subSumFigures.addElement(totalLicenseFeeString);
					}
				} else if (i<allItems.size()-1) {
					subList += item2RTF(description2,description,singlePriceString,priceString,"",false,false);
				} else {
					String totalLicenseFeeString = StringUtils.printPrecision(totalLicenseFee,2);
					subList += item2RTF(description2,description,singlePriceString,priceString,totalLicenseFeeString,false,true);
					subSumNames.addElement(description);
					subSumFigures.addElement(totalLicenseFeeString);
				}
			}
			template.replace( "Tabellen", tables );
			template.replace( "Lizenzen", subList );				

			// total summation
			subList = "";
			double totalSubSumFigure = 0.0;

			for ( int i=0; i < subSumNames.size(); i++ ) {
				String currentSumFigureString = ( String )( subSumFigures.elementAt( i ) );
				// The grand total adds up the same two-decimal strings that were printed as
				// subtotals, so it agrees with the rows shown rather than with the unformatted
				// sums.
				double currentSumFigure = ( new Value( currentSumFigureString ) ).doubleValue();
				totalSubSumFigure = totalSubSumFigure + currentSumFigure;
				String description = "Projektpreis ohne Optionen";
				String details = "Einzelsummen";
				String summation = "Gesamtsumme";
				String phase = ( String )( subSumNames.elementAt( i ) );
				
				if ( i == 0 ) {
					subList += job2RTF( description, details, summation, phase, currentSumFigureString, "", true, false );
				} else if ( i < subSumNames.size() - 1 ) {
					subList += job2RTF( description, details, summation, phase, currentSumFigureString, "", false, false );
				} else {
					String totalSubSumFigureString = StringUtils.printPrecision( totalSubSumFigure, precision );
					subList += job2RTF( description, details, summation, phase, currentSumFigureString, totalSubSumFigureString, false, true );
				}
			}

			template.replace( "Summen", subList );
		}
	}
}
