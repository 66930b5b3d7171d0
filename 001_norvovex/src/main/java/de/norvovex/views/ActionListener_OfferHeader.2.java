package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TemplateReplacer;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import java.io.File;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Fills an offer template with the address, contact-person and date placeholders, then with
 * document data, and prints the result to a file.
 */
public class ActionListener_OfferHeader implements ExtendedActionListener {

	/**
	 * Template paths are ApplicationPath plus the file separator plus a property value.
	 * OfferTemplate is the default, OfferTemplateNoLogo is used for outputType 12 and
	 * OfferSumTemplate for 17.
	 */
	protected void print( String file, Document document, String link, byte outputType ) {


		Application application = document.getApplication();
		Projectile projectile = (Projectile) application.getData( "Projectile" );

		String offerTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar + application.getSystemProperty( "OfferTemplate" ).stringValue();
		if( outputType == 12 ) {
			offerTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar + application.getSystemProperty( "OfferTemplateNoLogo" ).stringValue();			
		}
		else if( outputType == 17 ) {
			offerTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar + application.getSystemProperty( "OfferSumTemplate" ).stringValue();			
		}
		
		
		Document config = projectile.getCustomization( "Projectile" );
		
		OfferHeader offUtil = new OfferHeader( document );
		Document project = offUtil.getProject();
		// A Project is created even when project is null, because writeAddress below uses it in
		// every case.
		Project projectUtil = projectile.createProject( project );
		// This check runs after the outputType choice, so when the flag is on it also replaces the
		// no-logo and sum templates. It applies only when the customer's Language is set and not
		// exactly "German" (case-sensitive).
		if( config != null && config.hasValue( "CommerzbankRelease" ) && config.booleanValue( "CommerzbankRelease" ) ) {
			if( project != null ) {
				Document customer = projectUtil.getCustomer();
				if( customer != null && customer.hasValue( "Language" ) && !customer.get( "Language" ).isNull() ) {
					String language =  customer.stringValue( "Language" );
					if( !language.equals( "German" ) ) {
						offerTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar + application.getSystemProperty( "EnglishOfferTemplate" ).stringValue();
					}
				}
			}
		}		
		
		TemplateReplacer template = new TemplateReplacer( offerTemplate );

		// The address keys and the info keys are disjoint, so the order of these two loops does
		// not change the result.
		Map addressFieldMap = writeAddress( projectUtil, application );
		Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
		while( addressFieldIterator.hasNext() ) {
			String addressFieldKey = (String) addressFieldIterator.next();
			String addressField = (String) addressFieldMap.get( addressFieldKey );
			template.replace( addressFieldKey, addressField );
		}

		Map infosMap = writeInfoLine( document );
		Iterator infoFieldIterator = infosMap.keySet().iterator();
		while( infoFieldIterator.hasNext() ) {
			String infoFieldKey = (String) infoFieldIterator.next();
			String infoField = (String) infosMap.get( infoFieldKey );
			template.replace( infoFieldKey, infoField );
		}
		
		writeData( template, document, outputType );
	
		for (Enumeration en = template.getTableNames(); en.hasMoreElements(); ) {
			String name = (String) en.nextElement();
		}
		
		template.print( file, link );
		template.finalize();		
	}

	/**
	 * Always uses OfferTemplate, with no outputType or language switch, and fills the body with
	 * writeDataMZ.
	 */
	protected void printMZ( String file, Document document, String link ) {

		Application application = document.getApplication();
		Projectile projectile = (Projectile) application.getData( "Projectile" );

		String invoiceTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar + application.getSystemProperty( "OfferTemplate" ).stringValue();

		TemplateReplacer template = new TemplateReplacer( invoiceTemplate );

		OfferHeader invUtil = new OfferHeader( document );
		Document project = invUtil.getProject();
		Project projectUtil = projectile.createProject( project );
		Map addressFieldMap = writeAddress( projectUtil, application );
		Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
		while( addressFieldIterator.hasNext() ) {
			String addressFieldKey = (String) addressFieldIterator.next();
			String addressField = (String) addressFieldMap.get( addressFieldKey );			
			template.replace( addressFieldKey, addressField );
		}
		Map infosMap = writeInfoLine( document );
		Iterator infoFieldIterator = infosMap.keySet().iterator();
		while( infoFieldIterator.hasNext() ) {
			String infoFieldKey = (String) infoFieldIterator.next();
			String infoField = (String) infosMap.get( infoFieldKey );
			template.replace( infoFieldKey, infoField );
		}

		writeDataMZ( template, document );

		template.print( file, link );
		template.finalize();				
	}	

