/*
 * Builds one RTF effort sheet for each project team member from a template, then shows all
 * generated files to the user as a downloadable set. Team members are resolved from the
 * ProjectTeam links and sorted. For each member, the template is filled with customer address
 * fields, project data, responsible persons, an offer number and a table of that member's jobs.
 * Each sheet is written under the InvoicePath directory of the system document, and its file name
 * is added to a fileset rooted at "$invoices/". The run only proceeds inside a ServletApplication,
 * whose servlet URL is used for the file links.
 */
package de.norvovex.project.printing;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.DescriptiveSorting;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * Die Klasse druckt für ein Projekt einen Leistungsschein aus. Dafür
 * werden die Informationen zum Mitarbeiter und dessen Arbeitspakete in das RTF-Dokument
 * geschrieben.
 *
 */
public class ProjectEffortSheet {

	
	/**
	 * Does nothing for a null document or a non-servlet application. Project-level values are
	 * re-read inside the employee loop, so every sheet gets its own TemplateReplacer and its own
	 * copy of the data. With an empty team no sheet is written, but an empty fileset view is still
	 * shown.
	 */
	public static void print( Document projectDoc ) {
		if ( projectDoc != null ) {
			Application application = projectDoc.getApplication();
			Projectile projectile = ( Projectile )application.getComponentOfType( Projectile.class );
			// The ServletApplication casts further down depend on this check. The Projectile
			// lookup just above runs before it.
			if ( !( application instanceof ServletApplication ) ) {
				return;
			}
			String projectNumber = projectDoc.stringValue( "Number" );
			projectNumber = StringUtils.purifyFileName( projectNumber );
			(( Projectile )application.getComponentOfType( Projectile.class )).getSystemDocument();
			// The fileset refers to files relative to "$invoices/", so only the bare file name is
			// added for each employee at the end of the loop.
			DownloadableFileset fileset = new DownloadableFileset( "$invoices/", (ServletApplication)application, false );
			// Mitarbeiterliste
			// ----------
			Collection projectTeam = projectDoc.collectionValue( "ProjectTeam" );
			CollectionDocument employees = new CollectionDocumentImpl( application );
			for ( int teamIndex = 0; teamIndex < projectTeam.size(); teamIndex++ ) {
				DocumentLink empLink = projectTeam.get( teamIndex ).documentLinkValue();
				// Access control is switched off on each link, so the member is read regardless of
				// the current user's rights. An AccessException still leaves that member out
				// silently, while datastore errors are logged and the member is skipped.
				empLink.setAccessControl( false );
				try {
					Document employeeDoc = application.getDocument( empLink );
					if ( employeeDoc != null ) {
						employees.addDocument( employeeDoc );
					}
				} catch ( DatastoreException ex ) {
					application.log( ex );
				} catch ( AccessException ex ) {
					// Benutzer darf Mitarbeiter nicht anzeigen
				}
			}
			// Sorting fixes the order in which sheets are produced and added to the fileset.
			employees.sort( new DescriptiveSorting( application ) );
			// Leistungsschein wird für jeden Mitarbeiter erstellt
			for ( int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++ ) {
				Document employeeDoc = employees.getDocument( employeeIndex );
				// Pfad für die Leistungsscheine
				String printFileName = projectile.getSystemDocument().stringValue("InvoicePath");
				String fileServlet = (( ServletApplication )application ).getServletURL() + "File";
				// Ordner mit dem Pfad wird angelegt, falls er nicht existiert
				new File( printFileName ).mkdirs();
				String employeeName = "";
				// The name is FirstName, a space and Name when a first name is set, otherwise just
				// Name. The purified form goes into the file name, while the raw form is printed
				// as Berater.
				if ( !employeeDoc.getValue( "FirstName" ).isNull() ) {
					employeeName = employeeName + employeeDoc.stringValue( "FirstName" ) + " ";
				}
				employeeName = employeeName + employeeDoc.stringValue( "Name" );
				// Example: with InvoicePath D, project number N and purified name E, the sheet
				// goes to D plus the separator plus "Leistungsschein_Projekt_N_MA_E.rtf". Two
				// members whose names purify to the same string therefore share one path.
				String employeeNameStr = StringUtils.purifyFileName( employeeName );
				// Dateiname enthält die Projektnummer und den Mitarbeiternamen
				printFileName = printFileName + File.separator + "Leistungsschein_Projekt_" + projectNumber + "_MA_" +
						employeeNameStr + ".rtf";
				// The template path is ApplicationPath joined with the ProjectEffortSheetTemplate
				// system property, and a new TemplateReplacer is built from it for every employee.
				String sheetTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue() +
						File.separatorChar + application.getSystemProperty( "ProjectEffortSheetTemplate" ).stringValue();
				TemplateReplacer template = new TemplateReplacer( sheetTemplate );
				// Filialkalender wird für die Anzahl an Arbeitsstunden pro Tag benutzt
				double workingHoursDay = 8.0;
			    // Einstellungsdokument wird geladen
				Document configDoc = projectile.getConfig();
				if ( configDoc != null ) {
					if ( !configDoc.getValue( "Filiale" ).isNull() ) {
						Value branch = configDoc.getValue( "Filiale" );
					    Calendar calendar = projectile.getCalendar( branch.stringValue() );
						if ( calendar != null ) {
							workingHoursDay = calendar.getWorkingHoursDay();
						}
					}
					// A calendar without positive working hours falls back to 8.0, which keeps the
					// hours-to-days division below from dividing by zero. Without a config
					// document the initial 8.0 stays.
					if ( workingHoursDay <= 0.0 ) {
						workingHoursDay = 8.0;
					}
		        }
				// Kundenadresse in das Dokument schreiben
				Project projectUtil = new Project( projectDoc );
				// writeAddress is called with null as its first argument and returns placeholder
				// names mapped to text. Each pair is substituted in the template.
				Map addressFieldMap = OfferPrintOut.writeAddress( null, projectUtil, application );
				Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
				while( addressFieldIterator.hasNext() ) {
					String addressFieldKey = ( String )addressFieldIterator.next();
					String addressField = ( String )addressFieldMap.get( addressFieldKey );
					template.replace( addressFieldKey, addressField );
				}
				String berater = employeeName;
				String projectManager = "";
				Collection managers = projectDoc.collectionValue( "ProjectManagers" );
				// Only the first entry of ProjectManagers is used. FirstName and Name are each
				// added only when set, so a manager with neither, or one that cannot be read,
				// leaves the value empty.
				if ( managers.size() > 0 ) {
					DocumentLink managerLink = managers.get( 0 ).documentLinkValue();
					managerLink.setAccessControl( false );
					try {
						Document managerDoc = application.getDocument( managerLink );
						if ( managerDoc != null ) {
							if ( !managerDoc.getValue( "FirstName" ).isNull() ) {
								projectManager = managerDoc.stringValue( "FirstName" ) + " ";
							}
							if ( !managerDoc.getValue( "Name" ).isNull() ) {
								projectManager = projectManager + managerDoc.stringValue( "Name" );
							}
						}
					} catch ( DatastoreException ex ) {
						application.log ( ex );
					} catch ( AccessException ex ) {
					}
				}
				String projectNummer = projectDoc.stringValue( "Number" );
				String projectBeschreibung = "";
				if ( !projectDoc.getValue( "Description" ).isNull() ) {
					projectBeschreibung = projectDoc.stringValue( "Description" );
				}
				String projectBeschreibungKurz = "";
				// ShortDescription and NoteEffort are checked with hasValue before their null
				// test, unlike Description and the other project fields.
				if ( projectDoc.hasValue( "ShortDescription" ) && !projectDoc.getValue( "ShortDescription" ).isNull() ) {
					projectBeschreibungKurz = projectDoc.stringValue( "ShortDescription" );
				}
				String auftragsArt = "";
				if ( !projectDoc.getValue( "TypeCommision" ).isNull() ) {
					// TypeCommision and BillingType are stored as keys and printed through their
					// captions in the Value.TypeCommision and Value.BillingType groups.
					auftragsArt = application.getCaption( "Value.TypeCommision", projectDoc.stringValue( "TypeCommision" ) );
				}
				String abrechnungReisen = "";
				if ( !projectDoc.getValue( "BillingType" ).isNull() ) {
					abrechnungReisen = application.getCaption( "Value.BillingType", projectDoc.stringValue( "BillingType" ) );
				}
				String geplanterTermin = "";
				// The planned period becomes "begin - end". With only an end date it starts with "
				// - ", and with only a begin date it is just that date.
				if ( !projectDoc.getValue( "ProjectBeginDatePlanning" ).isNull() ) {
					geplanterTermin = projectDoc.stringValue( "ProjectBeginDatePlanning" );
				}
				if ( !projectDoc.getValue( "ProjectEndDatePlanning" ).isNull() ) {
					geplanterTermin = geplanterTermin + " - " + projectDoc.stringValue( "ProjectEndDatePlanning" );
				}
				String bemerkungLeistung = "";
				if ( projectDoc.hasValue( "NoteEffort" ) && !projectDoc.getValue( "NoteEffort" ).isNull() ) {
					bemerkungLeistung = projectDoc.stringValue( "NoteEffort" );
				}
				String angebotsNummer = "";
				// The offer number is the Description of the first OfferHeader that links to this
				// project with status INCLUDED, after sorting with sort("OfferDate", false).
				// Access control is off, and no hit leaves the number empty.
				Query query = new Query();
				query.setDocumentType( "OfferHeader" );
				query.setAccessControl( false );
				query.add( Query.exp( "Project", "=", new Value( projectDoc.createDocumentLink() ) ) );
				query.add( Query.exp( "OfferStatus", "=", new Value( OfferStatus.INCLUDED.toString() ) ) );
				Sorting sorting = new Sorting( application );
				sorting.sort( "OfferDate", false );
				query.setSorting( sorting );
				CollectionDocument offers = application.performQuery( query );
				if ( offers.getDocumentCount() > 0 ) {
					Document offerDoc = offers.getDocument( 0 );
					angebotsNummer = offerDoc.stringValue("Description");
				}
				String kontraktNummer = "";
				String kontraktDatum = "";
				String bestNummer = "";
				// BDM aus dem Projekt wird in das Dokument geschrieben
				String bdm = "";
				// BDM and ACM are resolved the same way: the link field must exist and be set,
				// followLink is called with false, and the name is built like the employee name.
				// Access errors are ignored and datastore errors logged, and both leave the value
				// empty.
				if ( projectDoc.hasValue("BusinessDevelopmentManager") && !projectDoc.getValue("BusinessDevelopmentManager").isNull() ) {
					try {
						Document bdmDoc = projectDoc.followLink("BusinessDevelopmentManager", false);
						if ( bdmDoc != null ) {
							if ( !bdmDoc.getValue("FirstName").isNull() ) {
								bdm = bdmDoc.stringValue("FirstName") + " ";
							}
							bdm = bdm + bdmDoc.stringValue( "Name" );
						}
					} catch ( DatastoreException ex ) {
						application.log ( ex );
					} catch ( AccessException ex ) {
					}
				}
				// ACM aus dem Projekt wird in das Dokument geschrieben
				String acm = "";
				if ( projectDoc.hasValue("ContentManager") && !projectDoc.getValue("ContentManager").isNull() ) {
					try {
						Document acmDoc = projectDoc.followLink("ContentManager", false);
						if ( acmDoc != null ) {
							if ( !acmDoc.getValue("FirstName").isNull() ) {
								acm = acmDoc.stringValue("FirstName") + " ";
							}
							acm = acm + acmDoc.stringValue( "Name" );
						}
					} catch ( DatastoreException ex ) {
						application.log ( ex );
					} catch ( AccessException ex ) {
					}
				}
				if ( !projectDoc.getValue( "OrderNumber" ).isNull() ) {
					kontraktNummer = projectDoc.stringValue( "OrderNumber" );
				}
				if ( !projectDoc.getValue( "OrderDate" ).isNull() ) {
					kontraktDatum = projectDoc.stringValue( "OrderDate" );
				}
				String kundenNummer = "";
				// The customer number is the ContactNumber of the customer returned by the Project
				// helper. It is empty when there is no customer or no number.
				Document customerDoc = projectUtil.getCustomer();
				if ( customerDoc != null ) {
					if ( !customerDoc.getValue("ContactNumber").isNull() ) {
						kundenNummer = customerDoc.stringValue("ContactNumber");
					}
				}
				// Für die Kosten der Arbeitpakete wird ein Cache benutzt um
				// die Berechnung zu beschleunigen
				// ----------
				ComputationCache recalculateCache = projectile.getComputationCache();
				// enthält alle Arbeitspakete zu dem Projekt
				CollectionDocument jobs = projectUtil.getJobs( true, false );
				// Sorting gives the table rows a stable order.
				jobs.sort( new DescriptiveSorting( application ) );
				// Ressourcentabelle wird mit "leerer" Positionsdaten gefüllt, wenn der
				// Mitarbeiter für das Projekt nicht verplant wurde
				boolean tableFilled = false;
				for ( int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++ ) {
					Document jobDoc = jobs.getDocument( jobIndex );
					// nur Jobs des Mitarbeiters werden für das Formular genutzt
					if ( jobDoc.getValue( "Employee" ).compareTo( ( byte )0, new Value( employeeDoc.createDocumentLink() ) ) ) {
						// EstimatedTime in hours is divided by workingHoursDay and printed with
						// two decimals. For example, 20 hours at 8 hours a day gives 2.5 days.
						String number = jobDoc.stringValue( "Number" );
						String description = "";
						if ( !jobDoc.getValue( "Description" ).isNull() ) {
							description = jobDoc.stringValue( "Description" );
						}
						// Arbeitszeit wird in Arbeitstage umgewandelt
						String estTimePt = StringUtils.printPrecision( ( (jobDoc.doubleValue( "EstimatedTime" ) )/
								workingHoursDay ), 2 );
						String span = "";
						if ( !jobDoc.getValue( "BeginDatePlanning" ).isNull() ) {
							// Job dates are printed with getDateString, whereas the project's
							// planned dates above use stringValue.
							span = jobDoc.dateValue( "BeginDatePlanning" ).getDateString();
						}
						if ( !jobDoc.getValue( "EndDatePlanning" ).isNull() ) {
							span = span + " - " + jobDoc.dateValue( "EndDatePlanning" ).getDateString();
						}
						Job jobUtil = new Job( jobDoc );
						String jobPrice = "";
						// When the external hourly price cannot be computed, the error is logged
						// and Preis stays empty for that row, but the row is still written.
						try {
							double hourlyPriceExternal = jobUtil.getHourlyPriceExternal( recalculateCache, true );
							jobPrice = StringUtils.printPrecision( hourlyPriceExternal, 2 );
						} catch ( DatastoreException ex ) {
							application.log ( ex );
						}
						// Daten werden in das Dokument geschrieben
						template.replacePosition( "Jobs", "Nummer", number );
						template.replacePosition( "Jobs", "Bezeichnung", description );
						template.replacePosition( "Jobs", "Dauer", estTimePt );
						template.replacePosition( "Jobs", "Spanne", span );
						template.replacePosition( "Jobs", "Preis", jobPrice );
						tableFilled = true;
					}
				}
				if ( !tableFilled ) {
					// The fallback row fills all five columns with single spaces rather than empty
					// strings.
					template.replacePosition( "Jobs", "Nummer", " " );
					template.replacePosition( "Jobs", "Bezeichnung", " ");
					template.replacePosition( "Jobs", "Dauer", " ");
					template.replacePosition( "Jobs", "Spanne", " ");
					template.replacePosition( "Jobs", "Preis", " ");
				}
				template.replace( "Berater", berater );
				template.replace( "ProjektManager", projectManager );
				template.replace( "ProjektNummer", projectNummer );
				template.replace( "ProjektBeschreibung", projectBeschreibung );
				template.replace( "ProjektBeschreibungKurz", projectBeschreibungKurz );
				template.replace( "AuftragsArt", auftragsArt );
				template.replace( "AbrechnungReisen", abrechnungReisen );
				template.replace( "GeplanterTermin", geplanterTermin );
				template.replace( "BemerkungLeistung", bemerkungLeistung );
				template.replace( "AngebotsNummer", angebotsNummer );
				template.replace( "KontraktNummer", kontraktNummer );
				template.replace( "KontraktDatum", kontraktDatum );
				template.replace( "BestNummer", bestNummer );
				template.replace( "BDM", bdm );
				template.replace( "ACM", acm );
				template.replace( "KundenNummer", kundenNummer );
				// print writes the filled template to printFileName and receives a link made of
				// the servlet URL plus "File" and a path under $invoices. finalize is then called
				// explicitly before the loop moves on.
				template.print( printFileName, fileServlet + "?f=" + "$invoices/Leistungsschein_" + projectNumber );
			    template.finalize();
			    // This name repeats the file name part of printFileName, so both must be changed
			    // together.
			    fileset.add( "Leistungsschein_Projekt_" + projectNumber + "_MA_" + employeeNameStr + ".rtf");
			}
			// After all employees, one FilesetView captioned from the Application group lists
			// every generated sheet and opens with target "_new". An ApplicationException from
			// show is passed to handleException.
			FilesetView filesetView = new FilesetView( 
					(ServletApplication)application, 
					application.getCaption( "Application", "Leistungsschein" ),
					fileset,
					"_new" );
			try {
			    application.show( filesetView );
			} catch ( ApplicationException ex ) {
			    application.handleException( ex );
			}
		}
	}
}
