/*
 * Handles the events of the contact view. View creation, tab changes and toolbar actions reload
 * the supervisor hierarchy. "PrintLetter" and "PrintFax" fill an RTF letter or fax template,
 * through print, with data from the contact, its linked customer, the current user and today's
 * date (formatted by formatDate). The file is written into the system's InvoicePath folder and
 * offered in a download view. "ExportToDatev" books the contact through DatevExport, and
 * "GenerateReportData" builds an XLS report over the single contact.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.report.OutputFormat;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.report.ReportMaker;
import com.infodesire.v20.report.ReportManager;
import com.infodesire.v20.report.definition.StandardReport;
import com.infodesire.v20.report.selection.ReportResult;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.modules.datev.DatevExport;
import de.norvovex.project.Customer;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Action-Listener für das View "Kontakt"
 */
public class ActionListener_Contact implements ExtendedActionListener {

	/**
	 * Dispatches on the action command. Each branch that works on stored data checks the document
	 * state first, shows a dialog and returns when the check fails. The print and Datev branches
	 * reject only state 0, while the report branch accepts nothing but state 1.
	 */
	public void actionPerformed( ActionEvent e ) throws Exception {

		View view        = (View)e.getSource();
		Application app  = view.getApplication();
		// The Projectile component supplies the system document holding InvoicePath and the
		// "Datev" customization checked below.
		Projectile projectile  =
				(Projectile) app.getComponentOfType( Projectile.class );
		Document contact = view.getDocument();


		if ( e.getActionCommand().equals( "AfterToolbarAction" ) ||
				e.getActionCommand().equals( "AfterViewCreation" ) ||
				e.getActionCommand().equals( "AfterTabChange" ) ) {
			Customer.loadContactsHierarchy( view, "Supervisor" );
		}
		else if ( e.getActionCommand().equals( "PrintLetter" ) ||
				e.getActionCommand().equals( "PrintFax" ) ) {
			// Zustand 0: Dokument noch nicht gespeichert
			if ( contact.getState() == 0 ) {
				view.showDialog(
						new ViewDialog( (byte) 1,
								app.getCaption( "System",
										"Please save the Document before performing Actions with it" ),
										null ) );
				return ;
			}

			// The download link and FilesetView both need a ServletApplication, so in any other
			// application type the print action returns without output or message.
			if ( !( app instanceof ServletApplication ) ) {
				return ;
			}
			
			String name = contact.stringValue( "Number" );
			// The contact number becomes part of the file name, so it is purified before use; a
			// number N gives the file Letter_N.rtf.
			name = StringUtils.purifyFileName( name );
			
			Document systemCustomization =  projectile.getSystemDocument();
			String invoicePath =  projectile.getSystemDocument().stringValue( "InvoicePath" );
			String linkURL = ( (ServletApplication) app ).getServletURL() + "File";
			
			// Creates the target folder before the template is written into it.
			new File( invoicePath ).mkdirs();
			// Letters and faxes share the "Letter_" prefix, so both go to the same path for one
			// contact.
			invoicePath = invoicePath + File.separator + "Letter_" + name + ".rtf";
			
			String type = "";
			
			if ( e.getActionCommand().equals( "PrintLetter" ) ) {
				type = "Letter";
			}
			else if ( e.getActionCommand().equals( "PrintFax" ) ) {
				type = "Fax";
			}
			
			// The link handed to print is the servlet URL plus "File?f=$invoices/Letter_" and the
			// purified number.
			print( invoicePath, view.getDocument(),
					linkURL + "?f=" + "$invoices/Letter_" + name, type );
			
			// Offers the written file for download under "$invoices/", in a new window whose
			// caption is taken from the type ("Letter" or "Fax").
			DownloadableFileset set = new DownloadableFileset(
					"$invoices/", (ServletApplication) app, false );
			set.add( "Letter_" + name + ".rtf" );
			
			FilesetView downloadView = new FilesetView(
					(ServletApplication) app,
					app.getCaption( "Application", type ),
					set,
					"_new" );
			// A failure to show the download view goes to the application's exception handling
			// instead of propagating out of the listener.
			try {
				app.show( downloadView );
			}
			catch ( ApplicationException ex ) {
				app.handleException( ex );
			}
			
		}
		else if ( e.getActionCommand().equals( "ExportToDatev" ) ) {
			if ( contact.getState() == 0 ) {
				view.showDialog(
						new ViewDialog( (byte) 1,
								app.getCaption( "System",
										"Please save the Document before performing Actions with it" ),
										null ) );
				return ;
			}
			
			Document datevCustomization =  projectile.getCustomization( "Datev" );
			// The export runs only when a "Datev" customization exists; otherwise the command does
			// nothing and shows no message.
			if( datevCustomization != null )
				DatevExport.dokumentBuchen( contact, false, false );
		}
		else if ( e.getActionCommand().equals( "GenerateReportData" ) ) {
			// Zustand 1: Dokument gespeichert
			if ( contact.getState() != 1 ) {
				view.showDialog(
						new ViewDialog( (byte) 1,
								app.getCaption( "System",
										"Please save the Document before performing Actions with it" ),
										null ) );
				return ;
			}
			
			String reportName = "ContactXLS";

			List<Document> data = new ArrayList<Document>();
			data.add( contact );
			ReportManager reports = (ReportManager)app.getComponentOfType( ReportManager.class );
			// The StandardReport built from the document's caption and template is a fallback. It
			// is replaced by the stored "ContactXLS" definition when loading succeeds; on an
			// AccessException or DatastoreException the error is only logged and the fallback is
			// used.
			ReportDefinition def = new StandardReport( app,
					app.getCaption( "Document", contact.getDocumentType() ),
					app.getTemplate( contact.getType() ) );
			try {
				def = reports.load( reportName, false );
			}
			catch ( AccessException ex ) {

				app.log( ex );
			}
			catch ( DatastoreException ex ) {

				app.log( ex );
			}
			// The report data is a one-element list holding just this contact, rendered as XLS and
			// shown in the view returned with the result.
			ReportResult result = ReportMaker.createReportResult( app, def, data, OutputFormat.XLS );

			app.show( result.getView() );
		}

	}