	/**
	 * Same steps as printMZ, except the body comes from writeDataMorelogs.
	 */
	protected void printMorelogs( String file, Document document, String link ) {

		Application application = document.getApplication();
		Projectile projectile = (Projectile) application.getData( "Projectile" );

		String invoiceTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar + application.getSystemProperty( "OfferTemplate" ).stringValue();

		TemplateReplacer template = new TemplateReplacer( invoiceTemplate );

		OfferHeader invUtil = new OfferHeader( document );
		Document project = invUtil.getProject();
		Project projectUtil = projectile.createProject( project );
		Map addressFieldMap = writeAddress( projectUtil, application );
		Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
		while( addressFieldIterator.hasNext() ) {
			String addressFieldKey = (String) addressFieldIterator.next();
			String addressField = (String) addressFieldMap.get( addressFieldKey );			
			template.replace( addressFieldKey, addressField );
		}
		Map infosMap = writeInfoLine( document );
		Iterator infoFieldIterator = infosMap.keySet().iterator();
		while( infoFieldIterator.hasNext() ) {
			String infoFieldKey = (String) infoFieldIterator.next();
			String infoField = (String) infosMap.get( infoFieldKey );
			template.replace( infoFieldKey, infoField );
		}

		writeDataMorelogs( template, document );

		template.print( file, link );
		template.finalize();				
	}	
	
	/**
	 * Prints nothing when the offer has no project. With a ParentProject it uses
	 * ShortOfferTemplate and writeData with outputType 0. Otherwise only writeDataICD fills
	 * OfferTemplate, with no address or info placeholders.
	 */
	protected void printICD( String file, Document document, String link ) {

		Application application = document.getApplication();
		Projectile projectile = (Projectile) application.getData( "Projectile" );
		OfferHeader offerUtil = new OfferHeader( document );
		Document project = offerUtil.getProject();
		Project projectUtil = projectile.createProject( project );
		if( project != null ) {
			
			Value parentProject = null;
			if( project.hasValue( "ParentProject" ) && !project.get( "ParentProject" ).isNull() ) {
				
				String offerTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar + application.getSystemProperty( "ShortOfferTemplate" ).stringValue();
				TemplateReplacer template = new TemplateReplacer( offerTemplate );			
	
				Map addressFieldMap = writeAddress( projectUtil, application );
				Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
				while( addressFieldIterator.hasNext() ) {
					String addressFieldKey = (String) addressFieldIterator.next();
					String addressField = (String) addressFieldMap.get( addressFieldKey );			
					template.replace( addressFieldKey, addressField );
				}
				Map infosMap = writeInfoLine( document );
				Iterator infoFieldIterator = infosMap.keySet().iterator();
				while( infoFieldIterator.hasNext() ) {
					String infoFieldKey = (String) infoFieldIterator.next();
					String infoField = (String) infosMap.get( infoFieldKey );
					template.replace( infoFieldKey, infoField );
				}
		
				writeData( template, document, (byte) 0 );
	
				template.print( file, link );
				template.finalize();
			}
			else {
				String invoiceTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar + application.getSystemProperty( "OfferTemplate" ).stringValue();
				TemplateReplacer template = new TemplateReplacer( invoiceTemplate );			
				writeDataICD( template, document );
				template.print( file, link );
				template.finalize();
			}
		}
	}		
	
