/*
 * Builds an employee's effort sheet as an RTF file from a template. showSelectionDialog fills a
 * temporary document with Start, End, a Projects select box and a hidden Employee link, and shows
 * it in an input dialog. The dialog's listener checks the input and calls print. print resolves
 * the projects, gathers their numbers, descriptions, customers and this employee's jobs, then
 * queries time trackings in the date range for those jobs. It fills the template's fields and
 * rows, writes the file under the invoice path and shows a download view; formatDate and format
 * build the month caption for the header.
 */
package de.norvovex.tracking_2.util;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.gui.SimpleInputDialog;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Prints the effort sheet for an employee
 */
public class PrintEffortSheet {


	/**
	 * Displays a dialog to select date(s) and projects for the effort sheet
	 * @param employee The employee document
	 */
	public static void showSelectionDialog( Document employee,
		ValueList projects ) {

		// Without an employee no dialog is shown at all.
		if ( employee == null )
			return;

		final Application app = employee.getApplication();

		// Default: Start of last month and end of last month
		DateTime start = new DateTime();
		// Moving to day 1 before going back a month keeps the start on the first. A call on the
		// 17th of a month yields the 1st of the previous month.
		start.set( Calendar.DAY_OF_MONTH, 1 ); // Start of month
		start.add( Calendar.MONTH, -1 ); // Move to last month
		start.setMidnight( false );
		// End copies start and goes to the first of the following month minus one day, so it is
		// the last day of the same month, e.g. the 28th or 29th for February.
		DateTime end = new DateTime( start );
		end.add( Calendar.MONTH, 1 ); // Go to next month
		end.add( Calendar.DAY_OF_MONTH, -1 ); // move start of next month to last
		end.setMidnight( false );

		final Document d = new DocumentImpl( app );

		// Add properties Start, End, Projects and Employee temporarily
		try {

			// (byte) 4: date value type
			d.addValue( "Start", new Value( (byte) 4 ), false );
			d.setValue( "Start", start );

			d.addValue( "End", new Value( (byte) 4 ), false );
			d.setValue( "End", end );

			// The select box draws its choices from a per-employee collection whose id ends with
			// the employee's "Employee" value.
			final String collectionId = "TTProjects_Of_" + employee.stringValue( "Employee" );
			d.addValue( "Projects", new Value( new ValueListImpl( app ) ), false );
			d.setProperty( "Projects", "Collection", new Value( collectionId ) );
			d.setProperty( "Projects", "DefaultType", new Value( "DOCUMENT_LINK" ) );
			d.setProperty( "Projects", "IsSelectBox", new Value( "1" ) );
			d.setProperty( "Projects", "AllowDuplicates", new Value( false ) );
			d.setProperty( "Projects", "ShowNew", new Value( false ) );
			d.setProperty( "Projects", "AutoTranslate", new Value( false ) );
			d.setProperty( "Projects", "AllowedDocumentType", new Value( "Project" ) );

			// The employee is carried inside the dialog document as a hidden link, because the
			// listener reads everything back from the view's document.
			d.addValue( "Employee", new Value( employee.createDocumentLink() ), false );
			d.setProperty( "Employee", "Visible", new Value( false ) );

		} catch ( DuplicateValueException ex ) {} // Cannot occur. Values do not yet exist


		String title = app.getCaption( "TimeTracker",
			"Print effort sheet" );
		String description = app.getCaption( "TimeTracker",
			"Please select date frame and projects concerned" );

		SimpleInputDialog dialog = new SimpleInputDialog( "<STRONG>" +
			title + "</STRONG><BR>" + description, d, new ExtendedActionListener() {

				@Override
				public void actionPerformed( ActionEvent e ) throws Exception {

					// Get the dialog's view
					View v = (View) e.getSource();
					// This d is the document of the view that fired the event, not the outer local
					// of the same name.
					Document d = v.getDocument();
					Application a = d.getApplication();

					Document employee = d.followLink( "Employee", false );

					ValueList projects = d.collectionValue( "Projects" );
					// An empty project selection shows an error and leaves the dialog open without
					// printing.
					if ( projects.size() < 1 ) {
						String error = a.getCaption( "Application", "One project has to be selected" );
						v.showDialog( new ViewDialog( (byte) 2, error, null ) );
						return;
					}

					DateTime start = null;
					// Null values are checked before dateValue is read; a cleared Start or End
					// field leads to the error below.
					if ( !d.getValue( "Start" ).isNull() )
						start = d.dateValue( "Start" );

					DateTime end = null;
					if ( !d.getValue( "End" ).isNull() )
						end = d.dateValue( "End" );

					if ( start == null || end == null ) {
						String error = a.getCaption( "Application",
							"Begin and end date have to be set" );
						v.showDialog( new ViewDialog( (byte) 2, error, null ) );
						return;
					}

					PrintEffortSheet.print( employee, projects, start, end );

				}
			} );

		try {
			// Any ApplicationException from showing the dialog is passed to the application's
			// handler, not thrown.
			app.show( dialog );
		} catch ( ApplicationException ex ) {
			app.handleException( ex );
		}
	}


