/*
 * Builds RTF order confirmations and order sheets from a confirmation header document and offers
 * each finished file for download. Both public methods first load the header's linked project with
 * access control switched off, and do nothing further when that project cannot be loaded. They
 * then gather text from the linked offer, project, current user, customer and contact into local
 * strings with defaults, and substitute them into the placeholders of a TemplateReplacer built
 * from a configured template path. The template is printed under the invoice path, finalized,
 * registered in a DownloadableFileset under "$invoices/" and shown in a FilesetView.
 * printConfirmation also fills position rows or a single sum row, computes net, VAT and gross
 * amounts, resolves responsible employees and copies the file into a Flyer folder; fileNamePart
 * keeps project and offer text from adding directories to output file names.
 */
package de.norvovex.views.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.flyer.Flyer;
import com.infodesire.v20.flyer.Folder;
import com.infodesire.v20.flyer.QuotaExceededException;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;

/**
 * Generic confirmation creation as rtf.
 */
public class Project_PrintConfirmation    {


	/**
	 * Replaces path separators so that the value stays a single file name part.
	 */
	private static String fileNamePart(String value) {
		// A null value becomes an empty string, so the concatenated file name never contains the
		// text "null".
		if (value == null) {
			return "";
		}
		// Both separator kinds are replaced, so "P/12\3" becomes "P_12_3" and the file stays
		// directly in the invoice directory.
		return value.replace('/', '_').replace('\\', '_');
	}

	
	/**
	 * Prints an confirmation
	 * @param confirmationHeader: confirmation to print
	 * @param sumOnly: If true, print overall sum without itemization
	 * @param groupingMode: grouping of the positions, "Undefined" = no grouping
	 */
	public static void printConfirmation(Document confirmationHeader, boolean sumOnly,
			String groupingMode) {
		
		// The header's application is used for every lookup, load, log call and view below.
		Application application = confirmationHeader.getApplication();
		// The settings component supplies the opening and closing texts and the Flyer folder name
		// used near the end of the method.
		PrintingSettings settings = (PrintingSettings) application.getComponentOfType(
				PrintingSettings.class );
		
		//holding the project
		Document project = null;
		//Load attached project
		if (!confirmationHeader.getValue("Project").isNull()){
			// The link is read only when the Project value is non-null; otherwise project stays
			// null and the whole method has no effect.
			DocumentLink projectLink  = confirmationHeader.documentLinkValue(
					"Project");
			// Access control is switched off on the link before loading, and the same is done for
			// every later link in this class.
			projectLink.setAccessControl(false);
			try {
				// An AccessException is dropped without logging and a DatastoreException is
				// logged; in both cases project stays null and nothing is printed.
				project = application.getDocument(projectLink);
			} catch (AccessException ex) {
			} catch (DatastoreException ex) {
				application.log(ex);
			}		
		}
		
		// Create document for confirmations
		if (project != null){
			
			// Load user data from singelton
			Projectile projectile = (Projectile) application
					.getComponentOfType(Projectile.class);
			//rtf document
			String confirmationTemplate = "";		
			// The template path is ApplicationPath, the platform separator and the file named by
			// ConfirmationSumTemplate when sumOnly is set, otherwise by ConfirmationTemplate.
			if (sumOnly){
				confirmationTemplate = application.getSystemProperty(
						"ApplicationPath").stringValue() +
						File.separatorChar + application.getSystemProperty("ConfirmationSumTemplate").stringValue();
			} else {
				confirmationTemplate = application.getSystemProperty(
						"ApplicationPath").stringValue() +
						File.separatorChar + application.getSystemProperty("ConfirmationTemplate").stringValue();		
			}
			// This one replacer collects every substitution below and is printed and finalized
			// once at the end.
			TemplateReplacer template = new TemplateReplacer(confirmationTemplate);
			
			//Customer/Client
			String address = "";
			String postalCode = "";
			String city = "";
			
			//Project
			String projectNumber = "";
			//Date today
			String printDate = new DateTime().getDateString(); 
			//AP consultant
			String employeeName = "";
			String telephone = "";
			//AP customer
			String orderNumber = "";
			String orderDate = "";
			String zusatzHerr = "";
			String name = "";
			String surName = "";
			String title = "";
			String customerNumber = "";
			String customerNumberOwn = "";
			String customerName = "";
			String ownSupplierNumber = "";
			String abteilung = "";
			String projectName = "";
			String land = "";
			String landGross = "";
			// The RTF paragraph control word, used to put the second and third customer name parts
			// on their own lines.
			String newLine = "\\par ";
			// This default stays unless the customer document has PaymentTerms or PaymentPeriod.
			String paymentPeriod =  "innerhalb 14 Tagen"; //standard value
			String confirmationDescription = "";
			String confirmationDate = "";
			String confirmationNote = "";
			
			//Header Confirmation
			if (!confirmationHeader.getValue("Description").isNull()) {
				confirmationDescription = confirmationHeader.stringValue("Description");
			}
			//Header Confirmation
			if (!confirmationHeader.getValue("ConfirmationDate").isNull()) {
				confirmationDate = confirmationHeader.stringValue("ConfirmationDate");
			}	
			//Note
			if (!confirmationHeader.getValue("Note").isNull()) {
				confirmationNote = confirmationHeader.stringValue("Note");
			}				
			//ORIGINAL OFFER
			String offerNumber = "";
			String offerDescription = "";
			String offerDate = "";
			// The offer fields stay empty unless the header both has an OriginalOffer field and
			// holds a non-null value in it; on an access failure the strings stay empty.
			if (confirmationHeader.hasValue("OriginalOffer") && !confirmationHeader.getValue("OriginalOffer").isNull()){
				try {
					Document offerDoc = confirmationHeader.followLink("OriginalOffer", false);
					if (offerDoc != null){
						// Offer number, description and date feed the AngebotsSchluessel,
						// AngebotsNummer and AngebotsDatum placeholders and the special output
						// file name.
						offerNumber = offerDoc.stringValue("Offer");
						if (!offerDoc.getValue("Description").isNull()) {
							offerDescription = offerDoc.stringValue("Description");
						}
						if (!offerDoc.getValue("OfferDate").isNull()) {
							offerDate = offerDoc.stringValue("OfferDate");
						}	
					}				
				} catch (AccessException e) {	
				} catch (DatastoreException e) {
					application.log(e);
				}		
			}			
			
			//--- FILL TEMPLATE ---
			//PROJECT
			projectNumber = project.stringValue ("Project");
			// A non-null project Number replaces the project key as the printed project number and
			// as the file name part.
			if (!project.getValue("Number").isNull()) {
				projectNumber = project.stringValue("Number");					
			}
			if (!project.getValue("Description").isNull()) {
				projectName = project.stringValue("Description");					
			}
			//OrderNumber, OrderDate from project
			
			if (!confirmationHeader.hasValue("OrderNumber") && project.hasValue("OrderNumber") && !project.getValue("OrderNumber").isNull()) {
				// The project's order number is used only when the header has no OrderNumber field
				// at all; if the header has the field but it is null, orderNumber stays empty
				// because the header override below also needs a non-null value. Order date
				// follows the same rule.
				orderNumber = project.stringValue("OrderNumber");					
			}
			if (!confirmationHeader.hasValue("OrderDate") && project.hasValue("OrderDate")&& !project.getValue("OrderDate").isNull()) {
				orderDate = project.stringValue("OrderDate");					
			}		
			//OrderNumber, OrderDate override by Confirmation
			if (confirmationHeader.hasValue("OrderNumber") && !confirmationHeader.getValue("OrderNumber").isNull()) {
				orderNumber = confirmationHeader.stringValue("OrderNumber");					
			}
			if (confirmationHeader.hasValue("OrderDate") && !confirmationHeader.getValue("OrderDate").isNull()) {
				orderDate = confirmationHeader.stringValue("OrderDate");					
			}		
				
			//REPLACE SHORT DESCRIPTION
			if (project.hasValue("ShortDescription") && !project.getValue("ShortDescription").isNull()){
				// The short description comes from the project when present, otherwise from the
				// offer description, which may be empty.
				template.replace("Kurzbeschreibung", project.stringValue("ShortDescription"));
			} else {
				template.replace("Kurzbeschreibung", offerDescription);					
			}
			
			//Date today
			DateTime today = application.getLocalTime().now();
			// DatumHeute uses the application's local time, while the Datum placeholder below uses
			// printDate from a plain DateTime.
			template.replace("DatumHeute", today.getDateString());

			//AP CONSULTANT
			Document user = projectile.getUser();
			// Without a current user, the consultant name and phone stay empty and the Email
			// placeholder is left unreplaced.
			if (user != null) {
				if (user != null) {
					if (!user.getValue("FirstName").isNull()) {
						employeeName = user.stringValue("FirstName") + " ";
					}
					if (!user.getValue("Name").isNull()) {
						employeeName = employeeName + user.stringValue("Name")
								+ " ";
					}
					if (!user.getValue("WorkPhone").isNull()) {
						// Each present part is followed by a space, so a phone number prints with
						// a trailing space.
						telephone = telephone	+ user.stringValue("WorkPhone")	+ " ";
					}
					if (!user.getValue("Email").isNull()) {
						// Email is replaced only when the user has one; otherwise the placeholder
						// text stays in the document.
						template.replace("Email",
								user.stringValue("Email"));
					}
				}
			}

			// AP CUSTOMER (Customer org unit) #################
			// Customer from projects (org unit)
			Document customerDoc = null;
			// Load attached customer
			if (!project.getValue("Customer").isNull()) {
				// Load failures for the customer go to handleException instead of the log, and
				// customerDoc stays null.
				DocumentLink customerLink = project.documentLinkValue("Customer");
				customerLink.setAccessControl(false);
				try {
					customerDoc = application.getDocument(customerLink);

				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
			}
			// AP CUSTOMER (Customer org unit)
			if (customerDoc != null) {
				//Load data from customer org unit
				customerNumber = customerDoc.stringValue("ContactNumber");
				// CustomerNumber fills KundenNummerEigen, while ContactNumber above fills
				// LieferantenNummer.
				if (!customerDoc.getValue("CustomerNumber").isNull()) {
					customerNumberOwn = customerDoc.stringValue("CustomerNumber");
				}
				//Customername, Address , City, Postal code
				if (!customerDoc.getValue("Customer1").isNull()) {
					customerName = customerDoc.stringValue("Customer1");				
				}
				if (!customerDoc.getValue("Customer2").isNull()) {
					// Name parts are joined with the RTF paragraph word, so Customer1 "A" and
					// Customer2 "B" become "A\par B" and print on two lines.
					customerName = customerName + newLine + customerDoc.stringValue("Customer2");		
				}
				if (!customerDoc.getValue("Customer3").isNull()) {
					customerName = customerName + newLine + customerDoc.stringValue("Customer3");									
				}
				//address
				if (!customerDoc.getValue("Address").isNull()) {
					address = customerDoc.stringValue("Address");				
				}
				//city
				if (!customerDoc.getValue("City").isNull()) {
					city = customerDoc.stringValue("City");				
				}				
				//postal code
				if (!customerDoc.getValue("PostalCode").isNull()) {
					postalCode = customerDoc.stringValue("PostalCode");				
				}
				//Country
				if (!customerDoc.getValue("Country").isNull()) {
					String countryString = customerDoc.stringValue("Country");
					// A country of Germany or Deutschland leaves land and landGross empty; any
					// other value is turned into its Value.Country caption and an upper-case copy
					// for LandGross.
					if (!countryString.equals("Germany") && !countryString.equals("Deutschland")){
						land = countryString;
						// The caption replaces the raw country string assigned on the line above.
						land = application.getCaption("Value.Country", countryString);												
						landGross = land.toUpperCase();
					}
				}
				//supplier id
				if (!customerDoc.getValue("OwnSupplierNumber").isNull()) {
					ownSupplierNumber = customerDoc.stringValue("OwnSupplierNumber");				
				}
				// payment peridos
				if (customerDoc.hasValue("PaymentTerms") && !customerDoc.getValue("PaymentTerms").isNull()) {
					// PaymentTerms text wins over PaymentPeriod; a PaymentPeriod of 30 with no
					// terms gives "innerhalb 30 Tagen".
					paymentPeriod = customerDoc.stringValue("PaymentTerms");
				} else if (!customerDoc.getValue("PaymentPeriod").isNull()) {
					paymentPeriod =  "innerhalb " + customerDoc.intValue("PaymentPeriod")+ " Tagen";
				}							
			}
			

			// AP CONTACT (Contact from __Customer) #################
			// Contact from projects (__Customer)
			Document contactDoc = null;
			// Load attached contact
			if (!project.getValue("Contact").isNull()) {
				// The contact is loaded the same way as the customer, with failures passed to
				// handleException.
				DocumentLink contactLink = project.documentLinkValue("Contact");
				contactLink.setAccessControl(false);
				try {
					contactDoc = application.getDocument(contactLink);
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
			}	
			// AP Contact (__Customer)
			if (contactDoc != null) {
				//Load data from contact
				//address
				if (!contactDoc.getValue("Address").isNull()) {
					// Contact address, city, postal code and country override the customer's
					// values only when the contact's own value is non-null, so missing contact
					// fields keep the customer's data.
					address = contactDoc.stringValue("Address");				
				}
				//city
				if (!contactDoc.getValue("City").isNull()) {
					city = contactDoc.stringValue("City");				
				}				
				//postal code
				if (!contactDoc.getValue("PostalCode").isNull()) {
					postalCode = contactDoc.stringValue("PostalCode");				
				}	
				//Country
				if (!contactDoc.getValue("Country").isNull()) {
					String countryString = contactDoc.stringValue("Country");
					if (!countryString.equals("Germany") && !countryString.equals("Deutschland")){
						land = countryString;
						land = application.getCaption("Value.Country", countryString);						
						landGross = land.toUpperCase();
					}
				}
				//only for contact __Customer
				if (contactDoc.hasValue("Department") && !contactDoc.getValue("Department").isNull()) {
					// The department fills Abteilung and also decides whether the name is followed
					// by a paragraph break further down.
					abteilung = contactDoc.stringValue("Department");															
				}	
				if (contactDoc.hasValue("Gender") && !contactDoc.getValue("Gender").isNull()) {
					// The suffix "r" is set for a Male gender; Title is consulted only when there
					// is no Gender value, and then only a title starting with "Mister" sets it.
					if (contactDoc.stringValue("Gender").equals("Male")){
						zusatzHerr = "r";	
					}			
				} else if (contactDoc.hasValue("Title") && !contactDoc.getValue("Title").isNull()) {
					if (contactDoc.stringValue("Title").startsWith("Mister")){
						zusatzHerr = "r";
					}
				}
				// Titel receives the Value.Gender caption of the contact's gender.
				title =	application.getCaption("Value.Gender",
							contactDoc.stringValue("Gender"));
						
				if (!contactDoc.getValue("Gender").isNull()) {
					// The salutation name is built as gender caption, first name and last name,
					// each separated by a space, so a contact Anna Muster prints as "<caption>
					// Anna Muster".
					name =	application.getCaption("Value.Gender",
								contactDoc.stringValue("Gender"))	+ " ";
				}
				if (!contactDoc.getValue("ContactFirstName").isNull()) {
					name = name + contactDoc.stringValue("ContactFirstName") + " ";
				}
				if (!contactDoc.getValue("ContactName").isNull()) {
					name = name	+ contactDoc.stringValue("ContactName");

				}
				// Nachname receives the raw ContactName, without the caption or first name.
				surName =  contactDoc.stringValue("ContactName");
			}	
	
			//# FILL HEADER
			
			template.replace("AuftragsNummer", confirmationDescription);
			// The header's Description and ConfirmationDate fill the AuftragsNummer and
			// AuftragsDatum placeholders.
			template.replace("AuftragsDatum", confirmationDate);
			
			//ORIGINAL OFFER
			template.replace("AngebotsSchluessel", offerNumber);
			// AngebotsNummer receives the offer description, while AngebotsSchluessel above
			// receives the offer's Offer value.
			template.replace("AngebotsNummer", offerDescription);
			template.replace("AngebotsDatum", offerDate);
			//ProjectNumber
			template.replace("ProjektNummer", projectNumber);
			template.replace("ProjektBezeichnung", projectName);	
			//Date today
			template.replace("Datum", printDate);
			//Consultant
			template.replace("Mitarbeiter", employeeName);
			template.replace("Telefon", telephone);

			//CUSTOMER
			if (customerName != null){
				if (!customerName.equals("") && !name.equals("")) {
					template.replace("Kunde", customerName);
				} else {
					template.replace("Kunde", customerName);
				}
			}
			else {
				template.replace("Kunde", "");
			}
			//NAME, CONTACT PERSON -> left part
			if (name != null){
				if (!name.equals("") && !abteilung.equals("")) {
					// When a department exists, the name is followed by a paragraph break so the
					// department appears on the next line.
					template.replace("Name", name + " \\par ");
				} else {
					template.replace("Name", name);
				}
			} else {
				template.replace("Name", "");
			}
			//NAME, CONTACT PERSON
			template.replace("NameAP", name);

			template.replace("ZusatzHerr", zusatzHerr);
			template.replace("Titel", title);
			template.replace("Nachname", surName);
			template.replace("Abteilung", abteilung);
			//Address, City, Postal code
			template.replace("Strasse", address);
			template.replace("Ort", city);
			template.replace("PLZ", postalCode);
			//Land
			template.replace("Land", "\\par " + land);
			// Both country placeholders are prefixed with a paragraph break, so a foreign country
			// gets its own line and a domestic address gets an empty paragraph.
			template.replace("LandGross", "\\par " + landGross);
			
						
			//CUSTOMER ORGUNIT
			template.replace("LieferantenNummer", customerNumber);		
			// The customer's own number and the supplier number come from the customer document
			// only, never from the contact.
			template.replace("KundenNummerEigen", customerNumberOwn);	
			
			//ORDER
			template.replace("BestellNummer", orderNumber);
			template.replace("BestellDatum", orderDate);
			
			//ORDER OUR SUPPLIER NUMBER
			template.replace("UnsereLieferantenNummer", ownSupplierNumber);
			
			//MODALITIES
			template.replace("ZahlungsModalitaeten",paymentPeriod);
			
			//doc note
			template.replace("Bemerkung",confirmationNote);

			// These placeholder texts remain in the output when the header names no responsible
			// employees.
			String responsibleEmployee1 = "<Name>";
			String responsibleEmployee2 = "<Name>";
			String responsibleEmployeeFunction1 = "<Funktion>";
			String responsibleEmployeeFunction2 = "<Funktion>";			
			
			//LINES
			String position;
			String description = "";
			//case type Job
			double hours = 0;

			// hoursTotal grows only in the per-line loop for Job lines, so with grouping or with
			// only product lines it stays 0 and the sum row price below is 0; total grows for
			// every loaded line, or comes from the header Amount when grouping.
			double hoursTotal = 0;		
			double total = 0;
			String zusatzBem = "";
			String unit = "";

			// jobPrice holds one line's external amount and hourlyPrice that amount divided by its
			// hours.
			double jobPrice = 0;
			double hourlyPrice = 0;
			//general lines
			ValueList lines = confirmationHeader.collectionValue("ConfirmationLines");

			
			//Restructure
			if(!groupingMode.equals("Undefined")) {
				//group
				PrintOutUtils.groupPositions(confirmationHeader, groupingMode, template);							
				// Get overall sum
				total = confirmationHeader.doubleValue("Amount");
			} else {				
							
				//iterate over all lines
				for (int l = 0; l < lines.size(); l++) {			
					// A line that fails to load stays null and is skipped, but l still advances,
					// so position numbers get gaps; if the second of three lines fails, rows 01
					// and 03 are printed.
					Document line = null;
					//Load line
					DocumentLink lineLink = lines.get(l).documentLinkValue();
					lineLink.setAccessControl(false);
					try {
						line = application.getDocument(lineLink);
					} catch (AccessException ex) {
					} catch (DatastoreException ex) {
						application.log(ex);
					}
	
					if (line != null) {
	
						//fill only with numbers								
						position = "" + (l + 1);
						// Positions are zero-padded to two digits: index 0 gives "01", index 11
						// gives "12", and index 99 gives "100" unpadded.
						if ((position.length() < 2)) {
							position = "0" + position;
						}
	
						//attached job /workitempartial
						DocumentLink sourceLink = null;
						Document source = null;
						// Load job/workitem attached
						if (!line.getValue("Source").isNull()) {
							// The source is the job or work item the line came from; it decides
							// whether the line is priced as a job or as a product.
							sourceLink = line.documentLinkValue("Source");
							sourceLink.setAccessControl(false);
							try {
								source = application.getDocument(sourceLink);
							} catch (AccessException ex) {
							} catch (DataNotFoundException ex) {
									application.handleException(ex);
							}
						}					
						//init again and again
						description = "";
						// These values are reset for every line, so a product line never shows the
						// hours, note or unit of the line before it.
						unit = "h";
						hours = 0;
						hourlyPrice = 0;
						jobPrice = 0;	
						zusatzBem = "";						
						//distinguish between line type (product, job/workpackage)
						//case job/workpackage
						if ((source != null) && source.getType().equals("Job")) {
							//0. Description  is from source
							if (!line.getValue("Description").isNull()) {
								// The description is taken from the source, but only when the
								// line's own Description is non-null; otherwise it stays empty.
								description = source.stringValue("Description");
							}
							//1. hours
							if (!line.getValue("Hours").isNull()) {
								hours = line.doubleValue("Hours");
							}
							//2. price external
							if (!line.getValue("AmountExternal").isNull()) {
								jobPrice = line.doubleValue("AmountExternal");
							}
														
							if (hours > 0){
								// The unit price is derived from the amount, for example 800 over
								// 10 hours gives 80; with zero hours it stays 0.
								hourlyPrice = jobPrice / hours;
							}
	
							//total sum of all amounts						
							total = total + jobPrice;
							//sum hours
							hoursTotal = hoursTotal + hours;
																						
							//from source to line
							//zusatz bemerkung
							//Note filled
							if (!source.getValue("Note").isNull()) {
								// The extra note comes from the source's Note, or failing that
								// from the Note of the source's linked Occupation.
								zusatzBem = source.stringValue("Note");										
							} else {
								//find ocupation
								if (!source.getValue("Occupation").isNull()) {
									try {
										Document docOcc = source.followLink("Occupation", false);
										if (!docOcc.getValue("Note").isNull() ) {
											zusatzBem = docOcc.stringValue("Note");
										}			
									} catch (DatastoreException ex) {
										application.log(ex);
									} catch (AccessException e) {
									}	
								}
							}		
							
														
						} //case product
						else {
							//0. description backup
							description = line.stringValue("Description");
							//1. unit (always the same)
							unit = "Stk.";
							//2. hours
							if (!line.getValue("Hours").isNull()) {
								// Product lines use the line's own description and the unit
								// "Stk.", and the Hours value is read as the quantity.
								hours = line.doubleValue("Hours");
							}
	
							//1. hours
	
							if (!line.getValue("Hours").isNull()) {
	
								hours = line.doubleValue("Hours");
	
							}
							//2. price external
							if (!line.getValue("AmountExternal").isNull()) {
								jobPrice = line.doubleValue("AmountExternal");
							}
														
							if (hours > 0){
								// The same derivation as for jobs: 300 for a quantity of 3 gives a
								// unit price of 100.
								hourlyPrice = jobPrice / hours;
							}		
							//total sum of all amounts							
							total = total + jobPrice;							
						}
						//fill row
						if (!sumOnly){					
							// Each replacePosition call fills one field of the current row in the
							// Positionen block; with sumOnly no per-line rows are written, only
							// the sum row further down.
							template.replacePosition("Positionen", "Position",
								position);
							//Bezeichnung		
							template.replacePosition("Positionen",
								"Bezeichnung", description);
							//Anzahl				
							template.replacePosition("Positionen",
								"Anzahl",
								StringUtils.printPrecision(hours, 2) );
							//Einheit
							template.replacePosition("Positionen",
								"Einheit", unit);
							//Preis/Einheit				
							template.replacePosition("Positionen",
								"Preis/Einheit",
								StringUtils.printPrecision(hourlyPrice, 2));
							//Summe
							template.replacePosition("Positionen",
								"PositionSumme",
								StringUtils.printPrecision(jobPrice, 2) );	
							//Zusatzinfo							
							template.replacePosition("Positionen",
									"ZusatzBemerkung",
									zusatzBem );
						}									
					}
				}
			}
			
			// Confirmation info overrides everything
			// RESPONSIBILITIES
			if (confirmationHeader.hasValue("ResponsibleEmployee1")){
				// ResponsibleEmployee2 is read only inside this check, so it is used only when the
				// header has a ResponsibleEmployee1 field.
				if (!confirmationHeader.getValue("ResponsibleEmployee1").isNull()) {
					DocumentLink resLink = confirmationHeader.documentLinkValue("ResponsibleEmployee1");
					resLink.setAccessControl(false);
					try {
						Document resDoc= application.getDocument(resLink);
						if (resDoc != null){
							String resName = "";
							String resFunction = "";
							if (!resDoc.getValue("FirstName").isNull()) {
								resName = resDoc.stringValue("FirstName");
							}
							if (!resDoc.getValue("Name").isNull()) {
								// The first and last names are joined with a space; with no first
								// name the result starts with a space, for example " Muster".
								resName = resName + " " + resDoc.stringValue("Name");
							}
							if (!resDoc.getValue("Function").isNull()) {
								// The function always starts with a space, for example " Lead",
								// because it is appended to an empty string.
								resFunction = resFunction + " " + resDoc.stringValue("Function");
							}
							responsibleEmployee1 = resName;
							responsibleEmployeeFunction1 = resFunction;
						}				
					} catch (AccessException e) {	
					} catch (DatastoreException e) {
						application.log(e);
					}		
				}
				if (!confirmationHeader.getValue("ResponsibleEmployee2").isNull()) {
					DocumentLink resLink = confirmationHeader.documentLinkValue("ResponsibleEmployee2");
					resLink.setAccessControl(false);
					try {
						Document resDoc= application.getDocument(resLink);
						if (resDoc != null){
							String resName = "";
							String resFunction = "";
							if (!resDoc.getValue("FirstName").isNull()) {
								resName = resDoc.stringValue("FirstName");
							}
							if (!resDoc.getValue("Name").isNull()) {
								resName = resName + " " + resDoc.stringValue("Name");
							}
							if (!resDoc.getValue("Function").isNull()) {
								resFunction = resFunction + " " + resDoc.stringValue("Function");
							}
							responsibleEmployee2 = resName;
							responsibleEmployeeFunction2 = resFunction;
						}				
					} catch (AccessException e) {	
					} catch (DatastoreException e) {
						application.log(e);
					}		
				}	
			}	
			
			//For overall
			if (sumOnly){
				// The sum row price is total over hours, for example 1600 over 20 hours gives 80;
				// with zero total hours it stays 0.
				double price = 0;
				if (hoursTotal > 0) {
					price = total / hoursTotal;
				}
				
				//fill row
				template.replacePosition("Positionen", "Position", "01");
				//Bezeichnung		
				template.replacePosition("Positionen", "ArtNummer", " ");
				// The single sum row uses position "01", a blank article number and a fixed label
				// in place of itemized lines.
				template.replacePosition("Positionen", "Bezeichnung", "Summe der Leistungen");
				template.replacePosition("Positionen",
						"Anzahl",
						StringUtils.printPrecision(hoursTotal, 2) );
				//Preis/Einheit				
				template.replacePosition("Positionen",
						"Preis/Einheit",
						StringUtils.printPrecision(price, 2));
				//Summe
				template.replacePosition("Positionen",
						"PositionSumme",
						StringUtils.printPrecision(total, 2) );										
				
			}
			
			//clear old line
			if (lines.size() < 1 && !sumOnly){
				// With no lines and no sum row, the one template row is filled with blanks so its
				// placeholder names do not appear in the output.
				template.replacePosition("Positionen", "Position", " ");
				//Bezeichnung		
				template.replacePosition("Positionen", "ArtNummer", " ");
				template.replacePosition("Positionen", "Bezeichnung", " ");
				template.replacePosition("Positionen",
						"Anzahl",
						" " );
				//Preis/Einheit				
				template.replacePosition("Positionen",
						"Preis/Einheit",
						" ");
				//Summe
				template.replacePosition("Positionen",
						"PositionSumme",
						" " );												
			}			
			//#### VAT ########
			//Get VAT from config
			double vatAmount = 0;
			// The VAT rate comes from the tax document for the configured country at the current
			// time; it stays 0 when the config, its country or the tax amount is missing.
			Document config = projectile.getConfig();
			if (config != null) {
				Value country = config.getValue("Country");
				
				if (country != null) {
					Document doc = projectile.getTax(country.stringValue(),
							application.getLocalTime().now( ),
							confirmationHeader);
					if (doc != null && !doc.getValue("TaxAmount").isNull() ) 
						vatAmount = doc.doubleValue("TaxAmount");
				}
			}			
			//VAT
			template.replace("MwSt", new Value(vatAmount).stringValue());
			
			
			//TOTAL
			String netAmount ="";
			String vatCharge = "";
			String grosAmount = "";
			
			double net = total;
			netAmount = StringUtils.printPrecision(net, 2);
			
			// Gross is net times (rate + 100) / 100; 1000 at rate 19 gives 1190, and the charge
			// 190 is the difference of the unrounded values, rounded to two places.
			double gros = total * (vatAmount+100)/100;
			grosAmount = StringUtils.printPrecision(gros, 2);
			
			double diff = gros-net;
			vatCharge = StringUtils.printPrecision(diff, 2);
					
			template.replace("Nettobetrag", netAmount);
			template.replace("Mehrwertsteueraufschlag", vatCharge);
			template.replace("Bruttobetrag", grosAmount);
			
			//Replace Name, Function			
			template.replace("Verantwortlicher1", responsibleEmployee1);
			template.replace("VerantwortlicherFunktion1", responsibleEmployeeFunction1);
			template.replace("Verantwortlicher2", responsibleEmployee2);
			template.replace("VerantwortlicherFunktion2", responsibleEmployeeFunction2);
			//CUR
			template.replace("Waehrung","EUR");
			// ## CONFIRMATION INFO
			// Beginntext
			String confOpenningText = settings.getOpeningTextConfirmation();
			// Endetext
			String confClosingText = settings.getClosingTextConfirmation();

			template.replace("BeginnText", confOpenningText);
			template.replace("EndeText", confClosingText);
			
			// The default output name includes the project number, so each project's confirmation
			// has its own file.
			String outputName = "Auftragsbest\u00e4tigung_" + fileNamePart(projectNumber) + ".rtf";
			
			// ## PRINT ########
			// Servlet contextpath
			String fileServlet = ((ServletApplication) application).getServletURL() + "File";
			// The flag chooses between the default file name and the name built from project,
			// offer and offer date.
			boolean realtechVersion = false;
			
			//Special case: blocked confirmation status uses a file name with project, offer and date
			DocumentTemplate conTempl = application.getTemplate("ConfirmationHeader");
			// BlockAccess is a property of the ConfirmationStatus field in the ConfirmationHeader
			// template, not a value of this header.
			Value blockAccess = conTempl.getField("ConfirmationStatus").getProperty("BlockAccess");	
			String printFileName = "";
			
			// A BlockAccess property on the ConfirmationStatus field of the header template
			// switches to a file name built from project, offer and offer date. If the property is
			// absent or false, the default name is used.
			if (blockAccess != null && blockAccess.booleanValue()){
				realtechVersion = true;			
			}			
			
			//case standard
			if (!realtechVersion){	
				//Write
				printFileName = projectile.getSystemDocument().stringValue("InvoicePath")+ File.separator + outputName;
				template.print(printFileName, fileServlet + "?f="+ "$invoices/" + outputName);
			} 
			//case special version
			else {
				
				// The date part of the special file name stays empty when the offer or its
				// OfferDate is missing.
				String date = "";
				//Get Date from offer			
				Document offerHeader = null;
				if (!confirmationHeader.getValue("OriginalOffer").isNull()) {
					try {
						offerHeader = confirmationHeader.followLink("OriginalOffer", false);
					} catch (DatastoreException e) {
					} catch (AccessException e) {
					}
					if (offerHeader != null){						
						if (!offerHeader.getValue("OfferDate").isNull()) {						
							DateTime temp = offerHeader.dateValue("OfferDate");							
							// Calendar.MONTH counts from 0, so month + 1 is printed and padded
							// while the index is below 9; day 5 with month index 2 gives "-03-05".
							int day = temp.get(Calendar.DAY_OF_MONTH);
							int month = temp.get(Calendar.MONTH);
							String dayStr = "" + day;
							if (day < 10){dayStr = "0" + dayStr;}
							String monthStr = "" + (month + 1);
							if (month < 9){monthStr = "0" + monthStr;}
							date = "" + temp.get(Calendar.YEAR) + "-" + monthStr + "-" + dayStr;
						}
					}
					
					// In this branch the file is named and printed only when the header has a
					// non-null OriginalOffer.
					outputName = "Auftragsbestaetigung_PT" + fileNamePart(projectNumber)+"_"+fileNamePart(offerDescription) + "_" + date+ ".rtf";
					printFileName = projectile.getSystemDocument().stringValue("InvoicePath")+ File.separator + outputName;											
					template.print(printFileName, fileServlet + "?f="+ "$invoices/" + outputName);					
				}
			}	
		
			// Finalize is called after the print call or calls above.
			template.finalize();
			
			// The fileset lists files under "$invoices/", matching the directory the print URL
			// refers to.
			DownloadableFileset fileset = new DownloadableFileset("$invoices/", (ServletApplication) application, false);
			String fileName = outputName;
			// outputName holds whichever name was last assigned above, so the download offers the
			// special name when that branch printed.
			fileset.add(fileName);
			
			//##################################
			// Save in Flyer
			String offerFolderName = settings.getOfferFolder();
			// The copy into Flyer runs only when the configured offer folder name is not blank
			// after trimming.
			if (!offerFolderName.trim().equals("")){
				try {
					//Flyer for employee
					Flyer flyer = (Flyer)application.getModule("Flyer");
					if (flyer != null){
						// The project's folder is looked up, then the named subfolder inside it
						// receives the file.
						Folder folder = flyer.getFolder( project );
						if (folder != null && folder.getFolders(false) != null) {
							folder = folder.getFolder( offerFolderName, true );	
							//Read file, write to folder
							File file = new File(printFileName);
							// The printed RTF file is read back from disk and stored under the
							// same name; every listed exception is only logged, so the download is
							// still shown.
							folder.addFile( fileName, new FileInputStream( file ));

						}
					}					
				}
				 catch (AccessException ex) {
					application.log(ex);
				} catch (ApplicationException ex) {
					application.log(ex);
				} catch (DatastoreException ex) {
					application.log(ex);
				} catch (QuotaExceededException ex) {
					application.log(ex);
				} catch (FileNotFoundException ex) {
					application.log(ex);
				} catch (IOException ex) {
					application.log(ex);
				}
			}
			
			
			// Show file for download
			FilesetView filesetView = new FilesetView((ServletApplication) application, "Confirmation", fileset, "_new");
			try {
				// The view opens the fileset for download in a new window target; a failure is
				// passed to handleException.
				application.show(filesetView);
			} catch (ApplicationException ex) {
				application.handleException(ex);
			}
		}
	}
	
	

	/**
	 * Prints an order sheet
	 */
	public static void printOrderSheet(Document confirmationHeader) {
		
		// The order sheet follows the same loading path as the confirmation but prints no
		// positions, amounts or VAT.
		Application application = confirmationHeader.getApplication();
		
		//holding the project
		Document project = null;
		//Load attached project
		if (!confirmationHeader.getValue("Project").isNull()){
			DocumentLink projectLink  = confirmationHeader.documentLinkValue(
					"Project");
			// Access control is switched off here too; a failed project load ends the method
			// without output.
			projectLink.setAccessControl(false);
			try {
				project = application.getDocument(projectLink);
			} catch (AccessException ex) {
			} catch (DatastoreException ex) {
				application.log(ex);
			}		
		}
		
		// Create document for confirmations
		if (project != null){
			
			// Load user data from singelton
			Projectile projectile = (Projectile) application
					.getComponentOfType(Projectile.class);
			//rtf document
			String confirmationTemplate = "";			
			// The order sheet always uses the ConfirmationOrderTemplate file under
			// ApplicationPath.
			confirmationTemplate = application.getSystemProperty(
					"ApplicationPath").stringValue() +
					File.separatorChar + application.getSystemProperty("ConfirmationOrderTemplate").stringValue();		
			TemplateReplacer template = new TemplateReplacer(confirmationTemplate);
			
			//Customer/Client
			String address = "";
			String postalCode = "";
			String city = "";
			
			//Project
			String projectNumber = "";
			//Date today
			String printDate = new DateTime().getDateString(); 
			//AP consultant
			String employeeName = "";
			String telephone = "";
			//AP customer
			String orderNumber = "";
			String orderDate = "";
			String zusatzHerr = "";
			String name = "";
			String customerNumber = "";
			String customerName = "";
			String ownSupplierNumber = "";
			String abteilung = "";
			String projectName = "";
			String bdmName = "";
			String projectBegin = "";
			String land = "";
			String landGross = "";
			String newLine = "\\par ";
			String paymentPeriod =  "innerhalb 14 Tagen"; //standard value
			String confirmationDescription = "";
			String confirmationDate = "";
			
			//Header Confirmation
			if (!confirmationHeader.getValue("Description").isNull()) {
				confirmationDescription = confirmationHeader.stringValue("Description");
			}
			//Header Confirmation
			if (!confirmationHeader.getValue("ConfirmationDate").isNull()) {
				confirmationDate = confirmationHeader.stringValue("ConfirmationDate");
			}	
				
			//ORIGINAL OFFER
			String offerNumber = "";
			String offerDescription = "";
			String offerDate = "";
			// The offer is read only when the header has a non-null OriginalOffer value; access
			// failures leave the offer strings empty.
			if (confirmationHeader.hasValue("OriginalOffer") && !confirmationHeader.getValue("OriginalOffer").isNull()){
				try {
					Document offerDoc = confirmationHeader.followLink("OriginalOffer", false);
					if (offerDoc != null){
						offerNumber = offerDoc.stringValue("Offer");
						if (!offerDoc.getValue("Description").isNull()) {
							offerDescription = offerDoc.stringValue("Description");
						}
						if (!offerDoc.getValue("OfferDate").isNull()) {
							offerDate = offerDoc.stringValue("OfferDate");
						}	
					}				
				} catch (AccessException e) {	
				} catch (DatastoreException e) {
					application.log(e);
				}		
			}			
			
			//--- FILL TEMPLATE ---
			//PROJECT
			projectNumber = project.stringValue ("Project");
			if (!project.getValue("Number").isNull()) {
				projectNumber = project.stringValue("Number");					
			}
			if (!project.getValue("Description").isNull()) {
				projectName = project.stringValue("Description");					
			}	
			//OrderNumber, OrderDate from project			
			if (!project.getValue("OrderNumber").isNull()) {
				// Order number and date come only from the project here; the header's own order
				// fields are not consulted.
				orderNumber = project.stringValue("OrderNumber");					
			}
			if (!project.getValue("OrderDate").isNull()) {
				orderDate = project.stringValue("OrderDate");					
			}					
		
			//business development manager
			if (project.hasValue("BusinessDevelopmentManager") && !project.getValue("BusinessDevelopmentManager").isNull()) {
				try {
					// The business development manager name is built as gender caption, first name
					// and last name; a Male gender also sets the "r" suffix, which the contact
					// below can set but never clear.
					Document bdmDoc = project.followLink("BusinessDevelopmentManager", false);
					if (bdmDoc != null){
							if (bdmDoc.hasValue("Gender") && !bdmDoc.getValue("Gender").isNull()) {
								bdmName = application.getCaption("Value.Gender",
										bdmDoc.stringValue("Gender"))	+ " ";	
								if (bdmDoc.stringValue("Gender").equals("Male")){
									zusatzHerr = "r";	
								}
							}
							if (!bdmDoc.getValue("FirstName").isNull()) {
								bdmName = bdmName + bdmDoc.stringValue("FirstName") + " ";
							}
							bdmName = bdmName + bdmDoc.stringValue("Name");

					}				
				} catch (AccessException e) {	
				} catch (DatastoreException e) {
					application.log(e);
				}		
			}	
				
			//project begin
			if (!project.getValue("ProjectBeginDatePlanning").isNull()) {
				// The planned project begin is formatted with the date's own date string for
				// ProjektBeginn.
				projectBegin = project.dateValue("ProjectBeginDatePlanning").getDateString();					
			}				
			
			//AP CONSULTANT
			Document user = projectile.getUser();
			// Only name and phone are taken from the user here; there is no Email placeholder in
			// this method.
			if (user != null) {
				if (user != null) {
					if (!user.getValue("FirstName").isNull()) {
						employeeName = user.stringValue("FirstName") + " ";
					}
					if (!user.getValue("Name").isNull()) {
						employeeName = employeeName + user.stringValue("Name")
								+ " ";
					}
					if (!user.getValue("WorkPhone").isNull()) {
						telephone = telephone	+ user.stringValue("WorkPhone")	+ " ";
					}
				}
			}

			// AP CUSTOMER (Customer org unit) #################
			// Customer from projects (org unit)
			Document customerDoc = null;
			// Load attached customer
			if (!project.getValue("Customer").isNull()) {
				DocumentLink customerLink = project.documentLinkValue("Customer");
				customerLink.setAccessControl(false);
				try {
					// Customer load failures go to handleException, and customerDoc then stays
					// null.
					customerDoc = application.getDocument(customerLink);

				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
			}
			// AP CUSTOMER (Customer org unit)
			if (customerDoc != null) {
				//Load data from customer org unit
				customerNumber = customerDoc.stringValue("ContactNumber");
				//Customername, Address , City, Postal code
				if (!customerDoc.getValue("Customer1").isNull()) {
					customerName = customerDoc.stringValue("Customer1");				
				}
				if (!customerDoc.getValue("Customer2").isNull()) {
					customerName = customerName + newLine + customerDoc.stringValue("Customer2");		
				}
				if (!customerDoc.getValue("Customer3").isNull()) {
					customerName = customerName + newLine + customerDoc.stringValue("Customer3");									
				}
				//address
				if (!customerDoc.getValue("Address").isNull()) {
					address = customerDoc.stringValue("Address");				
				}
				//city
				if (!customerDoc.getValue("City").isNull()) {
					city = customerDoc.stringValue("City");				
				}				
				//postal code
				if (!customerDoc.getValue("PostalCode").isNull()) {
					postalCode = customerDoc.stringValue("PostalCode");				
				}
				//Country
				if (!customerDoc.getValue("Country").isNull()) {
					String countryString = customerDoc.stringValue("Country");
					// Germany and Deutschland leave the country lines empty; other countries are
					// printed as their Value.Country caption and an upper-case copy.
					if (!countryString.equals("Germany") && !countryString.equals("Deutschland")){
						land = countryString;
						land = application.getCaption("Value.Country", countryString);					
						landGross = land.toUpperCase();
					}
				}
				//supplier id
				if (!customerDoc.getValue("OwnSupplierNumber").isNull()) {
					ownSupplierNumber = customerDoc.stringValue("OwnSupplierNumber");				
				}
				// payment peridos
				if (!customerDoc.getValue("PaymentTerms").isNull()) {
					// PaymentTerms text wins, and otherwise PaymentPeriod days are wrapped, so 30
					// gives "innerhalb 30 Tagen".
					paymentPeriod = customerDoc.stringValue("PaymentTerms");
				} else if (!customerDoc.getValue("PaymentPeriod").isNull()) {
					paymentPeriod =  "innerhalb " + customerDoc.intValue("PaymentPeriod")+ " Tagen";
				}							
			}
			

			// AP CONTACT (Contact from Customer) #################
			// Contact from projects (Customer)
			Document contactDoc = null;
			// Load attached contact
			if (!project.getValue("Contact").isNull()) {
				DocumentLink contactLink = project.documentLinkValue("Contact");
				contactLink.setAccessControl(false);
				try {
					contactDoc = application.getDocument(contactLink);
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
			}	
			// AP Contact (Customer)
			if (contactDoc != null) {
				//Load data from contact
				//address
				if (!contactDoc.getValue("Address").isNull()) {
					// Non-null contact address fields override the customer's values, as in the
					// confirmation.
					address = contactDoc.stringValue("Address");				
				}
				//city
				if (!contactDoc.getValue("City").isNull()) {
					city = contactDoc.stringValue("City");				
				}				
				//postal code
				if (!contactDoc.getValue("PostalCode").isNull()) {
					postalCode = contactDoc.stringValue("PostalCode");				
				}	
				//Country
				if (!contactDoc.getValue("Country").isNull()) {
					String countryString = contactDoc.stringValue("Country");
					if (!countryString.equals("Germany") && !countryString.equals("Deutschland")){
						land = countryString;
						land = application.getCaption("Value.Country", countryString);						
						landGross = land.toUpperCase();
					}
				}
				//only for contact Customer
				if (contactDoc.hasValue("Department") && !contactDoc.getValue("Department").isNull()) {
					abteilung = contactDoc.stringValue("Department");															
				}	
				if (!contactDoc.getValue("ContactFirstName").isNull()) {
					// Unlike the confirmation, the contact name here has no gender caption, only
					// first and last name.
					name = contactDoc.stringValue("ContactFirstName") + " ";
				}
				if (!contactDoc.getValue("ContactName").isNull()) {
					name = name	+ contactDoc.stringValue("ContactName");

				}
				if (contactDoc.hasValue("Gender") && !contactDoc.getValue("Gender").isNull()) {
					// A Male gender sets the "r" suffix; Title is checked only when there is no
					// Gender value.
					if (contactDoc.stringValue("Gender").equals("Male")){
						zusatzHerr = "r";	
					}			
				} else if (contactDoc.hasValue("Title") && !contactDoc.getValue("Title").isNull()) {
					if (contactDoc.stringValue("Title").startsWith("Mister")){
						zusatzHerr = "r";
					}
				}
			}	
		// HEADER
			template.replace("AuftragsNummer", confirmationDescription);
			template.replace("AuftragsDatum", confirmationDate);
			
			//ORIGINAL OFFER
			template.replace("AngebotsNummer", offerNumber);
			// Here AngebotsNummer receives the offer number and AngebotsTitel the offer
			// description.
			template.replace("AngebotsTitel", offerDescription);
			template.replace("AngebotsDatum", offerDate);
			
			//ProjectNumber
			template.replace("ProjektNummer", projectNumber);
			template.replace("ProjektBezeichnung", projectName);
			
			//project begin
			template.replace("ProjektBeginn", projectBegin);
			//Date today
			template.replace("Datum", printDate);
			//Consultant
			template.replace("Mitarbeiter", employeeName);
			template.replace("Telefon", telephone);

			//CUSTOMER
			if (customerName != null){
				if (!customerName.equals("") && !name.equals("")) {
					template.replace("Kunde", customerName);
				} else {
					template.replace("Kunde", customerName);
				}
			}
			else {
				template.replace("Kunde", "");
			}
			//NAME, CONTACT PERSON -> left part
			if (name != null){
				if (!name.equals("") && !abteilung.equals("")) {
					// With a department present, a paragraph break after the name moves the
					// department to the next line.
					template.replace("Name", name + " \\par ");
				} else {
					template.replace("Name", name);
				}
			} else {
				template.replace("Name", "");
			}
			//NAME, CONTACT PERSON -> OVERALL
			template.replace("NameBDM", bdmName);
			// NameBDM carries the business development manager and NameAP the customer contact.
			template.replace("NameAP", name);
			
			//ZUSATZ HERR
			template.replace("ZusatzHerr", zusatzHerr);

			template.replace("Abteilung", abteilung);
			//Address, City, Postal code
			template.replace("Strasse", address);
			template.replace("Ort", city);
			template.replace("PLZ", postalCode);
			//Land
			template.replace("Land", "\\par " + land);
			// The paragraph-break prefix gives a foreign country its own line and a domestic
			// address an empty paragraph.
			template.replace("LandGross", "\\par " + landGross);
			
			
			
			//CUSTOMER ORGUNIT
			template.replace("LieferantenNummer", customerNumber);		
			
			//ORDER
			template.replace("BestellNummer", orderNumber);
			template.replace("BestellDatum", orderDate);
			
			//ORDER OUR SUPPLIER NUMBER
			template.replace("UnsereLieferantenNummer", ownSupplierNumber);
			//MODALITIES
			template.replace("ZahlungsModalitaeten",paymentPeriod);	
			
			
			// The name includes the project number, so each project's order sheet has its own file.
			String outputName = "Bestellformular_" + fileNamePart(projectNumber) + ".rtf";
			
			// ## PRINT ########
			//Write
			String printFileName = projectile.getSystemDocument().stringValue("InvoicePath")+ File.separator + outputName;											
			//file
			String fileServlet = ((ServletApplication) application).getServletURL() + "File";
			
			// The order sheet is written to InvoicePath and linked through the File servlet with
			// the same "$invoices/" prefix as the confirmation.
			template.print(printFileName, fileServlet + "?f="+ "$invoices/" + outputName);	
		
			// Finalize is called after the single print call.
			template.finalize();
			
			// The fileset lists the printed order sheet by name relative to "$invoices/".
			DownloadableFileset fileset = new DownloadableFileset("$invoices/", (ServletApplication) application, false);
			String fileName = outputName;
			fileset.add(fileName);

			
			
			// Show file for download
			FilesetView filesetView = new FilesetView((ServletApplication) application, "Confirmation", fileset, "_new");
			try {
				// Errors while showing the download view go to handleException.
				application.show(filesetView);
			} catch (ApplicationException ex) {
				application.handleException(ex);
			}
		}
	}
	
}