	/**
	 * Returns placeholder-to-text pairs. Contact address data takes priority and the customer
	 * fills the gaps. Every key except Vorname is always present, and Kunde1 may map to null.
	 */
	protected Map writeAddress( Project projectUtil, Application application ) {
		
		Map addressFieldMap = new HashMap();
		
		// project

		Document customer = projectUtil.getCustomer();
		Document contact = projectUtil.getContact();
		
		Projectile projectile = (Projectile) application.getData( "Projectile" );
		Document config = projectile.getCustomization( "Projectile" );

		Value temp;
		// The payment-terms text shown here stays in force unless the customer has PaymentTerms.
		String firmLine = null, firmDescription = null, customer1 = null,
		nameLine = "", title = "", academicGrade = "", surName = "", streetLine = null, cityLine = null, postalLine = null, land = "", landGross = "", postBox = "", zusatzHerr = "", abteilung = "", kundenZusatzNummer = "", unsereLieferantenNummer = "", zahlungsModalitaeten = "innerhalb 30 Tagen netto";
		
		if( contact != null ) {
			// With a gender, both nameLine and title start with the gender caption. The academic
			// title is appended only when PrintAcademicTitle is true.
			if( !contact.get( "Gender" ).isNull() ) {
				nameLine = application.getCaption( "Value.Gender",contact.stringValue( "Gender" ) );
				title = application.getCaption( "Value.Gender", contact.stringValue( "Gender" ) );
				if( config != null && config.hasValue( "PrintAcademicTitle" ) && config.booleanValue( "PrintAcademicTitle" ) ) {
					if( !contact.get( "Title" ).isNull() ) {
						nameLine += " "+application.getCaption( "Value.Title", contact.stringValue( "Title" ) );		
						academicGrade = " "+application.getCaption( "Value.Title", contact.stringValue( "Title" ) );
					}
				}
				
			}
			else {
				// nameLine is still empty at this point, so the title caption becomes the start of
				// the line.
				if( !contact.get( "Title" ).isNull() ) {
					if( nameLine.length() > 1 ) {
						nameLine += " ";
					}
					else {
						nameLine = "";
					}
					nameLine += application.getCaption( "Value.Title", contact.stringValue( "Title" ) );		
				}						
			}
			
			// zusatzHerr becomes "r" only for gender "Male", or, when no gender is set, for a
			// Title starting with "Mister".
			if( contact.hasValue( "Gender" ) && !contact.get( "Gender" ).isNull() ) {
				if( contact.stringValue( "Gender" ).equals( "Male" ) ) {
					zusatzHerr = "r";
				}
			}
			else if( contact.hasValue( "Title" ) && !contact.get( "Title" ).isNull() ) {
				if( contact.stringValue( "Title" ).startsWith( "Mister" ) ) {
					zusatzHerr = "r";
				}											
			}
			
			if( contact.hasValue( "Department" ) && !contact.get( "Department" ).isNull() ) {
				abteilung = contact.stringValue( "Department" );
			}
			
			// The first name is used only when it is non-blank, and only then does the Vorname key
			// exist.
			temp = contact.hasValue( "ContactFirstName" ) ? contact.get( "ContactFirstName" ) : null;
			if( temp != null && !temp.isNull() && !temp.stringValue().trim().equals( "" ) ) {				
				nameLine += " " + temp.stringValue();	
				String vorname = temp.stringValue();
				addressFieldMap.put( "Vorname", vorname );
			}
			
			// ContactName is always appended. For example, caption C, first name F and name N give
			// "C F N".
			nameLine += " " + contact.stringValue( "ContactName" );	
			surName = contact.stringValue( "ContactName" );
			// The contact's own address is used only when OnlyCustomerAddress is present and
			// false; a missing key means the customer's address is used. PostalCode is read only
			// after a non-blank Address, and City only after a PostalCode.
			if( config != null && config.hasValue( "OnlyCustomerAddress" ) && !config.booleanValue( "OnlyCustomerAddress" ) ) {
				temp = contact.hasValue( "Address" ) ? contact.get( "Address" ) : null;
				if( temp != null && !temp.isNull() && !temp.stringValue().trim().equals( "" ) ) {
					streetLine = temp.stringValue();			
					temp = contact.hasValue( "PostalCode" ) ? contact.get( "PostalCode" ) : null;
					if( temp != null && !temp.isNull() ) {
						postalLine = temp.stringValue();							
						temp = contact.hasValue( "City" ) ? contact.get( "City" ) : null;
						if( temp != null && !temp.isNull() ) {
							cityLine = temp.stringValue();
						}
						else {
							cityLine = null;
						}
					}						
				}
				// A non-German contact country is upper-cased here. A non-German customer country
				// at the customer step overwrites it.
				if( !contact.get( "Country" ).isNull() ) {
					String country = contact.stringValue( "Country" );
					if( !country.equals( "Germany" ) ) {
						landGross = country.toUpperCase();
					}
				}
			}
			// A post box sets streetLine to "" rather than null, so the customer street below is
			// skipped as well. This happens regardless of OnlyCustomerAddress.
			if( contact.hasValue( "PostBox" ) && !contact.get( "PostBox" ).isNull() ) {
				postBox = contact.stringValue( "PostBox" );
				streetLine = "";
			}	
		}





		Document system = projectile.getSystemDocument();
		String newLine = "";
		// The separator must match the output format: an RTF paragraph mark or an HTML line break.
		// It is used only inside firmLine.
		if( system.stringValue( "DisplayOption" ).equals( "RTF" ) ) {
			newLine = "\\par ";
		}
		else {
			newLine = "<br>";
		}				
		
		if( customer != null ) {
			temp = customer.hasValue( "Customer1" ) ? customer.get( "Customer1" ) : null;
			// Customer2, Customer3 and ShortDescription are read only when Customer1 is set.
			if( temp != null && !temp.isNull() ) {
				if( !temp.stringValue().trim().equals( "" ) ) {
					firmLine = temp.stringValue();
					firmDescription = temp.stringValue();
					customer1 = temp.stringValue();
				}					
				temp = customer.hasValue( "Customer2" ) ? customer.get( "Customer2" ) : null;
				if( temp != null && !temp.isNull() && !temp.stringValue().trim().equals( "" ) ) {
					firmLine += newLine + temp.stringValue();					
					firmDescription += " " + temp.stringValue();		
				}
				
				
				// Customer3 is appended unless IgnoreCustomer2Offer is present and true.
				if( config == null || !config.hasValue( "IgnoreCustomer2Offer" ) || !config.booleanValue( "IgnoreCustomer2Offer" ) ) {
					temp = customer.hasValue( "Customer3" ) ? customer.get( "Customer3" ) : null;
					if( temp != null && !temp.isNull() && !temp.stringValue().trim().equals( "" ) ) {
						firmLine += newLine + temp.stringValue();
						firmDescription += " " + temp.stringValue();
					}
				}
				
				// ShortDescription replaces the assembled description entirely; it is not
				// appended.
				if( customer.hasValue( "ShortDescription" ) && !customer.get( "ShortDescription" ).isNull() ) {
					firmDescription = customer.stringValue( "ShortDescription" );
				}
			}				

			// The customer address applies only when the contact step left streetLine null.
			if( streetLine == null ) {
				temp = customer.hasValue( "Address" ) ? customer.get( "Address" ) : null;
				if( temp != null && !temp.isNull() ) {
					streetLine = temp.stringValue();	
					temp = customer.hasValue( "PostalCode" ) ? customer.get( "PostalCode" ) : null;
					if( temp != null && !temp.isNull() ) {
						postalLine = temp.stringValue();							
						temp = customer.hasValue( "City" ) ? customer.get( "City" ) : null;
						if( temp != null && !temp.isNull() ) {
							cityLine = temp.stringValue();
						}
						else {
							cityLine = null;
						}
					}						
				}
			}
			// A customer country of "Germany" leaves any value from the contact step in place.
			if( !customer.get( "Country" ).isNull() ) {
				String country = customer.stringValue( "Country" );
				if( !country.equals( "Germany" ) ) {
					landGross = country.toUpperCase();
				}
			}		
			if( customer.hasValue( "OwnSupplierNumber" ) && !customer.get( "OwnSupplierNumber" ).isNull() ) {
				unsereLieferantenNummer = customer.stringValue( "OwnSupplierNumber" );				
			}			
			if( customer.hasValue( "CustomerNumber" ) && !customer.get( "CustomerNumber" ).isNull() ) {
				kundenZusatzNummer = customer.stringValue( "CustomerNumber" );				
			}								
			if( customer.hasValue( "PaymentTerms" ) && !customer.get( "PaymentTerms" ).isNull() ) {
				zahlungsModalitaeten = customer.stringValue( "PaymentTerms" );				
			}										
		}

		
		if( firmLine != null ) {
			addressFieldMap.put( "Kunde", firmLine );
		}
		else {
			addressFieldMap.put( "Kunde", "" );
		}
		// Whether KundenBezeichnung is filled depends on firmLine, not on firmDescription.
		if( firmLine != null ) {
			addressFieldMap.put( "KundenBezeichnung", firmDescription );			
		}
		else {
			addressFieldMap.put( "KundenBezeichnung", "" );
		}
		
		addressFieldMap.put( "Kunde1", customer1 );
		
		if( nameLine != null ) {
			addressFieldMap.put( "Name", nameLine );
		}
		else {
			addressFieldMap.put( "Name", "" );
		}
		addressFieldMap.put( "Titel", title );
		addressFieldMap.put( "AkademischGrad", academicGrade );		
		
		addressFieldMap.put( "Nachname", surName );	
		
		if( streetLine != null ) {
			addressFieldMap.put( "Strasse", streetLine );
		}
		else {
			addressFieldMap.put( "Strasse", "" );
		}		
		
		addressFieldMap.put( "Hauspostcode", postBox );		
		
		if( postalLine != null ) {
			addressFieldMap.put( "PLZ", postalLine );
		}
		else {
			addressFieldMap.put( "PLZ", "" );
		}			
		
		addressFieldMap.put( "Land", land );		
		addressFieldMap.put( "LandGross", landGross );
		
		// Foreign city names are upper-cased. For example, City "Wien" with Country "Austria"
		// gives LandGross "AUSTRIA" and Ort "WIEN".
		if( !landGross.equals( "" ) ) {
			if( cityLine != null ) {
				cityLine = cityLine.toUpperCase();
			}
		}
		if( cityLine != null ) {
			addressFieldMap.put( "Ort", cityLine );		
		}	
		else {
			addressFieldMap.put( "Ort", "" );
		}		

		addressFieldMap.put( "ZusatzHerr", zusatzHerr );	
		addressFieldMap.put( "Abteilung", abteilung );			
		addressFieldMap.put( "KundenZusatzNummer", kundenZusatzNummer );	
		addressFieldMap.put( "UnsereLieferantenNummer", unsereLieferantenNummer );				
		addressFieldMap.put( "ZahlungsModalitaeten", zahlungsModalitaeten );			
		
		return addressFieldMap;
	}	
	