	/**
	 * Prints the effort sheet
	 * @param employee The employee
	 * @param projects The selected projects
	 * @param begin Begin timestamp
	 * @param end End timestamp
	 */
	private static void print( Document employee, ValueList projects,
		DateTime begin, DateTime end ) {

		Application app = employee.getApplication();
		Projectile projectile = (Projectile) app.getComponentOfType( Projectile.class );

		String number = "";
		String description = "";
		String empl = "";

		String customer = "";

		// The month caption is fixed before any project is loaded, from the begin and end months
		// only.
		String zeit = formatDate( app, begin, end);

		// Iterate over all projects
		final int max = projects.size();
		CollectionDocument ps = new CollectionDocumentImpl( app );
		// Links that resolve to null are skipped, and datastore or access failures are logged. The
		// remaining projects still reach the sheet.
		for( int i = 0; i < max; i++ ) {
			try {
				Document projectDocument = app.getDocument(
						projects.get( i ).documentLinkValue() );
				if ( projectDocument != null )
					ps.addDocument( projectDocument );
			} catch( DatastoreException ex ) {
				app.log( ex );
			} catch( AccessException ex ) {
				app.log( ex );
			}
		}

		// Compile some data
		Set customerTable = new HashSet();
		Vector jobs = new Vector();
		for ( int i=0; i < ps.getDocumentCount(); i++ ) {

			Document projectDoc = ps.getDocument( i );

			number += projectDoc.stringValue( "Number" );
			description += projectDoc.stringValue( "Description" );

			// The RTF separator ",\par " goes only between entries, so two projects A and B give
			// "A,\par B".
			if ( i < ps.getDocumentCount()-1 ) {
				number += ",\\par ";
				description += ",\\par ";
			}

			// Find project customer
			try {

				// A failure reading the customer link is logged; the project's number, description
				// and jobs are still used.
				Document cust = projectDoc.followLink("Customer", false);
				if (cust != null)
					customerTable.add( cust );

			} catch (Exception ex) {
				app.log( ex );
			}

			// Only the project's jobs whose Employee value matches a link to this employee add
			// their "Job" string to the list that later limits the query.
			Project p = new Project( projectDoc );
			CollectionDocument work = p.getJobs( true, false );
			for ( int j=0; j < work.getDocumentCount(); j++ ) {

				Document job = work.getDocument( j );

				if ( job.getValue( "Employee" ).compareTo( (byte) 0,
						new Value( employee.createDocumentLink() ) ) ) {
					jobs.add( job.stringValue( "Job" ) );
				}
			}
		}

		// Customer order follows HashSet iteration and is not fixed. Each customer gives
		// Customer1, then Customer2 and Customer3 after a literal "\n" when set, with " ,\n "
		// between customers.
		Iterator crawler = customerTable.iterator();
		while ( crawler.hasNext() ) {
				Document cust_d = (Document) crawler.next();
				customer += cust_d.stringValue( "Customer1" );
				if ( !cust_d.getValue("Customer2").isNull() )
					customer += " \\n" + cust_d.stringValue( "Customer2" );
				if ( !cust_d.getValue("Customer3").isNull() )
					customer += " \\n" + cust_d.stringValue( "Customer3" );
				if ( crawler.hasNext() )
					customer += " ,\\n ";
		}

		// Search for time trackings with query
		Sorting sorting = new Sorting( app );
		sorting.sort( "Date", true );
		Query query = new Query();
		// Access control is off for this query; trackings are limited to this employee only
		// through the job names collected above.
		query.setAccessControl( false );
		query.setDocumentType( "TimeTracking" );
		query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
		query.add( Query.exp( "Date", "<=", new Value( end ) ) );
		// Trackings with zero time are left out, so they produce no rows.
		query.add( Query.exp( "Time", ">", new Value( 0.0 ) ) );
		query.setSorting( sorting );

		// The job names become an extra query condition on "Job", with the results sorted
		// ascending by Date.
		CollectionDocument tt = projectile.bulkLoad( query,
			projectile.getQueryPackagesString( "Job", "=", jobs ) );

		// Get employee's full name
		if ( !employee.getValue("FirstName").isNull() )
			empl += employee.stringValue( "FirstName" ) + " ";
		// The full name is "FirstName Name", or just Name when no first name is set.
		empl += employee.stringValue("Name");

		// Find filepath
		String path = projectile.getSystemDocument().stringValue("InvoicePath");
		// The cast requires the application to be a ServletApplication; the download link is built
		// from its servlet URL.
		String url = ((ServletApplication) app).getServletURL() + "File";

		// Probably create directory
		File directory = new File( path );
		// Creates the invoice directory and any missing parents before the file is written.
		directory.mkdirs();

		String filename = employee.stringValue("Name");
		filename = StringUtils.purifyFileName( filename );
		// The file name comes from the employee's Name after purifyFileName, giving e.g.
		// "Leistungsnachweis_<name>.rtf" under the invoice path.
		path += File.separator + "Leistungsnachweis_" + filename + ".rtf";

		// Add the application relative path to the template filename
		String templateFilename =
			app.getSystemProperty( "ApplicationPath" ).stringValue() +
			File.separatorChar +
			app.getSystemProperty( "TTEffortSheetTemplate" ).stringValue();

		// Build document
		TemplateReplacer rep = new TemplateReplacer( templateFilename );

		// These single fields of the template get the joined project numbers, descriptions,
		// employee name, month caption and customers.
		rep.replace("ProjektNummer", number);
		rep.replace("ProjektBezeichnung", description);
		rep.replace("Mitarbeiter", empl);
		rep.replace("Monat", zeit);
		rep.replace("Kunde", customer );

		// Fill position fields
		double time_sum = 0;
		for ( int i=0; i < tt.getDocumentCount(); i++ ) {

			Document track_document = tt.getDocument( i );

			String ausgabe_datum = "";
			DateTime datum = track_document.dateValue("Date");

			// Only the day of month is printed, zero-padded to two digits, so day 5 gives "05.";
			// month and year appear only in the header.
			int tag = datum.get( Calendar.DAY_OF_MONTH );
			if ( tag < 10 )
				ausgabe_datum += "0";
			ausgabe_datum += "" + tag + ".";

			TimeTracking t = new TimeTracking( track_document );

			int dependent_periods = t.getPeriodCount();

			// Each dependent period becomes one "TTS" row, filled as Index, Bemerkung, Zeit. A
			// tracking with no periods adds no row and nothing to the total.
			for ( int j=0; j < dependent_periods; j++ ) {

				DependentTimePeriod ttt = t.getDependentPeriod( j );

				String note = "";
				if ( ttt.getNote() != null )
					note = ttt.getNote();

				// The assessable time of each period is both added to the total and printed in its
				// row with one decimal place.
				double time = t.getAssessableTime( j );
				time_sum += time;

				// Add positions; the date is only shown for the first
				// period of a time tracking
				if ( j < 1 ) rep.replacePosition("TTS", "Index", ausgabe_datum);
				else        rep.replacePosition("TTS","Index" , "  ");

				rep.replacePosition("TTS", "Bemerkung", note);

				String zeit_string = StringUtils.printPrecision(time, 1);
				rep.replacePosition("TTS", "Zeit", zeit_string);

			}
		}

		// Set time sum
		String time_sum_string = StringUtils.printPrecision(time_sum, 1);
		// The total is the sum of the unrounded period times, rounded to one decimal only when
		// printed.
		rep.replace("GesamtZeit", time_sum_string);

		// If the CollectionDocument of all time trackings, i.e. "tt",
		// contains no document, a  blank row is inserted instead.
		// ------------------------------------------------
		if ( tt.getDocumentCount() < 1 ) {

			rep.replacePosition("TTS", "Index", "  ");
			rep.replacePosition("TTS", "Bemerkung", "   ");
			rep.replacePosition("TTS", "Zeit", "  ");
		}

		// Finish report
		String link = url + "?f=" + "$invoices/Leistungsnachweis_" + filename;
		// Writes the filled template to the file path; the link is built from the servlet URL, the
		// "$invoices/" prefix and the file name.
		rep.print( path, link );
		rep.finalize();

		// set shown dialog
		DownloadableFileset fileset = new DownloadableFileset("$invoices/",
			(ServletApplication) app, false);
		fileset.add( "Leistungsnachweis_" + filename + ".rtf" );

		// The view is shown with target "_new" and the caption "Leistungsnachweis".
		FilesetView view = new FilesetView((ServletApplication) app,
			app.getCaption( "Application", "Leistungsnachweis"),
			fileset, "_new");

		try {
			app.show( view );
		} catch ( ApplicationException ex ) {
			app.handleException( ex );
		}
	}


//--------- HILFSMETHODEN --------------------------------------------------------------