	/**
	 * Druckt einen Brief bzw. ein Fax über eine Vorlage
	 *
	 */
	protected void print(String file, Document contact, String link, String type) {
		// Takes the application from the contact, and the "Projectile" customization whose
		// PrintAcademicTitle flag decides below whether the title joins the name line.
		Application app = contact.getApplication();	
		Projectile projectile = ( Projectile ) app.getComponentOfType( Projectile.class );
		Document config = projectile.getCustomization( "Projectile" );
	
		// Hole den Pfad fuer das Template, je nach Dokumenttyp
		String name    = "";
		if ( type.equals( "Letter" ) ) {
			// The template path is ApplicationPath, a separator and the LetterTemplate or
			// FaxTemplate property; for a type other than "Letter" or "Fax" it stays empty.
			name = app.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar +
				   app.getSystemProperty( "LetterTemplate" ).stringValue();
		}
		else if ( type.equals( "Fax" ) ) {
			name = app.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar +
				   app.getSystemProperty( "FaxTemplate" ).stringValue();
		}
	
		TemplateReplacer replacer = new TemplateReplacer( name );
		
		// RTF line-break control word, used to put the three company name lines on separate lines.
		String cr = "\\line ";
	
		// Firmenadresse
		String firmaZeile         = null;
		// Address values initialized to null are substituted into the template only when a value
		// is found.
		String nameZeile          = null;
		String strasseZeile       = null;
		String ortZeile           = null;
		String postLeitZahlZeile  = null;
		String abteilung          = null;
		String faxnummer          = null;
		// These values start as empty strings and are always substituted, so their placeholders
		// are replaced even when the contact has no data for them.
		String zusatzHerr          = "";
		String hausPostCode        = "";
		String akademischGrad		= "";
		String anrede				= "";
		String nachname			= "";
	
		if ( contact != null ) {
			// The name line starts with the gender caption, or else with the title caption. With
			// gender caption G, title caption T, first name A and last name B, and
			// PrintAcademicTitle set, the result is "G T A B"; without the flag it is "G A B".
			if ( !contact.getValue( "Gender" ).isNull() ) {
				nameZeile = app.getCaption( "Value." + "Gender",
						contact.stringValue( "Gender" ) );
			}
			else if ( !contact.getValue( "Title" ).isNull() ) {
				if ( nameZeile != null && nameZeile.length() > 1 ) {
					nameZeile = " ";
				}
				else {
					nameZeile = "";
				}
				nameZeile = nameZeile + app.getCaption( "Value.Title",
						contact.stringValue( "Title" ) );
			}
			
			anrede = app.getCaption( "Value.Gender",
						contact.stringValue( "Gender" ) );
	
			// The title is appended only when Gender is also set; without Gender the title already
			// opened the line in the else branch above, so it never appears twice.
			if (config != null && config.hasValue("PrintAcademicTitle") && config.booleanValue("PrintAcademicTitle") && !contact.getValue("Title").isNull() && !contact.getValue( "Gender" ).isNull()) {
				nameZeile = nameZeile + " " + app.getCaption( "Value.Title",
						contact.stringValue( "Title" ) );
			}
			
			// AkademischGrad receives the title caption whatever the PrintAcademicTitle flag says.
			if ( !contact.getValue( "Title" ).isNull() ) {
				akademischGrad = app.getCaption( "Value.Title",
						contact.stringValue( "Title" ) );
			}
	
			// Ensures a non-null string before concatenation, since Java would otherwise insert
			// the text "null".
			if ( nameZeile == null ) {
				nameZeile = "";
			}
			Value temp = contact.getValue( "ContactFirstName" );
			if ( temp != null && !temp.isNull() && ! temp.stringValue().trim().equals( "" ) ){
				nameZeile = nameZeile + " " +  temp.stringValue();
			}
			nameZeile = nameZeile + " " + contact.stringValue( "ContactName" );
			// Trimming removes the leading space left when the line started empty; for example " A
			// B" becomes "A B".
			nameZeile = nameZeile.trim();
			
			nachname = contact.stringValue( "ContactName" );
	
			temp = contact.getValue( "Address" );
			// Postal code, city and fax are read from the contact only when it has a non-blank
			// Address. Otherwise they stay null and are filled from the customer further down.
			if ( temp != null && !temp.isNull()  ) {
				if ( ! temp.stringValue().trim().equals( "" ) ) {
					strasseZeile = temp.stringValue();
	
					temp = contact.getValue( "PostalCode" );
					if ( temp != null && !temp.isNull() &&
							! temp.stringValue().trim().equals( "" ) ) {
						postLeitZahlZeile = temp.stringValue().trim();
					}
						
	
					temp = contact.getValue( "City" );
					if ( temp != null && !temp.isNull() ) {
						if ( ! temp.stringValue().trim().equals( "" ) ) {
							ortZeile = temp.stringValue();
						}
					}
					else {
						ortZeile = null;
					}
	
					temp = contact.getValue( "FaxNumber" );
					if ( temp != null && !temp.isNull() ) {
						if ( ! temp.stringValue().trim().equals( "" ) ) {
							faxnummer = temp.stringValue();
						}
					}
					else {
						faxnummer = null;
					}
				}
	
				// The "r" suffix for ZusatzHerr is chosen from Gender "Male", or, without a
				// gender, from a title starting with "Mister". It is only set when the contact's
				// Address value is present.
				if ( contact.hasValue( "Gender" ) && !contact.getValue( "Gender" ).isNull() ) {
					if ( contact.stringValue( "Gender" ).equals( "Male" ) ) {
						zusatzHerr = "r";
					}
				}
				else if ( contact.hasValue( "Title" ) &&
						!contact.getValue( "Title" ).isNull() ) {
					if ( contact.stringValue( "Title" ).startsWith( "Mister" ) ) {
						zusatzHerr = "r";
					}
				} // if
	
			} // if
	
			temp = contact.getValue( "Department" );
			if ( temp != null && !temp.isNull() ) {
				if ( ! temp.stringValue().trim().equals( "" ) ) {
					abteilung = temp.stringValue();
				}
			}
			else {
				abteilung = null;
			}
	
	
			// Hole Kunden-Info
			Document customer = null;
	
			// Loads the linked customer. Datastore or access failures go to handleException and
			// leave customer null, so the company block and address fallbacks are skipped.
			if ( contact.getValue( "Customer" ) != null &&
					!contact.getValue( "Customer" ).isNull() ) {
				try {
					customer = app.getDocument(	contact.documentLinkValue( "Customer" ) );
				}
				catch ( DatastoreException ex ) {
					app.handleException( ex );
	
				}
				catch ( com.infodesire.v20.access.AccessException ex ) {
					app.handleException( ex );
				}
			}
	
			if ( customer != null ) {
				
				// Erzeuge Firmenadress-Block
				temp = customer.getValue( "Customer1" );
				// The company block needs a non-null Customer1. Non-blank parts are joined with
				// cr; for example, "X" and "Y" give "X\line Y", and a blank Customer1 with
				// Customer2 "Y" gives just "Y".
				if ( temp != null && !temp.isNull() ) {
					if ( ! temp.stringValue().trim().equals( "" ) ) {
						firmaZeile = temp.stringValue();
					}
					temp = customer.getValue( "Customer2" );
					if ( temp != null && !temp.isNull() &&
							! temp.stringValue().trim().equals( "" ) ) {
						firmaZeile = ( firmaZeile == null ? "" : firmaZeile + cr ) + temp.stringValue();
					}
					temp = customer.getValue( "Customer3" );
					if ( temp != null && !temp.isNull() &&
							! temp.stringValue().trim().equals( "" ) ) {
						firmaZeile = ( firmaZeile == null ? "" : firmaZeile + cr ) + temp.stringValue();
					}
	
					// Customer values fill only fields still null from the contact, and unlike
					// contact values they are not checked for being blank.
					if ( strasseZeile == null ) {
						temp = customer.getValue( "Address" );
						if ( temp != null && !temp.isNull() ) {
							strasseZeile = temp.stringValue();
						}
					}
					
					if ( faxnummer == null ) {
						temp = customer.getValue( "FaxNumber" );
						if ( temp != null && !temp.isNull() ) {
								faxnummer = temp.stringValue();
							}
						}
						
					if ( postLeitZahlZeile == null ) {
						temp = customer.getValue( "PostalCode" );
						if ( temp != null && !temp.isNull() ) {
								postLeitZahlZeile = temp.stringValue().trim();
						}
					}
	
					if ( ortZeile == null ) {
						temp = customer.getValue( "City" );
						if ( temp != null && !temp.isNull() ) {
								ortZeile = temp.stringValue();
						}
						else {
							ortZeile = null;
						}
					}
				} // if
			} // if
	
			if ( contact.hasValue( "PostBox" ) && !contact.getValue( "PostBox" ).isNull() ) {
				hausPostCode = contact.stringValue( "PostBox" );
			}
		}
	
		// Belege alle Variablen
	
		replacer.replace( "Datum", app.now().getDateString() );
		// Datum uses the DateTime's own date string, while DatumFormatiert uses the long German
		// form from formatDate.
		replacer.replace( "DatumFormatiert", formatDate( app.now() ) );
	
	
	
		if ( firmaZeile != null ) {
			replacer.replace( "Kunde", firmaZeile );
		}
	
		if ( nameZeile != null ) {
			replacer.replace( "Name", nameZeile );
		}
	
		if ( strasseZeile != null ) {
			replacer.replace( "Strasse", strasseZeile );
		}
	
		if ( postLeitZahlZeile != null ) {
			replacer.replace( "PLZ", postLeitZahlZeile );
		}
	
		if ( ortZeile != null ) {
			replacer.replace( "Ort", ortZeile );
		}
	
		if ( abteilung != null ) {
			replacer.replace( "Abteilung", abteilung );
		}
	
		if ( faxnummer != null ) {
			replacer.replace( "Fax", faxnummer );
		}
		
	
	
		// These placeholders are replaced unconditionally, using the empty defaults when nothing
		// was found.
		replacer.replace( "ZusatzHerr", zusatzHerr );
		replacer.replace( "Titel", anrede );
		replacer.replace( "AkademischGrad", akademischGrad );
		replacer.replace( "Nachname", nachname );
	
		replacer.replace( "HPC", hausPostCode );
	
		// Employee placeholders come from the user returned by Projectile. Without a user, only
		// Funktion is substituted, and it is left empty.
		Document user = projectile.getUser();
		String mitarbeiterFunktion = "";
		if ( user != null ) {
			replacer.replace( "Mitarbeiter", user.getDisplayName( false ) );
	
			String mitarbeiterVornameName = "";
			if ( !user.getValue( "FirstName" ).isNull() ) {
				mitarbeiterVornameName = mitarbeiterVornameName + user.stringValue( "FirstName" )
				+ " ";
			}
	
			// Produces "FirstName Name", or just the Name when the first name is null.
			mitarbeiterVornameName = mitarbeiterVornameName + user.stringValue( "Name" );
			replacer.replace( "MitarbeiterVorNameName", mitarbeiterVornameName );

			// hasValue is checked before getValue, so a user document without a ShortSign field
			// leaves MitarbeiterKuerzel unreplaced.
			Value value = user.hasValue("ShortSign") ? user.getValue("ShortSign") : null;
			if (value != null && !value.isNull()) {
				replacer.replace("MitarbeiterKuerzel", value.stringValue());
			}
	
			if ( user.hasValue( "Function" ) && !user.getValue( "Function" ).isNull() ) {
				mitarbeiterFunktion = user.stringValue( "Function" );
			}
	
		} // if
	
		replacer.replace( "Funktion", mitarbeiterFunktion );
	
		// Writes the filled template to the target file, passing the download link along, and only
		// then finalizes the replacer.
		replacer.print( file, link );
		replacer.finalize();
	}
	