	/**
	 * Builds the employee and date placeholders for the offer. The offer's employee must not be
	 * null.
	 */
	protected Map writeInfoLine( Document document ) {
		
		Map infoMap = new HashMap();
		
		document.getApplication();
		OfferHeader offerUtil = new OfferHeader( document );
		Document employee = offerUtil.getEmployee();

		String name = "";
		
		String mitarbeiterName = "";
		String mitarbeiterVorname = "";
		
		Value temp = employee.hasValue( "FirstName" ) ? employee.get( "FirstName" ) : null;
		if( temp != null && !temp.isNull() ) {
			// The space is added with the first name, so first name F without a Name gives "F "
			// for Mitarbeiter.
			name += temp.stringValue() + " ";
			mitarbeiterVorname = temp.stringValue();
		}

		if( !employee.get( "Name" ).isNull() ) {
			name += employee.stringValue( "Name" );	
			mitarbeiterName = employee.stringValue( "Name" );			
		}
		infoMap.put( "Mitarbeiter", name );		
		infoMap.put( "MitarbeiterName", mitarbeiterName );	
		infoMap.put( "MitarbeiterVorname", mitarbeiterVorname );
		
		temp = employee.hasValue( "WorkPhone" ) ? employee.get( "WorkPhone" ) : null;
		if( temp != null && !temp.isNull() ) {
			infoMap.put( "Telefon", temp.stringValue() );
		}
		else {
			infoMap.put( "Telefon", "" );
		}
		
		temp = employee.hasValue( "Email" ) ? employee.get( "Email" ) : null;
		if( temp != null && !temp.isNull() ) {
			infoMap.put( "Email", temp.stringValue() );
		}
		else {
			infoMap.put( "Email", "" );
		}		
		
		temp = employee.hasValue( "ShortSign" ) ? employee.get( "ShortSign" ) : null;
		if( temp != null && !temp.isNull() ) {
			infoMap.put( "MitarbeiterKuerzel", temp.stringValue() );
		}
		else {
			infoMap.put( "MitarbeiterKuerzel", "" );			
		}		
		
		if( !employee.get( "Filiale" ).isNull() ) {
			infoMap.put( "MitarbeiterStandort", employee.stringValue( "Filiale" ) );
		}
		else {
			infoMap.put( "MitarbeiterStandort", "" );
		}
		
		// Without an OfferDate, both Datum and DatumFormatiert fall back to the current date.
		temp = document.hasValue( "OfferDate" ) ? document.get( "OfferDate" ) : null;
		if( temp != null && !temp.isNull() ) {
			infoMap.put( "Datum", temp.stringValue() );
			infoMap.put( "DatumFormatiert", formatDate( temp.dateValue(), true ) );			
		}
		else {
			DateTime dt = new DateTime();
			Value val = new Value( dt, (byte) 4 );
			infoMap.put( "Datum", val.toString() );
			infoMap.put( "DatumFormatiert", formatDate( new DateTime(), true ) );
		}

		// DatumHeute and JahrHeute always use the current date, even when the offer has its own
		// OfferDate.
		infoMap.put( "DatumHeute", new DateTime().getDateString() );
		infoMap.put( "JahrHeute", new Value( new DateTime().get( Calendar.YEAR ) ).stringValue() );
		
		return infoMap;
	}	

}
