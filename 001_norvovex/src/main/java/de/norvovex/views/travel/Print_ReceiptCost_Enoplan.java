/*
 * Builds a receipt-cost report and offers it for download. It reads one receipt document and the
 * employee and project documents it links to. Their values become plain strings and two-decimal
 * amounts, which fill named placeholders in an RTF template. The filled template is written under
 * a per-user charts directory, and a download view for that file is shown. The application passed
 * in must also be a ServletApplication and a URLRewriter, and its "Projectile" data must hold the
 * current user, or the casts and user lookups fail.
 */
package de.norvovex.views.travel;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.cgi.html.URLRewriter;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.Receipt;
import de.norvovex.projectile.Projectile;

import java.io.File;

public class Print_ReceiptCost_Enoplan {

	public static void writeData ( Document receipt,
										Application application ) {

		new Receipt ( receipt );

		// read template path from the system properties
		String templateName = application.getSystemProperty ( "ReceiptCostTemplate" ).stringValue();
		// The template path is ApplicationPath plus the file separator plus the
		// ReceiptCostTemplate property, so that property is read as a path relative to the
		// application directory.
		templateName = application.getSystemProperty ( "ApplicationPath" ).stringValue()
								+ File.separatorChar
								+ application.getSystemProperty ( "ReceiptCostTemplate" ).stringValue();
		TemplateReplacer replacer = new TemplateReplacer(templateName);

		// Every placeholder value starts empty, and chargeTravel starts as "nein", so any missing
		// source field still yields a blank or default entry instead of leaving the placeholder
		// unfilled.
		String employee = "";
		String projectNumber = "";
		String chargeTravel = "nein";
		String costUnit = "";

		String description = "";
		String amount = "";
		double dAmount = 0;
		String vatAmount = "";
		double dVatAmount = 0;
		String amountTotal = "";
		double dAmountTotal = 0;
		String advance = "";
		String totalAdvance = "";
		String payment = "";

		String bankAccountHolder = "";
		String bankName = "";
		String bankNumber = "";
		String bankAccount = "";

		// get data from the receipt
		// description
		if ( ! ( receipt.getValue( "Description" ).isNull() ) ) {
			description = receipt.stringValue( "Description" );
		}
		// employee data:
		if ( ! ( receipt.getValue( "Employee" ).isNull() ) ) {
			DocumentLink employeeLink = receipt.documentLinkValue( "Employee" );
			Document employeeDoc = null;
			if ( employeeLink != null ) {
				try {
					// If the lookup fails, the exception goes to handleException and employeeDoc
					// stays null, so the employee and bank fields stay empty but the report is
					// still produced.
					employeeDoc = application.getDocument( employeeLink );
				} catch ( DatastoreException e ) {
					application.handleException( e );
				} catch ( AccessException e ) {
					application.handleException( e );
				}
				if ( employeeDoc != null ) {
					if ( ! ( employeeDoc.getValue( "FirstName" ).isNull() ) ) {
						// The first name gets a trailing space only when present. For example,
						// "Anna" and "Berg" give "Anna Berg", while a missing first name gives
						// just "Berg".
						employee = employeeDoc.stringValue( "FirstName" ) + " ";
					}
					if ( ! ( employeeDoc.getValue( "Name" ).isNull() ) ) {
						employee = employee + employeeDoc.stringValue( "Name" );
					}
					bankAccountHolder = employee;
					if ( ! ( employeeDoc.getValue( "CostCenter" ).isNull() ) ) {
						costUnit = employeeDoc.stringValue( "CostCenter" );
					}
					
					// hasValue is checked first because these bank fields are only read when the
					// employee document actually has them.
					if ( ( employeeDoc.hasValue ( "EmployeeBank" ) ) && ! ( employeeDoc.getValue( "EmployeeBank" ).isNull() ) ) {
						bankName = employeeDoc.stringValue( "EmployeeBank" );
					}
					if ( ( employeeDoc.hasValue ( "EmployeeBankCode" ) ) && ! ( employeeDoc.getValue( "EmployeeBankCode" ).isNull() ) ) {
						bankNumber = employeeDoc.stringValue( "EmployeeBankCode" );
					}
					if ( ( employeeDoc.hasValue ( "EmployeeBankAccount" ) ) && ! ( employeeDoc.getValue( "EmployeeBankAccount" ).isNull() ) ) {
						bankAccount = employeeDoc.stringValue( "EmployeeBankAccount" );
					}
				}
			}
		}
		// project data:
		if ( ! ( receipt.getValue( "Project" ).isNull() ) ) {
			DocumentLink projectLink = receipt.documentLinkValue( "Project" );
			Document projectDoc = null;
			if ( projectLink != null ) {
				try {
					projectDoc = application.getDocument( projectLink );
				} catch (DatastoreException e) {
					application.handleException ( e );
				} catch (AccessException e) {
					application.handleException ( e );
				}
				if ( projectDoc != null ) {
					// Unlike the other fields, the project number is read without a null check
					// once the project document is found.
					projectNumber = projectDoc.stringValue( "Project" );
				}
			}
		}
		// "ja" is used only when the field exists and is true; otherwise the "nein" default stays.
		if ( receipt.hasValue( "ChargeTravel" ) && receipt.booleanValue( "ChargeTravel" ) ) {
			chargeTravel = "ja";
		}
		// Receipt data:
		DateTime date = new DateTime();
		// Without a Date on the receipt, the freshly constructed DateTime is kept. The same
		// construction is used below for today's date.
		if ( ! ( receipt.getValue( "Date" ).isNull() ) ) {
			date = receipt.dateValue( "Date" );
		}
		if ( ! ( receipt.getValue( "Amount" ).isNull() ) ) {
			dAmount = receipt.doubleValue( "Amount" );
		}
		if ( ! ( receipt.getValue( "AmountTotal" ).isNull() ) ) {
			dAmountTotal = receipt.doubleValue( "AmountTotal" );
		}
		dVatAmount = Receipt.getVatAmount( receipt );

		double dAdvance = 0;
		if ( receipt.hasValue( "Advance" ) && ! ( receipt.getValue( "Advance" ).isNull() ) ) {
			dAdvance = receipt.doubleValue( "Advance" );
		}
		// receipt:
		advance = StringUtils.printPrecision( dAdvance, 2 );
		// The payment due is the gross total minus the advance. For example, total 119 and advance
		// 50 print as "69.00". An advance larger than the total gives a negative amount.
		payment = StringUtils.printPrecision( dAmountTotal - dAdvance, 2 );

		/* copying these values into the replacer */
		// project:
		replacer.replace ( "MitarbeiterName", employee );
		replacer.replace ( "ProjektNummer", projectNumber );
		replacer.replace ( "WeiterBerechnung", chargeTravel );
		replacer.replace ( "KostenStelle", costUnit );
		// receipt:
		replacer.replace ( "Bezeichnung", description );
		replacer.replace ( "Vorschuss", advance );
		replacer.replace ( "SummeOhneVorschuss", payment );

		String belegNr = "";
		String belegDatum = "";
		String belegKostenart = "";
		String belegNetto = "";
		String belegUmSt = "";
		String belegBrutto = "";

		belegNr = application.getCaption( "Document", "Receipt" ) + " " + receipt.stringValue("Receipt");
		belegDatum = date.getDateString();

		if ( ! ( receipt.getValue( "Cost" ).isNull() ) ) {
			// The first key of the Cost link is printed as the cost type.
			belegKostenart = receipt.documentLinkValue("Cost").getKey ( 0 );
		}

		belegNetto = StringUtils.printPrecision( dAmount, 2 );
		// The value from Receipt.getVatAmount is printed with a percent sign appended.
		belegUmSt = StringUtils.printPrecision( dVatAmount, 2 ) + "%";
		belegBrutto = StringUtils.printPrecision( dAmountTotal, 2 );

		/* write target data into replacer */
		// write receipt details
		replacer.replace ( "BelegNummer", belegNr );
		replacer.replace ( "BelegDatum", belegDatum );
		replacer.replace ( "BelegKostenart", belegKostenart );
		replacer.replace ( "BelegNetto", belegNetto );
		replacer.replace ( "BelegUmSt", belegUmSt );
		replacer.replace ( "BelegBrutto", belegBrutto );

		// Kontodaten:
		replacer.replace ( "KontoInhaber", bankAccountHolder );
		replacer.replace ( "BankName", bankName );
		replacer.replace ( "BLZ", bankNumber );
		replacer.replace ( "KontoNummer", bankAccount );

		Document user = ((Projectile) application.getData ( "Projectile" )).getUser();
		String userName = "";
		if ( ! ( user.getValue( "FirstName" ).isNull() ) ) {
			userName = user.stringValue("FirstName") + " ";
		}
		if ( ! ( user.getValue( "Name" ).isNull() ) ) {
			userName = userName + user.stringValue( "Name" );
		}
		replacer.replace ( "User", userName );
		// today's date
		replacer.replace ( "DatumHeute", new DateTime().getDateString() );

		// userName is reused here, now holding the user's Employee field. Spaces become
		// underscores, for example "Anna Berg" becomes "Anna_Berg", and the name is purified so it
		// can serve as a directory name.
		userName = user.stringValue( "Employee" );
		if ( userName.indexOf( " " ) > -1 ) {
			userName = userName.replace( ' ', '_' );
		}
		userName = StringUtils.purifyFileName( userName );

		// The per-user directory is created before printing so the output file below can be
		// written into it.
		String path = application.getSystemProperty ( "ApplicationPath" ).stringValue()
									+ File.separatorChar
									+ "charts"
									+ File.separatorChar
									+ userName;
		(new File(path)).mkdirs();
		// purify chart name
		String chart = receipt.stringValue( "Receipt" );
		chart = StringUtils.purifyFileName( chart );
		String fileName = "";
		String fileURL = "";

		// fileName and fileURL must name the same charts/<user>/Belegabrechnung_<receipt>.rtf file
		// so the link points at the file that print writes.
		fileName = application.getSystemProperty( "ApplicationPath" ).stringValue()
							+ "/charts/"
							+ userName
							+ "/Belegabrechnung_"
							+ chart
							+ ".rtf";

		fileURL = ((ServletApplication) application).getServletURL()
						+ "File?f=$charts/"
						+ userName
						+ "/Belegabrechnung_"
						+ chart
						+ ".rtf";
		// The servlet URL is passed through the application's URLRewriter before it is handed to
		// the replacer.
		fileURL = ( (URLRewriter) application).rewrite( fileURL );

		replacer.print( fileName, fileURL );

		replacer.finalize();

		// show download link
		DownloadableFileset fileset = new DownloadableFileset( "$charts/" + userName, (ServletApplication) application, false );
		// The fileset covers the same "$charts/<user>" directory, and the added name matches the
		// printed file, so the view lists exactly the report just written.
		fileset.add( "Belegabrechnung_" + chart + ".rtf" );
		FilesetView filesetView = new FilesetView ( (ServletApplication) application, application.getCaption( "Application", "ReceiptExpenses" ), fileset, "_new" );

		try {
			// Display errors go to handleException; the file has already been written by then.
			application.show( filesetView );
		} catch (ApplicationException e) {
			application.handleException( e );
		}
	}

}
