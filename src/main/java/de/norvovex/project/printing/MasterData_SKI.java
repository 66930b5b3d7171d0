/*
 * Builds a project master data sheet as an RTF file from a template and offers it to the user for
 * download. print reads the project document's fields into strings that default to empty, resolves
 * the customer and the contact, and substitutes everything into named template placeholders. It
 * then writes the file into the configured invoice folder and shows a fileset view that links to
 * it. formatDate turns the current date into a month caption followed by the year. A null project
 * makes print do nothing.
 */
package de.norvovex.project.printing;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FileUtils;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.util.Calendar;

public class MasterData_SKI
{
	/**
	 * Order matters: every placeholder is replaced before the single print call, and the replacer
	 * is finalized only after printing. The file name written must match the one added to the
	 * download fileset at the end.
	 */
	public static void print( Document project )
	{
		if ( project != null )
		{
			Application application = project.getApplication();
			Projectile projectile = 
				(Projectile)application.getComponentOfType(Projectile.class);
			
			// Each value starts as an empty string, so any field that is null in the project puts
			// an empty string into its placeholder.
			String strProjectKey 				= "";
			String strProjectNumber 			= "";
			String strProjectDescription 		= "";
			String strProjectManager1 			= "";
			String strProjectManager2 			= "";
			String strProjectPlannedBegin 		= "";
			String strProjectActualEnd 			= "";
			String strProjectCategory 			= "";
			String strOrderAmount 				= "";
			String strPlannedHours 				= "";
			String strDate						= "";
			String strDateFormatted				= "";
			
			// take the project key
			strProjectKey = project.stringValue("Project");
			
			// take the project number
			if ( !project.getValue("Number").isNull() )
			{
				// Without a Number, the project key stands in; this value is also used later to
				// build the output file name.
				strProjectNumber = project.stringValue("Number");
			}
			else
				strProjectNumber = strProjectKey;
			
			// take the project description
			if ( !project.getValue("Description").isNull() )
			{
				strProjectDescription = project.stringValue("Description");
			}
			
			// take the planned start date
			if ( !project.getValue("ProjectBeginDatePlanning").isNull() )
			{
				strProjectPlannedBegin = project.stringValue("ProjectBeginDatePlanning");
			}
			
			// take the actual end date
			if ( !project.getValue("Active").isNull() )
			{
				// An end date is filled only when Active starts with "Closed", for example "Closed
				// - done"; an open project leaves ProjektEnde empty. The planned end date field
				// supplies the value.
				if ( project.stringValue("Active").startsWith("Closed") )
				{
					if ( !project.getValue("ProjectEndDatePlanning").isNull() )
					{
						strProjectActualEnd = project.stringValue("ProjectEndDatePlanning");
					}
				}
			}
			
			// project managers
			Collection projectManagerCollection = 
				project.collectionValue("ProjectManagers");
			
			// Only the first two managers are used and any further ones are ignored; an empty
			// collection leaves both manager placeholders empty.
			for ( int cnt = 0; cnt < projectManagerCollection.size(); ++cnt )
			{
				DocumentLink managerLink = projectManagerCollection.get(cnt).documentLinkValue();
				if ( cnt == 0 )
					strProjectManager1 = application.getCaption( managerLink, false );
				else if ( cnt == 1 )
					strProjectManager2 = application.getCaption( managerLink, false );
			}
					
			// take the project category
			if ( !project.getValue("Category").isNull() )
			{
				strProjectCategory = project.stringValue("Category");
			}
			
			// take the amount of the purchase order
			strOrderAmount = StringUtils.printPrecision( project.doubleValue("Budget"), 2 );
			
			// take the planned hours
			strPlannedHours = StringUtils.printPrecision( project.doubleValue("ProjectTimePlanning"), 2 );
			// CommissionedHours, when present, overrides ProjectTimePlanning. For example, a
			// planning of 40 with commissioned hours of 35.5 prints the 35.5, formatted with
			// precision 2.
			if ( project.hasValue( "CommissionedHours" ) )
			{
				strPlannedHours = StringUtils.printPrecision( project.doubleValue("CommissionedHours"), 2 );
			}
			
			// take the current date
			DateTime date = application.getLocalTime().now();
			// The raw date string fills Datum, and the month-year form from formatDate fills
			// DatumFormat.
			strDate = date.getDateString();
			strDateFormatted = formatDate( date, application );
			
			// helper to resolve customer and contact of the project
			Project projToCheck = new Project( project );
			
			// read the project stamm template
			String strTemplatePath = application.getSystemProperty( "ApplicationPath" ).stringValue()
				+ File.separatorChar + application.getSystemProperty("MasterDataTemplate").stringValue();
			
			// The template is read from ApplicationPath joined with the MasterDataTemplate
			// property using the platform separator.
			TemplateReplacer templateReplacer = new TemplateReplacer( strTemplatePath );
			
			((Projectile)application.getComponentOfType(Projectile.class)).getSystemDocument();
			// The output goes into the InvoicePath folder of the system document; mkdirs creates
			// any missing directories and ignores a folder that already exists.
			String strPrintFolder = projectile.getSystemDocument().stringValue("InvoicePath");
			String strServlet = ((ServletApplication)application).getServletURL() + "File";
			File f = new File( strPrintFolder );
			f.mkdirs();
			
			String strCustomer = "";
			Document customer = projToCheck.getCustomer();
			projToCheck.getContact();
			
			// The customer name comes from Customer1 and stays empty when the project has no
			// customer or that value is null.
			if ( customer != null && !customer.getValue( "Customer1" ).isNull() )
			{
				strCustomer = customer.stringValue( "Customer1" );
			}
		
			if ( !project.getValue( "Contact" ).isNull() )
			{
				DocumentLink link = project.documentLinkValue( "Contact" );
				link.setAccessControl( false );
				
				Document contactTes = null;
				try
				{
					// An AccessException is swallowed, while a DatastoreException is logged. In
					// both cases contactTes stays null, so no department value is substituted.
					contactTes = application.getDocument( link );
				}
				catch (AccessException e1)
				{
				}
				catch (DatastoreException e1)
				{
					application.log( e1 );
				}
				
				if ( contactTes != null )
				{
					String strAnprechpartner = "";
					String strTelefon = "";
					String strFax = "";
					String strMail = "";
					String strAbteilung = "";
					
					if ( !contactTes.getValue( "ContactFirstName" ).isNull() )
					{
						strAnprechpartner = contactTes.stringValue( "ContactFirstName" );
					}
					
					if ( !contactTes.getValue( "ContactName" ).isNull() )
					{
						strAnprechpartner += " " + contactTes.stringValue( "ContactName" );
					}
					
					if ( !contactTes.getValue( "PhoneNumber" ).isNull() )
					{
						strTelefon = contactTes.stringValue( "PhoneNumber" );
					}
					
					if ( !contactTes.getValue( "FaxNumber" ).isNull() )
					{
						strFax = contactTes.stringValue( "FaxNumber" );
					}
					
					if ( !contactTes.getValue( "Email" ).isNull() )
					{
						strMail = contactTes.stringValue( "Email" );
					}
					
					if ( !contactTes.getValue( "Department" ).isNull() )
					{
						strAbteilung = contactTes.stringValue( "Department" );
					}
					
					// Of the contact's values only the department reaches the template; the name,
					// phone, fax and mail strings are read but not substituted.
					templateReplacer.replace( "Abteilung", strAbteilung );
				}
			}
			
// replacing the data in the template
templateReplacer.replace( "ProjektSchluessel", strProjectKey );
// Placeholder names are German and must match the wildcards in the template file exactly.
templateReplacer.replace( "ProjektNummer", strProjectNumber );
templateReplacer.replace( "ProjektBezeichnung", strProjectDescription );
templateReplacer.replace( "ProjektBeginn", strProjectPlannedBegin );
templateReplacer.replace( "ProjektEnde", strProjectActualEnd );
templateReplacer.replace( "ProjektArt", strProjectCategory );
templateReplacer.replace( "Bestellwert", strOrderAmount );
templateReplacer.replace( "Planaufwand", strPlannedHours );
templateReplacer.replace( "Manager1", strProjectManager1 );
templateReplacer.replace( "Manager2", strProjectManager2 );
templateReplacer.replace( "Kunde", strCustomer );
templateReplacer.replace( "Datum", strDate );
templateReplacer.replace( "DatumFormat", strDateFormatted );
			
// print the projectstammdatenblatt to the given folder
strProjectNumber = FileUtils.cleanFileName( strProjectNumber );
// For a project number 4711 the file becomes InvoicePath plus separator plus
// "Projektstammblatt_4711.rtf". cleanFileName is applied first because the number can come from
// free text.
strPrintFolder += File.separator + "Projektstammblatt_"
	+ strProjectNumber + ".rtf";

// The link prefix points to the servlet's File handler under "$invoices/" with the file name
// prefix, and it is handed to print together with the output path.
String invoiceLinkUrl = strServlet + "?f=" + "$invoices/" + "Projektstammblatt_";

templateReplacer.print( strPrintFolder, invoiceLinkUrl );
templateReplacer.finalize();
			
// The fileset is rooted at "$invoices/", and the added name repeats the cleaned number so that it
// matches the file written above.
DownloadableFileset fileset = new DownloadableFileset( "$invoices/", 
(ServletApplication)application, false );
fileset.add( "Projektstammblatt_" + strProjectNumber + ".rtf" );
			
FilesetView filesetPreview = new FilesetView( (ServletApplication) application, 
application.getCaption( "Application", "Stammblatt" ), fileset, "_new" );
try
{
	// The preview opens in the "_new" target; an ApplicationException is passed to the
	// application's exception handler rather than thrown.
	application.show( filesetPreview );
}
catch (ApplicationException e)
{
	application.handleException( e );
}
		}
	}
	
	
	/**
	 * Returns the localized month caption, a hyphen and the year. For example, a date in March
	 * gives the "MAR" caption from the System captions, then "-" and the year.
	 */
	private static String formatDate( DateTime date, Application application )
	{
		String strDate = "";
		// Calendar.MONTH is zero-based, so JANUARY is 0, which is why the switch compares against
		// Calendar constants rather than numbers 1 to 12.
		int month = date.get( Calendar.MONTH );
		
		int year = date.get( Calendar.YEAR );
		
		String strMonth = "";
		
		// A month value outside the twelve cases leaves strMonth empty, and the result is just a
		// hyphen followed by the year.
		switch ( month )
		{
			case Calendar.JANUARY:
				strMonth = application.getCaption( "System", "JAN" );
				break;
			case Calendar.FEBRUARY:
				strMonth = application.getCaption( "System", "FEB" );
				break;
			case Calendar.MARCH:
				strMonth = application.getCaption( "System", "MAR" );
				break;
			case Calendar.APRIL:
				strMonth = application.getCaption( "System", "APR" );
				break;
			case Calendar.MAY:
				strMonth = application.getCaption( "System", "MAY" );
				break;
			case Calendar.JUNE:
				strMonth = application.getCaption( "System", "JUN" );
				break;
			case Calendar.JULY:
				strMonth = application.getCaption( "System", "JUL" );
				break;
			case Calendar.AUGUST:
				strMonth = application.getCaption( "System", "AUG" );
				break;
			case Calendar.SEPTEMBER:
				strMonth = application.getCaption( "System", "SEP" );
				break;
			case Calendar.OCTOBER:
				strMonth = application.getCaption( "System", "OCT" );
				break;
			case Calendar.NOVEMBER:
				strMonth = application.getCaption( "System", "NOV" );
				break;
			case Calendar.DECEMBER:
				strMonth = application.getCaption( "System", "DEC" );
				break;
		}
		
		strDate = strMonth + "-" + year;
		
		return strDate;
	}
}