   /**
	* Ermittelt aus den beiden Datumsobjekten eine Periode von Monaten;
	* das Jahr wird dem Anfangsdatum entnommen.
	*/
   public static String formatDate( Application app, DateTime dB, DateTime dE ){

	  String dS = ""; // die Ausgabedatumsstruktur

	  DateTime dZ = new DateTime( dB );
	  // The year always comes from the begin date; end only gives its month.
	  String jahr = (new Value( dZ.get( Calendar.YEAR ) )).toString();

	  int monatIntBegin = dB.get( Calendar.MONTH );
	  int monatIntEnd = dE.get( Calendar.MONTH );
	  String monatBegin = format( app, monatIntBegin );
	  String monatEnd = format( app, monatIntEnd );

	  // Months are compared by index only, so a February-to-February range shows "February
	  // <year>". A January-to-March range shows "January - March <year>", and a range across a
	  // year boundary still shows the start year.
	  if ( monatIntBegin == monatIntEnd )
		 dS = monatBegin + " " + jahr;
	  else
		 dS = monatBegin + " - " + monatEnd + " " + jahr;

	  return dS;

	}

	private static String format( Application app, int monatInt ) {

	  String monat = "";

	  // Maps Calendar month indexes 0 to 11 to their captions; any other value yields an empty
	  // string.
	  if( monatInt == 0 )
		 monat = app.getCaption( "Value.MonthName", "January" );
	  else if ( monatInt == 1 )
		 monat = app.getCaption( "Value.MonthName", "February" );
	  else if ( monatInt == 2 )
		 monat = app.getCaption( "Value.MonthName", "March" );
	  else if ( monatInt == 3 )
		 monat = app.getCaption( "Value.MonthName", "April" );
	  else if ( monatInt == 4 )
		 monat = app.getCaption( "Value.MonthName", "May" );
	  else if ( monatInt == 5 )
		 monat = app.getCaption( "Value.MonthName", "June" );
	  else if ( monatInt == 6 )
		 monat = app.getCaption( "Value.MonthName", "July" );
	  else if ( monatInt == 7 )
		 monat = app.getCaption( "Value.MonthName", "August" );
	  else if ( monatInt == 8 )
		 monat = app.getCaption( "Value.MonthName", "September" );
	  else if ( monatInt == 9 )
		 monat = app.getCaption( "Value.MonthName", "October" );
	  else if ( monatInt == 10 )
		 monat = app.getCaption( "Value.MonthName", "November" );
	  else if ( monatInt == 11 )
		 monat = app.getCaption( "Value.MonthName", "December" );

	  return monat;
	}
}