	/**
	 * Builds a long German date from the day, month and year fields. Calendar.MONTH is zero-based,
	 * so 0 maps to "Januar" and 11 to "Dezember"; any other value leaves the month empty.
	 */
	private static String formatDate( DateTime date ) {
		String formatedDate = "";
		DateTime rawDate = new DateTime( date );
		int tagInt = rawDate.get( Calendar.DAY_OF_MONTH );	
		String tag = (new Value( tagInt )).toString();
		int jahrInt = rawDate.get( Calendar.YEAR );
		String jahr = (new Value( jahrInt )).toString();
		String monat = "";
		int monatInt = rawDate.get( Calendar.MONTH );
		if ( monatInt == 0 ) { monat = "Januar"; }
		else if ( monatInt == 1 ) { monat = "Februar"; }
		else if ( monatInt == 2 ) { monat = "M\u00e4rz"; }
		else if ( monatInt == 3 ) { monat = "April"; }
		else if ( monatInt == 4 ) { monat = "Mai"; }
		else if ( monatInt == 5 ) { monat = "Juni"; }
		else if ( monatInt == 6 ) { monat = "Juli"; }
		else if ( monatInt == 7 ) { monat = "August"; }
		else if ( monatInt == 8 ) { monat = "September"; }
		else if ( monatInt == 9 ) { monat = "Oktober"; }
		else if ( monatInt == 10 ) { monat = "November"; }
		else if ( monatInt == 11 ) { monat = "Dezember"; }
		// Day 7, month index 2 and year Y give "7. März Y".
		formatedDate = tag + ". " + monat + " " + jahr;
		
		return formatedDate;
	}

}
